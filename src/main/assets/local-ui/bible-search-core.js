/* Local UI preview of bible-search-core.js. */

/* Local UI preview of bible-search.js. */

/* Local UI preview of bible-search-worker.js. */

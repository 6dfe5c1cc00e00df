/* Local UI preview of bible-reading-sync.js. */

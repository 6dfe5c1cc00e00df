/* Local UI preview of bible-highlights.js. */

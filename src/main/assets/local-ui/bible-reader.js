/* Local UI preview of bible-reader.js. */

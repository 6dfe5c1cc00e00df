/* Local UI preview of speaker-layout.js. */

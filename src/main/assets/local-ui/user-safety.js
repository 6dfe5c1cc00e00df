/* Local UI preview of user-safety.js. */

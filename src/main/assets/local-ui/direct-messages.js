/* Local UI preview of direct-messages.js. */

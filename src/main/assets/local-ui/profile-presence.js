/* Local UI preview of profile-presence.js. */

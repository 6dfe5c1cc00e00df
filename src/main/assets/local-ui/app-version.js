/* Local UI preview of app-version.js. */

/* Local UI preview of speech-activity.js. */

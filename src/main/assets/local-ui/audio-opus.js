/* Local UI preview of audio-opus.js. */

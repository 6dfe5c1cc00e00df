/* Local UI preview of chat-photo-viewer.js. */

// The app's room-recovery.js: when the app comes back, it restores the call's microphone and
// camera on the connection that its last media event named.
(() => {
  const native = window.KairosNative;
  if (!native) return;
  let connection = '';
  native.listen((message) => {
    if (message && message.kind === 'media') connection = message.connection || '';
    if (message && message.kind === 'video-resume' && connection) {
      native.call('restore', { connection }).catch(() => {});
    }
  });
})();

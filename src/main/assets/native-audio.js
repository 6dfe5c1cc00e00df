// The app's audio.js: tells the app which chat audio plays, so the volume keys follow it.
(() => {
  const native = window.KairosNative;
  if (!native) return;
  const ids = new WeakMap();
  let next = 0;
  const report = (event, playing) => {
    const media = event.target;
    if (!(media instanceof HTMLMediaElement)) return;
    if (!ids.has(media)) ids.set(media, String(++next));
    native.call('chat-audio-volume', { playbackId: ids.get(media), playing }).catch(() => {});
  };
  document.addEventListener('play', (event) => report(event, true), true);
  document.addEventListener('pause', (event) => report(event, false), true);
  document.addEventListener('ended', (event) => report(event, false), true);
})();

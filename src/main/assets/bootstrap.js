// Page side of the native bridge, run before the page's own scripts. Requests go to KairosBridge
// as {id, command, args}; a reply carries the request's id, and everything else the app sends
// arrives through window.__kairosDispatch.
(() => {
  const bridge = window.KairosBridge;
  if (!bridge || window.KairosNative) return;
  const info = /*__SAME_GRACE_NATIVE_INFO__*/null;
  const pending = new Map();
  const listeners = new Set();
  let next = 0;
  const settle = (message) => {
    const entry = message && pending.get(String(message.reply));
    if (!entry) return false;
    pending.delete(String(message.reply));
    if ('error' in message) {
      const error = new Error(message.error);
      error.code = message.errorCode;
      entry.reject(error);
    } else entry.resolve(message.result);
    return true;
  };
  bridge.onmessage = (event) => {
    try { settle(JSON.parse(event.data)); } catch (_) {}
  };
  window.__kairosDispatch = (message) => {
    if (settle(message)) return;
    listeners.forEach((listener) => {
      try { listener(message); } catch (_) {}
    });
  };
  window.KairosNative = Object.freeze({
    info,
    call(command, args = {}) {
      const id = String(++next);
      return new Promise((resolve, reject) => {
        pending.set(id, { resolve, reject });
        bridge.postMessage(JSON.stringify({ id, command, args }));
      });
    },
    listen(listener) {
      listeners.add(listener);
      return () => listeners.delete(listener);
    },
  });
})();

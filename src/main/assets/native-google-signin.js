// The app's google-signin.js: signs in with a Google account of the device.
window.KairosGoogleSignIn = Object.freeze({
  signIn: (clientId, nonce, flow) => window.KairosNative.call('google-sign-in', { clientId, nonce, flow }),
  cancel: (flow) => window.KairosNative.call('google-cancel', { flow }),
  clear: () => window.KairosNative.call('google-clear'),
});

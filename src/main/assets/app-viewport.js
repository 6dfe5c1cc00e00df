// Lets the app put the page's viewport back after the window changed size behind it.
window.__jalriVexRestoreViewport = () => {
  window.scrollTo(window.scrollX, window.scrollY);
  window.dispatchEvent(new Event('resize'));
};

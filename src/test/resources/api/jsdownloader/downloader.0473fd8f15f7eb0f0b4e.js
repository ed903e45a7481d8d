// The page-video downloader's script as the data server hands it out (a sample: the app's bundled
// jsdownloader/downloader.js does the work).
window.enableDownloader = function () {
  return document.getElementsByTagName('video').length;
};

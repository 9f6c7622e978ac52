javascript:function prepareVideo() {
  var nodes = document.querySelectorAll('video, [data-store]');
  for (var i = 0; i < nodes.length; i++) {
    var link = nodes[i].currentSrc || nodes[i].src;
    var id = nodes[i].id;
    try {
      var store = JSON.parse(nodes[i].getAttribute('data-store') || '{}');
      link = store.src || link;
      id = store.videoID || id;
    } catch (e) {}
    if (link && !nodes[i].getAttribute('data-dda')) {
      nodes[i].setAttribute('data-dda', '1');
      nodes[i].addEventListener('click', (function (videoLink, videoId) {
        return function (event) { event.preventDefault(); FBDownloader.processVideo(videoLink, videoId); };
      })(link, id), true);
    }
  }
}

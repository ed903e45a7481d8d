/*
 * The page video downloader, injected into pages of the white-listed sites (JsDownloadController):
 * enableDownloader() puts a download button under each <video> of the page, tells the app's
 * `downloader` interface that it showed one, and on a tap hands the video's sources to
 * onDownloaderVideoInfoReady as a JSON list of JSDownloaderInfo.
 */
(function () {
    var FILE_TYPE_MP4 = 1;
    var FILE_TYPE_M3U8 = 3;

    function absolute(url) {
        var a = document.createElement('a');
        a.href = url;
        return a.href;
    }

    function isM3u8(url, type) {
        return /\.m3u8(\?|#|$)/i.test(url) || /mpegurl/i.test(type || '');
    }

    function fileName(url, m3u8) {
        var path = url.split(/[?#]/)[0];
        var name = decodeURIComponent(path.substring(path.lastIndexOf('/') + 1));
        if (!name) {
            name = document.title || location.hostname || 'video';
        }
        var ext = m3u8 ? '.m3u8' : '.mp4';
        return name.toLowerCase().lastIndexOf(ext) === name.length - ext.length ? name : name + ext;
    }

    function duration(video) {
        var seconds = Math.floor(video.duration);
        if (!(seconds > 0) || !isFinite(seconds)) {
            return '';
        }
        var s = seconds % 60;
        return Math.floor(seconds / 60) + ':' + (s < 10 ? '0' : '') + s;
    }

    /** The video's own source first, then each <source> child: one JSDownloaderInfo each. */
    function videoInfos(video) {
        var sources = [];
        if (video.getAttribute('src')) {
            sources.push({url: video.getAttribute('src'), type: video.getAttribute('type')});
        }
        var children = video.getElementsByTagName('source');
        for (var i = 0; i < children.length; i++) {
            if (children[i].getAttribute('src')) {
                sources.push({url: children[i].getAttribute('src'), type: children[i].getAttribute('type')});
            }
        }
        var infos = [];
        for (var j = 0; j < sources.length; j++) {
            var url = absolute(sources[j].url);
            var m3u8 = isM3u8(url, sources[j].type);
            infos.push({
                name: fileName(url, m3u8),
                url: url,
                typeName: m3u8 ? 'M3U8' : 'MP4',
                fileType: m3u8 ? FILE_TYPE_M3U8 : FILE_TYPE_MP4,
                size: 0,
                duration: duration(video),
                coverUrl: video.getAttribute('poster') ? absolute(video.getAttribute('poster')) : '',
                domain: location.hostname
            });
        }
        return infos;
    }

    function addButton(video) {
        if (video.getAttribute('data-downloader') || videoInfos(video).length === 0) {
            return;
        }
        video.setAttribute('data-downloader', '1');
        var button = document.createElement('button');
        button.className = 'downloader-video-button';
        button.appendChild(document.createTextNode('Download video'));
        button.onclick = function () {
            window.downloader.onDownloaderVideoInfoReady(JSON.stringify(videoInfos(video)));
            return false;
        };
        video.parentNode.insertBefore(button, video.nextSibling);
        window.downloader.onDownloaderVideoButtonShowed();
    }

    window.enableDownloader = function () {
        if (!window.downloader) {
            return;
        }
        var videos = document.getElementsByTagName('video');
        for (var i = 0; i < videos.length; i++) {
            addButton(videos[i]);
        }
    };
})();

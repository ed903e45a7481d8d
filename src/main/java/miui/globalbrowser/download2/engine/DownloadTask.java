/*
 * Mutable record of one download: its source and destination, size, progress and speed counters,
 * HTTP validators, state and error codes, and a map of segments from an int key to a long value.
 * encodeSegments writes the map as comma-separated "key-value" pairs and decodeSegments parses
 * that text back. reset clears progress for a fresh attempt, and clone gives a shallow copy.
 */
package miui.globalbrowser.download2.engine;

import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Download task metadata.
 */
public class DownloadTask implements Cloneable, Serializable {

	/**
	 * Codes not listed, such as 4 or 11, come back as their decimal text.
	 */
	public static String getErrorName(int errorCode) {
		switch (errorCode) {
		case 1:
			return "ERROR_FAILED";
		case 2:
			return "ERROR_IO";
		case 3:
			return "ERROR_NETWORK";
		case 5:
			return "ERROR_URL_INVALID";
		case 6:
			return "ERROR_URL_REDIRECT";
		case 7:
			return "ERROR_OUT_OF_MEMORY";
		case 8:
			return "ERROR_OUT_OF_DISK";
		case 9:
			return "ERROR_FILE_FAILED";
		case 10:
			return "ERROR_TIMEOUT";
		case 12:
			return "ERROR_NETWORK_LOST";
		default:
			return String.valueOf(errorCode);
		}
	}

	public static String getStateName(int state) {
        switch (state) {
            case 0:
                return "WAITING";
            case 1:
                return "DOWNLOADING";
            case 2:
                return "PAUSING";
            case 3:
                return "COMPLETE";
            case 4:
                return "ERROR";
            case 5:
                return "DELETED";
            case 6:
                return "PAUSED";
            default:
                return String.valueOf(state);
        }
    }

	public String url;
	public File directory; // Directory saving file
	public String fileName;     // File name
	public String fullPath="";
	public String userAgent="";
	public long totalSize;
	public long downloadedSize;
	public long speed;
	public int progress;      // 0~100
	public boolean resumable;
	public int errorCode;
	/**
	 * Both constructors make this a ConcurrentHashMap, so several threads can update it; such a
	 * map rejects null keys and values.
	 */
	public Map<Integer, Long> segments;
	public String referer="";
	public String mimeType="";
	public String coverUrl=""; // The video's cover, the item's task key
	public String etag;
	public long lastModified;
	/**
	 * 0 is the WAITING code in getStateName.
	 */
	public int state = 0;
	public int retryCount = 0;
	public int id = 0;

	public long startTime;
	public long endTime;

	public boolean finished = false;
	public boolean paused = false;
	public boolean enabled = true;

	public int attempts = 0;
	public String tag = "";

	/**
	 * Kept separate from downloadedSize; getDownloadedBytes returns it, and the engine's speed
	 * figure is taken from its change per tick.
	 */
	public long totalDownloaded;

	public DownloadTask() {
		segments = new ConcurrentHashMap<Integer, Long>();
	}

	/**
	 * fullPath is built once from directory and fileName, for example /sdcard/Download plus a.mp4
	 * gives /sdcard/Download/a.mp4. Changing fileName later does not update it. Null arguments
	 * replace the "" defaults.
	 */
	DownloadTask(String url, File directory, String fileName, String userAgent, String referer, String mimeType, int state) {
		segments = new ConcurrentHashMap<Integer, Long>();
		this.url = url;
		this.directory = directory;
		this.fileName = fileName;
		this.userAgent = userAgent;
		this.state = state;
		this.fullPath = new File(directory, this.fileName).toString();
		this.referer = referer;
		this.mimeType = mimeType;
	}

	@Override
	public DownloadTask clone() {
        DownloadTask o = null;
        try {
            // super.clone copies fields shallowly, so the clone shares the segments map and
            // directory with this object. The fallback branch copies only the fields listed and
            // leaves coverUrl, finished, totalDownloaded, attempts and tag at their defaults.
            o = (DownloadTask) super.clone();
        } catch (CloneNotSupportedException e) {
        	o = new DownloadTask();
            o.url = url;
            o.directory = directory; // Directory saving file
            o.fileName = fileName;     // File name
            o.userAgent = userAgent;
            o.totalSize = totalSize;
            o.downloadedSize = downloadedSize;
            o.speed = speed;
            o.progress = progress;      // 0~100
            o.resumable = resumable;
            o.errorCode = errorCode;
            o.segments = segments;
            o.paused = paused;
            o.state = state;
            o.fullPath = fullPath;
            o.enabled = enabled;
            o.retryCount = retryCount;
            o.id = id;
            o.startTime = startTime;
            o.endTime = endTime;
            o.lastModified = lastModified;
            o.referer = referer;
            o.mimeType = mimeType;
            o.etag = etag;
        }
        return o;
    }

	/**
	 * Keeps url, paths, totalSize, id, etag, lastModified, retryCount and finished. segments is
	 * cleared in place, so every holder of the same map, such as clones, sees it emptied.
	 */
	public void reset() {
		downloadedSize = 0;
		totalDownloaded = 0;
		speed = 0;
		progress = 0;
		tag = "";
		resumable = false;
		paused = false;
		attempts = 0;
		segments.clear();
		state = 0;
		errorCode = 0;
	}

	/**
	 * For example {0=100, 1=2048} becomes "0-100,1-2048". Pairs follow the map's iteration order,
	 * not key order, and an empty map gives "".
	 */
	public String encodeSegments() {
		StringBuffer buf = new StringBuffer();
		Set<Entry<Integer, Long>> sets = segments.entrySet();
		Iterator<Entry<Integer, Long>> it = sets.iterator();
		while (it.hasNext()) {
			Entry<Integer, Long> entry = it.next();
			buf.append(entry.getKey());
			buf.append("-");
			buf.append(entry.getValue());
			if (it.hasNext()) {
				buf.append(",");
			}
		}
		return buf.toString();
	}

	/**
	 * Null or empty input returns early and leaves the current segments as they are.
	 */
	public void decodeSegments(String segmentStr) {
		if (TextUtils.isEmpty(segmentStr)) {
			return;
		}
		String[] segmentList = segmentStr.split(",");
		Map<Integer, Long> map = new HashMap<Integer, Long>();
		for (int i = 0; i < segmentList.length; i++) {
			// A negative value splits into three parts, for example "0--5" gives "0", "" and "5",
			// so it fails the length check and is skipped.
			String[] item = segmentList[i].split("-");
			if (item == null || item.length != 2) {
				continue;
			}
			try {
				map.put(Integer.parseInt(item[0]), Long.parseLong(item[1]));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		// Entries are parsed into a temporary map first, so text with no valid pair still empties
		// segments.
		segments.clear();
		segments.putAll(map);
	}

	public File getFile() {
		// Returns the directory, not the file; getFullPath gives the file's path.
		return directory;
	}

	public long getSpeed() {
		return speed;
	}

	public int getState() {
		return state;
	}

	public boolean isComplete() {
		return state == 3;
	}

	public boolean isDeleted() {
		return state == 5;
	}

	public boolean isDownloading() {
		return state == 1;
	}

	public boolean isError() {
		return state == 4;
	}

	public boolean isPaused() {
		return state == 2;
	}

	public boolean isFinished() {
		// Separate from state, and reset does not clear it.
		return finished;
	}

	public boolean isWaiting() {
		return state == 0;
	}

	public long getDownloadedBytes() {
		return totalDownloaded;
	}

	public String getUrl() {
		return url;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getFileName() {
		return fileName;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public int getId() {
		return id;
	}

	public String getFullPath() {
		return fullPath;
	}
}

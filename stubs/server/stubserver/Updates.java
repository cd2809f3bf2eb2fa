// The replacement server's app updates: the newest version and its APK, from the invented data file updates.json beside this class.
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

final class Updates {

	/** The newest version: its name, its code and the APK's data file beside this class. */
	private static final class Newest {
		String versionName;
		int versionCode;
		String apk;
	}

	/** Where the bus server serves the newest APK. */
	static final String APK_DIR = "/WifiMobileLbs/apk/";

	private static final Newest NEWEST = ReplacementServer.data("updates.json", Newest.class);

	private Updates() {
	}

	/** The APK's path on the bus server and its data file. */
	static String apkPath() {
		return APK_DIR + NEWEST.apk;
	}

	/** The APK's bytes, served with their length. */
	static ReplacementServer.Reply apk(Map<String, String> params, String body) {
		return new ReplacementServer.Reply(200, "application/octet-stream", ReplacementServer.bytes(NEWEST.apk));
	}

	/** url_update: the newest version's name and code, and the URL of its APK on this server. */
	static String newest(Map<String, String> params, String body) {
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("versionName", NEWEST.versionName);
		out.put("versionCode", NEWEST.versionCode);
		out.put("apkUrl", "http://" + ReplacementServer.HOST + ":" + ReplacementServer.BUS_PORT + apkPath());
		return ReplacementServer.GSON.toJson(out);
	}
}

// The replacement server's notice pages (服务公告, 通知公告): HTML pages of the invented notices in notices.json beside this class, newest first.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class Notices {

	/** One notice: its day (yyyy-MM-dd), title and text. */
	static final class Notice {
		String date;
		String title;
		String text;
	}

	private static final class Data {
		List<Notice> announcement;
		List<Notice> notice;
	}

	private static final Data DATA = ReplacementServer.data("notices.json", Data.class);

	private Notices() {
	}

	private static ReplacementServer.Reply page(String title, List<Notice> notices) {
		List<Notice> sorted = new ArrayList<>(notices);
		sorted.sort(Comparator.comparing((Notice n) -> n.date).reversed());
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
				.append(title).append("</title></head><body>");
		for (Notice n : sorted) {
			html.append("<h4>").append(Accounts.escape(n.title)).append("</h4><p>").append(n.date).append("</p><p>")
					.append(Accounts.escape(n.text)).append("</p>");
		}
		html.append("</body></html>");
		return new ReplacementServer.Reply(200, "text/html;charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** url_announcement: the service announcements. */
	static ReplacementServer.Reply announcements(Map<String, String> p, String body) {
		return page("服务公告", DATA.announcement);
	}

	/** url_notice: the notices. */
	static ReplacementServer.Reply notices(Map<String, String> p, String body) {
		return page("通知公告", DATA.notice);
	}
}

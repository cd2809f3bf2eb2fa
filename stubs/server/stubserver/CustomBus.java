// The replacement server's custom-bus lines: lines, runs, streets and temporary lines from the invented data file custombus.json beside this class; seats booked and travel surveys kept in memory.
package stubserver;

import static stubserver.ReplacementServer.state;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CustomBus {

	/** One run of a line: its departure time of day (HH:mm), bus, seats and seats booked. */
	static final class Run {
		int lineOpenId;
		String startTime;
		String busNum;
		String busNo;
		int busPc;
		int count;
	}

	/** A custom-bus line; status "1" opened, "0" recruiting. */
	static final class Line {
		int lineId;
		String status;
		String startAddress;
		String endAddress;
		String price;
		List<Run> runs;
	}

	/** A temporary (tour) line: one departure on a given day. */
	static final class TempLine {
		int lineId;
		String startTime;
		String startAddress;
		String endAddress;
		String price;
		String note;
	}

	private static final class Data {
		List<Line> lines;
		Map<String, List<String>> streets;
		List<TempLine> tempLines;
	}

	/** A travel survey as sent to url_merge. */
	private static final class Survey {
		final String start, end;
		final int people;

		Survey(String start, String end, int people) {
			this.start = start;
			this.end = end;
			this.people = people;
		}
	}

	private static final String ORDER_PATH = "/interface/linePay!toMobile.php";
	private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	private static final Data DATA = ReplacementServer.data("custombus.json", Data.class);
	private static final List<Survey> surveys = new ArrayList<>();

	private CustomBus() {
	}


	/** A line as the lists show it, with the given departure time. */
	private static Map<String, Object> summary(int lineId, String startTime, String start, String end, String price) {
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("lineId", lineId);
		out.put("startTime", startTime);
		out.put("startAddress", start);
		out.put("endAddress", end);
		out.put("price", price);
		return out;
	}

	/** The line's earliest run whose time is in [from, to), or null. */
	private static Run first(Line line, String from, String to) {
		Run first = null;
		for (Run r : line.runs) {
			if (r.startTime.compareTo(from) >= 0 && r.startTime.compareTo(to) < 0
					&& (first == null || r.startTime.compareTo(first.startTime) < 0)) first = r;
		}
		return first;
	}

	private static List<Map<String, Object>> lines(String status, String address) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Line line : DATA.lines) {
			if (!line.status.equals(status)) continue;
			if (address != null && !line.startAddress.contains(address) && !line.endAddress.contains(address)) continue;
			out.add(summary(line.lineId, first(line, "", "~").startTime, line.startAddress, line.endAddress, line.price));
		}
		return out;
	}

	/** url_lineSearch (address): [opened lines, recruiting lines] whose start or end address contains the text. */
	static synchronized String search(Map<String, String> p, String body) {
		String address = p.get("address");
		List<List<Map<String, Object>>> out = new ArrayList<>();
		boolean blank = address == null || address.trim().isEmpty();
		out.add(blank ? new ArrayList<>() : lines("1", address.trim()));
		out.add(blank ? new ArrayList<>() : lines("0", address.trim()));
		return ReplacementServer.GSON.toJson(out);
	}

	/** url_getRecruitLines: every recruiting line. */
	static synchronized String recruitLines(Map<String, String> p, String body) {
		return ReplacementServer.GSON.toJson(lines("0", null));
	}

	/** url_getOpenLines (flag 0 morning, 1 afternoon): opened lines with a run in that half of the day, at its first such run. */
	static synchronized String openLines(Map<String, String> p, String body) {
		List<Map<String, Object>> out = new ArrayList<>();
		String flag = p.get("flag");
		if (!"0".equals(flag) && !"1".equals(flag)) return "[]";
		for (Line line : DATA.lines) {
			Run run = "0".equals(flag) ? first(line, "", "12:00") : first(line, "12:00", "~");
			if (line.status.equals("1") && run != null) {
				out.add(summary(line.lineId, run.startTime, line.startAddress, line.endAddress, line.price));
			}
		}
		return ReplacementServer.GSON.toJson(out);
	}

	/** url_getLineDetail (lineId, status): the runs of that line when it has that status, with seats and price. */
	static synchronized String lineDetail(Map<String, String> p, String body) {
		return p.get("lineId") == null ? "[]" : runs(p.get("lineId"), p.get("status"));
	}

	/** url_getOpenedLines_tuijian: every run of every opened line, with seats and price. */
	static synchronized String openedRuns(Map<String, String> p, String body) {
		return runs(null, "1");
	}

	/** url_getRecruitLines_tuijian: every run of every recruiting line, with seats and price. */
	static synchronized String recruitingRuns(Map<String, String> p, String body) {
		return runs(null, "0");
	}

	/** The runs of the lines with that status (of that line only when lineId is given). */
	private static String runs(String lineId, String status) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Line line : DATA.lines) {
			if (lineId != null && !String.valueOf(line.lineId).equals(lineId) || !line.status.equals(status)) continue;
			for (Run r : line.runs) {
				Map<String, Object> item = summary(line.lineId, r.startTime, line.startAddress, line.endAddress, line.price);
				item.put("lineOpenId", r.lineOpenId);
				item.put("busNum", r.busNum);
				item.put("busPc", r.busPc);
				item.put("count", r.count);
				out.add(item);
			}
		}
		return ReplacementServer.GSON.toJson(out);
	}

	/** url_listStreet: street name -> its stops. */
	static String streets(Map<String, String> p, String body) {
		return ReplacementServer.GSON.toJson(DATA.streets);
	}

	/** url_merge (startAddress, endAddress, goTime, backTime, name, Telphone, pcount, remark): stores a travel survey. */
	static synchronized String merge(Map<String, String> p, String body) {
		String start = p.get("startAddress"), end = p.get("endAddress");
		for (String key : new String[] {"startAddress", "endAddress", "goTime", "backTime", "name", "Telphone", "pcount"}) {
			if (p.get(key) == null || p.get(key).trim().isEmpty()) return state(false, "调查信息不完整");
		}
		if (start.equals(end)) return state(false, "出发站点与到达站点相同");
		int people;
		try {
			people = Integer.parseInt(p.get("pcount").trim());
		} catch (NumberFormatException e) {
			return state(false, "乘坐人数有误");
		}
		if (people < 1) return state(false, "乘坐人数有误");
		surveys.add(new Survey(start, end, people));
		int same = 0;
		for (Survey s : surveys) {
			if (s.start.equals(start) && s.end.equals(end)) same += s.people;
		}
		return state(true, "提交成功，" + start + "至" + end + "已有" + same + "人提出乘车需求");
	}

	/** url_getTempLines: every temporary line. */
	static String tempLines(Map<String, String> p, String body) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (TempLine t : DATA.tempLines) out.add(summary(t.lineId, t.startTime, t.startAddress, t.endAddress, t.price));
		return ReplacementServer.GSON.toJson(out);
	}

	/** url_getTempLinesDetail (id): an HTML page of the temporary line; 404 for an unknown one. */
	static ReplacementServer.Reply tempLineDetail(Map<String, String> p, String body) {
		for (TempLine t : DATA.tempLines) {
			if (String.valueOf(t.lineId).equals(p.get("id"))) {
				return page(200, t.startAddress + "-" + t.endAddress, "<p>发车时间：" + t.startTime + "</p><p>票价：" + t.price
						+ "元</p><p>" + Accounts.escape(t.note) + "</p>");
			}
		}
		return new ReplacementServer.Reply(404, "text/plain", new byte[0]);
	}

	private static ReplacementServer.Reply page(int status, String title, String content) {
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + Accounts.escape(title)
				+ "</title></head><body><h3>" + Accounts.escape(title) + "</h3>" + content + "</body></html>";
		return new ReplacementServer.Reply(status, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * url_order (lineOpenId, id = user id). Loaded: a page of the run with a form that books one seat.
	 * Posted (the form): books the seat, raising the run's count, and adds an order to the user's orders.
	 */
	static synchronized ReplacementServer.Reply order(Map<String, String> p, String body) {
		Line line = null;
		Run run = null;
		for (Line l : DATA.lines) {
			for (Run r : l.runs) {
				if (String.valueOf(r.lineOpenId).equals(p.get("lineOpenId"))) {
					line = l;
					run = r;
				}
			}
		}
		if (run == null) return new ReplacementServer.Reply(404, "text/plain", new byte[0]);
		String title = line.startAddress + "-" + line.endAddress;
		Accounts.User user = Accounts.user(p.get("id"));
		if (user == null) return page(403, title, "<p>请先登录</p>");
		String info = "<p>发车时间：" + run.startTime + "</p><p>车号：" + run.busNum + "（" + run.busNo + "）</p><p>票价："
				+ line.price + "元</p><p>乘车人：" + Accounts.escape(user.realName) + "</p>";
		boolean posted = body != null && !body.isEmpty();
		if (run.count >= run.busPc) return page(posted ? 409 : 200, title, info + "<p>该班次已无座位</p>");
		if (!posted) {
			return page(200, title, info + "<p>余座：" + (run.busPc - run.count) + "</p><form method=\"post\" action=\""
					+ ORDER_PATH + "\"><input type=\"hidden\" name=\"lineOpenId\" value=\"" + run.lineOpenId
					+ "\"><input type=\"hidden\" name=\"id\" value=\"" + Accounts.escape(p.get("id"))
					+ "\"><input type=\"submit\" value=\"确认购买\"></form>");
		}
		LocalDateTime now = LocalDateTime.now(ReplacementServer.clock);
		LocalTime departs = LocalTime.parse(run.startTime);
		LocalDate day = now.toLocalTime().isBefore(departs) ? now.toLocalDate() : now.toLocalDate().plusDays(1);
		Accounts.Order o = new Accounts.Order();
		o.corderTime = now.format(MINUTE);
		o.personName = user.realName;
		o.busNum = run.busNum;
		o.busNo = run.busNo;
		o.startTime = LocalDateTime.of(day, departs).format(MINUTE);
		o.lineName = title;
		Accounts.addOrder(p.get("id"), o);
		run.count++;
		return page(200, title, info + "<p>购买成功，订单编号：" + o.corderNo + "</p>");
	}
}

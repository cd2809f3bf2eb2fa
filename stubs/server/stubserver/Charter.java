// The replacement server's group charter: bus types and their pictures from the invented data file charter.json beside this class (pictures under upload/), charter orders kept in memory.
package stubserver;

import static stubserver.ReplacementServer.blank;
import static stubserver.ReplacementServer.state;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Charter {

	/** A bus type that can be chartered; the first picture is its face. */
	static final class Bus {
		String id;
		String busname;
		String brand;
		String buspc;
		List<String> images;
	}

	/** A charter order; status 0 not yet handled, 1 accepted, 2 refused, with the operator's note in acceptance. */
	static final class Order {
		String id;
		String carTypeId;
		String userName;
		String addTime;
		String comName;
		String linkMan;
		String linkTel;
		String startDate;
		String endDate;
		String otherNeed;
		int status;
		String acceptance;
	}

	private static final class Data {
		List<Bus> buses;
		List<Order> orders;
	}

	private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	private static final Data DATA = ReplacementServer.data("charter.json", Data.class);

	private Charter() {
	}



	private static Bus bus(String id) {
		for (Bus b : DATA.buses) {
			if (b.id.equals(id)) return b;
		}
		return null;
	}

	/** The paths of every bus picture (each host the app names serves them under /upload/). */
	static Set<String> imagePaths() {
		Set<String> out = new LinkedHashSet<>();
		for (Bus b : DATA.buses) out.addAll(b.images);
		return out;
	}

	/** A bus picture by its path: the PNG beside this class under upload/, or 404. */
	static ReplacementServer.Reply image(String path) {
		byte[] png = ReplacementServer.bytes(path.substring(1));
		if (png == null) return new ReplacementServer.Reply(404, "text/plain", new byte[0]);
		return new ReplacementServer.Reply(200, "image/png", png);
	}

	/** url_getCharteredBus: every bus type with id, busname, brand, buspc and its face picture. */
	static String buses(Map<String, String> p, String body) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Bus b : DATA.buses) {
			Map<String, String> item = new LinkedHashMap<>();
			item.put("id", b.id);
			item.put("busname", b.busname);
			item.put("brand", b.brand);
			item.put("buspc", b.buspc);
			item.put("face", b.images.get(0));
			out.add(item);
		}
		return ReplacementServer.GSON.toJson(out);
	}

	/** url_getImgPathById (id): the pictures of that bus type, none for an unknown one. */
	static String images(Map<String, String> p, String body) {
		Bus b = bus(p.get("id"));
		return ReplacementServer.GSON.toJson(b == null ? new ArrayList<String>() : b.images);
	}

	/**
	 * url_addGrouporder (carTypeId, userName, comName, linkMan, linkTel, startDate, endDate, otherNeed):
	 * a new order of a registered user, status 0, for days from today on with the end not before the start.
	 */
	static synchronized String add(Map<String, String> p, String body) {
		for (String key : new String[] {"carTypeId", "userName", "comName", "linkMan", "linkTel", "startDate", "endDate"}) {
			if (blank(p.get(key))) return state(false, "订单信息不完整");
		}
		if (bus(p.get("carTypeId")) == null) return state(false, "车型不存在");
		if (!Accounts.registered(p.get("userName"))) return state(false, "请先登录");
		LocalDate start, end;
		try {
			start = LocalDate.parse(p.get("startDate"));
			end = LocalDate.parse(p.get("endDate"));
		} catch (DateTimeParseException e) {
			return state(false, "日期格式有误");
		}
		LocalDateTime now = LocalDateTime.now(ReplacementServer.clock);
		if (start.isBefore(now.toLocalDate())) return state(false, "开始日期不能早于今天");
		if (end.isBefore(start)) return state(false, "结束日期不能早于开始日期");
		Order o = new Order();
		o.id = String.valueOf(DATA.orders.size() + 1);
		o.carTypeId = p.get("carTypeId");
		o.userName = p.get("userName");
		o.addTime = now.format(MINUTE);
		o.comName = p.get("comName");
		o.linkMan = p.get("linkMan");
		o.linkTel = p.get("linkTel");
		o.startDate = start.toString();
		o.endDate = end.toString();
		o.otherNeed = p.get("otherNeed") == null ? "" : p.get("otherNeed");
		o.acceptance = "";
		DATA.orders.add(o);
		return state(true, "提交成功，请等待受理");
	}

	/** url_getGrouporderOrder (userName): that user's orders, oldest first, with the bus and its face picture. */
	static synchronized String orders(Map<String, String> p, String body) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Order o : DATA.orders) {
			if (!o.userName.equals(p.get("userName"))) continue;
			Bus b = bus(o.carTypeId);
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("id", o.id);
			item.put("carTypeId", o.carTypeId);
			item.put("addTime", o.addTime);
			item.put("busName", b.busname);
			item.put("busPc", b.buspc);
			item.put("status", o.status);
			item.put("face", b.images.get(0));
			out.add(item);
		}
		return ReplacementServer.GSON.toJson(out);
	}

	/** url_getGrouporderOrderInfo (id): the order with its bus, or null for an unknown one. */
	static synchronized String order(Map<String, String> p, String body) {
		for (Order o : DATA.orders) {
			if (!o.id.equals(p.get("id"))) continue;
			Bus b = bus(o.carTypeId);
			Map<String, Object> out = new LinkedHashMap<>();
			out.put("startDate", o.startDate);
			out.put("endDate", o.endDate);
			out.put("busName", b.busname);
			out.put("brand", b.brand);
			out.put("busPc", b.buspc);
			out.put("comName", o.comName);
			out.put("linkMan", o.linkMan);
			out.put("linkTel", o.linkTel);
			out.put("otherNeed", o.otherNeed);
			out.put("status", o.status);
			out.put("acceptance", o.acceptance);
			return ReplacementServer.GSON.toJson(out);
		}
		return "null";
	}
}

// The replacement server's accounts, SMS codes and custom-bus orders: users and orders start from accounts.json beside this class; all are kept in memory.
package stubserver;

import static stubserver.ReplacementServer.blank;
import static stubserver.ReplacementServer.state;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class Accounts {

	/** A registered user; telphone is the login name. */
	static final class User {
		String id;
		String telphone;
		String password;
		String realName;
		String cardNo;
		int sex;
	}

	/** A custom-bus order, with the fields url_queryOrders lists; lineName is "start-end". */
	static final class Order {
		String corderNo;
		String corderTime;
		String personName;
		String busNum;
		String busNo;
		String startTime;
		String lineName;
	}

	private static final class Data {
		List<User> users;
		Map<String, List<Order>> orders;
	}

	private static final SecureRandom RANDOM = new SecureRandom();
	private static Map<String, User> users;
	/** Orders by user id. */
	private static Map<String, List<Order>> ordersByUser;
	/** The last SMS code sent, by phone: the stand-in's outbox for the SMS gateway (no SMS leaves this machine). */
	private static final Map<String, String> codes = new HashMap<>();
	private static int lastId;

	private Accounts() {
	}

	private static void load() {
		if (users != null) return;
		Data data = ReplacementServer.data("accounts.json", Data.class);
		users = new LinkedHashMap<>();
		for (User u : data.users) {
			users.put(u.id, u);
			lastId = Math.max(lastId, Integer.parseInt(u.id));
		}
		ordersByUser = new HashMap<>();
		for (Map.Entry<String, List<Order>> e : data.orders.entrySet()) ordersByUser.put(e.getKey(), new ArrayList<>(e.getValue()));
	}

	private static User byPhone(String phone) {
		for (User u : users.values()) {
			if (u.telphone.equals(phone)) return u;
		}
		return null;
	}



	/** url_login (telphone, password): state, message and, on success, the user's id. */
	static synchronized String login(Map<String, String> p, String body) {
		load();
		User u = byPhone(p.get("telphone"));
		if (u == null) return state(false, "该手机号未注册");
		if (!u.password.equals(p.get("password"))) return state(false, "密码错误");
		Map<String, String> out = new LinkedHashMap<>();
		out.put("state", "true");
		out.put("message", "登录成功");
		out.put("id", u.id);
		return ReplacementServer.GSON.toJson(out);
	}

	/** url_chinaSms (telphone): a fresh code for a phone not yet registered. */
	static synchronized String registerCode(Map<String, String> p, String body) {
		load();
		String phone = p.get("telphone");
		if (blank(phone)) return state(false, "请输入手机号");
		if (byPhone(phone) != null) return state(false, "该手机号已注册");
		return sendCode(phone);
	}

	/** url_findpswSms (telphone): a fresh code for a registered phone. */
	static synchronized String resetCode(Map<String, String> p, String body) {
		load();
		String phone = p.get("telphone");
		if (byPhone(phone) == null) return state(false, "该手机号未注册");
		return sendCode(phone);
	}

	private static String sendCode(String phone) {
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		codes.put(phone, code);
		Map<String, String> out = new LinkedHashMap<>();
		out.put("state", "true");
		// the code goes by SMS alone (here the outbox sentCode reads), never in the reply
		out.put("message", "验证码已发送");
		return ReplacementServer.GSON.toJson(out);
	}

	/** The code last sent by SMS to the phone, as the phone's owner reads it; null if none. */
	static synchronized String sentCode(String phone) {
		return codes.get(phone);
	}

	/** Whether yzm is the code sent to the phone; a matching code is used up. */
	private static boolean checkCode(String phone, String yzm) {
		if (yzm == null || !yzm.equals(codes.get(phone))) return false;
		codes.remove(phone);
		return true;
	}

	/** url_regist (telphone, realName, cardNo, passWord, sex, yzm): a new user for a phone, with the code sent to it. */
	static synchronized String register(Map<String, String> p, String body) {
		load();
		String phone = p.get("telphone");
		if (blank(phone) || blank(p.get("realName")) || blank(p.get("cardNo")) || blank(p.get("passWord"))) {
			return state(false, "注册信息不完整");
		}
		if (byPhone(phone) != null) return state(false, "该手机号已注册");
		if (!checkCode(phone, p.get("yzm"))) return state(false, "验证码错误");
		User u = new User();
		u.id = String.valueOf(++lastId);
		u.telphone = phone;
		u.password = p.get("passWord");
		u.realName = p.get("realName");
		u.cardNo = p.get("cardNo");
		u.sex = "1".equals(p.get("sex")) ? 1 : 0;
		users.put(u.id, u);
		return state(true, "注册成功");
	}

	/** url_resetpsw (telphone, password, yzm): the new password of a registered phone, with the code sent to it. */
	static synchronized String resetPassword(Map<String, String> p, String body) {
		load();
		String phone = p.get("telphone");
		User u = byPhone(phone);
		if (u == null) return state(false, "该手机号未注册");
		if (blank(p.get("password"))) return state(false, "新密码不能为空");
		if (!checkCode(phone, p.get("yzm"))) return state(false, "验证码错误");
		u.password = p.get("password");
		return state(true, "密码重置成功");
	}

	/** url_updatePassword (id, password, newPassword): the old password must match. */
	static synchronized String updatePassword(Map<String, String> p, String body) {
		load();
		User u = users.get(p.get("id"));
		if (u == null) return state(false, "用户不存在");
		if (!u.password.equals(p.get("password"))) return state(false, "原密码错误");
		if (blank(p.get("newPassword"))) return state(false, "新密码不能为空");
		u.password = p.get("newPassword");
		return state(true, "密码修改成功");
	}

	/** url_getUserByUserInfo (id): realName, cardNo, telphone and sex of the user. */
	static synchronized String profile(Map<String, String> p, String body) {
		load();
		User u = users.get(p.get("id"));
		if (u == null) return state(false, "用户不存在");
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("realName", u.realName);
		out.put("cardNo", u.cardNo);
		out.put("telphone", u.telphone);
		out.put("sex", u.sex);
		return ReplacementServer.GSON.toJson(out);
	}

	/** url_updateUser (id, realName, cardNo, sex; telphone is the login name and stays). */
	static synchronized String editProfile(Map<String, String> p, String body) {
		load();
		User u = users.get(p.get("id"));
		if (u == null) return state(false, "用户不存在");
		if (blank(p.get("realName")) || blank(p.get("cardNo"))) return state(false, "信息不完整");
		u.realName = p.get("realName");
		u.cardNo = p.get("cardNo");
		u.sex = "1".equals(p.get("sex")) ? 1 : 0;
		return state(true, "修改成功");
	}

	/** url_queryOrders (id): the user's orders, oldest first. */
	static synchronized String orders(Map<String, String> p, String body) {
		load();
		List<Order> own = ordersByUser.get(p.get("id"));
		return ReplacementServer.GSON.toJson(own == null ? new ArrayList<Order>() : own);
	}

	/** Whether a user has that phone (the login name). */
	static synchronized boolean registered(String phone) {
		load();
		return byPhone(phone) != null;
	}

	/** The user with the given id, or null. */
	static synchronized User user(String id) {
		load();
		return users.get(id);
	}

	/** Adds the order to the user's orders, numbered DZ + the day it was placed + the count of all orders. */
	static synchronized void addOrder(String userId, Order o) {
		load();
		int all = 0;
		for (List<Order> own : ordersByUser.values()) all += own.size();
		o.corderNo = "DZ" + o.corderTime.substring(0, 10).replace("-", "") + String.format("%04d", all + 1);
		ordersByUser.computeIfAbsent(userId, k -> new ArrayList<>()).add(o);
	}

	private static Order order(String corderNo) {
		for (List<Order> own : ordersByUser.values()) {
			for (Order o : own) {
				if (o.corderNo.equals(corderNo)) return o;
			}
		}
		return null;
	}

	/** url_queryOrderByCorderNo (corderNo): an HTML page of the order; 404 for an unknown one. */
	static synchronized ReplacementServer.Reply orderPage(Map<String, String> p, String body) {
		load();
		Order o = order(p.get("corderNo"));
		if (o == null) return new ReplacementServer.Reply(404, "text/plain", new byte[0]);
		String[] ends = o.lineName.split("-");
		String[][] rows = {{"订单编号", o.corderNo}, {"下单时间", o.corderTime}, {"乘车人", o.personName},
				{"起点", ends[0]}, {"终点", ends.length > 1 ? ends[1] : ""}, {"车号", o.busNum}, {"车牌号", o.busNo},
				{"发车时间", o.startTime}};
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>订单详情</title></head><body><table>");
		for (String[] row : rows) html.append("<tr><th>").append(row[0]).append("</th><td>").append(escape(row[1])).append("</td></tr>");
		html.append("</table></body></html>");
		return new ReplacementServer.Reply(200, "text/html;charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
	}

	static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** getTicket (corderNo; code is the app's placeholder and not checked): a PNG QR code of the order number; 404 for an unknown order. */
	static synchronized ReplacementServer.Reply ticket(Map<String, String> p, String body) throws Exception {
		load();
		Order o = order(p.get("corderNo"));
		if (o == null) return new ReplacementServer.Reply(404, "text/plain", new byte[0]);
		BitMatrix matrix = new QRCodeWriter().encode(o.corderNo, BarcodeFormat.QR_CODE, 240, 240);
		BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < matrix.getWidth(); x++) {
			for (int y = 0; y < matrix.getHeight(); y++) {
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return new ReplacementServer.Reply(200, "image/png", png.toByteArray());
	}
}

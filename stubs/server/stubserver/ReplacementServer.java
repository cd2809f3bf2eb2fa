// A small replacement for the city's bus server, its GIS server and the clock, for tests and the start.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves, on the loopback address, the bus server (ServerURL.IP_MAIN, port 15510), the GIS server
 * (ServerURL.IP_MAP, port 10521) and the clock HttpUtils.getBaiduDatetime reads (port 80, a Date header).
 * Answers are computed from the data files beside this class and from what the app sends.
 */
public final class ReplacementServer {

	public static final int BUS_PORT = 15510;
	public static final int GIS_PORT = 10521;
	public static final int CLOCK_PORT = 80;
	/** The servers listen where the hosts file points the code's host names (this machine). */
	static final String HOST = "cloud.transit.example";

	/** One endpoint: from the request's decoded parameters and raw body, the JSON text of the reply. */
	interface Endpoint {
		String answer(Map<String, String> params, String body) throws Exception;
	}

	/** A reply that is not JSON text: its status, content type and bytes. */
	static final class Reply {
		final int status;
		final String type;
		final byte[] bytes;

		Reply(int status, String type, byte[] bytes) {
			this.status = status;
			this.type = type;
			this.bytes = bytes;
		}
	}

	/** An endpoint whose reply is not JSON text (a web page, an image, or a status alone). */
	interface RawEndpoint extends Endpoint {
		Reply reply(Map<String, String> params, String body) throws Exception;

		default String answer(Map<String, String> params, String body) throws Exception {
			return new String(reply(params, body).bytes, StandardCharsets.UTF_8);
		}
	}

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	/** The servers' clock: the Date answer and the buses' positions and times. Tests may set it (e.g. Clock.offset). */
	public static volatile Clock clock = Clock.systemDefaultZone();

	private static final String TRANSFER =
			"/iserver/services/traffictransferanalyst-TM410300/restjsr/traffictransferanalyst/transferNetwork-TM410300";

	/** Bus server endpoints: path -> endpoint. */
	private static final Map<String, Endpoint> BUS = new HashMap<>();
	/** GIS server endpoints: path -> endpoint (paths start with /iserver/services). */
	private static final Map<String, Endpoint> GIS = new HashMap<>();

	static {
		BUS.put("/WifiBusInterface/transfer/line!getAllLines.action", ReplacementServer::allLines);
		BUS.put("/WifiBusInterface/ana/sendLocation.action", ReplacementServer::sendLocation);
		BUS.put("/WifiMobileLbs/lbs/portal!getApp.action", Updates::newest);
		BUS.put(Updates.apkPath(), (RawEndpoint) Updates::apk);
		BUS.put("/interface/login!login.php", Accounts::login);
		BUS.put("/interface/login!smsyzm.php", Accounts::registerCode);
		BUS.put("/interface/login!retrieveSysYzm.php", Accounts::resetCode);
		BUS.put("/interface/login!register.php", Accounts::register);
		BUS.put("/interface/login!retrievePassword.php", Accounts::resetPassword);
		BUS.put("/interface/login!updatePassword.php", Accounts::updatePassword);
		BUS.put("/interface/login!queryCustomer.php", Accounts::profile);
		BUS.put("/interface/login!editCustomer.php", Accounts::editProfile);
		BUS.put("/interface/personalCenter!toOrder.php", Accounts::orders);
		BUS.put("/interface/personalCenter!queryOrderByCorderNo.php", (RawEndpoint) Accounts::orderPage);
		BUS.put("/dzgj_back/interface/ticket!getTicket.php", (RawEndpoint) Accounts::ticket);
		BUS.put("/interface/shuttleBus!search.php", CustomBus::search);
		BUS.put("/interface/shuttleBus!listStreet.php", CustomBus::streets);
		BUS.put("/interface/shuttleBus!merge.php", CustomBus::merge);
		BUS.put("/interface/shuttleBus!queryYKTopenLine.php", CustomBus::openLines);
		BUS.put("/interface/shuttleBus!queryZMZopenLine.php", CustomBus::recruitLines);
		BUS.put("/interface/shuttleBus!lineTempQuery.php", CustomBus::tempLines);
		BUS.put("/interface/shuttleBus!queryLineTempById.php", (RawEndpoint) CustomBus::tempLineDetail);
		BUS.put("/interface/shuttleBus!lxDetailList.php", CustomBus::lineDetail);
		BUS.put("/interface/linePay!toMobile.php", (RawEndpoint) CustomBus::order);
		BUS.put("/interface/shuttleBus!queryYkOpenLine.php", CustomBus::openedRuns);
		BUS.put("/interface/shuttleBus!queryZMOpenLine.php", CustomBus::recruitingRuns);
		BUS.put("/interface/notices!mobileFwzzQuery.php", (RawEndpoint) Notices::announcements);
		BUS.put("/interface/notices!mobileTzggQuery.php", (RawEndpoint) Notices::notices);
		BUS.put("/interface/charteredBus!getCharteredBus.php", Charter::buses);
		BUS.put("/interface/charteredBus!getImgPathById.php", Charter::images);
		BUS.put("/interface/charteredBus!addGrouporder.php", Charter::add);
		BUS.put("/interface/charteredBus!getGrouporderOrder.php", Charter::orders);
		BUS.put("/interface/charteredBus!getGrouporderOrderInfo.php", Charter::order);
		for (String path : Charter.imagePaths()) BUS.put(path, (RawEndpoint) (params, body) -> Charter.image(path));
		BUS.put("/WifiBusInterface/transfer/line!getLine.action", Transit::line);
		BUS.put("/WifiBusInterface/transfer/line!getLineAll.action", Transit::lineAll);
		BUS.put("/WifiBusInterface/transfer/bus!WaitBusLine.action", Transit::busWaiting);
		BUS.put("/WifiBusInterface/transfer/line!getAway.action", Transit::away);
		BUS.put("/WifiBusInterface/transfer/line!getComfortLine.action", Transit::comfortLines);
		BUS.put("/WifiBusInterface/transfer/station!getPassLine.action", Transit::passLines);
		BUS.put("/WifiBusInterface/transfer/line!getNearLine.action", Transit::nearLines);
		BUS.put("/WifiBusInterface/transfer/station!getNearStation.action", Transit::nearStations);
		BUS.put("/WifiBusInterface/ana/sendTransfer.action", Transit::sendTransfer);
		BUS.put("/WifiBusInterface/ana/sendLineStation.action", Transit::sendLineStation);
		BUS.put("/WifiBusInterface/ana/sendWaitAttention.action", Transit::sendWaitAttention);
		GIS.put("/iserver/services/data-TrafficAnalystPOI/rest/data/featureResults.json", Gis::featureResults);
		GIS.put("/iserver/services/map-China2014spr/rest/maps/China/queryResults.json", Gis::queryResults);
		GIS.put(TRANSFER + "/solutions.json", Transfers::solutions);
		GIS.put(TRANSFER + "/path.json", Transfers::path);
	}

	/** Every request as (path, parameters), in order. */
	private static final List<Map.Entry<String, Map<String, String>>> LOG =
			Collections.synchronizedList(new ArrayList<>());

	private static final DateTimeFormatter HTTP_DATE =
			DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

	private static boolean started;

	private ReplacementServer() {
	}

	/** Starts the three servers once per JVM (tests share one Robolectric sandbox); a port already bound counts as served. */
	public static synchronized void start() {
		if (started) return;
		// The servers' threads inherit the daemon flag of the thread that starts them: a running server
		// then does not keep the JVM alive once the tests or the start are done.
		IOException[] failure = new IOException[1];
		Thread starter = new Thread(() -> {
			try {
				ExecutorService workers = Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "stubserver");
					t.setDaemon(true);
					return t;
				});
				serve(BUS_PORT, BUS, workers);
				serve(GIS_PORT, GIS, workers);
				serveClock(workers);
			} catch (IOException e) {
				failure[0] = e;
			}
		}, "stubserver-start");
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("interrupted while starting the replacement server", e);
		}
		if (failure[0] != null) throw new IllegalStateException("cannot start the replacement server", failure[0]);
		started = true;
	}

	/**
	 * The decoded parameters (query string and form-encoded body) of every request whose path ends with
	 * pathEnd, in the order received. A full URL (e.g. a ServerURL field) is taken by its path.
	 */
	public static List<Map<String, String>> received(String pathEnd) {
		String end = pathEnd.replaceFirst("^[a-zA-Z]+://[^/]*", "");
		List<Map<String, String>> found = new ArrayList<>();
		synchronized (LOG) {
			for (Map.Entry<String, Map<String, String>> e : LOG) {
				if (e.getKey().endsWith(end)) found.add(e.getValue());
			}
		}
		return found;
	}

	/** The SMS code last sent to the phone (what its owner would read), or null. */
	public static String sentCode(String phone) {
		return Accounts.sentCode(phone);
	}

	/** Forgets the requests received so far. */
	public static void clear() {
		LOG.clear();
	}

	private static void serve(int port, Map<String, Endpoint> endpoints, ExecutorService workers) throws IOException {
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0);
		} catch (BindException e) {
			System.err.println("stubserver: port " + port + " not bound here (" + e.getMessage() + "), taken as served");
			return;
		}
		server.createContext("/", exchange -> handle(exchange, endpoints));
		server.setExecutor(workers);
		server.start();
	}

	/**
	 * The clock on port 80: any request gets an empty 200 whose Date header is read from clock. Plain sockets,
	 * because HttpServer stamps every answer with the real time.
	 */
	private static void serveClock(ExecutorService workers) throws IOException {
		ServerSocket server;
		try {
			server = new ServerSocket(CLOCK_PORT, 50, InetAddress.getByName(HOST));
		} catch (BindException e) {
			System.err.println("stubserver: port " + CLOCK_PORT + " not bound here (" + e.getMessage() + "), taken as served");
			return;
		}
		workers.execute(() -> {
			while (true) {
				try (Socket socket = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
					String request = in.readLine();
					String header = request;
					while (header != null && !header.isEmpty()) header = in.readLine();
					if (request == null) continue;
					URI uri = URI.create(request.split(" ")[1]);
					Map<String, String> params = new LinkedHashMap<>();
					decodeForm(uri.getRawQuery(), params);
					LOG.add(new AbstractMap.SimpleImmutableEntry<>(uri.getPath(), Collections.unmodifiableMap(params)));
					String date = HTTP_DATE.format(ZonedDateTime.now(clock).withZoneSameInstant(ZoneOffset.UTC));
					socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nDate: " + date
							+ "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				} catch (IOException | RuntimeException e) {
					System.err.println("stubserver: clock request failed: " + e);
				}
			}
		});
	}

	/** Records the request, then answers it from the endpoint of its path, or 404. */
	private static void handle(HttpExchange exchange, Map<String, Endpoint> endpoints) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> params = new LinkedHashMap<>();
			decodeForm(exchange.getRequestURI().getRawQuery(), params);
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type == null || type.toLowerCase(Locale.ROOT).contains("x-www-form-urlencoded")) decodeForm(body, params);
			LOG.add(new AbstractMap.SimpleImmutableEntry<>(path, Collections.unmodifiableMap(params)));

			Endpoint endpoint = endpoints.get(path);
			if (endpoint == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] out;
			int status = 200;
			String replyType = "application/json;charset=UTF-8";
			try {
				if (endpoint instanceof RawEndpoint) {
					Reply reply = ((RawEndpoint) endpoint).reply(params, body);
					status = reply.status;
					replyType = reply.type;
					out = reply.bytes;
				} else {
					out = endpoint.answer(params, body).getBytes(StandardCharsets.UTF_8);
				}
			} catch (Exception e) {
				e.printStackTrace();
				out = GSON.toJson(Collections.singletonMap("error", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
				status = 500;
			}
			exchange.getResponseHeaders().set("Content-Type", replyType);
			exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
			if (out.length > 0) exchange.getResponseBody().write(out);
		} finally {
			exchange.close();
		}
	}

	private static void decodeForm(String text, Map<String, String> into) {
		if (text == null || text.isEmpty()) return;
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** A data file beside this class, parsed as JSON into the given type. */
	static <T> T data(String file, Class<T> type) {
		return GSON.fromJson(new String(bytes(file), StandardCharsets.UTF_8), type);
	}

	/** A file beside this class, whole; null when there is none. */
	static byte[] bytes(String file) {
		try (InputStream in = ReplacementServer.class.getResourceAsStream(file)) {
			return in == null ? null : in.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The reply of a form post: {"state": "true"|"false", "message": ...}. */
	static String state(boolean ok, String message) {
		Map<String, String> out = new LinkedHashMap<>();
		out.put("state", String.valueOf(ok));
		out.put("message", message);
		return GSON.toJson(out);
	}

	// ---- bus server endpoints ----

	/** url_getAllLines: every line as {"line_name", "line_no"}. */
	private static String allLines(Map<String, String> params, String body) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Lines.Line line : Lines.all()) {
			Map<String, String> item = new LinkedHashMap<>();
			item.put("line_name", line.name);
			item.put("line_no", line.code);
			out.add(item);
		}
		return GSON.toJson(out);
	}

	/** url_sendLocation: resultCode 0 when lng, lat and districtName are all given, else 1. */
	private static String sendLocation(Map<String, String> params, String body) {
		boolean complete = !blank(params.get("lng")) && !blank(params.get("lat")) && !blank(params.get("districtName"));
		return GSON.toJson(Collections.singletonMap("resultCode", complete ? 0 : 1));
	}
}

// The replacement GIS server's transfer analysis over the lines of lines.json: walk, ride, (walk,) ride, walk.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Transfers {

	/** The farthest walk, in metres, from an end to a stop or between the stops of a change. */
	static final double WALK_LIMIT = 800;
	/** Ends closer than this are walked (suggestWalking). */
	static final double WALK_SUGGEST = 500;
	static final double WALK_METRES_PER_MINUTE = 80;
	static final double BOARDING_MINUTES = 3;
	static final int MAX_SOLUTIONS = 5;

	/** The tactics a solution list is ordered by. */
	enum Tactic {
		LESS_TIME, LESS_TRANSFER, LESS_WALK, MIN_DISTANCE
	}

	/** One direction of a line: lineID, its stops' GCJ-02 lon/lat and map points, metres along it to each stop. */
	private static final class Route {
		int id;
		Lines.Line line;
		Lines.Direction dir;
		double[][] gcj;
		double[][] map;
		double[] along;
	}

	/** A ride on a route from stop index from to stop index to (0-based, from < to). */
	private static final class Ride {
		final Route route;
		final int from;
		final int to;

		Ride(Route route, int from, int to) {
			this.route = route;
			this.from = from;
			this.to = to;
		}

		double metres() {
			return route.along[to] - route.along[from];
		}
	}

	/** A solution: its rides, metres walked and ridden, minutes taken. */
	private static final class Plan {
		final List<Ride> rides;
		final double walk;
		final double ride;
		final double minutes;

		Plan(double[] start, double[] end, Ride... rides) {
			this.rides = Arrays.asList(rides);
			double walked = gap(start, rides[0].route.gcj[rides[0].from]);
			double ridden = 0;
			for (int i = 0; i < rides.length; i++) {
				ridden += rides[i].metres();
				if (i > 0) walked += gap(rides[i - 1].route.gcj[rides[i - 1].to], rides[i].route.gcj[rides[i].from]);
			}
			Ride last = rides[rides.length - 1];
			walked += gap(last.route.gcj[last.to], end);
			this.walk = walked;
			this.ride = ridden;
			this.minutes = walked / WALK_METRES_PER_MINUTE
					+ rides.length * BOARDING_MINUTES + ridden / Transit.BUS_METRES_PER_MINUTE;
		}

		String key() {
			StringBuilder key = new StringBuilder();
			for (Ride r : rides) key.append(r.route.line.name).append('→');
			return key.toString();
		}
	}

	private static List<Route> routes;

	private Transfers() {
	}

	/** Every line direction, lineIDs 1, 2, … in the file's order. */
	private static synchronized List<Route> routes() {
		if (routes == null) {
			List<Route> all = new ArrayList<>();
			for (Lines.Line line : Lines.all()) {
				for (Lines.Direction d : line.directions) {
					Route r = new Route();
					r.id = all.size() + 1;
					r.line = line;
					r.dir = d;
					r.gcj = new double[d.stops.size()][];
					r.map = new double[d.stops.size()][];
					r.along = new double[d.stops.size()];
					for (int i = 0; i < d.stops.size(); i++) {
						Lines.Station s = d.stops.get(i);
						r.gcj[i] = Geo.wgsToGcj(s.lon, s.lat);
						r.map[i] = Geo.wgsToMap(s.lon, s.lat);
						if (i > 0) r.along[i] = r.along[i - 1] + gap(r.gcj[i - 1], r.gcj[i]);
					}
					all.add(r);
				}
			}
			routes = Collections.unmodifiableList(all);
		}
		return routes;
	}

	/**
	 * solutions.json: points = [start, end] (map points), transferTactic, transferPreference (NO_SUBWAY leaves
	 * lineType 1 out). Rides start at a stop within WALK_LIMIT of the start and end within WALK_LIMIT of the end,
	 * direct or with one change (taken only where neither ride alone will do, the stops of the change within
	 * WALK_LIMIT); the best plan per sequence of lines, ordered by the tactic, at most MAX_SOLUTIONS.
	 * Ends within WALK_SUGGEST of each other are walked: suggestWalking and no solutions.
	 */
	static String solutions(Map<String, String> params, String body) {
		double[][] ends = points(params.get("points"));
		Tactic tactic = Tactic.valueOf(params.get("transferTactic"));
		boolean noSubway = "NO_SUBWAY".equals(params.get("transferPreference"));
		double[] start = ends[0], end = ends[1];
		boolean walk = gap(start, end) <= WALK_SUGGEST;
		Comparator<Plan> order = order(tactic);
		Map<String, Plan> best = new LinkedHashMap<>();
		if (!walk) {
			List<Route> usable = new ArrayList<>();
			for (Route r : routes()) {
				if (!(noSubway && r.line.lineType == 1)) usable.add(r);
			}
			for (Route r1 : usable) {
				for (int i = 0; i < r1.gcj.length; i++) {
					if (gap(start, r1.gcj[i]) > WALK_LIMIT) continue;
					for (int j = i + 1; j < r1.gcj.length; j++) {
						Ride first = new Ride(r1, i, j);
						if (gap(r1.gcj[j], end) <= WALK_LIMIT) {
							keep(best, new Plan(start, end, first), order);
							continue;
						}
						// a change only where neither ride alone will do: the first leaves the start's walking
						// reach and the second boards outside it
						if (gap(start, r1.gcj[j]) <= WALK_LIMIT) continue;
						for (Route r2 : usable) {
							if (r2.line == r1.line) continue;
							for (int k = 0; k < r2.gcj.length; k++) {
								if (gap(r1.gcj[j], r2.gcj[k]) > WALK_LIMIT || gap(start, r2.gcj[k]) <= WALK_LIMIT) continue;
								for (int l = k + 1; l < r2.gcj.length; l++) {
									if (gap(r2.gcj[l], end) <= WALK_LIMIT) {
										keep(best, new Plan(start, end, first, new Ride(r2, k, l)), order);
									}
								}
							}
						}
					}
				}
			}
		}
		List<Plan> plans = new ArrayList<>(best.values());
		plans.sort(order);
		List<Map<String, Object>> items = new ArrayList<>();
		for (Plan plan : plans.subList(0, Math.min(MAX_SOLUTIONS, plans.size()))) {
			List<Map<String, Object>> linesItems = new ArrayList<>();
			for (Ride r : plan.rides) {
				Map<String, Object> lineItem = new LinkedHashMap<>();
				lineItem.put("lineID", r.route.id);
				lineItem.put("lineName", r.route.line.name);
				lineItem.put("startStopIndex", r.from);
				lineItem.put("startStopName", r.route.dir.stops.get(r.from).name);
				lineItem.put("endStopIndex", r.to);
				lineItem.put("endStopName", r.route.dir.stops.get(r.to).name);
				linesItems.add(Collections.singletonMap("lineItems", Collections.singletonList(lineItem)));
			}
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("transferCount", plan.rides.size() - 1);
			item.put("linesItems", linesItems);
			items.add(item);
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("suggestWalking", walk);
		reply.put("solutionItems", items);
		return ReplacementServer.GSON.toJson(reply);
	}

	/**
	 * path.json: points = [start, end], transferLines = the rides ({lineID, startStopIndex, endStopIndex}). The
	 * guide: walk to the first stop, each ride, a walk between the stops of a change that are not the same stop,
	 * and the walk from the last stop to the end.
	 */
	static String path(Map<String, String> params, String body) {
		double[][] ends = points(params.get("points"));
		JsonArray lines = JsonParser.parseString(params.get("transferLines")).getAsJsonArray();
		if (lines.size() == 0) throw new IllegalArgumentException("no transferLines");
		List<Ride> rides = new ArrayList<>();
		for (JsonElement e : lines) {
			JsonObject o = e.getAsJsonObject();
			int id = o.get("lineID").getAsInt();
			if (id < 1 || id > routes().size()) throw new IllegalArgumentException("unknown lineID " + id);
			Route r = routes().get(id - 1);
			int from = o.get("startStopIndex").getAsInt(), to = o.get("endStopIndex").getAsInt();
			if (from < 0 || to <= from || to >= r.gcj.length) throw new IllegalArgumentException("bad stop indexes " + o);
			rides.add(new Ride(r, from, to));
		}
		List<Map<String, Object>> items = new ArrayList<>();
		double[] at = ends[0];
		String atName = "起点";
		for (int n = 0; n < rides.size(); n++) {
			Ride r = rides.get(n);
			Lines.Station board = r.route.dir.stops.get(r.from);
			if (n == 0 || board != rides.get(n - 1).route.dir.stops.get(rides.get(n - 1).to)) {
				items.add(walk(at, atName, r.route.gcj[r.from], board.name));
			}
			items.add(ride(r));
			at = r.route.gcj[r.to];
			atName = r.route.dir.stops.get(r.to).name;
		}
		items.add(walk(at, atName, ends[1], "终点"));
		double total = 0;
		for (Map<String, Object> item : items) total += (Double) item.get("distance");
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("count", items.size());
		reply.put("totalDistance", total);
		reply.put("transferCount", rides.size() - 1);
		reply.put("items", items);
		return ReplacementServer.GSON.toJson(reply);
	}

	private static Map<String, Object> walk(double[] from, String fromName, double[] to, String toName) {
		double[] a = Geo.gcjToMap(from[0], from[1]), b = Geo.gcjToMap(to[0], to[1]);
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("isWalking", true);
		item.put("lineName", "");
		item.put("lineType", -1);
		item.put("startIndex", -1);
		item.put("endIndex", -1);
		item.put("passStopCount", 0);
		item.put("startStopName", fromName);
		item.put("endStopName", toName);
		item.put("distance", gap(from, to));
		item.put("startPosition", xy(a));
		item.put("endPosition", xy(b));
		item.put("route", Collections.singletonMap("points", Arrays.asList(xy(a), xy(b))));
		item.put("isUpDown", 0);
		item.put("endStation", "");
		return item;
	}

	private static Map<String, Object> ride(Ride r) {
		List<Map<String, Double>> points = new ArrayList<>();
		for (int i = r.from; i <= r.to; i++) points.add(xy(r.route.map[i]));
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("isWalking", false);
		item.put("lineName", r.route.line.name);
		item.put("lineType", r.route.line.lineType);
		item.put("startIndex", r.from);
		item.put("endIndex", r.to);
		item.put("passStopCount", r.to - r.from + 1);
		item.put("startStopName", r.route.dir.stops.get(r.from).name);
		item.put("endStopName", r.route.dir.stops.get(r.to).name);
		item.put("distance", r.metres());
		item.put("startPosition", xy(r.route.map[r.from]));
		item.put("endPosition", xy(r.route.map[r.to]));
		item.put("route", Collections.singletonMap("points", points));
		item.put("isUpDown", Integer.parseInt(r.route.dir.upDown));
		item.put("endStation", r.route.dir.stops.get(r.route.dir.stops.size() - 1).name);
		return item;
	}

	private static Comparator<Plan> order(Tactic tactic) {
		Comparator<Plan> time = Comparator.comparingDouble(p -> p.minutes);
		switch (tactic) {
		case LESS_TRANSFER:
			return Comparator.<Plan>comparingInt(p -> p.rides.size()).thenComparing(time);
		case LESS_WALK:
			return Comparator.<Plan>comparingDouble(p -> p.walk).thenComparing(time);
		case MIN_DISTANCE:
			return Comparator.<Plan>comparingDouble(p -> p.walk + p.ride).thenComparing(time);
		default:
			return time;
		}
	}

	private static void keep(Map<String, Plan> best, Plan plan, Comparator<Plan> order) {
		Plan old = best.get(plan.key());
		if (old == null || order.compare(plan, old) < 0) best.put(plan.key(), plan);
	}

	/** The JSON points [{"x":…,"y":…}, …] (map points) as GCJ-02 lon/lat. */
	private static double[][] points(String json) {
		JsonArray array = JsonParser.parseString(json).getAsJsonArray();
		if (array.size() != 2) throw new IllegalArgumentException("points must be [start, end]");
		double[][] out = new double[2][];
		for (int i = 0; i < 2; i++) {
			JsonObject p = array.get(i).getAsJsonObject();
			out[i] = Geo.mapToGcj(p.get("x").getAsDouble(), p.get("y").getAsDouble());
		}
		return out;
	}

	private static Map<String, Double> xy(double[] p) {
		Map<String, Double> out = new LinkedHashMap<>();
		out.put("x", p[0]);
		out.put("y", p[1]);
		return out;
	}

	/** Metres between two GCJ-02 lon/lat positions. */
	private static double gap(double[] a, double[] b) {
		return Geo.metres(a[0], a[1], b[0], b[1]);
	}
}

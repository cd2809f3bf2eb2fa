// The replacement server's bus lines and stations, read from the invented data file lines.json beside this class.
package stubserver;


import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Lines {

	/** A stop; lines that share a stop name the same id, so they share its name and WGS-84 position. */
	public static final class Station {
		public String id;
		public String name;
		public double lon;
		public double lat;
	}

	/** One direction of a line: upDown "0" (up) or "1" (down), first and last bus "HH:mm", stops in travel order. */
	public static final class Direction {
		public String upDown;
		public String first;
		public String last;
		public List<String> stations;
		/** Detours on this direction, as url_getAway answers them (stop numbers 1-based, inclusive); may be absent. */
		public List<Detour> detours;
		public transient List<Station> stops;
	}

	/** A detour over stops startLabelNo..endLabelNo; type "" or "A" the whole line, "B"/"C" part of it. */
	public static final class Detour {
		public int start_label_no;
		public int end_label_no;
		public String off_bus_type;
		public String off_line_string;
	}

	/** A bus line: name as the app shows it ("1路"), code (the server's line_no), fare, minutes between buses. */
	public static final class Line {
		public String name;
		public String code;
		public String fare;
		public int interval;
		/** 0 bus, 1 subway (left out when the transfer analysis is asked for NO_SUBWAY). */
		public int lineType;
		/** The buses' type: 0 ordinary, 1 air-conditioned, 2 short-turn. */
		public int busType;
		/** A comfort (crowding-reported) line, listed by url_getComfortLine. */
		public boolean comfort;
		public List<Direction> directions;

		/** The direction with the given upDown ("0" or "1"), or null. */
		public Direction direction(String upDown) {
			for (Direction d : directions) {
				if (d.upDown.equals(upDown)) return d;
			}
			return null;
		}
	}

	private static final class Data {
		List<Station> stations;
		List<Line> lines;
	}

	private static List<Line> lines;
	private static Map<String, Station> stations;

	private Lines() {
	}

	/** Every line, in the file's order. */
	public static synchronized List<Line> all() {
		if (lines == null) load();
		return lines;
	}

	/** Every station by id, in the file's order. */
	public static synchronized Map<String, Station> stations() {
		if (stations == null) load();
		return stations;
	}

	private static void load() {
		Data data = ReplacementServer.data("lines.json", Data.class);
		Map<String, Station> byId = new LinkedHashMap<>();
		for (Station s : data.stations) byId.put(s.id, s);
		for (Line line : data.lines) {
			for (Direction d : line.directions) {
				List<Station> stops = new ArrayList<>();
				for (String id : d.stations) {
					Station s = byId.get(id);
					if (s == null) throw new IllegalStateException(line.name + " names unknown station " + id);
					stops.add(s);
				}
				d.stops = Collections.unmodifiableList(stops);
			}
		}
		stations = Collections.unmodifiableMap(byId);
		lines = Collections.unmodifiableList(data.lines);
	}
}

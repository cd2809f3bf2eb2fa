// The replacement GIS server's point-of-interest data set (the invented places of pois.json plus every stop of
// lines.json as "<stop>(公交站点)") and its two queries: by SQL filter on the data service, by distance on the map.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Gis {

	/** The data set's fields, in its order. */
	static final String[] FIELDS = { "NAME", "ADDRESS", "X", "Y", "STATION_ID" };
	/** The name filter the data service understands: FIELD like 'pattern' ('' is a quote). */
	private static final Pattern LIKE = Pattern.compile("\\s*(\\w+)\\s+like\\s+'((?:[^']|'')*)'\\s*", Pattern.CASE_INSENSITIVE);

	/** A place of pois.json: position in WGS-84, layer = the map layer (category) it belongs to. */
	private static final class Place {
		String name;
		String address;
		String layer;
		double lon;
		double lat;
	}

	private static final class Data {
		String dataset;
		List<Place> places;
	}

	/** One feature: its field values in FIELDS order, its layer (null for stops) and its map point. */
	static final class Feature {
		final String[] values;
		final String layer;
		final double x;
		final double y;

		Feature(String name, String address, String stationId, String layer, double lon, double lat) {
			double[] p = Geo.wgsToMap(lon, lat);
			this.x = p[0];
			this.y = p[1];
			this.layer = layer;
			this.values = new String[] { name, address, String.format(Locale.ROOT, "%.6f", x),
					String.format(Locale.ROOT, "%.6f", y), stationId };
		}

		/** The value of a field by name ("" for a blank or unknown name). */
		String value(String field) {
			for (int i = 0; i < FIELDS.length; i++) {
				if (FIELDS[i].equalsIgnoreCase(field == null ? "" : field.trim())) return values[i];
			}
			return "";
		}

		Map<String, Object> toJson(String[] fields) {
			String[] vals = new String[fields.length];
			for (int i = 0; i < fields.length; i++) vals[i] = value(fields[i]);
			Map<String, Object> point = new LinkedHashMap<>();
			point.put("x", x);
			point.put("y", y);
			Map<String, Object> geometry = new LinkedHashMap<>();
			geometry.put("type", "POINT");
			geometry.put("points", Collections.singletonList(point));
			geometry.put("parts", new int[] { 1 });
			Map<String, Object> out = new LinkedHashMap<>();
			out.put("fieldNames", fields);
			out.put("fieldValues", vals);
			out.put("geometry", geometry);
			return out;
		}
	}

	private static String dataset;
	private static List<Feature> features;

	private Gis() {
	}

	/** Every feature: the places in the file's order, then the stops. */
	static synchronized List<Feature> features() {
		if (features == null) {
			Data data = ReplacementServer.data("pois.json", Data.class);
			List<Feature> all = new ArrayList<>();
			for (Place p : data.places) all.add(new Feature(p.name, p.address, "", p.layer, p.lon, p.lat));
			for (Lines.Station s : Lines.stations().values()) {
				all.add(new Feature(s.name + "(公交站点)", "", s.id, null, s.lon, s.lat));
			}
			dataset = data.dataset;
			features = Collections.unmodifiableList(all);
		}
		return features;
	}

	/**
	 * The data service's featureResults.json: the JSON body's datasetNames must name the data set; its
	 * queryParameter's attributeFilter (FIELD like '…') selects, orderBy ("FIELD [ASC|DESC]") sorts, groupBy keeps
	 * the first feature per value, maxFeatures caps. Field values always come in the data set's order (FIELDS).
	 */
	static String featureResults(Map<String, String> params, String body) {
		JsonObject req = JsonParser.parseString(body).getAsJsonObject();
		List<Feature> all = features();
		boolean known = false;
		for (JsonElement name : req.getAsJsonArray("datasetNames")) known |= name.getAsString().equals(dataset);
		if (!known) throw new IllegalArgumentException("unknown data set " + req.get("datasetNames"));
		JsonObject query = req.getAsJsonObject("queryParameter");
		String filter = text(query, "attributeFilter");
		List<Feature> found = new ArrayList<>();
		if (filter.trim().isEmpty()) {
			found.addAll(all);
		} else {
			Matcher m = LIKE.matcher(filter);
			if (!m.matches()) throw new IllegalArgumentException("unsupported filter " + filter);
			Pattern like = likePattern(m.group(2).replace("''", "'"));
			for (Feature f : all) {
				if (like.matcher(f.value(m.group(1))).matches()) found.add(f);
			}
		}
		String orderBy = text(query, "orderBy").trim();
		if (!orderBy.isEmpty()) {
			String[] parts = orderBy.split("\\s+");
			Comparator<Feature> order = Comparator.comparing(f -> f.value(parts[0]));
			if (parts.length > 1 && parts[1].equalsIgnoreCase("DESC")) order = order.reversed();
			found.sort(order);
		}
		String groupBy = text(query, "groupBy").trim();
		if (!groupBy.isEmpty()) {
			Set<String> seen = new HashSet<>();
			found.removeIf(f -> !seen.add(f.value(groupBy)));
		}
		int max = req.has("maxFeatures") ? req.get("maxFeatures").getAsInt() : 0;
		List<Map<String, Object>> out = new ArrayList<>();
		for (Feature f : found) {
			if (max > 0 && out.size() >= max) break;
			out.add(f.toJson(FIELDS));
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("featureCount", out.size());
		reply.put("totalCount", found.size());
		reply.put("features", out);
		return ReplacementServer.GSON.toJson(reply);
	}

	/**
	 * The map's queryResults.json, a distance query: for each of filterParameters (name = a layer), the features
	 * of that layer within distance map units of the geometry's first point, nearest first, with the fields asked
	 * for (all when none). One recordset per filter parameter.
	 */
	static String queryResults(Map<String, String> params, String body) {
		JsonObject req = JsonParser.parseString(body).getAsJsonObject();
		double distance = req.get("distance").getAsDouble();
		JsonObject centre = req.getAsJsonObject("geometry").getAsJsonArray("points").get(0).getAsJsonObject();
		double cx = centre.get("x").getAsDouble(), cy = centre.get("y").getAsDouble();
		List<Map<String, Object>> recordsets = new ArrayList<>();
		int total = 0;
		for (JsonElement e : req.getAsJsonArray("filterParameters")) {
			JsonObject filter = e.getAsJsonObject();
			String layer = text(filter, "name");
			String[] fields = FIELDS;
			if (filter.has("fields") && filter.get("fields").isJsonArray() && filter.getAsJsonArray("fields").size() > 0) {
				JsonArray asked = filter.getAsJsonArray("fields");
				fields = new String[asked.size()];
				for (int i = 0; i < fields.length; i++) fields[i] = asked.get(i).getAsString();
			}
			List<Feature> found = new ArrayList<>();
			for (Feature f : features()) {
				if (layer.equals(f.layer) && Math.hypot(f.x - cx, f.y - cy) <= distance) found.add(f);
			}
			found.sort(Comparator.comparingDouble(f -> Math.hypot(f.x - cx, f.y - cy)));
			List<Map<String, Object>> out = new ArrayList<>();
			for (Feature f : found) out.add(f.toJson(fields));
			Map<String, Object> recordset = new LinkedHashMap<>();
			recordset.put("datasetName", layer);
			recordset.put("fields", fields);
			recordset.put("features", out);
			recordsets.add(recordset);
			total += out.size();
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("totalCount", total);
		reply.put("currentCount", total);
		reply.put("recordsets", recordsets);
		return ReplacementServer.GSON.toJson(reply);
	}

	/** A SQL LIKE pattern (% any run, _ one character) as a regular expression. */
	private static Pattern likePattern(String like) {
		StringBuilder re = new StringBuilder();
		for (char c : like.toCharArray()) {
			if (c == '%') re.append(".*");
			else if (c == '_') re.append('.');
			else re.append(Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
	}

	private static String text(JsonObject o, String key) {
		return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}
}

/* Stand-in server's in-memory store: named tables of JSON rows, loaded from the data folder's *.json files. */
package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store {

	public final File dataDir;
	private final Map<String, List<JSONObject>> tables = new TreeMap<String, List<JSONObject>>();
	private long seq = 1000;

	/** Loads every *.json file of the folder whose top level is an object of arrays: {"table":[{...},...]}. */
	public Store(File data) throws Exception {
		dataDir = data.isDirectory() ? data : data.getParentFile();
		File[] files = data.isDirectory() ? data.listFiles() : new File[] { data };
		if (files == null) {
			return;
		}
		java.util.Arrays.sort(files);
		for (File f : files) {
			if (!f.getName().endsWith(".json")) {
				continue;
			}
			String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
			if (!text.startsWith("{")) {
				continue;
			}
			JSONObject o = new JSONObject(text);
			Iterator<String> keys = o.keys();
			while (keys.hasNext()) {
				String k = keys.next();
				JSONArray a = o.optJSONArray(k);
				if (a == null) {
					continue;
				}
				for (int i = 0; i < a.length(); i++) {
					table(k).add(a.getJSONObject(i));
				}
			}
		}
	}

	public synchronized String nextId() {
		return String.valueOf(++seq);
	}

	public synchronized List<JSONObject> table(String name) {
		List<JSONObject> t = tables.get(name);
		if (t == null) {
			t = new ArrayList<JSONObject>();
			tables.put(name, t);
		}
		return t;
	}

	/** Adds a row, giving it a fresh "id" when it has none. */
	public synchronized JSONObject insert(String table, JSONObject row) throws Exception {
		if (!row.has("id")) {
			row.put("id", nextId());
		}
		table(table).add(row);
		return row;
	}

	public synchronized List<JSONObject> where(String table, Predicate<JSONObject> p) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject o : table(table)) {
			if (p.test(o)) {
				out.add(o);
			}
		}
		return out;
	}

	public synchronized JSONObject first(String table, Predicate<JSONObject> p) {
		for (JSONObject o : table(table)) {
			if (p.test(o)) {
				return o;
			}
		}
		return null;
	}

	/** The row whose field equals the value (compared as strings). */
	public synchronized JSONObject find(String table, String field, Object value) {
		String v = String.valueOf(value);
		return first(table, o -> v.equals(o.optString(field, null)));
	}

	public synchronized int delete(String table, Predicate<JSONObject> p) {
		int n = 0;
		Iterator<JSONObject> it = table(table).iterator();
		while (it.hasNext()) {
			if (p.test(it.next())) {
				it.remove();
				n++;
			}
		}
		return n;
	}

	/** One page of a list: page counted from 1 (page < 1 is taken as 1), size rows a page (size < 1: all). */
	public static JSONArray page(List<JSONObject> rows, int page, int size) {
		JSONArray a = new JSONArray();
		if (size < 1) {
			for (JSONObject o : rows) {
				a.put(o);
			}
			return a;
		}
		int from = (Math.max(page, 1) - 1) * size;
		for (int i = from; i < rows.size() && i < from + size; i++) {
			a.put(rows.get(i));
		}
		return a;
	}
}

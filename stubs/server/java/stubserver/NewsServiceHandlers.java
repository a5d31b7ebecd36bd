/* Stand-in server: the NewsService methods the app calls (see StubServer). Rows: data table "news" (feed news,
 * science, drug, care or hosdy; hot rows make a feed's banner, at most 2: the feeds have 2 dots) and "goods" (id, type,
 * name, price, imgurl, link, time: getLhShop, and what ConsultService.getShopGoods can list). Also the small helpers
 * the content services share (filter, pick fields, page). */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsServiceHandlers {

	static final String S = "NewsService";
	static final String[] ITEM = { "id", "title", "url", "link", "time", "content" };

	static void install(StubServer s) {
		Store st = s.store;
		// banner method, list method, feed
		String[][] feeds = { { "getHotNews", "getNews", "news" }, { "getHotNewScience", "getScienceNews", "science" },
				{ "getHotDrugReferral", "getDrugReferral", "drug" }, { "getHOWHEALTHCARE", "getHealthCare", "care" } };
		for (String[] f : feeds) {
			s.on(S, f[0], p -> picks(st.where("news", n -> feed(n, f[2], p) && n.optBoolean("hot")), "id", "url", "title", "link"));
			s.on(S, f[1], p -> page(st.where("news", n -> feed(n, f[2], p)), p, "size", "data", ITEM));
		}
		s.on(S, "getHosDy", p -> page(st.where("news", n -> feed(n, "hosdy", p)), p, "size", "data", ITEM));
		s.on(S, "queryNewsDetails", p -> {
			JSONObject n = st.find("news", "id", p.opt("id"));
			if (n == null) {
				throw new StubServer.Fail(1, "文章不存在");
			}
			JSONObject r = pick(n, "id", "title", "content", "writer", "url", "link");
			return r.put("mtime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(n.optLong("time"))));
		});
		s.on(S, "getLhShop", p -> page(st.where("goods", g -> g.optInt("type") == p.optInt("type")), p, "num", "list", "id", "title=name", "url=imgurl", "time", "link", "price"));
	}

	/** A row of the feed, of the asked hospital (hospital_id 0: any). */
	private static boolean feed(JSONObject n, String feed, JSONObject p) {
		return feed.equals(n.optString("feed")) && (p.optInt("hospital_id") == 0 || p.optString("hospital_id").equals(n.optString("hospital_id")));
	}

	private static boolean blank(String want) {
		return want == null || want.trim().isEmpty() || want.equals("不限");
	}

	/** True when want is blank (or 不限), else when one of the row's fields contains it (case ignored). */
	static boolean like(JSONObject row, String want, String... fields) {
		for (String f : fields) {
			if (blank(want) || row.optString(f).toUpperCase().contains(want.trim().toUpperCase())) {
				return true;
			}
		}
		return false;
	}

	/** True when want is blank (or 不限), else when the row's field equals it. */
	static boolean eq(JSONObject row, String field, String want) {
		return blank(want) || want.trim().equals(row.optString(field));
	}

	/** A JSON object of key, value pairs. */
	static JSONObject obj(Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	/** The named fields of a row ("out=in" renames; a missing field gives ""). */
	static JSONObject pick(JSONObject row, String... fields) throws Exception {
		JSONObject o = new JSONObject();
		for (String f : fields) {
			String[] a = f.split("=");
			o.put(a[0], row.has(a[a.length - 1]) ? row.get(a[a.length - 1]) : "");
		}
		return o;
	}

	static JSONArray picks(List<JSONObject> rows, String... fields) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject r : rows) {
			a.put(fields.length == 0 ? r : pick(r, fields));
		}
		return a;
	}

	/** {totalCount, listKey:[rows of the request's page (from 1) of p[sizeKey] rows]}. */
	static JSONObject page(List<JSONObject> rows, JSONObject p, String sizeKey, String listKey, String... fields) throws Exception {
		int size = Math.max(p.optInt(sizeKey, 10), 1);
		int from = Math.min(rows.size(), (Math.max(p.optInt("page", 1), 1) - 1) * size);
		return obj("totalCount", rows.size(), listKey, picks(rows.subList(from, Math.min(rows.size(), from + size)), fields));
	}
}

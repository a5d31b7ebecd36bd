/*
 * Stand-in server: the ConsultService methods the app calls (see StubServer).
 * The shop lists table "goods" (seeded for the NewsService handlers). An invitation to assist in a group chat is kept in
 * "helper_invites" {from_id, user_id, group_id, group_name, leave_time, state 0 open/1 accepted/2 rejected} and reaches
 * the invited user as a type 11 system message (extra: the group id); accepting makes him a helper of the inviter
 * (table "helpers" {user_id, helper_id, group_id}) and a member of the group.
 */
package stubserver;

import static stubserver.DoctorServiceHandlers.*;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConsultServiceHandlers {

	static final String S = "ConsultService";

	static void install(StubServer s) {
		s.on(S, "getShopGoods", p -> {
			JSONArray a = new JSONArray();
			for (JSONObject g : st.table("goods")) {
				a.put(pick(g, "name", "imgurl", "price", "link"));
			}
			return o("getShopGoods", a);
		});
		s.on(S, "addDoctorHelper", p -> {
			JSONObject from = userOrFail(p.optString("from_id"));
			String to = userOrFail(p.optString("user_id")).getString("id");
			if (to.equals(from.getString("id"))) {
				return o("addDoctorHelper", 0);
			}
			st.insert("helper_invites", pick(p, "from_id", "user_id", "group_id", "group_name", "leave_time").put("state", 0));
			MessageServiceHandlers.system(from, to, 11, from.optString("name") + "邀请您成为群聊\"" + p.optString("group_name") + "\"的医生助手",
					p.optString("group_id"));
			return o("addDoctorHelper", 1);
		});
		// from_id is the invited user who answers, to_id the inviter; status 1 accept, 2 reject.
		s.on(S, "passOrRefuseHelper", p -> {
			JSONObject me = userOrFail(p.optString("from_id"));
			String inviter = userOrFail(p.optString("to_id")).getString("id"), group = p.optString("group_id");
			boolean yes = p.optInt("status") == 1;
			for (JSONObject r : st.where("helper_invites", r -> r.optInt("state") == 0 && inviter.equals(r.optString("from_id"))
					&& me.optString("id").equals(r.optString("user_id")) && group.equals(r.optString("group_id")))) {
				r.put("state", yes ? 1 : 2);
			}
			if (yes) {
				addHelper(inviter, me.getString("id"), group);
				JSONObject g = st.find("groups", "id", group);
				if (g != null) {
					MessageServiceHandlers.join(g, me.getString("id"), inviter, 0);
				}
			}
			MessageServiceHandlers.system(me, inviter, 1, me.optString("name") + (yes ? "接受了" : "拒绝了") + "您的医生助手邀请", group);
			return o("passOrRefuseHelper", 1);
		});
	}
}

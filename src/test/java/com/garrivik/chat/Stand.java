package com.garrivik.chat;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;

import stubserver.StubServer;

/** The stand-in server's store, and a way to make one of its methods fail for a while (a server failure). */
class Stand {

	static StubServer server() {
		StubServer s = StubServer.get();
		if (s == null) {
			throw new IllegalStateException("stand-in server not started in this class loader");
		}
		return s;
	}

	/** Rows of a table matching field = value. */
	static java.util.List<JSONObject> rows(String table, String field, String value) {
		return server().store.where(table, r -> value.equals(r.optString(field)));
	}

	/** Replaces service/method with one that answers the code; returns the old handler to give back to restore(). */
	@SuppressWarnings("unchecked")
	static StubServer.Handler fail(String service, String method, int code) throws Exception {
		Field f = StubServer.class.getDeclaredField("handlers");
		f.setAccessible(true);
		Map<String, StubServer.Handler> m = (Map<String, StubServer.Handler>) f.get(server());
		StubServer.Handler old = m.get(service + "/" + method);
		server().on(service, method, p -> {
			throw new StubServer.Fail(code, "服务调用失败");
		});
		return old;
	}

	static void restore(String service, String method, StubServer.Handler old) {
		server().on(service, method, old);
	}
}

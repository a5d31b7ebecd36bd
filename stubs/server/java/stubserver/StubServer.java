/*
 * Stand-in for the app's server (the real one cannot be had). JDK HTTP server on 127.0.0.1:8080 and, where
 * it can bind it, :80. It answers the app's calls
 *   GET|POST /rcserver/rcservice?serviceName=S&method=M&parmJson=<json>
 * with the envelope the callers parse: {"code":2,"desc":...,"result":...}; a handler that fails throws Fail
 * with the code its caller checks. It keeps everything in memory (Store), loaded at start from the JSON data
 * files in stubs/server/data (or the folder/file named by -Dstubserver.data). It also takes
 * POST /fileUpload/Upload (multipart; stores the file) and serves stored files and data/static files by GET.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubServer {

	/** A method of a service: takes the request's parmJson (form fields for a form POST), returns "result". */
	public interface Handler {
		Object handle(JSONObject p) throws Exception;
	}

	/** Thrown by a handler to answer with another code than 2. */
	public static class Fail extends RuntimeException {
		public final int code;
		public final Object result;

		public Fail(int code, String desc) {
			this(code, desc, null);
		}

		public Fail(int code, String desc, Object result) {
			super(desc);
			this.code = code;
			this.result = result;
		}
	}

	/** A handler's answer that also puts fields at the top level of the envelope, next to "result". */
	public static class Envelope {
		public final Object result;
		public final JSONObject top;

		public Envelope(Object result, JSONObject top) {
			this.result = result;
			this.top = top;
		}
	}

	private static final String FLAG = "stubserver.started";
	private static StubServer instance;

	public final Store store;
	public final File filesDir;
	private final Map<String, Handler> handlers = new HashMap<String, Handler>();

	public StubServer(File data) throws Exception {
		store = new Store(data);
		filesDir = Files.createTempDirectory("stubserver-files").toFile();
		UserServiceHandlers.install(this);
		MessageServiceHandlers.install(this);
		DoctorServiceHandlers.install(this);
		ConsultServiceHandlers.install(this);
		PatientServiceHandlers.install(this);
		SearchServiceHandlers.install(this);
		UseDrugsServiceHandlers.install(this);
		CaseServiceHandlers.install(this);
		NewsServiceHandlers.install(this);
		MedicationServiceHandlers.install(this);
	}

	public void on(String service, String method, Handler h) {
		handlers.put(service + "/" + method, h);
	}

	/** Starts the server once per JVM (Robolectric loads test classes again per sandbox, hence a JVM-wide flag). */
	public static synchronized void startOnce() throws Exception {
		if (System.getProperty(FLAG) != null) {
			return;
		}
		System.setProperty(FLAG, "1");
		String data = System.getProperty("stubserver.data", "stubs/server/data");
		instance = new StubServer(new File(data));
		instance.listen(8080);
		try {
			instance.listen(80);
		} catch (IOException e) {
			System.out.println("stubserver: port 80 not bound: " + e.getMessage());
		}
	}

	/** The running server, when it was started in this class loader. */
	public static StubServer get() {
		return instance;
	}

	public static void main(String[] args) throws Exception {
		if (args.length > 0) {
			System.setProperty("stubserver.data", args[0]);
		}
		startOnce();
		System.out.println("stubserver: listening on 127.0.0.1:8080");
	}

	private void listen(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::serve);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = readAll(ex.getRequestBody());
			if (path.startsWith("/rcserver/rcservice")) {
				Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
					q.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
				}
				send(ex, 200, "application/json;charset=UTF-8", call(q).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/fileUpload/Upload")) {
				send(ex, 200, "application/json;charset=UTF-8", upload(ex, body).getBytes(StandardCharsets.UTF_8));
			} else {
				File f = staticFile(path);
				if (f == null) {
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, f.getName().endsWith(".json") ? "application/json;charset=UTF-8" : "application/octet-stream", Files.readAllBytes(f.toPath()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Dispatches one service call and wraps its answer in the envelope. */
	public String call(Map<String, String> q) throws Exception {
		String key = q.get("serviceName") + "/" + q.get("method");
		JSONObject p;
		if (q.get("parmJson") != null) {
			p = new JSONObject(q.get("parmJson"));
		} else {
			p = new JSONObject(q);
		}
		JSONObject env = new JSONObject();
		Handler h = handlers.get(key);
		System.out.println("stubserver: " + key + " " + p);
		if (h == null) {
			env.put("code", 404);
			env.put("desc", "no such method: " + key);
			return env.toString();
		}
		try {
			Object result;
			synchronized (store) {
				result = h.handle(p);
			}
			env.put("code", 2);
			env.put("desc", "服务调用成功");
			if (result instanceof Envelope) {
				java.util.Iterator<String> keys = ((Envelope) result).top.keys();
				while (keys.hasNext()) {
					String k = keys.next();
					env.put(k, ((Envelope) result).top.get(k));
				}
				result = ((Envelope) result).result;
			}
			env.put("result", result == null ? JSONObject.NULL : result);
		} catch (Fail f) {
			env.put("code", f.code);
			env.put("desc", f.getMessage());
			if (f.result != null) {
				env.put("result", f.result);
			}
		}
		return env.toString();
	}

	private String upload(HttpExchange ex, byte[] body) throws Exception {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String name = "upload.bin";
		byte[] content = body;
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b >= 0) {
			String boundary = "--" + type.substring(b + 9).replace("\"", "");
			String text = new String(body, StandardCharsets.ISO_8859_1);
			int part = text.indexOf(boundary);
			int headEnd = text.indexOf("\r\n\r\n", part);
			String head = text.substring(part, headEnd);
			int fn = head.indexOf("filename=\"");
			if (fn >= 0) {
				name = new String(head.substring(fn + 10, head.indexOf('"', fn + 10)).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			}
			int end = text.indexOf("\r\n" + boundary, headEnd + 4);
			content = text.substring(headEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
		}
		name = new File(name).getName();
		String stored = store.nextId() + "_" + name;
		Files.write(new File(filesDir, stored).toPath(), content);
		JSONObject ret = new JSONObject();
		ret.put("code", 2);
		ret.put("url", stored);
		ret.put("name", name);
		ret.put("size", content.length);
		return ret.toString();
	}

	/** A stored upload, or a file of the data folder (e.g. the version JSON), by its last path segment. */
	private File staticFile(String path) {
		String name = new File(path).getName();
		if (name.isEmpty()) {
			return null;
		}
		File f = new File(filesDir, name);
		if (f.isFile()) {
			return f;
		}
		f = new File(store.dataDir, name);
		return f.isFile() ? f : null;
	}

	private static Map<String, String> parseForm(String s) throws Exception {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (s == null || s.isEmpty()) {
			return m;
		}
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
			String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8");
			m.put(k, v);
		}
		return m;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}

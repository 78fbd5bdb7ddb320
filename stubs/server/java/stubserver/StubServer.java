// Stand-in for the app's web services: an HTTP(S) proxy on loopback that answers every host the app calls from data.json.
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The JVM's HTTP and HTTPS proxy: plain requests arrive with absolute URLs, https ones as CONNECT
 * tunnels that it ends itself with a certificate made at start-up for HOSTS (trusted through
 * javax.net.ssl.trustStore). Each connection carries one request and is closed after the answer.
 */
public final class StubServer {
	static final String[] HOSTS = {"api.geotags.example", "api.service.example", "api.imagehost.example",
			"api.media-host.example", "api.tagwhat.com", "search.twitter.com", "api.twitter.com", "graph.facebook.com",
			"api.foursquare.com", "maps.googleapis.com"};
	private static final String PASS = "stubpass";
	/** System-properties key of the request log, so a copy of this class in another class loader finds the running server. */
	private static final String LOG_KEY = "stubserver.requests";

	private static StubServer instance;

	private final List<String> log;
	private ServerSocket server;
	private SSLSocketFactory tls;
	private Services services;

	private StubServer(List<String> log) {this.log = log;}

	/** Starts the server once per JVM and points the proxy and trust-store properties at it; later calls return it. */
	@SuppressWarnings("unchecked")
	public static synchronized StubServer start() {
		if (instance != null) return instance;
		Properties sys = System.getProperties();
		synchronized (sys) {
			Object shared = sys.get(LOG_KEY);
			if (shared != null) return instance = new StubServer((List<String>) shared);
			StubServer s = new StubServer(Collections.synchronizedList(new ArrayList<String>()));
			try {
				s.services = new Services();
				s.tls = s.makeTls();
				s.server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			} catch (Exception e) {
				throw new IllegalStateException("stub server did not start", e);
			}
			String port = String.valueOf(s.server.getLocalPort());
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", port);
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", port);
			System.setProperty("http.nonProxyHosts", "");
			Thread t = new Thread(s::acceptLoop, "stubserver-accept");
			t.setDaemon(true);
			t.start();
			sys.put(LOG_KEY, s.log);
			return instance = s;
		}
	}

	public static StubServer get() {return start();}

	/** "METHOD url body" of every request received so far (body empty for GET). */
	public List<String> requests() {
		synchronized (log) {return new ArrayList<String>(log);}
	}

	/** Makes the key pair with keytool, serves TLS with it and sets the JVM's trust store to its certificate. */
	private SSLSocketFactory makeTls() throws Exception {
		File dir = Files.createTempDirectory("stubserver").toFile();
		File keys = new File(dir, "server.p12"), trust = new File(dir, "trust.p12");
		StringBuilder san = new StringBuilder("SAN=");
		for (String h : HOSTS) san.append(san.length() > 4 ? ",dns:" : "dns:").append(h);
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
				"-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=stubserver", "-ext", san.toString(), "-keystore", keys.getPath(), "-storetype", "PKCS12",
				"-storepass", PASS, "-keypass", PASS).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
		KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
		try (InputStream in = new FileInputStream(keys)) {ks.load(in, PASS.toCharArray());}
		KeyStore ts = KeyStore.getInstance("PKCS12", "SUN");
		ts.load(null, null);
		ts.setCertificateEntry("stub", ks.getCertificate("stub"));
		try (OutputStream o = new FileOutputStream(trust)) {ts.store(o, PASS.toCharArray());}
		dir.deleteOnExit(); keys.deleteOnExit(); trust.deleteOnExit(); // removed in reverse order: files, then the folder
		System.setProperty("javax.net.ssl.trustStore", trust.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASS);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS.toCharArray());
		// the first TLS provider: Conscrypt under Robolectric (the JDK's own TLS fails to start beside it there)
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx.getSocketFactory();
	}

	private void acceptLoop() {
		while (true) {
			try {
				final Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "stubserver-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] line = requestLine(in);
			if (line == null) return;
			Map<String, String> headers = headers(in);
			if (line[0].equals("CONNECT")) {
				String host = line[1].substring(0, line[1].lastIndexOf(':'));
				OutputStream o = s.getOutputStream();
				o.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				o.flush();
				// The tunnel ends here with the certificate made at start-up, trusted only through
				// the trust-store properties set in makeTls. The real hosts present their own
				// certificates.
				try (SSLSocket t = (SSLSocket) tls.createSocket(s, host, s.getPort(), false)) {
					t.setUseClientMode(false);
					InputStream tin = new BufferedInputStream(t.getInputStream());
					String[] inner = requestLine(tin);
					if (inner != null) handle(inner[0], "https://" + host + inner[1], headers(tin), tin, t.getOutputStream());
				}
			} else {
				String url = line[1].startsWith("/") ? "http://" + headers.get("host") + line[1] : line[1];
				handle(line[0], url, headers, in, s.getOutputStream());
			}
		} catch (Exception e) {
			// the client went away or spoke something else; nothing to answer
		}
	}

	private void handle(String method, String url, Map<String, String> headers, InputStream in, OutputStream out) throws IOException {
		byte[] body = new byte[0];
		// Only a Content-Length body is read. A chunked request body is taken as empty in this
		// stub, although an HTTP/1.1 server must accept chunked bodies.
		if (headers.containsKey("content-length")) {
			body = new byte[Integer.parseInt(headers.get("content-length").trim())];
			int n = 0;
			while (n < body.length) {
				int r = in.read(body, n, body.length - n);
				if (r < 0) break;
				n += r;
			}
		}
		String type = headers.getOrDefault("content-type", "");
		boolean multipart = type.startsWith("multipart/");
		String text = multipart ? "[multipart " + body.length + " bytes]" : new String(body, StandardCharsets.UTF_8);
		log.add(method + " " + url + (text.isEmpty() ? "" : " " + text));

		Request r = new Request();
		r.headers = headers;
		int q = url.indexOf('?');
		String noQuery = q < 0 ? url : url.substring(0, q);
		int slash = noQuery.indexOf('/', noQuery.indexOf("//") + 2);
		r.host = (slash < 0 ? noQuery.substring(noQuery.indexOf("//") + 2) : noQuery.substring(noQuery.indexOf("//") + 2, slash)).toLowerCase(Locale.ROOT);
		if (r.host.endsWith(":80") || r.host.endsWith(":443")) r.host = r.host.substring(0, r.host.lastIndexOf(':'));
		r.path = slash < 0 ? "/" : noQuery.substring(slash);
		if (q >= 0) parseForm(url.substring(q + 1), r.params);
		// Query and form parameters share one map, so a form field replaces a query parameter with
		// the same name.
		if (!multipart) parseForm(text, r.params);

		Response a = services.answer(r);
		StringBuilder h = new StringBuilder("HTTP/1.1 ").append(a.code).append(' ').append(reason(a.code)).append("\r\n");
		h.append("Content-Type: ").append(a.type).append("\r\n");
		h.append("Content-Length: ").append(a.body.length).append("\r\n");
		if (a.location != null) h.append("Location: ").append(a.location).append("\r\n");
		// Every answer closes the connection, so a client gets one request per connection.
		// HTTP/1.1 servers keep connections open by default.
		h.append("Connection: close\r\n\r\n");
		out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
		if (!method.equals("HEAD")) out.write(a.body);
		out.flush();
	}

	private static void parseForm(String s, Map<String, String> into) {
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int e = pair.indexOf('=');
			try {
				into.put(URLDecoder.decode(e < 0 ? pair : pair.substring(0, e), "UTF-8"),
						e < 0 ? "" : URLDecoder.decode(pair.substring(e + 1), "UTF-8"));
			} catch (Exception x) {
				into.put(pair, "");
			}
		}
	}

	private static String reason(int code) {
		switch (code) {
		case 200: return "OK";
		case 302: return "Found";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		// Any code not listed above gets the reason phrase "Error" in this stub, not the standard
		// phrase for that code.
		default: return "Error";
		}
	}

	private static String[] requestLine(InputStream in) throws IOException {
		String l = line(in);
		while (l != null && l.isEmpty()) l = line(in);
		if (l == null) return null;
		String[] p = l.split(" ");
		return p.length < 2 ? null : p;
	}

	private static Map<String, String> headers(InputStream in) throws IOException {
		Map<String, String> h = new LinkedHashMap<String, String>();
		String l;
		while ((l = line(in)) != null && !l.isEmpty()) {
			int c = l.indexOf(':');
			if (c > 0) h.put(l.substring(0, c).trim().toLowerCase(Locale.ROOT), l.substring(c + 1).trim());
		}
		return h;
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') b.write(c);
		return c < 0 && b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
	}

	/** One received request: lower-case host without port, path, query and form parameters together. */
	static final class Request {
		String host, path;
		Map<String, String> headers;
		final Map<String, String> params = new LinkedHashMap<String, String>();

		String p(String name) {return params.getOrDefault(name, "");}
	}

	static final class Response {
		final int code;
		final String type;
		final byte[] body;
		String location;

		Response(int code, String type, byte[] body) {this.code = code; this.type = type; this.body = body;}
	}
}

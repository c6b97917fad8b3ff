// Stands in for the HTTP relay ("sohp") that HttpSocket tunnels a byte stream through, and for
// the APN proxy in front of it (requests with absolute URIs are served the same way).
// Port 9091: /sohp?action=open&host=H:P | write&id&seq (POST body) | read&id&seq | info&id | close&id.
// Every answer is HTTP 200 with the result in the "rescode" header: 200 fine, 553 seq out of
// range, 554 unknown id (or a target that has ended, once all it sent was read), 557 the target
// socket failed.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Relay {
	static final Map<String, Link> links = new ConcurrentHashMap<>();
	static final AtomicInteger ids = new AtomicInteger();

	/** One tunnelled TCP connection: bytes written so far, and the bytes read back from base on. */
	static final class Link {
		final Socket socket;
		volatile long written;
		long base;
		final ByteArrayOutputStream held = new ByteArrayOutputStream();
		boolean ended;

		Link(Socket socket) {
			this.socket = socket;
		}

		void pump() {
			byte[] buf = new byte[8192];
			try (InputStream in = socket.getInputStream()) {
				for (int n; (n = in.read(buf)) > 0;) {
					synchronized (this) {
						held.write(buf, 0, n);
						notifyAll();
					}
				}
			} catch (IOException e) {
			}
			synchronized (this) {
				ended = true;
				notifyAll();
			}
		}

		long top() {
			return base + held.size();
		}
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 9091), 50);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/sohp", ex -> {
			try {
				handle(ex);
			} catch (Exception e) {
				answer(ex, 599, e.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
	}

	static void handle(HttpExchange ex) throws Exception {
		Map<String, String> q = new HashMap<>();
		for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
			int eq = pair.indexOf('=');
			q.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		String action = q.get("action");
		if (action.equals("open")) {
			String hostPort = q.get("host");
			int colon = hostPort.lastIndexOf(':');
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1))), 10000);
			} catch (IOException e) {
				answer(ex, 559, ("502 cannot reach " + hostPort).getBytes(StandardCharsets.US_ASCII));
				return;
			}
			String id = String.valueOf(ids.incrementAndGet());
			Link link = new Link(socket);
			links.put(id, link);
			new Thread(link::pump).start();
			answer(ex, 200, id.getBytes(StandardCharsets.US_ASCII));
			return;
		}
		Link link = links.get(String.valueOf(q.get("id")));
		if (link == null) {
			answer(ex, 554, new byte[0]);
			return;
		}
		long seq = q.containsKey("seq") ? Long.parseLong(q.get("seq")) : 0;
		switch (action) {
			case "write":
				synchronized (link.socket) {
					if (seq > link.written) {
						answer(ex, 553, String.valueOf(link.written).getBytes(StandardCharsets.US_ASCII));
						return;
					}
					int overlap = (int) Math.min(body.length, link.written - seq);
					try {
						link.socket.getOutputStream().write(body, overlap, body.length - overlap);
					} catch (IOException e) {
						answer(ex, 557, new byte[0]);
						return;
					}
					link.written += body.length - overlap;
					answer(ex, 200, String.valueOf(link.written).getBytes(StandardCharsets.US_ASCII));
				}
				return;
			case "read":
				byte[] data;
				synchronized (link) {
					if (seq < link.base || seq > link.top()) {
						answer(ex, 553, (link.base + "~" + link.top()).getBytes(StandardCharsets.US_ASCII));
						return;
					}
					// bytes before seq have reached the client: let them go
					byte[] all = link.held.toByteArray();
					link.held.reset();
					link.held.write(all, (int) (seq - link.base), all.length - (int) (seq - link.base));
					link.base = seq;
					long until = System.currentTimeMillis() + 20000;
					for (long left; link.held.size() == 0 && !link.ended && links.containsKey(q.get("id"))
							&& (left = until - System.currentTimeMillis()) > 0;) {
						link.wait(left);
					}
					data = link.held.toByteArray();
				}
				if (data.length == 0 && link.ended) { // the target is gone and all it sent was read
					// after the answer to a write that is under way, and as on a real network, a while
					// after it: the end reaches the relay a round trip after the write reached the target
					synchronized (link.socket) {
						Thread.sleep(200);
						links.remove(q.get("id"));
						answer(ex, 554, data);
					}
					return;
				}
				answer(ex, 200, data);
				return;
			case "info":
				String xml;
				synchronized (link) {
					xml = "<info><writeBytes>" + link.written + "</writeBytes><readBytesFrom>" + link.base
							+ "</readBytesFrom><readBytesTo>" + link.top() + "</readBytesTo></info>";
				}
				answer(ex, 200, xml.getBytes(StandardCharsets.UTF_8));
				return;
			case "close":
				links.remove(q.get("id"));
				link.socket.close();
				synchronized (link) {
					link.notifyAll();
				}
				answer(ex, 200, new byte[0]);
				return;
			default:
				answer(ex, 599, new byte[0]);
		}
	}

	static void answer(HttpExchange ex, int rescode, byte[] body) throws IOException {
		ex.getResponseHeaders().set("rescode", String.valueOf(rescode));
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}

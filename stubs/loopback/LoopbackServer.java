/*
 * Stand-in for the outside hosts that the track arrays name: a small loopback HTTP server (the
 * JDK's com.sun.net.httpserver) serving the web audio files, the live stream with its
 * SHOUTcast-style status page, an HTML page, a remote m3u playlist and 404s. Its port is the
 * system property "stub.port" (default 8765, the port the track arrays name on localhost).
 */
package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public final class LoopbackServer {
	private static final int PORT = Integer.getInteger("stub.port", 8765);
	public static final String BASE = "http://localhost:" + PORT;

	/** The status page's comma-separated line: current, status, peak, max, unique, bitrate, song. */
	private static final String STATUS_LINE = "3,1,10,100,2,128,Live Artist - Live Song";

	private static HttpServer server;

	private LoopbackServer() {
	}

	/** Starts the server once; later calls do nothing. */
	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 16);
		} catch (IOException e) {
			// another test JVM on this machine serves the same stand-in on that port
			return;
		}
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "loopback");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", LoopbackServer::handle);
		server.start();
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			switch (path) {
				case "/audio/web1.wav": send(ex, "audio/x-wav", wav(2, 440)); break;
				case "/audio/web2.wav": send(ex, "audio/x-wav", wav(3, 523)); break;
				case "/audio/tagged.wav": send(ex, "audio/x-wav", wav(1, 659)); break;
				case "/7.html": send(ex, "text/html", html(STATUS_LINE)); break;
				case "/broken/7.html": send(ex, "text/html", html("This stream has no status.")); break;
				case "/page.html": send(ex, "text/html", html("Not audio")); break;
				case "/lists/more.m3u":
					send(ex, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:2,Remote One\n" + BASE + "/audio/web1.wav\n"
							+ "#EXTINF:3,Remote Two\n" + BASE + "/audio/web2.wav\n").getBytes(StandardCharsets.UTF_8));
					break;
				case "/live": live(ex); break;
				default:
					ex.sendResponseHeaders(404, -1);
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			ex.close();
		}
	}

	private static byte[] html(String body) {
		return ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The live stream: chunks of sound for a minute, or until the client closes. */
	private static void live(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
		ex.sendResponseHeaders(200, 0);
		byte[] chunk = wav(1, 330);
		try (OutputStream out = ex.getResponseBody()) {
			for (int i = 0; i < 600; i++) {
				out.write(chunk);
				out.flush();
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A mono 8-bit 8 kHz WAV tone of the given length. */
	private static byte[] wav(int seconds, int freq) {
		int rate = 8000;
		int n = rate * seconds;
		byte[] b = new byte[44 + n];
		java.nio.ByteBuffer h = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1)
				.putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
		for (int i = 0; i < n; i++) {
			b[44 + i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * freq * i / rate));
		}
		return b;
	}
}

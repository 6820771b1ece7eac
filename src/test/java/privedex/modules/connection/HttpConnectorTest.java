package privedex.modules.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralvivo.stormofmagic.GameHost;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** BHttpConnector against a JDK HTTP server on 127.0.0.1, openURL, network state. */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectorTest {
	private static final byte[] BODY = "0123456789".getBytes();
	private final CountDownLatch release = new CountDownLatch(1);
	private GameHost host;
	private HttpServer server;
	private String base;
	/**
	 * Written on the server's handler thread and read on the test thread, hence volatile.
	 */
	private volatile String received;

	@Before
	public void start() throws IOException {
		host = new GameHost();
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		// Releasing the latch first lets a handler still waiting in /slow or /long return before
		// the server stops.
		release.countDown();
		server.stop(0);
		host.finish();
	}

	/** The body is BODY; with a Range "bytes=N-" the rest from N, announced as from N, or N-1 on /bad, or ignored on /none; /long sends 45,000 of 150,000 bytes until released. */
	private void answer(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), range = ex.getRequestHeaders().getFirst("Range");
		// Method, URI with its query, Content-Type, X-Key and body, separated by spaces. A missing
		// header prints as "null", which is why the GET check expects "null null " with an empty
		// body.
		received = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " "
				+ ex.getRequestHeaders().getFirst("X-Key") + " " + new String(ex.getRequestBody().readAllBytes());
		if (path.equals("/slow")) try { release.await(); } catch (InterruptedException e) { }
		byte[] body = path.equals("/long") ? new byte[150000] : BODY;
		int code = 200;
		if (range != null && !path.equals("/none")) {
			// Expects exactly "bytes=N-": for "bytes=5-", substring(6, length - 1) gives "5".
			int from = Integer.parseInt(range.substring(6, range.length() - 1));
			// On /bad the announced start is one less than requested, so a request from 5 is
			// answered as "bytes 4-9/10" and does not match.
			ex.getResponseHeaders().set("Content-Range", "bytes " + (path.equals("/bad") ? from - 1 : from) + "-9/10");
			body = Arrays.copyOfRange(BODY, from, BODY.length);
			code = 206;
		}
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		ex.getResponseHeaders().set("Content-Encoding", "identity");
		// The declared length is the full body, so a client that stops after the first part has
		// received fewer bytes than announced.
		ex.sendResponseHeaders(code, body.length);
		// /long sends 45,000 of its 150,000 bytes and flushes them, then blocks on release before
		// sending the remaining 105,000.
		int part = path.equals("/long") ? 45000 : body.length;
		ex.getResponseBody().write(body, 0, part);
		ex.getResponseBody().flush();
		if (part < body.length) try { release.await(); } catch (InterruptedException e) { }
		ex.getResponseBody().write(body, part, body.length - part);
		ex.close();
	}

	private BHttpResponse send(BHttpConnector c, BasicHttpRequest rq) {
		assertTrue(c.send(rq, true));
		return c.getResponse();
	}

	/** A blocking GET keeps the body in memory and adds its params to the query; a POST sends them form-encoded with the headers. */
	@Test(timeout = 20000)
	public void getAndPost() {
		BHttpConnector c = new BHttpConnector();
		BasicHttpRequest get = new BasicHttpRequest(base + "/get?from=game");
		get.setParam("level", "7 up");
		BHttpResponse r = send(c, get);
		assertEquals(200, r.getCode());
		assertEquals("OK", r.getMessage());
		assertEquals("text/plain", r.getContentType());
		assertEquals("identity", r.getEncoding());
		assertEquals("10", r.getHeaders().get("Content-length"));
		assertTrue(r.keepsData);
		assertArrayEquals(BODY, r.data);
		assertEquals(1f, c.getProgress(), 0f);
		// The request's param is appended to the existing query with "&", and the space in "7 up"
		// is encoded as "+".
		assertEquals("GET /get?from=game&level=7+up null null ", received);

		BasicHttpRequest post = new BasicHttpRequest(base + "/echo");
		post.setPostType();
		post.setParam("a", "1 2");
		post.setHeader("X-Key", "k");
		assertEquals(200, send(c, post).getCode());
		// A POST carries its params as a form-encoded body, "a=1+2", together with the custom
		// header.
		assertEquals("POST /echo application/x-www-form-urlencoded k a=1+2", received);
	}

	/** stop() ends a running transfer: the body stops short. */
	@Test(timeout = 20000)
	public void stopEndsTransfer() throws InterruptedException {
		BHttpConnector c = new BHttpConnector();
		CountDownLatch closed = new CountDownLatch(1);
		// close() is overridden to signal when the connector closes the stream, so the size check
		// below reads the final count.
		ByteArrayOutputStream os = new ByteArrayOutputStream() {
			@Override public void close() {
				closed.countDown();
			}
		};
		assertTrue(c.setOutputStream(os));
		assertTrue(c.send(new BasicHttpRequest(base + "/long"), false));
		while (os.size() < 45000) Thread.sleep(10);
		c.stop();
		// stop() takes effect at once: the connector reports idle before the server has sent the
		// rest.
		assertFalse(c.isWorking());
		// Releases the handler so that it sends the remaining bytes; none of them may reach the
		// stream after stop.
		release.countDown();
		closed.await();
		assertEquals(45000, os.size());
	}

	/** A non-blocking send is polled while the server holds the answer; the busy connector refuses a second send. */
	@Test(timeout = 20000)
	public void nonBlockingSendIsPolled() throws InterruptedException {
		BHttpConnector c = new BHttpConnector();
		// The /slow handler waits on release, so the connector stays busy with progress 0 and no
		// response until the latch is counted down.
		assertTrue(c.send(new BasicHttpRequest(base + "/slow"), false));
		assertTrue(c.isWorking());
		assertEquals(0f, c.getProgress(), 0f);
		assertNull(c.getResponse());
		// While the first send is running, a second send is refused at once, even though it asks
		// to block.
		assertFalse(c.send(new BasicHttpRequest(base + "/get"), true));
		release.countDown();
		while (c.isWorking()) Thread.sleep(10);
		assertEquals(200, c.getResponse().getCode());
		assertArrayEquals(BODY, c.getResponse().data);
	}

	/** The body goes to a stream or a file; resume appends after a matching Content-Range, else rewrites. */
	@Test(timeout = 20000)
	public void bodyToStreamAndFileWithResume() throws IOException {
		BHttpConnector c = new BHttpConnector();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		assertTrue(c.setOutputStream(os));
		BHttpResponse r = send(c, new BasicHttpRequest(base + "/get"));
		assertFalse(r.keepsData);
		assertNull(r.data);
		assertArrayEquals(BODY, os.toByteArray());

		File f = File.createTempFile("http", ".bin");
		// Rows are path, resume flag and expected file content. /get without resume overwrites the
		// five bytes; /ok with resume gets "bytes 5-9/10", which matches, and appends "56789".
		// /bad announces 4, and /none ignores Range and answers 200; in both cases the file ends
		// with the whole body.
		for (String[] run : new String[][] { { "/get", "false", "0123456789" }, { "/ok", "true", "xxxxx56789" },
				{ "/bad", "true", "0123456789" }, { "/none", "true", "0123456789" } }) {
			Files.write(f.toPath(), "xxxxx".getBytes());
			assertTrue(c.setFileOutputStream(f.getPath(), Boolean.parseBoolean(run[1])));
			send(c, new BasicHttpRequest(base + run[0]));
			assertEquals(run[0], run[2], new String(Files.readAllBytes(f.toPath())));
		}
	}

	/** An unknown host gives 404 with the exception's message; a null URL gives 400 "Empty request.". */
	@Test(timeout = 20000)
	public void errors() {
		BHttpConnector c = new BHttpConnector();
		// The .invalid top-level domain never resolves, so the failure is a lookup error. It is
		// reported as 404 with the host name in the message.
		BHttpResponse r = send(c, new BasicHttpRequest("http://no.such.host.invalid/x"));
		assertEquals(404, r.getCode());
		assertTrue(r.getMessage(), r.getMessage().startsWith("Not found. no.such.host.invalid"));
		r = send(c, new BasicHttpRequest(null));
		assertEquals(400, r.getCode());
		assertEquals("Empty request.", r.getMessage());
	}

	/** openURL starts a VIEW intent for the URL; an empty one starts nothing. */
	@Test
	public void openUrl() {
		BHttpConnector.openURL("http://127.0.0.1/page");
		// Robolectric records started activities; getNextStartedActivity consumes them, so a null
		// afterwards means openURL("") started nothing.
		Intent started = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://127.0.0.1/page", started.getDataString());
		BHttpConnector.openURL("");
		assertNull(shadowOf(host.activity).getNextStartedActivity());
	}

	/** The connected types of the connectivity manager; only non-mobile ones count as wideband. */
	@Test
	public void networkState() {
		ShadowConnectivityManager cm = shadowOf(host.activity.getSystemService(ConnectivityManager.class));
		// Mobile is connected and Wi-Fi disconnected, so only mobile is listed, and no wideband
		// network counts as connected.
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertArrayEquals(new int[] { ConnectivityManager.TYPE_MOBILE }, AConnector.GetNetworksAvailable());
		assertTrue(AConnector.IsNetworkConnected(ConnectivityManager.TYPE_MOBILE));
		assertFalse(AConnector.IsNetworkConnected(ConnectivityManager.TYPE_WIFI));
		assertFalse(AConnector.IsWidebandNetworkConnected());
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		int[] nets = AConnector.GetNetworksAvailable();
		// Sorted because the order in which the types are returned is not part of what is checked.
		Arrays.sort(nets);
		assertArrayEquals(new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }, nets);
		assertTrue(AConnector.IsWidebandNetworkConnected());
	}
}

package privedex.modules.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvivo.stormofmagic.GameHost;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BFTPConnector.download from an Apache FtpServer on 127.0.0.1:21 (the port the code uses). */
@RunWith(RobolectricTestRunner.class)
public class FtpConnectorTest {
	private static final byte[] DATA = "0123456789".getBytes();
	private static FtpServer server;
	private GameHost host;

	@BeforeClass
	public static void startServer() throws Exception {
		// The temporary directory becomes the user's home, so the remote path "dir/data.bin" is
		// resolved relative to it.
		File home = Files.createTempDirectory("ftp").toFile();
		new File(home, "dir").mkdir();
		Files.write(new File(home, "dir/data.bin").toPath(), DATA);
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(21);
		sf.addListener("default", lf.createListener());
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("pwd");
		user.setHomeDirectory(home.getPath());
		// The user must be saved before createServer so that "user"/"pwd" can log in; the failure
		// test's "bad" password is refused because it differs from this one.
		sf.getUserManager().save(user);
		server = sf.createServer();
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void launch() {
		host = new GameHost();
	}

	@After
	public void finish() {
		host.finish();
	}

	/** A logged-in download into memory, then into a partial file, which is resumed; progress reaches 1. */
	@Test(timeout = 20000)
	public void downloadToMemoryAndResumedFile() throws Exception {
		BFTPConnector c = new BFTPConnector();
		assertTrue(c.download("127.0.0.1", "dir/data.bin", "user", "pwd", true));
		assertEquals(1f, c.getProgress(), 0f);
		assertTrue(c.getResponse().getStatus());
		assertTrue(c.getResponse().keepsData);
		assertArrayEquals(DATA, c.getResponse().data);

		File f = File.createTempFile("ftp", ".bin");
		// Five bytes are already on disk, so a resumed download starts at offset 5 and appends
		// bytes 5..9 of DATA: "xxxxx" plus "56789" gives "xxxxx56789".
		Files.write(f.toPath(), "xxxxx".getBytes());
		assertTrue(c.setFileOutputStream(f.getPath(), true));
		assertTrue(c.download("127.0.0.1", "dir/data.bin", "user", "pwd", true));
		assertTrue(c.getResponse().getStatus());
		// Once a file output is set, the response no longer holds the body in memory.
		assertFalse(c.getResponse().keepsData);
		assertEquals("xxxxx56789", new String(Files.readAllBytes(f.toPath())));
	}

	/** A blocking download ends with its result while another thread collects that result. */
	@Test(timeout = 20000)
	public void blockingDownloadWhileAnotherThreadCollects() throws Exception {
		BFTPConnector c = new BFTPConnector();
		FutureTask<Boolean> download = new FutureTask<>(() -> c.download("127.0.0.1", "dir/data.bin", "user", "pwd", true));
		new Thread(download).start();
		BFTPResponse r;
		while ((r = c.getResponse()) == null) Thread.sleep(1);
		// get() waits until download returns, so the response captured above is checked only after
		// the call has finished.
		assertTrue(download.get());
		assertArrayEquals(DATA, r.data);
	}

	/** An unknown host, a missing file, a bad login and an empty sub-path end without a result, and the next download is taken; no session is left open. */
	@Test(timeout = 20000)
	public void failuresGiveNoResult() throws Exception {
		BFTPConnector c = new BFTPConnector();
		// Each row is host, remote path and password, with the user fixed to "user". download
		// still returns true for every row, so a failure shows only as a null response and an idle
		// connector.
		for (String[] run : new String[][] { { "nohost.invalid", "dir/data.bin", "pwd" }, { "127.0.0.1", "dir/none.bin", "pwd" },
				{ "127.0.0.1", "dir/data.bin", "bad" }, { "127.0.0.1", "", "pwd" } }) {
			assertTrue(c.download(run[0], run[1], "user", run[2], true));
			assertFalse(c.isWorking());
			// The row's strings form the assertion message, so a failing row can be identified.
			assertNull(run[0] + run[1] + run[2], c.getResponse());
		}
		FtpStatistics stats = ((DefaultFtpServer) server).getServerContext().getFtpStatistics();
		// The server may see a client's disconnect a little later, so this waits up to 100 × 50 ms
		// = 5 s for the open connection count to reach 0.
		for (int i = 0; i < 100 && stats.getCurrentConnectionNumber() > 0; i++) Thread.sleep(50);
		assertEquals("sessions left open", 0, stats.getCurrentConnectionNumber());
	}
}

/*
 * Checks asset directory mapping, resource lookup over assets and private files, save-data storage
 * and the sound player against a launched 800x480 host. Resource lookup uses the directories
 * chosen for the current surface size, so changing the surface changes where a name is searched.
 */
package com.ralvivo.stormofmagic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.media.MediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import privedex.iface.IResourceManager;
import privedex.iface.IStorageManager;
import privedex.modules.Beton;
import privedex.modules.DefaultAssetDirectoryMapper;
import privedex.modules.SoundPlayer;

/** Asset directories, resources, save data and sound. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	private final GameHost host = new GameHost(800, 480);

	@After
	public void finish() {
		host.finish();
	}

	/**
	 * The stream is closed after reading; Java 9 and later accept an effectively final variable as
	 * a resource.
	 */
	private static String read(InputStream is) throws Exception {
		try (is) {
			return new String(is.readAllBytes());
		}
	}

	private static String read(IResourceManager.ResourceFDBundle b) throws Exception {
		try (FileInputStream in = new FileInputStream(b.fd)) {
			in.getChannel().position(b.offset);
			// Reads from the bundle's offset; a length of 0, as for a copied temp file, reads up
			// to 100 bytes instead.
			return new String(in.readNBytes(b.len > 0 ? (int) b.len : 100));
		}
	}

	@Test
	public void mapperRule() {
		DefaultAssetDirectoryMapper m = new DefaultAssetDirectoryMapper();
		// For 500x700 the mapper lists the 512-wide steps from 720 upward in ascending height,
		// then the root "" last.
		assertArrayEquals(new String[] { "512x720/", "512x768/", "512x800/", "512x960/", "" }, m.getAssetDirectory(new Point(500, 700)));
		// An exact size match comes first.
		assertEquals("800x480/", m.getAssetDirectory(new Point(800, 480))[0]);
		// Both of these sizes get only the root entry.
		assertArrayEquals(new String[] { "" }, m.getAssetDirectory(new Point(500, 1100)));
		assertArrayEquals(new String[] { "" }, m.getAssetDirectory(new Point(5000, 100)));
	}

	@Test
	public void resourcesFound() throws Exception {
		IResourceManager rm = Beton.GetResourceManager();
		// Written to the app's private files, which the resource manager also searches.
		try (FileOutputStream out = host.activity.openFileOutput("priv.dat", 0)) {
			out.write("priv".getBytes());
		}
		for (String name : new String[] { "snd.ogg", "root.txt", "priv.dat" })
			assertTrue(name, rm.hasResource(name));
		assertEquals("OggS", read(rm.getResource("snd.ogg")));
		assertEquals("root", read(rm.getResource("root.txt")).substring(0, 4));
		assertEquals("priv", read(rm.getResource("priv.dat")));
		assertEquals("OggS", read(rm.getResourceFD("snd.ogg")));
		// A root asset has no descriptor of its own, so it is copied to a temp file whose length
		// is reported as 0.
		IResourceManager.ResourceFDBundle tmp = rm.getResourceFD("root.txt");
		assertEquals("copied to a temp file", 0, tmp.len);
		assertEquals("root", read(tmp).substring(0, 4));
		assertEquals("OggS", read(rm.getResourceFD("beep.ogg")));
		// Missing names give false or null rather than throwing.
		assertFalse(rm.hasResource("none.ogg"));
		assertNull(rm.getResource("none.ogg"));
		assertNull(rm.getResourceFD("none.ogg"));
		// A surface wider than every size step still finds the root asset before the private file.
		try (FileOutputStream out = host.activity.openFileOutput("root.txt", 0)) {
			out.write("priv".getBytes());
		}
		// At 5000x3000 only the root entry is left, which the next check relies on.
		host.renderer.onSurfaceChanged(GameHost.GL, 5000, 3000);
		assertEquals("root", read(rm.getResource("root.txt")).substring(0, 4));
	}

	@Test
	public void storage() throws Exception {
		IStorageManager sm = Beton.GetStorageManager();
		assertTrue(sm.saveData("abc".getBytes(), "k1"));
		assertTrue(sm.saveData(new ByteArrayInputStream("xyz".getBytes()), "k2"));
		assertEquals("abc", new String(sm.readSavedData("k1")));
		assertEquals("xyz", read(sm.getSaved("k2")));
		// An empty key and null data are both refused, and nothing is stored under k3.
		assertFalse(sm.saveData("abc".getBytes(), ""));
		assertFalse(sm.saveData((byte[]) null, "k3"));
		assertNull(sm.readSavedData("k3"));
	}

	@Test
	public void sound() {
		// Every source reports a duration of 1000 ms, so the shadow player can prepare.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The anonymous subclass exposes the protected player field for inspection.
		var s = new SoundPlayer() {
			boolean looping() {
				return player.isLooping();
			}

			MediaPlayer player() {
				return player;
			}
		};
		// An empty name and a missing file both fail to load, and play() with nothing loaded
		// returns false.
		assertFalse(s.loadFromResource(""));
		assertFalse(s.loadFromResource("none.ogg"));
		assertFalse(s.play());
		assertTrue(s.loadFromResource("snd.ogg"));
		MediaPlayer first = s.player();
		assertTrue(s.loadFromResource("snd.ogg"));
		// A reload must release the previous player, which leaves it in END state.
		assertEquals("a new load releases the old player", ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(s.play());
		assertTrue(s.isPlaying());
		assertFalse("already playing", s.play());
		s.pause();
		assertFalse(s.isPlaying());
		// playAnew(1) restarts with looping on, and after clear() playAnew refuses to play.
		assertTrue(s.playAnew(1));
		assertTrue(s.isPlaying() && s.looping());
		s.clear();
		assertFalse(s.isPlaying());
		assertFalse(s.playAnew(0));
	}
}

/*
 * Checks AES helpers, null-or-empty checks and file logging in StringTools, date splitting in
 * Calendar, and the right, bottom, width and height arithmetic of the int, float and double rect
 * types.
 */
package com.ralvivo.stormofmagic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import privedex.data.BasicDate;
import privedex.data.DPoint;
import privedex.data.DRect;
import privedex.data.FPoint;
import privedex.data.FRect;
import privedex.data.IPoint;
import privedex.data.IRect;
import privedex.modules.Beton;
import privedex.tools.Calendar;
import privedex.tools.StringTools;

/** String tools, calendar, rects. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	@Test
	public void stringTools() throws Exception {
		String pwd = "0123456789abcdef";
		byte[] enc = StringTools.AES128EncryptWithKey("secret", pwd);
		// Six plaintext bytes pad to one 16-byte block.
		assertEquals(16, enc.length);
		assertEquals("secret", new String(StringTools.AES128DecodeWithKey(enc, pwd), "UTF-8"));
		// Seventeen bytes cross a block boundary, so this round trip covers multi-block padding.
		byte[] data = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
		assertArrayEquals(data, StringTools.AES128DecodeWithKey(StringTools.AES128EncryptWithKey(data, pwd), pwd));
		// The same text under another password must give other bytes, since the key comes from the
		// password.
		assertFalse("another password, another key", Arrays.equals(enc, StringTools.AES128EncryptWithKey("secret", "fedcba9876543210")));
		assertTrue(StringTools.isNullOrEmpty(null) && StringTools.isNullOrEmpty(""));
		assertFalse(StringTools.isNullOrEmpty(" ") || StringTools.isNullOrEmpty(" ", false));
		// Whitespace-only text counts as empty only when the trim flag is true.
		assertTrue(StringTools.isNullOrEmpty(" ", true));
		assertFalse(StringTools.isNullOrEmpty(" a ", true));
		GameHost host = new GameHost();
		try {
			StringTools.BasicFileDirectoryLog("t.log", "one");
			StringTools.BasicFileDirectoryLog("t.log", "two");
			// Each call appends its text plus a newline to the same file in the save directory.
			assertEquals("one\ntwo\n", Files.readString(Paths.get(Beton.GetSaveDirectory(), "t.log")));
		} finally {
			host.finish();
		}
	}

	@Test
	public void calendar() {
		TimeZone was = TimeZone.getDefault();
		try {
			// The default time zone is set to UTC so the split fields are fixed, then restored in
			// finally.
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
			BasicDate d = Calendar.GetDate(1614834367089L); // 2021-03-04T05:06:07.089Z
			// The month is 1-based, so March is 3, and mills holds the leftover 89 ms.
			assertArrayEquals(new int[] { 2021, 3, 4, 5, 6, 7, 89 },
					new int[] { d.year, d.month, d.day, d.hour, d.minutes, d.seconds, d.mills });
		} finally {
			TimeZone.setDefault(was);
		}
	}

	@Test
	public void rects() {
		IRect i = new IRect();
		i.origin = new IPoint();
		i.origin.set(1, 2);
		i.size = new IPoint();
		i.size.set(3, 4);
		// right = x + width = 1 + 3 = 4 and bottom = y + height = 2 + 4 = 6.
		assertArrayEquals(new int[] { 4, 6, 3, 4 }, new int[] { i.right(), i.bottom(), i.width(), i.height() });
		FRect f = new FRect();
		f.origin = new FPoint();
		f.origin.set(0.5f, 1f);
		f.size = new FPoint();
		f.size.set(2f, 3f);
		// 0.5 + 2 = 2.5 and 1 + 3 = 4; the values are exact in binary, so a delta of 0 holds.
		assertArrayEquals(new float[] { 2.5f, 4f, 2f, 3f }, new float[] { f.right(), f.bottom(), f.width(), f.height() }, 0);
		DRect d = new DRect();
		d.origin = new DPoint();
		d.origin.set(-1.0, 2.0);
		d.size = new DPoint();
		d.size.set(1.5, 0.25);
		// -1 + 1.5 = 0.5 and 2 + 0.25 = 2.25, which are also exact in binary.
		assertArrayEquals(new double[] { 0.5, 2.25, 1.5, 0.25 }, new double[] { d.right(), d.bottom(), d.width(), d.height() }, 0);
	}
}

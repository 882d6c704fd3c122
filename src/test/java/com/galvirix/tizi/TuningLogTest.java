package com.galvirix.tizi;

import static org.junit.Assert.*;

import android.location.Location;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.Adler32;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.UploadServer;

/** The tuning log: its encoding, its file and its upload. */
@RunWith(RobolectricTestRunner.class)
public class TuningLogTest
{
	@Rule
	public TemporaryFolder received = new TemporaryFolder();
	private final Host host = new Host();

	@Before
	public void setUp() throws Exception
	{
		Host.newProcess();
	}

	private static File writeLog(boolean fullyScanned, Location location) throws Exception
	{
		// Arguments are the channels, an optional location, a scan mode and whether the scan was
		// full.
		TiziTuningLog log = new TiziTuningLog(Arrays.asList(Host.sampleChannels()), location, "auto", fullyScanned);
		assertTrue(log.encodeTuningLog());
		assertTrue(log.writeTuningLogToFile(Host.app()));
		File[] written = Host.app().getFilesDir().listFiles();
		// The files folder must hold only this log, which is why the layout test deletes its first
		// file before writing a second.
		assertEquals(1, written.length);
		assertTrue(written[0].getName().endsWith(".tlog"));
		return written[0];
	}

	@Test
	public void savedLogsAreUploadedAndDeletedWhileADamagedOneIsRefusedAndKept() throws Exception
	{
		UploadServer server = new UploadServer(received.getRoot());
		// The server's keystore path comes from the system property standin.keystore.
		server.start(System.getProperty("standin.keystore"));
		try
		{
			File written = writeLog(true, null);
			byte[] log = Files.readAllBytes(written.toPath());
			byte[] damaged = log.clone();
			// Flipping one bit of byte 20 leaves the length intact but makes the stored Adler-32
			// no longer match.
			damaged[20] ^= 1;
			File broken = new File(Host.app().getFilesDir(), "broken.tlog");
			Files.write(broken.toPath(), damaged);

			// A log built without channels is enough to send the files already saved in the
			// folder.
			assertTrue(new TiziTuningLog(null, null, "auto", true).sendSavedTuningLogs(Host.app()));
			host.waitFor(() -> !written.exists());
			// The good file's deletion marks its upload; the remaining background work must also
			// finish before the damaged file is checked to still exist.
			Host.awaitBackgroundWork();
			assertTrue(broken.exists());
			assertArrayEquals(log, Files.readAllBytes(new File(received.getRoot(), "1.tlog").toPath()));
			// The server stored exactly one file, 1.tlog, byte for byte the written log.
			assertEquals(1, received.getRoot().list().length);
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void encodedLogHasItsHeaderChecksumStringTableAndChannelCountInPlace() throws Exception
	{
		File written = writeLog(false, null);
		byte[] log = Files.readAllBytes(written.toPath());
		ByteBuffer fields = ByteBuffer.wrap(log);
		// ByteBuffer reads big-endian. By these checks: version 1 at 0, total length at 2,
		// Adler-32 at 4, time in seconds at 8, five doubles from 16 to 55, shorts 0 to 3 at 56,
		// 59, 62 and 64, and the mode at 66. After a zero byte come the string-table length 33 at
		// 71, its count 4 at 73, the table at 75, a short 5 at 108 and "USA" at 110.
		assertEquals(113, log.length);
		assertEquals(1, fields.getShort(0));
		assertEquals(log.length, fields.getShort(2));
		byte[] zeroed = log.clone();
		// The checksum covers the whole log with its own four bytes zeroed.
		Arrays.fill(zeroed, 4, 8, (byte) 0);
		Adler32 checksum = new Adler32();
		checksum.update(zeroed);
		// The mask reads the stored int as unsigned, as Adler32.getValue gives it.
		assertEquals(checksum.getValue(), fields.getInt(4) & 0xffffffffL);
		assertEquals(System.currentTimeMillis() / 1000.0, fields.getDouble(8), 5);
		for (int offset = 16; offset < 56; offset += 8)
			assertEquals(0.0, fields.getDouble(offset), 0);
		assertEquals(Arrays.asList(0, 1, 2, 3), Arrays.asList((int) fields.getShort(56), (int) fields.getShort(59),
				(int) fields.getShort(62), (int) fields.getShort(64)));
		assertEquals("auto", new String(log, 66, 4, StandardCharsets.US_ASCII));
		assertEquals(0, log[70]);
		assertEquals(33, fields.getShort(71));
		assertEquals(4, fields.getShort(73));
		// Four NUL-terminated strings: 8 + 17 + 4 + 4 = 33 bytes, matching the length at 71.
		assertEquals("Android\0Some Tizi Device\0X.X\0" + "1.0\0", new String(log, 75, 33, StandardCharsets.US_ASCII));
		assertEquals(5, fields.getShort(108));
		assertEquals("USA", new String(log, 110, 3, StandardCharsets.US_ASCII));

		// A location fix is stored with its time in seconds since 2001-01-01.
		assertTrue(written.delete());
		Location fix = new Location("gps");
		fix.setLatitude(52.5);
		fix.setTime(1767261600000L);
		ByteBuffer located = ByteBuffer.wrap(Files.readAllBytes(writeLog(false, fix).toPath()));
		assertEquals(52.5, located.getDouble(16), 0);
		// The location's latitude goes at 16 and its time at 48, here 1767261600 - 978307200 =
		// 788954400 seconds.
		assertEquals(1767261600 - 978307200, located.getDouble(48), 0);

		try
		{
			// "full scan" is not four characters, so encoding must throw IllegalArgumentException.
			new TiziTuningLog(Arrays.asList(Host.sampleChannels()), null, "full scan", true).encodeTuningLog();
			fail("A scan mode is a four-character code");
		}
		catch (IllegalArgumentException expected)
		{
		}
	}
}

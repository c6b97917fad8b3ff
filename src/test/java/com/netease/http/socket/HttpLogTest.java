/*
 * Checks that HttpLog writes each entry to Android's log at the matching level. Once constructed
 * on a file, it also appends its own entries as "tag: message" lines and copies the lines written
 * to target/logcat.txt, each prefixed with "SysLog: ". The copy runs on logcatThread, which the
 * test polls until it becomes null before reading the file.
 */
package com.netease.http.socket;

import static org.junit.Assert.*;

import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HttpLogTest {
	@After
	public void closeLog() {
		// Clearing the shared instance keeps one test's file logger out of the next test.
		HttpLog.instance = null;
	}

	@Test
	public void logsToAndroidAndCopiesLogcatIntoTheFile() throws Exception {
		HttpLog.warn("Push", "link down");
		ShadowLog.LogItem item = ShadowLog.getLogsForTag("Push").get(0);
		assertEquals(Log.WARN, item.type);
		assertEquals("link down", item.msg);

		List<String> sys = List.of("01-02 03:04:05.678 I/Boot(  1): up", "01-02 03:04:06.001 W/Net(  2): no route");
		Files.write(new File("target/logcat.txt").toPath(), sys);
		File file = new File("target/http.log");
		// Deleting the file first lets the three-line count hold for this run's output alone.
		file.delete();
		new HttpLog(file);
		HttpLog.writeLog("HttpSocket", "open");
		// Polls up to 100 times at 100 ms, about ten seconds, for the copy thread to finish and
		// clear itself.
		for (int i = 0; i < 100 && HttpLog.logcatThread != null; i++) {
			Thread.sleep(100);
		}
		assertNull(HttpLog.logcatThread);
		List<String> lines = Files.readAllLines(file.toPath());
		assertTrue(lines.contains("HttpSocket: open"));
		assertTrue(lines.containsAll(List.of("SysLog: " + sys.get(0), "SysLog: " + sys.get(1))));
		assertEquals(3, lines.size());
	}
}

/*
 * Throws from a new thread and expects the app's handler for uncaught exceptions to have written
 * exactly one report, named with a timestamp, under files/crash. The report must hold the
 * exception's message and a stack frame from this class.
 */
package com.qualaza.dongwu.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualaza.dongwu.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CustomCrashHandlerTest {

	@Test
	public void uncaughtExceptionLeavesAReportWithItsStackTrace() throws Exception {
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("crashed on purpose");
		});
		thread.start();
		// join returns only after the thread's uncaught-exception handling has run, so the report
		// is already on disk when the directory is listed.
		thread.join();
		File[] reports = new File(App.getInstance().getFilesDir(), "crash").listFiles();
		assertEquals(1, reports.length);
		assertTrue(reports[0].getName().matches("crash-\\d{4}(-\\d\\d){5}\\.log"));
		String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(report, report.contains("java.lang.IllegalStateException: crashed on purpose"));
		assertTrue(report, report.contains("at " + CustomCrashHandlerTest.class.getName()));
	}
}

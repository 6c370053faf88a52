/*
 * Runs DownloadAudioThread and SaveAdvertiesThread synchronously with run() on the test thread,
 * each against a loopback server from serve() that answers one request with a fixed reply.
 * Messages the threads send go to handler on the main looper. They reach seen only when the test
 * idles that looper, so the checks run after all posts are delivered.
 */
package com.qualaza.dongwu.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The older generation's worker threads against servers that answer one request each, as given. */
@RunWith(RobolectricTestRunner.class)
public class ThreadsTest {
	final Context app = RuntimeEnvironment.getApplication();
	final List<Integer> seen = new ArrayList<Integer>();
	/**
	 * Records only msg.what, in delivery order.
	 */
	final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			seen.add(msg.what);
		}
	};

	/** Answers one request on port (0: any) with reply; dropped (reset) after it when cut. */
	static int serve(int port, String reply, boolean cut) throws IOException {
		ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (ServerSocket ss = server; Socket s = ss.accept()) {
				s.getInputStream().read(new byte[8192]);
				s.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
				s.getOutputStream().flush();
				if (cut) {
					Thread.sleep(200);
					// Linger 0 turns the close into a reset, so the client loses the stream
					// partway through.
					s.setSoLinger(true, 0);
				}
			} catch (Exception e) {
				// the client went away
			}
		}).start();
		return server.getLocalPort();
	}

	@Test
	public void downloadsWithoutALengthOrCutOffReportFailureAndLeaveNoFile() throws Exception {
		File dir = new File("/sdcard/dongwu/download");
		boolean hadCard = new File("/sdcard").exists();
		// 100 'a' characters; the chunk size "64" in the chunked reply is 100 in hex.
		String body = new String(new char[100]).replace('\0', 'a');
		try {
			// A chunked reply carries no Content-Length, which is the first failing case.
			int chunked = serve(0, "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n64\r\n" + body + "\r\n0\r\n\r\n", false);
			new DownloadAudioThread(app, handler, 1, "http://127.0.0.1:" + chunked + "/audio/1.mp3", null).run();
			// Declares 5000 bytes but sends 100 before the reset, which is the second failing
			// case.
			int cut = serve(0, "HTTP/1.1 200 OK\r\nContent-Length: 5000\r\n\r\n" + body, true);
			new DownloadAudioThread(app, handler, 2, "http://127.0.0.1:" + cut + "/audio/2.mp3", null).run();
			// Delivers both threads' posts in the order they were sent.
			shadowOf(Looper.getMainLooper()).idle();
			// -2 is both the first message and the last, and a 0 is among the messages.
			assertEquals(-2, (int) seen.get(0));
			assertTrue(seen.contains(0));
			assertEquals(-2, (int) seen.get(seen.size() - 1));
			// The cut download leaves no partial file behind.
			assertFalse(new File(dir, "2.mp3").exists());
		} finally {
			if (!hadCard) {
				dir.delete();
				dir.getParentFile().delete();
				new File("/sdcard").delete();
			}
		}
	}

	@Test
	public void anAdStatReplyThatIsNoNumberPostsNothing() throws Exception {
		String page = "<html><body>Service Unavailable</body></html>";
		serve(80, "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + page.length() + "\r\n\r\n" + page, false);
		new SaveAdvertiesThread(app, handler, "android_dongwu_cn", "1.3.0", "860000000000001", "6", "2014-05-01", "1").run();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(seen.isEmpty());
	}
}

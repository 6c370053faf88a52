/*
 * Starts the local server on port 0 and sends one StringRequest through the app's shared Volley
 * queue, recording each path the app's HTTP stack opens. It then polls the main looper until the
 * answer or an error arrives. The answer is parsed the way the app parses it, and the config
 * file's last-modified time is checked before and after the server stops.
 */
package com.qualaza.dongwu.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.qualaza.dongwu.App;
import com.qualaza.dongwu.entity.program.Program;
import com.qualaza.dongwu.entity.program.ProgramList;
import com.qualaza.dongwu.entity.program.Programs;
import com.qualaza.dongwu.utils.NetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.DongwuServer;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

	@Test
	public void requestsRunOnTheAppStackAndTheListAnswerParses() throws Exception {
		DongwuServer server = DongwuServer.start(0);
		try {
			String host = "http://localhost:" + server.port;
			final List<String> started = new CopyOnWriteArrayList<String>();
			final String[] body = new String[1];
			App.getHttpStack().setOnStartListener(new DongwuHttpStack.OnStartListener() {
				@Override
				public void onStart(org.apache.http.client.methods.HttpUriRequest request) {
					// Only the path is kept, so the host, port and query string do not affect the
					// check.
					started.add(request.getURI().getPath());
				}
			});
			RequestManager.getRequestQueue().add(new StringRequest(Request.Method.GET, host + "/api/programs?client=android&page=1",
					r -> body[0] = r, e -> body[0] = "error " + e));
			long end = System.currentTimeMillis() + 15000;
			while (body[0] == null && System.currentTimeMillis() < end) {
				// Volley delivers responses through the main looper, which Robolectric runs only
				// when it is idled, so the loop must pump it.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertEquals("[/api/programs]", started.toString());
			String responseStr = new String(body[0].getBytes("iso8859-1"), "UTF-8");
			List<Program> programs = new Gson().fromJson(responseStr, Programs.class).getPrograms();
			assertTrue(programs.size() > 0);
			// programCount is the total across all pages, so it is at least the size of this page.
			assertTrue(Integer.valueOf(ProgramList.getProgramList(responseStr).getProgramCount()) >= programs.size());

			// StartActivity's config refresh check
			assertTrue(NetUtils.getUrlFileLastModifiedTime(host + "/config_for_android_2.0.json") > 0);
			server.stop();
			// With the server gone, the lookup is expected to return 0 rather than throw.
			assertEquals(0, NetUtils.getUrlFileLastModifiedTime(host + "/config_for_android_2.0.json"));
		} finally {
			server.stop();
		}
	}
}

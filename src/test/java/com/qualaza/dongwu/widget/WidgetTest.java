package com.qualaza.dongwu.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.qualaza.dongwu.widget.pulltorefresh.PullToRefreshBase;
import com.qualaza.dongwu.widget.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the views need nothing of App
public class WidgetTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	static void layout(View v, int w, int h) {
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
	}

	/** Sends a gesture through y0 .. ys[last] at x; each further y is a move, the last one is also the up. */
	static void drag(View v, float x, float... ys) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, ys[0], 0));
		for (int i = 1; i < ys.length; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, MotionEvent.ACTION_MOVE, x, ys[i], 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, ys[ys.length - 1], 0));
	}

	ArrayAdapter<String> adapter(int n) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < n; i++) items.add("row " + i);
		return new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, items);
	}

	@Test
	public void pullToRefreshListViewRefreshesOnPullUpAtEndUnlessDisabled() {
		PullToRefreshListView ptr = new PullToRefreshListView(ctx, null);
		final int[] refreshes = { 0 };
		ptr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshes[0]++;
			}
		});
		ptr.setAdapter(adapter(3));
		ptr.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		layout(ptr, 300, 800);
		drag(ptr, 150, 300, 500, 700); // pulling down asks for nothing
		drag(ptr, 150, 700, 500, 300);
		assertEquals(1, refreshes[0]);
		drag(ptr, 150, 700, 500, 300); // still refreshing
		ptr.onRefreshComplete();
		ptr.setMode(PullToRefreshBase.Mode.DISABLED);
		drag(ptr, 150, 700, 500, 300);
		assertEquals(1, refreshes[0]);
		ptr.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		drag(ptr, 150, 700, 500, 300);
		assertEquals(2, refreshes[0]);
	}
}

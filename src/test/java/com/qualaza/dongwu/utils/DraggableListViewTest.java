package com.qualaza.dongwu.utils;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DraggableListViewTest {
	private final List<String> events = new ArrayList<String>();

	@Test
	public void sideSlideCallsRemoveAndTapNeither() {
		DraggableListView list = new DraggableListView(RuntimeEnvironment.getApplication(), null);
		list.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(),
				android.R.layout.simple_list_item_1, new String[] {"a", "b", "c", "d"}));
		list.setDropListener(new DraggableListView.DropListener() {
			public void drop(int from, int to) {
				events.add("drop " + from + " " + to);
			}
		});
		list.setRemoveListener(new DraggableListView.RemoveListener() {
			public void remove(int which) {
				events.add("remove " + which);
			}
		});
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		int y2 = mid(list, 2), y1 = mid(list, 1);

		touch(list, MotionEvent.ACTION_DOWN, 20, y1);
		touch(list, MotionEvent.ACTION_MOVE, 200, y1);
		touch(list, MotionEvent.ACTION_UP, 400, y1);

		// a short tap neither drops nor removes
		touch(list, MotionEvent.ACTION_DOWN, 100, y2);
		touch(list, MotionEvent.ACTION_UP, 110, y2);

		assertEquals("[remove 1]", events.toString());
	}

	private static int mid(DraggableListView list, int i) {
		View row = list.getChildAt(i);
		return (row.getTop() + row.getBottom()) / 2;
	}

	private static void touch(DraggableListView list, int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		list.dispatchTouchEvent(e);
		e.recycle();
	}
}

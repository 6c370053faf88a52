/*
 * Keeps the app's open activities on a stack so they can be finished one at a time or all at once.
 */
package com.qualaza.dongwu.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * 界面栈: the open screens, most recent on top.
 */
public class ActivityMgrUtils {
	private Stack<Activity> activityStack = new Stack<Activity>();

	public void pushActivity(Activity activity) {
		activityStack.push(activity);
	}

	/** Finishes the activity and takes it off the stack; again for the same one does no harm. */
	public void popActivity(Activity activity) {
		activity.finish();
		// Stack.remove drops the first matching entry; an activity that is not on the stack is
		// only finished.
		activityStack.remove(activity);
	}

	/** Finishes every activity on the stack, the most recent first. */
	public void popAllActivity() {
		while (!activityStack.isEmpty()) {
			// peek, not pop: popActivity removes the entry itself, so the loop ends once the stack
			// is empty.
			popActivity(activityStack.peek());
		}
	}
}

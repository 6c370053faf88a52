// Stands in for Baidu Mobile Statistics (com.baidu.mobstat), which no registry serves: the screens
// report each visible period with onResume/onPause; this stand-in records and sends nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}

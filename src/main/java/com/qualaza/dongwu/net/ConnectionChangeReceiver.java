/*
 * Once registered through registerConnChangeReceiver, it shows a short toast for any connectivity
 * broadcast that arrives while NetUtils reports no network. Each register call must be matched by
 * unRegisterConnChangeReceiver on the same context, or unregisterReceiver throws
 * IllegalArgumentException.
 */
package com.qualaza.dongwu.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.qualaza.dongwu.utils.NetUtils;

/**
 * 网络变化监听: tells the user when the network is lost.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!new NetUtils(context).isNetworkAvailable()) {
			Toast.makeText(context, "网络连接已断开", Toast.LENGTH_SHORT).show();
		}
	}

	public void registerConnChangeReceiver(Context context) {
		context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void unRegisterConnChangeReceiver(Context context) {
		context.unregisterReceiver(this);
	}
}

/*
 * Single handler installed as the process-wide default for uncaught exceptions.
 * setCustomCrashHanler must run before any crash, because saveReport reads mContext. On each crash
 * it writes a report and then passes the exception to the handler that was installed before it.
 */
package com.qualaza.dongwu.crash;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 崩溃处理: writes each uncaught exception to files/crash/crash-&lt;time&gt;.log (time, device,
 * stack trace) and then hands it on to the handler that was in place before.
 */
public class CustomCrashHandler implements Thread.UncaughtExceptionHandler {
	private static CustomCrashHandler instance = new CustomCrashHandler();
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	private CustomCrashHandler() {
	}

	public static CustomCrashHandler getInstance() {
		return instance;
	}

	public void setCustomCrashHanler(Context context) {
		mContext = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A second call neither installs twice nor stores itself as mDefaultHandler, which would
		// make uncaughtException call itself without end.
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveReport(thread, ex);
		// With no earlier handler, the report is written and nothing else happens.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveReport(Thread thread, Throwable ex) {
		// Names have second precision: two crashes within one second get the same name, and
		// FileWriter overwrites the earlier file.
		String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date());
		File dir = new File(mContext.getFilesDir(), "crash");
		// The result is ignored: if the directory cannot be made, FileWriter throws and the report
		// is only printed.
		dir.mkdirs();
		try {
			PrintWriter pw = new PrintWriter(new FileWriter(new File(dir, "crash-" + time + ".log")));
			pw.println(time + " " + Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE
					+ " (" + Build.VERSION.SDK_INT + ") thread " + thread.getName());
			ex.printStackTrace(pw);
			pw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

/*
 * Replaces the process-wide uncaught exception handler at construction, so any crash is first
 * reported to an optional listener and then passed to the previous default handler; creation also
 * initializes the mobile ads SDK.
 */
package com.garnevan.acapella;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;

public class AcapellaApplication extends Application {

	public interface CrashListener {
		void onError(Throwable ex);
	}

	private final class CrashHandler implements Thread.UncaughtExceptionHandler {

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			if (crashListener != null) {
				crashListener.onError(ex);
			}
			defaultExceptionHandler.uncaughtException(thread, ex);
		}

	}

	/**
	 * Field initializers run before the constructor body, so this captures the earlier handler
	 * before it is replaced.
	 */
	private Thread.UncaughtExceptionHandler defaultExceptionHandler =
			Thread.getDefaultUncaughtExceptionHandler();
	private CrashListener crashListener;

	public AcapellaApplication() {
		super();
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
	}

	public void setCrashListener(CrashListener crashListener) {
		this.crashListener = crashListener;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		MobileAds.initialize(this);
	}
}

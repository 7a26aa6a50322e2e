// Stand-in for Smack 4.0.7's SmackAndroid (the Android set-up of smack-android, not served by any
// registry; IMService calls init). On the JVM host Smack's default debugger is a Swing window,
// which fails without a display, so init picks Smack's console debugger instead.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

	private SmackAndroid() {
	}

	public static synchronized SmackAndroid init(Context context) {
		System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
		return new SmackAndroid();
	}
}

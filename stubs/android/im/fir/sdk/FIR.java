// Stand-in for the fir.im SDK's FIR class (not served by any registry): crash and beta reporting
// to fir.im, which is not reachable here, so init does nothing.
package im.fir.sdk;

import android.content.Context;

public class FIR {

	public static void init(Context context) {
	}
}

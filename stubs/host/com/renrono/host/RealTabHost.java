// Host set-up: Robolectric's own TabHost shadow adds tabs unlike Android does (no tab widget children,
// no first tab selected). These empty shadows take its place, so that the real TabHost code runs.
package com.renrono.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}

/*
 * An empty support-library Fragment subclass with no members of its own.
 */
package com.renrono.activityboard;

import android.support.v4.app.Fragment;

public class TestFragment extends Fragment  {

 }

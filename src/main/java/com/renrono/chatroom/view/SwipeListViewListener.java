/*
 * Callbacks for a swipeable list: open and close start and finish with their direction, front and
 * back view clicks, moves, dismissals, list changes, and a per-position swipe mode chosen through
 * onChangeSwipeMode's return value.
 */
package com.renrono.chatroom.view;

import android.view.View;

public interface SwipeListViewListener {
	public void onStartOpen(int position, int action, boolean right);

	public void onStartClose(int position, boolean right);

	public void onClickFrontView(View v, int position);

	public void onClosed(int position, boolean fromRight);

	public void onOpened(int position, boolean toRight);

	public void onDismiss(int[] reverseSortedPositions);

	public void onListChanged();

	public void onMove(int position, float x);

	public void onClickBackView(int position);

	public int onChangeSwipeMode(int position);

}

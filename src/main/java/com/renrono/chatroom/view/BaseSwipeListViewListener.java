package com.renrono.chatroom.view;

import android.view.View;

/**
 * A SwipeListViewListener that does nothing; subclasses override the callbacks they need.
 */
public class BaseSwipeListViewListener implements SwipeListViewListener {

	@Override
	public void onStartOpen(int position, int action, boolean right) {
	}

	@Override
	public void onStartClose(int position, boolean right) {
	}

	@Override
	public void onClickFrontView(View v, int position) {
	}

	@Override
	public void onClosed(int position, boolean fromRight) {
	}

	@Override
	public void onOpened(int position, boolean toRight) {
	}

	@Override
	public void onDismiss(int[] reverseSortedPositions) {
	}

	@Override
	public void onListChanged() {
	}

	@Override
	public void onMove(int position, float x) {
	}

	@Override
	public void onClickBackView(int position) {
	}

	@Override
	public int onChangeSwipeMode(int position) {
		return -1;
	}

}

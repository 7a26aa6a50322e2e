package com.renrono.mihuar.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps the watched text at most maxLength characters by cutting off what goes past it.
 */
public class TextLengthWatcher implements TextWatcher {
	private final int maxLength;

	public TextLengthWatcher(int maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (s.length() > maxLength) {
			s.delete(maxLength, s.length());
		}
	}
}

package com.renrono.mihuaer.location;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.renrono.mihuaer.R;

/**
 * Shows a place given by the double extras latPoint and lonPoint and the String extra address. No
 * map is drawn: the address and the coordinates are shown as text.
 */
public class ShowMapActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_show_map);

		double latPoint = getIntent().getDoubleExtra("latPoint", 0);
		double lonPoint = getIntent().getDoubleExtra("lonPoint", 0);
		String address = getIntent().getStringExtra("address");

		// Without an address the layout's placeholder text stays.
		if (address != null) {
			((TextView) findViewById(R.id.tv_map_address)).setText(address);
		}
		((TextView) findViewById(R.id.tv_map_lat)).setText(String.valueOf(latPoint));
		((TextView) findViewById(R.id.tv_map_lon)).setText(String.valueOf(lonPoint));

		findViewById(R.id.iv_map_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}

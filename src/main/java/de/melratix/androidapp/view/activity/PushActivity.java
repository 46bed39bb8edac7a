/*
 * Shows the text held in the static TheText when opened; ClearClick empties both the stored text
 * and the view, so later openings stay blank until TheText is set again.
 */
package de.melratix.androidapp.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solo.v2.android.R;

public class PushActivity extends Activity{

	public static String TheText = "";	

	TextView tvPushData;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_screen);
		
		tvPushData = (TextView) findViewById(R.id.tvPushData);

		tvPushData.setText(TheText);
		
	}

	public void ClearClick(View view) {
		
		TheText = "";
		tvPushData.setText("");
		
	}
}

/*
 * Lets the user choose a color and a transparency value, then returns them to the calling activity
 * as a result. onCreate reads the starting color and alpha from the launching intent's extras and
 * loads them into the picker view and the seek bar. Four preset swatches overwrite the picker's
 * color. All exits share one returnIntent: confirm sends the color and alpha with PARAM_PICK_COLOR
 * false, the eyedropper sends only PARAM_PICK_COLOR true, and cancel leaves the canceled result.
 */
package com.calleza.colorpicker.demo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.calleza.colorpicker.ColorPicker;
import com.calleza.colorpicker.R;

public class ColorPickerActivity extends Activity {

	public static int ACTIVITY_ID = 10;
	
	/**
	 * Extra keys used by both the incoming and the returned intent.
	 */
	public static String PARAM_PICK_COLOR = "PARAM_PICK_COLOR";
	public static String PARAM_COLOR = "PARAM_COLOR";
	public static String PARAM_COLOR_ALPHA = "PARAM_COLOR_ALPHA";
	
	private ColorPicker colorPicker;
	private Button button;
	private Button buttonCancel;
	private SeekBar sbTransparency;
	private Intent returnIntent;
	private RelativeLayout rlWhite;
	private RelativeLayout rlRed;
	private RelativeLayout rlGreen;
	private RelativeLayout rlBlue;
	private ImageView ivEyedropper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_picker);
		returnIntent = new Intent();
		// This is set before any listener is wired, so leaving by cancel or back yields
		// RESULT_CANCELED; the OK paths replace it.
		setResult(RESULT_CANCELED, returnIntent);
		
		colorPicker = (ColorPicker) findViewById(R.id.colorPicker);
		
		int color = getIntent().getExtras().getInt(PARAM_COLOR, Color.WHITE);
		// With no extra, alpha is 100, which becomes the seek bar's starting progress and is
		// returned unchanged if the bar is not moved.
		int alpha = getIntent().getExtras().getInt(PARAM_COLOR_ALPHA, 100);
		
		colorPicker.setColor(color);
		button = (Button) findViewById(R.id.button);
		buttonCancel = (Button) findViewById(R.id.buttonCancel);
		
		rlWhite = (RelativeLayout)findViewById(R.id.rlColorWhite);
		rlWhite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				colorPicker.setColor(Color.WHITE);
				// Redraws the picker so the swatch color shows at once.
				colorPicker.invalidate();
			}
		});
		
		rlRed = (RelativeLayout)findViewById(R.id.rlColorRed);
		rlRed.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				colorPicker.setColor(Color.RED);
				colorPicker.invalidate();
			}
		});
		
		rlGreen = (RelativeLayout)findViewById(R.id.rlColorGreen);
		rlGreen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				colorPicker.setColor(Color.GREEN);
				colorPicker.invalidate();
			}
		});
		
		rlBlue = (RelativeLayout)findViewById(R.id.rlColorBlue);
		rlBlue.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				colorPicker.setColor(Color.BLUE);
				colorPicker.invalidate();
			}
		});
		
		ivEyedropper = (ImageView)findViewById(R.id.ivEyedropper);
		ivEyedropper.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns OK without color or alpha, so the caller must check PARAM_PICK_COLOR
				// before reading those extras.
				returnIntent.putExtra(PARAM_PICK_COLOR, true);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});

		sbTransparency = (SeekBar)findViewById(R.id.sbTransparency);
		sbTransparency.setProgress(alpha);

		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				returnIntent.putExtra(PARAM_PICK_COLOR, false);
				returnIntent.putExtra(PARAM_COLOR, colorPicker.getColor());
				// Alpha is sent as the seek bar's raw progress, separately from the color rather
				// than merged into it.
				returnIntent.putExtra(PARAM_COLOR_ALPHA, sbTransparency.getProgress());
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});

		buttonCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}

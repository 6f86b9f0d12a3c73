/*
 * Shows the about screen: it only sets the about layout and keeps no state of its own.
 */
package br.evnoto.components;

import android.app.Activity;
import android.os.Bundle;

/**
 * Says what the app is.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}
}

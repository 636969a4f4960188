/*
 * Base for the app's screens: locks them to portrait and replaces the action bar title with a
 * custom view whose left, title and right text views subclasses fill in by overriding
 * customActionBar.
 */
package com.renridor.archtone;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

public abstract class BaseActivity extends ActionBarActivity {

	protected TextView actionLeft;
	protected TextView actionTitle;
	protected TextView actionRight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// customActionBar runs inside super.onCreate, before the rest of a subclass's onCreate, so
		// an override must not rely on fields that onCreate sets afterwards.
		customActionBar();
	}

	protected void customActionBar() {
		getSupportActionBar().setTitle("");
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);

		View actionbar = getLayoutInflater().inflate(R.layout.custom_actionbar, null);
		
		this.actionLeft = (TextView) actionbar.findViewById(R.id.textLeft);
		this.actionTitle = (TextView) actionbar.findViewById(R.id.textTitle);
		this.actionRight = (TextView) actionbar.findViewById(R.id.textRight);
		
		getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(actionbar, layout);
	}

}

/*
 * Dialog-style screen that lists input sources and switches the device's LED. Tapping a row
 * returns its position to the caller as the result and closes the screen. Flipping the toggle
 * sends SET_LED_MODE to the device and records the mode in its settings. onResume brings the
 * toggle and label in line with the stored mode.
 */
package com.renridor.archtone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renridor.archtone.data.ArchtOneCommand;
import com.renridor.archtone.data.ArchtOneDevice;
import com.renridor.archtone.data.ArchtOneDeviceDB;
import com.renridor.socketlib.CommandUtils;
import com.zcw.togglebutton.ToggleButton;

public class ChooseSourceActivity extends Activity {
	
	
	private ArchtOneDevice device;
	
	private TextView txtLed;
	private ToggleButton toggleLed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_choose_source_dialog);

		String devkey = getIntent().getStringExtra("DEVICE_KEY");
		// Every later step uses device, so the caller must pass a key that is present in
		// ArchtOneDeviceDB.
		this.device = ArchtOneDeviceDB.get(devkey);
		
		ListView listSource = (ListView) findViewById(R.id.listItems);
		listSource.setAdapter(new SourceListAdapter(this));
		listSource.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returns the tapped row position to the caller.
				Intent data = getIntent();
				data.putExtra(MainActivity.BUNDLE_SOURCE_LIST_INDEX, position);
				// The starting intent is reused as the result data, so extras it arrived with,
				// such as DEVICE_KEY, go back together with the index.
				setResult(MainActivity.SOURCE_RESULT_CODE, data);
				
				finish();
				
			}});
		
		this.txtLed = (TextView) findViewById(R.id.txtLed);
		this.toggleLed = (ToggleButton) findViewById(R.id.toggleLed);
		this.toggleLed.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
			
			@Override
			public void onToggle(boolean on) {
				// The command is sent and the stored setting updated together, so onResume shows
				// the last choice.
				if(on) {
					txtLed.setText(R.string.led_on);
					device.getSocket().sendCommand(
							CommandUtils.getPacket(ArchtOneCommand.SET_LED_MODE, ArchtOneCommand.LED_ON));
					device.getSettings().setLedMode(ArchtOneCommand.LED_ON);
				} else {
					txtLed.setText(R.string.led_off);
					device.getSocket().sendCommand(
							CommandUtils.getPacket(ArchtOneCommand.SET_LED_MODE, ArchtOneCommand.LED_OFF));
					device.getSettings().setLedMode(ArchtOneCommand.LED_OFF);
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on each return to the screen, including the first.
		byte ledMode = this.device.getSettings().getLedMode();
		if(ledMode == ArchtOneCommand.LED_OFF) {
			// The toggle is set after a 200 ms delay while the label updates at once. Any mode
			// other than off or on leaves both as they are.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					toggleLed.setToggleOff();
				}
			}, 200);
			
			this.txtLed.setText(R.string.led_off);
		} else if(ledMode == ArchtOneCommand.LED_ON){
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					toggleLed.setToggleOn();
				}
			}, 200);
			
			this.txtLed.setText(R.string.led_on);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_eq_preset, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Rows come from ArchtOneCommand.SOURCE_NAME; SOURCE_ICON_DIALOG is read at the same position,
	 * so it needs at least as many entries.
	 */
	class SourceListAdapter extends BaseAdapter{
		
		private LayoutInflater inflater;
		
		public SourceListAdapter(Context aContext) {
			inflater = (LayoutInflater) aContext.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}
		
		class ViewHolder {
			ImageView icon;
			TextView  name;
		}

		@Override
		public int getCount() {
			return ArchtOneCommand.SOURCE_NAME.length;
		}

		@Override
		public Object getItem(int position) {
			return ArchtOneCommand.SOURCE_NAME[position];
		}

		@Override
		public long getItemId(int position) {
			// The id equals the position, which is also the value the click listener returns.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated only when no recycled view is offered, and its two views are
			// cached in a ViewHolder tag so recycled rows skip findViewById.
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.dialog_list_item, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.itemIcon);
				holder.name = (TextView) convertView.findViewById(R.id.itemName);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Icon and name are set on every call because a recycled row still shows the values of
			// its previous position.
			holder.icon.setImageResource(ArchtOneCommand.SOURCE_ICON_DIALOG[position]);
			holder.name.setText(ArchtOneCommand.SOURCE_NAME[position]);
			
			return convertView;
		}
	}
}

/*
 * Shows the known devices with their firmware versions and starts internet upgrades on them. On
 * creation the list is filled from ArchtOneDeviceDB. If the static
 * ArchtOneFwUpgradeInfo.FW_UPGRADE_INFO is still null, a background thread fetches it. The
 * outcome, and any device socket-error broadcast, reach FirmwareHandler on the main thread, which
 * updates the text, the button and the list. Upgrades are sent as INTERNET_UPGRADE packets over
 * each device's socket, either for every eligible device or from a single row's icon. Devices
 * below SUPPORTED_VERSION_NO are offered a PDF instead.
 */
package com.renridor.archtone;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renridor.archtone.ConstUtil.MsgID;
import com.renridor.archtone.data.ArchtOneCommand;
import com.renridor.archtone.data.ArchtOneDevice;
import com.renridor.archtone.data.ArchtOneDeviceDB;
import com.renridor.archtone.data.ArchtOneFwUpgradeInfo;
import com.renridor.socketlib.CommandUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;

public class FirmwareUpgradeActivity extends BaseActivity {
	private DevicesAdapter devicesAdapter;
	private ListView listAboutDevices;
	private TextView txtLatestFw;
	private Button btnUpdateAll;
	/**
	 * Created on the main thread in onCreate, so both the fetch thread and the broadcast receiver
	 * pass their UI work back to the main thread through it.
	 */
	private FirmwareHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firmware_upgrade);

		// Must be set before registerReceiver runs and before the fetch thread starts, since both
		// post messages to it.
		handler = new FirmwareHandler(this);

		// Registered here and unregistered in onDestroy; the two must stay paired, or
		// unregisterReceiver throws.
		registerReceiver(deviceErrorReceiver,
				MainActivity.getDeviceErrorIntentFilter());

		devicesAdapter = new DevicesAdapter(this);

		listAboutDevices = (ListView) findViewById(R.id.list_devices_firmware);
		listAboutDevices.setAdapter(devicesAdapter);
		// A snapshot of ArchtOneDeviceDB taken at creation; it is only reloaded when a
		// socket-error message arrives.
		devicesAdapter.setData(ArchtOneDeviceDB.getDevices());
		devicesAdapter.notifyDataSetChanged();

		txtLatestFw = (TextView) findViewById(R.id.txtLatestFw);
		btnUpdateAll = (Button) findViewById(R.id.btnUpgradeAll);

		btnUpdateAll.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without fetched info there is no latest version to compare against, so the tap
				// does nothing.
				if (ArchtOneFwUpgradeInfo.FW_UPGRADE_INFO == null) {
					return;
				}
				for (ArchtOneDevice device : ArchtOneDeviceDB.getDevices()) {
					// Only devices with SUPPORTED_VERSION_NO <= version < latest version get the
					// command. For example, with a supported number of 10 and a latest of 15,
					// versions 9 and 15 are skipped and 12 is upgraded.
					if (device.getSettings().getFwVersion() >= ArchtOneFwUpgradeInfo.SUPPORTED_VERSION_NO
							&& device.getSettings().getFwVersion() < ArchtOneFwUpgradeInfo.FW_UPGRADE_INFO
									.getVersionNo()) {
						String url = "";
						// TYPE_1 and TYPE_8 each pick their own download URL; any other type
						// leaves url empty.
						switch (device.getSettings().getFwType()) {
						case TYPE_1:
							url = ArchtOneFwUpgradeInfo.FW_UPGRADE_INFO
									.getUrl1();
							break;
						case TYPE_8:
							url = ArchtOneFwUpgradeInfo.FW_UPGRADE_INFO
									.getUrl8();
							break;
						}
						// Unlike the per-row icon, this sends the command without opening
						// FwUpgradingActivity.
						device.getSocket().sendCommand(
								CommandUtils.getPacket(
										ArchtOneCommand.INTERNET_UPGRADE, url));
					}
				}

			}
		});

		// The info lives in a static field, so it is only fetched while that field is null; the
		// Update All button stays hidden until a fetch succeeds.
		if (ArchtOneFwUpgradeInfo.FW_UPGRADE_INFO == null) {
			btnUpdateAll.setVisibility(View.INVISIBLE);
			txtLatestFw.setText(R.string.txt_checking_firmware);

			// The network fetch runs off the main thread; each outcome is reported as its own
			// MsgID so the handler can show the matching text.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Success is signalled only by this call returning. receivedFwInfo then
						// reads FW_UPGRADE_INFO, so it depends on this call having filled that
						// field.
						JsonUtil.getFwUpgradeInfo(ArchtOneFwUpgradeInfo.FW_CONFIG_URL);
						Message msg = handler
								.obtainMessage(MsgID.RECEIVE_FW_INFO);
						msg.sendToTarget();
					} catch (IOException e) {
						e.printStackTrace();
						Message msg = handler
								.obtainMessage(MsgID.FW_INFO_CONNECT_ERR);
						msg.sendToTarget();
					} catch (JSONException e) {
						e.printStackTrace();
						Message msg = handler.obtainMessage(MsgID.FW_INFO_JSON_ERR);
						msg.sendToTarget();
					}

				}
			}).start();
		} else {
			btnUpdateAll.setVisibility(View.VISIBLE);
			txtLatestFw.setText(getText(R.string.txt_latest_firmware)
					+ ArchtOneFwUpgradeInfo.FW_UPGRADE_INFO.getVersionString());
		}
	}

	// //////////////////////////////////////////////////////////////
	// Handler
	// //////////////////////////////////////////////////////////////
	static class FirmwareHandler extends Handler {
		/**
		 * Held weakly, so a fetch result arriving after the activity is collected is ignored
		 * rather than keeping the activity alive.
		 */
		WeakReference<FirmwareUpgradeActivity> mActivity;

		FirmwareHandler(FirmwareUpgradeActivity activity) {
			mActivity = new WeakReference<FirmwareUpgradeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FirmwareUpgradeActivity act = mActivity.get();
			if (act != null) {
				switch (msg.what) {
				case MsgID.DEVICE_SOCKET_ERROR:
					act.deviceError();
					break;
				case MsgID.RECEIVE_FW_INFO:
					act.receivedFwInfo();
					break;
				case MsgID.FW_INFO_CONNECT_ERR:
					act.getFwInfoConnectErr();
					break;
				case MsgID.FW_INFO_JSON_ERR:
					act.getFwInfoJsonErr();
					break;

				default:
					break;
				}
			}
		}
	}

	//////////////////////////////////////////////////////////
	// Device Error Receiver
	// ///////////////////////////////////////////////////////
	private final BroadcastReceiver deviceErrorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (MainActivity.ACTION_DEVICE_SOCKET_ERROR.equals(action)) {
				// The list refresh is deferred by 1000 ms instead of running at once.
				handler.sendEmptyMessageDelayed(MsgID.DEVICE_SOCKET_ERROR, 1000);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(deviceErrorReceiver);
	}

	private void deviceError() {
		// Re-reads ArchtOneDeviceDB, so the rows show whatever devices it holds after the socket
		// error.
		devicesAdapter.setData(ArchtOneDeviceDB.getDevices());
		devicesAdapter.notifyDataSetChanged();
	}

	private void getFwInfoJsonErr() {
		txtLatestFw.setText(R.string.txt_firmware_info_error);
	}

	private void getFwInfoConnectErr() {
		txtLatestFw.setText(R.string.txt_internet_firmware);
	}

	private void receivedFwInfo() {
		txtLatestFw.setText(getText(R.string.txt_latest_firmware)
				+ ArchtOneFwUpgradeInfo.FW_UPGRADE_INFO.getVersionString());
		// With no devices there is nothing to upgrade, so Update All stays hidden. Otherwise the
		// rows are redrawn so their upgrade icons are checked against the newly arrived version.
		if (devicesAdapter.getCount() == 0) {
			btnUpdateAll.setVisibility(View.INVISIBLE);
		} else {
			btnUpdateAll.setVisibility(View.VISIBLE);
			devicesAdapter.notifyDataSetChanged();
		}
	}

	// ///////////////////////////////////////////////////////
	// Action Bar
	// //////////////////////////////////////////////////////
	@Override
	protected void customActionBar() {
		// actionTitle, actionRight and actionLeft are inherited BaseActivity fields; here the
		// right one is hidden and the left one acts as Back.
		super.customActionBar();
		actionTitle.setText(R.string.title_activity_firmware_upgrade);
		actionRight.setText(R.string.menu_help);
		actionRight.setVisibility(View.INVISIBLE);
		actionLeft.setText(R.string.menu_back);
		actionLeft.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				FirmwareUpgradeActivity.this.onBackPressed();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_firmware_upgrade, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	// //////////////////////////////////////////////////////////////////////////
	// Class DevicesAdapter
	// /////////////////////////////////////////////////////////////////////////
	class DevicesAdapter extends BaseAdapter {
		/**
		 * Owned by the adapter and refilled in place by setData; rows index into it, so
		 * notifyDataSetChanged must follow each setData.
		 */
		private List<ArchtOneDevice> deviceList;
		private LayoutInflater inflater;

		public DevicesAdapter(Context context) {
			deviceList = new ArrayList<ArchtOneDevice>();
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setData(Collection<ArchtOneDevice> data) {
			this.deviceList.clear();
			this.deviceList.addAll(data);
		}

		public ArchtOneDevice getDevice(int index) {
			return deviceList.get(index);
		}

		@Override
		public int getCount() {
			return deviceList.size();
		}

		@Override
		public Object getItem(int index) {
			return deviceList.get(index);
		}

		@Override
		public long getItemId(int index) {
			// The index doubles as the id, so ids shift whenever setData reorders or removes
			// devices.
			return index;
		}

		class ViewHolder {
			TextView speakerName;
			TextView fwVersion;
			ImageView imgFwUpgrade;
		}

		@Override
		public View getView(int index, View view, ViewGroup viewParent) {
			ViewHolder viewHolder;
			if (view == null) {
				view = inflater.inflate(R.layout.speaker_firmware_item,
						viewParent, false);

				viewHolder = new ViewHolder();
				viewHolder.imgFwUpgrade = (ImageView) view
						.findViewById(R.id.imgFwUpgrade);
				viewHolder.speakerName = (TextView) view
						.findViewById(R.id.speakerName);
				viewHolder.fwVersion = (TextView) view
						.findViewById(R.id.speakerFirmware);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			// Captured as final so the listener set below acts on this binding's device. The
			// listener is replaced on every bind, so a recycled row never acts on its previous
			// device.
			final ArchtOneDevice device = deviceList.get(index);
			viewHolder.speakerName.setText(device.getName());
			viewHolder.fwVersion.setText(device.getSettings()
					.getFirewareString());
			viewHolder.imgFwUpgrade
					.setOnClickListener(new Button.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Devices below SUPPORTED_VERSION_NO open a PDF instead of upgrading.
							// If no app can view it a toast appears, and an IOException while
							// preparing the intent is only logged.
							if (device.getSettings().getFwVersion() < ArchtOneFwUpgradeInfo.SUPPORTED_VERSION_NO) {
								try {
									Intent i = ArchtOneFwUpgradeInfo
											.viewPdfIntent(FirmwareUpgradeActivity.this);
									startActivity(i);
								} catch (IOException ioe) {
									ioe.printStackTrace();
								} catch (ActivityNotFoundException e) {
									Toast.makeText(
											getApplicationContext(),
											FirmwareUpgradeActivity.this
													.getResources()
													.getText(R.string.toast_no_pdf),
											Toast.LENGTH_SHORT).show();
								}
							} else {
								// This branch is for supported devices, whose icon is enabled only
								// when FW_UPGRADE_INFO is set and newer than the device.
								String url = "";
								switch (device.getSettings().getFwType()) {
								case TYPE_1:
									url = ArchtOneFwUpgradeInfo.FW_UPGRADE_INFO
											.getUrl1();
									break;
								case TYPE_8:
									url = ArchtOneFwUpgradeInfo.FW_UPGRADE_INFO
											.getUrl8();
									break;
								}
								device.getSocket().sendCommand(
										CommandUtils.getPacket(
												ArchtOneCommand.INTERNET_UPGRADE, url));
								// Opens the progress screen right after sending, without waiting
								// for any reply from the device.
								startActivity(new Intent(
										FirmwareUpgradeActivity.this,
										FwUpgradingActivity.class));
							}
						}
					});
			
			// The icon and enabled state are set on every bind, because a recycled row still
			// carries the previous row's state.
			if (device.getSettings().getFwVersion() < ArchtOneFwUpgradeInfo.SUPPORTED_VERSION_NO) {
				viewHolder.imgFwUpgrade.setImageResource(R.mipmap.ic_pdf);
				viewHolder.imgFwUpgrade.setEnabled(true);
			} else {
				viewHolder.imgFwUpgrade
						.setImageResource(R.drawable.fw_upgade_icon_selector);
				// For example, with a latest version of 15, a device at 12 gets an enabled icon; a
				// device at 15, or any device before info is fetched, gets a disabled one.
				if (ArchtOneFwUpgradeInfo.FW_UPGRADE_INFO != null
						&& ArchtOneFwUpgradeInfo.FW_UPGRADE_INFO
								.getVersionNo() > device.getSettings()
								.getFwVersion()) {
					viewHolder.imgFwUpgrade.setEnabled(true);
				} else {
					viewHolder.imgFwUpgrade.setEnabled(false);
				}
			}

			return view;
		}
	}
}

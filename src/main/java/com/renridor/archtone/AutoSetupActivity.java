/*
 * Runs an automatic tuning pass for one speaker. For each of five tuning modes it tells the device
 * to switch, waits for the switch to be confirmed, measures microphone levels and nudges the
 * matching equaliser band up or down. A background thread in beginAutoTuning drives the sequence,
 * and tuningUpdateReceiver turns measuring on when a confirmation broadcast for this device
 * arrives. AudioRecorder posts each measurement to AutoSetupHandler on the main thread, which
 * calls autoSetupRecorded to adjust and send the band. When the pass ends or fails, a done message
 * shows a toast and closes the screen.
 */
package com.renridor.archtone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.renridor.archtone.ConstUtil.MsgID;
import com.renridor.archtone.data.ArchtOneCommand;
import com.renridor.archtone.data.ArchtOneDevice;
import com.renridor.archtone.data.ArchtOneDeviceDB;
import com.renridor.socketlib.CommandProtocol;
import com.renridor.socketlib.CommandUtils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

public class AutoSetupActivity extends BaseActivity {

	private static final String TAG = "AutoSetupActivity";
	/**
	 * Progress step in milliseconds, giving one step per second.
	 */
	public static final int AUTOSETUP_UPDATE_INTERVAL = 1000;
	/**
	 * Number of one-second steps in each band's period during which measuring stays on; the rest
	 * of the period runs with measuring off.
	 */
	public static final int AUTOSETUP_RECORD_VALID = 5;
	private static final int AUTOSETUP_TUNING_TIMES = 5;
	private static final int AUTOSETUP_SINGLE_DURATION = 10;
	/**
	 * How long a band waits for the speaker to confirm its tuning change before the run fails.
	 */
	private static final int AUTOSETUP_CONFIRM_TIMEOUT = 5000;
	/**
	 * Progress bar maximum: 5 bands × 10 steps = 50 steps, about 50 seconds.
	 */
	private static final int AUTOSETUP_MAX_DURATION = AUTOSETUP_TUNING_TIMES * AUTOSETUP_SINGLE_DURATION;

	/**
	 * Looked up from the DEVICE_KEY extra; it stays null when that extra is missing.
	 */
	private ArchtOneDevice device;
	private AudioRecorder recorder;
	private AutoSetupHandler handler;

	private ProgressBar progress;

	private Button btnBegin;
	private ImageView imgPuls;
	private AnimationDrawable anim;

	/**
	 * Stops a second pass from starting while one runs; it is set on the main thread and cleared
	 * by the tuning thread.
	 */
	private boolean isSetting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_setup);

		// Broadcasts reach the receiver on the main thread after onCreate returns, so recorder is
		// assigned by the time it is used there; the receiver is unregistered in onDestroy.
		registerReceiver(this.tuningUpdateReceiver, MainActivity.getTuningUpdateIntentFilter());
		
		this.handler = new AutoSetupHandler(this);
		this.isSetting = false;
		
		// The recorder posts measurements to handler, which passes them to autoSetupRecorded on
		// the main thread.
		this.recorder = new AudioRecorder(handler);

		this.imgPuls = (ImageView) findViewById(R.id.imageViewPuls);
		this.btnBegin = (Button) findViewById(R.id.btnBegin);
		this.progress = (ProgressBar) findViewById(R.id.progressBarAuto);
		this.progress.setVisibility(View.INVISIBLE);

		this.anim = (AnimationDrawable) imgPuls.getDrawable();

		this.btnBegin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				beginAutoTuning();
			}
		});

		String dkey = getIntent().getStringExtra("DEVICE_KEY");
		if (dkey != null) {
			this.device = ArchtOneDeviceDB.get(dkey);
		}
	}

	/**
	 * Ignores taps while a pass is running. The progress bar is prepared here, and all waiting
	 * happens on a new thread, so the main thread stays free to deliver broadcasts and measurement
	 * messages.
	 */
	private void beginAutoTuning() {
		if (!this.isSetting) {
			this.isSetting = true;
			this.anim.start();
			this.progress.setMax(AUTOSETUP_MAX_DURATION);
			this.progress.setProgress(0);
			this.progress.setVisibility(View.VISIBLE);

			new Thread(new Runnable() {
				@Override
				public void run() {
					// Retries every 200 ms until start() returns true, or until the screen is closed.
					while(!recorder.start()) {
						if (isDestroyed()) {
							return;
						}
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					int prog = 0;
					boolean optimised = false;
					try {
						// Band value i - 1 (0 to 4) tags the measurements, and tuning mode i (1 to
						// 5) is sent to the device; for example, i = 3 records with band value 2
						// and sends mode 3.
						for (int i = 1; i <= AUTOSETUP_TUNING_TIMES; i++) {
							recorder.setRecordingEqVal((byte) (i - 1));
							byte mode = (byte) i;
							device.getSocket().sendCommand(
									CommandUtils.getPacket(ArchtOneCommand.SET_TUNING, mode));
							// Waits until tuningUpdateReceiver turns recording on after the device
							// confirms the tuning change; the run fails when no confirmation comes
							// in time or the screen is closed.
							int waited = 0;
							// Polls every 200 ms; after 25 polls waited reaches 5000 and the pass
							// is abandoned through the catch below.
							while(!recorder.isRecording()) {
								if (isDestroyed() || waited >= AUTOSETUP_CONFIRM_TIMEOUT) {
									throw new IllegalStateException("tuning " + mode + " not confirmed");
								}
								waited += 200;
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							// advance the progress once per second; stop recording after the valid period
							for (int j = 0; j < AUTOSETUP_SINGLE_DURATION; j++) {
								if (j == AUTOSETUP_RECORD_VALID) {
									recorder.setRecording(false);
								}
								prog += 1;
								progress.setProgress(prog);
								try {
									Thread.sleep(AUTOSETUP_UPDATE_INTERVAL);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						optimised = true;
					} catch (Throwable t) {
						Log.e(TAG, "auto setup failed", t);
					}
					// Cleanup runs after both success and failure, so the recorder's worker ends
					// and the done message is sent either way.
					recorder.stop();
					isSetting = false;
					anim.stop();
					// AUDIO_RECORDED_DONE tells the handler the run is over, which shows the toast
					// and finishes the activity; arg1 is 1 when every band was tuned.
					Message msg = handler.obtainMessage(MsgID.AUDIO_RECORDED_DONE, optimised ? 1 : 0, 0);
					msg.sendToTarget();
				}
				
			}).start();
		}
	}
	
	/**
	 * Stopping the recorder ends its worker; the tuning thread sees isDestroyed and gives up at
	 * its next confirmation wait.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.recorder.stop();
		unregisterReceiver(this.tuningUpdateReceiver);
	}

	@Override
	protected void customActionBar() {
		super.customActionBar();

		actionRight.setVisibility(View.INVISIBLE);
		actionTitle.setText(R.string.title_activity_auto_setup);

		actionLeft.setText(R.string.menu_back);
		actionLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_auto_setup, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reached through AUDIO_RECORDED_DONE on the main thread; finish() closes the screen whether
	 * or not the pass succeeded.
	 */
	private void autoSetupDone(boolean optimised) {
		Toast.makeText(getApplicationContext(), optimised ? R.string.toast_optimised : R.string.toast_optimise_failed,
				Toast.LENGTH_SHORT).show();
		finish();
	}

	/**
	 * Called once per measurement. BigDecimal.valueOf throws NumberFormatException for an infinite
	 * or NaN value, such as a silent buffer produces, and that measurement is skipped.
	 */
	private void autoSetupRecorded(byte eqval, double average, double peakVol) {
		BigDecimal avgVal;
		BigDecimal peakVal;
		try {
			avgVal = BigDecimal.valueOf(average);
			peakVal = BigDecimal.valueOf(peakVol);
		} catch (NumberFormatException ne) {
			Log.e(TAG, ne.getMessage());
			return;
		}
		// adjusted is +1 when the average is below 55 dB, otherwise -1 when the peak is above 85
		// dB, else 0. For example, an average of 50 with a peak of 90 gives +1, because the low
		// check is tested first.
		int adjusted = 0;
		// low volume, increase
		if (avgVal.compareTo(BigDecimal.valueOf(AudioRecorder.DB_LOWER)) == -1) {
			adjusted++;
		} else if (peakVal.compareTo(BigDecimal.valueOf(AudioRecorder.DB_UPPER)) == 1) {
			// high peak
			adjusted--;
		}

		Log.d(TAG, "autoSetupRecorded: " + eqval + ", " + adjusted);
		// Each nonzero result moves the band's stored setting by one and sends the new value,
		// converted with EQ_OFFSET, as a SET_EQ packet of band id and value. Every measurement in
		// a period steps the same band again.
		if (adjusted != 0) {
			int protVal;
			switch (eqval) {
			case ArchtOneCommand.EQ_60:
				// frequency 60
				device.getSettings().setEq60(device.getSettings().getEq60() + adjusted);
				protVal = CommandProtocol.getSeekProtocolVal(device.getSettings().getEq60(), ArchtOneCommand.EQ_OFFSET);
				device.getSocket().sendCommand(
						CommandUtils.getPacket(ArchtOneCommand.SET_EQ, new byte[] {ArchtOneCommand.EQ_60, (byte) protVal}));
				break;
			case ArchtOneCommand.EQ_120:
				// frequency 120
				device.getSettings().setEq120(device.getSettings().getEq120() + adjusted);
				protVal = CommandProtocol.getSeekProtocolVal(device.getSettings().getEq120(), ArchtOneCommand.EQ_OFFSET);
				device.getSocket().sendCommand(
						CommandUtils.getPacket(ArchtOneCommand.SET_EQ, new byte[] {ArchtOneCommand.EQ_120, (byte) protVal}));
				break;
			case ArchtOneCommand.EQ_1K:
				// frequency 1000
				device.getSettings().setEq1k(device.getSettings().getEq1k() + adjusted);
				protVal = CommandProtocol.getSeekProtocolVal(device.getSettings().getEq1k(), ArchtOneCommand.EQ_OFFSET);
				device.getSocket().sendCommand(
						CommandUtils.getPacket(ArchtOneCommand.SET_EQ, new byte[] {ArchtOneCommand.EQ_1K, (byte) protVal}));
				break;
			case ArchtOneCommand.EQ_2DOT5K:
				// frequency 2.5k
				device.getSettings().setEq2dot5k(device.getSettings().getEq2dot5k() + adjusted);
				protVal = CommandProtocol.getSeekProtocolVal(device.getSettings().getEq2dot5k(), ArchtOneCommand.EQ_OFFSET);
				device.getSocket().sendCommand(
						CommandUtils.getPacket(ArchtOneCommand.SET_EQ, new byte[] {ArchtOneCommand.EQ_2DOT5K, (byte) protVal}));
				break;
			case ArchtOneCommand.EQ_8K:
				// frequency 8k
				device.getSettings().setEq8k(device.getSettings().getEq8k() + adjusted);
				protVal = CommandProtocol.getSeekProtocolVal(device.getSettings().getEq8k(), ArchtOneCommand.EQ_OFFSET);
				device.getSocket().sendCommand(
						CommandUtils.getPacket(ArchtOneCommand.SET_EQ, new byte[] {ArchtOneCommand.EQ_8K, (byte) protVal}));
				break;
			// A band value that matches no case changes nothing.
			default: 
					break;
			}
		}
	}

	/**
	 * Static, holding the activity through a weak reference, so queued messages do not keep a
	 * closed activity alive; messages that arrive after it is collected are dropped.
	 */
	static class AutoSetupHandler extends Handler {
		WeakReference<AutoSetupActivity> mActivity;

		AutoSetupHandler(AutoSetupActivity activity) {
			mActivity = new WeakReference<AutoSetupActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AutoSetupActivity theActivity = mActivity.get();
			if(theActivity != null) {
				switch (msg.what) {
				case MsgID.AUDIO_RECORDED:
					Bundle resBun = msg.getData();
					byte eqval = resBun.getByte(AudioRecorder.RECORDED_EQ_VAL);
					double average = resBun.getDouble(AudioRecorder.RECORDED_AVERAGE);
					double peakVol = resBun.getDouble(AudioRecorder.RECORDED_PEAK);
					theActivity.autoSetupRecorded(eqval, average, peakVol);
					break;
				case MsgID.AUDIO_RECORDED_DONE:
					theActivity.autoSetupDone(msg.arg1 == 1);
					break;
				default: break;
				}
			}
		}
	}
	
	/**
	 * Turns measuring on only for a tuning update about this screen's device; the tuning thread
	 * waits for this before each band's measuring period.
	 */
	private final BroadcastReceiver tuningUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (MainActivity.ACTION_TUNING_SETTINGS_UPDATE.equals(action)) {
				String key = intent.getStringExtra(MainActivity.BUNDLE_DEVICE_KEY);
				if (device != null && device.getKey().equals(key)) {
					recorder.setRecording(true);
				}
			}

		}
	};
}

/*
 * Lets the user pick a Wi-Fi network from a scan and hands it back to the activity that started
 * this one. onCreate builds the views, hides the list and starts a WifiUtils scan. WifiUtils
 * reports back through ChooseWifiHandler, which runs recvScanDone or recvScanNone on the activity.
 * recvScanDone copies the scan results into WifiListAdapter and shows the list. Tapping a row puts
 * the chosen ScanResult into the result intent and finishes.
 */
package com.renridor.archtone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.renridor.socketlib.WifiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ChooseWiFiActivity extends Activity {
	/**
	 * Extra key under which the chosen ScanResult is returned; callers read it from the result
	 * intent with this same key.
	 */
	public final static String BUNDLE_KEY_NETWORK = "BUNDLE_KEY_NETWORK";

	/**
	 * RESULT_CODE is the value 7, not RESULT_OK, so a caller must compare the result code against
	 * this constant to see that a network was picked.
	 */
	public final static int REQUEST_CODE = 7;
	public final static int RESULT_CODE = 7;
	
	private WifiUtils mWifiUtils;
	private ChooseWifiHandler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_list_wifi);

        // The handler must exist before WifiUtils is built, because WifiUtils takes it and posts
        // its scan messages to it.
        mHandler = new ChooseWifiHandler(this);
        mWifiUtils = new WifiUtils(this, mHandler);

        mTxtTitle = (TextView) findViewById(R.id.txtDialogTitle);
        mTxtTitle.setText(R.string.wifi_choose_wifi);
        mTxtTitle.setVisibility(View.VISIBLE);

        mTxtScanning = (TextView) findViewById(R.id.txtDialogScan);
        mTxtScanning.setText(R.string.wifi_scan_ssid);
        mTxtScanning.setVisibility(View.VISIBLE);

        mWifiAdapter = new WifiListAdapter(this);

        mListWifi = (ListView) findViewById(R.id.listItems);
        // Stays invisible until recvScanDone has results to show; until then the scanning text is
        // the only feedback.
        mListWifi.setVisibility(View.INVISIBLE);
        mListWifi.setAdapter(mWifiAdapter);
        mListWifi.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ScanResult network = mWifiAdapter.getNetwork(position);
                if (network != null) {
                    // Reuses the launching intent as the result intent, so any extras the caller
                    // supplied come back along with the network.
                    Intent intent = getIntent();
                    intent.putExtra(BUNDLE_KEY_NETWORK, network);
                    setResult(RESULT_CODE, intent);
                }

                // Finishes after every tap, returning to the caller with whatever result setResult
                // recorded.
                ChooseWiFiActivity.this.finish();
            }
        });

        // The scan outcome does not come back from this call; it arrives later as a message to
        // mHandler.
        mWifiUtils.scan();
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

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mWifiUtils.cleanUp();
    }

    // /////////////////////////////////////////////////////////////////////////////
	// UI
	// /////////////////////////////////////////////////////////////////////////////
	private TextView mTxtTitle;
	private TextView mTxtScanning;

	private ListView mListWifi;
	private WifiListAdapter mWifiAdapter;

    // /////////////////////////////////////////////////////////////////////////////
	// Handler
	// /////////////////////////////////////////////////////////////////////////////
	static class ChooseWifiHandler extends Handler {
		/**
		 * Holds the activity weakly, so a queued scan message does not keep a finished activity
		 * reachable; a message that arrives after the activity is collected is dropped.
		 */
		WeakReference<ChooseWiFiActivity> mActivity;

		ChooseWifiHandler(ChooseWiFiActivity activity) {
			mActivity = new WeakReference<ChooseWiFiActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ChooseWiFiActivity act = mActivity.get();
			if (act != null) {
				// Scan result messages sent by WifiUtils
				switch (msg.what) {
				case WifiUtils.MsgID.SSID_SCAN_DONE:
					act.recvScanDone();
					break;

				case WifiUtils.MsgID.SSID_FOUND_NONE:
					act.recvScanNone();
					break;

				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Only changes the scanning text; the list stays hidden, so the user sees the "none" message
	 * and an empty screen.
	 */
	private void recvScanNone() {
		mTxtScanning.setText(R.string.wifi_scan_none);
	}
	
	private void recvScanDone() {
		mTxtScanning.setVisibility(View.INVISIBLE);
		// setData clears the adapter's own list and then adds the references from the scan
		// results, so old rows never mix with new ones.
		mWifiAdapter.setData(mWifiUtils.getScanResults());
		mWifiAdapter.notifyDataSetChanged();
		mListWifi.setVisibility(View.VISIBLE);
	}

    class WifiListAdapter extends BaseAdapter {
        /**
         * Owned by the adapter and changed in place by setData, so getCount and getView always
         * read the same list object.
         */
        private List<ScanResult> data;
        private LayoutInflater inflater;

        public WifiListAdapter(Context context) {
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            data = new ArrayList<ScanResult>();
        }

        public void setData(List<ScanResult> data) {
            this.data.clear();
            this.data.addAll(data);
        }
        
        public ScanResult getNetwork(int position) {
        	// A position outside the list throws IndexOutOfBoundsException instead of returning
        	// null.
        	return data.get(position);
        }
        
        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids are not stable across setData calls.
            return position;
        }

        class ViewHolder {
            ImageView icon;
            TextView name;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Inflates and looks up child views only for a new row; a recycled row gets its holder
            // back from the view tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.wifi_list_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.itemIcon);
                viewHolder.name = (TextView) convertView.findViewById(R.id.itemName);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Every row shows the same icon; only the SSID text changes from row to row.
            viewHolder.icon.setImageResource(R.mipmap.ic_wifi_ssid);

            ScanResult network = data.get(position);
            viewHolder.name.setText(network.SSID);

            return convertView;
        }
    }
}

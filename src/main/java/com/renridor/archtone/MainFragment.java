/*
 * Shows the main screen as a swipeable pager of speaker pages supplied by MainActivity, with a row
 * of navigation dots and controls for the device on the visible page. updateViewPager rebuilds the
 * pages and dots from the activity's list on every resume and returns to the page of the
 * previously selected device. setCurrentView keeps currentView, currentDevice and the controls'
 * visibility in step with the selected page. The volume slider and source selection send packets
 * over the device's socket and store the value in its settings, while the recv methods redraw
 * icons and the slider from settings already updated elsewhere.
 */
package com.renridor.archtone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renridor.archtone.data.ArchtOneCommand;
import com.renridor.archtone.data.ArchtOneDevice;
import com.renridor.socketlib.CommandUtils;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends Fragment {
    private ViewPager viewPager;
    private LinearLayout naviLayout;
    private List<MyPageView> myViews;
    private MyPageView currentView;
    private ArchtOneDevice currentDevice;
    private ImageButton btnOptimize;
    private ImageButton btnSettings;
    private TextView txtInstall;
    private SeekBar seekVolume;
    /**
     * Set only in onAttach and only when the host is a MainActivity; updateViewPager reads the
     * page list through it.
     */
    private MainActivity attachActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            attachActivity = (MainActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        naviLayout = (LinearLayout) v.findViewById(R.id.layout_navigation);
        viewPager = (ViewPager) v.findViewById(R.id.viewPager);
        btnOptimize = (ImageButton) v.findViewById(R.id.btnOptimize);
        btnSettings = (ImageButton) v.findViewById(R.id.btnSettings);
        txtInstall = (TextView) v.findViewById(R.id.install_button);
        seekVolume = (SeekBar) v.findViewById(R.id.seek_volume);
        // The slider range is 0 to MAX_VOLUME, so every progress value can be sent directly as the
        // volume.
        seekVolume.setMax(ArchtOneCommand.MAX_VOLUME);
        viewPager.addOnPageChangeListener(pageChangeListener);
        btnOptimize.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both setup buttons do nothing on a page without a device; the device key is
                // passed so the started activity can identify which speaker to configure.
                if (currentDevice != null) {
                    Intent intent = new Intent(getActivity(), AutoSetupActivity.class);
                    intent.putExtra("DEVICE_KEY", currentDevice.getKey());
                    startActivity(intent);
                }
            }
        });
        btnSettings.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentDevice != null) {
                    Intent intent = new Intent(getActivity(), ManualSetupActivity.class);
                    intent.putExtra("DEVICE_KEY", currentDevice.getKey());
                    startActivity(intent);
                }
            }
        });
        txtInstall.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), InstallArchtOneActivity.class);
                startActivity(intent);
            }
        });
        seekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress calls from setCurrentView and recvVolume also reach this listener
                // with fromUser false, so this return keeps them from echoing a volume command
                // back to the device.
                if (fromUser == false) return;
                if (currentDevice != null) {
                    // Progress is cast to a byte for the packet payload and then also stored in
                    // settings, so a later page switch restores the same slider position.
                    currentDevice.getSocket().sendCommand(CommandUtils.getPacket(ArchtOneCommand.SET_VOLUME, (byte) progress));
                    currentDevice.getSettings().setVolume(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        return  v;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateViewPager();
    }

    public void updateViewPager() {
        // Defaults to the first page when no device was selected or its key is no longer in the
        // list.
        int currentViewIndex = 0;
        myViews = attachActivity.getListViews();
        naviLayout.removeAllViews();
        // The dots are cleared along with the layout so imgDots index i always matches page i.
        imgDots.clear();
        for (int i = 0; i < myViews.size(); i ++) {
            // Matching is by device key, not by object, so a rebuilt list with new MyPageView
            // objects still returns to the same speaker.
            if (currentDevice != null && myViews.get(i).getDevice() != null
                    && currentDevice.getKey().equals(myViews.get(i).getDevice().getKey())) {
                currentViewIndex = i;
            }
            ImageView dot = new ImageView(getActivity());
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            int padding = (int) getResources().getDimension(R.dimen.navigation_dot_padding);
            int dotSize = (int) getResources().getDimension(R.dimen.navigation_dot);
            lp.height = dotSize; lp.width = dotSize;
            dot.setPadding(padding, padding, padding, padding);
            dot.setLayoutParams(lp);
            if (i == 0) dot.setImageResource(R.drawable.dot);
            else dot.setImageResource(R.drawable.dot_grey);
            naviLayout.addView(dot);
            imgDots.add(dot); //暂存一份用于在事件中做索引
        }
        // The list must hold at least one page, as get(0) is reached even when nothing matched.
        setCurrentView(myViews.get(currentViewIndex));
        MyPageAdapter adapter = new MyPageAdapter();
        adapter.setListViews(myViews);
        viewPager.setAdapter(adapter);
        // setAdapter resets the pager to its first item, so the saved index is applied only
        // afterwards.
        viewPager.setCurrentItem(currentViewIndex);
    }

    /**
     * Pages without a device show only the install link; pages with one show the settings,
     * optimize and volume controls, with the slider loaded from stored settings.
     */
    private void setCurrentView(MyPageView currentView) {
        this.currentView = currentView;
        this.currentDevice = currentView.getDevice();
        if (currentDevice == null) {
            btnSettings.setVisibility(View.INVISIBLE);
            btnOptimize.setVisibility(View.INVISIBLE);
            seekVolume.setVisibility(View.INVISIBLE);
            txtInstall.setVisibility(View.VISIBLE);
        }
        else {
            btnSettings.setVisibility(View.VISIBLE);
            btnOptimize.setVisibility(View.VISIBLE);
            seekVolume.setVisibility(View.VISIBLE);
            seekVolume.setProgress(currentDevice.getSettings().getVolume());
            txtInstall.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * position indexes the parallel SOURCE_ICON and SOURCE_VALUE arrays, so entry 2 sends
     * SOURCE_VALUE[2] and shows SOURCE_ICON[2]; with no current device the call does nothing.
     */
    public void setCurrentDeviceSource(int position) {
        if (currentDevice != null) {
            int img = ArchtOneCommand.SOURCE_ICON[position]; byte value = ArchtOneCommand.SOURCE_VALUE[position];
            currentDevice.getSettings().setSource(value);
            currentDevice.getSocket().sendCommand(CommandUtils.getPacket(ArchtOneCommand.SET_SOURCE, value));
            currentView.getSource().setBackgroundResource(img);
        }
    }

    /**
     * Redraws the source icon on every page that has a device, reading each value from the
     * device's stored settings.
     */
    public void recvSource(String key) {
        int img;
        if (myViews != null) for (final MyPageView item : myViews) {
            if (item.getDevice() != null) {
                // 设备音源值映射到 SOURCE_ICON 中的图标索引
                switch (item.getDevice().getSettings().getSource()) {
                    case ArchtOneCommand.SOURCE_AUX:
                        img = ArchtOneCommand.SOURCE_ICON[ArchtOneCommand.SOURCE_AUX_INDEX];
                        break;
                    // AirPlay has no icon of its own and shares the Wi-Fi icon, as does any
                    // unknown value through the default branch.
                    case ArchtOneCommand.SOURCE_AIRPLAY:
                        img = ArchtOneCommand.SOURCE_ICON[ArchtOneCommand.SOURCE_WIFI_INDEX];
                        break;
                    case ArchtOneCommand.SOURCE_USB:
                        img = ArchtOneCommand.SOURCE_ICON[ArchtOneCommand.SOURCE_USB_INDEX];
                        break;
                    case ArchtOneCommand.SOURCE_BLUETOOTH:
                        img = ArchtOneCommand.SOURCE_ICON[ArchtOneCommand.SOURCE_BLUETOOTH_INDEX];
                        break;
                    case ArchtOneCommand.SOURCE_WIFI:
                    default:
                        img = ArchtOneCommand.SOURCE_ICON[ArchtOneCommand.SOURCE_WIFI_INDEX];
                }
                // The loop reassigns img on each pass, so a final copy is taken for the anonymous
                // Runnable; new Handler() binds to the calling thread's Looper and the change runs
                // later on that thread.
                final int iconRes = img;
                (new Handler()).post(new Runnable() {
                    @Override
                    public void run() {
                        item.getSource().setBackgroundResource(iconRes);
                    }
                });
            }
        }
    }

    public void recvVolume(String key) {
        // Only the slider of the currently shown device is refreshed, and only when the reported
        // key matches it.
        if (currentDevice != null && currentDevice.getKey().equals(key)) seekVolume.setProgress(currentDevice.getSettings().getVolume());
    }

    /**
     * Like recvSource, this walks every page with a device and posts the icon change through a new
     * Handler.
     */
    public void recvStandbyMode(String key) {
        int img;
        if (myViews != null) for (final MyPageView item : myViews) {
            if (item.getDevice() != null) {
                // Standby shows the grey speaker; power on, 0 and any other value show the normal
                // one.
                switch (item.getDevice().getSettings().getStandbyMode()) {
                    case ArchtOneCommand.MODE_STANDBY_ON:
                        img = R.mipmap.speaker_gray;
                        break;
                    case ArchtOneCommand.MODE_POWER_ON:
                        img = R.mipmap.speaker;
                        break;
                    case 0:
                    default:
                        img = R.mipmap.speaker;
                }
                final int iconRes = img;
                (new Handler()).post(new Runnable() {
                    @Override
                    public void run() {
                        item.getImgView().setImageResource(iconRes);
                    }
                });
            }
        }
    }

    // 指引页面更改事件监听器
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        // Fired once a new page settles, whether from a swipe or from setCurrentItem in
        // updateViewPager.
        @Override
        public void onPageSelected(int position) {
            // 选中页对应的导航圆点高亮，其余置灰
            for(int i = 0; i < imgDots.size(); i++){
                if (position == i) imgDots.get(i).setImageResource(R.drawable.dot);
                else imgDots.get(i).setImageResource(R.drawable.dot_grey);
            }
            // Switching pages also switches which device the buttons and slider control.
            setCurrentView(myViews.get(position));
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Serves a fixed list of ready-made page views rather than inflating pages on demand.
     */
    class MyPageAdapter extends PagerAdapter {
        private List<MyPageView> listViews = new ArrayList<>();

        public MyPageAdapter() {}

        public void setListViews(List<MyPageView> listViews) {
            // The adapter keeps its own copy of the list, so its count only changes through this
            // method.
            this.listViews.clear();
            this.listViews.addAll(listViews);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The modulo maps the position into the current list size, e.g. with 3 pages position
            // 4 removes page 1; with an empty list it would divide by zero.
            container.removeView(listViews.get(position % getCount()).getView());
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(listViews.get(position).getView());
            // The page view itself serves as the key object that isViewFromObject compares by
            // identity.
            return listViews.get(position).getView();
        }

        @Override
        public int getCount() {
            return listViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Created with the fragment, so it already exists when updateViewPager first clears it; it is
     * filled in page order.
     */
    private List<ImageView> imgDots = new ArrayList<>();//底部导航栏图片数组
}

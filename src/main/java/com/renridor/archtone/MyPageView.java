/*
 * Wraps one inflated page view for a speaker. The constructor finds the name label, the source
 * button and the device image once, and the getters hand them to callers that wire them up.
 */
package com.renridor.archtone;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renridor.archtone.data.ArchtOneDevice;

public class MyPageView {

    private View view;
    private ArchtOneDevice device;
    private TextView title;
    private ImageButton source;
    private ImageView imgView;

    public MyPageView(View view, ArchtOneDevice device) {
        this.view = view;
        this.device = device;

        // title
        title = (TextView) view.findViewById(R.id.textName);
        // The name is filled in only when a device is given; with null, the label keeps its layout
        // text.
        if (device != null) {
            title.setText(device.getName());
        }

        // source
        source = (ImageButton) view.findViewById(R.id.btnSource);

        // device image
        imgView = (ImageView) view.findViewById(R.id.imageView);
    }

    public View getView() {
        return view;
    }

    public ArchtOneDevice getDevice() {
        return device;
    }

    public ImageButton getSource() {
        return source;
    }

    public ImageView getImgView() {
        return imgView;
    }
}

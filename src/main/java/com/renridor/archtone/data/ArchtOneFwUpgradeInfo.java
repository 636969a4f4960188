/*
 * Holds one firmware release's version text, two download links and a numeric version. It also has
 * a static helper that copies a bundled PDF manual to public storage and builds an intent to open
 * it. FW_UPGRADE_INFO is a shared slot that stays null until some caller stores an instance.
 */
package com.renridor.archtone.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.renridor.archtone.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ArchtOneFwUpgradeInfo {
    private static final String TAG = ArchtOneFwUpgradeInfo.class.getSimpleName();

    private static final String FW_UPGRADE_NAME = "archt_fw_upgrade_manual.pdf";

    public static ArchtOneFwUpgradeInfo FW_UPGRADE_INFO = null;
    public static int SUPPORTED_VERSION_NO = 111;
    /**
     * Where FirmwareUpgradeActivity fetches the firmware config (see JsonUtil).
     */
    public static String FW_CONFIG_URL = "http://updates.example/firmware/FirmwareUpdateConfig.txt";

    private String versionString;
    private String url1;
    private String url8;
    private int versionNo;

    public String getVersionString() {
        return versionString;
    }

    public String getUrl1() {
        return url1;
    }

    public String getUrl8() {
        return url8;
    }

    public int getVersionNo() {
        return versionNo;
    }

    /**
     * versionNo is the second dot-separated part of the version, so "1.111.2" gives 111. A version
     * with no dot, a non-numeric part or a null string leaves it at 0, since any failure is
     * swallowed.
     */
    public ArchtOneFwUpgradeInfo(String version, String url1, String url8) {
        this.versionString = version;
        this.url1 = url1;
        this.url8 = url8;
        versionNo = 0;
        try {
            versionNo = Integer.valueOf(version.split("\\.")[1]);
        } catch (Throwable e) {
        }
    }

    /**
     * Copies the manual into the Downloads folder only when no file of that name exists, so an
     * existing file is reused as it is. The intent carries FLAG_ACTIVITY_NEW_TASK so it can be
     * started from a non-activity context, and any IOException from the copy reaches the caller.
     */
    public static Intent viewPdfIntent(Context context) throws IOException {
        File path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        Log.d(TAG, "pdf path: " + path);
        if (!path.exists()) {
            path.mkdirs();
        }
        File file = new File(path, FW_UPGRADE_NAME);
        file.deleteOnExit();

        if (!file.exists()) {
            file.createNewFile();
            try (InputStream is = context.getResources().openRawResource(R.raw.archt_fw_upgrade_manual);
                 FileOutputStream fos = new FileOutputStream(file)) {
                // Reads the whole resource, sized by available().
                byte[] buff = new byte[is.available()];
                new DataInputStream(is).readFully(buff);

                fos.write(buff);
                fos.flush();
            } catch (IOException e) {
                // A partial copy would pass for the manual on the next call.
                file.delete();
                throw e;
            }
        }

        Uri uri = Uri.fromFile(file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "application/pdf");

        return intent;
    }
}

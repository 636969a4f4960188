/*
 * Collects the constants for talking to the device: setting values, two-byte command codes, the
 * TCP port, and parallel source tables that map a list position to its device byte, label and
 * icons. Interface fields are implicitly public static final, so every class that implements or
 * imports this interface shares one copy. The nested Protocol class turns Wi-Fi security and
 * cipher strings into the bytes that the Wi-Fi setting values use.
 */
package com.renridor.archtone.data;

import com.renridor.archtone.R;

public interface ArchtOneCommand {
    byte MODE_POWER_ON = 1;
    byte MODE_STANDBY_ON = 2;

    byte SOURCE_WIFI = 3;
    byte SOURCE_BLUETOOTH = 4;
    byte SOURCE_USB = 2;
    byte SOURCE_AUX = 0;
    byte SOURCE_AIRPLAY = 1;
    byte SOURCE_DLNA = 3;
    byte SOURCE_SPOTIFY = 5;

    /**
     * These are the ends of the volume range, 0 to 32; nothing here clamps a value, so callers
     * must keep volume between them.
     */
    int MAX_VOLUME = 32;
    int MIN_VOLUME = 0;

    byte SOUND_CHANNEL_LR = 0;
    byte SOUND_CHANNEL_RIGHT = 1;
    byte SOUND_CHANNEL_LEFT = 2;

    byte LED_OFF = 0;
    byte LED_ON = 1;

    byte SECURITY_NONE = 0;
    byte SECURITY_WEP = 1;
    byte SECURITY_WPA = 2;
    byte SECURITY_WPA2 = 3;

    byte CIPHER_TKIP = 0;
    byte CIPHER_AES = 1;

    byte TUNING_01 = 1;
    byte TUNING_02 = 2;
    byte TUNING_03 = 3;
    byte TUNING_04 = 4;
    byte TUNING_05 = 5;
    byte TUNING_06 = 6;
    byte TUNING_07 = 7;

    byte DSP_OFF = 0;
    byte DSP_ON = 1;

    /**
     * Band indices run 0 to 4, lowest band first, and EQ_NUMS is the band count; this is the same
     * order PresetEQ uses for its dB_ columns.
     */
    byte EQ_60 = 0;
    byte EQ_120 = 1;
    byte EQ_1K = 2;
    byte EQ_2DOT5K = 3;
    byte EQ_8K = 4;
    int EQ_NUMS = 5;

    int EQ_OFFSET = 100;

    int TCP_PORT = 53011;

    String MODEL_NAME = "Archt One";

    /**
     * Each command is a two-byte code, and a setting's GET and SET codes share the first byte.
     * These arrays are mutable and shared by every user, so they must never be written into.
     */
    byte[] RESTART = new byte[] {(byte) 0x00, (byte) 0x00};
    byte[] GET_VERSION = new byte[] {(byte) 0x00, 0x04};
    byte[] GET_DEVICE_NAME = new byte[] {(byte) 0x02, (byte) 0x00};
    byte[] SET_DEVICE_NAME = new byte[] {(byte) 0x02, (byte) 0x01};

    byte[] SET_WIFI_SSID = new byte[] {(byte) 0x03, (byte) 0x01};
    byte[] SET_WIFI_SECURITY = new byte[] {(byte) 0x03, (byte) 0x02};
    byte[] SET_WIFI_CIPHER = new byte[] {(byte) 0x03, (byte) 0x03};
    byte[] SET_WIFI_PASSWORD = new byte[] {(byte) 0x03, (byte) 0x04};
    byte[] SET_WIFI_APPLY = new byte[] {(byte) 0x03, (byte) 0x07};

    byte[] GET_BASS_FREQ = new byte[] {(byte) 0x04, (byte) 0x00};
    byte[] SET_BASS_FREQ = new byte[] {(byte) 0x04, (byte) 0x01};

    byte[] GET_BASS_GAIN = new byte[] {(byte) 0x04, (byte) 0x02};
    byte[] SET_BASS_GAIN = new byte[] {(byte) 0x04, (byte) 0x03};

    byte[] GET_TREB_FREQ = new byte[] {(byte) 0x04, (byte) 0x04};
    byte[] SET_TREB_FREQ = new byte[] {(byte) 0x04, (byte) 0x05};

    byte[] GET_TREB_GAIN = new byte[] {(byte) 0x04, (byte) 0x06};
    byte[] SET_TREB_GAIN = new byte[] {(byte) 0x04, (byte) 0x07};

    byte[] GET_MIDD_FREQ = new byte[] {(byte) 0x04, (byte) 0x08};
    byte[] SET_MIDD_FREQ = new byte[] {(byte) 0x04, (byte) 0x09};

    byte[] GET_MIDD_GAIN = new byte[] {(byte) 0x04, (byte) 0x0c};
    byte[] SET_MIDD_GAIN = new byte[] {(byte) 0x04, (byte) 0x0d};

    byte[] GET_WHA_STATUS = new byte[] {(byte) 0x05, (byte) 0x02};
    byte[] SET_WHA_STATUS = new byte[] {(byte) 0x05, (byte) 0x03};

    byte[] GET_VOLUME = new byte[] {(byte) 0x05, (byte) 0x04};
    byte[] SET_VOLUME = new byte[] {(byte) 0x05, (byte) 0x05};

    byte[] GET_SOURCE = new byte[] {(byte) 0x05, (byte) 0x06};
    byte[] SET_SOURCE = new byte[] {(byte) 0x05, (byte) 0x07};

    byte[] GET_EQ = new byte[] {(byte) 0x05, (byte) 0x0c};
    byte[] SET_EQ = new byte[] {(byte) 0x05, (byte) 0x0d};

    byte[] GET_DSP_STATUS = new byte[] {(byte) 0x05, (byte) 0x0e};
    byte[] SET_DSP_STATUS = new byte[] {(byte) 0x05, (byte) 0x0f};

    byte[] GET_SOUND_CHANNEL = new byte[] {(byte) 0x05, (byte) 0x10};
    byte[] SET_SOUND_CHANNEL = new byte[] {(byte) 0x05, (byte) 0x11};

    byte[] SET_SAVE_SETTINGS = new byte[] {(byte) 0x05, (byte) 0x13};

    /**
     * In this pair SET has the lower second byte (0x15) and GET the higher (0x16), unlike the
     * pairs above; the LED and standby pairs below follow the same order.
     */
    byte[] SET_EQ_ALL = new byte[] {(byte) 0x05, (byte) 0x15};
    byte[] GET_EQ_ALL = new byte[] {(byte) 0x05, (byte) 0x16};

    byte[] SET_LED_MODE = new byte[] {(byte) 0x05, (byte) 0x17};
    byte[] GET_LED_MODE = new byte[] {(byte) 0x05, (byte) 0x18};

    byte[] SET_STANDBY_MODE = new byte[] {(byte) 0x05, (byte) 0x19};
    byte[] GET_STANDBY_MODE = new byte[] {(byte) 0x05, (byte) 0x1a};

    byte[] INTERNET_UPGRADE = new byte[] {(byte) 0x06, (byte) 0x00};

    byte[] SET_TUNING = new byte[] {(byte) 0x06, (byte) 0x07};

    /**
     * SOURCE_VALUE, SOURCE_NAME and both icon arrays are parallel and indexed by the
     * SOURCE_*_INDEX constants below. For example, index 1 gives byte 0x04 (SOURCE_BLUETOOTH), the
     * label "Bluetooth" and the bluetooth icons, so all four arrays must keep the same order and
     * length.
     */
    byte[] SOURCE_VALUE = {0x03, 0x04, 0x02, 0x00};// wifi->bt->usb->aux
    String[] SOURCE_NAME = new String[] {"WiFi", "Bluetooth", "USB", "AUX"};
    int[] SOURCE_ICON_DIALOG = new int[] {R.mipmap.ic_wifi, R.mipmap.ic_bluetooth, R.mipmap.ic_usb, R.mipmap.ic_auxin};
    int[] SOURCE_ICON = new int[] {R.mipmap.wifi, R.mipmap.bluetooth, R.mipmap.usb, R.mipmap.auxin};
    int SOURCE_WIFI_INDEX = 0;
    int SOURCE_BLUETOOTH_INDEX = 1;
    int SOURCE_USB_INDEX = 2;
    int SOURCE_AUX_INDEX = 3;

    String FW_QUERY_URL = "http://fw.example/speaker/firmware/FirmwareUpdateConfig.txt";

    /**
     * Both methods match strings exactly but ignore case; the argument must be non-null, or
     * equalsIgnoreCase is called on null and throws.
     */
    class Protocol {
        /**
         * An unrecognised cipher falls back to TKIP, the same byte that an explicit "TKIP" gives.
         */
        public static byte getCipher(String cipher) {
            byte rtn = CIPHER_TKIP;
            if (cipher.equalsIgnoreCase("AES")) {
                rtn = CIPHER_AES;
            } else if (cipher.equalsIgnoreCase("TKIP")) {
                rtn = CIPHER_TKIP;
            }
            return rtn;
        }

        /**
         * Anything but WEP, WPA-PSK or WPA2 maps to SECURITY_NONE, so "WPA2-PSK" or plain "WPA"
         * both yield 0.
         */
        public static byte getSecurity(String security) {
            byte rtn = SECURITY_NONE;
            if (security.equalsIgnoreCase("WEP")) {
                rtn = SECURITY_WEP;
            } else if (security.equalsIgnoreCase("WPA-PSK")) {
                rtn = SECURITY_WPA;
            } else if (security.equalsIgnoreCase("WPA2")) {
                rtn = SECURITY_WPA2;
            }
            return rtn;
        }
    }
}

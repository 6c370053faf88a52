/*
 * Gathers device and network details as strings for reporting: operator, radio network type,
 * screen size and density, a device identifier, build model, SDK and release, and the kind of
 * active connection. The constructor resolves TelephonyManager and fills DisplayMetrics once, and
 * later calls reuse both. getAPNType uses the Context passed to it rather than the stored one.
 */
package com.qualaza.dongwu.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class PhoneInfo {
    private Context context;
    private TelephonyManager mTelephonyMgr;
    private DisplayMetrics dm;

    public PhoneInfo(Context contexts) {
        context = contexts;
        // This service backs getOperatorName, getNetworkType and getIMEI.
        mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        dm = new DisplayMetrics();
        WindowManager WM = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The metrics are captured only at construction, so a later rotation is not reflected in
        // the screen size or density.
        WM.getDefaultDisplay().getMetrics(dm);
    }

    // 返回运营商
    public String getOperatorName() {
        // 获取网络制式、供应商
        return mTelephonyMgr.getNetworkOperatorName();
    }

    // 返回手机网络类型
    public String getNetworkType() {
        String netType = "";
        // Only the listed codes get their own label. Any other code, such as LTE or HSPA, falls
        // through to "UNKNOWN".
        int type = mTelephonyMgr.getNetworkType();
        // NETWORK_TYPE_EDGE 速度比gprs快，但是需要营运商支持
        if (type == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            netType = "UNKNOWN";
        }
        else if (type == TelephonyManager.NETWORK_TYPE_GPRS) {
            netType = "GPRS";
        }
        else if (type == TelephonyManager.NETWORK_TYPE_EDGE) {
            netType = "EDGE";
        }
        else if (type == TelephonyManager.NETWORK_TYPE_UMTS) {
            netType = "UMTS";
        }
        else if (type == TelephonyManager.NETWORK_TYPE_CDMA) {
            netType = "CDMA";
        }
        else if (type == TelephonyManager.NETWORK_TYPE_EVDO_0) {
            netType = "EVDO_0";
        }
        else if (type == TelephonyManager.NETWORK_TYPE_EVDO_A) {
            netType = "EVDO_A";
        }
        else if (type == TelephonyManager.NETWORK_TYPE_1xRTT) {
            netType = "1xRTT";
        }
        else {
            netType = "UNKNOWN";
        }

        return netType;
    }

    // 返回手机分辨率
    public String getPhoneDisplay() {
        String PhoneDisplay = "";
        int height = dm.heightPixels;
        int width = dm.widthPixels;
        // Width comes first. For example, a 480-pixel-wide, 800-pixel-tall screen gives "480*800".
        PhoneDisplay = width + "*" + height;

        return PhoneDisplay;
    }

    // 返回手机IMEI
    public String getIMEI() {
        // 取出IMEI
        String IMEI = mTelephonyMgr.getDeviceId();
        // getDeviceId requires the READ_PHONE_STATE permission and can return null, for example on
        // devices without telephony. In that case the ANDROID_ID setting is used instead.
        if (IMEI == null) {
            IMEI = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return IMEI;
    }

    // 返回手机型号
    public String getMODEL() {
        return android.os.Build.MODEL;
    }

    // 返回平台号
    public String getSDKVersion() {
        // This field holds the API level as a string, for example "8".
        return android.os.Build.VERSION.SDK;
    }

    // 返回系统版本
    public String getPlatform() {
        return android.os.Build.VERSION.RELEASE;
    }

    // 获取手机分辨率dpi
    public int getPhoneDpi() {
        return dm.densityDpi;
    }

    // 获取手机网络连接方式
    public String getAPNType(Context context) {
        String netType = "";
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // With no active network, the method returns an empty string.
        if (networkInfo == null) {
            return netType;
        }
        int nType = networkInfo.getType();
        if (nType == ConnectivityManager.TYPE_MOBILE) {
            // Any mobile connection whose extra info is not "cmnet", ignoring case, is labelled
            // CMWAP. This includes the case where the extra info is null.
            if ("cmnet".equalsIgnoreCase(networkInfo.getExtraInfo())) {
                netType = "CMNET";
            }
            else {
                netType = "CMWAP";
            }
        }
        else if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = "WIFI";
        }

        // Connection types other than mobile and Wi-Fi return an empty string.
        return netType;
    }
}

package com.melnovik.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.util.Locale;
import java.util.MissingResourceException;

public class CountryUtils {

    /**
     * Three-letter ISO code of the user's country, e.g. "USA": the SIM's country, else the
     * country of the current locale. Empty when neither is known.
     */
    public static String getCountryCode(Context context) {
        String country = null;
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            country = telephony.getSimCountryIso();
        }
        if (TextUtils.isEmpty(country)) {
            country = context.getResources().getConfiguration().locale.getCountry();
        }
        try {
            return new Locale("", country).getISO3Country();
        } catch (MissingResourceException e) {
            return "";
        }
    }

    /**
     * Alpha 0..255 of the image only, not of the view's background.
     */
    public static void setImageAlpha(ImageView view, int alpha) {
        view.setImageAlpha(alpha);
    }

    public static void removeGlobalLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
        observer.removeOnGlobalLayoutListener(listener);
    }
}

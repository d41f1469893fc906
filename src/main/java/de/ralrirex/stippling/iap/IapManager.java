package de.ralrirex.stippling.iap;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps whether the "no watermark" in-app purchase is active on this device.
 */
public class IapManager {

    private static final String PREFERENCES_NAME = "iap";
    private static final String KEY_PREMIUM_ACTIVE = "premiumActive";

    public static boolean isPremiumActive(Context context) {
        return getPreferences(context).getBoolean(KEY_PREMIUM_ACTIVE, false);
    }

    /**
     * Only called once the store reports the purchase. Returns true when it was stored.
     */
    public static boolean activatePremium(Context context) {
        return getPreferences(context).edit().putBoolean(KEY_PREMIUM_ACTIVE, true).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}

// Stand-in for the keystore-backed secure storage library: the same calls, kept in a private
// SharedPreferences file of the app.
package de.adorsys.android.securestoragelibrary;

import android.content.Context;

public class SecurePreferences {

    private static final String FILE = "secure_preferences";

    public static String getStringValue(Context context, String key, String defValue) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void setValue(Context context, String key, String value) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}

// Stand-in for the game engine's Java helper: its key-value store (kept in the app's SharedPreferences,
// where the game reads them) and its writable path (the app's files dir).
package org.cocos2dx.lib;

import android.content.Context;
import android.content.SharedPreferences;

public class Cocos2dxHelper {
    private static Context context;

    static void init(Context activity) {
        context = activity.getApplicationContext();
    }

    private static SharedPreferences preferences() {
        return context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
    }

    public static boolean getBoolForKey(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void setBoolForKey(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static int getIntegerForKey(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    /** Set by the game's C++ side (ChooseMic); here by tests. */
    public static void setIntegerForKey(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public static String getCocos2dxWritablePath() {
        return context.getFilesDir().getAbsolutePath();
    }
}

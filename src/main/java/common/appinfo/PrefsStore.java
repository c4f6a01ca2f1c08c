/*
 * Stores string values in a private SharedPreferences file named after the package plus
 * _fancycoin, from AppConfig.getFancyCoinKey; getValue returns an empty string for a missing key.
 */
package common.appinfo;

import android.content.Context;
import android.content.SharedPreferences;

@Deprecated
public class PrefsStore {
    private Context context = null;
    private String prefsName;
    private SharedPreferences prefs = null;

    public PrefsStore(Context context) {
        this.context = context;
        this.prefsName = AppConfig.getFancyCoinKey(this.context);
        this.prefs = context.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
    }

    public PrefsStore() {
    }

    public void putValue(String key, String val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, val);
        // commit writes the value before returning.
        editor.commit();
    }

    public String getValue(String key) {
        return prefs.getString(key, "");
    }
}

/*
 * Helpers used outside any single screen: the package info, a blocking version check, the tunnel
 * state, and a logout that clears the saved login.
 */
package util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import androidx.preference.PreferenceManager;
import app.thread.PriorityExecutor;
import com.zx.accel.sg2.ui.SuperActivity;
import org.json.JSONObject;
import tunnel.Tunnel;

public class AppUtils {

    public static final AppUtils INSTANCE = new AppUtils();

    public PackageInfo packageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /** The download address when the server's version is newer, else "". */
    public String checkVersion(Context context, int versionCode) {
        try {
            // post blocks, so it runs on the shared pool while this thread waits on get. A context
            // that is not a SuperActivity, a network error and a missing key all end in the catch
            // and give "".
            JSONObject version = PriorityExecutor.INSTANCE.submit(() -> ((SuperActivity) context).post("version")).get();
            // Only a strictly greater code returns the url: server 2 against app 1 does, while 1
            // against 1 gives "".
            return version.getInt("version_code") > versionCode ? version.getString("url") : "";
        } catch (Exception e) {
            return "";
        }
    }

    public boolean isConnected() {
        return Tunnel.INSTANCE.isConnected();
    }

    public void logout(Context context) {
        // The saved line stays; only the token and the user body are removed.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("pref_per_user_token").remove("pref_user_info").apply();
    }
}

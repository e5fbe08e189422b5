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

    public PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Asks the server for its latest version: the download address when that is newer than
     * versionCode, else an empty string.
     */
    public String checkVersion(Context context, int versionCode) {
        try {
            JSONObject version = PriorityExecutor.INSTANCE.submit(() -> ((SuperActivity) context).post("version")).get();
            return version.getInt("version_code") > versionCode ? version.getString("url") : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** Whether the tunnel is up. */
    public boolean isConnected() {
        return Tunnel.INSTANCE.isConnected();
    }

    /** Clears the saved token and user. */
    public void logout(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("pref_per_user_token").remove("pref_user_info").apply();
    }
}

package app.global;

import android.content.Context;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

/** A gift account that the backend hands out, one per device; user "none" when it has none to give. */
public class User {
    private final String user;
    private final String password;

    private User(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public static void getFreeAccount(Context context, VolleyCallback cb) {
        Map<String, String> params = new HashMap<>();
        params.put("device", String.valueOf(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
        Global.post(context, "free", params, json -> Global.user = new User(json.getString("user"), json.optString("password")), cb);
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}

package app.lanvebex;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** One VPN profile: its server address and credentials live in its own prefs. */
public class VpnProfile {
    public final SharedPreferences mPrefs;
    private final UUID mUuid;

    public VpnProfile(Context context, UUID uuid) {
        mUuid = uuid;
        mPrefs = context.getSharedPreferences("profile-" + uuid, Context.MODE_PRIVATE);
    }

    public UUID getUUID() {
        return mUuid;
    }
}

/*
 * Stores each profile in its own prefs file and keeps the set of known UUID strings in the
 * "profiles" prefs. init must run before any other method, since each one reads mContext. Every
 * lookup builds a new VpnProfile over the stored prefs; no objects are cached.
 */
package app.lanvebex.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import app.lanvebex.VpnProfile;

/** Keeps the VPN profiles across starts; the list of their UUIDs is in the prefs "profiles". */
public class ProfileManager {
    private static Context mContext;

    public static void init(Context context) {
        mContext = context;
    }

    private static SharedPreferences list() {
        return mContext.getSharedPreferences("profiles", Context.MODE_PRIVATE);
    }

    private static Set<String> uuids() {
        // Copies the stored set, because the set returned by getStringSet must not be changed in
        // place; callers edit the copy and write it back.
        return new HashSet<>(list().getStringSet("uuids", new HashSet<String>()));
    }

    public static Collection<VpnProfile> getProfiles() {
        List<VpnProfile> profiles = new ArrayList<>();
        // The list comes from a HashSet, so profiles come back in no fixed order.
        for (String uuid : uuids()) {
            profiles.add(new VpnProfile(mContext, UUID.fromString(uuid)));
        }
        return profiles;
    }

    public static VpnProfile get(String uuid) {
        // Only UUIDs in the list resolve; null or unlisted strings give null.
        return uuid != null && uuids().contains(uuid) ? new VpnProfile(mContext, UUID.fromString(uuid)) : null;
    }

    public static VpnProfile create(String name) {
        VpnProfile profile = new VpnProfile(mContext, UUID.randomUUID());
        // commit writes synchronously, so the address is stored before the UUID appears in the
        // list.
        profile.mPrefs.edit().putString("server_address", name).commit();
        Set<String> uuids = uuids();
        uuids.add(profile.getUUID().toString());
        list().edit().putStringSet("uuids", uuids).commit();
        return profile;
    }

    public static void delete(String uuid) {
        Set<String> uuids = uuids();
        uuids.remove(uuid);
        list().edit().putStringSet("uuids", uuids).commit();
        // The UUID leaves the list first, and then the profile's own prefs are emptied.
        new VpnProfile(mContext, UUID.fromString(uuid)).mPrefs.edit().clear().commit();
    }
}

/*
 * Runs one tunnel at a time for a stored profile and reports its state to registered VPNConnector
 * objects. onStartCommand connects only from state 6. connect runs the blocking Tunnel calls on a
 * new thread, and post hands each result back to the main thread. Every change goes through
 * setState, which notifies connectors at once; reaching 6 drops the tunnel and stops the service.
 * A failure message is kept for startActiveDialog.
 */
package app.lanvebex.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import app.lanvebex.R;
import app.lanvebex.VpnProfile;
import tunnel.Tunnel;

/**
 * Connects a profile's server through the tunnel engine. States: 3 authenticating, 4 connecting, 5 connected,
 * 6 not connected. Bound connectors hear of each change of state, and once a second while connected.
 */
public class OpenVpnService extends VpnService {
    /**
     * The worker thread touches no field itself; its results reach the state only through this
     * main-looper handler.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<VPNConnector> mConnectors = new ArrayList<>();
    private int mConnectionState = 6;
    private Tunnel mTunnel;
    private String mFailure;
    private AlertDialog mDialog;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    private final Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            // Iterating over a copy lets a connector add or remove connectors inside onUpdate
            // without a ConcurrentModificationException.
            for (VPNConnector connector : new ArrayList<>(mConnectors)) {
                connector.onUpdate(OpenVpnService.this);
            }
            // Reposts itself only while connected, which gives the once-a-second update; in other
            // states there is one update per change.
            if (mConnectionState == 5) {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE to reach the VpnService side; any other bind,
        // such as VPNConnector's, gets the local binder.
        return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID"));
        // A missing or unknown UUID is ignored, and so is a start in states 3, 4 or 5.
        // START_NOT_STICKY keeps the system from restarting the service after a kill.
        if (profile != null && mConnectionState == 6) {
            connect(profile);
        }
        return START_NOT_STICKY;
    }

    private void connect(VpnProfile profile) {
        final Tunnel tunnel = new Tunnel();
        final SharedPreferences prefs = profile.mPrefs;
        // mTunnel marks the current attempt; post compares against it, so results from an older or
        // stopped tunnel are dropped.
        mTunnel = tunnel;
        mFailure = null;
        setState(3);
        new Thread(() -> {
            // Missing prefs read as empty strings. A null from connect moves the state to 4, and
            // then a null from openTun gives 5. A non-null string from either step ends in 6, with
            // that string kept as mFailure.
            String failure = tunnel.connect(prefs.getString("server_address", ""),
                    prefs.getString("_username", ""), prefs.getString("_pass", ""));
            if (failure == null) {
                post(tunnel, 4, null);
                failure = tunnel.openTun();
            }
            post(tunnel, failure == null ? 5 : 6, failure);
        }).start();
    }

    /** Moves to state on the main thread, unless the tunnel was stopped meanwhile. */
    private void post(final Tunnel tunnel, final int state, final String failure) {
        mHandler.post(() -> {
            if (tunnel == mTunnel) {
                // mFailure is set before setState so that connectors updated by this change
                // already see the message.
                mFailure = failure;
                setState(state);
            }
        });
    }

    private void setState(int state) {
        mConnectionState = state;
        // Clearing mTunnel here makes late posts from the old thread fail the tunnel == mTunnel
        // check.
        if (state == 6) {
            mTunnel = null;
            stopSelf();
        }
        // Removing the pending update first keeps at most one repeating update queued; run then
        // notifies right away.
        mHandler.removeCallbacks(mUpdate);
        mUpdate.run();
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public void stopVPN() {
        if (mTunnel != null) {
            mTunnel.disconnect();
        }
        // setState(6) runs even when there is no tunnel, so this also stops the service.
        setState(6);
    }

    /** Shows why the last connection failed, once, until the user answers it. */
    public void startActiveDialog(Context context) {
        // OK clears mFailure so the message is not shown again. A dismiss without OK keeps it, so
        // the next call shows it once more.
        if (mFailure != null && mDialog == null) {
            mDialog = new AlertDialog.Builder(context)
                    .setMessage(mFailure)
                    .setPositiveButton(R.string.ok, (dialog, which) -> mFailure = null)
                    .setOnDismissListener(dialog -> mDialog = null)
                    .show();
        }
    }

    /**
     * mFailure is not cleared, so a later startActiveDialog shows the same message again.
     */
    void stopActiveDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    void addConnector(VPNConnector connector) {
        mConnectors.add(connector);
    }

    void removeConnector(VPNConnector connector) {
        mConnectors.remove(connector);
    }

    @Override
    public void onDestroy() {
        // Stops the updates and the tunnel when the system destroys the service in any state, not
        // only 6.
        mHandler.removeCallbacks(mUpdate);
        if (mTunnel != null) {
            mTunnel.disconnect();
            mTunnel = null;
        }
        super.onDestroy();
    }
}

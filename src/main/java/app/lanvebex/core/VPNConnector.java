/*
 * Binds OpenVpnService in its constructor. Once connected, it registers with the service and gets
 * an immediate onUpdate, then one per state change or per second while connected. The owner must
 * call unbind to deregister and release the binding.
 */
package app.lanvebex.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Binds OpenVpnService and hands each of its updates to onUpdate on the main thread. */
public abstract class VPNConnector {
    public OpenVpnService service;
    private final Context mContext;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because OpenVpnService hands out its LocalBinder for any bind whose
            // action is not SERVICE_INTERFACE, and this Intent has none.
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.addConnector(VPNConnector.this);
            onUpdate(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes stopActiveDialog and unbind skip the service calls.
            service = null;
        }
    };

    public VPNConnector(Context context, boolean isActivity) {
        mContext = context;
        context.bindService(new Intent(context, OpenVpnService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    public void stopActiveDialog() {
        if (service != null) {
            service.stopActiveDialog();
        }
    }

    /**
     * Deregisters before unbinding so that no further onUpdate reaches this object.
     */
    public void unbind() {
        if (service != null) {
            service.removeConnector(this);
        }
        mContext.unbindService(mConnection);
        service = null;
    }
}

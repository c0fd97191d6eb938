/*
 * Gets the user's VPN consent and, once it is given, starts OpenVpnService with the profile UUID
 * this activity received, then closes itself in either case.
 */
package app.lanvebex.api;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import app.lanvebex.core.OpenVpnService;

/** Asks Android for the VPN permission, then starts OpenVpnService for the profile named by the extra "<package>.UUID". */
public class GrantPermissionsActivity extends Activity {
    private String mUUID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUUID = getIntent().getStringExtra(getPackageName() + ".UUID");
        // prepare returns null when consent was already given; the activity then passes itself
        // RESULT_OK, so both paths meet in onActivityResult.
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            startActivityForResult(prepare, 0);
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as RESULT_CANCELED, starts nothing, but finish still runs.
        if (resultCode == RESULT_OK) {
            startService(new Intent(this, OpenVpnService.class).putExtra(getPackageName() + ".UUID", mUUID));
        }
        finish();
    }
}

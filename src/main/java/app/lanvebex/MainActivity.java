/*
 * Drives a VPN client's main screen, covering login, server choice, account checks and the
 * connected or disconnected view. On creation it fetches the server list into a spinner and fills
 * the username and password first from the first stored profile's preferences, then from a private
 * credentials file. A connect click runs checkInput and then userAuth, whose callback calls
 * tryConnect; that builds a fresh profile for the selected server, and startVPN passes it to the
 * permission activity. A VPNConnector reports the service's numeric connection state, which
 * switches between the login and logged-in layouts. Static fields on lanvebexService carry the
 * server name, remaining time and enabled flag across activity lifecycle calls.
 */
package app.lanvebex;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.lanvebex.api.GrantPermissionsActivity;
import app.lanvebex.core.OpenVpnService;
import app.lanvebex.core.ProfileManager;
import app.lanvebex.core.VPNConnector;
import app.global.Global;
import app.global.Server;
import app.global.User;
import app.global.UserAuth;
import app.global.VolleyCallback;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    public static final String TAG = "OpenConnect";
    /**
     * Set by the spinner's selection handler and, at start, by the profile's saved
     * "server_address"; tryConnect strips its whitespace to name the new profile.
     */
    String selectedServerIp;
    // 6: not connected
    private int mConnectionState = 6;
    LinearLayout loginlayout;
    LinearLayout logedinlayout;
    TextView connection_server;
    CheckBox ShowPassword;
    CheckBox saveLoginData1;
    TextView lvl_showPassword;
    TextView remember_me_text1;
    TextView remained_time;
    TextView lbl_remained_time;
    TextView connection_time;
    TextView lbl_gift;
    Spinner serverList;
    NavigationView navigationView;
    /**
     * Shows the server list's before-connect page; it becomes visible only after that page
     * finishes loading.
     */
    WebView fragmentConnect_web_before;
    /**
     * Shows the after-connect page; it is hidden again when the user disconnects.
     */
    WebView fragmentConnect_web_after;
    private ActionBar mBar;
    private AlertDialog mDialog;
    private EditText mDialogEntry;
    private boolean mTabsActive;
    /**
     * Profile from ProfileManager that tryConnect replaces on every connect, so at most one
     * profile made by this screen exists at a time.
     */
    private VpnProfile vpnProfile;
    /**
     * Connector to the VPN service; onResume replaces the instance made in onCreate, and the click
     * handlers always read the current one.
     */
    private VPNConnector mConn;
    private int mLastTab;
    private EditText userNameEditText;
    private EditText passEditText;
    private Button mConnectButton;
    private Button mDisconnectButton;
    /**
     * Index of the server marked as default in the last fetched list; it keeps its old value,
     * starting at 0, if no server is marked.
     */
    int defaultSelect = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // The layout is forced right-to-left for the whole window, which also decides which
        // physical side the drawer's START edge is on.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        userNameEditText = findViewById(R.id.usernameText1);
        passEditText = findViewById(R.id.passwordText1);
        mConnectButton = findViewById(R.id.btnConnect1);
        mDisconnectButton = findViewById(R.id.btnDisconnect);
        loginlayout = findViewById(R.id.LoginLayout1);
        logedinlayout = findViewById(R.id.LoggedLayout1);
        connection_server = findViewById(R.id.connection_server);
        ShowPassword = findViewById(R.id.showPassword1);
        saveLoginData1 = findViewById(R.id.saveLoginData1);
        lvl_showPassword = findViewById(R.id.lvl_showPassword);
        remained_time = findViewById(R.id.remained_time);
        lbl_remained_time = findViewById(R.id.lbl_remained_time);
        remember_me_text1 = findViewById(R.id.remember_me_text1);
        connection_time = findViewById(R.id.connection_time);
        serverList = findViewById(R.id.fragment_connct_spiner_serverlist);
        lbl_gift = findViewById(R.id.lbl_gift);
        fragmentConnect_web_before = findViewById(R.id.frgment_conect_befor_web);
        fragmentConnect_web_after = findViewById(R.id.frgment_conect_after_web);
        //prohibit scrollable webview, both horizontal and vertical scrolling
        fragmentConnect_web_before.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The gift label asks the backend for a free account and puts the returned credentials
        // into the login fields.
        lbl_gift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                User.getFreeAccount(getApplicationContext(), new VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        // A user of "none" in Global.user means no gift account was handed out, so
                        // an explanatory dialog is shown instead of filling the fields.
                        if (Global.user.getUser().equals("none")) {
                            String m = "با عرض پوزش! در حال حاضر امکان دریافت اکانت هدیه وجود ندارد.";
                            showExpireAccountDialog(view, false, m, "اکانت هدیه");
                        } else {
                            userNameEditText.setText(Global.user.getUser());
                            passEditText.setText(Global.user.getPassword());
                        }
                    }

                    @Override
                    public void onError(String error) {
                        // A network failure shows a long toast whose text is scaled to 1.3 times
                        // normal size.
                        String text = "لطفا ارتباط با اینترنت خود را بررسی کنید";
                        SpannableStringBuilder biggerText = new SpannableStringBuilder(text);
                        biggerText.setSpan(new RelativeSizeSpan(1.3f), 0, text.length(), 0);
                        Toast.makeText(getApplicationContext(), biggerText, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        // The fetch is asynchronous; the spinner stays empty and selectedServerIp keeps its saved
        // value until the callback runs.
        getServers();

        // Fires after getServers sets the adapter and the default selection, so the selected IP
        // and displayed server name always follow the current list.
        serverList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Child 0 is the spinner's closed-state text view, which is recoloured dark grey
                // on each selection.
                TextView tv = (TextView) adapterView.getChildAt(0);
                tv.setTextColor(Color.rgb(50, 50, 50));
                selectedServerIp = Global.servers.getServers()[position].getIp_();
                connection_server.setText(Global.servers.getServers()[position].getName_());
                // The name is stored statically so onResume can restore it into the
                // connection_server label.
                lanvebexService.serverName = Global.servers.getServers()[position].getName_();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Switching the input type toggles whether the password shows as plain text.
        ShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (ShowPassword.isChecked()) {
                    passEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Changing the input type moves the cursor, so it is put back at the end of the
                // text.
                passEditText.setSelection(passEditText.length());
            }
        });

        // Tapping the label next to a checkbox flips that checkbox, which in turn runs its change
        // listener.
        lvl_showPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ShowPassword.isChecked()) {
                    ShowPassword.setChecked(false);
                } else {
                    ShowPassword.setChecked(true);
                }
            }
        });

        remember_me_text1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (saveLoginData1.isChecked()) {
                    saveLoginData1.setChecked(false);
                } else {
                    saveLoginData1.setChecked(true);
                }
            }
        });

        // Only the first stored profile is used to prefill the form; with no profiles the fields
        // stay empty until readFromFile runs.
        List<VpnProfile> allvpn = new ArrayList<VpnProfile>(ProfileManager.getProfiles());
        if (allvpn.size() > 0) {
            vpnProfile = allvpn.get(0);
            SharedPreferences p = vpnProfile.mPrefs;
            //get last used options from the profile
            //Set server address
            String tempIp = p.getString("server_address", "");
            if (tempIp != null) {
                selectedServerIp = tempIp;
            }

            //Set username
            String tempUser = p.getString("_username", "");
            if (tempUser != null) {
                userNameEditText.setText(tempUser);
            }

            //Set pasword
            String tempPass = p.getString("_pass", "");
            if (tempPass != null) {
                passEditText.setText(tempPass);
            }
        }

        //region init buttons
        mConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 6: not connected
                if (mConn.service.getConnectionState() == 6 && checkInput()) {
                    userAuth("" + userNameEditText.getText(), "" + passEditText.getText(), view);
                }
            }
        });
        // stopVPN is called only when a connection exists, but the after-connect page is hidden in
        // every case.
        mDisconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mConn.service.getConnectionState() != 6) {
                    mConn.service.stopVPN();
                }
                fragmentConnect_web_after.setVisibility(View.GONE);
            }
        });
        //endregion

        mConn = new VPNConnector(getApplication(), false) {
            @Override
            public void onUpdate(OpenVpnService service) {
                try {
                    // Each state update from the service is mapped onto the layouts and the
                    // connect button's label.
                    switch (mConn.service.getConnectionState()) {

                        // connected
                        case 5:
                            // When connected, the login layout is replaced by the logged-in
                            // layout, the timer service starts, and its static timer text is
                            // shown.
                            loginlayout.setVisibility(View.GONE);
                            logedinlayout.setVisibility(View.VISIBLE);
                            mConnectButton.setText("اتصال");
                            Intent intent = new Intent(getApplicationContext(), lanvebexService.class);
                            startService(intent);
                            // This flag tells onDestroy that a connection is active, so closeApp
                            // is left unset.
                            lanvebexService.enabled = true;
                            connection_time.setText(lanvebexService.timerStr);
                            // The after-connect page is loaded only while it is not already
                            // visible, so repeated state-5 updates do not reload it.
                            if (fragmentConnect_web_after.getVisibility() != View.VISIBLE && Global.servers != null && Global.servers.getNotifi_after_connect().length() > 0) {
                                if (Global.servers.getNotifi_after_connect() != null && Global.servers.getNotifi_after_connect().length() > 0) {
                                    fragmentConnect_web_after.setWebViewClient(new WebViewClient() {

                                        public void onPageFinished(WebView webView, String url) {
                                            super.onPageFinished(webView, url);
                                            fragmentConnect_web_after.setVisibility(View.VISIBLE);
                                        }

                                        // This overload covers older API levels and the
                                        // request-based overload below covers API 23 and later;
                                        // both hide the page on a load error.
                                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                            fragmentConnect_web_after.setVisibility(View.GONE);
                                        }

                                        @TargetApi(Build.VERSION_CODES.M)
                                        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                                            fragmentConnect_web_after.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                            if (url != null && url.startsWith("http://")) {
                                                view.getContext().startActivity(
                                                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                                return true;
                                            } else {
                                                return false;
                                            }
                                        }
                                    });
                                    fragmentConnect_web_after.loadUrl(Global.servers.getNotifi_after_connect());
                                }
                            }

                            break;

                        // connecting
                        case 4:
                            loginlayout.setVisibility(View.VISIBLE);
                            mConnectButton.setText("در حال اتصال");
                            break;

                        // authenticating
                        case 3:
                            loginlayout.setVisibility(View.VISIBLE);
                            mConnectButton.setText("احراز هویت");
                            break;
                        // not connected
                        case 6:
                            // When disconnected, the login form is shown again and
                            // lanvebexService.enabled is cleared.
                            loginlayout.setVisibility(View.VISIBLE);
                            logedinlayout.setVisibility(View.GONE);
                            lanvebexService.enabled = false;
                            mConnectButton.setText("اتصال");
                            break;
                    }
                } catch (Exception e) {
                    Log.e("login activity", "Can not update connection state: " + e.toString());
                }
            }
        };

        readFromFile(getApplicationContext());


    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called from the connector made in onResume; it asks the service to show its active dialog
     * over this activity.
     */
    private void updateUI(OpenVpnService service) {
        // Show alert

        service.startActiveDialog(this);
    }

    //region LoginFunctions
    private void userAuth(String username, String password, View view) {
        // The request runs asynchronously; the callback reads its outcome from Global.userAuth
        // rather than from the result string.
        UserAuth.auth(getApplicationContext(), new VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                // "OK" and "FirstUse" both lead to a connection attempt; any other status, or a
                // null one, shows a dialog and does not connect.
                if (Global.userAuth.getStatus() != null && (Global.userAuth.getStatus().equals("OK") || Global.userAuth.getStatus().equals("FirstUse"))) {
                    if (Global.userAuth.getStatus().equals("FirstUse")) {
                        // On first use there is no expiry yet, so the expiry fields are set to "-"
                        // and 0 and the remaining-time views are hidden.
                        Global.userAuth.setFirstLogin("-");
                        Global.userAuth.setExpireDate("-");
                        Global.userAuth.setExpireTime("-");
                        Global.userAuth.setExpireAt(0);
                        remained_time.setVisibility(View.GONE);
                        lbl_remained_time.setVisibility(View.GONE);
                        tryConnect();
                        if (saveLoginData1.isChecked()) {
                            // With "remember me" checked, credentials are saved as user, "::::"
                            // and password, for example "u1::::p1"; otherwise "-" is written so
                            // the next start leaves the fields alone.
                            writeToFile(username + "::::" + password, getApplicationContext());
                        } else {
                            writeToFile("-", getApplicationContext());
                        }
                        // Copies whatever the remaining-time label holds at this point, so
                        // onResume can show it again after the activity is recreated.
                        lanvebexService.ExpireAt = remained_time.getText() + "";
                    } else {
                        remained_time.setVisibility(View.VISIBLE);
                        lbl_remained_time.setVisibility(View.VISIBLE);
                        // getExpireAt is shown as a number of days, for example 12 gives "12"
                        // followed by the day suffix.
                        remained_time.setText(Global.userAuth.getExpireAt() + " روز ");
                        tryConnect();
                        if (saveLoginData1.isChecked()) {
                            writeToFile(username + "::::" + password, getApplicationContext());
                        } else {
                            writeToFile("-", getApplicationContext());
                        }
                        lanvebexService.ExpireAt = remained_time.getText() + "";

                    }
                } else if (Global.userAuth.getStatus() != null && Global.userAuth.getStatus().equals("Expired")) {
                    // An expired account has a negative getExpireAt, so it is negated for display:
                    // -3 gives "3" days ago.
                    String m = String.format("اعتبار اکانت شما %s روز پیش به اتمام رسیده است.%n", -Global.userAuth.getExpireAt() + "");
                    // A username containing "free" is treated as a gift account, which adds the
                    // one-free-account-per-device note to the dialog.
                    if (username.contains("free")) {
                        showExpireAccountDialog(view, true, m, "پایان اعتبار");
                    } else {
                        showExpireAccountDialog(view, false, m, "پایان اعتبار");
                    }
                } else {
                    String m = "نام کاربری یا رمز عبور نا معتبر است.";
                    showExpireAccountDialog(view, false, m, "اخطار");
                }

            }

            @Override
            public void onError(String error) {
                String text = "ارتباط با اینترنت خود را بررسی کنید";
                SpannableStringBuilder biggerText = new SpannableStringBuilder(text);
                biggerText.setSpan(new RelativeSizeSpan(1.3f), 0, text.length(), 0);
                Toast.makeText(getApplicationContext(), biggerText, Toast.LENGTH_LONG).show();
            }
        }, username, password);
    }

    /**
     * Runs checkInput again because the fields may have changed while authentication was pending.
     */
    private void tryConnect() {
        if (checkInput()) {
            // Whitespace is removed from the IP to form the profile name, for example "srv 1"
            // becomes "srv1".
            String name = selectedServerIp.replaceAll("\\s", "");
            if (vpnProfile == null) {
                vpnProfile = ProfileManager.create(name);
            } else {
                // The previous profile is deleted by UUID before a new one is created, so each
                // connect starts from a fresh profile.
                ProfileManager.delete(vpnProfile.getUUID().toString());
                vpnProfile = ProfileManager.create(name);
            }

            // The profile's UUID is what lets the permission activity find the profile after this
            // call.
            startVPN(vpnProfile);
        }
    }

    /**
     * Returns true only when servers are loaded, a server IP is set, and both fields have
     * non-blank text; otherwise it returns false.
     */
    private boolean checkInput() {
        boolean valid = false;
        if (Global.servers == null || Global.servers.getServers().length == 0) {
            // With no server list loaded, this starts a new fetch and returns false; the user has
            // to press connect again after the list arrives.
            getServers();
        } else if (selectedServerIp.trim().equals("")) {
            // no server selected yet
        } else if (userNameEditText.getText().toString().trim().equals("")) {
            String text = "لطفا نام کاربری خود را وارد نمایید";
            SpannableStringBuilder biggerText = new SpannableStringBuilder(text);
            biggerText.setSpan(new RelativeSizeSpan(1.3f), 0, text.length(), 0);
            Toast.makeText(getApplicationContext(), biggerText, Toast.LENGTH_LONG).show();
            userNameEditText.requestFocus();
        } else if (passEditText.getText().toString().trim().equals("")) {
            String text = "لطفا کلمه عبور خود را وارد نمایید";
            SpannableStringBuilder biggerText = new SpannableStringBuilder(text);
            biggerText.setSpan(new RelativeSizeSpan(1.3f), 0, text.length(), 0);
            Toast.makeText(getApplicationContext(), biggerText, Toast.LENGTH_LONG).show();
            passEditText.requestFocus();
        } else {
            valid = true;
        }
        return valid;
    }

    private void getServers() {
        // On success, Global.servers already holds the parsed list when this callback runs, and
        // the spinner's entries come from each server's toString.
        Server.getServer(getApplicationContext(), new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                String[] servers = new String[Global.servers.getServers().length];

                for (int i = 0; i < Global.servers.getServers().length; i++) {
                    servers[i] = Global.servers.getServers()[i].toString();
                    // If more than one server is marked as default, the last one wins; if none is
                    // marked, the previous index is kept.
                    if (Global.servers.getServers()[i].defaultSelect_ == 1) {
                        defaultSelect = i;
                    }
                }

                List<String> serverNameList = new ArrayList<>(Arrays.asList(servers));

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, serverNameList);

                adapter.setDropDownViewResource(R.layout.spinner_items);
                serverList.setAdapter(adapter);
                // Setting the selection triggers onItemSelected, which sets selectedServerIp and
                // the server label.
                serverList.setSelection(defaultSelect);
                // The before-connect page is loaded only when the list supplies a non-empty URL,
                // and it stays hidden until onPageFinished runs.
                if (Global.servers.getNotifi_befor_connect() != null && Global.servers.getNotifi_befor_connect().length() > 0) {
                    fragmentConnect_web_before.setWebViewClient(new WebViewClient() {

                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            fragmentConnect_web_before.setVisibility(View.VISIBLE);
                        }

                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            fragmentConnect_web_before.setVisibility(View.GONE);
                        }

                        @TargetApi(Build.VERSION_CODES.M)
                        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                            fragmentConnect_web_before.setVisibility(View.GONE);
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            if (url != null && url.startsWith("http://")) {
                                view.getContext().startActivity(
                                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
                    fragmentConnect_web_before.loadUrl(Global.servers.getNotifi_befor_connect());
                }
            }

            @Override
            public void onError(String error) {
                String text = "ارتباط با اینترنت خود را بررسی کنید";
                SpannableStringBuilder biggerText = new SpannableStringBuilder(text);
                biggerText.setSpan(new RelativeSizeSpan(1.3f), 0, text.length(), 0);
                Toast.makeText(getApplicationContext(), biggerText, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Saves the current field values into the profile's preferences, where onCreate reads them
     * back on a later start.
     */
    private void startVPN(VpnProfile profile) {
        Intent intent = new Intent(getApplicationContext(), GrantPermissionsActivity.class);
        String pkg = getPackageName();
        String userName = userNameEditText.getText().toString();
        String pass = passEditText.getText().toString();
        SharedPreferences sharedPreferences = profile.mPrefs;
        // commit writes synchronously, so the values are stored before the permission activity
        // starts.
        sharedPreferences.edit().putString("_username", userName).putString("_pass", pass).commit();

        // The extra's key is the package name followed by ".UUID", which the permission activity
        // uses to look up the profile.
        intent.putExtra(pkg + ".UUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    // endregion

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the labels from the static fields on lanvebexService, because the activity's
        // own views are rebuilt when it is recreated.
        connection_server.setText(lanvebexService.serverName);
        remained_time.setText(lanvebexService.ExpireAt);
        // Replaces the connector made in onCreate; from now on state reads in the click handlers
        // and in onCreate's callback use this instance.
        mConn = new VPNConnector(this, true) {
            @Override
            public void onUpdate(OpenVpnService service) {
                updateUI(service);
            }
        };
    }

    @Override
    protected void onPause() {
        // The active dialog is closed before unbinding, so it is not left attached to an activity
        // that is being paused.
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Share, support and website act only once the server list is loaded, then close the drawer;
     * any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                if (Global.servers != null) {
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    // The share text is the share link from the server list, sent with a fixed
                    // subject through the system chooser.
                    String shareBody = Global.servers.getShare_link();
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "FC VPN");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(sharingIntent, "Share via"));
                }
                break;
            case R.id.action_support:
                if (Global.servers != null) {
                    Intent telegram = new Intent(Intent.ACTION_VIEW, Uri.parse(Global.servers.getSupport()));
                    startActivity(telegram);
                }
                break;
            case R.id.action_website:
                if (Global.servers != null) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Global.servers.getWebsite()));
                    startActivity(browserIntent);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Builds a styled alert with a centred bold title; isFree appends the one-free-account note to
     * msg.
     */
    public void showExpireAccountDialog(View view, boolean isFree, String msg, String title_) {

        String s = (isFree ? msg + "شما از اکانت رایگان استفاده کرده اید، به هر گوشی تنها یکبار اکانت رایگان تعلق میگیرد. " : msg);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        //Custom title view
        TextView title = new TextView(this);
        title.setTextColor(ContextCompat.getColor(this, android.R.color.black));

        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp.setMargins(0, 20, 0, 0);
        title.setPadding(0, 30, 0, 0);
        title.setLayoutParams(lp);
        title.setText(title_);
        title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        builder.setCustomTitle(title);

        builder.setMessage(s);


        // add a button
        builder.setPositiveButton("   انصراف  ", null);

        // This button opens the website from the server list, so it needs Global.servers to be
        // loaded.
        builder.setNegativeButton("   خرید اکانت  ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Global.servers.getWebsite()));
                startActivity(browserIntent);
            }
        });

        // create and show the alert dialog
        AlertDialog dialog = builder.create();
        // show() must come first, because the message view and the dialog buttons exist only once
        // the dialog is shown.
        dialog.show();

        TextView messageText = dialog.findViewById(android.R.id.message);
        messageText.setTextColor(Color.rgb(220, 2, 23));

        Button pbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The dismiss button is red and the buy button is green, and both get white text.
        pbutton.setBackgroundColor(Color.rgb(150, 0, 0));
        pbutton.setTextColor(Color.WHITE);

        Button nbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setBackgroundColor(Color.rgb(52, 111, 0));
        nbutton.setTextColor(Color.WHITE);


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The left margin puts space between the dismiss button and the buy button.
        params.setMargins(30, 0, 0, 0);
        pbutton.setLayoutParams(params);
    }

    @Override
    protected void onDestroy() {
        // closeApp is set only when no connection is active, so a live connection's service keeps
        // running after the activity is destroyed.
        if (!lanvebexService.enabled) {
            lanvebexService.closeApp = true;
        }
        super.onDestroy();
    }

    /**
     * Overwrites the app-private file each time in MODE_PRIVATE; a write error is printed and the
     * writer is still closed.
     */
    private void writeToFile(String data, Context context) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("configleak.txt", Context.MODE_PRIVATE));
            try {
                outputStreamWriter.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
            outputStreamWriter.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Reads the credentials file, fills the fields when it holds a user and password, and returns
     * the raw contents, which are "" if the file is missing.
     */
    private String readFromFile(Context context) {

        String ret = "";

        try {
            InputStream inputStream = context.openFileInput("configleak.txt");

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // Lines are joined without separators, so line breaks in the file are dropped
                // before splitting.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
                // "u1::::p1" splits into two parts and fills both fields; "-" gives one part, so
                // the fields and checkbox are left as they were.
                String[] parts = ret.split("::::");
                if (parts != null && parts.length > 1) {
                    if (parts[0] != null) {
                        userNameEditText.setText(parts[0]);
                    }
                    if (parts[1] != null) {
                        passEditText.setText(ret.split("::::")[1]);
                    }

                    // Ticking "remember me" means the next successful login saves the credentials
                    // again.
                    saveLoginData1.setChecked(true);
                }

            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.nav_buy:
                if (Global.servers != null) {
                    // "buy-sharj/" is appended directly, so the website value has to end with a
                    // slash to form a valid path.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Global.servers.getWebsite() + "buy-sharj/"));
                    startActivity(browserIntent);
                }
                break;
            case R.id.nav_gift:
                // The gift item reuses the gift label's click handler, so both run the same
                // free-account request.
                lbl_gift.callOnClick();
                break;
            case R.id.nav_share:
                if (Global.servers != null) {
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    String shareBody = Global.servers.getShare_link();
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "FC VPN");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(sharingIntent, "Share via"));
                }
                break;
            case R.id.nav_support:
                if (Global.servers != null) {
                    Intent telegram = new Intent(Intent.ACTION_VIEW, Uri.parse(Global.servers.getSupport()));
                    startActivity(telegram);
                }
                break;
            case R.id.nav_website:
                if (Global.servers != null) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Global.servers.getWebsite()));
                    startActivity(browserIntent);
                }
                break;
            // Opens the password-recovery link from the server list in an outside app.
            case R.id.nav_forgetpassword:
                if (Global.servers != null) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Global.servers.getForgetpassword_link()));
                    startActivity(browserIntent);
                }
                break;
            case R.id.nav_exit:
                // Exit disconnects first, then cancels notification 2, stops the timer service and
                // ends the process.
                mDisconnectButton.callOnClick();
                NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                nMgr.cancel(2);
                Intent intent = new Intent(this, lanvebexService.class);
                stopService(intent);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
                break;
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Runs after every item that does not end the process, closing the drawer at its
        // right-hand edge.
        drawer.closeDrawer(Gravity.RIGHT);
        return true;
    }
}

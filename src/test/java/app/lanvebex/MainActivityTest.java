/*
 * Drives MainActivity end to end under Robolectric against a local Backend. Before each test, the
 * stub files are copied into a fresh temp directory, an accounts file dated from today is written,
 * and one OpenVpnService instance is wired so the activity's bind reaches it. Helpers poll the
 * main looper until a condition holds, catch the latest toast or dialog, and walk the grant and
 * start path Android would take. The tests check server loading, login outcomes, connect states,
 * the timer, saved credentials, menu links and exit.
 */
package app.lanvebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import app.lanvebex.api.GrantPermissionsActivity;
import app.lanvebex.core.OpenVpnService;
import backend.Backend;

/** The app's jobs, run through MainActivity against the backend replacement of stubs/backend. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The toast expected whenever the backend cannot be reached; the gift test expects it after a
     * prefix.
     */
    private static final String NO_INTERNET = "ارتباط با اینترنت خود را بررسی کنید";
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private OpenVpnService vpn;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Path dir = Files.createTempDirectory("backend");
        Files.copy(Paths.get("stubs/backend/backend.properties"), dir.resolve("backend.properties"));
        Files.copy(Paths.get("stubs/backend/servers.json"), dir.resolve("servers.json"));
        LocalDate today = LocalDate.now();
        // Dates are relative to today, so the day counts asserted later hold on any run. ali has
        // 30 from 10 days ago, which leaves the 20 checked in loginBranches. sara's 30 from 32
        // days ago ended 2 days ago. free7's 1 from 5 days ago ended 4 days ago. reza has a dash
        // where the others have a date, and loginBranches expects no remaining-days count for
        // reza.
        Files.writeString(dir.resolve("accounts.txt"), "ali 1234 30 " + today.minusDays(10) + " -\nreza 5678 90 - -\n"
                + "sara 4321 30 " + today.minusDays(32) + " -\nfree7 7777 1 " + today.minusDays(5) + " -\n");
        // tearDown stops this backend; tests that stop it early simulate a lost connection.
        backend = new Backend(dir);
        // Android's part: the service that VPNConnector binds
        vpn = Robolectric.buildService(OpenVpnService.class).create().get();
        // Every bindService for OpenVpnService now gets this instance's local binder, obtained
        // with an action-less Intent, so the activity and the test share one service and its
        // state.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVpnService.class), vpn.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Checks once, then runs up to 500 rounds of queued main-looper work with a 10 ms sleep, about
     * five seconds, so the Volley and tunnel threads can post back. The test fails if the
     * condition never holds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        boolean met = done.getAsBoolean();
        for (int i = 0; i < 500 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            met = done.getAsBoolean();
        }
        assertTrue(met);
    }

    private void start(Intent intent) throws InterruptedException {
        // setup runs the activity through resume. The wait for the server spinner's adapter marks
        // the servers answer as applied, and the last idle runs any work queued behind it.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        await(() -> ((Spinner) view(R.id.fragment_connct_spiner_serverlist)).getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void login(String user, String password) {
        ((TextView) view(R.id.usernameText1)).setText(user);
        ((TextView) view(R.id.passwordText1)).setText(password);
        // Pressing connect with both fields filled is what sends the auth request.
        view(R.id.btnConnect1).performClick();
    }

    private static String toastAfter(Runnable action) throws InterruptedException {
        // Reset first so that a toast from an earlier step cannot satisfy the wait.
        ShadowToast.reset();
        action.run();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static AlertDialog dialogAfter(Runnable action) throws InterruptedException {
        // Reset first, as in toastAfter, so only a dialog raised by action counts.
        ShadowAlertDialog.reset();
        action.run();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Logs in as ali; the user answers the VPN permission prompt with result. */
    private GrantPermissionsActivity grant(int result) throws InterruptedException {
        login("ali", "1234");
        // A good login is expected to start GrantPermissionsActivity; peek leaves that intent for
        // getNextStartedActivity to take below.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Clears earlier records so that getNextStartedService later returns the service started
        // by the grant.
        shadowOf(app).clearStartedServices();
        GrantPermissionsActivity grant = Robolectric.buildActivity(GrantPermissionsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Answers the prepare request that the grant's onCreate started, as if the system consent
        // screen returned result.
        shadowOf(grant).receiveResult(shadowOf(grant).getNextStartedActivityForResult().intent, result, null);
        return grant;
    }

    /** Android's part: starts the service as GrantPermissionsActivity asked. */
    private void connect() throws InterruptedException {
        grant(Activity.RESULT_OK);
        // Robolectric only records startService, so the recorded intent is handed to the shared
        // service by hand.
        vpn.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Waits for either final state; each test then asserts which one it expects.
        await(() -> vpn.getConnectionState() == 6 || vpn.getConnectionState() == 5);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startFromLauncherLoadsServersAndNotice() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        start(launch);
        Spinner servers = view(R.id.fragment_connct_spiner_serverlist);
        assertEquals(3, servers.getCount());
        assertEquals("هلند", servers.getSelectedItem());
        assertTrue(shadowOf((WebView) view(R.id.frgment_conect_befor_web)).getLastLoadedUrl().endsWith("/before.html"));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void startWithBackendDownToasts() throws Exception {
        backend.stop();
        // With the backend stopped, the servers request fails during setup and the toast is shown.
        assertEquals(NO_INTERNET, toastAfter(() -> Robolectric.buildActivity(MainActivity.class).setup()));
    }

    @Test
    public void pickingServerSetsAddressAndName() throws Exception {
        start(null);
        ((Spinner) view(R.id.fragment_connct_spiner_serverlist)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("vpn.invalid", activity.selectedServerIp);
        assertEquals("فرانسه", text(R.id.connection_server));
        assertEquals("فرانسه", lanvebexService.serverName);
    }

    @Test
    public void showPasswordLabelSwitchesInputType() throws Exception {
        start(null);
        view(R.id.lvl_showPassword).performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, ((TextView) view(R.id.passwordText1)).getInputType());
        view(R.id.lvl_showPassword).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, ((TextView) view(R.id.passwordText1)).getInputType());
    }

    @Test
    public void rememberMeKeepsCredentialsForNextStart() throws Exception {
        // The credentials file in app storage; remember-me writes it as the user, four colons,
        // then the password.
        Path saved = app.getFileStreamPath("configleak.txt").toPath();
        start(null);
        view(R.id.remember_me_text1).performClick();
        login("ali", "1234");
        await(() -> Files.exists(saved));
        assertEquals("ali::::1234", Files.readString(saved));

        // A second start reads the file back into the fields and ticks the box. Unticking and
        // logging in again rewrites the file down to a single byte.
        start(null);
        assertEquals("1234", text(R.id.passwordText1));
        assertTrue(((CheckBox) view(R.id.saveLoginData1)).isChecked());
        view(R.id.remember_me_text1).performClick();
        login("ali", "1234");
        await(() -> saved.toFile().length() == 1);
    }

    @Test
    public void giftAccountOncePerDevice() throws Exception {
        start(null);
        // The first gift fills an account named free… with an 8-character password. A second press
        // from the same device gets the refusal dialog, and with the backend down the toast adds a
        // prefix.
        view(R.id.lbl_gift).performClick();
        await(() -> text(R.id.usernameText1).startsWith("free"));
        assertEquals(8, text(R.id.passwordText1).length());
        assertTrue(message(dialogAfter(() -> view(R.id.lbl_gift).performClick())).contains("امکان دریافت اکانت هدیه وجود ندارد"));
        backend.stop();
        assertEquals("لطفا " + NO_INTERNET, toastAfter(() -> view(R.id.lbl_gift).performClick()));
    }

    @Test
    public void loginBranches() throws Exception {
        start(null);
        // A single space counts as an empty password. Each bad case ends in its own toast or
        // dialog: no user, no password, a wrong password, sara's lapsed account and free7's lapsed
        // free account.
        assertEquals("لطفا نام کاربری خود را وارد نمایید", toastAfter(() -> login("", "1234")));
        assertEquals("لطفا کلمه عبور خود را وارد نمایید", toastAfter(() -> login("ali", " ")));
        assertEquals("نام کاربری یا رمز عبور نا معتبر است.", message(dialogAfter(() -> login("ali", "0000"))));
        assertEquals(String.format("اعتبار اکانت شما 2 روز پیش به اتمام رسیده است.%n"), message(dialogAfter(() -> login("sara", "4321"))));
        assertTrue(message(dialogAfter(() -> login("free7", "7777"))).matches("(?s).* 4 روز .*اکانت رایگان.*"));

        // Valid accounts go on to start the grant activity; ali shows 20 remaining days, while
        // reza's count is hidden.
        login("ali", "1234");
        await(() -> shadowOf(activity).getNextStartedActivity() != null);
        assertEquals("20 روز ", text(R.id.remained_time));
        assertEquals(View.VISIBLE, view(R.id.remained_time).getVisibility());
        login("reza", "5678");
        await(() -> shadowOf(activity).getNextStartedActivity() != null);
        assertEquals(View.GONE, view(R.id.remained_time).getVisibility());

        backend.stop();
        assertEquals(NO_INTERNET, toastAfter(() -> login("ali", "1234")));
    }

    @Test
    public void connectGoesThroughStatesToLoggedLayout() throws Exception {
        start(null);
        connect();
        assertEquals(5, vpn.getConnectionState());
        assertEquals(View.GONE, view(R.id.LoginLayout1).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.LoggedLayout1).getVisibility());
        assertEquals(lanvebexService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf((WebView) view(R.id.frgment_conect_after_web)).getLastLoadedUrl().endsWith("/after.html"));
    }

    @Test
    public void refusedPermissionStartsNoService() throws Exception {
        start(null);
        // A refused prompt still finishes the grant activity but starts no service.
        assertTrue(grant(Activity.RESULT_CANCELED).isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void failedServerDialogShownOnResumeDismissedOnPause() throws Exception {
        start(null);
        ((Spinner) view(R.id.fragment_connct_spiner_serverlist)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        connect();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(6, vpn.getConnectionState());
        assertEquals(View.VISIBLE, view(R.id.LoginLayout1).getVisibility());
        assertEquals("Unable to resolve vpn.invalid", message(dialog));
        controller.pause();
        assertFalse(dialog.isShowing());
        assertTrue(dialogAfter(controller::resume).isShowing());
    }

    @Test
    public void disconnectStopsVpnAndHidesNotice() throws Exception {
        start(null);
        connect();
        // stopVPN reaches state 6 synchronously, so no wait is needed.
        view(R.id.btnDisconnect).performClick();
        assertEquals(6, vpn.getConnectionState());
        assertEquals(View.GONE, view(R.id.frgment_conect_after_web).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.LoginLayout1).getVisibility());
    }

    @Test
    public void connectionTimeMovesInScreenAndNotification() throws Exception {
        start(null);
        connect();
        // Started by hand because Robolectric does not run started services. Idling 3.5 s of
        // looper time gives ticks at 0, 1, 2 and 3 seconds, so the notification reads 00:00:03
        // followed by ali's 20 days. The screen, updated on its own schedule, shows 2 or 3
        // seconds.
        Robolectric.buildService(lanvebexService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(text(R.id.connection_time).matches("00:00:0[23]"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        assertEquals("00:00:03  20 روز ", shadowOf(notifications).getNotification(2).extras.getString("android.text"));
    }

    @Test
    public void lastProfileRestoredAtStart() throws Exception {
        start(null);
        connect();
        // After a connect, a fresh activity restores the address of the server used and ali's
        // credentials.
        start(null);
        assertEquals("localhost", activity.selectedServerIp);
        assertEquals("ali", text(R.id.usernameText1));
        assertEquals("1234", text(R.id.passwordText1));
    }

    private String opened() {
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void toolbarMenuOpensLinks() throws Exception {
        start(null);
        // Share starts a chooser whose inner intent carries the download link; support and website
        // open view intents, with the website being the backend root itself.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith("/download.html"));
        shadowOf(activity).clickMenuItem(R.id.action_support);
        assertTrue(opened().endsWith("/support.html"));
        shadowOf(activity).clickMenuItem(R.id.action_website);
        assertEquals(app.getString(R.string.backend_url), opened());
    }

    private void drawerItem(int id) {
        // Calls the listener directly instead of tapping inside the drawer.
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(id));
    }

    @Test
    public void drawerItemsOpenLinksAndGift() throws Exception {
        start(null);
        drawerItem(R.id.nav_buy);
        // nav_buy opens the backend root plus buy-sharj/; nav_gift sends the same gift request as
        // the label.
        assertEquals(app.getString(R.string.backend_url) + "buy-sharj/", opened());
        drawerItem(R.id.nav_forgetpassword);
        assertTrue(opened().endsWith("/forget-password.html"));
        drawerItem(R.id.nav_gift);
        await(() -> text(R.id.usernameText1).startsWith("free"));
    }

    @Test
    public void exitDisconnectsAndStopsEverything() throws Exception {
        start(null);
        connect();
        // Allows everything except exit, which becomes a SecurityException carrying the status.
        // The test JVM survives, and the status is asserted to be 1.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            drawerItem(R.id.nav_exit);
        } catch (SecurityException expected) {
            assertEquals("exit 1", expected.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // Before exiting, the activity disconnected the VPN, stopped lanvebexService and killed
        // its own process.
        assertEquals(6, vpn.getConnectionState());
        assertEquals(lanvebexService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void expiryDialogBuyButtonOpensWebsite() throws Exception {
        start(null);
        // The negative button of sara's expiry dialog opens the backend root.
        dialogAfter(() -> login("sara", "4321")).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.backend_url), opened());
    }

    @Test
    public void backClosesOpenDrawer() throws Exception {
        start(null);
        DrawerLayout drawer = view(R.id.drawer_layout);
        // The drawer is opened without animation; back must close it rather than finish the
        // activity.
        drawer.openDrawer(Gravity.START, false);
        activity.onBackPressed();
        // the closing slide moves at each drawing, which this host leaves to the test
        for (int i = 0; i < 100 && drawer.isDrawerOpen(Gravity.START); i++) {
            // The loop is capped at 100 rounds of 20 ms, so a drawer that never closes fails the
            // assertion instead of hanging the test.
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(activity.isFinishing());
    }
}

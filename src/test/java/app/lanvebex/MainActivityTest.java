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
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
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
import backend.Backend;
import app.lanvebex.core.OpenVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private OpenVpnService vpn;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Path dir = Files.createTempDirectory("backend");
        for (String file : new String[]{"backend.properties", "servers.json"}) {
            Files.copy(Paths.get("stubs/backend", file), dir.resolve(file));
        }
        LocalDate today = LocalDate.now();
        Files.writeString(dir.resolve("accounts.txt"), "ali 1234 30 " + today.minusDays(10) + " -\nreza 5678 90 - -\n"
                + "sara 4321 30 " + today.minusDays(32) + " -\nfree7 7777 1 " + today.minusDays(5) + " -\n");
        backend = new Backend(dir);
        // Android's part: the service that VPNConnector binds
        vpn = Robolectric.buildService(OpenVpnService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVpnService.class), vpn.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        boolean met = done.getAsBoolean();
        for (int i = 0; i < 500 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            met = done.getAsBoolean();
        }
        assertTrue(met);
    }

    private MainActivity start() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        await(() -> ((Spinner) view(R.id.fragment_connct_spiner_serverlist)).getAdapter() != null);
        return activity;
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void login(String user, String password) {
        ((EditText) view(R.id.usernameText1)).setText(user);
        ((EditText) view(R.id.passwordText1)).setText(password);
        view(R.id.btnConnect1).performClick();
    }

    private static String toastAfter(Runnable action) throws InterruptedException {
        ShadowToast.reset();
        action.run();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String dialogAfter(Runnable action) throws InterruptedException {
        ShadowAlertDialog.reset();
        action.run();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Logs in and does Android's part of connecting: the user answers the VPN permission prompt with result. */
    private GrantPermissionsActivity login(String user, String password, int result) throws InterruptedException {
        login(user, password);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        shadowOf(app).clearStartedServices();
        GrantPermissionsActivity grant = Robolectric.buildActivity(GrantPermissionsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(grant).receiveResult(shadowOf(grant).getNextStartedActivityForResult().intent, result, null);
        return grant;
    }

    private void connect(String user, String password) throws InterruptedException {
        login(user, password, Activity.RESULT_OK);
        vpn.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        await(() -> vpn.getConnectionState() == 6 || vpn.getConnectionState() == 5);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startFromLauncherLoadsServersAndNotice() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        Spinner servers = view(R.id.fragment_connct_spiner_serverlist);
        await(() -> servers.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, servers.getCount());
        assertEquals(1, servers.getSelectedItemPosition());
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
        assertEquals("ارتباط با اینترنت خود را بررسی کنید",
                toastAfter(() -> activity = Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void pickingServerSetsAddressAndName() throws Exception {
        start();
        ((Spinner) view(R.id.fragment_connct_spiner_serverlist)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("vpn.invalid", activity.selectedServerIp);
        assertEquals("فرانسه", ((TextView) view(R.id.connection_server)).getText().toString());
        assertEquals("فرانسه", lanvebexService.serverName);
    }

    @Test
    public void showPasswordLabelSwitchesInputType() throws Exception {
        start();
        EditText password = view(R.id.passwordText1);
        view(R.id.lvl_showPassword).performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        view(R.id.lvl_showPassword).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }

    @Test
    public void rememberMeKeepsCredentialsForNextStart() throws Exception {
        start();
        view(R.id.remember_me_text1).performClick();
        login("ali", "1234");
        await(() -> app.getFileStreamPath("configleak.txt").exists());
        assertEquals("ali::::1234", Files.readString(app.getFileStreamPath("configleak.txt").toPath()));

        start();
        assertEquals("ali", ((EditText) view(R.id.usernameText1)).getText().toString());
        assertTrue(((android.widget.CheckBox) view(R.id.saveLoginData1)).isChecked());
        view(R.id.remember_me_text1).performClick();
        login("ali", "1234");
        await(() -> "-".equals(read("configleak.txt")));
    }

    private String read(String file) {
        try {
            return Files.readString(app.getFileStreamPath(file).toPath());
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void giftAccountOncePerDevice() throws Exception {
        start();
        view(R.id.lbl_gift).performClick();
        EditText user = view(R.id.usernameText1);
        await(() -> user.getText().toString().startsWith("free"));
        assertEquals(8, ((EditText) view(R.id.passwordText1)).getText().length());
        assertEquals("با عرض پوزش! در حال حاضر امکان دریافت اکانت هدیه وجود ندارد.",
                dialogAfter(() -> view(R.id.lbl_gift).performClick()));
        backend.stop();
        assertEquals("لطفا ارتباط با اینترنت خود را بررسی کنید", toastAfter(() -> view(R.id.lbl_gift).performClick()));
    }

    @Test
    public void loginBranches() throws Exception {
        start();
        assertEquals("لطفا نام کاربری خود را وارد نمایید", toastAfter(() -> login("", "1234")));
        assertEquals("لطفا کلمه عبور خود را وارد نمایید", toastAfter(() -> login("ali", " ")));
        assertEquals("نام کاربری یا رمز عبور نا معتبر است.", dialogAfter(() -> login("ali", "0000")));
        assertEquals(String.format("اعتبار اکانت شما 2 روز پیش به اتمام رسیده است.%n"), dialogAfter(() -> login("sara", "4321")));
        assertTrue(dialogAfter(() -> login("free7", "7777")).contains("4 روز پیش به اتمام رسیده است." + String.format("%n") + "شما از اکانت رایگان"));

        login("ali", "1234");
        await(() -> shadowOf(activity).getNextStartedActivity() != null);
        assertEquals("20 روز ", ((TextView) view(R.id.remained_time)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.remained_time).getVisibility());

        login("reza", "5678");
        await(() -> shadowOf(activity).getNextStartedActivity() != null);
        assertEquals(View.GONE, view(R.id.remained_time).getVisibility());

        backend.stop();
        assertEquals("ارتباط با اینترنت خود را بررسی کنید", toastAfter(() -> login("ali", "1234")));
    }

    @Test
    public void connectGoesThroughStatesToLoggedLayout() throws Exception {
        start();
        connect("ali", "1234");
        assertEquals(5, vpn.getConnectionState());
        assertEquals(View.GONE, view(R.id.LoginLayout1).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.LoggedLayout1).getVisibility());
        assertTrue(lanvebexService.enabled);
        assertEquals(lanvebexService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf((WebView) view(R.id.frgment_conect_after_web)).getLastLoadedUrl().endsWith("/after.html"));
        assertEquals("localhost", vpn.getReconnectName());
    }

    @Test
    public void refusedPermissionStartsNoService() throws Exception {
        start();
        assertTrue(login("ali", "1234", Activity.RESULT_CANCELED).isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void failedServerDialogShownOnResumeDismissedOnPause() throws Exception {
        start();
        ((Spinner) view(R.id.fragment_connct_spiner_serverlist)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();
        connect("ali", "1234");
        assertEquals(6, vpn.getConnectionState());
        assertEquals(View.VISIBLE, view(R.id.LoginLayout1).getVisibility());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to resolve vpn.invalid", shadowOf(dialog).getMessage().toString());
        controller.pause();
        assertFalse(dialog.isShowing());
        ShadowAlertDialog.reset();
        controller.resume();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void disconnectStopsVpnAndHidesNotice() throws Exception {
        start();
        connect("ali", "1234");
        view(R.id.btnDisconnect).performClick();
        assertEquals(6, vpn.getConnectionState());
        assertEquals(View.GONE, view(R.id.frgment_conect_after_web).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.LoginLayout1).getVisibility());
        assertFalse(lanvebexService.enabled);
    }

    @Test
    public void connectionTimeMovesInScreenAndNotification() throws Exception {
        start();
        connect("ali", "1234");
        Robolectric.buildService(lanvebexService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        String shown = ((TextView) view(R.id.connection_time)).getText().toString();
        assertTrue(shown, shown.matches("00:00:0[23]"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        String text = shadowOf(notifications).getNotification(2).extras.getString("android.text");
        assertEquals(lanvebexService.timerStr + "  20 روز ", text);
    }

    @Test
    public void lastProfileRestoredAtStart() throws Exception {
        start();
        connect("ali", "1234");
        start();
        assertEquals("localhost", activity.selectedServerIp);
        assertEquals("ali", ((EditText) view(R.id.usernameText1)).getText().toString());
        assertEquals("1234", ((EditText) view(R.id.passwordText1)).getText().toString());
    }

    @Test
    public void toolbarMenuOpensLinks() throws Exception {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith("/download.html"));
        shadowOf(activity).clickMenuItem(R.id.action_support);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/support.html"));
        shadowOf(activity).clickMenuItem(R.id.action_website);
        assertEquals(backendUrl(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private String backendUrl() {
        return app.getString(R.string.backend_url);
    }

    private void drawerItem(int id) {
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(id));
    }

    @Test
    public void drawerItemsOpenLinksAndGift() throws Exception {
        start();
        drawerItem(R.id.nav_buy);
        assertEquals(backendUrl() + "buy-sharj/", shadowOf(activity).getNextStartedActivity().getDataString());
        drawerItem(R.id.nav_forgetpassword);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/forget-password.html"));
        drawerItem(R.id.nav_gift);
        await(() -> ((EditText) view(R.id.usernameText1)).getText().toString().startsWith("free"));
    }

    @Test
    public void exitDisconnectsAndStopsEverything() throws Exception {
        start();
        connect("ali", "1234");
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
        assertEquals(6, vpn.getConnectionState());
        assertEquals(lanvebexService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void expiryDialogBuyButtonOpensWebsite() throws Exception {
        start();
        dialogAfter(() -> login("sara", "4321"));
        ShadowAlertDialog.getLatestAlertDialog();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(backendUrl(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backClosesOpenDrawer() throws Exception {
        start();
        DrawerLayout drawer = view(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        activity.onBackPressed();
        // the closing slide goes on at each drawing, which this host leaves to the test
        for (int i = 0; i < 100 && drawer.isDrawerOpen(Gravity.START); i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(activity.isFinishing());
    }
}

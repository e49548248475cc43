/*
 * Tests the app's broadcast receivers by sending system and app broadcasts under Robolectric and
 * checking their effects. The effects checked are the started ReportService, the daemon client's
 * login state, the ACERCLOUD account and a debug flag. The send helper idles the main looper after
 * each broadcast so receivers have run before the assertions. Sign-in state comes from
 * BgTestSupport.signIn.
 */
package com.galdador.ccd.receiver;

import static com.galdador.ccd.BgTestSupport.EMAIL;
import static com.galdador.ccd.BgTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.ccd.service.ReportService;
import com.galdador.ccd.util.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * sendBroadcast only queues delivery. Idling the main looper runs onReceive and anything it
     * posts, so the checks after send see the finished result.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsTheReportServiceWithTheProvisionedState() {
        // DEVICE_PROVISIONED is set to 0 so the service extra must be false. The getBooleanExtra
        // default of true makes a missing extra fail the test.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.DEVICE_PROVISIONED, 0);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ReportService.class.getName(), started.getComponent().getClassName());
        assertFalse(started.getBooleanExtra(ReportService.EXTRA_DEVICE_PROVISIONED, true));
    }

    @Test
    public void connectivityStartsTheReportServiceWhileOnline() throws Exception {
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // The service start arrives after send has returned, so the test polls up to 200 times at
        // 10 ms, about 2 s. If nothing starts, started stays null and the next line throws.
        Intent started = null;
        for (int i = 0; i < 200 && started == null; i++) {
            Thread.sleep(10);
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(ReportService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void removingTheAccountSignsTheDaemonOut() {
        CcdiClient client = signIn(app);
        // The account is removed before the broadcast, so the receiver finds it gone and signs the
        // signed-in client out.
        AccountManager.get(app).removeAccountExplicitly(new Account(EMAIL, "com.galdador.accounts.ACERCLOUD"));

        send(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));

        assertFalse(client.isLoggedIn());
    }

    @Test
    public void logoutStartRemovesTheAccountUnlessTheUserSignedOut() {
        signIn(app);
        // The same signed-in state serves both sends in order: reason code 1 leaves the account in
        // place, and reason code 3 removes it.
        send(new Intent("com.galdador.aop.action.LOGOUT_START").putExtra("com.galdador.aop.extra.LOGOUT_REASON_CODE", 1));
        assertNotNull(Utility.getAcerCloudAccount(app));

        send(new Intent("com.galdador.aop.action.LOGOUT_START").putExtra("com.galdador.aop.extra.LOGOUT_REASON_CODE", 3));
        assertNull(Utility.getAcerCloudAccount(app));
    }

    @Test
    public void debugCommandSwitchesTheDebugFlag() {
        // The explicit class targets DebugModeControlReceiver. Each send copies this base intent
        // and adds only the value, so the flag goes true and then back to false.
        Intent command = new Intent().setClass(app, DebugModeControlReceiver.class)
                .putExtra("debug_command", Utility.DEBUG_MODE_UPGRADE_FORCE_SERVER);
        send(new Intent(command).putExtra("debug_command_value", true));
        assertTrue(Utility.isDebugMode(Utility.DEBUG_MODE_UPGRADE_FORCE_SERVER));

        send(new Intent(command).putExtra("debug_command_value", false));
        assertFalse(Utility.isDebugMode(Utility.DEBUG_MODE_UPGRADE_FORCE_SERVER));
    }
}

/*
 * Checks how the app starts and signs in under Robolectric: the launcher asking for permissions
 * and choosing Welcome, the dashboard, registration or single sign-on; the SDK sign-in page
 * handing back a result; and the system authenticator adding an account. Tests build activities
 * from chosen intents and read the next started activity or service from the shadow. They run the
 * sign-in page through UiTestSupport.signInOnPage and feed its result back with receiveResult. The
 * state being checked lives in the shadow AccountManager, CcdiClient and the app's preferences,
 * which the tests prepare through UiTestSupport before building any activity.
 */
package com.galdador.ccd.ui;

import static com.galdador.ccd.ui.UiTestSupport.EMAIL;
import static com.galdador.ccd.ui.UiTestSupport.app;
import static com.galdador.ccd.ui.UiTestSupport.launch;
import static com.galdador.ccd.ui.UiTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.ui.CCMWelcomeActivity;
import com.galdador.ccd.R;
import com.galdador.ccd.authenticator.AuthenticatorService;
import com.galdador.ccd.service.ReportService;
import com.galdador.ccd.util.GlobalPreferencesManager;
import com.galdador.ccd.util.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher, sign-in, single sign-on, sign-in from OOBE, adding the account. */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndSignInTest {
    /**
     * Account type the app stores its account under; every account lookup below filters by it.
     */
    private static final String TYPE = "com.galdador.accounts.ACERCLOUD";
    private final AccountManager accounts = AccountManager.get(app());

    /**
     * Starts the activity named by the package's launch intent, which the tests expect to be
     * MainEntranceActivity.
     */
    private static MainEntranceActivity launcher() {
        return launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    private static Intent welcome() {
        return new Intent(app(), WelcomeActivity.class);
    }

    @Test
    public void launchAsksForPermissionsAlertsWhenStorageIsDeniedThenOpensWelcome() {
        MainEntranceActivity entrance = launcher();
        ShadowActivity.PermissionsRequest request = shadowOf(entrance).getLastRequestedPermission();
        // The launcher asks for five permissions in one request; the loop answers each one,
        // denying only WRITE_EXTERNAL_STORAGE.
        assertEquals(5, request.requestedPermissions.length);
        int[] results = new int[5];
        for (int i = 0; i < 5; i++) {
            boolean storage = Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(request.requestedPermissions[i]);
            results[i] = storage ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
        // Denying storage alone brings up the alert, and the entrance stays open behind it.
        entrance.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(entrance.getString(R.string.need_permission_storage, entrance.getString(R.string.app_name)),
                shadowOf(alert).getMessage().toString());
        assertFalse(entrance.isFinishing());

        // Once all permissions are granted, a fresh launch moves on to Welcome and finishes
        // itself.
        UiTestSupport.grantPermissions();
        entrance = launcher();
        assertEquals(WelcomeActivity.class.getName(), nextStarted(entrance).getComponent().getClassName());
        assertTrue(entrance.isFinishing());
    }

    @Test
    public void launchOpensDashboardWhenSignedInSsoWhenSignedOutAndRegistrationFromSettings() {
        // When signed in, the launcher opens the dashboard.
        UiTestSupport.signedIn();
        assertEquals(EntryDashboardActivity.class.getName(), nextStarted(launcher()).getComponent().getClassName());

        // A MAIN intent naming the SettingsEntranceActivity component, given to
        // MainEntranceActivity, leads to device registration instead.
        Intent fromSettings = new Intent(Intent.ACTION_MAIN).setComponent(
                new ComponentName(app().getPackageName(), "com.galdador.ccd.SettingsEntranceActivity"));
        MainEntranceActivity entrance = Robolectric.buildActivity(MainEntranceActivity.class, fromSettings).setup().get();
        assertEquals(RegisterDeviceActivity.class.getName(), nextStarted(entrance).getComponent().getClassName());

        // Logging out of CcdiClient keeps the stored account, and the launcher then opens Welcome
        // with EXTRA_PERFORM_SSO set to true.
        new CcdiClient(app()).doLogout();
        Intent started = nextStarted(launcher());
        assertEquals(WelcomeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("com.galdador.ccd.extra.EXTRA_PERFORM_SSO", false));
    }

    @Test
    public void signInOnTheSdkPageStoresTheAccountAndOpensTheDashboard() throws Exception {
        UiTestSupport.grantPermissions();
        UiTestSupport.createAccount(false);
        // Without EXTRA_PERFORM_SSO, Welcome goes straight to the SDK's CCMWelcomeActivity page.
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, welcome()).setup().get();
        Intent page = nextStarted(activity);
        assertEquals(CCMWelcomeActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(UiTestSupport.signInOnPage(page));

        // A RESULT_OK from the page makes Welcome store the account and ids, then open the
        // dashboard.
        shadowOf(activity).receiveResult(page, Activity.RESULT_OK, null);
        Account[] stored = accounts.getAccountsByType(TYPE);
        assertEquals(EMAIL, stored[0].name);
        // ACCOUNT_SHARED holds JSON whose USER_ID matches the CcdiClient user; the same id is
        // written to the cloud_user_id preference and the device id to Utility.
        JSONObject shared = new JSONObject(accounts.getUserData(stored[0], "com.galdador.ccd.extra.ACCOUNT_SHARED"));
        assertEquals(new CcdiClient(app()).getUserId(), shared.getLong("USER_ID"));
        assertEquals(new CcdiClient(app()).getUserId(), GlobalPreferencesManager.getLong(app(), "cloud_user_id", 0));
        assertEquals(new CcdiClient(app()).getDeviceId(), Utility.getMyDeviceId(app()));
        assertEquals(EntryDashboardActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void singleSignOnShowsTheStoredIdAndYesSignsInAgain() {
        // signedIn followed by doLogout leaves a stored account but no session, the state in which
        // Welcome offers single sign-on.
        UiTestSupport.signedIn();
        new CcdiClient(app()).doLogout();
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class,
                welcome().putExtra("com.galdador.ccd.extra.EXTRA_PERFORM_SSO", true)).setup().get();
        // Yes gets its listener only after an asynchronous step, so the test waits for it before
        // reading the texts.
        UiTestSupport.waitUntil(() -> activity.findViewById(R.id.button_sso_yes).hasOnClickListeners());
        assertEquals(EMAIL, ((TextView) activity.findViewById(R.id.sso_acer_id)).getText().toString());
        assertEquals("Yes", ((TextView) activity.findViewById(R.id.button_sso_yes)).getText().toString());
        assertEquals("No", ((TextView) activity.findViewById(R.id.button_sso_no)).getText().toString());

        // Yes signs in again with the stored account and opens the dashboard.
        activity.findViewById(R.id.button_sso_yes).performClick();
        assertEquals(EntryDashboardActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(new CcdiClient(app()).isLoggedIn());
    }

    @Test
    public void singleSignOnFailureEnablesYesAgainAndNoRemovesTheAccount() {
        UiTestSupport.signedIn();
        new CcdiClient(app()).doLogout();
        Account account = accounts.getAccountsByType(TYPE)[0];
        // ids left from an earlier link of this account
        accounts.setUserData(account, "com.galdador.ccd.extra.ACCOUNT_SHARED", "{\"USER_ID\":1,\"DEVICE_ID\":7}");
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class,
                welcome().putExtra("com.galdador.ccd.extra.EXTRA_PERFORM_SSO", true)).setup().get();
        UiTestSupport.waitUntil(() -> activity.findViewById(R.id.button_sso_yes).hasOnClickListeners());

        // With these ids the sign-in fails: a toast is shown, no session exists, and Yes becomes
        // usable again.
        activity.findViewById(R.id.button_sso_yes).performClick();
        // Waiting for Yes to be enabled is how the test waits for the failed attempt to end.
        UiTestSupport.waitUntil(() -> activity.findViewById(R.id.button_sso_yes).isEnabled());
        assertEquals("Unable to login.", ShadowToast.getTextOfLatestToast());
        assertFalse(new CcdiClient(app()).isLoggedIn());

        // No removes the stored account asynchronously and opens the SDK sign-in page.
        activity.findViewById(R.id.button_sso_no).performClick();
        UiTestSupport.waitUntil(() -> accounts.getAccountsByType(TYPE).length == 0);
        assertEquals(CCMWelcomeActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void singleSignOnWithoutSharedIdsOpensTheSignInPageOnce() {
        UiTestSupport.signedIn();
        new CcdiClient(app()).doLogout();
        // With no shared ids, Welcome skips the Yes/No prompt and opens the sign-in page at once.
        accounts.setUserData(accounts.getAccountsByType(TYPE)[0], "com.galdador.ccd.extra.ACCOUNT_SHARED", null);
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class,
                welcome().putExtra("com.galdador.ccd.extra.EXTRA_PERFORM_SSO", true)).setup();
        WelcomeActivity activity = controller.get();
        Intent page = nextStarted(activity);
        assertEquals(CCMWelcomeActivity.class.getName(), page.getComponent().getClassName());
        // Pausing and stopping matches leaving Welcome for the page, so the restart below replays
        // the return.
        controller.pause().stop();
        assertTrue(UiTestSupport.signInOnPage(page));

        // back from the page, onStart comes before the result
        controller.restart();
        // onStart on return must not open the page a second time; nothing is started before the
        // result arrives.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The result alone then opens the dashboard.
        shadowOf(activity).receiveResult(page, Activity.RESULT_OK, null);
        assertEquals(EntryDashboardActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void signInFromOobeReportsTheDeviceAndReturnsOk() {
        UiTestSupport.grantPermissions();
        UiTestSupport.createAccount(false);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class,
                welcome().putExtra("com.galdador.ccd.extra.EXTRA_KEY_SIGNIN_PROGRESS_END_BEFORE", 4)).setup().get();
        Intent report = shadowOf(activity).getNextStartedService();
        assertEquals(ReportService.class.getName(), report.getComponent().getClassName());
        assertTrue(report.getBooleanExtra("com.galdador.ccd.extras.DEVICE_PROVISIONED", false));
        Intent page = nextStarted(activity);
        assertEquals(4, page.getIntExtra("com.galdador.ccd.extra.EXTRA_KEY_SIGNIN_PROGRESS_END_BEFORE", 0));
        assertTrue(UiTestSupport.signInOnPage(page));

        // On this path a successful sign-in finishes Welcome with RESULT_OK and stores exactly one
        // account.
        shadowOf(activity).receiveResult(page, Activity.RESULT_OK, null);
        UiTestSupport.waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, accounts.getAccountsByType(TYPE).length);
    }

    @Test
    public void addingAnAccountInSystemSettingsOpensSignInOnceAndIsRefusedWhenSignedIn() throws Exception {
        UiTestSupport.grantPermissions();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        UiTestSupport.createAccount(false);
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        // Binds AuthenticatorService with the authenticator action and calls addAccount directly
        // through its binder interface, the same way AccountManager calls an authenticator.
        IBinder binder = Robolectric.buildService(AuthenticatorService.class, bind).create().get().onBind(bind);
        // A one-slot array lets the anonymous response hand back its bundle; the same slot is
        // overwritten later when the account is added.
        final Bundle[] result = new Bundle[1];
        IAccountAuthenticator.Stub.asInterface(binder).addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                result[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        }, TYPE, null, null, new Bundle());
        // addAccount answers with an intent carrying EXTRA_MANUAL_ADD_ACCOUNT rather than with an
        // account.
        Intent addAccount = result[0].getParcelable(AccountManager.KEY_INTENT);
        assertTrue(addAccount.getBooleanExtra("com.galdador.ccd.extra.EXTRA_MANUAL_ADD_ACCOUNT", false));

        // Launched from that intent, Welcome opens the sign-in page; after RESULT_OK it stores the
        // account and finishes without starting another activity.
        WelcomeActivity activity = launch(addAccount);
        Intent page = nextStarted(activity);
        assertTrue(UiTestSupport.signInOnPage(page));
        shadowOf(activity).receiveResult(page, Activity.RESULT_OK, null);
        assertEquals(1, accounts.getAccountsByType(TYPE).length);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // the authenticator's caller gets the account, not "canceled"
        assertEquals(EMAIL, result[0].getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(TYPE, result[0].getString(AccountManager.KEY_ACCOUNT_TYPE));

        // A second add while an account exists finishes at once and shows the cannot-add toast.
        WelcomeActivity again = launch(addAccount);
        assertTrue(again.isFinishing());
        assertEquals(app().getString(R.string.message_cannot_add_account), ShadowToast.getTextOfLatestToast());
    }
}

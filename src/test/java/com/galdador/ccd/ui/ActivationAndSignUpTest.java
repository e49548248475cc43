/*
 * Drives the activation screen, sign-up and sign-in through ProgressingActivity, against the local
 * account store that CloudStore and CcdiClient read. Each click starts a ProgressingActivity whose
 * bundle_process_type selects the operation. nextStarted takes that intent and runForResult runs
 * it and returns its result code, after which the screen shows a dialog or finishes. Tests first
 * shape the store with createAccount, by removing the accounts key, or by requiring mail
 * validation. They then check the dialog text, the account added to AccountManager, the stored
 * user id, and the post-login start of CcdBackgroundService.
 */
package com.galdador.ccd.ui;

import static com.galdador.ccd.ui.UiTestSupport.EMAIL;
import static com.galdador.ccd.ui.UiTestSupport.PASSWORD;
import static com.galdador.ccd.ui.UiTestSupport.app;
import static com.galdador.ccd.ui.UiTestSupport.nextStarted;
import static com.galdador.ccd.ui.UiTestSupport.runForResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.CloudStore;
import com.galdador.ccd.R;
import com.galdador.ccd.service.CcdBackgroundService;
import com.galdador.ccd.util.GlobalPreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The activation screen and sign-up, through ProgressingActivity and IdManager. */
@RunWith(RobolectricTestRunner.class)
public class ActivationAndSignUpTest {

    @Before
    public void permissions() {
        UiTestSupport.grantPermissions();
    }

    private static ActivationActivity activation(String password) {
        Intent intent = new Intent(app(), ActivationActivity.class)
                .putExtra("account_bundle_email", EMAIL).putExtra("account_bundle_password", password);
        // setup() runs create, start and resume, so the views exist for findViewById.
        return Robolectric.buildActivity(ActivationActivity.class, intent).setup().get();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_text_message)).getText().toString();
    }

    @Test
    public void signInBeforeActivationShowsNotActivatedAndResendConfirmsTheMail() {
        UiTestSupport.createAccount(true);
        ActivationActivity activity = activation(PASSWORD);
        // The summary shows the email passed in the intent extras.
        assertTrue(((TextView) activity.findViewById(R.id.sign_up_summary)).getText().toString().contains(EMAIL));

        activity.findViewById(R.id.sign_up_button_signin).performClick();
        Intent signIn = nextStarted(activity);
        // 153 is the process type that signInRunsOnce also uses to sign in directly.
        assertEquals(153, signIn.getIntExtra("bundle_process_type", 0));
        // runForResult gives the finished activity's result code, which is paired here with the
        // not-activated message checked next.
        assertEquals(-30918, runForResult(activity, signIn));
        assertEquals(app().getString(R.string.sign_in_id_not_activated_message), message(ShadowDialog.getLatestDialog()));

        activity.findViewById(R.id.sign_up_resend_mail).performClick();
        Intent resend = nextStarted(activity);
        // 152 is the resend request; result 0 comes with the success title.
        assertEquals(152, resend.getIntExtra("bundle_process_type", 0));
        assertEquals(0, runForResult(activity, resend));
        assertEquals(app().getString(R.string.resend_dialog_title_success), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void eulaResultAsksForAgreementAndAgreeingSignsInAndStoresTheAccount() {
        UiTestSupport.createAccount(false);
        ActivationActivity activity = activation(PASSWORD);
        activity.findViewById(R.id.sign_up_button_signin).performClick();
        // This result code is the one that makes the screen show SignInEulaDialog.
        assertEquals(-30440, runForResult(activity, nextStarted(activity)));
        Dialog eula = ShadowDialog.getLatestDialog();
        assertTrue(eula instanceof SignInEulaDialog);

        eula.findViewById(R.id.dialog_button_ok).performClick();
        Intent signIn = nextStarted(activity);
        // Agreeing starts a new sign-in that carries the EULA-agree extra set to true.
        assertTrue(signIn.getBooleanExtra("com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_EULA_AGREE", false));
        assertEquals(0, runForResult(activity, signIn));
        // A successful sign-in finishes the activation screen with RESULT_OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        CcdiClient client = new CcdiClient(app());
        assertEquals(EMAIL, AccountManager.get(app()).getAccountsByType("com.galdador.accounts.ACERCLOUD")[0].name);
        // The user id is stored under cloud_user_id; the default 0 makes a missing value fail the
        // comparison.
        assertEquals(client.getUserId(), GlobalPreferencesManager.getLong(app(), "cloud_user_id", 0));
        Intent postLogin = UiTestSupport.nextService(CcdBackgroundService.class);
        // 177 is the request handed to the background service after login; the last test counts
        // these.
        assertEquals(177, postLogin.getIntExtra("bundle_process_type", 0));
    }

    @Test
    public void wrongPasswordAndUnknownAccountShowTheirErrors() {
        UiTestSupport.createAccount(false);
        ActivationActivity activity = activation("not-the-password");
        activity.findViewById(R.id.sign_up_button_signin).performClick();
        assertEquals(CcdiClient.ERROR_WRONG_PASSWORD, runForResult(activity, nextStarted(activity)));
        assertEquals(app().getString(R.string.sign_in_error_wrong_password), message(ShadowDialog.getLatestDialog()));
        assertFalse(activity.isFinishing());

        // Removing the accounts list makes the same email unknown to the store on the next click.
        CloudStore.prefs(app()).edit().remove(CloudStore.KEY_ACCOUNTS).commit();
        activity.findViewById(R.id.sign_up_button_signin).performClick();
        assertEquals(-32239, runForResult(activity, nextStarted(activity)));
        assertEquals(app().getString(R.string.sign_in_error_account_not_exist), message(ShadowDialog.getLatestDialog()));
        // The failed sign-ins leave AccountManager without any account.
        assertEquals(0, AccountManager.get(app()).getAccounts().length);
    }

    private static Intent signUp(String email) {
        // 160 selects sign-up; the other extras carry the form's fields.
        return new Intent(app(), ProgressingActivity.class).putExtra("bundle_process_type", 160)
                .putExtra("account_bundle_firstname", "Ann").putExtra("account_bundle_lastname", "Lee")
                .putExtra("account_bundle_email", email).putExtra("account_bundle_password", PASSWORD)
                .putExtra("account_bundle_region", "US").putExtra("account_bundle_language", "en");
    }

    @Test
    public void signUpCreatesTheAccountAndSignsIn() {
        // A plain Activity plays the sign-up page, so that there is a caller for
        // startActivityForResult.
        Activity signUpPage = Robolectric.buildActivity(Activity.class).setup().get();
        signUpPage.startActivityForResult(signUp(EMAIL), 7);
        // Result 0 is the successful case, after which the client is logged in and the account is
        // added.
        assertEquals(0, runForResult(signUpPage, nextStarted(signUpPage)));
        assertTrue(new CcdiClient(app()).isLoggedIn());
        assertEquals(EMAIL, AccountManager.get(app()).getAccountsByType("com.galdador.accounts.ACERCLOUD")[0].name);
    }

    @Test
    public void signUpReportsMailValidationAndAnAddressInUse() {
        // With validation required, sign-up does not sign in and the client stays logged out.
        CloudStore.prefs(app()).edit().putBoolean(CloudStore.KEY_EMAIL_VALIDATION_REQUIRED, true).commit();
        Activity signUpPage = Robolectric.buildActivity(Activity.class).setup().get();
        signUpPage.startActivityForResult(signUp(EMAIL), 7);
        assertEquals(-10001, runForResult(signUpPage, nextStarted(signUpPage)));
        assertFalse(new CcdiClient(app()).isLoggedIn());

        // The second sign-up with the same email fails because the first one created the account.
        signUpPage.startActivityForResult(signUp(EMAIL), 7);
        assertEquals(CcdiClient.ERROR_ACCOUNT_EXISTS, runForResult(signUpPage, nextStarted(signUpPage)));
    }

    @Test
    public void signInRunsOnceThoughTheScreenIsPausedAndResumed() throws Exception {
        UiTestSupport.createAccount(false);
        Intent signIn = new Intent(app(), ProgressingActivity.class).putExtra("bundle_process_type", 153)
                .putExtra("account_bundle_email", EMAIL).putExtra("account_bundle_password", PASSWORD)
                .putExtra("com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_EULA_AGREE", true);
        ActivityController<ProgressingActivity> screen = Robolectric.buildActivity(ProgressingActivity.class, signIn).setup();
        // A pause followed by a resume; a screen that restarted its work on resume would sign in
        // twice.
        screen.pause().resume();
        // waitUntil polls until the screen finishes, since the sign-in ends off the test thread.
        UiTestSupport.waitUntil(screen.get()::isFinishing);
        assertEquals(0, shadowOf(screen.get()).getResultCode());
        Thread.sleep(500); // a second sign-in would have ended by now
        int postLogins = 0;
        // Drains every recorded service start, counting the 177 requests; exactly one shows that
        // the sign-in ran once.
        for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; ) {
            postLogins += started.getIntExtra("bundle_process_type", 0) == 177 ? 1 : 0;
        }
        assertEquals(1, postLogins);
    }
}

/*
 * Exercises the settings dashboard and the feedback form under Robolectric, with an account signed
 * in before each test. open() builds the activity, idles the main looper until its client is
 * ready, and returns the settings list, so each test calls it before reading any view. Tests click
 * rows by their visible text, then check the intent the activity started, the stored preferences,
 * or the latest dialog. The feedback tests put FeedbackFragment into the content pane themselves
 * and follow the send button to the SubmitLogService start intent.
 */
package com.galdador.ccd.ui;

import static com.galdador.ccd.ui.UiTestSupport.EMAIL;
import static com.galdador.ccd.ui.UiTestSupport.app;
import static com.galdador.ccd.ui.UiTestSupport.nextStarted;
import static com.galdador.ccd.ui.UiTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.aop.serviceclient.CloudStore;
import com.galdador.ccd.R;
import com.galdador.ccd.service.SubmitLogService;
import com.galdador.ccd.util.GlobalPreferencesManager;
import com.galdador.ccd.util.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowBuild;

/** The settings screen and the feedback form. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set only by open(), so caption() and every assertion on the activity need open() to have run
     * first.
     */
    private SettingsDashboardActivity settings;

    /**
     * Runs before each test, because the list rows and the prefilled feedback address both show
     * the signed-in EMAIL.
     */
    @Before
    public void signIn() {
        UiTestSupport.signedIn();
    }

    private ListView open() {
        settings = Robolectric.setupActivity(SettingsDashboardActivity.class);
        // waitUntil idles the main looper and polls up to 500 times with 20 ms sleeps, so work
        // posted from the client's threads can set the flag; it fails with an AssertionError when
        // the time runs out.
        UiTestSupport.waitUntil(() -> settings.mIsCcdiclientReady);
        return settings.findViewById(R.id.listview);
    }

    /**
     * Reads the action bar caption, which names the category page now shown in the content pane.
     */
    private String caption() {
        return ((TextView) settings.findViewById(R.id.actionbar_caption)).getText().toString();
    }

    @Test
    public void settingsListTheRowsAndTheAccountPageSignsOutToWelcome() {
        ListView list = open();
        // Lays out the adapter's rows as children of the list; without this texts() walks no rows
        // and both contains checks fail.
        shadowOf(list).populateItems();
        assertTrue(texts(list).contains(EMAIL));
        assertTrue(texts(list).contains(Utility.getVersionName(settings)));

        shadowOf(list).clickFirstItemContainingText(app().getString(R.string.controlpanel_check_updates));
        Intent update = nextStarted(settings);
        assertEquals(SoftwareUpdateActivity.class.getName(), update.getComponent().getClassName());
        // The update screen is opened for this app's own package, not for an app chosen from a
        // list.
        assertEquals("com.galdador.ccd", update.getStringExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME"));

        shadowOf(list).clickFirstItemContainingText(app().getString(R.string.settings_category_acer_id));
        // Runs the posted page switch so the caption and the account page content exist before
        // they are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.settings_category_acer_id), caption());
        View page = settings.findViewById(R.id.setting_item_content);
        assertTrue(texts(page).contains(EMAIL));

        // clickText searches the page depth-first for a TextView whose whole text equals "Sign
        // out", and fails if none shows it.
        UiTestSupport.clickText(page, "Sign out");
        Intent welcome = nextStarted(settings);
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // getIntExtra returns 0 when the extra is missing, so this catches a sign-out that omits
        // the extra as well as a wrong value.
        assertEquals(2, welcome.getIntExtra("com.galdador.ccd.extra.EXTRA_KEY_SIGNIN_PROGRESS_END_BEFORE", 0));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void mobileNetworkSyncSwitchAndRegistrationRowOnTheMakersPhone() {
        // The registration row is expected under this manufacturer with a readable device id, so
        // both are set before the activity is built.
        ShadowBuild.setManufacturer("galdador");
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        ListView list = open();
        shadowOf(list).clickFirstItemContainingText(app().getString(R.string.pref_sync_mobile_sync_title));
        // One click must update both stores: the app's own setting and the CloudStore preference.
        assertTrue(Utility.getMobileNetworkSyncing(settings));
        assertTrue(CloudStore.prefs(app()).getBoolean("use_mobile_network", false));

        shadowOf(list).clickFirstItemContainingText(app().getString(R.string.settings_category_product_registration));
        assertEquals(RegisterDeviceActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
    }

    @Test
    public void checkForUpdatesInNoSyncModeExplainsInsteadOfChecking() {
        // With power_mode_state stored as 1, the update row is expected to explain itself in a
        // dialog.
        GlobalPreferencesManager.putInt(app(), "power_mode_state", 1);
        ListView list = open();
        shadowOf(list).clickFirstItemContainingText(app().getString(R.string.controlpanel_check_updates));
        assertTrue(ShadowDialog.getLatestDialog() instanceof PowerModeNoSyncDialog);
        // Null means no activity was started, so no update check ran behind the dialog.
        assertEquals(null, shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void feedbackSendsTheDescriptionEmailAndLogUpload() {
        open();
        // commitNow attaches the fragment synchronously, so its views can be found on the very
        // next line.
        settings.getSupportFragmentManager().beginTransaction()
                .replace(R.id.setting_item_content, new FeedbackFragment()).commitNow();
        View send = settings.findViewById(R.id.feedback_right_button);
        // Send stays disabled while the description is empty; the email field is already filled
        // from the signed-in account.
        assertFalse(send.isEnabled());
        assertEquals(EMAIL, ((EditText) settings.findViewById(R.id.feedback_email)).getText().toString());

        ((EditText) settings.findViewById(R.id.feedback_description)).setText("Photos do not sync");
        assertTrue(send.isEnabled());
        send.performClick();
        // nextService drains started services, skips any other class, and fails if
        // SubmitLogService was never started.
        Intent upload = UiTestSupport.nextService(SubmitLogService.class);
        assertEquals("Photos do not sync", upload.getStringExtra("description"));
        assertEquals(EMAIL, upload.getStringExtra("email"));
        // The command extra is present because log upload is on when the form opens and the test
        // leaves it alone.
        assertEquals("uploadCcdLog", upload.getStringExtra("command"));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void feedbackWithoutEmailAndLogSendsOnlyTheDescription() {
        open();
        settings.getSupportFragmentManager().beginTransaction()
                .replace(R.id.setting_item_content, new FeedbackFragment()).commitNow();
        // Each click flips its option away from its default, so the address is hidden and log
        // upload is turned off.
        settings.findViewById(R.id.feedback_email_option).performClick();
        settings.findViewById(R.id.feedback_log_upload_check).performClick();
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.feedback_email).getVisibility());
        ((EditText) settings.findViewById(R.id.feedback_description)).setText("  ");
        assertFalse(settings.findViewById(R.id.feedback_right_button).isEnabled());

        ((EditText) settings.findViewById(R.id.feedback_description)).setText("Hello");
        settings.findViewById(R.id.feedback_right_button).performClick();
        Intent upload = UiTestSupport.nextService(SubmitLogService.class);
        assertEquals("Hello", upload.getStringExtra("description"));
        // The options switched off leave their extras out entirely rather than sending them empty.
        assertFalse(upload.hasExtra("email"));
        assertFalse(upload.hasExtra("command"));
    }
}

/*
 * Covers the tutorial's two sync switches and the device management screen, each test starting
 * from an account signed in through UiTestSupport. The tutorial tests click the option rows, read
 * the start intents sent to PicStreamControlService and CcdBackgroundService, then broadcast the
 * service's answer and idle the main looper so the check box drawable follows it. The device test
 * waits until the list is filled and then follows the settings button to the system account sync
 * screen.
 */
package com.galdador.ccd.ui;

import static com.galdador.ccd.ui.UiTestSupport.app;
import static com.galdador.ccd.ui.UiTestSupport.nextStarted;
import static com.galdador.ccd.ui.UiTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.galdador.ccd.R;
import com.galdador.ccd.service.CcdBackgroundService;
import com.galdador.ccd.service.PicStreamControlService;
import com.galdador.ccd.util.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The tutorial with its sync switches, and device management. */
@RunWith(RobolectricTestRunner.class)
public class TutorialAndDevicesTest {

    @Test
    public void tutorialSwitchesPicStreamAndMobileSyncAndItsLastPageOpensTheDashboard() {
        UiTestSupport.signedIn();
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // The tutorial is opened with the same extra value, 2, that sign-out passes to the welcome
        // screen.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, new Intent(app(), TutorialActivity.class)
                .putExtra("com.galdador.ccd.extra.EXTRA_KEY_SIGNIN_PROGRESS_END_BEFORE", 2)).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        tutorial.findViewById(R.id.setting_option1).performClick();
        Intent picStream = UiTestSupport.nextService(PicStreamControlService.class);
        // The picture sync row starts the service with action 2.
        assertEquals(2, picStream.getIntExtra("com.galdador.ccd.extra.WHAT_ACTION", 0));
        app().sendBroadcast(new Intent("com.galdador.ccd.broadcast.RESULT_SUCCESSFUL")
                .putExtra("com.galdador.ccd.extra.ACTION_RESULT", true));
        // The answer only reaches the tutorial's receiver once the main looper is idled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ImageView picCheck = tutorial.findViewById(R.id.check_picsync_check_box);
        // getCreatedFromResId tells which drawable the box shows: the checked one after a
        // successful answer.
        assertEquals(R.drawable.btn_check_on, shadowOf(picCheck.getDrawable()).getCreatedFromResId());

        tutorial.findViewById(R.id.setting_option2).performClick();
        // The mobile row both stores the setting and tells CcdBackgroundService the new value,
        // true.
        assertTrue(Utility.getMobileNetworkSyncing(tutorial));
        Intent mobileSync = UiTestSupport.nextService(CcdBackgroundService.class);
        assertTrue(mobileSync.getBooleanExtra("com.galdador.ccd.extra.EXTRA_BOOLEAN_MOBILE_NETWORK_SYNCING", false));

        ViewPager pager = tutorial.findViewById(R.id.PagerFlipper);
        // Pages run from 0 to 4: four clicks reach page 4, and the fifth, on the last page, starts
        // the dashboard and finishes the tutorial instead of moving on.
        for (int page = 0; page < 5; page++) {
            tutorial.findViewById(R.id.btn_next_page).performClick();
        }
        assertEquals(4, pager.getCurrentItem());
        assertEquals(EntryDashboardActivity.class.getName(), nextStarted(tutorial).getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void tutorialPicStreamBoxShowsTheServiceAnswerAndTheSubscriptionOnReturn() {
        UiTestSupport.signedIn();
        // a null account asks for the flag of any account, as the tutorial does
        ContentResolver.setSyncAutomatically(null, "com.galdador.android.camerarollstream", true);
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class).setup();
        TutorialActivity tutorial = controller.get();
        // On setup the tutorial starts the service with action 8 before any row is clicked.
        assertEquals(8, UiTestSupport.nextService(PicStreamControlService.class).getIntExtra("com.galdador.ccd.extra.WHAT_ACTION", 0));
        app().sendBroadcast(new Intent("com.galdador.ccd.broadcast.RESULT_SUBSCRIBED")
                .putExtra("com.galdador.ccd.extra.ACTION_RESULT", true));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ImageView picCheck = tutorial.findViewById(R.id.check_picsync_check_box);
        assertEquals(R.drawable.btn_check_on, shadowOf(picCheck.getDrawable()).getCreatedFromResId());

        // the subscription ends while the tutorial is in the background
        controller.pause().stop();
        // The switch changes while the tutorial is stopped, so only a re-read on restart can show
        // the box off.
        Utility.setCameraRollSwitch(app(), false);
        controller.restart().resume();
        assertEquals(R.drawable.btn_check_off, shadowOf(picCheck.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deviceManagementListsBothSectionsAndOpensTheAccountsSyncSettings() {
        UiTestSupport.signedIn();
        DeviceManagementActivity activity = Robolectric.setupActivity(DeviceManagementActivity.class);
        final ListView list = activity.findViewById(R.id.devce_mg_list_device);
        // The list fills from worker results posted to the main looper; the test waits for 14
        // entries.
        UiTestSupport.waitUntil(() -> list.getAdapter().getCount() == 14);
        shadowOf(list).populateItems();
        assertTrue(texts(list).contains(app().getString(R.string.device_label_item_title_acer)));
        assertTrue(texts(list).contains("HTC Pucci"));
        assertTrue(texts(list).contains(app().getString(R.string.device_label_type_tablet)));
        // Positions 0 and 6, the section rows, must not be clickable.
        assertTrue(!list.getAdapter().isEnabled(0) && !list.getAdapter().isEnabled(6));

        activity.findViewById(R.id.device_mg_button_settings).performClick();
        Intent sync = nextStarted(activity);
        assertEquals("android.settings.ACCOUNT_SYNC_SETTINGS", sync.getAction());
        // The sync settings intent names the signed-in account by the same EMAIL.
        assertEquals(UiTestSupport.EMAIL, ((Account) sync.getParcelableExtra("account")).name);
    }
}

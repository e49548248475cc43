/*
 * Drives RegisterDeviceActivity through its password dialog. Its right button opens a
 * CollectPasswordDialog; a wrong password brings up a fresh dialog, while the right one registers
 * the device and opens RegisterFinishActivity. enterPassword fills in the field and clicks login.
 * The registration answers asynchronously, so the tests wait on the latest dialog or sleep before
 * acting. Without a signed-in account, the screen sends the user to MainEntranceActivity instead.
 */
package com.galdador.ccd.ui;

import static com.galdador.ccd.ui.UiTestSupport.EMAIL;
import static com.galdador.ccd.ui.UiTestSupport.PASSWORD;
import static com.galdador.ccd.ui.UiTestSupport.app;
import static com.galdador.ccd.ui.UiTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.galdador.aop.util.ProductUtils;
import com.galdador.ccd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Device registration. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * The text is set before the click because login is disabled while the field is empty.
     */
    private static void enterPassword(Dialog dialog, String password) {
        ((EditText) dialog.findViewById(R.id.edit_password)).setText(password);
        dialog.findViewById(R.id.button_login).performClick();
    }

    @Test
    public void registerAsksThePasswordAgainWhenWrongThenFinishes() {
        UiTestSupport.signedIn();
        RegisterDeviceActivity activity = Robolectric.setupActivity(RegisterDeviceActivity.class);
        TextView description = activity.findViewById(R.id.register_device_description);
        // The description names the signed-in account's email.
        assertTrue(description.getText().toString().contains(EMAIL));

        activity.findViewById(R.id.button_right).performClick();
        final Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first instanceof CollectPasswordDialog);
        assertFalse(first.findViewById(R.id.button_login).isEnabled());
        enterPassword(first, "wrong");
        // A wrong password brings up a new showing CollectPasswordDialog, which the identity check
        // tells apart from first.
        UiTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CollectPasswordDialog
                && ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ProductUtils.isDeviceRegistered(app()));

        // PASSWORD registers the device, opens the finish screen and finishes the register screen.
        enterPassword(ShadowDialog.getLatestDialog(), PASSWORD);
        assertEquals(RegisterFinishActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(ProductUtils.isDeviceRegistered(app()));

        // The finish screen also names the email, and its left button finishes it.
        RegisterFinishActivity finish = Robolectric.setupActivity(RegisterFinishActivity.class);
        assertTrue(((TextView) finish.findViewById(R.id.register_finish_description)).getText().toString().contains(EMAIL));
        finish.findViewById(R.id.button_left).performClick();
        assertTrue(finish.isFinishing());
    }

    @Test
    public void aResultForAScreenAlreadyGoneOpensNoDialog() throws Exception {
        UiTestSupport.signedIn();
        ActivityController<RegisterDeviceActivity> screen = Robolectric.buildActivity(RegisterDeviceActivity.class).setup();
        screen.get().findViewById(R.id.button_right).performClick();
        enterPassword(ShadowDialog.getLatestDialog(), "wrong");
        Thread.sleep(500); // the registration has answered by now
        // The screen is destroyed after the answer came but before the main looper handled it, so
        // the idle below delivers that answer to a screen that is gone.
        screen.pause().stop().destroy();
        Dialog latest = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // No new dialog appears, and the last one is no longer showing.
        assertSame(latest, ShadowDialog.getLatestDialog());
        assertFalse(latest.isShowing());
    }

    @Test
    public void registrationWithoutAnAccountOpensThePortal() {
        // Without signedIn there is no account, so the register screen forwards to
        // MainEntranceActivity and finishes.
        RegisterDeviceActivity activity = Robolectric.setupActivity(RegisterDeviceActivity.class);
        assertEquals(MainEntranceActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

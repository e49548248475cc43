package com.galdador.ccd.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.ccd.R;
import com.galdador.ccd.ui.SignInEulaDialog;
import com.galdador.ccd.ui.cmp.MessageDialog;
import com.galdador.ccd.ui.cmp.ReportDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Utility.postProcessLoginResult: which dialog a sign-in result leads to. */
@RunWith(RobolectricTestRunner.class)
public class LoginResultTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private Dialog resultDialog(int code) {
        Utility.postProcessLoginResult(code, 1, activity, null, "me@example.com");
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void knownSignInErrorsGetTheirOwnMessage() {
        Dialog dialog = resultDialog(CcdiClient.ERROR_WRONG_PASSWORD);
        assertTrue(dialog instanceof MessageDialog);
        assertEquals(activity.getString(R.string.signin_dialog_title_incorrect), text(dialog, R.id.dialog_text_title));
        assertEquals(activity.getString(R.string.sign_in_error_wrong_password), text(dialog, R.id.dialog_text_message));

        dialog = resultDialog(-32239);
        assertEquals(activity.getString(R.string.sign_in_error_account_not_exist), text(dialog, R.id.dialog_text_message));
    }

    @Test
    public void eulaAndUnknownResultsOpenTheirDialogsAndSuccessCloses() {
        assertTrue(resultDialog(-30440) instanceof SignInEulaDialog);
        // a code with no text of its own offers the problem report
        assertTrue(resultDialog(67) instanceof ReportDialog);

        Utility.postProcessLoginResult(0, 1, activity, null, "me@example.com");
        assertTrue(activity.isFinishing());
    }
}

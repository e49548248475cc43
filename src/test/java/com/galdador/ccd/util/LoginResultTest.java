package com.galdador.ccd.util;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.galdador.ccd.ui.SignInEulaDialog;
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

    @Test
    public void eulaAndUnknownResultsOpenTheirDialogsAndSuccessCloses() {
        assertTrue(resultDialog(-30440) instanceof SignInEulaDialog);
        // a code with no text of its own offers the problem report
        assertTrue(resultDialog(67) instanceof ReportDialog);

        Utility.postProcessLoginResult(0, 1, activity, null, "me@example.com");
        assertTrue(activity.isFinishing());
    }
}

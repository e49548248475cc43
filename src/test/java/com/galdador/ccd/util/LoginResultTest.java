package com.galdador.ccd.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import com.galdador.ccd.ui.SignInEulaDialog;
import com.galdador.ccd.ui.cmp.ReportDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Utility.postProcessLoginResult: which dialog a sign-in result leads to, and what success hands back. */
@RunWith(RobolectricTestRunner.class)
public class LoginResultTest {
    /** Keeps the result set when finish runs, which is the one Android hands back to the caller. */
    public static class ResultAtFinish extends Activity {
        int result = 99;

        @Override
        public void finish() {
            result = shadowOf(this).getResultCode();
            super.finish();
        }
    }

    private final ResultAtFinish activity = Robolectric.buildActivity(ResultAtFinish.class).setup().get();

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
        assertEquals(Activity.RESULT_OK, activity.result);
    }
}

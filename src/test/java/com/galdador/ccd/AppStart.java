/*
 * A Robolectric test that starts the app from its launcher intent and follows the activities it
 * opens, printing what each screen shows. start grants any permissions the first activity asked
 * for. Then, for up to five steps, it runs the main looper and opens the next activity started
 * with an explicit component. open builds and sets up each activity and prints its texts, which
 * collect gathers by walking the view tree depth first.
 */
package com.galdador.ccd;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The README's start: opens the app in Robolectric as a user does, from its launcher icon, allows
 * the permissions it asks for, follows the screens it opens and prints what each one shows.
 * Run with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent names the launcher activity's component, which open needs in order to
        // load the class.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launcher intent: " + intent);
        Activity activity = open(intent);

        // Only the first activity's latest permission request is answered; requests from later
        // screens are not.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("  asks for permissions: " + String.join(", ", request.requestedPermissions));
            System.out.println("  the user allows them all");
            // Granting in the shadow application makes later permission checks pass. The callback
            // below then tells the activity the result, as the system would after the user allows
            // them.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // One PERMISSION_GRANTED per requested permission keeps the two arrays the same
            // length.
            int[] granted = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        // The walk is capped at five hops, so a chain of screens that loops back still ends.
        for (int step = 0; step < 5; step++) {
            // Running the queued work records starts posted by handlers or callbacks before the
            // next started activity is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            while (next != null && next.getComponent() == null) {
                // the system's permission dialog, answered above
                next = shadowOf(activity).getNextStartedActivity();
            }
            // When nothing more was started, the current screen is where the user lands.
            if (next == null) {
                break;
            }
            // isFinishing shows whether the screen closed itself as it handed over.
            System.out.println("  " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " closes and" : "")
                    + " opens " + next.getComponent().getClassName());
            // The walk follows only the newest screen, and the earlier activity is left as it was
            // built.
            activity = open(next);
        }
        assertNotNull(activity);
    }

    private static Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so the layout exists before it
        // is read.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = new ArrayList<String>();
        // Starting at the decor view reads the whole window, not just the content layout.
        collect(activity.getWindow().getDecorView(), shown);
        System.out.println("Screen " + cls.getName() + (activity.isFinishing() ? " (closes at once)" : "")
                + " shows: " + shown);
        return activity;
    }

    private static void collect(View view, List<String> shown) {
        // A hidden view hides its whole subtree, so the walk stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // An edit field with a hint is listed by that hint in brackets, so a hint of Password
        // prints as [Password]. Its typed text is not read.
        if (view instanceof EditText && ((EditText) view).getHint() != null) {
            shown.add("[" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.add(((TextView) view).getText().toString());
        }
        // Children are visited in index order, depth first, so texts print in the order of the
        // view tree.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), shown);
        }
    }
}

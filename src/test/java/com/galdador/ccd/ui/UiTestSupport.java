package com.galdador.ccd.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.CloudStore;
import com.galdador.ccd.util.IdManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** What the screen tests share: the user's account at the sign-in stand-in, and waiting. */
final class UiTestSupport {
    static final String EMAIL = "ann@example.com";
    static final String PASSWORD = "secret-1";

    private UiTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The permissions MainEntranceActivity asks for, as a user who allowed them all. */
    static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Signs the account up at the sign-in service, as the SDK's sign-up page does. */
    static void createAccount(boolean validationRequired) {
        CloudStore.prefs(app()).edit()
                .putBoolean(CloudStore.KEY_EMAIL_VALIDATION_REQUIRED, validationRequired).commit();
        new CcdiClient(app()).createAccountAutoActivation("Ann", "Lee", EMAIL, PASSWORD, "US", "en");
    }

    /** An activated account signed in through the app's own background sign-in. */
    static void signedIn() {
        grantPermissions();
        createAccount(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new IdManager().doBackgroundLogin(EMAIL, PASSWORD, new CcdiClient(activity), activity,
                true, false, "Phone");
    }

    /** Runs the main looper until the condition holds (worker threads post to it). */
    static void waitUntil(Condition condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.holds()) {
                    return;
                }
                Thread.sleep(20);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not met in time");
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits for the next activity the given one starts. */
    static Intent nextStarted(final Activity activity) {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The next start of the given service (starts of others are skipped). */
    static Intent nextService(Class<?> service) {
        Intent started;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            if (started.getComponent() != null && service.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    /** Runs the screen a caller started for a result, and hands its result back. */
    static int runForResult(Activity caller, Intent request) {
        final Activity callee = launch(request);
        waitUntil(callee::isFinishing);
        int code = shadowOf(callee).getResultCode();
        shadowOf(caller).receiveResult(request, code, shadowOf(callee).getResultIntent());
        return code;
    }

    /** Starts the activity an intent names, with that intent. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts a user sees in a view tree. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    /** A user taps the view that shows the text. */
    static void clickText(View view, String text) {
        View target = find(view, text);
        if (target == null) {
            throw new AssertionError("no view shows " + text);
        }
        target.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** A user signs in on the SDK's sign-in page that the caller opened; true once it closed OK. */
    static boolean signInOnPage(Intent page) {
        Activity activity = launch(page);
        ((EditText) child(activity, 0)).setText(EMAIL);
        ((EditText) child(activity, 1)).setText(PASSWORD);
        ((CheckBox) child(activity, 2)).setChecked(true);
        child(activity, 3).performClick();
        return activity.isFinishing() && shadowOf(activity).getResultCode() == Activity.RESULT_OK;
    }

    /** The n-th child of a screen built in code (the SDK pages). */
    static View child(Activity activity, int n) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(n);
    }
}

package com.galdador.ccd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.ccd.util.GlobalPreferencesManager;
import com.galdador.ccd.util.igware.Constants;
import com.galdador.ccd.util.igware.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** What the background-layer tests share: a signed-in user, running a service to its end. */
public final class BgTestSupport {
    public static final String EMAIL = "user@example.com";

    private BgTestSupport() {
    }

    /** An account on the sign-in stand-in, signed in, and stored as the app stores it. */
    public static CcdiClient signIn(Application app) {
        CcdiClient client = new CcdiClient(app);
        client.createAccountAutoActivation("Ann", "Lee", EMAIL, "secret", "US", "en");
        assertEquals(0, client.login(EMAIL, "secret", true));
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.galdador.accounts.ACERCLOUD"));
        GlobalPreferencesManager.putLong(app, "cloud_user_id", client.getUserId());
        return client;
    }

    /**
     * Runs the main looper and the service's workers until the service stops itself. The looper's
     * clock runs no faster than real time: a worker posts its stop some milliseconds ahead and
     * ends in that time, as on a device.
     */
    public static <T extends Service> T runUntilStopped(ServiceController<T> controller) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!shadowOf(controller.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertTrue("service did not stop itself", shadowOf(controller.get()).isStoppedBySelf());
        return controller.get();
    }

    /** The last broadcast with the action, or null. */
    public static Intent broadcast(Application app, String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    /** An empty cloud-data root, on the primary storage that Environment reports. */
    public static File cloudRoot() {
        File root = new File(Constants.DEFAULT_FOLDER_PATH);
        ShadowEnvironment.setExternalStorageDirectory(root.getParentFile().toPath());
        Utils.deleteTree(root);
        root.mkdirs();
        return root;
    }

    public static File write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes("UTF-8"));
        out.close();
        return file;
    }
}

/*
 * Drives the settings dashboard's Help and Contact us screens under Robolectric against a local
 * FAQ service that is started before each test and stopped after it, with its URL passed to the
 * app through the system property com.galdador.ccd.faq.url. Each test opens the dashboard, clicks
 * a category row by its label text and idles the main looper so the chosen screen exists. It then
 * checks the question list, the URL loaded into the WebView, the report dialog offered when a load
 * fails, and the action bar caption as Back leaves the screen. The two fields hold the running
 * service and the last dashboard opened, so a helper must run before any assertion reads settings.
 */
package com.galdador.ccd.ui;

import static com.galdador.ccd.ui.UiTestSupport.app;
import static com.galdador.ccd.ui.UiTestSupport.nextStarted;
import static com.galdador.ccd.ui.UiTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.ccd.R;
import com.galdador.ccd.faq.FaqServiceStandIn;
import com.galdador.ccd.service.SubmitLogService;
import com.galdador.ccd.util.GlobalPreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Help (the FAQ, online and offline) and contact us, on the FAQ service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndContactTest {
    /**
     * A fresh instance is started for each test, and some tests stop or replace it; stopFaqService
     * acts on whichever instance the field holds at the end.
     */
    private FaqServiceStandIn faqService;
    /**
     * Set by openHelp and openContactUs; the tests read started intents and the caption from it.
     */
    private SettingsDashboardActivity settings;

    @Before
    public void startFaqService() throws Exception {
        // The port argument is 0, so the tests always take the address from getUrl rather than
        // assuming a fixed one.
        faqService = FaqServiceStandIn.start(0, new File(FaqServiceStandIn.DEFAULT_DATA_FILE));
        // Points the app at this instance; the assertions below expect every FAQ URL to start with
        // getUrl(), so this must be set before the dashboard is created.
        System.setProperty("com.galdador.ccd.faq.url", faqService.getUrl());
        UiTestSupport.signedIn();
    }

    @After
    public void stopFaqService() {
        faqService.stop();
        // Cleared so that later tests in the same JVM do not see the URL of a stopped service.
        System.clearProperty("com.galdador.ccd.faq.url");
    }

    /**
     * Opens Help from a new dashboard and returns its question list, which may still be empty when
     * returned because it fills asynchronously.
     */
    private ListView openHelp() {
        settings = Robolectric.setupActivity(SettingsDashboardActivity.class);
        ListView rows = settings.findViewById(R.id.listview);
        shadowOf(rows).clickFirstItemContainingText(app().getString(R.string.settings_category_help));
        // Idling runs the work posted by the click, so the Help screen and its question_list view
        // exist before the lookup.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return settings.findViewById(R.id.question_list);
    }

    /**
     * The caption names the current screen: the category title while inside it, button_settings on
     * the dashboard itself.
     */
    private static String caption(SettingsDashboardActivity activity) {
        return ((TextView) activity.findViewById(R.id.actionbar_caption)).getText().toString();
    }

    @Test
    public void helpListsTheFaqAndARowOpensItsAnswerWhoseFailureOffersAReport() {
        final ListView questions = openHelp();
        // The rows arrive asynchronously from the service; three is the count the default data
        // file gives.
        UiTestSupport.waitUntil(() -> questions.getAdapter().getCount() == 3);
        // populateItems turns the adapter's rows into child views so texts can read their labels.
        shadowOf(questions).populateItems();
        assertTrue(texts(questions).contains("How do I sign in?"));

        // The first row's answer is expected at Content/2001 on the service, passed by extra and
        // then loaded by AnswerActivity.
        shadowOf(questions).performItemClick(0);
        Intent answer = nextStarted(settings);
        assertEquals(faqService.getUrl() + "Content/2001", answer.getStringExtra("com.galdador.ccd.extra.EXTRA_FAQ_URL"));
        AnswerActivity page = UiTestSupport.launch(answer);
        WebView web = page.findViewById(R.id.answer_content);
        assertEquals(faqService.getUrl() + "Content/2001", shadowOf(web).getLastLoadedUrl());

        // Reports a failed load of that page with code -2 and a host lookup message; the page
        // answers with a QuestionDialog offering a report.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup failed", faqService.getUrl() + "Content/2001");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog report = ShadowDialog.getLatestDialog();
        assertTrue(report instanceof QuestionDialog && report.isShowing());
        // Accepting starts SubmitLogService with a fixed description, and the answer page then
        // finishes.
        report.findViewById(R.id.dialog_button_ok).performClick();
        Intent submit = UiTestSupport.nextService(SubmitLogService.class);
        assertEquals("The Help system is busy now.", submit.getStringExtra("description"));
        UiTestSupport.waitUntil(page::isFinishing);
    }

    @Test
    public void offlineHelpListsTheBundledFaqWhosePagesShipWithTheApp() throws Exception {
        // With power_mode_state set to 1, Help lists four bundled questions and points at HTML in
        // the app's assets instead of the service.
        GlobalPreferencesManager.putInt(app(), "power_mode_state", 1);
        ListView questions = openHelp();
        assertEquals(4, questions.getAdapter().getCount());
        shadowOf(questions).performItemClick(0);
        String url = nextStarted(settings).getStringExtra("com.galdador.ccd.extra.EXTRA_FAQ_URL");
        assertEquals("file:///android_asset/faq/1001.html", url);
        // open throws if the asset is missing, so this proves the page ships with the app.
        app().getAssets().open("faq/1001.html").close();
    }

    @Test
    public void unreachableFaqServiceOffersTheReportAndLeavesHelp() {
        // Stopped before Help opens, so the question fetch fails.
        faqService.stop();
        ListView questions = openHelp();
        // Help is still shown at first even though the fetch will fail.
        assertEquals(app().getString(R.string.settings_category_help), caption(settings));
        UiTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof QuestionDialog);
        // No rows are listed after the failed fetch, even once the dialog is up.
        assertEquals(0, questions.getAdapter().getCount());

        // Cancelling the report leaves Help, and the caption returns to the dashboard's.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_cancel).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.button_settings), caption(settings));
    }

    /**
     * Waits for the first load because the Contact us page is loaded only after an asynchronous
     * step.
     */
    private WebView openContactUs() {
        settings = Robolectric.setupActivity(SettingsDashboardActivity.class);
        ListView rows = settings.findViewById(R.id.listview);
        shadowOf(rows).clickFirstItemContainingText(app().getString(R.string.contact_us));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final WebView web = settings.findViewById(R.id.content);
        UiTestSupport.waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        return web;
    }

    @Test
    public void contactUsShowsDepartment104sPageAndBackWalksItsHistory() {
        WebView web = openContactUs();
        // With the default data, Contact us shows entry 1041.
        assertEquals(faqService.getUrl() + "Content/1041", shadowOf(web).getLastLoadedUrl());

        String link = faqService.getUrl() + "Content/2001";
        // A link routed through the client loads in the same WebView.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        // the history the WebView keeps of the two pages shown
        shadowOf(web).pushEntryToHistory(faqService.getUrl() + "Content/1041");
        shadowOf(web).pushEntryToHistory(link);
        // With two history entries, the first Back goes back once in the WebView and the screen
        // stays on Contact us.
        settings.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(app().getString(R.string.contact_us), caption(settings));

        // The second Back leaves Contact us for the dashboard, and idling lets the screen change
        // run.
        settings.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.button_settings), caption(settings));
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void theFaqServiceIsAskedInTheUsersLanguage() throws Exception {
        // Data with two department 104 entries, one with LangCode ENG and one with CHT, written to
        // the cache dir.
        File data = new File(app().getCacheDir(), "faq_cht.json");
        Files.write(data.toPath(), ("[{\"FaqID\": \"1041\", \"DeptID\": 104, \"LangCode\": \"ENG\", \"Title\": \"Contact us\"},"
                + " {\"FaqID\": \"1042\", \"DeptID\": 104, \"LangCode\": \"CHT\", \"Title\": \"Contact\"}]").getBytes("UTF-8"));
        // Restarted on the new file; the property is set again because the new instance has its
        // own URL.
        faqService.stop();
        faqService = FaqServiceStandIn.start(0, data);
        System.setProperty("com.galdador.ccd.faq.url", faqService.getUrl());

        // Under the zh-rTW configuration the CHT entry 1042 is chosen over the ENG entry 1041.
        assertEquals(faqService.getUrl() + "Content/1042", shadowOf(openContactUs()).getLastLoadedUrl());
    }
}

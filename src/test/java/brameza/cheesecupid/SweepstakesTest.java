/*
 * Drives the sweepstakes flow through the real activity. It covers the promotion at launch,
 * declining or deferring it, the form's checks, the post and thank-you screen, the Facebook and
 * share links, refusals and retries, the offline screen, the rules page and the promotion's time
 * window. The static helpers find views by id and tap them. relaunch builds a fresh activity,
 * while preferences read through ContentTest.prefs() and the server's earlier entries carry over,
 * so later steps in a test depend on earlier ones.
 */
package brameza.cheesecupid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import brameza.cheesecupid.model.Response;
import brameza.cheesecupid.session.LocalSession;
import brameza.cheesecupid.ui.FragmentMain;
import brameza.cheesecupid.ui.FragmentPromotion;
import brameza.cheesecupid.ui.FragmentPromotionForm;
import brameza.cheesecupid.ui.FragmentPromotionTerms;
import brameza.cheesecupid.ui.FragmentPromotionThankYou;

@RunWith(RobolectricTestRunner.class)
public class SweepstakesTest {

    /**
     * Collects the toasts shown so far, oldest first, by the TextView with id text inside each
     * toast's own view. This only works for toasts that have such a view. The list grows through a
     * test, so assertions compare the whole list or count matches.
     */
    static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            texts.add(((TextView) toast.getView().findViewById(R.id.text)).getText().toString());
        }
        return texts;
    }

    static int visibility(ActivityCheeseCuipid activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    static void click(ActivityCheeseCuipid activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Fills the form and submits it. */
    static void submit(ActivityCheeseCuipid activity, String first, String last, String email) {
        ((EditText) activity.findViewById(R.id.text_first_name)).setText(first);
        ((EditText) activity.findViewById(R.id.text_last_name)).setText(last);
        ((EditText) activity.findViewById(R.id.text_email)).setText(email);
        // The fields are set before the tap so the submit handler validates these values; setText
        // replaces any earlier input.
        click(activity, R.id.image_submit);
    }

    /** Launches again on the same server, with the stored content. */
    static ActivityCheeseCuipid relaunch() {
        // Robolectric's setup takes the new activity through create, start and resume to visible;
        // it is a separate activity from any earlier one.
        ActivityCheeseCuipid activity = Host.build().setup().get();
        Host.awaitContent(activity);
        return activity;
    }

    @Test
    public void promotionOpensAtLaunchUntilDeclinedOrEntered() throws Exception {
        ActivityCheeseCuipid activity = Host.launch();
        assertTrue(Host.shown(activity) instanceof FragmentPromotion);
        assertEquals(View.VISIBLE, visibility(activity, R.id.navigation_promotion));
        assertEquals("Sweepstakes", ((TextView) activity.findViewById(R.id.text_menu_promotion)).getText().toString());

        // Enter Later is not stored: the main screen offers two buttons, yet a fresh launch opens
        // the promotion again.
        click(activity, R.id.text_enter_later);
        assertTrue(Host.shown(activity) instanceof FragmentMain);
        assertEquals(View.VISIBLE, visibility(activity, R.id.view_two_buttons));
        assertEquals(View.GONE, visibility(activity, R.id.image_roulette_single));
        assertTrue(Host.shown(relaunch()) instanceof FragmentPromotion);

        click(activity, R.id.image_sweepstakes);
        // The earlier activity is still used here. No Thanks stores CONTEST plus _NO_THANKS, so
        // later launches skip the promotion while its drawer entry stays.
        click(activity, R.id.text_no_thanks);
        assertTrue(Host.shown(activity) instanceof FragmentMain);
        assertTrue(ContentTest.prefs().getBoolean(Host.CONTEST + "_NO_THANKS", false));
        activity = relaunch();
        assertTrue(Host.shown(activity) instanceof FragmentMain);
        assertEquals(View.VISIBLE, visibility(activity, R.id.navigation_promotion));

        click(activity, R.id.image_sweepstakes);
        click(activity, R.id.image_enter);
        assertTrue(Host.shown(activity) instanceof FragmentPromotionForm);

        // Once the contest counts as entered, a launch hides the drawer entry and swaps the two
        // buttons for the single roulette image.
        Host.enterContest();
        activity = relaunch();
        assertTrue(Host.shown(activity) instanceof FragmentMain);
        assertEquals(View.GONE, visibility(activity, R.id.navigation_promotion));
        assertEquals(View.GONE, visibility(activity, R.id.view_two_buttons));
        assertEquals(View.VISIBLE, visibility(activity, R.id.image_roulette_single));
    }

    @Test
    public void entryIsCheckedPostedAndThanked() throws Exception {
        ActivityCheeseCuipid activity = Host.launch();
        click(activity, R.id.image_enter);
        submit(activity, "", "", "");
        // Empty fields give these three messages in this order, and the flipper stays on child 0.
        assertEquals(List.of("First Name is required.", "Last Name is required.", "A valid email is required."), toasts());
        assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.view_flipper)).getDisplayedChild());

        click(activity, R.id.check_news);
        assertEquals(View.VISIBLE, visibility(activity, R.id.image_check));
        submit(activity, "Ann", "Lee", "ann@example.org");
        // The thank-you screen comes only after the reply, so the test waits for it. The stored
        // CONTEST flag then hides the drawer entry.
        Host.await(() -> Host.shown(activity) instanceof FragmentPromotionThankYou);
        assertTrue(ContentTest.prefs().getBoolean(Host.CONTEST, false));
        assertEquals(View.GONE, visibility(activity, R.id.navigation_promotion));
        // The AppsFlyerLib class here logs each event as trackEvent followed by its name and value
        // map, so the registration is checked through that log line.
        assertTrue(ShadowLog.getLogsForTag("AppsFlyerLib").stream().anyMatch(log ->
                log.msg.equals("trackEvent af_complete_registration {af_registration_method=board2026}")));

        click(activity, R.id.image_facebook);
        assertEquals("facebook://facebook.com/ExamplePairingPage", shadowOf(activity).getNextStartedActivity().getDataString());
        // By default Robolectric does not check that an intent resolves. checkActivities(true)
        // makes startActivity throw ActivityNotFoundException, which the app answers with the
        // toast. It is switched off again so the share chooser can start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(activity, R.id.image_facebook);
        assertEquals("Cannot launch Facebook.", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        click(activity, R.id.image_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("http://app.pairing-promo.example/share",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        click(activity, R.id.image_explore);
        assertTrue(Host.shown(activity) instanceof FragmentMain);

        // Dropping the stored flag brings the form back. The server still holds this contest and
        // email, so the resubmission is refused and the error view appears.
        ContentTest.prefs().edit().remove(Host.CONTEST).commit();
        ActivityCheeseCuipid refused = relaunch();
        click(refused, R.id.image_enter);
        submit(refused, "Ann", "Lee", "ann@example.org");
        Host.await(() -> visibility(refused, R.id.view_error) == View.VISIBLE);
        // Try Again hides the error view and posts again, which is refused a second time; Enter
        // Later then leaves for the main screen.
        click(refused, R.id.button_try_again_error);
        assertEquals(View.GONE, visibility(refused, R.id.view_error));
        Host.await(() -> visibility(refused, R.id.view_error) == View.VISIBLE);
        assertTrue(Host.shown(refused) instanceof FragmentPromotionForm);
        click(refused, R.id.button_enter_later_error);
        assertTrue(Host.shown(refused) instanceof FragmentMain);

        // An entry whose reply comes after the user has gone back is still recorded.
        click(refused, R.id.image_sweepstakes);
        click(refused, R.id.image_enter);
        // A new email is accepted, but the back press comes before the reply. So the flag is
        // awaited, and the promotion screen, not the thank-you screen, stays shown.
        submit(refused, "Bo", "Lee", "bo@example.org");
        refused.onBackPressed();
        Host.await(() -> ContentTest.prefs().getBoolean(Host.CONTEST, false));
        assertTrue(Host.shown(refused) instanceof FragmentPromotion);
    }

    @Test
    public void offlineFormWaitsForTheNetwork() throws Exception {
        ActivityCheeseCuipid activity = Host.launch();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept for restoring later; with none active, the form shows its
        // no-connection child, index 1.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        click(activity, R.id.image_enter);
        ViewFlipper form = (ViewFlipper) activity.findViewById(R.id.flipper_form);
        assertEquals(1, form.getDisplayedChild());
        Host.await(() -> true);
        assertEquals("No Connection Error", ((TextView) activity.findViewById(R.id.text_header)).getText().toString());
        // Try Again checks the network again: offline it stays on child 1, online it returns to
        // the form at child 0.
        click(activity, R.id.button_try_again);
        assertEquals(1, form.getDisplayedChild());
        shadowOf(cm).setActiveNetworkInfo(online);
        click(activity, R.id.button_try_again);
        assertEquals(0, form.getDisplayedChild());
    }

    @Test
    public void rulesLoadTheRulesPageAndReturn() throws Exception {
        ActivityCheeseCuipid activity = Host.launch();
        click(activity, R.id.image_enter);
        click(activity, R.id.text_sweepstakes);
        assertTrue(Host.shown(activity) instanceof FragmentPromotionTerms);
        assertEquals("http://app.pairing-promo.example/rules-android.html",
                shadowOf((WebView) activity.findViewById(R.id.web_terms)).getLastLoadedUrl());
        click(activity, R.id.button_return);
        assertTrue(Host.shown(activity) instanceof FragmentPromotionForm);
    }

    @Test
    public void malformedEmailsAreRefused() throws Exception {
        ActivityCheeseCuipid activity = Host.launch();
        click(activity, R.id.image_enter);
        // Each address lacks a part or has a dot at an edge. With valid names, each submit yields
        // exactly one toast, the email message, and the form stays shown.
        String[] malformed = {"ann.example.org", "@example.org", "ann.example@", "ann@example", ".ann@example", "ann@example."};
        for (String email : malformed) {
            submit(activity, "Ann", "Lee", email);
        }
        assertEquals(malformed.length, toasts().stream().filter("A valid email is required."::equals).count());
        assertEquals(malformed.length, toasts().size());
        assertTrue(Host.shown(activity) instanceof FragmentPromotionForm);
    }

    @Test
    public void promotionCountsOnlyWithinItsWindow() {
        // Windows are epoch seconds as strings. With now = 1000 they are 1100 to 1200 (not begun),
        // 800 to 900 (ended) and 900 to 1100 (current), and only the last yields the promotion.
        // Gson's fromJson reads leniently, so unquoted keys and single quotes parse. LocalSession
        // is static, so no activity is needed.
        long now = System.currentTimeMillis() / 1000;
        String[][] windows = {{now + 100 + "", now + 200 + ""}, {now - 200 + "", now - 100 + ""}, {now - 100 + "", now + 100 + ""}};
        for (int i = 0; i < windows.length; i++) {
            LocalSession.setData(new Gson().fromJson("{promotion: {contest: 'c', start: '" + windows[i][0]
                    + "', finish: '" + windows[i][1] + "'}}", Response.class));
            if (i < 2) {
                assertNull(LocalSession.getPromotion());
            } else {
                assertEquals("c", LocalSession.getPromotion().get("contest"));
            }
        }
    }
}

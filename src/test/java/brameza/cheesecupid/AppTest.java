/*
 * Robolectric tests of launch and navigation that drive the real activity through Host, which
 * starts a local content server and binds DownloadService. One test checks that the splash gives
 * way to a home screen with no header, that the first-run flag is set, and that only one install
 * hit is sent across two launches. The other opens and closes the drawer, checks the header of
 * every menu entry, and checks that back from a screen returns home while back on home finishes
 * the activity.
 */
package brameza.cheesecupid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import brameza.cheesecupid.session.LocalSession;
import brameza.cheesecupid.ui.FragmentAbout;
import brameza.cheesecupid.ui.FragmentList;
import brameza.cheesecupid.ui.FragmentMain;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * A null crumb means the home screen, where the header text, back icon and separator are all
     * GONE; otherwise all three are VISIBLE and the text equals the crumb.
     */
    static void assertHeader(ActivityCheeseCuipid activity, String crumb) {
        int shown = crumb == null ? View.GONE : View.VISIBLE;
        assertEquals(shown, activity.findViewById(R.id.text_header).getVisibility());
        assertEquals(shown, activity.findViewById(R.id.icon_back).getVisibility());
        assertEquals(shown, activity.findViewById(R.id.image_separator).getVisibility());
        if (crumb != null) {
            assertEquals(crumb, ((TextView) activity.findViewById(R.id.text_header)).getText().toString());
        }
    }

    /** Lets the drawer slide: its motion advances as the window is drawn. */
    static void settle(ActivityCheeseCuipid activity) {
        // Ten rounds advance the main looper by 1000 ms in total, with a draw after each round,
        // before the drawer state is checked.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            activity.getWindow().getDecorView().draw(new Canvas());
        }
    }

    @Test
    public void launchShowsSplashThenHomeAndSendsInstallOnce() throws Exception {
        Host.enterContest();
        ActivityCheeseCuipid activity = Host.launch();
        assertTrue(Host.shown(activity) instanceof FragmentMain);
        assertHeader(activity, null);
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app.getSharedPreferences(LocalSession.KEY, Context.MODE_PRIVATE).getBoolean("FIRST", false));
        // One launch is expected to leave exactly two log lines under the attribution library's
        // tag.
        assertEquals(2, ShadowLog.getLogsForTag("AppsFlyerLib").size());
        // The install hit may be logged after launch returns, so the test polls until one hit
        // appears.
        Host.await(() -> Host.hits("ea=install") == 1);

        // A second activity shares the same preferences. create alone leaves the flipper on child
        // 0; once content shows child 1, the install count must still be 1, so the hit is sent
        // only on the first launch.
        ActivityController<ActivityCheeseCuipid> again = Host.build().create();
        assertEquals(0, ((ViewFlipper) again.get().findViewById(R.id.flipper_main)).getDisplayedChild());
        Host.awaitContent(again.start().resume().visible().get());
        assertTrue(Host.shown(again.get()) instanceof FragmentMain);
        assertEquals(1, Host.hits("ea=install"));
    }

    @Test
    public void menuOpensScreensAndBackReturns() throws Exception {
        Host.enterContest();
        ActivityCheeseCuipid activity = Host.launch();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        activity.findViewById(R.id.icon_menu).performClick();
        settle(activity);
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        activity.findViewById(R.id.icon_close_drawer).performClick();
        settle(activity);
        assertFalse(drawer.isDrawerVisible(Gravity.RIGHT));

        // Opening the drawer is expected to log a single Menu event.
        Host.await(() -> Host.hits("el=Menu") == 1);
        int[] entries = {R.id.navigation_red_wine, R.id.navigation_white_wine, R.id.navigation_beer,
                R.id.navigation_liquor, R.id.navigation_pairing_roulette};
        String[] crumbs = {"Red wines", "White wines", "Beer & Cider", "Liquors", "Pairing Roulette"};
        for (int i = 0; i < entries.length; i++) {
            activity.findViewById(entries[i]).performClick();
            assertHeader(activity, crumbs[i]);
        }
        activity.findViewById(R.id.navigation_cheese).performClick();
        assertTrue(Host.shown(activity) instanceof FragmentList);
        assertHeader(activity, "Cheeses");
        activity.findViewById(R.id.navigation_about_app).performClick();
        assertTrue(Host.shown(activity) instanceof FragmentAbout);
        assertHeader(activity, "About App");
        // Back from About returns to home and hides the header again.
        activity.onBackPressed();
        assertTrue(Host.shown(activity) instanceof FragmentMain);
        assertHeader(activity, null);

        activity.findViewById(R.id.navigation_about_app).performClick();
        // Home from About also returns to home, and from there back finishes the activity instead
        // of popping a screen.
        activity.findViewById(R.id.navigation_home).performClick();
        assertTrue(Host.shown(activity) instanceof FragmentMain);
        assertHeader(activity, null);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

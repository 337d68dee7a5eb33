package brameza.cheesecupid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ViewFlipper;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import brameza.cheesecupid.api.ApiManager;
import brameza.cheesecupid.service.DownloadService;
import brameza.cheesecupid.session.LocalSession;
import server.ContentServer;

/**
 * The host's part, for the tests and the start: the content server stand-in on 127.0.0.1 with the
 * host setting pointed at it, and what Android does for an installed app (granted permissions, the
 * bound DownloadService), with analytics in dry run.
 */
public final class Host {

    public static final String CONTEST = "board2026";

    public static ContentServer server;

    /** Starts a fresh content server stand-in and launches the app until its splash gives way. */
    public static ActivityCheeseCuipid launch() throws IOException {
        if (server != null) {
            server.stop();
        }
        server = ContentServer.start();
        System.setProperty(ApiManager.HOST_PROPERTY, server.url());
        ActivityCheeseCuipid activity = build().setup().get();
        awaitContent(activity);
        return activity;
    }

    /** Prepares what Android does for an installed app and returns the activity to launch. */
    public static ActivityController<ActivityCheeseCuipid> build() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.setupService(DownloadService.class).onBind(null));
        GoogleAnalytics.getInstance(app).setDryRun(true);
        return Robolectric.buildActivity(ActivityCheeseCuipid.class);
    }

    public static void awaitContent(ActivityCheeseCuipid activity) {
        ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.flipper_main);
        await(() -> flipper.getDisplayedChild() == 1);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Fragment shown(ActivityCheeseCuipid activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static void enterContest() {
        RuntimeEnvironment.getApplication().getSharedPreferences(LocalSession.KEY, Context.MODE_PRIVATE)
                .edit().putBoolean(CONTEST, true).commit();
    }

    /** Counts the analytics hits, logged in dry run, that hold the text. */
    public static long hits(String part) {
        return ShadowLog.getLogsForTag("GAv4").stream().filter(log -> log.msg.contains(part)).count();
    }
}

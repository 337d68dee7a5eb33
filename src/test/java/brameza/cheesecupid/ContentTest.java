/*
 * Robolectric tests of content download and storage against the local server that Host starts. The
 * first test checks what DownloadService saved: item and map counts, local file names, non-empty
 * files, and the JSON and version in preferences. It then relaunches with the server stopped and
 * expects the stored content to be reused unchanged. The second test shows that an unchanged
 * version skips every file download; the third covers the About screen's version text, external
 * link and manual update.
 */
package brameza.cheesecupid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import brameza.cheesecupid.model.Response;
import brameza.cheesecupid.session.LocalSession;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(LocalSession.KEY, Context.MODE_PRIVATE);
    }

    static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    @Test
    public void downloadSavesFilesStoresContentAndSurvivesAMissingServer() throws Exception {
        Host.enterContest();
        Host.launch();
        Response data = LocalSession.getData();
        assertEquals(4, data.getBevgroups().size());
        assertEquals(3, data.getCheeses().size());
        assertEquals(8, data.getBeverages().size());
        assertEquals("cheese.png", data.getCheeses().get("c1").getButtonLocal());
        assertEquals("clip.wav", data.getBeverages().get("d1").getAudioLocal());
        // Resource keys gain only the -local suffix, while promotion keys also get the promo-
        // prefix, so menuicon becomes promo-menuicon-local.
        assertEquals("redwine.png", data.getResources().get("bevgroup-redwine-button-local"));
        assertEquals("menuicon.png", data.getPromotion().get("promo-menuicon-local"));
        for (String name : new String[] {"cheese.png", "drink-detail.png", "clip.wav", "beer.png", "submit.png"}) {
            assertTrue(name, file(name).length() > 0);
        }
        String items = prefs().getString(LocalSession.ITEMS, "");
        // The stored JSON is the Response after the local names were filled in, so it carries the
        // names of the saved files.
        assertTrue(items.contains("\"buttonLocal\":\"cheese.png\""));
        assertEquals("3", prefs().getString(LocalSession.VERSION, ""));

        // With the server gone, the download fails inside its thread and is only logged, and the
        // stored JSON and version must stay as they were.
        Host.server.stop();
        // Clearing the in-memory data means the cheeses checked below must be rebuilt without any
        // server.
        LocalSession.setData(null);
        ActivityCheeseCuipid activity = Host.build().setup().get();
        Host.awaitContent(activity);
        assertTrue(Host.shown(activity) != null);
        assertEquals(items, prefs().getString(LocalSession.ITEMS, ""));
        assertEquals("3", prefs().getString(LocalSession.VERSION, ""));
        assertEquals(3, LocalSession.getData().getCheeses().size());
    }

    @Test
    public void sameVersionFetchesNoFilesAgain() throws Exception {
        Host.enterContest();
        Host.launch();
        // download returns before saving anything when the server version equals the stored "3",
        // so the deleted file stays missing.
        assertTrue(file("cheese.png").delete());
        Host.awaitContent(Host.build().setup().get());
        assertFalse(file("cheese.png").exists());
    }

    @Test
    public void aboutShowsVersionUpdatesAndLinks() throws Exception {
        Host.enterContest();
        ActivityCheeseCuipid activity = Host.launch();
        activity.findViewById(R.id.navigation_about_app).performClick();
        TextView version = (TextView) activity.findViewById(R.id.text_content_version);
        assertEquals("Content Version 3", version.getText().toString());

        activity.findViewById(R.id.button_wiscocheese).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.dairy-board.example", link.getDataString());

        activity.findViewById(R.id.button_update).performClick();
        assertEquals("Updating version...", version.getText().toString());
        // After an update the label changes format and gains a line break before the version.
        Host.await(() -> version.getText().toString().equals("Content Version\n3"));
        assertEquals("Update complete.", ShadowToast.getTextOfLatestToast());
    }
}

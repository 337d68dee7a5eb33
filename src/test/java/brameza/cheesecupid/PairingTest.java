/*
 * Robolectric tests of the pairing screens and of LocalSession's filter and pairing rules. Helpers
 * read adapter labels, find a grid inside whichever fragment is shown, tap a cell and read a text
 * view. The screen tests go from home to drink groups, drinks and detail, or to cheeses and detail
 * across an activity recreation. They then check the detail panel, pronunciation playback and
 * paired items, while two tests replace the session data directly to pin down filtering, pairing
 * and an unknown group.
 */
package brameza.cheesecupid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import brameza.cheesecupid.model.Item;
import brameza.cheesecupid.model.Response;
import brameza.cheesecupid.session.LocalSession;
import brameza.cheesecupid.ui.FragmentItemDetail;
import brameza.cheesecupid.ui.FragmentList;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    /**
     * Reads each adapter entry's label in position order, casting every entry to Item.
     */
    static List<String> labels(ListAdapter adapter) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            labels.add(((Item) adapter.getItem(i)).getLabel());
        }
        return labels;
    }

    static GridView grid(ActivityCheeseCuipid activity, int id) {
        // Looks inside the fragment shown right now, so calling it again after a tap finds the new
        // screen's grid even though both grids use the same id.
        return (GridView) Host.shown(activity).getView().findViewById(id);
    }

    static void tap(GridView grid, int position) {
        // Fires the grid's item click listener for the position, with no cell view and the
        // position as id.
        grid.performItemClick(null, position, position);
    }

    static String text(ActivityCheeseCuipid activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void pairByDrinkOpensGroupsDrinksAndDetail() throws Exception {
        Host.enterContest();
        ActivityCheeseCuipid activity = Host.launch();
        // The liquor image on home opens the list of drink groups.
        activity.findViewById(R.id.image_liquor).performClick();
        GridView groups = grid(activity, R.id.grid_drink_categories);
        assertEquals(Arrays.asList("Red Wine", "White Wine", "Beer & Cider", "Liquor"), labels(groups.getAdapter()));
        // Waits until all four cells exist and the first cell's image has been decoded in the
        // background and set on the main thread.
        Host.await(() -> groups.getChildCount() == 4
                && ((ImageView) groups.getChildAt(0).findViewById(R.id.image_item)).getDrawable() != null);

        tap(groups, 0);
        assertEquals("Red wines", text(activity, R.id.text_header));
        GridView drinks = grid(activity, R.id.grid_drink_categories);
        assertEquals(Arrays.asList("Pinot Noir", "Cabernet Sauvignon"), labels(drinks.getAdapter()));
        tap(drinks, 1);
        assertTrue(Host.shown(activity) instanceof FragmentItemDetail);
        assertEquals("Cabernet Sauvignon", text(activity, R.id.text_item));
    }

    @Test
    public void pairByCheeseOpensCheesesAndDetail() throws Exception {
        Host.enterContest();
        Host.launch();
        ActivityController<ActivityCheeseCuipid> controller = Host.build().setup();
        Host.awaitContent(controller.get());
        controller.get().findViewById(R.id.image_cheese).performClick();
        // A rotation rebuilds the activity and the list from the saved back stack.
        ActivityCheeseCuipid activity = controller.recreate().get();
        Host.awaitContent(activity);
        // The recreated activity keeps both back-stack entries and rebuilds the header and cheese
        // grid from them.
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Cheeses", text(activity, R.id.text_header));
        GridView cheeses = grid(activity, R.id.grid_drink_categories);
        assertEquals(Arrays.asList("Aged Cheddar", "Brie", "Smoked Gouda"), labels(cheeses.getAdapter()));
        tap(cheeses, 2);
        assertEquals("Smoked Gouda", text(activity, R.id.text_item));
        assertEquals("Smoked Gouda", text(activity, R.id.text_header));
    }

    @Test
    public void itemDetailShowsAboutPairingsAndPronounces() throws Exception {
        Host.enterContest();
        ActivityCheeseCuipid activity = Host.launch();
        activity.findViewById(R.id.image_cheese).performClick();
        tap(grid(activity, R.id.grid_drink_categories), 0);
        assertEquals("A firm cheese, sharper with age.", text(activity, R.id.item_description));
        assertEquals("About Cheese", text(activity, R.id.text_about_label));
        assertEquals("Sharp, nutty", text(activity, R.id.item_flavor));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_flavor_label).getVisibility());
        Host.await(() -> ((ImageView) activity.findViewById(R.id.image_item)).getDrawable() != null);

        View panel = activity.findViewById(R.id.layout_detail);
        // Tapping the about area fades the detail panel in; the test waits for full opacity, then
        // a tap on the panel hides it again.
        activity.findViewById(R.id.layout_about).performClick();
        Host.await(() -> panel.getVisibility() == View.VISIBLE && panel.getAlpha() == 1f);
        panel.performClick();
        Host.await(() -> panel.getVisibility() == View.GONE);

        // A one-element array lets the listener hand the created player back to the test, and
        // EMULATE makes calls in a wrong state behave as on a device instead of failing the test.
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            player[0] = mediaPlayer;
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        // A clip that the player cannot open plays nothing.
        activity.findViewById(R.id.image_pronounce).performClick();
        assertFalse(player[0].isPlaying());
        Uri clip = Uri.fromFile(ContentTest.file("clip.wav"));
        // Registering the saved clip.wav with a 1000 ms duration and no preparation delay lets the
        // second tap play it, which also shows that the player is given the local file's URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, clip), new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity.findViewById(R.id.image_pronounce).performClick();
        Host.await(() -> player[0] != null && player[0].isPlaying());

        GridView pairings = grid(activity, R.id.grid_pairs_with);
        assertEquals(Arrays.asList("Pinot Noir", "Chardonnay", "Pale Ale", "Bourbon"), labels(pairings.getAdapter()));
        tap(pairings, 1);
        assertEquals("Chardonnay", text(activity, R.id.text_item));
        assertEquals("About Drink", text(activity, R.id.text_about_label));
        // A drink's detail hides both the flavor and the goes-with labels.
        assertEquals(View.GONE, activity.findViewById(R.id.text_flavor_label).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.text_goeswith_label).getVisibility());
    }

    @Test
    public void filterAndPairingFollowTheirRules() {
        // Gson's lenient parsing accepts the unquoted keys and single-quoted strings. The ale
        // group names the same drink twice in different case, plus a name that no beverage has.
        LocalSession.setData(new Gson().fromJson("{bevgroups: {ale: ['PALE ale', 'Pale Ale', 'Stout']},"
                + " cheeses: {a: {name: 'a'}}, beverages: {b: {name: 'pale ale'}, c: {name: 'porter'}}}", Response.class));
        List<Item> ales = LocalSession.filter(LocalSession.getData().getBeverages().values(), "ale");
        assertEquals(2, ales.size());
        // Both spellings resolve to the same Item object, so filter keeps duplicates and ignores
        // case, while Stout is dropped.
        assertSame(ales.get(0), ales.get(1));
        assertEquals("pale ale", ales.get(0).getName());

        // c and b are beverages, a is a cheese and x matches nothing, so unknown ids are skipped
        // and the rest keep the order of the ids.
        List<Item> paired = LocalSession.pairing(new String[] {"c", "x", "a", "b"});
        List<String> names = new ArrayList<>();
        for (Item item : paired) {
            names.add(item.getName());
        }
        assertEquals(Arrays.asList("porter", "a", "pale ale"), names);
    }

    @Test
    public void unknownGroupShowsNewGroupAndOpensNothing() throws Exception {
        Host.enterContest();
        ActivityCheeseCuipid activity = Host.launch();
        // The data replaced after launch holds only a mead group and empty resources; its single
        // cell is labeled New Group, and tapping it leaves the same list fragment shown.
        LocalSession.setData(new Gson().fromJson("{bevgroups: {mead: ['Honey Mead']}, resources: {}}", Response.class));
        activity.findViewById(R.id.image_liquor).performClick();
        FragmentList list = (FragmentList) Host.shown(activity);
        GridView groups = grid(activity, R.id.grid_drink_categories);
        assertEquals(Arrays.asList("New Group"), labels(groups.getAdapter()));
        tap(groups, 0);
        assertSame(list, Host.shown(activity));
    }
}

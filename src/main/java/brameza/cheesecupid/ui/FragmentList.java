/*
 * Shows a grid of items for one ListType: the beverage groups, all cheeses, or the beverages of
 * one group. getFragmentList builds each instance, filling its adapter from the shared session
 * data and choosing its crumb, and onCreateView wires taps by type: a group tile opens the list
 * for that group, and any other tile opens the item's detail screen. The logo image returns to the
 * home screen.
 */
package brameza.cheesecupid.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import brameza.cheesecupid.R;
import brameza.cheesecupid.model.Item;
import brameza.cheesecupid.session.LocalSession;

public class FragmentList extends CheeseCupidFragment {

  private static final int STATE_ONSCREEN = 0;
  private static final int STATE_OFFSCREEN = 1;
  private static final int STATE_RETURNING = 2;
  private static final int STATE_EXPANDED = 3;

  /**
   * Argument key holding the ListType, the only state an instance recreated by the system gets
   * back.
   */
  private static final String TYPE = "com.brameza.cheesecupid.type";

  /**
   * Default screen name, which the base onCreate uses for an instance recreated without
   * getFragmentList until onCreateView rebuilds its crumb.
   */
  private String crumb = "Pair by Drink";

  /**
   * One value per kind of list; LIQUOR_CATEGORY lists the beverage groups, and the other liquor
   * values each list one group's beverages.
   */
  public enum ListType {
    CHEESE, LIQUOR_CATEGORY, LIQUOR_WHITE_WINE, LIQUOR_RED_WINE, LIQUOR_BEER, LIQUOR_LIQUOR
  }

  private ImageView cheeseCupid;
  private View imageCheeseCupid;
  private CustomGridView listItem;
  private ListType type;
  private CheeseAdapter adapter;
  private TranslateAnimation anim;
  private int mCachedVerticalScrollRange;
  private int mQuickReturnHeight;
  private int mScrollY;
  private int rawY;
  private int verticalScrollOffset = 0;
  private int mState = STATE_ONSCREEN;
  private int mMinRawY = 0;
  private boolean noAnimation = false;
  private boolean sliding = false;

  private void setAdapter(CheeseAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {

    // type and adapter are set by getFragmentList. An instance that the system recreates has only
    // its arguments, so its list is built again from the type kept there.
    if (type == null) {
      // Rebuilding reads the session data again, so the recreated grid reflects whatever content
      // is loaded at that moment.
      FragmentList built = getFragmentList(getActivity(), (ListType) getArguments().getSerializable(TYPE));
      // Only the throwaway instance's fields are copied; it is never shown itself.
      type = built.type;
      adapter = built.adapter;
      crumb = built.crumb;
    }
    // Views and listeners are made anew each time the view is built, from the type and adapter
    // held in fields.
    View view = inflater.inflate(R.layout.fragment_list, listener.getContainer(), false);
    listItem = (CustomGridView) view.findViewById(R.id.grid_drink_categories);
    cheeseCupid = (ImageView) view.findViewById(R.id.image_cheese_cupid);
    imageCheeseCupid = view.findViewById(R.id.image_cheese_cupid);
    listItem.setAdapter(adapter);
    // The switch only chooses the tap behaviour; which items the grid shows was fixed when the
    // adapter was filled.
    switch (type) {
      case LIQUOR_CATEGORY:
        listItem.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
              public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // replace with new fragment bevType based on position item clicked
                Item item = adapter.getItem(position);
                // Tiles are told apart by the labels groupLookup gave them, compared ignoring
                // case; a "New Group" tile matches no branch and a tap on it does nothing.
                if (item.getLabel().equalsIgnoreCase("liquor")) {

                  tracker.send(new HitBuilders.EventBuilder()
                      .setCategory("UX")
                      .setAction("click")
                      .setLabel("Liquor")
                      .build());

                  listener.replaceFragment(getFragmentList(getActivity(), ListType.LIQUOR_LIQUOR), "Liquor");
                } else if (item.getLabel().equalsIgnoreCase("beer & cider")) {
                  listener.replaceFragment(getFragmentList(getActivity(), ListType.LIQUOR_BEER), "Beer");

                  tracker.send(new HitBuilders.EventBuilder()
                      .setCategory("UX")
                      .setAction("click")
                      .setLabel("Beer & Cider")
                      .build());

                } else if (item.getLabel().equalsIgnoreCase("white wine")) {
                  listener.replaceFragment(getFragmentList(getActivity(), ListType.LIQUOR_WHITE_WINE), "White Wine");

                  tracker.send(new HitBuilders.EventBuilder()
                      .setCategory("UX")
                      .setAction("click")
                      .setLabel("White Wine")
                      .build());

                } else if (item.getLabel().equalsIgnoreCase("red wine")) {
                  listener.replaceFragment(getFragmentList(getActivity(), ListType.LIQUOR_RED_WINE), "Red Wine");

                  tracker.send(new HitBuilders.EventBuilder()
                      .setCategory("UX")
                      .setAction("click")
                      .setLabel("Red Wine")
                      .build());

                }

              }
            }

        );
        break;
      default:
        // Cheese and single-group lists open the tapped item's detail screen, named after its
        // label.
        listItem.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
              public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // replace with new fragment item detail based on position item clicked
                Item item = adapter.getItem(position);

                tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("UX")
                    .setAction("click")
                    .setLabel(item.getLabel())
                    .build());

                listener.replaceFragment(FragmentItemDetail.getInstance(item), item.getLabel());
              }
            }
        );
        break;
    }

    imageCheeseCupid.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        tracker.send(new HitBuilders.EventBuilder()
            .setCategory("UX")
            .setAction("click")
            .setLabel("Cheese Cupid Logo")
            .build());

        FragmentMain fragment = new FragmentMain();
        listener.replaceFragment(fragment, "Home", 0);
      }
    }
    );




    return view;
  }

  /**
   * Every branch reads the shared data through getData, so content should be loaded first; getData
   * waits one second at most before returning.
   */
  public static FragmentList getFragmentList(Activity context, ListType type) {
    FragmentList fragmentList = new FragmentList();
    // The type is also kept in the arguments, from which a recreated instance rebuilds the rest.
    fragmentList.type = type;
    Bundle arguments = new Bundle();
    arguments.putSerializable(TYPE, type);
    fragmentList.setArguments(arguments);
    CheeseAdapter adapter = new CheeseAdapter(context, R.layout.item);
    List<Item> filteredItems;
    switch (type) {
      case LIQUOR_CATEGORY:
        fragmentList.crumb = "Pair by Drink";
        // Builds one tile per beverage group key, in the key set's iteration order; its label
        // comes from groupLookup and its button images from resources named after the key, so key
        // "beer" reads "bevgroup-beer-button" and "bevgroup-beer-button-local".
        Set<String> bevgrps = LocalSession.getData().getBevgroups().keySet();
        Map<String, String> resources = LocalSession.getData().getResources();
        List<Item> items = new ArrayList<Item>(bevgrps.size());
        for (String grp : bevgrps) {
          Item item = new Item();
          item.setLabel(groupLookup(grp));
          item.setButton(resources.get("bevgroup-" + grp + "-button"));
          item.setButtonLocal(resources.get("bevgroup-" + grp + "-button-local"));
          items.add(item);
        }
        adapter.addAll(items);
        break;
      case CHEESE:
        // Lists every cheese, in the order the cheese map yields its values.
        adapter.addAll(LocalSession.getData().getCheeses().values());
        fragmentList.crumb = "Cheeses";
        break;
      case LIQUOR_WHITE_WINE:
        fragmentList.crumb = "White wines";
        // Each group list keeps only the beverages whose names appear under that group key; these
        // keys are the ones groupLookup recognises.
        filteredItems = LocalSession.filter(LocalSession.getData().getBeverages().values(), "whitewine");
        adapter.addAll(filteredItems);
        break;
      case LIQUOR_RED_WINE:
        fragmentList.crumb = "Red wines";
        filteredItems = LocalSession.filter(LocalSession.getData().getBeverages().values(), "redwine");
        adapter.addAll(filteredItems);
        break;
      case LIQUOR_LIQUOR:
        fragmentList.crumb = "Liquors";
        filteredItems = LocalSession.filter(LocalSession.getData().getBeverages().values(), "liquor");
        adapter.addAll(filteredItems);
        break;
      case LIQUOR_BEER:
        fragmentList.crumb = "Beer & Cider";
        filteredItems = LocalSession.filter(LocalSession.getData().getBeverages().values(), "beer");
        adapter.addAll(filteredItems);
        break;
    }
    // The adapter lives only in this instance's field, which is why a recreated instance has to
    // rebuild it.
    fragmentList.setAdapter(adapter);
    return fragmentList;
  }

  private static String groupLookup(String grp) {
    // Maps a group key to the label shown on its tile and matched by the tap handler; "redwine"
    // gives "Red Wine", and any key not listed gives "New Group".
    return grp.equals("redwine") ? "Red Wine" : grp.equals("whitewine") ? "White Wine" : grp.equals("beer") ? "Beer & Cider" : grp.equals("liquor") ? "Liquor" : "New Group";
  }

  @Override
  public String getBackstackId() {
    return "LIST";
  }

  @Override
  public String getCrumb() {
    // Set by getFragmentList per type, or the default until a recreated instance rebuilds it.
    return crumb;
  }
}

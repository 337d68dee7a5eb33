/*
 * Holds the downloaded content in one static Response shared by every screen, plus the preference
 * keys the app stores with. Screens read it through getData; filter picks the beverages listed
 * under a beverage group, pairing turns related ids into cheese and beverage items, and
 * getPromotion returns the promotion only while the current time lies inside its start and finish.
 * setData must run before these reads, since only getData waits for the data.
 */
package brameza.cheesecupid.session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import brameza.cheesecupid.model.Item;
import brameza.cheesecupid.model.Response;

public class LocalSession {

  public static final String KEY = "com.brameza.cheesecupid.session.key",
                              ITEMS = "com.brameza.cheesecupid.items",
                              VERSION = "com.brameza.cheesecupid.version",
                              NO_PROMOTION = "com.brameza.cheesecupid.noPromotion";

  private static Response data;

  public static void setData(Response data) {
    LocalSession.data = data;
  }

  /**
   * When no data is set yet, the calling thread sleeps once for one second and then returns the
   * field as it is, which may still be null.
   */
  public static Response getData() {
    if (data == null) {
      try {
        Thread.sleep(1000);
      } catch (Exception e) {
      }
    }
    return data;
  }

  /**
   * Keeps each item whose name equals, ignoring case, a name in the group's list; for type "beer"
   * with list {"Lager","Stout"}, an item named "lager" is kept. Order follows allItems, an item is
   * added once per matching list entry, and the type must be a key of the group map.
   */
  public static List<Item> filter(Collection<Item> allItems, String type) {
    Map<String, String[]> bevGrps = getData().getBevgroups();
    String[] bevs = bevGrps.get(type);
    List<Item> filtered = new ArrayList<>();
    for (Item item : allItems) {
      for (int i = 0; i < bevs.length; i++) {
        if (item.getName().equalsIgnoreCase(bevs[i])) {
          filtered.add(item);
        }
      }
    }
    return filtered;
  }

  /**
   * Looks each id up as both a cheese and a beverage, adding the cheese first when both exist; ids
   * found in neither map are skipped. Reads the field directly rather than through getData, so
   * data must already be set.
   */
  public static List<Item> pairing(String[] items) {
    ArrayList<Item> pairings = new ArrayList<>();
    for (int i = 0; i < items.length; i++) {
      Item cheese = data.getCheeses().get(items[i]);
      Item drink = data.getBeverages().get(items[i]);
      if (cheese != null) {
        pairings.add(cheese);
      }
      if (drink != null) {
        pairings.add(drink);
      }
    }
    return pairings;
  }

  public static Map<String, String> getPromotion() {
    if (data == null) {
      return null;
    } else {
      Map<String, String> promotion = getData().getPromotion();
      if (promotion == null) {
        return null;
      } else {
        // Start and finish are stored as seconds and scaled to milliseconds, so "1500" becomes
        // 1,500,000 ms; a missing or non-numeric value throws NumberFormatException.
        long finishMillis = Long.parseLong(promotion.get("finish"));
            finishMillis *= 1000;

        long startMillis = Long.parseLong(promotion.get("start"));
            startMillis *= 1000;

        Date finish = new Date(finishMillis);
        Date start = new Date(startMillis);

        // Both bounds are inclusive: a start equal to now is not after it and a finish equal to
        // now is not before it, so the promotion is kept.
        if (start.after(new Date()) || finish.before(new Date())) {
          //promotion not within date range
          promotion = null;
        }
      }
      return promotion;
    }
  }

}

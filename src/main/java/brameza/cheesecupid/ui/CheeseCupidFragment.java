/*
 * Base for the app's screens: on creation each one gets a Google Analytics tracker whose screen
 * name is its getCrumb value, and takes the hosting activity as its event listener. Subclasses
 * must override getCrumb so that it works before their own onCreate code runs, and the activity
 * must implement CheeseCupidEventListener or the cast throws ClassCastException.
 */
package brameza.cheesecupid.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import brameza.cheesecupid.event.CheeseCupidEventListener;

public abstract class CheeseCupidFragment extends Fragment {

  protected CheeseCupidEventListener listener;
  Tracker tracker;

  public String getBackstackId() {
    throw new UnsupportedOperationException("child classes need to override this method.");
  }

  public String getCrumb() {
    throw new UnsupportedOperationException("child classes need to override this method.");
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    tracker = GoogleAnalytics
        .getInstance(getActivity())
        .newTracker("UA-00000000-0");
    tracker.setScreenName(getCrumb());
    listener = (CheeseCupidEventListener) getActivity();
  }

  public void onResume() {
    super.onResume();
    if (listener == null) {
      listener = (CheeseCupidEventListener) getActivity();
    }
  }

}

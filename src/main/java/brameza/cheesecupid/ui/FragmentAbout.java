/*
 * Shows the stored content version and offers three actions: the logo returns to the home screen,
 * a button opens an external web page, and an update button asks the host activity to download
 * content again. The version is read from the app's private preferences under
 * LocalSession.VERSION, once when the view is built and again when the download reports
 * completion.
 */
package brameza.cheesecupid.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Map;

import brameza.cheesecupid.R;
import brameza.cheesecupid.service.DownloadService;
import brameza.cheesecupid.session.LocalSession;

public class FragmentAbout extends CheeseCupidFragment {

  /**
   * Used as the analytics screen name through getCrumb.
   */
  private String crumb = "About App";

  private View imageCheeseCupid, wiscoCheese, update;
  private TextView textContentVersion;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // The host's container is passed only to size the layout; with attachToRoot false the view is
    // returned unattached for the fragment manager to add.
    View view = inflater.inflate(R.layout.fragment_about, listener.getContainer(), false);
    wiscoCheese = view.findViewById(R.id.button_wiscocheese);
    update = view.findViewById(R.id.button_update);
    imageCheeseCupid = view.findViewById(R.id.image_cheese_cupid);
    textContentVersion = (TextView) view.findViewById(R.id.text_content_version);

    // An empty string is shown when no version has been stored yet.
    String localVersion =
        getActivity().getApplicationContext().getSharedPreferences(LocalSession.KEY, Activity.MODE_PRIVATE)
            .getString(LocalSession.VERSION, "");

    textContentVersion.setText("Content Version " + localVersion);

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

    wiscoCheese.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View v) {
                                       String url = "http://www.dairy-board.example";
                                       // Hands the address to whatever app handles ACTION_VIEW for
                                       // it, so the page opens outside this app.
                                       Intent i = new Intent(Intent.ACTION_VIEW);
                                       i.setData(Uri.parse(url));
                                       startActivity(i);
                                     }
                                   }
    );

    update.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                  // The label shows progress until the download callback replaces
                                  // it.
                                  textContentVersion.setText("Updating version...");
                                  listener.update(new DownloadService.DownloadCallback() {
                                                    @Override
                                                    public void onDataDownloaded() {
                                                      // The download finishes later, so the fragment may
                                                      // have been detached by then; getActivity is null in
                                                      // that case and the result is not shown.
                                                      if (getActivity() != null) {
                                                        String localVersion =
                                                            getActivity().getApplicationContext().getSharedPreferences(LocalSession.KEY, Activity.MODE_PRIVATE)
                                                                .getString(LocalSession.VERSION, "");
                                                        // Unlike the label set when the view is built, this
                                                        // one puts the version on its own line.
                                                        textContentVersion.setText("Content Version\n" + localVersion);
                                                        Toast.makeText(getActivity(), "Update complete.", Toast.LENGTH_SHORT).show();
                                                      }
                                                    }

                                                    // Per-file and promotion results are not used by
                                                    // this screen; only the whole-data callback updates
                                                    // it.
                                                    @Override
                                                    public void onFileDownloaded(String description, String itemId) {

                                                    }

                                                  }, new DownloadService.PromoCallback() {
                                                    @Override
                                                    public void onPromoDownloaded(Map<String, String> promotion) {

                                                    }
                                                  }
                                  );
                                }
                              }
    );

    return view;
  }

  @Override
  public String getBackstackId() {
    return "ABOUT";
  }

  @Override
  public String getCrumb() {
    return crumb;
  }
}

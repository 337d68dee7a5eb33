/*
 * Shows one cheese or beverage passed in its arguments: its label, description, flavor and pairing
 * text, an image, a grid of the items it pairs with, and a button that plays its pronunciation.
 * Tapping the about area fades a detail panel in and tapping the panel fades it out; tapping a
 * paired item opens another instance of this screen for it. Instances must come from getInstance,
 * which stores the item that onCreate reads back, and the media player made on a pronounce tap is
 * released when the fragment is destroyed.
 */
package brameza.cheesecupid.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.List;

import brameza.cheesecupid.R;
import brameza.cheesecupid.image.Util;
import brameza.cheesecupid.model.Item;
import brameza.cheesecupid.session.LocalSession;

public class FragmentItemDetail extends CheeseCupidFragment {

  private static final String TAG = FragmentItemDetail.class.getSimpleName();

  /**
   * Argument key under which getInstance stores the serialized item.
   */
  private static final String ITEM = "com.brameza.cheesecupid.item";
  private String crumb;
  /**
   * Holds at most one player; each pronounce tap releases the previous one before making a new
   * one, and onDestroy releases the last.
   */
  MediaPlayer mediaPlayer;
  private Item item;
  private TextView textItem, itemDescription, itemFlavor, itemGoesWith, textAboutLabel, textFlavorLabel, textGoeswithLabel;
  private ImageView imageItem, imagePronounce;

  private View iconClose;
  private View layoutDetail, layoutAbout;
  private GridView gridPairsWith;

  public void setCrumb(String crumb) {
    this.crumb = crumb;
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs after super.onCreate, so item is still null during the base class's getCrumb call; a
    // recreated instance with no crumb therefore names its screen "Not known".
    this.item = (Item) getArguments().getSerializable(ITEM);

  }

  public View onCreateView(LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_item_detail, listener.getContainer(), false);


    textItem = (TextView) view.findViewById(R.id.text_item);
    layoutDetail = view.findViewById(R.id.layout_detail);
    layoutAbout = view.findViewById(R.id.layout_about);
    iconClose = view.findViewById(R.id.icon_close);
    imageItem = (ImageView) view.findViewById(R.id.image_item);
    imagePronounce = (ImageView) view.findViewById(R.id.image_pronounce);
    itemDescription = (TextView) view.findViewById(R.id.item_description);
    itemFlavor = (TextView) view.findViewById(R.id.item_flavor);
    itemGoesWith = (TextView) view.findViewById(R.id.item_goes_with);
    textAboutLabel = (TextView) view.findViewById(R.id.text_about_label);
    textFlavorLabel = (TextView) view.findViewById(R.id.text_flavor_label);
    textGoeswithLabel = (TextView) view.findViewById(R.id.text_goeswith_label);
    gridPairsWith = (GridView) view.findViewById(R.id.grid_pairs_with);

    // Any type other than "cheese" is shown as a drink; the flavor and goes-with labels are
    // hidden, though their values are still filled in below when present.
    if (item.getType().equals("cheese")) {
      //set label of descriptor
      textAboutLabel.setText("About Cheese");
    } else {
      textFlavorLabel.setVisibility(View.GONE);
      textGoeswithLabel.setVisibility(View.GONE);
      textAboutLabel.setText("About Drink");
    }
    //set data from model
    textItem.setText(Html.fromHtml(item.getLabel()));
    itemDescription.setText(Html.fromHtml(item.getDescription()));
    // Flavor and pairing text are optional; when null the views are left as inflated.
    if (item.getFlavor() != null) {
      itemFlavor.setText(Html.fromHtml(item.getFlavor()));
    }
    if (item.getGoeswith() != null) {
      itemGoesWith.setText(Html.fromHtml(item.getGoeswith()));
    }

    //set up grid to be displayed
    String[] relations = item.getRelations();
    // Related ids resolve to cheeses and beverages through the shared session data; ids found in
    // neither map are dropped.
    List<Item> pairings = LocalSession.pairing(relations);
    final CheeseAdapter cheeseAdapter = new CheeseAdapter(getActivity(), R.layout.item);
    cheeseAdapter.addAll(pairings);
    gridPairsWith.setAdapter(cheeseAdapter);

    //load image
    Util.loadImage(getActivity(), item.getDetailLocal(), item.getDetail(), null, imageItem);

    //set functionality on UI
    layoutAbout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        tracker.send(new HitBuilders.EventBuilder()
            .setCategory("UX")
            .setAction("click")
            .setLabel("Item detail open")
            .build());

        layoutDetail.animate().alpha(1.0f)
            .setListener(new AnimatorListenerAdapter() {

              @Override
              public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                layoutDetail.setVisibility(View.VISIBLE);
              }
            });
      }
    });

    layoutDetail.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        tracker.send(new HitBuilders.EventBuilder()
            .setCategory("UX")
            .setAction("click")
            .setLabel("Item detail close")
            .build());

        // Setting GONE once the fade ends removes the panel from layout, so it no longer catches
        // taps until the about area is tapped again.
        layoutDetail.animate().alpha(0.0f)
            .setListener(new AnimatorListenerAdapter() {

              @Override
              public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                layoutDetail.setVisibility(View.GONE);
              }
            });
      }
    });

    imagePronounce.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        tracker.send(new HitBuilders.EventBuilder()
            .setCategory("UX")
            .setAction("click")
            .setLabel("Pronounce")
            .build());

        // A player is never reused: a running one is stopped, then released, and a new one is
        // built, so repeated taps restart the sound.
        if (mediaPlayer == null) {
          mediaPlayer = new MediaPlayer();
        } else {
          if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
          }
          mediaPlayer.release();
          mediaPlayer = new MediaPlayer();
        }
        // Playback starts only once asynchronous preparation completes.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
          @Override
          public void onPrepared(MediaPlayer mp) {
            mp.start();
          }
        });
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        String url = Util.getUrl(getActivity(), item.getAudio(), item.getAudioLocal(), null);
        final Uri mediaUri = Uri.parse(url);
        Log.d(TAG, mediaUri.toString());
        try {
          // A source that cannot be set is only logged, and nothing is prepared or played.
          mediaPlayer.setDataSource(getActivity().getApplicationContext(), mediaUri);
        } catch (Exception e) {
          Log.d(TAG, "MP", e);
          return;
        }
        mediaPlayer.prepareAsync(); // might take long! (for buffering, etc)
      }
    });

    gridPairsWith.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This local item is the tapped pairing and hides the field holding the item on screen.
        Item item = cheeseAdapter.getItem(position);

        tracker.send(new HitBuilders.EventBuilder()
            .setCategory("UX")
            .setAction("click")
            .setLabel(item.getLabel())
            .build());

        // Opens a new detail screen for the pairing, with its label as crumb.
        listener.replaceFragment(FragmentItemDetail.getInstance(item), item.getLabel());
      }
    });

    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (mediaPlayer != null) {
      if (mediaPlayer.isPlaying()) {
        mediaPlayer.stop();
      }
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }

  /**
   * Builds the only form of this screen that onCreate can read: the item goes into the arguments,
   * which survive recreation, while the crumb is set on this instance alone.
   */
  public static FragmentItemDetail getInstance(Item item) {
    Bundle bundle = new Bundle();
    bundle.putSerializable(ITEM, item);
    FragmentItemDetail fragment = new FragmentItemDetail();
    fragment.setCrumb(item.getLabel());
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public String getBackstackId() {
    return "ITEM_DETAIL";
  }

  @Override
  public String getCrumb() {
    // Prefers the crumb from getInstance, then the item's label, then "Not known" when neither is
    // set yet.
    return crumb == null ? item == null ? "Not known" : item.getLabel() : crumb;
  }
}

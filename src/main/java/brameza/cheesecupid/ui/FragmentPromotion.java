/*
 * Shows the promotion splash and lets the user enter the sweepstakes now, decline it, or put it
 * off. Its logo, splash, enter-button and background images are loaded from the session promotion
 * map, which must be non-null because it is read without a check. Tapping the enter image opens
 * FragmentPromotionForm. "No thanks" records a per-contest decline flag in shared preferences and
 * returns home. "Enter later" returns home without recording anything.
 */
package brameza.cheesecupid.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Map;

import brameza.cheesecupid.R;
import brameza.cheesecupid.image.Util;
import brameza.cheesecupid.session.LocalSession;

public class FragmentPromotion extends CheeseCupidFragment {
    ImageView logoImage;
    ImageView splashImage;
    ImageView enterImage;
    ImageView backgroundImage;
    TextView enterLaterText;
    TextView noThanksText;
    ViewFlipper viewFlipper;
    Map<String,String> promotion;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_promotion, container,
				false);

        logoImage = (ImageView) rootView.findViewById(R.id.image_logo);
        splashImage = (ImageView) rootView.findViewById(R.id.image_form);
        enterImage = (ImageView) rootView.findViewById(R.id.image_enter);
        backgroundImage = (ImageView) rootView.findViewById(R.id.image_background);
        enterLaterText = (TextView) rootView.findViewById(R.id.text_enter_later);
        noThanksText = (TextView)rootView.findViewById(R.id.text_no_thanks);
        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.view_flipper);

        // This is stored in a field because the "no thanks" handler reads the contest key from it
        // later.
        promotion = LocalSession.getPromotion();
        Util.loadImage(getActivity(), promotion.get("promo-logoimg-local"), promotion.get("logoimg"),
                null, logoImage, -1, -1);
        Util.loadImage(getActivity(), promotion.get("promo-splashimg-local"), promotion.get("splashimg"),
                null, splashImage, -1, -1);
        Util.loadImage(getActivity(), promotion.get("promo-enterbtn-local"), promotion.get("enterbtn"),
                null, enterImage, -1, -1);
        Util.loadImage(getActivity(), promotion.get("promo-background-local"), promotion.get("background"),
                null, backgroundImage, -1, -1);


        addListeners();
		return rootView;
	}

    private void addListeners() {
        // The analytics event is sent before navigation here; the two text handlers below send
        // theirs after replacing the screen.
        enterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("UX")
						.setAction("click")
						.setLabel("Enter Promotion")
						.build());
                listener.replaceFragment(new FragmentPromotionForm(), "Enter Sweepstakes");
            }
        });

        noThanksText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences(
						LocalSession.KEY, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				// The key is the contest value plus "_NO_THANKS", the same key FragmentMain builds
				// when it reads the decline flag.
				editor.putBoolean(promotion.get("contest") + "_NO_THANKS", true);
				// apply() updates the in-memory preferences at once and writes to disk in the
				// background, so the FragmentMain created on the next line already sees the flag.
				editor.apply();
				listener.replaceFragment(new FragmentMain(), "Cheese Cupid", 0);
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("UX")
						.setAction("click")
						.setLabel("No Thanks")
						.build());
            }

        });

        enterLaterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike "no thanks", nothing is stored here, so the promotion offer stays
                // unchanged for the next visit.
                listener.replaceFragment(new FragmentMain(), "Cheese Cupid", 0);
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("UX")
						.setAction("click")
						.setLabel("Enter Later")
						.build());
            }
        });
    }

	@Override
	public String getBackstackId() {
		return "PROMOTION";
	}

	@Override
	public String getCrumb() {
		return "Promotion";
	}
}

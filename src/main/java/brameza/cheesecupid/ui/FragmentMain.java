/*
 * Builds the home screen and chooses between two button layouts from the session promotion and a
 * flag kept in shared preferences. With no promotion, the single roulette button and its companion
 * view are shown and the two-button row is hidden. With a promotion whose entry has not yet been
 * recorded, the two-button row is shown and filled with the promotion's sweepstakes and small
 * roulette art. Each click handler follows the same order: run the click animation where there is
 * one, send a UX event to the analytics tracker inherited from the base class, then ask the
 * listener to swap in the target screen.
 */
package brameza.cheesecupid.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Map;

import brameza.cheesecupid.R;
import brameza.cheesecupid.image.Util;
import brameza.cheesecupid.session.LocalSession;

public class FragmentMain extends CheeseCupidFragment {
    private ImageView imageLiquor;
    private ImageView imageCheese;
    private ImageView imageRoulette;
    private ImageView imageSweepstakes;
    private View imageCheeseCupid;
	private View imageRouletteSingle;
	private View imageTryYourHand;
	private View viewTwoButtons;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false, so the caller attaches the returned view to the container.
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        imageLiquor = (ImageView) rootView.findViewById(R.id.image_liquor);
        imageCheese = (ImageView) rootView.findViewById(R.id.image_cheese);
        imageSweepstakes = (ImageView) rootView.findViewById(R.id.image_sweepstakes);
        imageRoulette = (ImageView) rootView.findViewById(R.id.image_roulette);
        imageCheeseCupid = rootView.findViewById(R.id.image_cheese_cupid);
		imageRouletteSingle = rootView.findViewById(R.id.image_roulette_single);
		imageTryYourHand = rootView.findViewById(R.id.image_hand_at);
		viewTwoButtons = rootView.findViewById(R.id.view_two_buttons);

		// The preferences file named by LocalSession.KEY is the same one that
		// FragmentPromotionForm writes the contest flag into and FragmentPromotion writes the
		// "_NO_THANKS" flag into.
		SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences(
				LocalSession.KEY, Context.MODE_PRIVATE);
        Map<String,String> promotion = LocalSession.getPromotion();


        if (promotion != null) {
			// The key is the contest value itself, which FragmentPromotionForm sets to true after
			// a successful submission, so a missing key reads as false (not yet entered).
			boolean formSubmitted = pref.getBoolean(promotion.get("contest"), false);
			boolean noThanks = pref.getBoolean(promotion.get("contest") + "_NO_THANKS", false);

			// When the entry is already recorded, no visibility is changed here, so the views keep
			// whatever the layout file gives them.
			if(formSubmitted == false) {
				imageRouletteSingle.setVisibility(View.GONE);
				imageTryYourHand.setVisibility(View.GONE);
				viewTwoButtons.setVisibility(View.VISIBLE);
				// The art is loaded from the promotion map, passing both the locally stored entry
				// ("promo-...-local") and the remote entry for the same image.
				Util.loadImage(getActivity(),
						promotion.get("promo-buttonimg-local"),
						promotion.get("buttonimg"),
						null, imageSweepstakes, -1, -1);
                Util.loadImage(getActivity(),
                        promotion.get("promo-home-pairing-roulette-button-small-local"),
                        promotion.get("home-pairing-roulette-button-small"),
                        null, imageRoulette, -1, -1);
			}
		} else {
            // No promotion in session, so the roulette becomes the single main choice.
            imageRouletteSingle.setVisibility(View.VISIBLE);
            imageTryYourHand.setVisibility(View.VISIBLE);
            viewTwoButtons.setVisibility(View.GONE);
        }

        // This must run after every view field above is assigned, because each handler
        // dereferences its field.
        addListeners();

        return rootView;
    }

    private void addListeners() {

        imageLiquor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageLiquor.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_animation));
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("click")
                        .setLabel("All Liquors")
                        .build());
                FragmentList drinkList = FragmentList.getFragmentList(
                        getActivity(), FragmentList.ListType.LIQUOR_CATEGORY);
                listener.replaceFragment(drinkList, "Pair by Liquor");
            }
        });

        imageCheese.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageCheese.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        R.anim.click_animation));
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("click")
                        .setLabel("Cheeses")
                        .build());
                FragmentList cheeseList = FragmentList.getFragmentList(
                        getActivity(), FragmentList.ListType.CHEESE);
                listener.replaceFragment(cheeseList, "Pair by Cheese");
            }
        });

        // This handler and the single-roulette one below open the same screen and send the same
        // "Roulette" label, so analytics do not tell the two buttons apart.
        imageRoulette.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageRoulette.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        R.anim.click_animation));
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("UX")
						.setAction("click")
						.setLabel("Roulette")
						.build());
                FragmentRoulette rouletteFragment = new FragmentRoulette();
                listener.replaceFragment(rouletteFragment, "Roulette");
            }
        });

		imageRouletteSingle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageRouletteSingle.startAnimation(AnimationUtils.loadAnimation(getActivity(),
						R.anim.click_animation));
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("UX")
						.setAction("click")
						.setLabel("Roulette")
						.build());
				FragmentRoulette rouletteFragment = new FragmentRoulette();
				listener.replaceFragment(rouletteFragment, "Roulette");
			}
		});

        // Tapping the logo replaces the screen with a fresh home fragment, which re-reads the
        // promotion and the preferences flag.
        imageCheeseCupid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("click")
                        .setLabel("Cheese Cupid Logo")
                        .build());
                FragmentMain mainFragment = new FragmentMain();
                listener.replaceFragment(mainFragment, "Home", 0);
            }
        });

        // FragmentPromotion reads LocalSession.getPromotion() and uses the map without a null
        // check.
        imageSweepstakes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("click")
                        .setLabel("Promotion Image")
                        .build());
                FragmentPromotion frag = new FragmentPromotion();
                listener.replaceFragment(frag, "Sweepstakes", 0);
            }
        });
    }

	/**
	 * This backstack id and the crumb below identify the home screen to the hosting listener.
	 */
	@Override
	public String getBackstackId() {
		return "MAIN";
	}

	@Override
	public String getCrumb() {
		return "Main";
	}
}

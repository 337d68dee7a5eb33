/*
 * Closing screen of the promotion entry. On creation it tells the host listener the form is
 * complete, draws a thank-you image, three buttons and a background from the session's promotion
 * map, and wires the buttons. It also reports a completed registration to AppsFlyer, using the
 * promotion's contest value as the registration method. Each button first logs an analytics click
 * with its own label. The buttons then open the social page, share the promotion's share URL
 * through a system chooser, or return to the main screen.
 */
package brameza.cheesecupid.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;
import java.util.Map;

import brameza.cheesecupid.R;
import brameza.cheesecupid.image.Util;
import brameza.cheesecupid.session.LocalSession;

public class FragmentPromotionThankYou extends CheeseCupidFragment {

    /**
     * Image views filled in onCreateView; the listeners added there read them, so they must be set
     * first.
     */
    ImageView thankYouImage, backgroundImage, imageFacebook, imageShare, imageExplore;
    Map<String, String> promotion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_promotion_thankyou, container, false);
        // formCompleted runs each time this view is created, not once per entry, so it is called
        // again if the view is rebuilt.
        listener.formCompleted();
        thankYouImage = (ImageView) rootView.findViewById(R.id.image_form);
        promotion = LocalSession.getPromotion();
        imageFacebook = (ImageView) rootView.findViewById(R.id.image_facebook);
        imageShare = (ImageView) rootView.findViewById(R.id.image_share);
        imageExplore = (ImageView) rootView.findViewById(R.id.image_explore);
        backgroundImage = (ImageView) rootView.findViewById(R.id.image_background);
        // Each image is looked up by a local key and a remote key. These four use the
        // five-argument loadImage, and only the background below passes -1, -1.
        Util.loadImage(getActivity(), promotion.get("promo-thankyouimg-local"), promotion.get("thankyouimg"), null, thankYouImage);
        Util.loadImage(getActivity(), promotion.get("promo-cheesecupidbtn-local"), promotion.get("cheesecupidbtn"), null, imageExplore);
        Util.loadImage(getActivity(), promotion.get("promo-facebookbtn-local"), promotion.get("facebookbtn"), null, imageFacebook);
        Util.loadImage(getActivity(), promotion.get("promo-sharebtn-local"), promotion.get("sharebtn"), null, imageShare);
        Util.loadImage(getActivity(), promotion.get("promo-background-local"), promotion.get("background"), null, backgroundImage, -1, -1);
        addListeners();

        // AppsFlyer
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // The event map is typed with Object values for the AppsFlyer call; a missing contest key
        // puts null in as the value.
        eventValue.put("af_registration_method", promotion.get("contest"));
        // The event is sent on every view creation, alongside formCompleted, and is given the
        // application context rather than the activity.
        AppsFlyerLib.trackEvent(getActivity().getApplication().getApplicationContext(), "af_complete_registration", eventValue);


        return rootView;
    }

    private void addListeners() {
        imageFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("Facebook").build());
                // Any Throwable is caught, including ActivityNotFoundException when no installed
                // app handles the facebook scheme, and the user sees a long toast instead of a
                // crash.
                try {
                    String uri = "facebook://facebook.com/ExamplePairingPage";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(intent);
                } catch (Throwable e) {
                    Toast.makeText(getActivity(), "Cannot launch Facebook.", Toast.LENGTH_LONG).show();
                }
            }
        });
        imageShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("Share").build());

                // ACTION_SEND with text/plain carries only the share URL as its text;
                // createChooser makes the system list matching apps each time rather than using a
                // saved default.
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, promotion.get("shareurl"));
                startActivity(Intent.createChooser(share, "Share Sweepstakes"));
            }
        });
        imageExplore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("Explore").build());
                // Explore replaces this screen with a new main fragment, passing the label and 0
                // through to replaceFragment as they stand.
                listener.replaceFragment(new FragmentMain(), "Cheese Cupid", 0);
            }
        });
    }

    @Override
    public String getBackstackId() {
        // Id and crumb for the host's back stack and breadcrumb, in the same pattern as the other
        // promotion screens.
        return "THANKYOU";
    }

    @Override
    public String getCrumb() {
        return "Thank You";
    }
}

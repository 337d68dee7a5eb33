/*
 * Shows the promotion's rules page. The view is inflated and the rules HTML is loaded into a
 * WebView from a path kept in the session's promotion map. Two images come from the same map, and
 * a return button logs an analytics click before popping the host's back stack.
 */
package brameza.cheesecupid.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Map;

import brameza.cheesecupid.R;
import brameza.cheesecupid.image.Util;
import brameza.cheesecupid.session.LocalSession;

/**
 * Sweepstakes Rules
 */
public class FragmentPromotionTerms extends CheeseCupidFragment {

    /**
     * View references found in onCreateView; they stay null until the view has been created.
     */
    View buttonReturn;
    WebView webTerms;
    ImageView backgroundImage;
    ImageView imageButton;
    Map<String, String> promotion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_promotion_rules, container, false);
        buttonReturn = rootView.findViewById(R.id.button_return);
        webTerms = (WebView) rootView.findViewById(R.id.web_terms);
        backgroundImage = (ImageView) rootView.findViewById(R.id.image_background);
        imageButton = (ImageView) rootView.findViewById(R.id.image_button);
        // The session's promotion map supplies every key read on this screen: the rules path, then
        // a local and a remote key for each image.
        promotion = LocalSession.getPromotion();
        // The map value is appended to a fixed host, so it must start with the path separator; if
        // the key is absent, Java string concatenation puts the text null into the address.
        webTerms.loadUrl("http://app.pairing-promo.example" + promotion.get("ruleshtmlandroid"));



        // Uses the seven-argument loadImage with -1, -1 passed through as is, as the thank-you
        // screen does for its background only.
        Util.loadImage(getActivity(), promotion.get("promo-background-local"),promotion.get("background"), null, backgroundImage, -1, -1);
        Util.loadImage(getActivity(), promotion.get("promo-blackbtnwidebg-local"),promotion.get("blackbtnwidebg"), null, imageButton, -1, -1);

        addListeners();
        return rootView;
    }

    private void addListeners() {
        buttonReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is logged before leaving, so it is sent even though the screen goes
                // away at once.
                tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("Return").build());
                listener.popBackStackImmediate();
            }
        });
    }

    @Override
    public String getBackstackId() {
        // Back-stack id for this screen, in upper case, while getCrumb returns the title-case form
        // of the same name.
        return "SWEEPSTAKES RULES";
    }

    @Override
    public String getCrumb() {
        return "Sweepstakes Rules";
    }
}

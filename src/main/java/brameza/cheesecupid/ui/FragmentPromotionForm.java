/*
 * Collects a sweepstakes entry (first name, last name, email, newsletter opt-in), checks it
 * locally, and posts it as JSON to the promotion's submit target on a background task. Two
 * flippers drive the screen: formFlipper switches between the form (child 0) and an offline panel
 * (child 1), and flipperView switches between the form content (child 0) and an in-progress view
 * (child 1) while a submission runs. A failed post reveals errorView, whose buttons either
 * resubmit or go home. A successful post stores the contest flag in shared preferences, which
 * FragmentMain reads, and then opens the thank-you screen. Every image is taken from the session
 * promotion map, which must be non-null.
 */
package brameza.cheesecupid.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import brameza.cheesecupid.R;
import brameza.cheesecupid.api.ApiManager;
import brameza.cheesecupid.image.Util;
import brameza.cheesecupid.model.PromotionSubscription;
import brameza.cheesecupid.session.LocalSession;

public class FragmentPromotionForm extends CheeseCupidFragment {
    ImageView submitImage;
    ImageView formImage;
    ImageView buttonTryAgain;
    ImageView buttonEnterLater;
    ImageView buttonTryAgainError;
    ImageView buttonEnterLaterError;
    ImageView backgroundImage;
    ImageView imageCheck;
    ViewFlipper formFlipper;
    ViewFlipper flipperView;
    View errorView;
    CheckBox newsCheck;
    EditText firstName;
    EditText lastName;
    EditText email;
    Map<String,String> promotion;
    TextView rulesText;
    TextView emailErrorText;
    TextView sweepstakesText;
    private static final String RULES = "<b>NO PURCHASE NECESSARY.</b> U.S. %s. Ends %s." +
            " See Official Rules for entry methods &amp; details.";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		final View rootView = inflater.inflate(R.layout.fragment_promotion_form,
				container, false);

        submitImage = (ImageView) rootView.findViewById(R.id.image_submit);
        formImage = (ImageView) rootView.findViewById(R.id.image_form);
        sweepstakesText = (TextView) rootView.findViewById(R.id.text_sweepstakes);
        rulesText = (TextView) rootView.findViewById(R.id.text_rules);
        emailErrorText = (TextView) rootView.findViewById(R.id.text_email_error);
        newsCheck = (CheckBox) rootView.findViewById(R.id.check_news);
        firstName = (EditText) rootView.findViewById(R.id.text_first_name);
        lastName = (EditText) rootView.findViewById(R.id.text_last_name);
        email = (EditText) rootView.findViewById(R.id.text_email);
        // Kept in a field because doSubmit and the checkbox handler read the contest, submit
        // target and checkmark entries from it after creation.
        promotion = LocalSession.getPromotion();

        buttonTryAgain =(ImageView) rootView.findViewById(R.id.button_try_again);
        buttonEnterLater = (ImageView) rootView.findViewById(R.id.button_enter_later);
        buttonTryAgainError = (ImageView) rootView.findViewById(R.id.button_try_again_error);
        buttonEnterLaterError = (ImageView) rootView.findViewById(R.id.button_enter_later_error);

        backgroundImage = (ImageView) rootView.findViewById(R.id.image_background);

        imageCheck = (ImageView) rootView.findViewById(R.id.image_check);

        formFlipper = (ViewFlipper) rootView.findViewById(R.id.flipper_form);
        flipperView = (ViewFlipper) rootView.findViewById(R.id.view_flipper);
        errorView = rootView.findViewById(R.id.view_error);

        // Each image passes both the locally stored path and the remote entry for the same key;
        // the two error-panel buttons reuse the red background art and the two normal buttons
        // reuse the black one.
        Util.loadImage(getActivity(), promotion.get("promo-formimg-local"), promotion.get("formimg"),
                null, formImage);
        Util.loadImage(getActivity(), promotion.get("promo-submitbtn-local"), promotion.get("submitbtn"),
                null, submitImage);
        Util.loadImage(getActivity(), promotion.get("promo-blackbtnbg-local"), promotion.get("blackbtnbg"),
                null, buttonTryAgain);
        Util.loadImage(getActivity(), promotion.get("promo-blackbtnbg-local"), promotion.get("blackbtnbg"),
                null, buttonEnterLater);
        Util.loadImage(getActivity(), promotion.get("promo-redbtnbg-local"), promotion.get("redbtnbg"),
                null, buttonEnterLaterError);
        Util.loadImage(getActivity(), promotion.get("promo-redbtnbg-local"), promotion.get("redbtnbg"),
                null, buttonTryAgainError);
        Util.loadImage(getActivity(), promotion.get("promo-background-local"),
                promotion.get("background"), null, backgroundImage, -1, -1);

        // Connectivity is checked only once here; after that it is rechecked only when the user
        // taps "try again".
        if (!checkConnection()) {
            formFlipper.setDisplayedChild(1);
            // Posted, so that it follows the crumb that the activity sets once this screen shows.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    listener.updateHeaderText("No Connection Error");
                }
            });
        }

        addListeners();
		return rootView;
	}

    private void addListeners() {
        submitImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSubmit();
            }
        });

        sweepstakesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.replaceFragment(new FragmentPromotionTerms(), "Sweepstakes Rules" );
            }
        });

        rulesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.replaceFragment(new FragmentPromotionTerms(), "Sweepstakes Rules" );
            }
        });

        // If the device is still offline, the tap does nothing and the offline panel stays.
        buttonTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkConnection()) {
                    formFlipper.setDisplayedChild(0);
                }
            }
        });

        // The overlay is hidden first, and then the same field values are validated and posted
        // again.
        buttonTryAgainError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorView.setVisibility(View.GONE);
                doSubmit();
            }
        });

        buttonEnterLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.replaceFragment(new FragmentMain(), "Cheese Cupid", 0);
            }
        });

        buttonEnterLaterError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.replaceFragment(new FragmentMain(), "Cheese Cupid", 0);
            }
        });

        // The visible checkmark is a separate image drawn over the box, and it is reloaded on each
        // check. The box's own state is what doSubmit sends as the subscribe choice.
        newsCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener (){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (newsCheck.isChecked()) {
                    imageCheck.setVisibility(View.VISIBLE);
                    Util.loadImage(getActivity(), promotion.get("promo-checkmark-local"),promotion.get("checkmark"),
                            null,imageCheck,-1,-1);
                } else {
                    imageCheck.setVisibility(View.GONE);
                }
            }
        });

        // The rules text is rendered from the promotion's "legalcopy" HTML, so any markup in it,
        // such as bold, is shown styled.
        rulesText.setText(Html.fromHtml(promotion.get("legalcopy")));

        emailErrorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This opens a system chooser for an email with the support address and subject
                // prefilled and no body.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                String descEmail = "support@app-mail.example";
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{descEmail});
                final String emailSubject = "Cheese Cupid Sweepstakes Support";
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
                startActivity(Intent.createChooser(emailIntent, "Send Email"));
            }
        });
    }

    /**
     * With no active network, getActiveNetworkInfo returns null and the result is false; a network
     * that exists but is still connecting also gives false.
     */
    private boolean checkConnection() {
        ConnectivityManager cm = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        }
        return false;

    }

    private void doSubmit() {
		// The event is sent before validation, so each tap on submit is counted, including taps
		// rejected by the checks below.
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory("Objectives")
				.setAction("promotion-entry")
				.setLabel(promotion.get("contest"))
				.build());

        // The progress view is shown up front, and every exit path puts child 0 back: the
        // validation return below, or onPostExecute.
        flipperView.setDisplayedChild(1);

        boolean hasErrors = false;

        String fName = firstName.getText().toString();
        String lName = lastName.getText().toString();
        String em = email.getText().toString();

        // All three checks run even after one fails, so several toasts can be queued from a single
        // tap.
        if (fName == null || fName.isEmpty()) {
            showCustomToast("First Name is required.");
            hasErrors = true;
        }

        if (lName == null || lName.isEmpty()) {
            showCustomToast("Last Name is required.");
            hasErrors = true;
        }

        if ( em == null || em.isEmpty() || !em.contains("@") || em.startsWith("@") || em.endsWith("@") ||
                !em.contains(".") || em.startsWith(".") || em.endsWith(".")  ) {
            showCustomToast("A valid email is required.");
            hasErrors = true;
        }

        if (hasErrors) {
            flipperView.setDisplayedChild(0);
            return;
        }


        // The newsletter opt-in comes straight from the checkbox state, and the contest tag ties
        // this entry to the flag key stored on success.
        PromotionSubscription subscription = new PromotionSubscription();
        subscription.setFirstname(fName);
        subscription.setLastname(lName);
        subscription.setEmail(em);
        subscription.setSubscribe(newsCheck.isChecked());
        subscription.setContest(promotion.get("contest"));

        Gson gson = new Gson();
        // json, apiManager and endpoint are final so the anonymous task can capture them.
        final String json = gson.toJson(subscription);

        final ApiManager apiManager = new ApiManager();
        // The promotion supplies only the path; the host comes from ApiManager, so the same
        // promotion data works against whatever host is configured.
        final String endpoint = ApiManager.getHost() + promotion.get("submittarget");
        // Kept for the reply, which can come after the user has left this screen.
        final Context context = getActivity().getApplicationContext();

		// doInBackground runs off the UI thread and returns a string, and onPostExecute handles
		// that string on the UI thread; errors are passed along as an "EXCEPTION" prefix rather
		// than thrown.
		final AsyncTask<Void,Void,String> postTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                String result;
                try {
                    result = apiManager.postJSON(endpoint,json);
                } catch (Exception e) {
                    // A thrown post becomes a string such as "EXCEPTION <message>", which the
                    // parse below also fails on and prefixes again.
                    result = "EXCEPTION " + e.getMessage();
                }
                Log.d("POSTRESULT",result);

                // A reply the server marks as "failure", or one that is not JSON, counts as an error
                Type type = new TypeToken<Map<String,Object>>() {}.getType();
                try {
                    Map<String,Object> resultMap = new Gson().fromJson(result,type);
                    // For example, a reply of {"result":"failure"} becomes
                    // "EXCEPTION:{"result":"failure"}", while {"result":"ok"} passes through
                    // unchanged.
                    if (!(resultMap.get("result") == null) && resultMap.get("result").equals("failure")) {
                        result = "EXCEPTION:" + result;
                    }
                } catch (Exception e) {
                    result = "EXCEPTION:" + result;
                }


                return result;
            }

            @Override
            protected void onPostExecute(String s) {
                // The in-progress view is dismissed on both outcomes, before the result is
                // inspected.
                flipperView.setDisplayedChild(0);
                // This one test covers both forms the background step produces: "EXCEPTION " from
                // a thrown post and "EXCEPTION:" from a failed or unparseable reply.
                if (s.startsWith("EXCEPTION")){
                    errorView.setVisibility(View.VISIBLE);
                    return;
                } else {
                    SharedPreferences pref = context.getSharedPreferences(
							LocalSession.KEY, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    // The flag is stored before the resumed check, so the entry is remembered even
                    // if the user has left; on the next home screen FragmentMain then leaves the
                    // two-button row untouched.
                    editor.putBoolean(promotion.get("contest"), true);
                    editor.apply();
                    // Once the user has left the form or the app, the entry is only recorded.
                    if (!isResumed()) {
                        return;
                    }
                    // The keyboard left open from the text fields is closed before the form is
                    // replaced.
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    if (getView() != null) {
                        imm.hideSoftInputFromWindow(
                                getView().getWindowToken(), 0);
                    }

                    listener.replaceFragment(new FragmentPromotionThankYou(), "Thank You");
                }
            }
        };

        postTask.execute();



    }

	/**
	 * This backstack id and the crumb below identify the entry form to the hosting listener; the
	 * header text posted when the device is offline replaces the crumb.
	 */
	@Override
	public String getBackstackId() {
		return "SWEEPSTAKESENTRY";
	}

	@Override
	public String getCrumb() {
		return "Sweepstakes Entry";
	}

    /**
     * Shows a message in the custom_toast layout, centred vertically for a short duration; the
     * toast is built on the application context.
     */
    private void showCustomToast(String message) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View layout = inflater.inflate(R.layout.custom_toast,
                (ViewGroup)getActivity().findViewById(R.id.toast_layout_root));

        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(message);

        Toast toast = new Toast(getActivity().getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
}

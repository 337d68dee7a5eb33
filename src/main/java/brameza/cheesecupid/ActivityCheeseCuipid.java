/*
 * Runs the app's only screen: a right-hand drawer swaps fragments into one container, and a header
 * tracks how deep the fragment back stack is. On creation it sets up two analytics trackers, sends
 * attribution tracking, loads the cached data from shared preferences into LocalSession and, on a
 * fresh start, pushes the home fragment. While resumed it stays bound to DownloadService, and each
 * connection starts a download. The promotion callback of that download may reveal the promotion
 * menu entry or open the promotion screen, then flips the main flipper to its second child. Drawer
 * clicks navigate through replaceFragment, which can first pop the stack to a given depth, and
 * each push or pop ends in setHeader. Fragments call back through the CheeseCupidEventListener
 * methods.
 */
package brameza.cheesecupid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.util.Map;

import brameza.cheesecupid.event.CheeseCupidEventListener;
import brameza.cheesecupid.image.Util;
import brameza.cheesecupid.model.Response;
import brameza.cheesecupid.service.DownloadService;
import brameza.cheesecupid.session.LocalSession;
import brameza.cheesecupid.ui.CheeseCupidFragment;
import brameza.cheesecupid.ui.FragmentAbout;
import brameza.cheesecupid.ui.FragmentList;
import brameza.cheesecupid.ui.FragmentMain;
import brameza.cheesecupid.ui.FragmentPromotion;
import brameza.cheesecupid.ui.FragmentRoulette;

/**
 * This activity is the only activity of the app.  The most recent version of the data downloaded
 * from the server is downloaded here.  The Appsflyer and analytics services are both
 * started here as well.
 */
public class ActivityCheeseCuipid extends ActionBarActivity  implements CheeseCupidEventListener {

    public static final String TAG = "ActivityCheeseCupid";

    /**
     * Starts on the flipper's first child and switches to child index 1 only when the promotion
     * callback of a download reports back.
     */
    private ViewFlipper flipperMain;
    /**
     * Used for the install event and the drawer-open click; menuTracker has its screen name set to
     * "Menu", so drawer item clicks are reported against that screen instead.
     */
    private Tracker tracker;
    private Tracker menuTracker;

    /**
     * The promotion entry and its separator are shown by the promotion callback and hidden again
     * by formCompleted.
     */
    private View navigationPromotion, promotionSeparator;
    private TextView textMenuPromotion;
    private ImageView iconMenuPromotion;

    private DrawerLayout drawerLayout;
    private ImageView iconMenu, iconCloseDrawer, iconBack;
    private TextView textHeader;
    private ImageView iconSeparator;
    private View rightDrawer, iconRedWine, iconWhiteWine, iconBeer, iconLiquor,
            iconCheese, iconPairingRoulette, iconAbout, iconHome;

    /**
     * Null until the service connection is established, and set back to null when that connection
     * is lost.
     */
    private DownloadService downloadService;
    /**
     * Binding happens in onResume and unbinding in onPause, so a new download is started each time
     * a connection is established, not once per launch.
     */
    private ServiceConnection downloadServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            DownloadService.DownloadServiceBinder binder = (DownloadService.DownloadServiceBinder) service;
            downloadService = binder.getService();
            // The data and file callbacks here do nothing; only the promotion callback changes the
            // screen.
            downloadService.startDownload(
                    new DownloadService.DownloadCallback() {
                        @Override
                        public void onDataDownloaded() {

                        }

                        @Override
                        public void onFileDownloaded(String image, String objectId) {
                        }
                    },
                    new DownloadService.PromoCallback() {
                        @Override
                        public void onPromoDownloaded(Map<String, String> promotion) {
                            SharedPreferences sp = getApplicationContext().getSharedPreferences(LocalSession.KEY, Context.MODE_PRIVATE);
                            // The flags are read for the promotion held in LocalSession, not for
                            // the map passed in. Both preference keys come from its "contest"
                            // value: for a contest value of "summer" they are "summer" (completed)
                            // and "summer_NO_THANKS" (declined). If neither is set, the menu entry
                            // is shown and the promotion screen opens. If only the decline is set,
                            // the entry is shown without opening the screen. Once completed,
                            // neither branch runs.
                            if (LocalSession.getPromotion() != null) {
                                boolean contestCompleted = sp.getBoolean(LocalSession.getPromotion().get("contest"), false);
                                boolean noThanks = sp.getBoolean(LocalSession.getPromotion().get("contest") + "_NO_THANKS", false);
                                if (!contestCompleted && !noThanks) {
                                    // View changes are posted with runOnUiThread, so they run on
                                    // the main thread whichever thread delivers the callback.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            promotionSeparator.setVisibility(View.VISIBLE);
                                            navigationPromotion.setVisibility(View.VISIBLE);
                                            textMenuPromotion.setText(LocalSession.getPromotion().get("menulabel"));
                                            Util.loadImage(ActivityCheeseCuipid.this, LocalSession.getPromotion().get("promo-menuicon-local"), LocalSession.getPromotion().get("menuicon"), null, iconMenuPromotion);
                                            // A popBackStackTo of 0 empties the back stack, so the
                                            // promotion becomes the single entry: the header is
                                            // hidden (count 1) and, being a FragmentPromotion, the
                                            // menu icon is hidden too.
                                            replaceFragment(new FragmentPromotion(), "Sweepstakes", 0);
                                        }
                                    });
                                } else if (!contestCompleted && noThanks) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            promotionSeparator.setVisibility(View.VISIBLE);
                                            navigationPromotion.setVisibility(View.VISIBLE);
                                            textMenuPromotion.setText(LocalSession.getPromotion().get("menulabel"));
                                            Util.loadImage(ActivityCheeseCuipid.this, LocalSession.getPromotion().get("promo-menuicon-local"), LocalSession.getPromotion().get("menuicon"), null, iconMenuPromotion);
                                        }
                                    });
                                }
                            }
                            // This runs whether or not a promotion is present, so the flipper
                            // advances after every completed promotion callback.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    flipperMain.setDisplayedChild(1);
                                }
                            });
                        }
                    }
            );

            Log.d(TAG, "Service connected.");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            downloadService = null;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // Set dispatch period to half of an hour.
        analytics.setLocalDispatchPeriod(1800);
        // Both trackers are built from the same tracking ID and differ only in the screen name set
        // on menuTracker.
        tracker = analytics.newTracker("YOUR_GA_TRACKING_ID");
        menuTracker = analytics.newTracker("YOUR_GA_TRACKING_ID");
        menuTracker.setScreenName("Menu");

        // Load Appsflyer stats.
        AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_KEY");
        // Sent on every creation of the activity, including recreations after a configuration
        // change.
        AppsFlyerLib.sendTracking(getApplicationContext());

        SharedPreferences sp = getApplicationContext().getSharedPreferences(LocalSession.KEY, Context.MODE_PRIVATE);

        // Restore preferences
        String dataString = sp.getString(LocalSession.ITEMS, "");
        Response data = new Gson().fromJson(dataString, Response.class);
        LocalSession.setData(data);

        // The "FIRST" flag is true once the app has run; a missing key reads as false, so only the
        // first launch sends the install event and writes the flag. apply() saves in the
        // background without blocking creation.
        boolean launchedBefore = sp.getBoolean("FIRST", false);

        if (!launchedBefore) {
            // Send the event to Google Analytics only if this is the first time the app has been opened
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Objectives")
                    .setAction("install")
                    .setLabel("install")
                    .build());
            // Write first to preferences
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("FIRST", true);
            editor.apply();
        }

        setContentView(R.layout.activity_cheese_cuipid);

        // These lookups need setContentView to have run first, or findViewById returns null and
        // the listener setup below fails.
        flipperMain = (ViewFlipper) findViewById(R.id.flipper_main);
        promotionSeparator = findViewById(R.id.promotion_separator);
        navigationPromotion = findViewById(R.id.navigation_promotion);
        textMenuPromotion = (TextView) findViewById(R.id.text_menu_promotion);
        iconMenuPromotion = (ImageView) findViewById(R.id.menu_icon_promotion);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        iconMenu = (ImageView) findViewById(R.id.icon_menu);
        iconCloseDrawer = (ImageView) findViewById(R.id.icon_close_drawer);
        iconSeparator = (ImageView) findViewById(R.id.image_separator);
        iconBack = (ImageView) findViewById(R.id.icon_back);
        textHeader = (TextView) findViewById(R.id.text_header);

        rightDrawer = findViewById(R.id.right_drawer);
        iconRedWine = findViewById(R.id.navigation_red_wine);
        iconWhiteWine = findViewById(R.id.navigation_white_wine);
        iconBeer = findViewById(R.id.navigation_beer);
        iconLiquor = findViewById(R.id.navigation_liquor);
        iconCheese = findViewById(R.id.navigation_cheese);
        iconPairingRoulette = findViewById(R.id.navigation_pairing_roulette);
        iconAbout = findViewById(R.id.navigation_about_app);
        iconHome = findViewById(R.id.navigation_home);

        // Opening the drawer is logged through tracker, while every action inside the drawer is
        // logged through menuTracker.
        iconMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("click")
                        .setLabel("Menu")
                        .build());
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        });

        // Closing the drawer is logged through menuTracker, unlike opening it.
        iconCloseDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("click")
                        .setLabel("Close Menu")
                        .build());
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });

        // Delegates to onBackPressed, so the header's back icon follows the same pop-or-finish
        // rule as the hardware back key.
        iconBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Drawer categories pass popBackStackTo 1: the stack is cut back to the root entry and the
        // new list is pushed on top. For example, with a stack of Home, Cheese and a detail screen
        // (3 entries), two pops leave 1, and the push makes 2, so the header and back icon show.
        iconRedWine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the red and white wine entries play the click animation before switching
                // screens.
                iconRedWine.startAnimation(AnimationUtils.loadAnimation(ActivityCheeseCuipid.this, R.anim.click_animation));
                replaceFragment(
                        FragmentList.getFragmentList(ActivityCheeseCuipid.this, FragmentList.ListType.LIQUOR_RED_WINE), "Red Wines", 1);
                menuTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("click")
                        .setLabel("Red Wines")
                        .build());
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });

        iconWhiteWine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iconWhiteWine.startAnimation(AnimationUtils.loadAnimation(ActivityCheeseCuipid.this, R.anim.click_animation));
                replaceFragment(
                        FragmentList.getFragmentList(ActivityCheeseCuipid.this, FragmentList.ListType.LIQUOR_WHITE_WINE), "White Wines", 1);
                menuTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("click")
                        .setLabel("White Wines")
                        .build());
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });

        iconLiquor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same depth-1 rule as the wine entries, without the animation.
                replaceFragment(
                        FragmentList.getFragmentList(ActivityCheeseCuipid.this, FragmentList.ListType.LIQUOR_LIQUOR), "Liquor", 1);
                menuTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("click")
                        .setLabel("Liquor")
                        .build());
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });

        iconBeer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(
                        FragmentList.getFragmentList(ActivityCheeseCuipid.this, FragmentList.ListType.LIQUOR_BEER), "Beer", 1);
                menuTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("click")
                        .setLabel("Beer")
                        .build());
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });

        iconCheese.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(
                        FragmentList.getFragmentList(ActivityCheeseCuipid.this, FragmentList.ListType.CHEESE), "Cheese", 1);
                menuTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("click")
                        .setLabel("Cheese")
                        .build());
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });

        iconPairingRoulette.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The roulette and about screens are pushed one level above the root like the list
                // screens.
                replaceFragment(
                        new FragmentRoulette(), "Pairing Roulette", 1);
                menuTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("click")
                        .setLabel("Pairing Roulette")
                        .build());
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });

        iconAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(
                        new FragmentAbout(), "About", 1);
                menuTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("click")
                        .setLabel("About")
                        .build());
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });

        iconHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home passes 0, so the whole stack is emptied and a new FragmentMain becomes the
                // only entry, hiding the header.
                replaceFragment(
                        new FragmentMain(), "Home", 0);
                menuTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("click")
                        .setLabel("Home")
                        .build());
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });

        navigationPromotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the promotion callback, this empties the stack before showing the promotion
                // screen as the only entry.
                replaceFragment(
                        new FragmentPromotion(), "Sweepstakes", 0);
                menuTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("click")
                        .setLabel("Promotion")
                        .build());
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });

        // Pushed without popping. On a fresh start the stack is empty, so this becomes the single
        // root entry; a recreated activity keeps the back stack that it restored.
        if (savedInstanceState == null) {
            replaceFragment(new FragmentMain(), "Cheese Cupid");
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The header follows the screen on top of the restored back stack.
        CheeseCupidFragment ccf = (CheeseCupidFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        setHeader(getSupportFragmentManager().getBackStackEntryCount(), ccf.getCrumb());
    }

    /**
     * Binds to the download service.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, DownloadService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running; each bind here is
        // paired with the unbind in onPause.
        bindService(intent, downloadServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds to the download service.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unbindService(downloadServiceConnection);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_cheese_cuipid, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here without any further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the fragment on the screen
     *
     * @param fragment The fragment to show.
     * @param title    The title displayed on the crumb at the top of the screen.
     */
    @Override
    public void replaceFragment(CheeseCupidFragment fragment, String title) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        // The fragment's back-stack ID serves both as the fragment tag and as the back-stack entry
        // name.
        fragmentTransaction.replace(R.id.container, fragment, fragment.getBackstackId());
        fragmentTransaction.addToBackStack(fragment.getBackstackId());
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragmentTransaction.commit();
        // Running the transaction at once makes the back-stack count below include the new entry;
        // after a bare commit() the count would still be one short and setHeader would pick the
        // wrong state.
        getSupportFragmentManager().executePendingTransactions();
        // Only the promotion screen hides the menu icon, so the drawer cannot be opened from the
        // header there; any other screen shows it again.
        if (fragment instanceof FragmentPromotion) {
            iconMenu.setVisibility(View.GONE);
        } else {
            iconMenu.setVisibility(View.VISIBLE);
        }
        setHeader(getSupportFragmentManager().getBackStackEntryCount(), fragment.getCrumb());
    }


    @Override
    public void replaceFragment(CheeseCupidFragment fragment, String title, int popBackStackTo) {
        // popBackStackImmediate is synchronous, so the count drops by one on each pass. With 3
        // entries and a target of 1, the loop pops twice; if the count is already at or below the
        // target, nothing is popped.
        while (getSupportFragmentManager().getBackStackEntryCount() > popBackStackTo) {
            getSupportFragmentManager().popBackStackImmediate();
        }
        replaceFragment(fragment, title);
    }

    @Override
    public void popBackStackImmediate() {
        // Pops one entry, then takes the fragment at position entries - 1 of the manager's
        // fragment list as the new top. A null slot there gives an empty header title.
        getSupportFragmentManager().popBackStackImmediate();
        int entries = getSupportFragmentManager().getBackStackEntryCount();
        CheeseCupidFragment ccf = (CheeseCupidFragment) getSupportFragmentManager().getFragments().get(entries - 1);
        if (ccf != null) {
            setHeader(entries, ccf.getCrumb());
        } else {
            setHeader(entries, "");
        }
    }

    /**
     * Changes the UI to match the appropriate crumb card and the stack level.
     *
     * @param count The stack level.
     * @param title The title of the crumb.
     */
    private void setHeader(int count, String title) {
        // A count of 1 means only the root screen remains, so the title, back icon and separator
        // are hidden. Any other count, including 0, shows them, with the title rendered from HTML.
        if (count == 1) {
            textHeader.setVisibility(View.GONE);
            iconBack.setVisibility(View.GONE);
            iconSeparator.setVisibility(View.GONE);
        } else {
            textHeader.setText(Html.fromHtml(title));
            textHeader.setVisibility(View.VISIBLE);
            iconBack.setVisibility(View.VISIBLE);
            iconSeparator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void debug(String msg) {
    }

    @Override
    public void updateHeaderText(String title) {
        // Only the text changes; whether the header is visible stays under setHeader's control.
        textHeader.setText(Html.fromHtml(title));
    }

    @Override
    public void update(DownloadService.DownloadCallback callback, DownloadService.PromoCallback promoCallback) {
        SharedPreferences sp = getApplicationContext().getSharedPreferences(LocalSession.KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The stored version is set to "-1" before any download starts, and this write happens
        // even when no download follows.
        editor.putString(LocalSession.VERSION, "-1");
        editor.apply();
        // A download is started only when the service's isConnected check returns true for this
        // context; otherwise the callbacks are never invoked.
        if (downloadService.isConnected(this)) {
            downloadService.startDownload(callback, promoCallback);
        }
    }

    @Override
    public void onBackPressed() {
        // Above one entry, the top screen is popped and the header rebuilt as in
        // popBackStackImmediate. At the root the activity finishes instead, so the root fragment
        // is never popped off to leave an empty container.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            // there are fragments on the stack
            getSupportFragmentManager().popBackStackImmediate();
            int entries = getSupportFragmentManager().getBackStackEntryCount();
            CheeseCupidFragment ccf = (CheeseCupidFragment) getSupportFragmentManager().getFragments().get(entries - 1);
            if (ccf != null) {
                setHeader(entries, ccf.getCrumb());
            } else {
                setHeader(entries, "");
            }
        } else {
            finish();
        }
    }

    /**
     * Allows the fragment to request the container view.
     *
     * @return The container view.
     */
    @Override
    public ViewGroup getContainer() {
        // The container is looked up on each call rather than cached.
        return (ViewGroup) findViewById(R.id.container);
    }

    @Override
    public void formCompleted() {
        // Posted to the UI thread so fragments may call this from any thread; the entry stays
        // hidden until a later promotion callback shows it again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                promotionSeparator.setVisibility(View.GONE);
                navigationPromotion.setVisibility(View.GONE);
            }
        });
    }
}

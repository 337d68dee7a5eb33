/*
 * Runs a two-reel pairing game: one reel cycles through random beverages and the other through
 * random cheeses. When both reels stop, the cheese shown is one that pairs with the final
 * beverage. onCreateView first picks a random matched pair, then builds two Runnables that each
 * spin on their own thread, loading images through Util.getImage and posting view changes to the
 * UI thread. A spin starts from the refresh button or a device shake, guarded by the volatile
 * spinning flag, which only the cheese runnable clears when it ends. The drink runnable leaves its
 * pick in pairedCheese, and the cheese runnable joins the drink thread before reading it; onPause
 * interrupts and joins both threads.
 */
package brameza.cheesecupid.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;

import brameza.cheesecupid.R;
import brameza.cheesecupid.image.Util;
import brameza.cheesecupid.model.Item;
import brameza.cheesecupid.session.LocalSession;
import brameza.cheesecupid.shake.ShakeListener;

public class FragmentRoulette extends CheeseCupidFragment {
    /**
     * The two reels; each ImageSwitcher slides from the current item image to the next one.
     */
    private ImageSwitcher drinkSwitcher, cheeseSwitcher;
    private TextView textDrink, textCheese;
    /**
     * drink and cheese hold the item last picked for each reel and are what the reel tap handlers
     * open; the spinner threads reassign them during a spin.
     */
    Item drink, cheese, pairedCheese = null;
    List<Item> drinks, cheeses;
    /**
     * Threads of the latest spin, replaced on every spin; onPause stops them, and the cheese
     * runnable joins drinkThread.
     */
    Thread drinkThread, cheeseThread;
    /**
     * Volatile so that the false written at the end of the cheese thread is seen by the tap and
     * shake checks.
     */
    private volatile boolean spinning;
    Runnable drinkSpinner, cheeseSpinner;
    private View imageCheeseCupid;
    private View imageRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        // Inflated against the host listener's container rather than the container argument;
        // attachToRoot false leaves the attaching to the fragment system.
        View view = inflater.inflate(R.layout.fragment_roulette, listener.getContainer(), false);


        // Copies the session's beverage and cheese maps into lists so items can be picked by a
        // random index.
        drinks = new ArrayList<Item>();
        drinks.addAll(LocalSession.getData().getBeverages().values());

        cheeses = new ArrayList<Item>();
        cheeses.addAll(LocalSession.getData().getCheeses().values());

        drinkSwitcher = (ImageSwitcher) view.findViewById(R.id.image_drink);
        cheeseSwitcher = (ImageSwitcher) view.findViewById(R.id.image_cheese);
        imageRefresh = view.findViewById(R.id.image_refresh);
        textDrink = (TextView) view.findViewById(R.id.text_drink);
        textCheese = (TextView) view.findViewById(R.id.text_cheese);
        imageCheeseCupid = view.findViewById(R.id.image_cheese_cupid);

        // Math.random() lies in [0, 1), so the index runs from 0 to size - 1; with 8 drinks, a
        // draw of 0.99 gives (int) 7.92 = 7.
        drink = drinks.get((int) (Math.random() * drinks.size()));

        String[] relations =  drink.getRelations();

        // The first cheese comes from the drink's pairings rather than from all cheeses, so the
        // opening screen already shows a matched pair.
        List<Item> pairings = LocalSession.pairing(relations);
        cheese = pairings.get((int) (Math.random() * pairings.size()));


        imageCheeseCupid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("Cheese Cupid Logo").build());
                FragmentMain mainFragment = new FragmentMain();
                listener.replaceFragment(mainFragment, "Home", 0);
            }
        });

        Util.getImage(getActivity().getApplicationContext(), drink.getButtonLocal(), drink.getButton(), drink.getName(), new Util.ImageCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                final Drawable drawable = new BitmapDrawable(bitmap);
                // Views are touched only inside runOnUiThread, because Android views may be
                // changed only from the UI thread, and only while the screen is still attached.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            drinkSwitcher.setImageDrawable(drawable);
                            textDrink.setText(Html.fromHtml(drink.getLabel()));
                        }
                    });
                }
            }
        });

        Util.getImage(getActivity().getApplicationContext(), cheese.getButtonLocal(), cheese.getButton(), cheese.getName(), new Util.ImageCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                final Drawable drawable = new BitmapDrawable(bitmap);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cheeseSwitcher.setImageDrawable(drawable);
                            textCheese.setText(Html.fromHtml(cheese.getLabel()));
                        }
                    });
                }
            }
        });
        // The factory makes each view the switcher flips between; adjustViewBounds keeps the
        // image's aspect ratio when it is scaled.
        drinkSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView myView = new ImageView(getActivity().getApplicationContext());
                myView.setAdjustViewBounds(true);
                return myView;
            }
        });
        cheeseSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView myView = new ImageView(getActivity().getApplicationContext());
                myView.setAdjustViewBounds(true);
                return myView;
            }
        });
        // A reel tap opens the detail screen for whatever item that reel holds at that moment,
        // even while it is still spinning.
        drinkSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("roulette-click").setLabel(drink.getLabel()).build());
                listener.replaceFragment(FragmentItemDetail.getInstance(drink), drink.getLabel());
            }
        });
        cheeseSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("roulette-click").setLabel(cheese.getLabel()).build());
                listener.replaceFragment(FragmentItemDetail.getInstance(cheese), cheese.getLabel());
            }
        });

        // One in and one out animation per reel; the spinner threads reset their durations on each
        // step, so a slide lasts as long as the pause before the next image.
        final Animation drinkIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top);
        final Animation drinkOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out);

        drinkSpinner = new Runnable() {
            @Override
            public void run() {

                // Cleared at the start of every spin, so a reel that stops early leaves it null
                // instead of the previous spin's pick.
                pairedCheese = null;
                int spinsDrinks = 15;
                float deceleration = 0.1f;
                int sleepTimeDrinks = 100;
                // The loop ends after 15 picks, on an interrupt (from onPause, or re-raised in the
                // catch below), or once the fragment no longer has an activity.
                while (spinsDrinks > 0 && !Thread.interrupted() && getActivity() != null) {

                    // The delay grows by 10 percent, cast back to int, only while more than six
                    // spins remain. Traced: 100 becomes 110, 121, 133, 146, 160, 176, 193, 212 and
                    // then 233 ms after nine steps, and the last six spins stay at 233 ms.
                    if (spinsDrinks > 6) {
                        sleepTimeDrinks = (int) (sleepTimeDrinks + (sleepTimeDrinks * deceleration));
                    }

                    drinkIn.setDuration(sleepTimeDrinks);
                    drinkOut.setDuration(sleepTimeDrinks);




                    // The field changes before the image arrives, so the callback's label reads
                    // whichever drink is current when it runs on the UI thread.
                    drink = drinks.get((int) (Math.random() * drinks.size()));

                    if (getActivity() != null) {
                        Util.getImage(getActivity().getApplicationContext(), drink.getButtonLocal(), drink.getButton(), drink.getName(), new Util.ImageCallback() {
                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                if (getActivity() != null) {
                                    final Drawable drawable = new BitmapDrawable(bitmap);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            drinkSwitcher.setImageDrawable(drawable);
                                            textDrink.setText(Html.fromHtml(drink.getLabel()));
                                        }
                                    });
                                }
                            }
                        });
                    }

                    // on the last spin, choose a cheese that pairs with the final drink
                    if (--spinsDrinks == 0) {
                        // Pairs with the drink picked in this same last pass, the one the reel
                        // stops on.
                        String[] relations =  drink.getRelations();
                        List<Item> pairings = LocalSession.pairing(relations);
                        // Written on the drink thread and read by the cheese thread once this
                        // thread has ended.
                        pairedCheese = pairings.get((int) (Math.random() * pairings.size()));
                    }

                    try {
                        // The sleep sets the pace of the reel. Catching the interrupt clears its
                        // flag, so the flag is set again for Thread.interrupted() in the loop test
                        // to find.
                        Thread.sleep(sleepTimeDrinks);
                    } catch (Exception e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };

        final Animation cheeseIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top);
        final Animation cheeseOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out);

        cheeseSpinner = new Runnable() {
            @Override
            public void run() {
                // Sixteen spins against the drink's fifteen, with one extra growth step: delays
                // run from 110 up to 256 ms (233 + 23.3, truncated), then six steps at 256 ms.
                int spins = 16;
                float deceleration = 0.1f;
                long sleepTimeCheese = 100;
                while (spins > 0 && !Thread.interrupted() && getActivity() != null) {

                    if (spins > 6) {
                        sleepTimeCheese = (long) (sleepTimeCheese + (sleepTimeCheese * deceleration));

                    }
                    Log.d("CC", "CC sleeptimech " + sleepTimeCheese);
                    // During the spin, picks come from all cheeses; the paired choice is applied
                    // only after the loop.
                    cheese = cheeses.get((int) (Math.random() * cheeses.size()));

                    cheeseIn.setDuration(sleepTimeCheese);
                    cheeseOut.setDuration(sleepTimeCheese);

                    if (getActivity() != null) {

                        Util.getImage(getActivity().getApplicationContext(), cheese.getButtonLocal(), cheese.getButton(), cheese.getName(), new Util.ImageCallback() {
                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                final Drawable drawable = new BitmapDrawable(bitmap);
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            cheeseSwitcher.setImageDrawable(drawable);
                                            textCheese.setText(Html.fromHtml(cheese.getLabel()));
                                        }
                                    });
                                }
                            }
                        });
                    }

                    spins--;
                    try {
                        Thread.sleep(sleepTimeCheese);
                    } catch (Exception e) {
                        Thread.currentThread().interrupt();
                    }
                }



                // settle on the cheese picked by the drink spinner, once that reel has stopped
                try {
                    // Joining the drink thread orders its write of pairedCheese before this read,
                    // under the Java memory model. An interrupt while waiting is re-raised and the
                    // code goes on to read whatever value is there.
                    drinkThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Read once into a local so the null check and the assignment use the same value.
                Item settled = pairedCheese;
                // The settling slide reuses the last spin delay, 256 ms after a full spin.
                cheeseIn.setDuration(sleepTimeCheese);
                cheeseOut.setDuration(sleepTimeCheese);
                // pairedCheese is still null if the drink reel stopped early; the reel then keeps
                // showing its last random image, and cheese keeps naming it.
                if (getActivity() != null && settled != null) {
                    cheese = settled;

                    Util.getImage(getActivity().getApplicationContext(), cheese.getButtonLocal(), cheese.getButton(), cheese.getName(), new Util.ImageCallback() {
                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            final Drawable drawable = new BitmapDrawable(bitmap);
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        cheeseSwitcher.setImageDrawable(drawable);
                                        textCheese.setText(Html.fromHtml(cheese.getLabel()));
                                    }
                                });
                            }
                        }
                    });

                }
                // Reached on every way out of this runnable, including an early stop, so the next
                // tap or shake can spin again; the drink runnable never clears the flag.
                spinning = false;
            }
        };

        imageRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap while the reels still turn starts nothing.
                if (spinning) {
                    return;
                }
                // Only spins that actually start are logged.
                tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("Spin").build());
                // Set on the UI thread before the threads start, so a second tap that comes before
                // either thread runs is already turned away.
                spinning = true;
                // Both reels start together. Their differing lengths, about 2.65 s against 3.02 s,
                // let the drink reel finish first; the cheese reel waits for it before it settles.
                (drinkThread = new Thread(drinkSpinner)).start();
                (cheeseThread = new Thread(cheeseSpinner)).start();
            }
        });

        // A shake starts the same two runnables behind the same spinning check, logged with a
        // shake action instead of click.
        ShakeListener shakeListener = new ShakeListener(getActivity());
        shakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
            @Override
            public void onShake() {
                if (spinning) {
                    return;
                }
                tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("shake").setLabel("Spin").build());

                spinning = true;
                (drinkThread = new Thread(drinkSpinner)).start();
                (cheeseThread = new Thread(cheeseSpinner)).start();

            }
        });


        // The animations are attached to the switchers once; the spinner threads change only their
        // durations.
        cheeseSwitcher.setInAnimation(cheeseIn);
        cheeseSwitcher.setOutAnimation(cheeseOut);
        drinkSwitcher.setInAnimation(drinkIn);
        drinkSwitcher.setOutAnimation(drinkOut);

        return view;



    }


    /**
     * Each thread is interrupted and then joined, so both have ended before the pause completes.
     * The drink thread goes first, so the cheese thread's own join on it then returns at once. An
     * InterruptedException while waiting here is ignored and the method moves on.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (drinkThread != null) {
            drinkThread.interrupt();
            try {
                drinkThread.join();
            } catch (InterruptedException e) {
            }

        }
        if (cheeseThread != null) {
            cheeseThread.interrupt();
            try {
                cheeseThread.join();
            } catch (InterruptedException e) {
            }

        }

    }

    @Override
    public String getBackstackId() {
        // Back-stack id and crumb for this screen, following the same pattern as the promotion
        // screens.
        return "LIST";
    }

    @Override
    public String getCrumb() {
        return "Pairing Roulette";
    }
}

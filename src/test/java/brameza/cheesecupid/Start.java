/*
 * Launches the app through Host and prints what the screen shows: the fragment with its crumb, the
 * header and the visible drawer entries. If the promotion opens first, the test taps Enter Later
 * and prints again. It then draws the window into an off-screen bitmap and saves it as a PNG.
 */
package brameza.cheesecupid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import brameza.cheesecupid.ui.CheeseCupidFragment;
import brameza.cheesecupid.ui.FragmentPromotion;

/**
 * Starts the app as Android starts it, on the content server stand-in, prints what the screen
 * shows and writes target/start.png. Run by name: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        ActivityCheeseCuipid activity = Host.launch();
        print(activity);
        // Only the promotion screen gets the tap, so a launch that opens elsewhere prints one
        // report.
        if (Host.shown(activity) instanceof FragmentPromotion) {
            System.out.println("Tapping Enter Later");
            activity.findViewById(R.id.text_enter_later).performClick();
            print(activity);
        }
        Thread.sleep(500); // the images load in the background
        Host.await(() -> true);
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and Bitmap.createBitmap throws
        // IllegalArgumentException if either is zero.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target folder must already exist, or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality of 100 is ignored for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    /**
     * The crumb needs a cast to CheeseCupidFragment, so any other shown fragment throws
     * ClassCastException here.
     */
    private static void print(ActivityCheeseCuipid activity) {
        Fragment fragment = Host.shown(activity);
        TextView header = (TextView) activity.findViewById(R.id.text_header);
        System.out.println("Screen: " + fragment.getClass().getSimpleName() + " (" + ((CheeseCupidFragment) fragment).getCrumb() + ")");
        System.out.println("Header: " + (header.getVisibility() == View.VISIBLE ? header.getText() : "hidden"));
        StringBuilder entries = new StringBuilder("Drawer:");
        ViewGroup drawer = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.right_drawer)).getChildAt(0);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View entry = drawer.getChildAt(i);
            if (entry instanceof TextView && entry.getVisibility() == View.VISIBLE) {
                entries.append(" [").append(((TextView) entry).getText()).append("]");
            }
        }
        // The promotion entry is listed apart: its text comes from text_menu_promotion but its
        // visibility from navigation_promotion, so a line may end in [Sweepstakes].
        TextView promotion = (TextView) activity.findViewById(R.id.text_menu_promotion);
        if (activity.findViewById(R.id.navigation_promotion).getVisibility() == View.VISIBLE) {
            entries.append(" [").append(promotion.getText()).append("]");
        }
        System.out.println(entries);
    }
}

/*
 * Tests the pairing roulette and the shake detector on Robolectric. An accelerometer is added
 * before each test, and move feeds it readings while advancing the main looper's clock. The
 * roulette tests mark the contest entered first, so the main screen shows the single roulette
 * image that opens the screen. They then read the fragment's drinkThread, cheeseThread and cheese
 * fields directly. pairings checks a shown drink and cheese against LocalSession's relations.
 */
package brameza.cheesecupid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import brameza.cheesecupid.ActivityCheeseCuipid;
import brameza.cheesecupid.Host;
import brameza.cheesecupid.R;
import brameza.cheesecupid.model.Item;
import brameza.cheesecupid.session.LocalSession;
import brameza.cheesecupid.shake.ShakeListener;

@RunWith(RobolectricTestRunner.class)
public class RouletteTest {

    private Sensor accelerometer;

    @Before
    public void addAccelerometer() {
        // Registered before each test so anything asking the sensor manager for an accelerometer
        // finds one.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(accelerometer);
    }

    /** Sends one accelerometer reading of that many g, after the given pause. */
    private void move(float g, long afterMillis) {
        // idleFor advances the simulated clock by the pause and runs the main-looper tasks that
        // fall due, before the reading is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMillis));
        // The reading lies on the z axis; g = 3 gives about 29.4 m/s².
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                        new float[] {0, 0, g * SensorManager.GRAVITY_EARTH}).build());
    }

    private static String text(ActivityCheeseCuipid activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The labels of the cheeses that pair with the drink of that label. */
    private static String pairings(String drinkLabel) {
        // Only the first drink with the label is used; if no drink has it, the test fails.
        for (Item drink : LocalSession.getData().getBeverages().values()) {
            if (drink.getLabel().equals(drinkLabel)) {
                StringBuilder labels = new StringBuilder();
                for (Item cheese : LocalSession.pairing(drink.getRelations())) {
                    // Each label is wrapped in bars, so a search for |Brie| matches a whole label,
                    // not one inside |Brie Noir|.
                    labels.append('|').append(cheese.getLabel()).append('|');
                }
                return labels.toString();
            }
        }
        throw new AssertionError("no drink " + drinkLabel);
    }

    private static FragmentRoulette openRoulette(ActivityCheeseCuipid activity) {
        activity.findViewById(R.id.image_roulette_single).performClick();
        FragmentRoulette roulette = (FragmentRoulette) Host.shown(activity);
        // Waits until both reels show text, so callers can read a first pairing.
        Host.await(() -> !text(activity, R.id.text_drink).isEmpty() && !text(activity, R.id.text_cheese).isEmpty());
        return roulette;
    }

    @Test
    public void spinAndShakeSettleOnAPairingAndOpenDetail() throws Exception {
        Host.enterContest();
        ActivityCheeseCuipid activity = Host.launch();
        FragmentRoulette roulette = openRoulette(activity);
        assertEquals("Pairing Roulette", text(activity, R.id.text_header));
        assertTrue(pairings(text(activity, R.id.text_drink)).contains("|" + text(activity, R.id.text_cheese) + "|"));

        activity.findViewById(R.id.image_refresh).performClick();
        // The thread of the spin just started, compared by identity below.
        Thread spinning = roulette.drinkThread;
        // A tap while the reels turn starts no second spin.
        activity.findViewById(R.id.image_refresh).performClick();
        assertSame(spinning, roulette.drinkThread);
        Host.await(() -> !roulette.drinkThread.isAlive() && !roulette.cheeseThread.isAlive());
        // Once the reels stop, every update still due shows the final drink and cheese.
        Host.await(() -> pairings(text(activity, R.id.text_drink)).contains("|" + text(activity, R.id.text_cheese) + "|"));

        Thread spun = roulette.drinkThread;
        // Three 3 g readings 200 ms apart count as a shake here, which must start a new drink
        // thread that is still running.
        move(3, 0);
        move(3, 200);
        move(3, 200);
        assertTrue(roulette.drinkThread != spun && roulette.drinkThread.isAlive());
        Host.await(() -> !roulette.cheeseThread.isAlive() && text(activity, R.id.text_cheese).equals(roulette.cheese.getLabel()));

        String cheese = text(activity, R.id.text_cheese);
        activity.findViewById(R.id.image_cheese).performClick();
        assertTrue(Host.shown(activity) instanceof FragmentItemDetail);
        assertEquals(cheese, text(activity, R.id.text_item));
    }

    @Test
    public void leavingTheScreenStopsTheReels() throws Exception {
        Host.enterContest();
        Host.launch();
        // A second activity is built through its controller so it can be paused; the activity from
        // launch stays unused.
        ActivityController<ActivityCheeseCuipid> controller = Host.build().setup();
        Host.awaitContent(controller.get());
        FragmentRoulette roulette = openRoulette(controller.get());
        controller.get().findViewById(R.id.image_refresh).performClick();
        // Lets the reels turn for at least 300 ms of real time before the pause.
        long spun = System.currentTimeMillis() + 300;
        Host.await(() -> System.currentTimeMillis() > spun);
        long start = System.currentTimeMillis();
        controller.pause();
        // Pausing must return within a second with both reel threads already ended.
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertFalse(roulette.drinkThread.isAlive());
        assertFalse(roulette.cheeseThread.isAlive());

        // The reel updates still due run after the pause and leave the cheese that was shown last.
        Host.await(() -> text(controller.get(), R.id.text_cheese).equals(roulette.cheese.getLabel()));
        controller.resume();
        String cheese = text(controller.get(), R.id.text_cheese);
        controller.get().findViewById(R.id.image_cheese).performClick();
        assertTrue(Host.shown(controller.get()) instanceof FragmentItemDetail);
        assertEquals(cheese, text(controller.get(), R.id.text_item));
    }

    @Test
    public void leavingBeforeTheImagesLoadIsSafe() throws Exception {
        Host.enterContest();
        ActivityCheeseCuipid activity = Host.launch();
        // The button images are pipes, which keep the loads waiting until they are written.
        File drinkImage = new File(activity.getFilesDir(), "drink.pipe"), cheeseImage = new File(activity.getFilesDir(), "cheese.pipe");
        // This needs a system with mkfifo. A load that opens a pipe for reading waits until a
        // writer opens it.
        new ProcessBuilder("mkfifo", drinkImage.getPath(), cheeseImage.getPath()).start().waitFor();
        LocalSession.getData().getBeverages().values().forEach(drink -> drink.setButtonLocal(drinkImage.getName()));
        LocalSession.getData().getCheeses().values().forEach(cheese -> cheese.setButtonLocal(cheeseImage.getName()));
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught throwables from any thread are collected; the former handler is restored in
        // finally so later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            activity.findViewById(R.id.image_roulette_single).performClick();
            // The screen is opened and left at once, while both loads still wait on their pipes.
            activity.onBackPressed();
            byte[] image = Files.readAllBytes(Paths.get("stubs/content/drink.png"));
            // Opening a pipe for writing waits until a reader has it open, so each write returns
            // only once a load has reached that pipe; one image feeds both.
            Files.write(drinkImage.toPath(), image);
            Files.write(cheeseImage.toPath(), image);
            long end = System.currentTimeMillis() + 1000;
            // Waits up to one second, or less if a crash arrives first.
            Host.await(() -> !crashes.isEmpty() || System.currentTimeMillis() > end);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // An empty CopyOnWriteArrayList equals List.of() under the List equals contract.
        assertEquals(List.of(), crashes);
    }

    @Test
    public void onlyRepeatedJoltsCountAsAShake() {
        // A one-slot array lets the lambda increment the count.
        int[] shakes = new int[1];
        new ShakeListener(RuntimeEnvironment.getApplication()).setOnShakeListener(() -> shakes[0]++);
        // A 3 g jolt, twenty 1.3 g readings 100 ms apart, then 3 g jolts 900 ms apart: none of
        // these makes a shake.
        move(3, 0);
        for (int i = 0; i < 20; i++) {
            move(1.3f, 100);
        }
        move(3, 100);
        move(3, 900);
        move(3, 900);
        assertEquals(0, shakes[0]);
        // Jolts at 0, 10 and 200 ms give no shake yet; a fourth, 200 ms later, gives exactly one.
        move(3, 0);
        move(3, 10);
        move(3, 200);
        assertEquals(0, shakes[0]);
        move(3, 200);
        assertEquals(1, shakes[0]);
    }
}

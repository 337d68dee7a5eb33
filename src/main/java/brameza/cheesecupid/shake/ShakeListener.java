package brameza.cheesecupid.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Listens to the accelerometer from its creation and reports a shake: a few jolts well past
 * gravity within a short time. A single jolt or gentle movement is no shake.
 */
public class ShakeListener implements SensorEventListener {

    private static final float JOLT_G = 2.5f;
    private static final int JOLTS = 3;
    private static final long JOLT_GAP_MS = 100;
    private static final long SHAKE_WINDOW_MS = 1500;

    public interface OnShakeListener {
        void onShake();
    }

    private OnShakeListener onShakeListener;
    private long firstJolt, lastJolt;
    private int jolts;

    public ShakeListener(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void setOnShakeListener(OnShakeListener listener) {
        onShakeListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        long now = SystemClock.uptimeMillis();
        // Samples of one jolt come closer together than the gap and count once.
        if (g < JOLT_G || (jolts > 0 && now - lastJolt < JOLT_GAP_MS)) {
            return;
        }
        if (jolts == 0 || now - firstJolt > SHAKE_WINDOW_MS) {
            jolts = 0;
            firstJolt = now;
        }
        lastJolt = now;
        if (++jolts >= JOLTS) {
            jolts = 0;
            if (onShakeListener != null) {
                onShakeListener.onShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}

package brameza.cheesecupid.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads images and media: the downloaded copy in the files folder when it is there, else the
 * remote URL. Images are decoded off the UI thread.
 */
public class Util {

    private static final String TAG = "Util";

    public interface ImageCallback {
        void onSuccess(Bitmap bitmap);
    }

    public static void loadImage(Context context, String local, String remote, String name, ImageView imageView) {
        loadImage(context, local, remote, name, imageView, -1, -1);
    }

    /**
     * Shows the image in the view, scaled to width and height unless they are -1.
     */
    public static void loadImage(Context context, String local, String remote, String name,
                                 final ImageView imageView, final int width, final int height) {
        getImage(context, local, remote, name, new ImageCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                final Bitmap shown = width > 0 && height > 0
                        ? Bitmap.createScaledBitmap(bitmap, width, height, true) : bitmap;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(shown);
                    }
                });
            }
        });
    }

    /**
     * Decodes the image on a background thread and hands it to the callback there.
     */
    public static void getImage(final Context context, final String local, final String remote, String name,
                                final ImageCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                File file = local == null ? null : new File(context.getFilesDir(), local);
                try {
                    if (file != null && file.exists()) {
                        bitmap = BitmapFactory.decodeFile(file.getPath());
                    } else if (remote != null) {
                        InputStream in = new URL(remote).openStream();
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    }
                } catch (IOException e) {
                    Log.w(TAG, "Cannot load " + remote, e);
                }
                if (bitmap != null) {
                    callback.onSuccess(bitmap);
                }
            }
        }).start();
    }

    /**
     * Returns the URI of the downloaded copy when it is there, else the remote URL.
     */
    public static String getUrl(Context context, String url, String local, String name) {
        if (local != null) {
            File file = new File(context.getFilesDir(), local);
            if (file.exists()) {
                return Uri.fromFile(file).toString();
            }
        }
        return url;
    }
}

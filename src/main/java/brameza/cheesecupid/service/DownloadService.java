package brameza.cheesecupid.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import brameza.cheesecupid.api.ApiManager;
import brameza.cheesecupid.model.Item;
import brameza.cheesecupid.model.Response;
import brameza.cheesecupid.session.LocalSession;

/**
 * Bound service that fetches the content from the server off the UI thread. A version other than
 * the stored one is downloaded whole: its files are saved in the files folder under local names
 * that the screens read, and it is stored and set in LocalSession. The promotion step follows in
 * every case.
 */
public class DownloadService extends Service {

    private static final String TAG = "DownloadService";
    private static final Pattern FILE = Pattern.compile("https?://\\S+\\.(png|jpe?g|gif|webp|mp3|wav|ogg)",
            Pattern.CASE_INSENSITIVE);

    private final IBinder binder = new DownloadServiceBinder();
    private final ApiManager apiManager = new ApiManager();

    public interface DownloadCallback {
        void onDataDownloaded();

        void onFileDownloaded(String image, String objectId);
    }

    public interface PromoCallback {
        void onPromoDownloaded(Map<String, String> promotion);
    }

    public class DownloadServiceBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public void startDownload(final DownloadCallback callback, final PromoCallback promoCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isConnected(DownloadService.this)) {
                        download(callback);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Content download failed", e);
                }
                promoCallback.onPromoDownloaded(LocalSession.getPromotion());
            }
        }).start();
    }

    private void download(final DownloadCallback callback) throws IOException {
        SharedPreferences sp = getSharedPreferences(LocalSession.KEY, Context.MODE_PRIVATE);
        Response response = new Gson().fromJson(apiManager.get(ApiManager.getHost() + "/content.json"), Response.class);
        if (response.getVersion().equals(sp.getString(LocalSession.VERSION, ""))) {
            return;
        }
        for (Map<String, Item> items : Arrays.asList(response.getCheeses(), response.getBeverages())) {
            for (Map.Entry<String, Item> entry : items.entrySet()) {
                Item item = entry.getValue();
                item.setButtonLocal(save(item.getButton(), entry.getKey(), callback));
                item.setDetailLocal(save(item.getDetail(), entry.getKey(), callback));
                item.setAudioLocal(save(item.getAudio(), entry.getKey(), callback));
            }
        }
        saveAll(response.getResources(), "", callback);
        saveAll(response.getPromotion(), "promo-", callback);

        sp.edit()
                .putString(LocalSession.ITEMS, new Gson().toJson(response))
                .putString(LocalSession.VERSION, response.getVersion())
                .apply();
        LocalSession.setData(response);
        // The screens update their views from this callback, so it runs on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onDataDownloaded();
            }
        });
    }

    /**
     * Saves each file that the values name and records its local name as prefix + key + "-local".
     */
    private void saveAll(Map<String, String> values, String prefix, DownloadCallback callback) throws IOException {
        if (values == null) {
            return;
        }
        for (Map.Entry<String, String> entry : new HashMap<>(values).entrySet()) {
            if (entry.getValue() != null && FILE.matcher(entry.getValue()).matches()) {
                values.put(prefix + entry.getKey() + "-local", save(entry.getValue(), entry.getKey(), callback));
            }
        }
    }

    /**
     * Saves the file at the URL in the files folder and returns its local name, or null for no URL.
     */
    private String save(String url, String objectId, DownloadCallback callback) throws IOException {
        if (url == null) {
            return null;
        }
        String name = Uri.parse(url).getLastPathSegment();
        apiManager.download(url, new File(getFilesDir(), name));
        callback.onFileDownloaded(name, objectId);
        return name;
    }
}

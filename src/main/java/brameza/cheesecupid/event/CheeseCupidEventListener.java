/*
 * Lets screens steer their host activity without knowing its class: fragment swaps with header
 * titles, back-stack pops, the container view, and a content and promotion refresh whose results
 * arrive through DownloadService's two callback interfaces.
 */
package brameza.cheesecupid.event;

import android.view.ViewGroup;

import brameza.cheesecupid.service.DownloadService;
import brameza.cheesecupid.ui.CheeseCupidFragment;

/**
 * What the screens ask of the activity that hosts them.
 */
public interface CheeseCupidEventListener {

    void replaceFragment(CheeseCupidFragment fragment, String title);

    void replaceFragment(CheeseCupidFragment fragment, String title, int popBackStackTo);

    void popBackStackImmediate();

    void debug(String msg);

    void updateHeaderText(String title);

    void update(DownloadService.DownloadCallback callback, DownloadService.PromoCallback promoCallback);

    ViewGroup getContainer();

    void formCompleted();
}

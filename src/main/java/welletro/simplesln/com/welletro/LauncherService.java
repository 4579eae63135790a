/*
 * Runs the launcher overlay as a service. On create it builds one handle view and one search view,
 * then adds the handle to the window manager. The views call back through ServiceListener to swap
 * between the two. currentView names the view shown or last shown, so at most one view is attached
 * at a time. Bound clients reach this instance through LocalBinder to move the handle or rerun the
 * search index.
 */
package welletro.simplesln.com.welletro;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.view.WindowManager;

import welletro.simplesln.callbacks.ServiceListener;
import welletro.simplesln.model.LauncherDatabase;
import welletro.simplesln.prefs.AppPreferences;

/**
 * Keeps the launcher overlay on screen: the edge handle, or the search view in its place.
 */
public class LauncherService extends Service implements ServiceListener {

    private final IBinder binder = new LocalBinder();
    private WindowManager windowManager;
    private LauncherDatabase database;
    private HomeLauncherView homeView;
    private AppSearchView searchView;
    private BaseLauncherView currentView;

    public class LocalBinder extends Binder {
        public LauncherService getService() {
            return LauncherService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Preferences are set up before the views are built, since the handle's window params
        // follow the position preference.
        AppPreferences.init(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        database = new LauncherDatabase(this);
        homeView = new HomeLauncherView(this, this);
        searchView = new AppSearchView(this, this, database);
        show(homeView);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Views leave the window first, then the search view is torn down, and the database it was
        // given closes last.
        removeCurrentView();
        searchView.onDestroy();
        database.close();
        super.onDestroy();
    }

    @Override
    public void showAppSearch() {
        show(searchView);
        // Every opening resumes the overlay and rechecks the banner, so a purchase made since the
        // last opening takes effect.
        searchView.onResume();
        searchView.updateAdVisibility();
    }

    @Override
    public void showHomeLauncher() {
        // The search view is paused only when it was the one shown, so each pause follows a
        // resume.
        if (currentView == searchView) {
            searchView.onPause();
        }
        show(homeView);
    }

    @Override
    public void dismiss() {
        // currentView is kept, so addCurrentView can later put the same view back.
        removeCurrentView();
    }

    private void show(BaseLauncherView view) {
        // The old view must leave before currentView is reassigned, because removeCurrentView acts
        // only on currentView and would miss it.
        removeCurrentView();
        currentView = view;
        addCurrentView();
    }

    /**
     * A view in the window manager has a parent; one taken away has none.
     */
    public void removeCurrentView() {
        if (currentView != null && currentView.getParent() != null) {
            windowManager.removeView(currentView);
        }
    }

    public void addCurrentView() {
        // A view that still has a parent is already added, so a second call adds nothing.
        if (currentView != null && currentView.getParent() == null) {
            windowManager.addView(currentView, currentView.getParams());
        }
    }

    public void refreshSearchResults() {
        searchView.refresh();
    }

    /**
     * Moves the handle to the edge that the launcher position preference now names.
     */
    public void updateLauncherPosition() {
        // The params the view was added with take the new gravity. updateViewLayout runs only
        // while the view is attached, since the window manager rejects views it does not hold. A
        // detached handle picks the gravity up at its next add.
        homeView.getParams().gravity = homeView.getWindowParams().gravity;
        if (homeView.getParent() != null) {
            windowManager.updateViewLayout(homeView, homeView.getParams());
        }
    }
}

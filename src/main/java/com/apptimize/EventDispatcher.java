package com.apptimize;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Where the app's page events go: the fragments of the activities the tracker follows, each a page while it has a view. */
final class EventDispatcher extends FragmentManager.FragmentLifecycleCallbacks {
    private final List<ViewListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Activity, Boolean> activities = new WeakHashMap<>();
    private final Map<Fragment, PageRef> pages = new WeakHashMap<>();

    EventDispatcher(ActivityTracker2 tracker, CacheConfig context) {
        tracker.addFollower(this::follow);
    }

    void addListener(ViewListener listener) {
        listeners.add(listener);
    }

    /** From the first time the activity is followed, its fragments are: those with a view already are told of at once. */
    private void follow(Activity activity) {
        if (activities.put(activity, Boolean.TRUE) == null) {
            FragmentManager fragments = activity.getFragmentManager();
            fragments.registerFragmentLifecycleCallbacks(this, true);
            for (Fragment fragment : fragments.getFragments()) {
                if (fragment.getView() != null) {
                    onFragmentViewCreated(fragments, fragment, fragment.getView(), null);
                }
            }
        }
    }

    @Override
    public void onFragmentViewCreated(FragmentManager manager, Fragment fragment, View view, Bundle savedInstanceState) {
        for (ViewListener listener : listeners) {
            listener.update(pages.computeIfAbsent(fragment, PageRef::new), view);
        }
    }

    @Override
    public void onFragmentViewDestroyed(FragmentManager manager, Fragment fragment) {
        for (ViewListener listener : listeners) {
            listener.reset(pages.computeIfAbsent(fragment, PageRef::new));
        }
    }
}

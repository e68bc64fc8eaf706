package com.lordetro.connect.connectframework;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the app as a whole comes to the foreground or goes to the background.
 * It counts the app's started activities: the first start brings the app to the foreground, the
 * last stop sends it to the background. Moving from one activity of the app to another, or a
 * dialog of another app over it (a permission request), changes nothing.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks
{
    public interface Listener
    {
        void onBecameForeground();
        void onBecameBackground();
    }

    private static Foreground instance = null;

    private final Application application;
    // Listeners may remove themselves while they are told, so they are iterated on a copy.
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private int startedActivities = 0;
    private boolean foreground = false;
    // An activity stopped for a configuration change starts again at once; the app stays in front.
    private boolean changingConfigurations = false;

    private Foreground(Application application) {
        this.application = application;
    }

    /**
     * Registers on the first call for an application. Activities started before that call are not
     * counted, so the first caller is an activity's onCreate.
     */
    public static Foreground get(Application application) {
        if (instance == null || instance.application != application) {
            if (instance != null) {
                instance.application.unregisterActivityLifecycleCallbacks(instance);
            }
            instance = new Foreground(application);
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        if (changingConfigurations) {
            changingConfigurations = false;
            return;
        }
        if (!foreground) {
            foreground = true;
            for (Listener listener : listeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Activities started before registration never counted, so the count stays at 0 or above.
        if (startedActivities > 0) {
            startedActivities--;
        }
        if (startedActivities > 0) {
            return;
        }
        if (activity.isChangingConfigurations()) {
            changingConfigurations = true;
            return;
        }
        if (foreground) {
            foreground = false;
            for (Listener listener : listeners) {
                listener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

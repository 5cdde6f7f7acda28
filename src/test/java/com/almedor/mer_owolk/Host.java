package com.almedor.mer_owolk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Plays Android's part for the app under Robolectric: it runs the services that the app starts,
 * hands bound clients the real service, lets the loopers and tasks run until all is quiet, and
 * gives the media player a length for every track.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /**
     * Robolectric lists a bound intent among the started ones too; the app only binds these.
     */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    private int startId;

    Host() throws ClassNotFoundException {
        // The broadcast manager is a static singleton, which would outlive a test's app.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 10));
        bindOnly.add(new Intent.FilterComparison(bindable(
                new Intent("com.almedor.mer_owolk.audio.action.START", null, app, AudioService.class))));
        bindable(new Intent("com.almedor.mer_owolk.audio.action.PLAY", null, app, AudioService.class));
        bindOnly.add(new Intent.FilterComparison(bindable(new Intent(app, AudioCacheService.class))));
    }

    /**
     * Binding with an intent like this one hands the client the running service.
     */
    Intent bindable(Intent intent) throws ClassNotFoundException {
        final Class<? extends Service> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(cls).onBind(intent));
        return intent;
    }

    /**
     * The running instance of a service, created and made bindable on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = running.get(cls);
        if (c == null) {
            c = Robolectric.buildService(cls).create();
            running.put(cls, c);
        }
        return (T) c.get();
    }

    /**
     * Delivers started services' intents and runs every looper until nothing is left to do.
     */
    void run() {
        for (int round = 0; round < 50; ++round) {
            boolean busy = false;
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; busy = true) {
                if (bindOnly.contains(new Intent.FilterComparison(i))) {
                    continue;
                }
                try {
                    service(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(i, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            for (Looper l : ShadowLooper.getAllLoopers()) {
                if (l != Looper.getMainLooper()) {
                    shadowOf(l).idle();
                }
            }
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy) {
                return;
            }
        }
    }

    /**
     * Lets the main looper's clock move on, as time passes on a device.
     */
    void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        run();
    }
}

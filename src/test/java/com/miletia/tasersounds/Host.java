/*
 * Stands in for the Android system in Robolectric tests: listen passes AudioCache's local
 * broadcasts to a consumer, and runUntil repeatedly drains the main looper and starts each service
 * the code asked for, until a condition holds or 15 seconds pass. Services are started only here,
 * so work that starts the loader makes no progress until a test calls runUntil.
 */
package com.miletia.tasersounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Plays Android's part for the tests and the example: starts each service that the code asks to
 * start, and delivers what is posted to the main thread, until a condition holds.
 */
final class Host {

    /**
     * Prefixes for AudioCache broadcast actions and extra keys; callers append names such as SAVED
     * or FILENAME.
     */
    static final String BROADCAST = "com.miletia.tasersounds.AudioCache.broadcast.";
    static final String EXTRA = "com.miletia.tasersounds.extra.";

    private Host() { }

    /**
     * Hands each AudioCache broadcast to onBroadcast as it arrives.
     */
    static void listen(Consumer<Intent> onBroadcast) {
        IntentFilter filter = new IntentFilter();
        // Only these actions reach onBroadcast, so a new broadcast name must be added here before
        // the tests can see it.
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onBroadcast.accept(intent);
            }
        }, filter);
    }

    /**
     * Each pass first runs posted main-thread work, then starts the requested services, which may
     * post more, and only then checks done. The 10 ms sleep gives background threads time between
     * passes, and an AssertionError ends the wait after 15 seconds.
     */
    static void runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                start(next);
            }
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    static void start(Intent intent) throws ClassNotFoundException {
        // The intent must name its component explicitly, and the class it names must be a Service.
        Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Each start builds a fresh service instance, creates it and gives it start id 1.
        Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }
}

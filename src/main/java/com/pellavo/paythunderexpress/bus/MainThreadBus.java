/*
 * Otto bus whose post always delivers on the main thread: a post from any other thread is queued
 * on mainHandler and repeated there, so subscribers run on the UI thread.
 */
package com.pellavo.paythunderexpress.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class MainThreadBus extends Bus {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MainThreadBus() {
        // ANY turns off Otto's own thread check, because post does the thread switching itself.
        super(ThreadEnforcer.ANY);
    }

    @Override public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            mainHandler.post(new Runnable() {
                @Override public void run() {
                    // On the main thread this call takes the first branch, so the event is
                    // delivered once.
                    MainThreadBus.this.post(event);
                }
            });
        }
    }
}

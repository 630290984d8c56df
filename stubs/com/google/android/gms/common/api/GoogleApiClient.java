/* Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services, not usable
 * here: no Play services app on the host). connect() always succeeds: it reports onConnected(null)
 * to the registered callbacks on the main Looper, and isConnected() is true from then until
 * disconnect(). APIs that hold state for a client (location updates) register a task that
 * disconnect() runs, as the real client drops them on disconnect. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<Api>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners =
                new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            if (context == null) {
                throw new NullPointerException("Context must not be null");
            }
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            if (apis.isEmpty()) {
                throw new IllegalStateException("must call addApi() to add at least one API");
            }
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<Api> apis;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> disconnectTasks = new ArrayList<Runnable>();
    private boolean connected;
    private boolean connecting;
    private Runnable pendingConnect;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.apis = new ArrayList<Api>(builder.apis);
        this.callbacks = new ArrayList<ConnectionCallbacks>(builder.callbacks);
        this.failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
    }

    public Context getContext() {
        return context;
    }

    public boolean hasApi(Api api) {
        return apis.contains(api);
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized boolean isConnecting() {
        return connecting;
    }

    /** Connects asynchronously: the callbacks hear onConnected(null) on the main Looper. */
    public void connect() {
        Runnable task;
        synchronized (this) {
            if (connected || connecting) {
                return;
            }
            connecting = true;
            task = pendingConnect = new Runnable() {
                @Override
                public void run() {
                    synchronized (GoogleApiClient.this) {
                        if (pendingConnect != this) {
                            return; // disconnected, or connected by blockingConnect, meanwhile
                        }
                        pendingConnect = null;
                        connecting = false;
                        connected = true;
                    }
                    notifyConnected();
                }
            };
        }
        mainHandler.post(task);
    }

    /** Connects at once and returns the result; the callbacks still hear onConnected on the main Looper. */
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        boolean newlyConnected;
        synchronized (this) {
            if (pendingConnect != null) {
                mainHandler.removeCallbacks(pendingConnect);
                pendingConnect = null;
            }
            connecting = false;
            newlyConnected = !connected;
            connected = true;
        }
        if (newlyConnected) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isConnected()) {
                        notifyConnected();
                    }
                }
            });
        }
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public void disconnect() {
        List<Runnable> tasks;
        synchronized (this) {
            if (pendingConnect != null) {
                mainHandler.removeCallbacks(pendingConnect);
                pendingConnect = null;
            }
            connecting = false;
            connected = false;
            tasks = new ArrayList<Runnable>(disconnectTasks);
            disconnectTasks.clear();
        }
        for (Runnable task : tasks) {
            task.run();
        }
    }

    /** Stand-in hook: run task when this client disconnects (used by the location stand-in). */
    public synchronized void addDisconnectTask(Runnable task) {
        disconnectTasks.add(task);
    }

    public synchronized void removeDisconnectTask(Runnable task) {
        disconnectTasks.remove(task);
    }

    private void notifyConnected() {
        for (ConnectionCallbacks callback : new ArrayList<ConnectionCallbacks>(callbacks)) {
            callback.onConnected(null);
        }
    }
}

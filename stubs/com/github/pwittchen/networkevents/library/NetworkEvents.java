/* Stand-in for pwittchen's NetworkEvents library (not served by the registry here): register()
 * puts a BroadcastReceiver for android.net.conn.CONNECTIVITY_CHANGE on the context; on each
 * broadcast it reads the active network from ConnectivityManager and, when the status differs
 * from the last one this instance posted, posts a ConnectivityChanged to the BusWrapper.
 * With enableInternetCheck(), a WiFi connection is followed by a socket connect to the ping host
 * on a background thread and the WIFI_CONNECTED_HAS_(NO_)INTERNET result is posted on the main
 * looper. enableWifiScan() is recorded only (the app reads no WiFi signal events). */
package com.github.pwittchen.networkevents.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.github.pwittchen.networkevents.library.event.ConnectivityChanged;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class NetworkEvents {
    public static final String DEFAULT_PING_HOST = "www.google.com";
    public static final int DEFAULT_PING_PORT = 80;
    public static final int DEFAULT_PING_TIMEOUT_IN_MS = 30 * 1000;

    private final Context context;
    private final BusWrapper busWrapper;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean internetCheckEnabled = false;
    private boolean wifiScanEnabled = false;
    private String pingHost = DEFAULT_PING_HOST;
    private int pingPort = DEFAULT_PING_PORT;
    private int pingTimeout = DEFAULT_PING_TIMEOUT_IN_MS;

    private boolean registered = false;
    private ConnectivityStatus lastStatus = ConnectivityStatus.UNKNOWN;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            onConnectivityBroadcast();
        }
    };

    public NetworkEvents(Context context, BusWrapper busWrapper) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        if (busWrapper == null) {
            throw new IllegalArgumentException("busWrapper == null");
        }
        this.context = context;
        this.busWrapper = busWrapper;
    }

    public NetworkEvents enableInternetCheck() {
        internetCheckEnabled = true;
        return this;
    }

    public NetworkEvents enableWifiScan() {
        wifiScanEnabled = true;
        return this;
    }

    public NetworkEvents setPingParameters(String host, int port, int timeoutInMs) {
        this.pingHost = host;
        this.pingPort = port;
        this.pingTimeout = timeoutInMs;
        return this;
    }

    public boolean isInternetCheckEnabled() {
        return internetCheckEnabled;
    }

    public boolean isWifiScanEnabled() {
        return wifiScanEnabled;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void register() {
        if (registered) {
            return;
        }
        registered = true;
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregister() {
        if (!registered) {
            return;
        }
        registered = false;
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
            // already gone
        }
    }

    /** The status as ConnectivityManager reports it now. */
    public ConnectivityStatus getConnectivityStatus() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return ConnectivityStatus.OFFLINE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return ConnectivityStatus.WIFI_CONNECTED;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return ConnectivityStatus.MOBILE_CONNECTED;
        }
        return ConnectivityStatus.UNKNOWN;
    }

    private void onConnectivityBroadcast() {
        ConnectivityStatus status = getConnectivityStatus();
        postIfChanged(status);
        if (status == ConnectivityStatus.WIFI_CONNECTED && internetCheckEnabled) {
            checkInternet();
        }
    }

    private void postIfChanged(ConnectivityStatus status) {
        if (!registered || status == lastStatus) {
            return;
        }
        lastStatus = status;
        busWrapper.post(new ConnectivityChanged(status));
    }

    private void checkInternet() {
        final String host = pingHost;
        final int port = pingPort;
        final int timeout = pingTimeout;
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                boolean reachable;
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(host, port), timeout);
                    reachable = true;
                } catch (IOException e) {
                    reachable = false;
                } finally {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                        // nothing to do
                    }
                }
                final ConnectivityStatus result = reachable
                        ? ConnectivityStatus.WIFI_CONNECTED_HAS_INTERNET
                        : ConnectivityStatus.WIFI_CONNECTED_HAS_NO_INTERNET;
                mainHandler.post(new Runnable() {
                    @Override public void run() {
                        // Only if the device is still on WiFi when the answer comes back.
                        if (getConnectivityStatus() == ConnectivityStatus.WIFI_CONNECTED) {
                            postIfChanged(result);
                        }
                    }
                });
            }
        }, "NetworkEvents-ping");
        t.setDaemon(true);
        t.start();
    }
}

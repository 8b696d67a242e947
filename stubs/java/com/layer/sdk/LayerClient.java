// Stand-in for the Layer messaging client: no network; connect() reports success to the listeners.
package com.layer.sdk;

import android.content.Context;
import android.util.Log;

import com.layer.sdk.listeners.LayerConnectionListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LayerClient {
    private final String appId;
    private final List<LayerConnectionListener> listeners = new CopyOnWriteArrayList<>();
    private boolean connected;

    protected LayerClient(Context context, String appId) { this.appId = appId; }

    public static LayerClient newInstance(Context context, String appId) { return new LayerClient(context, appId); }

    public void registerConnectionListener(LayerConnectionListener listener) { listeners.add(listener); }

    /**
     * Succeeds at once with no network, so onConnectionError is never called here, whereas the
     * real client connects over the network and can fail.
     */
    public void connect() {
        if (connected) return;
        connected = true;
        for (LayerConnectionListener listener : listeners) listener.onConnectionConnected(this);
    }

    public void authenticate() { Log.i("LayerClient", "authenticate requested for app " + appId); }
}

/*
 * Starts Layer authentication whenever the client connects and again whenever it disconnects;
 * connection errors get no reaction.
 */
package com.daltarix.layer;

import com.layer.sdk.LayerClient;
import com.layer.sdk.exceptions.LayerException;
import com.layer.sdk.listeners.LayerConnectionListener;

public class AuthenticatingConnectionListener implements LayerConnectionListener {
    @Override
    public void onConnectionConnected(LayerClient layerClient) {
        layerClient.authenticate();
    }

    @Override
    public void onConnectionDisconnected(LayerClient layerClient) {
        layerClient.authenticate();
    }

    @Override
    public void onConnectionError(LayerClient layerClient, LayerException e) {

    }
}

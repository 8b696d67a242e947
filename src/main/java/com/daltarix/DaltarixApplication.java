/*
 * Sets up the process and offers shared helpers. onCreate starts Parse with its local datastore
 * and connects a LayerClient before any activity runs. The session and tracker are created on
 * first request and then reused by every caller through getApp(). The remaining methods report
 * whether a network is connected and prompt the user when location is off.
 */
package com.daltarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.google.android.gms.analytics.Tracker;
import com.layer.sdk.LayerClient;
import com.daltarix.layer.AuthenticatingConnectionListener;
import com.daltarix.utils.SessionManager;
import com.parse.Parse;

public class DaltarixApplication extends Application {

    private SessionManager session;
    private Tracker tracker;
    private LayerClient layerClient;

    @Override
    public void onCreate() {
        super.onCreate();
        // Parse must be set up here, before any activity runs a query; the app id and server come
        // from string resources.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());

        layerClient = LayerClient.newInstance(this, getString(R.string.layer_app_id));
        // The listener is registered before connect() so it is in place for the first connection
        // event.
        layerClient.registerConnectionListener(new AuthenticatingConnectionListener());
        layerClient.connect();
    }

    public SessionManager getSession() {
        // Created on first use; the same instance is returned to every later caller.
        if (session == null) {
            session = new SessionManager(this);
        }
        return session;
    }

    public Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }

    public boolean isOnline() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, which counts as offline.
        return info != null && info.isConnected();
    }

    // Shows a dialog when neither GPS nor network location is on; its button opens the location settings.
    public void checkLocationEnabled(final Activity activity) {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The dialog appears only when both providers are off; with either one on, nothing
        // happens. It is built on the given activity because a dialog needs an activity window.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.title_location_off)
                    .setMessage(R.string.msg_location_off)
                    .setPositiveButton(R.string.bt_location_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .show();
        }
    }
}

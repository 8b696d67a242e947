/*
 * Lets the user pick a destination by panning a Mapbox map. It starts at the latitude and
 * longitude extras and reverse-geocodes the camera target whenever a touch ends. When picked, it
 * returns the target coordinates and street name as the activity result. Geocoding runs on a
 * background thread, and label and button changes are posted back through the handler.
 * lookupPosition lets only the newest lookup update the screen. The confirm button is enabled only
 * after that lookup finds a street. Each lifecycle callback is forwarded to the MapView.
 */
package com.daltarix.ui;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.daltarix.BaseActivity;
import com.daltarix.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapDestiny extends BaseActivity {

    private MapView mapView;
    private MapboxMap map;
    private LatLng position;
    private Button confirmButton;
    private TextView addressLabel;
    /**
     * Created during field initialization on the main thread, so the runnables posted from the
     * geocoding thread run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Written by the geocoding thread and read by the confirm click; it holds the street from the
     * latest lookup that was not dropped.
     */
    private String address;
    private Geocoder geocoder;
    // The position of the latest address lookup; an older lookup that ends later is dropped.
    private volatile LatLng lookupPosition;

    private static final int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.map_destiny_activity);
        enableHomeUp();

        if(getIntent() != null){
            // Missing extras default to 0, so the map would start at latitude 0, longitude 0.
            position = new LatLng(getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0));
        }

        mapView = (MapView) findViewById(R.id.mapView);
        confirmButton = (Button) findViewById(R.id.btContinuar);
        addressLabel = (TextView) findViewById(R.id.textAdress);
        // MapView must receive onCreate with the saved state before the map is used.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final MapboxMap mapboxMap) {
                map = mapboxMap;
                map.setCameraPosition(new CameraPosition.Builder()
                        .target(position).zoom(13)
                        .build());
                // The initial position is looked up at once so the label and button reflect the
                // starting point.
                updateAddress(position);
                mapView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch(event.getAction()){

                            case MotionEvent.ACTION_UP:
                                // Only the end of a touch triggers a lookup, not each move.
                                // Returning false leaves the event to the map for panning.
                                if(mapboxMap.getCameraPosition().target != null){
                                    updateAddress(mapboxMap.getCameraPosition().target);
                                }
                                break;
                        }
                        return false;
                    }
                });
            }
        });

        confirmButton.setOnClickListener(confirmClickListener);
    }

    private void updateAddress(final LatLng position){
        // The button is disabled first so it cannot confirm the previous address while the new
        // lookup runs.
        disableConfirmButton();
        lookupPosition = position;
        new HandlerThread("updateAdress"){
            @Override
            public void run() {
                Address result = geocodeLocation(position);
                // Compared by reference: each call stores its own LatLng object. Example: lookup A
                // starts, then B replaces lookupPosition; if A finishes later, A != B and its
                // result is discarded.
                if (position != lookupPosition) return;
                // geocodeLocation returns an empty Address when nothing is found, so the
                // thoroughfare is null and the not-found branch runs.
                address = result.getThoroughfare();
                if(address != null){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            enableConfirmButton();
                            addressLabel.setText(address);
                        }
                    });
                }else{
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            disableConfirmButton();
                            addressLabel.setText(R.string.msg_address_not_found);
                        }
                    });
                }
            }
        }.start();

    }

    public void disableConfirmButton(){
        confirmButton.setEnabled(false);
        confirmButton.setBackgroundResource(R.drawable.bt_model_pedir_moto_disable);
    }

    /**
     * The background drawable changes together with the enabled state, so the look matches whether
     * it can be tapped.
     */
    public void enableConfirmButton(){
        confirmButton.setEnabled(true);
        confirmButton.setBackgroundResource(R.drawable.model_pedir_moto);
    }

    /**
     * Runs on the background thread, so the loading text is posted to the UI thread. It asks for
     * at most one result and returns an empty Address on IOException or no match, never null.
     */
    private Address geocodeLocation(LatLng location){

        handler.post(new Runnable() {
            @Override
            public void run() {
                addressLabel.setText(getResources().getString(R.string.load_address));
            }
        });

        List<Address> addresses = null;
        geocoder = new Geocoder(getBaseContext(), Locale.getDefault());

        try{
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        }catch (IOException e){
            e.printStackTrace();
        }

        if(addresses != null && addresses.size() >0){
            return addresses.get(0);
        }else{

            return new Address(Locale.getDefault());
        }
    }

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The coordinates come from the camera at click time; the address comes from the
            // lookup that last enabled the button.
            Intent it = new Intent();
            it.putExtra("latitude", map.getCameraPosition().target.getLatitude());
            it.putExtra("longitude", map.getCameraPosition().target.getLongitude());
            it.putExtra("address", address);
            setResult(RESULT_OK, it);
            finish();
        }
    };

    /**
     * This and the following lifecycle methods pass each event to the MapView, which needs them to
     * manage its rendering and resources.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The MapView stores its own state in the same bundle it later receives in onCreate.
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Going back sets no result here, so the caller receives RESULT_CANCELED and no
                // destination.
                onBackPressed();
                break;
        }
        return true;
    }
}

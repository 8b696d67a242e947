/*
 * Polls a race in progress. A Runnable fetches the race from Parse, and showRace either updates
 * the status text and schedules the next fetch or, on a terminal status, clears the session's
 * in-progress flag and moves on. A finished race goes to rating and a driver-cancelled race goes
 * back to the main screen. The loop therefore runs only while the race is open, and onDestroy
 * drops any pending fetch. The driver's name is loaded once through a cloud function.
 */
package com.daltarix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import com.daltarix.BaseActivity;
import com.daltarix.MainActivity;
import com.daltarix.R;
import com.daltarix.utils.AppUtils;
import com.daltarix.utils.Constants;
import com.daltarix.utils.RideStatus;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.HashMap;

/**
 * Follows an accepted race until it finishes or the driver cancels it.
 */
public class TrafficCorrida extends BaseActivity {

    /**
     * Delay counted from the end of one fetch to the start of the next, so polls come at least 5 s
     * apart.
     */
    private static final int REFRESH_MS = 5000;

    private TextView driverNameText;
    private TextView statusText;
    private ParseObject race;
    /**
     * Set before the getDriver call so later polls do not repeat it; set back to false on failure
     * so the next poll tries again.
     */
    private boolean driverShown = false;
    private Handler handler = new Handler();

    private Runnable refresh = new Runnable() {
        @Override
        public void run() {
            race.fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    // A failed fetch keeps the loop alive by posting the next attempt itself; on
                    // success, showRace decides whether to continue.
                    if (e == null) {
                        showRace();
                    } else {
                        handler.postDelayed(refresh, REFRESH_MS);
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.traffic_corrida);
        driverNameText = (TextView) findViewById(R.id.textNameDriver);
        statusText = (TextView) findViewById(R.id.textStatus);

        // When launched from the splash, the race id comes from the session's saved request;
        // otherwise it comes from the "idCorrida" extra, the same value as
        // Constants.EXTRA_RACE_ID.
        String raceId = getIntent().getBooleanExtra(Constants.EXTRA_RACE_FROM_SPLASH, false)
                ? getApp().getSession().getRequestId() : getIntent().getStringExtra("idCorrida");
        race = ParseObject.createWithoutData(Constants.CLASS_RACE, raceId);
        // The race is marked in progress at once and stays so in the session until showRace sees
        // it finished or cancelled.
        getApp().getSession().setRaceInProgress(true);
        handler.post(refresh);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(refresh);
        super.onDestroy();
    }

    private void showRace() {
        ParseObject driver = race.getParseObject(Constants.KEY_DRIVER);
        if (driver != null && !driverShown) {
            driverShown = true;
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("driverID", driver.getObjectId());
            ParseCloud.callFunctionInBackground("getDriver", params, new FunctionCallback<ParseObject>() {
                @Override
                public void done(ParseObject driver, ParseException e) {
                    if (e == null) {
                        driverNameText.setText(driver.getString(Constants.DRIVER_NAME));
                    } else {
                        driverShown = false;
                    }
                }
            });
        }

        String status = race.getParseObject(Constants.KEY_RACE_STATUS).getObjectId();
        if (status.equals(RideStatus.finishedId)) {
            getApp().getSession().setRaceInProgress(false);
            Intent intent = new Intent(this, AvaliarActivity.class);
            intent.putExtra("idCorrida", race.getObjectId());
            startActivity(intent);
            finish();
        } else if (status.equals(RideStatus.driverCancelledId)) {
            getApp().getSession().setRaceInProgress(false);
            Toast.makeText(getBaseContext(), getString(R.string.msg_driver_cancelled), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, MainActivity.class);
            // If a MainActivity is already in the task, CLEAR_TOP closes every activity above it
            // instead of stacking a new one on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            if (status.equals(RideStatus.acceptedId)) {
                statusText.setText(R.string.status_aceita);
            } else if (status.equals(RideStatus.arrivedId)) {
                statusText.setText(R.string.status_chegou);
            } else if (status.equals(RideStatus.startedId)) {
                statusText.setText(R.string.status_iniciada);
            } else {
                statusText.setText(AppUtils.getStatusMessage(status));
            }
            handler.postDelayed(refresh, REFRESH_MS);
        }
    }
}

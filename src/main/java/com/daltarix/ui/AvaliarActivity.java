/*
 * Lets a rider rate a finished ride and then offers to open the Play Store listing. The ride id
 * comes from the idCorrida extra and is looked up in the Parse local datastore; a send click
 * fetches or creates the review object for that ride, saveReview fills and saves it, and
 * showRateDialog asks about the store. Both dialog answers lead to returnToMain, which unpins the
 * ride and reopens MainActivity. Back does nothing, so the user leaves through the toolbar home
 * button or the dialog.
 */
package com.daltarix.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.daltarix.BaseActivity;
import com.daltarix.MainActivity;
import com.daltarix.R;
import com.daltarix.utils.Constants;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

public class AvaliarActivity extends BaseActivity implements ISimpleDialogListener{

    private EditText opinionField;
    private RatingBar bikeRating;
    private RatingBar rideRating;
    private RatingBar helmetRating;
    private Button sendButton;
    private ParseObject ride;
    private ProgressDialog progressDialog;
    private Button firstButton;
    private Button secondButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.avaliar_actvitiy);
        enableHomeUp();
        String idRide = getIntent().getStringExtra("idCorrida");

        //recupera corrida do local store. Caso falhe, cria uma referência sem dados
        ParseQuery<ParseObject> queryRideLocal = ParseQuery.getQuery("Corrida");
        queryRideLocal.fromLocalDatastore();
        try {
            // A failed lookup still yields an object holding only the id, which is enough to serve
            // as a pointer in the review query and the save.
            ride = queryRideLocal.get(idRide);
        } catch (ParseException e) {
            e.printStackTrace();
            ride = ParseObject.createWithoutData("Corrida", idRide);
        }
        rideRating = (RatingBar)findViewById(R.id.ratingCorrida);
        bikeRating = (RatingBar)findViewById(R.id.ratingMoto);
        helmetRating = (RatingBar)findViewById(R.id.ratingHelmet);
        opinionField = (EditText)findViewById(R.id.opiniao);
        sendButton = (Button)findViewById(R.id.btEnviar);
        sendButton.setOnClickListener(sendClickListener);
    }
    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Not cancelable; it is dismissed on the error paths here or later by showRateDialog.
            progressDialog = ProgressDialog.show(AvaliarActivity.this, "Aguarde..", "Finalizando Corrida", true, false);
            ParseQuery<ParseObject> queryReview = ParseQuery.getQuery(Constants.REVIEW_CLASS);
            queryReview.whereEqualTo(Constants.REVIEW_RIDE, ride);
            queryReview.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    // An existing review for this ride is updated rather than duplicated; when the
                    // query finds none, Parse reports OBJECT_NOT_FOUND and a new review object is
                    // created instead.
                    if(e == null){
                        if(parseObject != null) {
                            saveReview(parseObject);
                        }
                    }else if(e.getCode() == ParseException.OBJECT_NOT_FOUND){
                        parseObject = ParseObject.create(Constants.REVIEW_CLASS);
                        saveReview(parseObject);
                    }else{
                        progressDialog.dismiss();
                        Toast.makeText(getBaseContext(), R.string.msg_review_not_sent, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    };

    /**
     * Copies only what the user filled in: a non-empty comment and ratings above zero, where zero
     * means the bar was left untouched. The ride pointer is added only when something is saved;
     * with nothing filled in, no review is written and the store prompt appears anyway.
     */
    private void saveReview(ParseObject parseObject){
        boolean canSave = false;
        //só salva se houver comentário ou alguma nota
        if(!opinionField.getText().toString().matches("")) {
            parseObject.put(Constants.REVIEW_COMMENT, opinionField.getText().toString());
            canSave = true;
        }
        if(rideRating.getRating() > 0) {
            parseObject.put(Constants.REVIEW_RIDE_RATING, rideRating.getRating());
            canSave = true;
        }
        if(bikeRating.getRating() > 0) {
            parseObject.put(Constants.REVIEW_BIKE_RATING, bikeRating.getRating());
            canSave = true;
        }
        if(helmetRating.getRating() > 0) {
            parseObject.put(Constants.REVIEW_HELMET_RATING, helmetRating.getRating());
            canSave = true;
        }
        if(canSave) {
            parseObject.put(Constants.REVIEW_RIDE, ride);
            parseObject.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if(e == null){
                        showRateDialog();
                    }else{
                        progressDialog.dismiss();
                        Toast.makeText(getBaseContext(), R.string.msg_review_not_sent, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }else {
            showRateDialog();
        }

    }
    /**
     * Uses showAllowingStateLoss because it runs from Parse callbacks that can arrive after the
     * activity has saved its state.
     */
    private void showRateDialog() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                .setTitle(R.string.title_rate)
                .setMessage(R.string.msg_rate)
                .setPositiveButtonText(R.string.go_playstore)
                .setNegativeButtonText(R.string.no_playstore)
                .useLightTheme()
                .showAllowingStateLoss();

    }

    private void returnToMain(){
        // Unpins the ride from the local datastore, then CLEAR_TOP with NEW_TASK returns to
        // MainActivity and removes the activities stacked above it, including this one, when
        // MainActivity is already in the task.
        ride.unpinInBackground();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    @Override
    public void onBackPressed() {

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                returnToMain();
                break;

        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onNegativeButtonClicked(int which) {
        returnToMain();
    }

    @Override
    public void onNeutralButtonClicked(int which) {

    }

    @Override
    public void onPositiveButtonClicked(int which) {
        // Returns to main first, so the user comes back to MainActivity after the store; if no app
        // handles market URIs, the web page of the listing opens instead.
        returnToMain();
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }
}

/*
 * Update prompt whose button opens this app's store listing, found by package name, in the store
 * app or else in a browser.
 */
package com.daltarix.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.daltarix.BaseActivity;
import com.daltarix.R;

/**
 * Asks for the app to be updated and opens its store page.
 */
public class UpdateAppAcitvity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.update_app_activity);
        findViewById(R.id.btUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The market: scheme needs an installed store app; with none to handle it,
                // startActivity throws ActivityNotFoundException and the same listing opens as a
                // web page.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });
    }
}

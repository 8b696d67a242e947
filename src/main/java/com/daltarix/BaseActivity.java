/*
 * Base for the app's screens: puts a Toolbar above each screen's layout and makes it the action
 * bar, turns on its Up arrow on request, and sends Up through the same handling as the Back key.
 */
package com.daltarix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;

public class BaseActivity extends AppCompatActivity {

    // Shows the layout below a Toolbar that serves as the action bar.
    protected void setContentWithToolbar(int layout) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        root.addView(toolbar);
        getLayoutInflater().inflate(layout, root, true);
        setContentView(root);
        setSupportActionBar(toolbar);
    }

    /**
     * Call only after setContentWithToolbar, since the action bar changed here is the Toolbar set
     * there.
     */
    protected void enableHomeUp() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public DaltarixApplication getApp() {
        return (DaltarixApplication) getApplication();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

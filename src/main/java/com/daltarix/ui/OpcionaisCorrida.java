/*
 * Shows one checkbox for a ride option, preset from the Constants.KEY_RACE_OPTIONS extra, and
 * returns its checked state under the same key with RESULT_OK. Both the continue button and
 * toolbar Up call returnOptions, so leaving either way delivers the result.
 */
package com.daltarix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.daltarix.BaseActivity;
import com.daltarix.R;
import com.daltarix.utils.Constants;

public class OpcionaisCorrida extends BaseActivity {

    private CheckBox toucaCheckBox;
    private Button continueButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.opcionais_corridas);
        enableHomeUp();

        toucaCheckBox = (CheckBox) findViewById(R.id.checkBoxTouca);

        continueButton = (Button) findViewById(R.id.btContinue);
        continueButton.setOnClickListener(continueClickListener);


        if(getIntent() != null){
            // An absent extra defaults to unchecked.
            toucaCheckBox.setChecked(getIntent().getBooleanExtra(Constants.KEY_RACE_OPTIONS, false));
        }

    }

    private View.OnClickListener continueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            returnOptions();

        }
    };

    /**
     * Delivers the result and finishes in one step, so every exit through this method reports the
     * current checkbox state.
     */
    public void returnOptions(){

        Intent intent = new Intent();
        intent.putExtra(Constants.KEY_RACE_OPTIONS, toucaCheckBox.isChecked());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up returns the options instead of navigating back, so a toolbar exit is not a
                // cancel.
                returnOptions();
                break;
        }
        return true;
    }
}

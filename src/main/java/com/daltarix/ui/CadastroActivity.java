/*
 * Sign-up form: it loads states and then the chosen state's cities from Parse into two spinners,
 * validates name, email and password, optionally checks a referral code, and makes sure the email
 * is not already a username. When all checks pass, the data is saved locally as a LocalUser and
 * handed on in extras to ValidarTelefoneActivity. A non-empty referral code costs its own submit
 * tap: the first tap only checks the code and the user must tap again to go on. The codeValidated
 * flag, shared by the text watcher and the submit handler, records whether the current code was
 * accepted.
 */
package com.daltarix.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.daltarix.BaseActivity;
import com.daltarix.R;
import com.daltarix.cache.LocalStore;
import com.daltarix.cache.LocalUser;
import com.daltarix.utils.Constants;
import com.daltarix.utils.FormValidator;
import com.daltarix.utils.PromptSpinnerAdapter;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class CadastroActivity extends BaseActivity {
    private ProgressDialog progressDialog;
    private TextView termsText;
    private Spinner stateSpinner;
    private Spinner citySpinner;

    private EditText nameField;
    private EditText emailField;
    private EditText passwordField;
    private EditText referralField;
    private Button submitButton;

    private FormValidator validator;

    private Tracker tracker;

    private List<ParseObject> cities;
    private List<ParseObject> states;
    private String selectedCityId;
    /**
     * True only after the server confirmed the current referral code; editing the field clears it.
     */
    private boolean codeValidated = false;
    private LocalStore store;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.fragment_cadastro);
        enableHomeUp();
        // Opens or reuses the process-wide SnappyDB store where the new user is saved before
        // moving on.
        store = LocalStore.getInstance(getBaseContext());
        nameField = (EditText)findViewById(R.id.cadastro_name);
        emailField = (EditText)findViewById(R.id.cadastro_email);
        passwordField = (EditText)findViewById(R.id.cadastro_senha);
        referralField = (EditText)findViewById(R.id.editIndicacao);
        termsText = (TextView)findViewById(R.id.termosUso);
        citySpinner = (Spinner)findViewById(R.id.selectCidade);
        stateSpinner = (Spinner)findViewById(R.id.selectEstado);
        submitButton = (Button)findViewById(R.id.buttonEnviar);

        termsText.setMovementMethod(LinkMovementMethod.getInstance());

        validator = new FormValidator(this);

        // The state spinner stays empty until this query answers; the city spinner is filled only
        // after a state is picked.
        loadStates();
        stateSpinner.setPrompt("Selecione ume estado");
        citySpinner.setPrompt("Selecione uma cidade");
        submitButton.setOnClickListener(submitClickListener);
        stateSpinner.setOnItemSelectedListener(stateSelectedListener);
        citySpinner.setOnItemSelectedListener(citySelectedListener);
        referralField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An edited code is checked again
                codeValidated = false;
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // The tracker comes from the application object and is used in onResume.
        tracker = getApp().getTracker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, not only on creation, so returning to the form counts as another
        // screen view.
        tracker.setScreenName("Image~CadastroActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    private AdapterView.OnItemSelectedListener stateSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Position 0 is treated as no state chosen and skipped; other positions are shifted by
            // one, so position 3 loads the cities of states.get(2).
            if(i != 0) {
                ParseObject state = states.get(i - 1);
                loadCities(state.getObjectId());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    private AdapterView.OnItemSelectedListener citySelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            ParseObject city = cities.get(i);

        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(validator.validateSignupForm(nameField, emailField, passwordField)) {
                // Only the state spinner has a no-choice row; the city spinner has none, so its
                // position indexes cities directly.
                if(stateSpinner.getSelectedItemPosition() != 0){
                    selectedCityId = cities.get(citySpinner.getSelectedItemPosition()).getObjectId();

                    final String email = emailField.getText().toString();
                    final String password = passwordField.getText().toString();
                    // Values are copied into finals so the background callbacks can capture them
                    // and see what was submitted, even if the fields change meanwhile.
                    final String cityId = selectedCityId;
                    final String name = nameField.getText().toString();
                    final String referral = referralField.getText().toString();

                    // One progress dialog covers whichever check runs and is dismissed as its
                    // callback starts.
                    progressDialog = ProgressDialog.show(CadastroActivity.this, "Verificando dados", "Aguarde..");
                    // A non-empty code not yet accepted is checked on this tap instead of signing
                    // up; it must equal the objectId of an existing user.
                    if(!referral.equals("") && !codeValidated) {
                        ParseQuery<ParseObject> referralQuery = ParseQuery.getQuery("_User");
                        referralQuery.whereEqualTo("objectId", referralField.getText().toString());
                        referralQuery.countInBackground(new CountCallback() {
                            @Override
                            public void done(int i, ParseException e) {
                                if (progressDialog.isShowing()) progressDialog.dismiss();
                                // At least one matching user accepts the code; zero matches or an
                                // error marks the field as invalid and the next tap checks again.
                                if (e == null && i > 0) {
                                    codeValidated = true;
                                    Toast.makeText(getBaseContext(), getString(R.string.success_code), Toast.LENGTH_LONG).show();
                                } else {
                                    codeValidated = false;
                                    referralField.setError(getString(R.string.invalid_code));
                                }
                            }
                        });
                    } else {

                        // Reached when there is no code or the code was already accepted.
                        // Usernames are compared with the typed email, so an empty result means
                        // the address is free.
                        ParseQuery<ParseObject> emailQuery = ParseQuery.getQuery("_User");

                        emailQuery.whereEqualTo("username", email);
                        emailQuery.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List<ParseObject> list, ParseException e) {
                                if(progressDialog.isShowing()) progressDialog.dismiss();
                                if (e == null) {
                                    if (list.size() == 0) {

                                        // Status "0" and the chosen city id are stored under the
                                        // fixed local-user key, so a later sign-up replaces the
                                        // earlier one in the store.
                                        LocalUser user = new LocalUser(Constants.LOCAL_USER_KEY, name, email, password, "0", cityId, referral);
                                        store.save(user);
                                        // The same fields are also passed as extras to
                                        // ValidarTelefoneActivity.
                                        Intent intent = new Intent(CadastroActivity.this, ValidarTelefoneActivity.class);
                                        intent.putExtra("email", email);
                                        intent.putExtra("senha", password);
                                        intent.putExtra("cidade", cityId);
                                        intent.putExtra("nome", name);
                                        intent.putExtra("indicacao", referral);
                                        CadastroActivity.this.startActivity(intent);
                                    } else {
                                        Toast.makeText(getBaseContext(), getResources().getString(R.string.cadastro_email_existente), Toast.LENGTH_LONG).show();
                                        Log.d("user", "Usuario existente:  " + list.get(0).get("username"));
                                    }
                                } else {
                                    // Any query failure is reported to the user as a connectivity
                                    // problem.
                                    Toast.makeText(getBaseContext(), "Não foi possível verificar seus dados. Verifique sua conexão com a internet.", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                } else {
                    Toast.makeText(getBaseContext(), "Necessário selecionar um estado", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    //carrega a lista de estados; tenta novamente após 3 segundos em caso de erro
    private void loadStates() {
        // Each attempt, retries included, shows its own progress dialog, dismissed when the query
        // answers.
        final ProgressDialog dialog = ProgressDialog.show(this, "Aguarde", "Carregando Estados..");
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Estado");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                dialog.dismiss();
                if (e == null) {
                    // Kept so the selection handler can map spinner positions back to state
                    // objects and their ids.
                    states = parseObjects;
                    List<String> abbrs = new ArrayList<>();
                    for(ParseObject object: states){
                        String item = object.getString("nome");
                        abbrs.add(item);
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_estado, abbrs);
                    adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                    // The wrapped adapter gets a layout for the no-state row, which the selection
                    // listener treats as position 0.
                    stateSpinner.setAdapter(new PromptSpinnerAdapter(adapter, R.layout.nenhum_estado_selecionado, getBaseContext()));
                } else {
                    stateSpinner.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadStates();
                        }
                    }, 3000);
                }
            }
        });


    }

    /**
     * Fetches the cities whose estado pointer equals the chosen state and retries the same state
     * every 3 seconds on failure; a pointer built from the id alone is enough for the comparison.
     */
    private void loadCities(final String stateId) {
        final ProgressDialog loadingDialog = ProgressDialog.show(this, "Aguarde", "Carregando cidades..");
        ParseQuery<ParseObject> cityQuery = ParseQuery.getQuery("Cidade");
        cityQuery.whereEqualTo("estado", ParseObject.createWithoutData("Estado", stateId));
        cityQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                loadingDialog.dismiss();
                if(e == null){
                    // Replaces the list the submit handler reads; the city row's parent becomes
                    // visible only once a list has loaded.
                    cities = parseObjects;
                    ((View) citySpinner.getParent()).setVisibility(View.VISIBLE);
                    List<String> list = new ArrayList<String>();
                    for(ParseObject c: cities){
                        String city = c.getString("nome");
                        list.add(city);
                    }
                    ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_estado, list);
                    cityAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                    // With no prompt row, the first city is selected by default once the adapter
                    // is set.
                    citySpinner.setAdapter(cityAdapter);
                } else {
                    citySpinner.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadCities(stateId);
                        }
                    }, 3000);
                }
            }
        });
    }

    /**
     * Logs an Answers custom event, then opens the store listing of another package; without a
     * handler for market URIs the web listing opens instead.
     */
    public void openAppDriver(View view){
        Answers.getInstance().logCustom(new CustomEvent("I'm Driver").putCustomAttribute("Local", "Register"));
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.motaxista")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.motaxista")));
        }
    }
}

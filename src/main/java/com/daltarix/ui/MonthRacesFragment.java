/*
 * Shows the session client's races for one month as a list, taking the month and year from the
 * "mes" and "ano" arguments. onCreateView builds the view tree only once and keeps it in rootView,
 * so loadRaces runs only on that first build and later calls just detach and return the cached
 * view. loadRaces computes the month's date range and queries Parse "Corrida" objects for that
 * client that have a driver set. Its callback hides the progress bar and fills the list through
 * CorridasAdapter. Tapping a row pins that race locally and opens SingleRaceHistoric with its id,
 * which reads the race from the local datastore.
 */
package com.daltarix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daltarix.DaltarixApplication;
import com.daltarix.R;
import com.daltarix.chat.CorridasAdapter;
import com.daltarix.utils.Constants;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MonthRacesFragment extends Fragment {

    private static String logTag = "HistoricoFragment";

    private CorridasAdapter adapter;
    private DaltarixApplication app;
    private int month;
    private int year;
    private ListView raceList;
    private ProgressBar progressBar;
    private boolean legacyFormat = false;

    private TextView emptyView;
    private ViewGroup rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // A recreated view reuses the same list and adapter, so returning to this fragment does
        // not query the races again.
        if (rootView == null) {
            Log.d(logTag, "view null");
            app = (DaltarixApplication) getActivity().getApplication();
            // The value goes straight into Calendar.set, so it is zero-based (0 is January), the
            // same convention as the Calendar.MARCH check in loadRaces.
            month = getArguments().getInt("mes");
            year = getArguments().getInt("ano");

            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_mes_corridas,
                    container, false);
            raceList = (ListView)rootView.findViewById(R.id.listaCorridas);
            emptyView = (TextView)rootView.findViewById(R.id.empty);
            progressBar = (ProgressBar)rootView.findViewById(R.id.progressCorridas);
            // A ListView shows its empty view while it has no adapter or an empty one, so the text
            // set on failure in loadRaces appears there.
            raceList.setEmptyView(emptyView);
            loadRaces();

            raceList.setOnItemClickListener(itemClickListener);
        } else {
            Log.d(logTag, "view não null");
            // Detach the cached view from its previous parent before reusing it
            if (rootView.getParent() != null)
                ((ViewGroup)rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void loadRaces() {
        Calendar cal = Calendar.getInstance();
        // The range runs from day 1 at 00:00:00 to the end of the month's last day, e.g. year 2016,
        // month 1 ends on day 29 at 23:59:59.999.
        cal.set(year, month, 1, 0, 0, 0);
        Date firstDayOfMonth = cal.getTime();
        // getActualMaximum reads the calendar as set on the line before, the first day of the
        // target month, so it gives that month's length.
        cal.set(year, month, cal.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);
        cal.set(Calendar.MILLISECOND, 999);
        Date lastDayOfMonth = cal.getTime();
        // Only March 2016 passes legacyFormat to the adapter.
        if (year == 2016 && month == Calendar.MARCH) {
            legacyFormat = true;
        }

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Corrida");
        // Newest races come first; the range below filters on "data", not on createdAt.
        query.orderByDescending("createdAt");
        query.whereEqualTo("cliente", ParseObject.createWithoutData("Cliente", app.getSession().getClientId()));
        query.whereGreaterThanOrEqualTo("data", firstDayOfMonth);
        query.whereLessThanOrEqualTo("data", lastDayOfMonth);
        query.whereExists("taxista");

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> list, ParseException e) {
                // On failure the list is null: no adapter is set and the empty view tells so.
                progressBar.setVisibility(View.GONE);
                if (list != null) {
                    adapter = new CorridasAdapter(getActivity(), list, legacyFormat);
                    raceList.setAdapter(adapter);
                } else {
                    emptyView.setText("Não foi possível carregar suas corridas. Verifique sua conexão com a internet.");
                }
            }
        });
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Pinning puts the object in the local datastore, where SingleRaceHistoric looks it up
            // by the id passed below.
            ParseObject object = adapter.getItem(position);
            object.pinInBackground();
            Intent intent = new Intent(getActivity(), SingleRaceHistoric.class);
            intent.putExtra(Constants.EXTRA_RACE_ID, object.getObjectId());
            startActivity(intent);
        }
    };
}

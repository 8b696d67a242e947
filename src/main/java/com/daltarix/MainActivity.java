/*
 * Entry screen that hosts the ride-request map in R.id.container and, from the options menu, swaps
 * in this month's ride history while keeping the map on the back stack.
 */
package com.daltarix;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.daltarix.ui.MonthRacesFragment;
import com.daltarix.ui.RideRequestMapFragment;

import java.util.Calendar;

public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.activity_main);
        // A restored instance already has its fragment re-added by the fragment manager, so adding
        // again would stack a second map.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new RideRequestMapFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_historico) {
            // Opens this month's rides; Back returns to the map.
            Calendar now = Calendar.getInstance();
            Bundle args = new Bundle();
            // Calendar.MONTH is zero-based, so March is passed as 2; the year is the full
            // four-digit value.
            args.putInt("mes", now.get(Calendar.MONTH));
            args.putInt("ano", now.get(Calendar.YEAR));
            MonthRacesFragment fragment = new MonthRacesFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .addToBackStack(null)
                    .commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

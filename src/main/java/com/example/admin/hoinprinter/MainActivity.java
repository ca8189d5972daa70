/*
 * Hosts the single screen: the toolbar becomes the action bar, and a PrinterFragment is given this
 * activity and that toolbar before it is added to the container and started in mode 0. The options
 * menu then switches the fragment to mode 0, 1 or 2 for the Wi-Fi, Bluetooth and USB items. Any
 * other item goes to the superclass.
 */
package com.example.admin.hoinprinter;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.example.admin.hoinprinter.fragment.PrinterFragment;

public class MainActivity extends AppCompatActivity {

    private PrinterFragment mPrinterFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mPrinterFragment = new PrinterFragment();
        mPrinterFragment.setContext(this);
        mPrinterFragment.setToolBar(toolbar);
        // commitNow attaches the fragment synchronously, so it is already in place when swithMode
        // is called on the next line.
        getSupportFragmentManager().beginTransaction().add(R.id.container, mPrinterFragment).commitNow();
        mPrinterFragment.swithMode(0, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.mode_wifi) {
            mPrinterFragment.swithMode(0, false);
        } else if (id == R.id.mode_bluetooth) {
            mPrinterFragment.swithMode(1, false);
        } else if (id == R.id.mode_usb) {
            mPrinterFragment.swithMode(2, false);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}

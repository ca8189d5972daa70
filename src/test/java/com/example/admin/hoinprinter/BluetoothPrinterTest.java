/*
 * Drives Bluetooth mode with a bonded device named Printer. The selection dialog lists paired and
 * newly found devices, picking the printer connects through BleUnit, printed text arrives on the
 * shadow socket, and a byte written back shows as a toast. A second test checks that a refused
 * location permission leaves the app in Wi-Fi mode. A third calls the library directly to turn
 * Bluetooth on, start and stop discovery, and destroy.
 */
package com.example.admin.hoinprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.example.admin.hoinprinter.entity.BluetoothInfo;

import com.example.hoinprinterlib.HoinPrinter;
import com.example.hoinprinterlib.module.PrinterCallback;
import com.example.hoinprinterlib.module.PrinterEvent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Bluetooth mode on Robolectric's Bluetooth shadows: a bonded printer and devices that discovery finds.
 */
public class BluetoothPrinterTest extends AppTest {

    private static final String PRINTER_MAC = "00:11:22:33:44:55";

    /** The app goes back to Wi-Fi, which releases Bluetooth before HoinPrinter outlives this start. */
    @After
    public void backToWifi() {
        menu(R.id.mode_wifi);
    }

    private void found(BluetoothDevice device) {
        // Broadcasts a found device as discovery would; idle then lets the app's handling update
        // the dialog.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    @Test
    public void listsDevicesConnectsToTheBondedPrinterPrintsAndShowsItsAnswer() throws Exception {
        // Granted so that switching to Bluetooth mode goes ahead; the second test covers a
        // refusal.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice(PRINTER_MAC);
        shadowOf(printer).setName("Printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));

        menu(R.id.mode_bluetooth);
        click(R.id.select_printer);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView paired = dialog.findViewById(R.id.paired_listView);
        ListView scanned = dialog.findViewById(R.id.listView);
        assertEquals(1, paired.getAdapter().getCount());

        BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        // The other device twice and the bonded printer once leave one found entry: repeats are
        // dropped, and the bonded device appears only in the paired list.
        found(other);
        found(other);
        found(printer);
        assertEquals(1, scanned.getAdapter().getCount());
        assertEquals("66:77:88:99:AA:BB", ((BluetoothInfo) scanned.getAdapter().getItem(0)).getMac());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(0, scanned.getAdapter().getCount());

        shadowOf(paired).performItemClick(0);
        // The subtitle becomes "connected", two spaces and the MAC once BleUnit's worker has
        // connected and its state has reached the main looper.
        await(() -> ("connected  " + PRINTER_MAC).equals(subtitle()));

        // Same device and the same UUID that BleUnit uses, so the shadow socket is the one the app
        // wrote to, and its output sink yields the printed bytes.
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ShadowBluetoothSocket shadowSocket = shadowOf(socket);
        view(R.id.et_send_text).setText("Hi");
        click(R.id.btn_print_text);
        byte[] received = new byte[8];
        new DataInputStream(shadowSocket.getOutputStreamSink()).readFully(received);
        // Six bytes the app sends before the text, then "Hi" itself.
        assertArrayEquals(new byte[]{0x1b, 0x61, 0x00, 0x1b, 0x21, 0x00, 'H', 'i'}, received);

        shadowSocket.getInputStreamFeeder().write(0x12);
        // The byte 0x12 comes back as the toast "18", its decimal value.
        await(() -> "18".equals(toast()));
    }

    @Test
    public void deniedPermissionsShowTheTipAndKeepWifiMode() {
        menu(R.id.mode_bluetooth);
        // The last framework fragment is taken as the one that asked for the permission, and the
        // result is fed to it as a refusal with request code 1.
        List<android.app.Fragment> fragments = activity.getFragmentManager().getFragments();
        fragments.get(fragments.size() - 1).onRequestPermissionsResult(1,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("permission denied", toast());
        click(R.id.select_printer);
        // A dialog without the paired list shows that select printer still opened the Wi-Fi
        // dialog.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.paired_listView));
    }

    @Test
    public void libraryTurnsBluetoothOnStopsDiscoveryAndReleasesThePrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        List<Integer> states = new ArrayList<>();
        // Only states are recorded; errors and events are ignored.
        HoinPrinter hoinPrinter = HoinPrinter.getInstance(activity, 1, new PrinterCallback() {
            public void onState(int state) {
                states.add(state);
            }

            public void onError(int errorcode) {
            }

            public void onEvent(PrinterEvent event) {
            }
        });
        hoinPrinter.openBt();
        assertTrue(adapter.isEnabled());
        hoinPrinter.startBtDiscovery();
        assertTrue(adapter.isDiscovering());
        hoinPrinter.stopBtDiscovery();
        assertFalse(adapter.isDiscovering());
        hoinPrinter.switchType(false);
        assertFalse(hoinPrinter.getType58());

        hoinPrinter.destroy();
        idle();
        // destroy posts BleUnit's disconnected state 5 to the main looper, so idle must run before
        // the list holds it, and no other state is expected.
        assertEquals(Collections.singletonList(5), states);
    }
}

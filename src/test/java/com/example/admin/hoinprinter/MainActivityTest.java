/*
 * Checks the screen the app starts on, the USB menu item's effect on the button and paper type,
 * and that destroying the activity ends the thread named PrinterFragment.
 */
package com.example.admin.hoinprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.jaredrummler.materialspinner.MaterialSpinner;

import org.junit.Test;

/**
 * The app's start (the README's start command runs this class) and the mode switch.
 */
public class MainActivityTest extends AppTest {

    @Test
    public void startsWithThePrinterControlsInWifiMode() {
        assertNotNull(activity.getSupportActionBar());
        for (int id : new int[]{R.id.type_selector, R.id.select_printer, R.id.et_send_text, R.id.btn_print_text,
                R.id.btn_print_image, R.id.btn_print_qr_code, R.id.query}) {
            assertEquals(true, view(id).isShown());
        }
        assertEquals("select printer", view(R.id.select_printer).getText().toString());
        assertEquals("58 mm", view(R.id.type_selector).getText().toString());
    }

    @Test
    public void usbMenuItemSwitchesModeAndPutsThePaperBackTo58() {
        MaterialSpinner typeSelector = activity.findViewById(R.id.type_selector);
        // With index 0 selected, list position 0 gives index 1, as the assertion below expects.
        typeSelector.getListView().performItemClick(null, 0, 0);
        assertEquals(1, typeSelector.getSelectedIndex());

        menu(R.id.mode_usb);
        assertEquals("connect printer", view(R.id.select_printer).getText().toString());
        assertEquals(0, typeSelector.getSelectedIndex());
        assertEquals("58 mm", typeSelector.getText().toString());
    }

    @Test
    public void closingTheAppEndsTheImageThreadWithoutACrash() {
        long before = imageThreads();
        // Pausing, stopping and destroying the activity should end one thread named
        // PrinterFragment; await waits for it because it ends on its own thread.
        controller.pause().stop().destroy();
        await(() -> imageThreads() == before - 1);
    }

    private static long imageThreads() {
        // Counts live threads by name, so a thread left over from an earlier test is counted too,
        // which is why the check is relative to the count before.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.isAlive() && thread.getName().equals("PrinterFragment")).count();
    }
}

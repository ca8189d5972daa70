/*
 * Drives USB mode with a simulated printer attached through Robolectric's UsbManager shadow. When
 * allowed, the printer connects on select printer, receives printed text and returns a byte that
 * shows as a toast. When not allowed, it connects only once the permission broadcast arrives. The
 * tests also cover the error when no device is attached and a UsbUnit that is sent data after
 * destroy.
 */
package com.example.admin.hoinprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.example.hoinprinterlib.module.PrinterCallback;
import com.example.hoinprinterlib.module.PrinterEvent;
import com.example.hoinprinterlib.module.UsbUnit.UsbUnit;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * USB mode on Robolectric's USB shadows, with a printer of one of UsbUnit's VID/PID pairs.
 */
@Config(shadows = UsbPrinterTest.RecordingUsbManager.class)
public class UsbPrinterTest extends AppTest {

    /** Keeps the connection the app opens, so the test can see what goes through it. */
    @Implements(UsbManager.class)
    public static class RecordingUsbManager extends ShadowUsbManager {
        /**
         * Static so the test can reach the connection the app opened; each openDevice call
         * replaces it.
         */
        static UsbDeviceConnection connection;

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            return connection = super.openDevice(device);
        }
    }

    private void attachPrinter(boolean allowed) {
        // Interface class 7 is the USB printer class. It has one bulk OUT endpoint 0x01 and one
        // bulk IN endpoint 0x81, each with 64-byte packets.
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        printerInterface.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x01, 2, 64, 0), new UsbEndpoint(0x81, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{printerInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 0, 0, 0, "maker", "printer",
                "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // allowed decides whether the app already holds permission for the device; USB mode is
        // then chosen and select printer pressed.
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, allowed);
        menu(R.id.mode_usb);
        click(R.id.select_printer);
    }

    @Test
    public void allowedPrinterConnectsPrintsAndShowsItsAnswer() throws Exception {
        attachPrinter(true);
        assertEquals("disconnect printer", view(R.id.select_printer).getText().toString());
        // USB gives no address, so the subtitle ends after the two spaces.
        assertEquals("connected  ", subtitle());

        view(R.id.et_send_text).setText("Hi");
        click(R.id.btn_print_text);
        byte[] received = new byte[8];
        // Reads what the app wrote: the same six leading bytes as in the Bluetooth test, then
        // "Hi".
        shadowOf(RecordingUsbManager.connection).readOutgoingData(received);
        assertArrayEquals(new byte[]{0x1b, 0x61, 0x00, 0x1b, 0x21, 0x00, 'H', 'i'}, received);

        byte[] packet = new byte[64];
        packet[0] = 0x12;
        // Writing incoming data throws IllegalStateException until the app's read is waiting, so
        // await retries until the 64-byte packet goes in. Its first byte, 0x12, later shows as the
        // toast "18".
        await(() -> {
            try {
                shadowOf(RecordingUsbManager.connection).writeIncomingData(packet);
                return true;
            } catch (IllegalStateException readNotStartedYet) {
                return false;
            }
        });
        await(() -> "18".equals(toast()));
    }

    @Test
    public void printerConnectsOnceThePermissionIsGiven() {
        attachPrinter(false);
        assertEquals("connect printer", view(R.id.select_printer).getText().toString());
        // The app's permission broadcast, addressed to its own package with the grant set; the app
        // then connects without another click.
        activity.sendBroadcast(new Intent("com.hoin.usbsdk.USB_PERMISSION")
                .setPackage(activity.getPackageName()).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        assertEquals("disconnect printer", view(R.id.select_printer).getText().toString());
    }

    @Test
    public void noPrinterAttachedGivesError1006() {
        menu(R.id.mode_usb);
        click(R.id.select_printer);
        assertEquals("app has error, errorcode: 1006", toast());
    }

    @Test
    public void sendingAfterDestroyDoesNotCrash() {
        attachPrinter(true);
        UsbUnit unit = new UsbUnit(activity, new PrinterCallback() {
            public void onState(int state) {
            }

            public void onError(int errorcode) {
            }

            public void onEvent(PrinterEvent event) {
            }
        });
        // A fresh UsbUnit outside the app connects, is destroyed and is then sent data; the test
        // passes if nothing throws.
        unit.connect(null);
        unit.destroy();
        unit.sendData(new byte[]{'H', 'i'});
    }
}

/*
 * Plays a network printer with a ServerSocket on loopback port 9100. Each test types the address
 * into the selection dialog, accepts the app's connection, and reads the bytes it sends or writes
 * bytes back. The tests cover connect, query, disconnect and reconnect, the printer closing first,
 * a blank address, printing while unconnected, styled text and QR code, bar code, cash box and
 * cut, and images at both paper widths.
 */
package com.example.admin.hoinprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jaredrummler.materialspinner.MaterialSpinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;

/**
 * Wi-Fi mode against a printer on this machine's loopback, port 9100, typed into the IP dialog.
 */
public class WifiPrinterTest extends AppTest {

    private ServerSocket server;
    private Socket printer;

    @Before
    public void startPrinter() throws IOException {
        // Backlog 1 and a five-second accept timeout, so a connection that never comes fails the
        // test instead of hanging it.
        server = new ServerSocket(9100, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(5000);
    }

    @After
    public void stopPrinter() throws IOException {
        server.close();
        if (printer != null) {
            printer.close();
        }
    }

    private void typeAddress(String address) {
        click(R.id.select_printer);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        input.setText(address);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void connect() throws IOException {
        typeAddress("127.0.0.1");
        // accept blocks until WifiUnit's worker connects, and the five-second read timeout keeps a
        // missing byte from hanging receive.
        printer = server.accept();
        printer.setSoTimeout(5000);
        await(() -> subtitle() != null && subtitle().startsWith("connected"));
    }

    private byte[] receive(int length) throws IOException {
        byte[] data = new byte[length];
        new DataInputStream(printer.getInputStream()).readFully(data);
        return data;
    }

    @Test
    public void connectsQueriesStateDisconnectsAndConnectsAgain() throws IOException {
        connect();
        assertEquals("connected  127.0.0.1", subtitle());
        assertEquals("disconnect printer", view(R.id.select_printer).getText().toString());

        // The query for 80 is expected to send nothing, because the first three bytes read are
        // already the query for 1.
        view(R.id.input_state).setText("80");
        click(R.id.query);
        view(R.id.input_state).setText("1");
        click(R.id.query);
        assertArrayEquals(new byte[]{0x10, 0x04, 0x01}, receive(3));
        printer.getOutputStream().write(0x12);
        await(() -> "18".equals(toast()));

        click(R.id.select_printer);
        // Clicking while connected closes the socket, so the printer reads end of stream.
        assertEquals(-1, printer.getInputStream().read());
        await(() -> "not connected".equals(subtitle()));
        assertEquals("select printer", view(R.id.select_printer).getText().toString());

        // The old socket is closed before the same server accepts the app's second connection.
        printer.close();
        connect();
        assertEquals("disconnect printer", view(R.id.select_printer).getText().toString());
    }

    @Test
    public void printerClosingTheConnectionShowsDisconnected() throws IOException {
        connect();
        // The printer closing first ends WifiUnit's read at end of stream, and the app is expected
        // to show "not connected" in both the subtitle and a toast.
        printer.close();
        await(() -> "not connected".equals(subtitle()));
        assertEquals("not connected", toast());
        assertEquals("select printer", view(R.id.select_printer).getText().toString());
    }

    @Test
    public void blankAddressDoesNotConnect() {
        typeAddress("  ");
        assertEquals("ip is null", toast());
        assertNull(subtitle());
    }

    @Test
    public void printButtonsWhileNotConnectedShowDeviceNotConnected() {
        click(R.id.btn_print_qr_code);
        assertEquals("device not connected", toast());
    }

    @Test
    public void printsStyledTextAndQrCode() throws IOException {
        connect();
        ((CheckBox) view(R.id.checkbox_double_height)).setChecked(true);
        ((CheckBox) view(R.id.checkbox_font_bold)).setChecked(true);
        ((CheckBox) view(R.id.checkbox_font_center)).setChecked(true);
        // Only the centering checkbox sends a command when it changes; the two style checkboxes
        // are expected to send nothing until text is printed.
        assertArrayEquals(new byte[]{0x1b, 0x61, 0x01}, receive(3));

        view(R.id.et_send_text).setText("\u4f60\u597d");
        click(R.id.btn_print_text);
        // The alignment command again, then a style byte that differs from the Bluetooth test's
        // 0x00 because of the two checked boxes, then the two characters as two bytes each.
        assertArrayEquals(new byte[]{0x1b, 0x61, 0x01, 0x1b, 0x21, 0x18, (byte) 0xc4, (byte) 0xe3, (byte) 0xba, (byte) 0xc3},
                receive(10));

        view(R.id.et_send_text).setText("abc");
        click(R.id.btn_print_qr_code);
        // The two bytes before "abc", 3 and 0, give its length with the low byte first.
        assertArrayEquals(new byte[]{0x1b, 0x5a, 0x00, 0x01, 0x06, 0x03, 0x00, 'a', 'b', 'c'}, receive(10));
    }

    @Test
    public void sendsBarCodeCashBoxAndCutCommands() throws IOException {
        connect();
        click(R.id.btn_print_bar_code);
        click(R.id.btn_open_box);
        click(R.id.btn_test_cutting);
        // The bar code, cash box and cut commands arrive in click order, 19 bytes together.
        assertArrayEquals(new byte[]{0x1d, 0x6b, 0x04, '1', '2', '3', '4', '5', '6', 0x00,
                0x1b, 0x70, 0x00, 0x3c, (byte) 0xff, 0x1d, 0x56, 0x42, 0x00}, receive(19));
    }

    /** Picks the image as the picker would, and gives the raster header of what the printer gets. */
    private byte[] printImage(Uri picked) throws IOException {
        click(R.id.btn_print_image);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        byte[] header = receive(8);
        // Bytes 4 and 5 give the bytes per row and bytes 6 and 7 the row count, each low byte
        // first. The rest of the raster plus twelve further bytes is read and dropped, so the next
        // receive starts at a new command.
        int rowBytes = (header[4] & 0xff) + (header[5] & 0xff) * 256;
        int rows = (header[6] & 0xff) + (header[7] & 0xff) * 256;
        receive(rowBytes * rows + 3 + 9);
        return header;
    }

    @Test
    public void printsPickedImageScaledToThePaperWidth() throws IOException {
        File image = new File(Environment.getExternalStorageDirectory(), "Pictures/wide.png");
        image.getParentFile().mkdirs();
        // 1000 by 500 pixels, wider than either paper, so the printed image is scaled down.
        ImageIO.write(new BufferedImage(1000, 500, BufferedImage.TYPE_INT_RGB), "png", image);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        connect();

        // A primary-volume document Uri, the kind that FilePathUtil resolves to a file under
        // external storage.
        Uri document = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Pictures/wide.png");
        // Scaled to 384 dots: 48 bytes per row, and 500 × 384 / 1000 = 192 rows.
        assertArrayEquals(new byte[]{0x1d, 0x76, 0x30, 0x00, 48, 0, (byte) 192, 0}, printImage(document));

        MaterialSpinner typeSelector = activity.findViewById(R.id.type_selector);
        // The other paper type; the file Uri then prints at 576 dots, with 72 bytes per row and
        // 0x20 + 1 × 256 = 288 rows, which is 500 × 576 / 1000.
        typeSelector.getListView().performItemClick(null, 0, 0);
        assertArrayEquals(new byte[]{0x1d, 0x76, 0x30, 0x00, 72, 0, 0x20, 1}, printImage(Uri.fromFile(image)));

        click(R.id.btn_print_image);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled pick should send nothing, so the next bytes the printer reads are the state
        // query.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        view(R.id.input_state).setText("1");
        click(R.id.query);
        assertArrayEquals(new byte[]{0x10, 0x04, 0x01}, receive(3));
    }
}

package am.util.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Stand-in for the am.util.printer writers, which no registry serves: a bitmap as black and white
 * ESC/POS raster commands (GS v 0) for a paper width, in parts of at most parting rows each.
 */
public abstract class PrinterWriter {

    private final int mParting;
    private final int mWidth;
    private boolean mAlignCenter = false;
    private final ByteArrayOutputStream mData = new ByteArrayOutputStream();

    protected PrinterWriter(int parting, int width) {
        mParting = parting;
        mWidth = width;
    }

    /**
     * Centres what follows: the images, which are then padded to the paper width, and the
     * printer's own alignment (ESC a 1) in the data.
     */
    public void setAlignCenter() {
        mAlignCenter = true;
        mData.write(0x1b);
        mData.write(0x61);
        mData.write(1);
    }

    public ArrayList<byte[]> getImageByte(Bitmap bitmap) {
        int width = Math.min(bitmap.getWidth(), mWidth);
        int rowDots = mAlignCenter ? mWidth : width;
        int left = (rowDots - width) / 2;
        int rowBytes = (rowDots + 7) / 8;
        ArrayList<byte[]> parts = new ArrayList<>();
        for (int top = 0; top < bitmap.getHeight(); top += mParting) {
            int rows = Math.min(mParting, bitmap.getHeight() - top);
            byte[] part = new byte[8 + rowBytes * rows];
            byte[] header = {0x1d, 0x76, 0x30, 0x00,
                    (byte) rowBytes, (byte) (rowBytes >> 8), (byte) rows, (byte) (rows >> 8)};
            System.arraycopy(header, 0, part, 0, header.length);
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < width; x++) {
                    if (isBlack(bitmap.getPixel(x, top + y))) {
                        int dot = left + x;
                        part[header.length + y * rowBytes + dot / 8] |= (byte) (0x80 >> (dot % 8));
                    }
                }
            }
            parts.add(part);
        }
        return parts;
    }

    /**
     * What was written besides the images; the writer takes no more afterwards.
     */
    public byte[] getDataAndClose() throws IOException {
        byte[] data = mData.toByteArray();
        mData.close();
        return data;
    }

    private static boolean isBlack(int color) {
        int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return Color.alpha(color) >= 128 && luminance < 128;
    }
}

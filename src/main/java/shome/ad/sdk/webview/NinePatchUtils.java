/*
 * Turns a bitmap whose one-pixel border holds black markers into a nine-patch bitmap, for images
 * decoded without a compiled nine-patch chunk. loadNinePatch decodes the stream and, when no chunk
 * is present, asks buildNinePatchChunk for one. That method writes a 32-byte header, then stretch
 * divisions taken from the top row and left column, then one color entry per region, and finally
 * has writePatchMarkers put padding from the bottom row and right column into the header. All
 * integers are little-endian, so readInt, writeInt and writeIntAt must keep the same byte order,
 * and readPadding reads back the offsets that writePatchMarkers fills.
 */
package shome.ad.sdk.webview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

public class NinePatchUtils {

    /**
     * Rebuilds a little-endian int from four bytes, lowest first; for example, bytes 2, 1, 0, 0
     * give 258.
     */
    private static int readInt(byte[] buffer, int pos)
    {
        return (buffer[pos + 0] & 0xFF) | (buffer[pos + 1] & 0xFF) << 8 | (buffer[pos + 2] & 0xFF) << 16
                | (buffer[pos + 3] & 0xFF) << 24;
    }

    public static Bitmap loadNinePatch(InputStream in) throws IOException, IllegalAccessException,
            NoSuchFieldException {
        Bitmap b = BitmapFactory.decodeStream(in);
        // A null chunk means the decoded image carries no compiled nine-patch data, so its border
        // pixels still hold the markers.
        byte[] chunk = b.getNinePatchChunk();
        if(chunk == null) {
            chunk = buildNinePatchChunk(b);
            if(NinePatch.isNinePatchChunk(chunk)) {
                // The one-pixel marker border is cut away, leaving a width-2 by height-2 image,
                // and the original bitmap is recycled once the copy exists.
                Bitmap bmpWoPatch = Bitmap.createBitmap(b, 1, 1, b.getWidth() - 2,
                        b.getHeight() - 2);
                b.recycle();
                b = bmpWoPatch;
                // The chunk is stored through reflection into the bitmap's declared field; if that
                // field is absent, NoSuchFieldException reaches the caller.
                Field mNinePatchChunk = b.getClass().getDeclaredField("mNinePatchChunk");
                mNinePatchChunk.setAccessible(true);
                mNinePatchChunk.set(b, chunk);
            }
        }
        return b;
    }

    /**
     * Only pixels exactly equal to opaque black count as markers; a row or column with none leaves
     * its two offsets at the zeros from the header.
     */
    private static void writePatchMarkers(Bitmap bmp, byte[] chunk) {
        int[] xSourcePixels = new int[bmp.getWidth() - 2];
        // Reads the bottom row, skipping the two corner pixels.
        bmp.getPixels(xSourcePixels, 0, xSourcePixels.length, 1, bmp.getHeight() - 1,
                xSourcePixels.length, 1);
        for(int i = 0; i < xSourcePixels.length; i++) {
            if(Color.BLACK == xSourcePixels[i]) {
                // Left padding is the index of the first black pixel.
                writeIntAt(chunk, 12, i);
                break;
            }
        }
        for(int i = xSourcePixels.length; --i >= 0;) {
            if(Color.BLACK == xSourcePixels[i]) {
                // Example: with 10 pixels and the last black one at 7, this stores 2.
                writeIntAt(chunk, 16, (xSourcePixels.length - i) - 1);
                break;
            }
        }

        int[] ySourcePixels = new int[bmp.getHeight() - 2];
        // Reads the right column one pixel per row, again without the corners.
        bmp.getPixels(ySourcePixels, 0, 1, bmp.getWidth() - 1, 1, 1, ySourcePixels.length);
        for(int i = 0; i < ySourcePixels.length; i++) {
            if(Color.BLACK == ySourcePixels[i]) {
                writeIntAt(chunk, 20, i);
                break;
            }
        }
        for(int i = ySourcePixels.length; --i >= 0;) {
            if(Color.BLACK == ySourcePixels[i]) {
                // Bottom padding is the number of pixels after the last black one.
                writeIntAt(chunk, 24, (ySourcePixels.length - i) - 1);
                break;
            }
        }
    }

    /**
     * Writes low byte first, so the output matches readInt.
     */
    private static void writeInt(OutputStream out, int val) throws IOException {
        out.write(val >> 0 & 0xFF);
        out.write(val >> 8 & 0xFF);
        out.write(val >> 16 & 0xFF);
        out.write(val >> 24 & 0xFF);
    }

    /**
     * Overwrites four bytes in place, used to patch the header after the stream is turned into an
     * array.
     */
    private static void writeIntAt(byte[] chunk, int pos, int val) {
        chunk[pos + 0] = (byte)(val >> 0);
        chunk[pos + 1] = (byte)(val >> 8);
        chunk[pos + 2] = (byte)(val >> 16);
        chunk[pos + 3] = (byte)(val >> 24);
    }

    /**
     * Uses the same offsets that writePatchMarkers writes: 12 left, 16 right, 20 top, 24 bottom.
     */
    public static void readPadding(byte[] chunk, Rect padding) {
        padding.left = readInt(chunk, 12);
        padding.right = readInt(chunk, 16);
        padding.top = readInt(chunk, 20);
        padding.bottom = readInt(chunk, 24);
    }

    public static byte[] buildNinePatchChunk(Bitmap bmp) throws IOException {
        final int width = bmp.getWidth();
        final int height = bmp.getHeight();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 32-byte header; counts and padding are filled in afterwards
        writeInt(out, 0x00000000);
        writeInt(out, 0x00000000);
        writeInt(out, 0x00000000);
        writeInt(out, 0x00000000);
        writeInt(out, 0x00000000);
        writeInt(out, 0x00000000);
        writeInt(out, 0x00000000);
        writeInt(out, 0x00000000);
        int xDivs = 0;
        int yDivs = 0;

        final int[] xSourcePixels = new int[bmp.getWidth() - 2];
        // Reads the top row starting at x = 1, so the corners are excluded.
        bmp.getPixels(xSourcePixels, 0, width, 1, 0, xSourcePixels.length, 1);

        int xColor = 0;

        // Starting from 0 (transparent), each change of color adds a division at that index; for
        // example, transparent, black, black, transparent gives divisions 1 and 3.
        for(int i = 0; i < xSourcePixels.length; i++) {
            if(xColor != xSourcePixels[i]) {
                xDivs++;
                writeInt(out, i);
                xColor = xSourcePixels[i];
            }
        }

        // A stretch that runs to the end of the row is closed with a division at the row length.
        if(xSourcePixels[xSourcePixels.length - 1] == Color.BLACK) {
            xDivs++;
            writeInt(out, xSourcePixels.length);
        }

        // Regions are divisions + 1, minus the empty regions at an edge that starts or ends in
        // black; for example, four black pixels give divisions 0 and 4, so 3 - 1 - 1 = 1 region.
        int datalen1 = (xDivs + 1);
        if(xSourcePixels[0] == Color.BLACK) {
            datalen1--;
        }
        if(xSourcePixels[xSourcePixels.length - 1] == Color.BLACK) {
            datalen1--;
        }

        final int[] ySourcePixels = new int[bmp.getHeight() - 2];
        // Reads the left column starting at y = 1.
        bmp.getPixels(ySourcePixels, 0, 1, 0, 1, 1, ySourcePixels.length);

        int yColor = 0;
        for(int i = 0; i < ySourcePixels.length; i++) {
            if(yColor != ySourcePixels[i]) {
                yDivs++;
                writeInt(out, i);
                yColor = ySourcePixels[i];
            }
        }

        if(ySourcePixels[ySourcePixels.length - 1] == Color.BLACK) {
            yDivs++;
            writeInt(out, ySourcePixels.length);
        }

        int datalen2 = (yDivs + 1);
        if(ySourcePixels[0] == Color.BLACK) {
            datalen2--;
        }
        if(ySourcePixels[ySourcePixels.length - 1] == Color.BLACK) {
            datalen2--;
        }

        // Writes one color entry of value 1 for each region of the grid.
        for(int i = 0; i < datalen1 * datalen2; i++) {
            writeInt(out, 1);
        }

        byte[] chunk = out.toByteArray();

        chunk[0] = 0x01;
        chunk[1] = (byte)xDivs;
        chunk[2] = (byte)yDivs;
        // Counts go into header bytes through a cast to byte, so only their low eight bits are
        // kept.
        chunk[3] = (byte)(datalen1 * datalen2);

        writePatchMarkers(bmp, chunk);

        return chunk;
    }
}

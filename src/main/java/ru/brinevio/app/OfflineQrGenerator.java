/*
 * Builds a version 2 QR code in plain code and draws it to a bitmap, optionally returned as PNG
 * bytes. renderQrBitmap encodes at most 32 UTF-8 bytes in byte mode, pads them to 34 data
 * codewords and has appendErrorCorrection add 10 more. It marks the function patterns in a
 * reserved grid first, with placeFinder's help, so the zigzag data placement that follows skips
 * exactly those cells. Format bits are written last.
 */
package ru.brinevio.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class OfflineQrGenerator {

    /**
     * PNG is lossless, and the bitmap's minimum size rule applies here too.
     */
    public static byte[] renderQrPngBytes(String text, int sizePx) {
        Bitmap bitmap = renderQrBitmap(text, sizePx);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        return output.toByteArray();
    }

    public static Bitmap renderQrBitmap(String text, int sizePx) {
        // Null or blank text is replaced by a fixed default string, so the code never encodes zero
        // bytes.
        String value = text == null || text.trim().isEmpty() ? "KARM-LOCAL" : text;
        byte[] bytes = value.getBytes(Charset.forName("UTF-8"));
        int dataCapacity = 34; // QR version 2, error correction level L.
        // Text longer than 32 bytes is cut without notice, and the cut can split a multi-byte
        // UTF-8 character.
        int maxBytes = Math.min(bytes.length, dataCapacity - 2);

        int[] bits = new int[dataCapacity * 8];
        int bitIndex = 0;
        bits[bitIndex++] = 0;
        bits[bitIndex++] = 1;
        bits[bitIndex++] = 0;
        bits[bitIndex++] = 0;
        int count = maxBytes;
        for (int i = 7; i >= 0; i--) bits[bitIndex++] = (count >> i) & 1;
        for (int i = 0; i < maxBytes; i++) {
            int b = bytes[i] & 0xFF;
            for (int j = 7; j >= 0; j--) bits[bitIndex++] = (b >> j) & 1;
        }
        // Adds up to four terminator zeros, then pads with zeros to a byte boundary, both capped
        // at 272 bits. For "HELLO": 4+8+40 = 52 bits, and the terminator brings that to 56, so
        // dataBytesCount is 7.
        for (int i = 0; i < 4 && bitIndex < bits.length; i++) bits[bitIndex++] = 0;
        while (bitIndex % 8 != 0 && bitIndex < bits.length) bits[bitIndex++] = 0;

        int dataBytesCount = bitIndex / 8;
        int[] data = new int[dataCapacity];
        for (int i = 0; i < dataBytesCount; i++) {
            int b = 0;
            for (int j = 0; j < 8; j++) b = (b << 1) | bits[i * 8 + j];
            data[i] = b;
        }
        // The remaining codewords alternate 0xEC and 0x11. With 7 bytes used, 27 pad bytes follow,
        // starting with 0xEC.
        int pad = 0;
        int[] padBytes = new int[]{0xEC, 0x11};
        for (int i = dataBytesCount; i < dataCapacity; i++) {
            data[i] = padBytes[pad % 2];
            pad++;
        }

        int[] codewords = appendErrorCorrection(data, 10);
        int[][] modules = new int[25][25];
        boolean[][] reserved = new boolean[25][25];
        placeFinder(modules, reserved, 0, 0, 25);
        placeFinder(modules, reserved, 0, 18, 25);
        placeFinder(modules, reserved, 18, 0, 25);

        // The alignment pattern is centred at (18,18): the ring at distance 1 is light, and the
        // centre and outer ring are dark.
        for (int i = -2; i <= 2; i++) {
            for (int j = -2; j <= 2; j++) {
                int r = 18 + i;
                int c = 18 + j;
                int dist = Math.max(Math.abs(i), Math.abs(j));
                modules[r][c] = dist == 1 ? 0 : 1;
                reserved[r][c] = true;
            }
        }
        // The timing patterns run along row 6 and column 6, dark on even indices. Cells a finder
        // has already claimed keep their value.
        for (int i = 8; i < 17; i++) {
            if (!reserved[6][i]) {
                modules[6][i] = (i % 2 == 0) ? 1 : 0;
                reserved[6][i] = true;
            }
            if (!reserved[i][6]) {
                modules[i][6] = (i % 2 == 0) ? 1 : 0;
                reserved[i][6] = true;
            }
        }
        // Reserves the format cells beside the three finders so that data placement leaves them
        // for the format bits written later.
        for (int i = 0; i <= 8; i++) {
            if (i != 6) {
                reserved[8][i] = true;
                reserved[i][8] = true;
            }
        }
        for (int i = 0; i < 8; i++) {
            reserved[8][24 - i] = true;
            reserved[24 - i][8] = true;
        }
        // This module is always dark and reserved.
        modules[17][8] = 1;
        reserved[17][8] = true;

        int bitPosition = 0;
        boolean upward = true;
        // Data fills two-column strips from the right edge, going up and down by turns, with the
        // right column of each pair filled first.
        for (int col = 24; col >= 1; col -= 2) {
            // Column 6 is timing, so from there the strips shift left by one and the pairs become
            // (5,4), (3,2) and (1,0).
            if (col == 6) col = 5;
            for (int step = 0; step < 25; step++) {
                int row = upward ? 24 - step : step;
                for (int offset = 0; offset < 2; offset++) {
                    int cc = col - offset;
                    if (reserved[row][cc]) continue;
                    int bit = 0;
                    // Free cells left after the 352 codeword bits get a 0 bit, which the
                    // checkerboard mask still flips where (row+col) is even.
                    if (bitPosition < codewords.length * 8) {
                        bit = (codewords[bitPosition / 8] >> (7 - (bitPosition % 8))) & 1;
                        bitPosition++;
                    }
                    int maskValue = ((row + cc) % 2 == 0) ? 1 : 0;
                    modules[row][cc] = bit ^ maskValue;
                }
            }
            upward = !upward;
        }

        int formatBits = 0b111011111000100;
        int[] format = new int[15];
        for (int i = 0; i < 15; i++) format[i] = (formatBits >> i) & 1;
        // Writes the first copy around the top-left finder. The second copy is split between row 8
        // at the right edge and column 8 at the bottom. format[0] is the least significant bit.
        for (int i = 0; i <= 5; i++) modules[8][i] = format[14 - i];
        modules[8][7] = format[8];
        modules[8][8] = format[7];
        modules[7][8] = format[6];
        for (int i = 9; i < 15; i++) modules[14 - i][8] = format[14 - i];
        for (int i = 0; i < 8; i++) modules[8][24 - i] = format[i];
        for (int i = 8; i < 15; i++) modules[24 - (14 - i)][8] = format[i];

        // A quiet border of 3 modules gives 31 modules per side. The bitmap is at least 31*8 = 248
        // px wide, so each module is at least 8 px.
        int quiet = 3;
        int totalSizePx = Math.max(sizePx, (25 + quiet * 2) * 8);
        Bitmap bitmap = Bitmap.createBitmap(totalSizePx, totalSizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#0f172a"));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(false);
        float module = totalSizePx / (float) (25 + quiet * 2);
        for (int row = 0; row < 25; row++) {
            for (int col = 0; col < 25; col++) {
                if (modules[row][col] == 1) {
                    float left = (col + quiet) * module;
                    float top = (row + quiet) * module;
                    // Each rectangle overhangs by 0.4 px so that fractional module widths leave no
                    // light seams between dark neighbours.
                    canvas.drawRect(left, top, left + module + 0.4f, top + module + 0.4f, paint);
                }
            }
        }
        return bitmap;
    }

    /**
     * Draws a 7x7 finder plus its light separator ring at offsets -1 and 7. Cells outside the grid
     * are skipped, and every drawn cell is reserved.
     */
    private static void placeFinder(int[][] modules, boolean[][] reserved, int startRow, int startCol, int size) {
        for (int r = -1; r <= 7; r++) {
            for (int c = -1; c <= 7; c++) {
                int rr = startRow + r;
                int cc = startCol + c;
                if (rr < 0 || rr >= size || cc < 0 || cc >= size) continue;
                boolean outer = r >= 0 && r <= 6 && c >= 0 && c <= 6 && (r == 0 || r == 6 || c == 0 || c == 6);
                boolean inner = r >= 2 && r <= 4 && c >= 2 && c <= 4;
                modules[rr][cc] = (outer || inner) ? 1 : 0;
                reserved[rr][cc] = true;
            }
        }
    }

    /**
     * Returns the data followed by ecCount Reed-Solomon remainder codewords over GF(256), reduced
     * by 0x11D.
     */
    private static int[] appendErrorCorrection(int[] data, int ecCount) {
        int[] exp = new int[512];
        int[] log = new int[256];
        int x = 1;
        for (int i = 0; i < 255; i++) {
            exp[i] = x;
            log[x] = i;
            x <<= 1;
            if ((x & 0x100) != 0) x ^= 0x11D;
        }
        // Doubling the table lets a sum of two logs, at most 508, index it without a modulo.
        for (int i = 255; i < 512; i++) exp[i] = exp[i - 255];

        // The generator is the product of (x + α^i) for i from 0 to ecCount-1, with the
        // highest-degree coefficient first.
        int[] generator = new int[]{1};
        for (int i = 0; i < ecCount; i++) {
            int[] next = new int[generator.length + 1];
            for (int j = 0; j < generator.length; j++) {
                next[j] ^= generator[j];
                int mul = generator[j] == 0 ? 0 : exp[(log[generator[j]] + i)];
                next[j + 1] ^= mul;
            }
            generator = next;
        }

        int[] ec = new int[ecCount];
        // Long division as a shift register: the leading remainder term is folded into the next
        // codeword, and the result times the generator is added after the shift. The zero checks
        // avoid log[0], which the table never sets.
        for (int d : data) {
            int factor = d ^ ec[0];
            System.arraycopy(ec, 1, ec, 0, ecCount - 1);
            ec[ecCount - 1] = 0;
            if (factor == 0) continue;
            for (int i = 0; i < ecCount; i++) {
                int gen = generator[i + 1];
                int value = gen == 0 ? 0 : exp[(log[gen] + log[factor])];
                ec[i] ^= value;
            }
        }
        int[] result = new int[data.length + ec.length];
        System.arraycopy(data, 0, result, 0, data.length);
        System.arraycopy(ec, 0, result, data.length, ec.length);
        return result;
    }
}

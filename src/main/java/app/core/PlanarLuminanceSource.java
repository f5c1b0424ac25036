/*
 * A ZXing LuminanceSource over a row-major buffer with one grey byte per pixel. The first
 * constructor wraps an existing buffer whose data width and height may exceed the reported size;
 * the visible area is the top-left crop. The second converts ARGB ints to grey. The inverted field
 * records which constructor ran, but getMatrix and getRow run identical code for both values.
 * getMatrix returns the backing array itself when there is no crop, and otherwise copies the crop;
 * getRow copies a single row.
 */
package app.core;

import com.google.zxing.LuminanceSource;

public final class PlanarLuminanceSource extends LuminanceSource {
    /**
     * Rows are dataWidth bytes apart, even when the reported width is smaller.
     */
    public final byte[] pixels;
    public final int dataHeight;
    public final int dataWidth;
    public final int inverted;

    public PlanarLuminanceSource(byte[] matrixBytes, int matrixWidth, int matrixHeight, int width, int height) {
        super(width, height);
        inverted = 0;
        // Only the size is checked; the crop always starts at the top-left corner.
        if (width > matrixWidth || height > matrixHeight) {
            throw new IllegalArgumentException("Crop rectangle does not fit within image data.");
        }
        // The caller's array is stored as is, so later writes to it show through.
        pixels = matrixBytes;
        dataWidth = matrixWidth;
        dataHeight = matrixHeight;
    }

    public PlanarLuminanceSource(int width, int height, int[] pixelArgb) {
        super(width, height);
        inverted = 1;
        dataWidth = width;
        dataHeight = height;
        // pixelArgb must hold at least width * height entries.
        int total = width * height;
        pixels = new byte[total];
        for (int i = 0; i < total; i++) {
            int pixel = pixelArgb[i];
            // (pixel >> 7) & 0x1FE gives green already doubled, and alpha is ignored. For example,
            // 0xFF804020 gives red 128, doubled green 128, blue 32, and (128 + 128 + 32) / 4 = 72.
            int red = (pixel >> 16) & 0xFF;
            // (red + 2 * green + blue) / 4
            pixels[i] = (byte) ((red + ((pixel >> 7) & 0x1FE) + (pixel & 0xFF)) / 4);
        }
    }

    @Override
    public final byte[] getMatrix() {
        switch (inverted) {
            case 0: {
                byte[] pixels = this.pixels;
                int width = getWidth();
                int height = getHeight();
                int dataWidth = this.dataWidth;
                int dataHeight = this.dataHeight;
                // With no crop, the backing array itself is returned, not a copy.
                if (width != dataWidth || height != dataHeight) {
                    int matrixSize = width * height;
                    byte[] matrix = new byte[matrixSize];
                    int offset = 0;
                    // When the widths match, the rows are contiguous, so one copy does it. For
                    // example, data 100x80 cropped to 100x60 copies the first 6000 bytes.
                    if (width == dataWidth) {
                        System.arraycopy(pixels, 0, matrix, 0, matrixSize);
                    } else {
                        // Otherwise rows are copied one at a time, stepping by the data width. For
                        // example, data 100 wide cropped to 60 copies 60 bytes from offsets 0,
                        // 100, 200 and so on.
                        for (int y = 0; y < height; y++) {
                            System.arraycopy(pixels, offset, matrix, y * width, width);
                            offset += dataWidth;
                        }
                    }
                    return matrix;
                }
                return pixels;
            }
            // Identical to case 0.
            default: {
                byte[] pixels = this.pixels;
                int width = getWidth();
                int height = getHeight();
                int dataWidth = this.dataWidth;
                int dataHeight = this.dataHeight;
                if (width != dataWidth || height != dataHeight) {
                    int matrixSize = width * height;
                    byte[] matrix = new byte[matrixSize];
                    int offset = 0;
                    if (width == dataWidth) {
                        System.arraycopy(pixels, 0, matrix, 0, matrixSize);
                    } else {
                        for (int y = 0; y < height; y++) {
                            System.arraycopy(pixels, offset, matrix, y * width, width);
                            offset += dataWidth;
                        }
                    }
                    return matrix;
                }
                return pixels;
            }
        }
    }

    @Override
    public final byte[] getRow(int y, byte[] rowBytes) {
        switch (inverted) {
            case 0:
                // Rows are checked against the cropped height, not the data height.
                if (y < 0 || y >= getHeight()) {
                    throw new IllegalArgumentException(StringFormatter.format(y, "Requested row is outside the image: "));
                }
                int width = getWidth();
                // A caller buffer is reused if it is large enough; otherwise a new one is
                // allocated.
                if (rowBytes == null || rowBytes.length < width) {
                    rowBytes = new byte[width];
                }
                // Row y starts at y * dataWidth, and only its first width bytes are copied.
                System.arraycopy(pixels, y * dataWidth, rowBytes, 0, width);
                return rowBytes;
            default:
                if (y < 0 || y >= getHeight()) {
                    throw new IllegalArgumentException(StringFormatter.format(y, "Requested row is outside the image: "));
                }
                int width2 = getWidth();
                if (rowBytes == null || rowBytes.length < width2) {
                    rowBytes = new byte[width2];
                }
                System.arraycopy(pixels, y * dataWidth, rowBytes, 0, width2);
                return rowBytes;
        }
    }
}

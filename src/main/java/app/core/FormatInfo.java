package app.core;

import com.google.zxing.qrcode.decoder.Version;

/**
 * A QR code's format information (error-correction bits and data mask) and version information,
 * each read from a BCH-coded word that may carry up to 3 wrong bits.
 */
public final class FormatInfo {
    public final int errorCorrectionBits;
    public final int dataMask;

    FormatInfo(int bits) {
        this.errorCorrectionBits = (bits >> 3) & 3;
        this.dataMask = bits & 7;
    }

    // value followed by the remainder of value * x^degree(poly) divided by poly.
    static int bchCode(int value, int poly) {
        int degree = 31 - Integer.numberOfLeadingZeros(poly);
        int rest = value << degree;
        while (31 - Integer.numberOfLeadingZeros(rest) >= degree) {
            rest ^= poly << (31 - Integer.numberOfLeadingZeros(rest) - degree);
        }
        return (value << degree) | rest;
    }

    // The nearest of the 32 format words (masked with 0x5412) to either copy, if within 3 bits.
    public static FormatInfo decode(int first, int second) {
        int best = Integer.MAX_VALUE, bestBits = 0;
        for (int bits = 0; bits < 32; bits++) {
            int code = bchCode(bits, 0x537) ^ 0x5412;
            int diff = Math.min(Integer.bitCount(first ^ code), Integer.bitCount(second ^ code));
            if (diff < best) {
                best = diff;
                bestBits = bits;
            }
        }
        return best <= 3 ? new FormatInfo(bestBits) : null;
    }

    // The version (7 to 40) whose 18-bit word is nearest to bits, if within 3 bits.
    public static Version decodeVersion(int bits) {
        int best = Integer.MAX_VALUE, bestNumber = 0;
        for (int number = 7; number <= 40; number++) {
            int diff = Integer.bitCount(bits ^ bchCode(number, 0x1F25));
            if (diff < best) {
                best = diff;
                bestNumber = number;
            }
        }
        return best <= 3 ? Version.getVersionForNumber(bestNumber) : null;
    }
}

/*
 * Builds a GTIN element string: the "(01)" prefix, a leading '9', four groups of digits read
 * through lr3.y, and a final mod-10 check digit computed over the 13 digits that follow the
 * prefix.
 */
package app.core;

import app.core.f0;
import app.core.lr3;
import app.core.xo;

public abstract class GtinEncoder extends f0 {
    public final void appendGtin(StringBuilder sb, int gtin) {
        sb.append("(01)");
        // Index where the 13 digits begin; the checksum loop reads from here.
        int initialGtinLength = sb.length();
        sb.append('9');

        appendDigitsWithChecksum(sb, gtin, initialGtinLength);
    }

    public final void appendDigitsWithChecksum(StringBuilder sb, int digits, int currentCheckDigits) {
        for (int i = 0; i < 4; i++) {
            // Each group is read at offset i*10 + digits; values below 100 are zero-padded to
            // three digits, for example 7 becomes 007.
            int groupDigits = lr3.y(i * 10 + digits, 10, (xo) ((lr3) V).V);
            if (groupDigits / 100 == 0) {
                sb.append('0');
            }
            if (groupDigits / 10 == 0) {
                sb.append('0');
            }
            sb.append(groupDigits);
        }
        int checkSum = 0;
        for (int digitIndex = 0; digitIndex < 13; digitIndex++) {
            int digit = sb.charAt(digitIndex + currentCheckDigits) - '0';
            // Even positions (0, 2, 4 and so on) are weighted 3 and odd positions 1.
            if ((digitIndex & 0x01) == 0) {
                digit *= 3;
            }
            checkSum += digit;
        }
        // For example, a weighted sum of 87 gives 10 - 7 = 3; a sum of 90 gives 10, which becomes
        // 0.
        checkSum = 10 - (checkSum % 10);
        if (checkSum == 10) {
            checkSum = 0;
        }
        sb.append(checkSum);
    }

	public GtinEncoder(xo supportPointer) {
		super(supportPointer);
	}
}

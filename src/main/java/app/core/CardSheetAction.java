/*
 * Zero-argument callback that calls i() on a CardDetailBottomSheet and returns the shared re3.a
 * value; kind selects a switch branch, but every branch makes the same call, so kind does not
 * change the result.
 */
package app.core;

import com.dalrinia.vpn.ui.home.CardDetailBottomSheet;

import app.core.g21;
import app.core.re3;

public final class CardSheetAction implements g21 {
    public final int kind;
    public final CardDetailBottomSheet sheet;

    public CardSheetAction(CardDetailBottomSheet cardDetailBottomSheet, int i) {
        this.kind = i;
        this.sheet = cardDetailBottomSheet;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
        case 0:
            this.sheet.i();
            break;
        case 1:
            this.sheet.i();
            break;
        default:
            this.sheet.i();
            break;
        }
        return re3.a;
    }
}

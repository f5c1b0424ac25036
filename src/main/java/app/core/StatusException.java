/*
 * Checked exception carrying a Status. Its message joins the status's U and V with ": " and uses
 * an empty string when V is null.
 */
package app.core;

import com.google.android.gms.common.api.Status;

public class StatusException extends Exception {
    public final Status status;

    public StatusException(Status status) {
        super(status.U + ": " + (status.V == null ? "" : status.V));
        this.status = status;
    }
}

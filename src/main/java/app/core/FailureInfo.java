/*
 * Sorts a caught exception into a numeric kind and records the time elapsed since a start point:
 * kind 2 is a CodedException or a wrapped CodedCauseException, kind 1 a wrapped
 * IllegalArgumentException, kind 0 everything else.
 */
package app.core;

import android.os.SystemClock;

import java.net.URL;

public final class FailureInfo {
   public long elapsedMs;
   public int kind;
   public Object target;

   public FailureInfo(int kind, URL target, long elapsedMs) {
      this.kind = kind;
      this.target = target;
      this.elapsedMs = elapsedMs;
   }

   public FailureInfo(long startedAt, Exception error) {
      // startedAt must come from SystemClock.elapsedRealtime; e.g. started at 1000 and now 1450
      // gives 450.
      this.elapsedMs = SystemClock.elapsedRealtime() - startedAt;
      if (error instanceof CodedException) {
         this.kind = 2;
         this.target = error;
      } else if (error instanceof WrappingException) {
         Throwable cause = error.getCause();
         // A wrapper with no cause is classified and stored itself.
         Throwable effective = error;
         if (cause != null) {
            effective = cause;
         }

         this.target = effective;
         if (effective instanceof CodedCauseException) {
            this.kind = 2;
         } else if (effective instanceof IllegalArgumentException) {
            this.kind = 1;
         } else {
            this.kind = 0;
         }
      } else {
         this.kind = 0;
         this.target = error;
      }
   }

   public FailureInfo() {
   }
}

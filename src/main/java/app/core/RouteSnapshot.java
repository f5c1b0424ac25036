/*
 * An immutable value that ties a host and an entry block to a candidate list, a current index, and
 * sets of closed and failed entries. equals and hashCode cover all six fields, so snapshots with
 * equal contents work as equal map keys. toString prints the type as RouteNow and labels the
 * candidate list "all".
 */
package app.core;

import com.dalrinia.vpn.handler.VpnEntriesBlock;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Set;

public final class RouteSnapshot {
   public final Set closed;
   public final String host;
   public final int index;
   public final VpnEntriesBlock block;
   public final List candidates;
   public final Set failed;

   public RouteSnapshot(String host, VpnEntriesBlock block, List candidates, int index, Set closed, Set failed) {
      // Only closed and failed are checked here. hashCode also calls host.hashCode and
      // block.hashCode, so hashing requires both to be non-null.
      Intrinsics.checkNotNullParameter(closed, "closed");
      Intrinsics.checkNotNullParameter(failed, "failed");
      this.host = host;
      this.block = block;
      this.candidates = candidates;
      this.index = index;
      this.closed = closed;
      this.failed = failed;
   }

   @Override
   public final boolean equals(Object other) {
      if(this == other) {
         return true;
      }
      if(!(other instanceof RouteSnapshot)) {
         return false;
      }
      if(!Intrinsics.areEqual(this.host, ((RouteSnapshot)other).host)) {
         return false;
      }
      if(!Intrinsics.areEqual(this.block, ((RouteSnapshot)other).block)) {
         return false;
      }
      if(!Intrinsics.areEqual(this.candidates, ((RouteSnapshot)other).candidates)) {
         return false;
      }
      if(this.index != ((RouteSnapshot)other).index) {
         return false;
      }
      if(!Intrinsics.areEqual(this.closed, ((RouteSnapshot)other).closed)) {
         return false;
      }
      return Intrinsics.areEqual(this.failed, ((RouteSnapshot)other).failed);
   }

   @Override
   public final int hashCode() {
      // A 31-multiplier chain over host, block, candidates (through combineHash), index, closed
      // and failed, in the same field order that equals compares.
      return this.failed.hashCode() + (this.closed.hashCode() + (StringFormatter.combineHash(this.candidates, (this.block.hashCode() + this.host.hashCode() * 0x1F) * 0x1F, 0x1F) + this.index) * 0x1F) * 0x1F;
   }

   @Override
   public final String toString() {
      return "RouteNow(host=" + this.host + ", block=" + this.block + ", all=" + this.candidates + ", index=" + this.index + ", closed=" + this.closed + ", failed=" + this.failed + ')';
   }
}

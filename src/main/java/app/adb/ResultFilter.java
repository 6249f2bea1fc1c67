/*
 * Tests one item against a condition chosen by mode, so one class serves several stream filters
 * over package statuses, filter states, change results and strings; each item must be of the type
 * its mode casts to.
 */
package app.adb;

import app.devicestore.DeviceStore;
import dev.tvdebloater.adbprobe.MainActivity;

import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

public final class ResultFilter implements Predicate {
   public final int mode;

   public ResultFilter(int mode) {
      this.mode = mode;
   }

   @Override
   public final boolean test(Object item) {
      switch(this.mode) {
      case 0: {
         PackageStatus options = (PackageStatus)item;
         DeviceStore appComponent = MainActivity.appComponent;
         return options.installed;
      }
      case 1:
         return ((PackageStatus)item).packageName.equals("com.tcl.versionUpdateApp");
      case 2:
         return Objects.nonNull((String)item);
      case 3:
         return !((String)item).isEmpty();
      case 4: {
         String value = (String)item;
         int flags = PackageDebloater.UNSET_FLAGS;
         // Mode 4 never passes.
         return false;
      }
      case 5: {
         FilterState state = (FilterState)item;
         // An enabled state passes when it is hidden, and a disabled one when it is locked.
         return state.enabled ? state.hidden : state.locked;
      }
      case 6: {
         ChangeResult details = (ChangeResult)item;
         // Modes 6, 7 and 8 sort change results by their result text into finished, unfinished and
         // protected-skip groups.
         return Set.of("removed_result", "disabled_result", "restored").contains(details.result);
      }
      case 7: {
         ChangeResult details = (ChangeResult)item;
         return Set.of("failed", "cancelled", "pending").contains(details.result);
      }
      case 8:
         return ((ChangeResult)item).result.equals("protected_skip");
      default:
         // Any other mode passes strings that read tv once leading and trailing whitespace is
         // trimmed.
         return ((String)item).trim().equals("tv");
      }
   }
}

package app.adb;

import dev.tvdebloater.adbprobe.MainActivity;

import java.util.HashSet;
import java.util.function.Predicate;

public final class PackageFilter implements Predicate {
  public MainActivity activity;
  public final int kind;

  public PackageFilter(int kind) {
    this.kind = kind;
  }

  @Override
  public final boolean test(Object o) {
    MainActivity activity = this.activity;
    // Kind 0 checks a package name against the known set. Other kinds accept options only when
    // installed, matching the filter, not critical and not already queued.
    return switch (kind) {
      case 0 ->
          ((HashSet) activity.catalog.knownPackages).contains((String) o);
      default -> {
        PackageStatus options = (PackageStatus) o;
        yield options.installed
            && activity.matchesFilter(options)
            && !options.critical
            && !activity.isQueued(options);
      }
    };
  }
}

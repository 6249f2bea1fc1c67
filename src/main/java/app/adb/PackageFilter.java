package app.adb;

import dev.tvdebloater.adbprobe.MainActivity;

import java.util.HashSet;
import java.util.function.Predicate;

public final class PackageFilter implements Predicate {
  public MainActivity activity;
  public final int kind_;

  public PackageFilter(int kind) {
    this.kind_ = kind;
  }

  @Override
  public final boolean test(Object o) {
    MainActivity activity = this.activity;
    // Kind 0 checks a package name against the known set. Other kinds accept options only when
    // installed, matching the filter, not critical and not already queued.
    return switch (kind_) {
      case 0 ->
          ((HashSet) activity.catalog.knownPackages).contains((String) o);
      default -> {
        RemovalOptions options = (RemovalOptions) o;
        yield options.selected
            && activity.matchesFilter(options)
            && !options.critical
            && !activity.isQueued(options);
      }
    };
  }
}

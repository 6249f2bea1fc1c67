package app.adb;

import dev.tvdebloater.adbprobe.MainActivity;

import java.util.function.Predicate;

public final class VisibilityFilter implements Predicate {
    public MainActivity activity;
    public int filterFlags;

    @Override
    public boolean test(Object item) {
        PackageStatus option = (PackageStatus) item;
        // An item is kept only if it passes both the general filter and filterFlags. Items must be
        // PackageStatus.
        return activity.matchesFilter(option) && activity.matchesFilterFlags(option, filterFlags);
    }
}

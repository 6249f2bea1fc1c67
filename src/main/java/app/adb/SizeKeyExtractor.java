package app.adb;

import java.util.function.ToIntFunction;

public final class SizeKeyExtractor implements ToIntFunction {
    @Override
    public int applyAsInt(Object service) {
        // Items must be DiscoveredService; the int comes from PackageActions.serviceTypeOf.
        return PackageActions.serviceTypeOf(((DiscoveredService) service).serviceType);
    }
}

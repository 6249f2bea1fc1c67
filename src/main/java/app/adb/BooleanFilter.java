/*
 * Predicate over package-name strings whose rule is fixed by mode at construction. The mutable
 * skipTitleRead flag widens or inverts which name is excluded.
 */
package app.adb;

import java.util.function.Predicate;

public final class BooleanFilter implements Predicate {
        public final int mode;
        public boolean skipTitleRead;

        public BooleanFilter(int mode) {
            this.mode = mode;
        }

        @Override
        public final boolean test(Object obj) {
            String packageName = (String) obj;
            switch (mode) {
                case 0:
                    // In mode 0, every name passes except com.nvidia.nvgamecast, and that name
                    // passes too once the flag is set.
                    return !packageName.equals("com.nvidia.nvgamecast") || skipTitleRead;
                default:
                    // In any other mode, the flag inverts the test. When it is set, only
                    // com.tcl.ttvs passes; when it is clear, everything except com.tcl.ttvs
                    // passes.
                    return skipTitleRead ? packageName.equals("com.tcl.ttvs") : !packageName.equals("com.tcl.ttvs");
            }
        }
    }

/*
 * Copies the RuleKey second argument with its last flag set true, ignoring the first argument.
 */
package app.adb;

import java.util.function.BiFunction;

public final class ResultCopier implements BiFunction {
        @Override
        public final Object apply(Object value, Object argument) {
            RuleKey cache = (RuleKey) argument;
            return new RuleKey(cache.kind(), cache.label(), cache.target(), cache.payload(), true);
        }

}

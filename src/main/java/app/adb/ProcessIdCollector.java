package app.adb;

import java.util.Set;
import java.util.function.Predicate;

/**
 * Kind 1 (the only one built, by the RAM job) keeps a process row whose key
 * (ProcessParser.processKey: user, pid and command line) is not in keys: a process that has ended
 * since keys were read.
 */
public final class ProcessIdCollector implements Predicate {
    public final int kind;
    public Set keys;

    public ProcessIdCollector(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(Object process) {
        return !keys.contains(ProcessParser.processKey((ProcessRow) process));
    }
}

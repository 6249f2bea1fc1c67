/*
 * Gives six public connection fields value semantics. equals compares every field, hashCode folds
 * in the same fields, and toString prints them in declaration order.
 */
package app.adb;

import app.text.TextFormatter;

import java.util.Objects;

/**
 * A copy of a TV's connection settings (DeviceActionController.snapshotOf), compared to tell
 * whether the TV changed. Equality covers all six fields.
 */
public final class DeviceSnapshot extends TextFormatter {
    public String id;
    public String host;
    public int port;
    public boolean useTls;
    public int userId;
    public String identity;

    @Override
    public boolean equals(Object other) {
        // An object of any other type, or null, fails the instanceof test and is unequal.
        if (other instanceof DeviceSnapshot) {
            DeviceSnapshot state = (DeviceSnapshot) other;
            return this.useTls == state.useTls
                    && this.port == state.port
                    && this.userId == state.userId
                    && Objects.equals(this.id, state.id)
                    && Objects.equals(this.host, state.host)
                    && Objects.equals(this.identity, state.identity);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The primitives are combined first with the multiply-by-31 pattern, then id and host go
        // through mixHash. identity is added last, and Objects.hashCode gives 0 for it when null.
        // Equal snapshots therefore get equal hashes.
        int hash = TextFormatter.mixHash(
                TextFormatter.mixHash(
                        ((Boolean.hashCode(this.useTls) * 31 + this.port) * 31 + this.userId) * 31,
                        31,
                        this.id),
                31,
                this.host);
        return Objects.hashCode(this.identity) + hash;
    }

    @Override
    public String toString() {
        Object[] values = new Object[] {
                this.id, this.host, this.port, this.useTls, this.userId, this.identity
        };
        String[] names;
        // The names come from splitting the literal on semicolons and are paired with the values
        // by index. The literal must list exactly as many entries as the values array holds (six),
        // or the loop overruns or drops values.
        if ("a;b;c;d;e;f".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d;e;f".split(";");
        }
        StringBuilder builder = new StringBuilder();
        TextFormatter.appendClassName(DeviceSnapshot.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            // No separator is added after the last pair, so the text closes with that pair
            // followed by "]".
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}

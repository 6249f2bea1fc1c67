/*
 * Immutable value holding one package name and four flags, all set once through the constructor.
 * equals, hashCode and toString read the same five fields, so two instances with the same name and
 * flags are interchangeable as map keys or set members.
 */
package app.adb;

import app.text.TextFormatter;

import java.util.Objects;

/**
 * One package's state on the TV: installed, disabled, system app, critical. Equality and hash
 * cover all five fields.
 */
public final class PackageStatus extends TextFormatter {
    public final String packageName;
    public final boolean installed;
    public final boolean disabled;
    public final boolean systemApp;
    public final boolean critical;

    public PackageStatus(String packageName, boolean installed, boolean disabled, boolean systemApp, boolean critical) {
        this.packageName = packageName;
        this.installed = installed;
        this.disabled = disabled;
        this.systemApp = systemApp;
        this.critical = critical;
    }

    @Override
    public final boolean equals(Object object) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(object instanceof PackageStatus)) {
            return false;
        }
        PackageStatus other = (PackageStatus) object;
        // Objects.equals treats two null names as equal instead of throwing.
        return this.installed == other.installed && this.disabled == other.disabled && this.systemApp == other.systemApp && this.critical == other.critical && Objects.equals(this.packageName, other.packageName);
    }

    @Override
    public final int hashCode() {
        // Folds each flag and then the name with multiplier 31; Boolean.hashCode gives 1231 for
        // true and 1237 for false, and a null name adds 0 through Objects.hashCode.
        int hash = Boolean.hashCode(this.installed);
        hash = hash * 31 + Boolean.hashCode(this.disabled);
        hash = hash * 31 + Boolean.hashCode(this.systemApp);
        hash = hash * 31 + Boolean.hashCode(this.critical);
        return hash * 31 + Objects.hashCode(this.packageName);
    }

    @Override
    public final String toString() {
        Boolean installed = this.installed;
        Boolean disabled = this.disabled;
        Boolean systemApp = this.systemApp;
        Boolean critical = this.critical;
        Object[] values = new Object[]{this.packageName, installed, disabled, systemApp, critical};
        // Field labels come from this fixed text split on semicolons, giving five names that line
        // up by index with values.
        String[] names = "a;b;c;d;e".length() == 0 ? new String[0] : "a;b;c;d;e".split(";");
        StringBuilder result = new StringBuilder();
        appendClassName(PackageStatus.class, result, "[");
        for (int index = 0; index < names.length; index++) {
            result.append(names[index]);
            result.append("=");
            result.append(values[index]);
            // The separator goes only between entries, so the output reads a=name, b=true and so
            // on up to e, closed by a bracket.
            if (index != names.length - 1) {
                result.append(", ");
            }
        }
        return result.append("]").toString();
    }
}

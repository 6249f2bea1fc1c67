package app.adb;

import app.text.TextFormatter;

import java.util.Objects;

/**
 * Value holder for one package's removal flags. Equality and hash cover all five fields.
 */
public final class RemovalOptions extends TextFormatter {
    public final String packageName;
    public final boolean selected;
    public final boolean recommended;
    public final boolean systemApp;
    public final boolean critical;

    public RemovalOptions(String packageName, boolean selected, boolean recommended, boolean systemApp, boolean critical) {
        this.packageName = packageName;
        this.selected = selected;
        this.recommended = recommended;
        this.systemApp = systemApp;
        this.critical = critical;
    }

    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof RemovalOptions)) {
            return false;
        }
        RemovalOptions other = (RemovalOptions) object;
        return this.selected == other.selected && this.recommended == other.recommended && this.systemApp == other.systemApp && this.critical == other.critical && Objects.equals(this.packageName, other.packageName);
    }

    /**
     * Uses the same fields as equals, so equal options always hash alike.
     */
    @Override
    public final int hashCode() {
        int hash = Boolean.hashCode(this.selected);
        hash = hash * 31 + Boolean.hashCode(this.recommended);
        hash = hash * 31 + Boolean.hashCode(this.systemApp);
        hash = hash * 31 + Boolean.hashCode(this.critical);
        return hash * 31 + Objects.hashCode(this.packageName);
    }

    @Override
    public final String toString() {
        Boolean selected = this.selected;
        Boolean recommended = this.recommended;
        Boolean systemApp = this.systemApp;
        Boolean critical = this.critical;
        Object[] values = new Object[]{this.packageName, selected, recommended, systemApp, critical};
        // Labels pair with values by index, so a new field needs an entry in both. The text reads
        // like "a=pkg, b=true, ..." inside the brackets.
        String[] names = "a;b;c;d;e".length() == 0 ? new String[0] : "a;b;c;d;e".split(";");
        StringBuilder result = new StringBuilder();
        appendClassName(RemovalOptions.class, result, "[");
        for (int index = 0; index < names.length; index++) {
            result.append(names[index]);
            result.append("=");
            result.append(values[index]);
            if (index != names.length - 1) {
                result.append(", ");
            }
        }
        return result.append("]").toString();
    }
}

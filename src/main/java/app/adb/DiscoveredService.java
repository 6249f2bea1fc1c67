/*
 * Holds one resolved network service: its name, host address, port and service type. equals and
 * hashCode cover all four fields, and toString pairs the values with names by index.
 * NsdResolveListener fills one of these for each successful resolve before the activity's list is
 * deduplicated.
 */
package app.adb;

import app.text.TextFormatter;

import java.util.Objects;

public final class DiscoveredService extends TextFormatter {
    public String serviceName;
    public String hostAddress;
    public int port;
    public String serviceType;

    @Override
    public boolean equals(Object other) {
        if (other instanceof DiscoveredService) {
            DiscoveredService service = (DiscoveredService) other;
            // Objects.equals treats two nulls as equal, so services with a missing name or type
            // can still compare equal.
            return this.port == service.port
                    && Objects.equals(this.serviceName, service.serviceName)
                    && Objects.equals(this.hostAddress, service.hostAddress)
                    && Objects.equals(this.serviceType, service.serviceType);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Covers the same four fields as equals. serviceType is added last through
        // Objects.hashCode, which yields 0 when it is null.
        int hash = TextFormatter.mixHash(
                TextFormatter.mixHash(this.port * 31, 31, this.serviceName),
                31,
                this.hostAddress);
        return Objects.hashCode(this.serviceType) + hash;
    }

    @Override
    public String toString() {
        Object[] values = new Object[] {
                this.serviceName, this.hostAddress, this.port, this.serviceType
        };
        String[] names;
        // The four split entries must stay in step with the four values, or the loop indexes past
        // the array or skips values.
        if ("a;b;c;d".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d".split(";");
        }
        StringBuilder builder = new StringBuilder();
        TextFormatter.appendClassName(DiscoveredService.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}

/*
 * Pairs a private key with its X.509 certificate as one value. Equality, hashing and the text form
 * are computed from both fields.
 */
package app.adb;

import app.text.TextFormatter;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Objects;

public final class SigningCredentials extends TextFormatter {
        public PrivateKey privateKey;
        public X509Certificate certificate;

        @Override
        public final boolean equals(Object o) {
            if (o instanceof SigningCredentials) {
                SigningCredentials other = (SigningCredentials) o;
                // Objects.equals makes the comparison null-safe, so two instances with both fields
                // null are equal.
                if (Objects.equals(privateKey, other.privateKey) && Objects.equals(certificate, other.certificate)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public final int hashCode() {
            // The hash is 31 times the key's hash plus the certificate's hash, and a null field
            // contributes 0.
            int h = Objects.hashCode(privateKey) * 31;
            return Objects.hashCode(certificate) + h;
        }

        @Override
        public final String toString() {
            Object[] values = {privateKey, certificate};
            // Two names give two pairs, producing text like a=key, b=cert inside brackets. Each
            // value appears through its own toString.
            String[] names = "a;b".length() == 0 ? new String[0] : "a;b".split(";");
            StringBuilder builder = new StringBuilder();
            TextFormatter.appendClassName(SigningCredentials.class, builder, "[");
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

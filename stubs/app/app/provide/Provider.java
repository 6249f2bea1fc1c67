package app.provide;

/** Stands in for a provider of one value (Kotlin's Lazy as TaskHolder reads it). */
public interface Provider {
    Object get();
}

package app.io;

/**
 * Stands in for Kotlin's Function0 as the initializer of a lazy value (AppHelpers.createState):
 * produce is called once, on the first get.
 */
public interface Source {
    Object produce();
}

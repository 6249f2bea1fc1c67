/*
 * Stand-in for Kotlin's class reference, as ProcessParser.toWrapperClass reads its Java class. No
 * registry serves it under this name.
 */
package reflect;

public class TypeHolder {
    public Class<?> javaClass;
}

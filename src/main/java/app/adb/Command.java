/*
 * Lists the seven operations that can be applied to an installed package.
 */
package app.adb;

public enum Command {
    DISABLE,
    ENABLE,
    UNINSTALL,
    RESTORE,
    STOP,
    CLEAR_DATA,
    LAUNCH,
}

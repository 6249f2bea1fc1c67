package app.adb;

/** One row of the TV's process list: pid, user, name, command line and OOM score. */
public record ProcessRow(int pid, int userId, String name, String commandLine, int oomScore) {}

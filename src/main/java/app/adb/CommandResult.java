package app.adb;

/** Result of one shell command: its exit code, stdout and stderr (stderr is "" on legacy shell, which has no separate stream). */
public record CommandResult(int exitCode, String stdout, String stderr) {}

/*
 * A Function that maps a remote key to a StringTriple of key, action name and value. Kinds 0 and 1
 * take the command name and id from the AppProfile in source. Any other kind uses the literal
 * "DISABLE", with source itself as the third value.
 */
package app.adb;

import java.util.function.Function;

public final class EventMapper implements Function {
  public Object source;
  public final int kind;

  public EventMapper(int kind) {
    this.kind = kind;
  }

  @Override
  public final Object apply(Object o) {
    return switch (kind) {
      case 0 -> {
          AppProfile debloatAction = (AppProfile) source;
          String remoteKey = (String) o;
          yield new StringTriple(remoteKey, debloatAction.command.name(), debloatAction.id);
      }
      case 1 -> {
          AppProfile debloatAction = (AppProfile) source;
          String remoteKey = (String) o;
          yield new StringTriple(remoteKey, debloatAction.command.name(), debloatAction.id);
      }
      default -> {
          String fieldValue = (String) source;
          String remoteKey = (String) o;
          yield new StringTriple(remoteKey, "DISABLE", fieldValue);
      }
    };
  }
}

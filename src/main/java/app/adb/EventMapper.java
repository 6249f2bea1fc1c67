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
    // Each kind pairs the given remote key with an action type and value. The default kind always
    // uses DISABLE with the stored string.
    return switch (kind) {
      case 0 -> {
          DebloatAction debloatAction = (DebloatAction) source;
          String remoteKey = (String) o;
          yield new StringTriple(remoteKey, debloatAction.type.name(), debloatAction.value);
      }
      case 1 -> {
          DebloatAction debloatAction = (DebloatAction) source;
          String remoteKey = (String) o;
          yield new StringTriple(remoteKey, debloatAction.type.name(), debloatAction.value);
      }
      default -> {
          String fieldValue = (String) source;
          String remoteKey = (String) o;
          yield new StringTriple(remoteKey, "DISABLE", fieldValue);
      }
    };
  }
}

/*
 * Stand-in for Google datatransport's cursor function (app.db.CursorMapper), which no registry
 * serves under this name. Own code from its implementer, TaskHandler.apply(Cursor).
 */
package app.db;

public interface CursorMapper {
    Object apply(Object input);
}

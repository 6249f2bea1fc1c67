/*
 * Stand-in for Google datatransport's event metadata entry (app.store.Row), which no registry
 * serves under this name. Own code from its callers, TaskHandler.apply(Cursor) and EventDbTask.
 */
package app.store;

public class Row {
    public String name;
    public String value;
}

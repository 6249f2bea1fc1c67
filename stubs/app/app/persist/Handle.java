/*
 * Stand-in for Google datatransport's database function (app.persist.Handle), which no registry
 * serves under this name. Own code from its implementer, ThrowHelper.apply(SQLiteDatabase).
 */
package app.persist;

public interface Handle {
    Object apply(Object input);
}

/*
 * Stand-in for the state of BouncyCastle's X.500 name builder, as ProcessParser.parseAttribute reads
 * it. No registry serves it under this name.
 */
package parsing;

public class ParseContext {
    /** The textutil.SchemaRegistry that names attribute types. */
    public Object schema;
    /** The java.util.Vector of dn.RdnEntry that each parsed attribute is added to. */
    public Object attributes;
}

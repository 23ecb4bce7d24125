// Stand-in for javax.microedition.pim.PIMList (JSR-75, PIM package): an open list of the phone's
// address book. Only the members the program calls.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    /** The list's items, in the order the address book holds them. */
    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    void close() throws PIMException;
}

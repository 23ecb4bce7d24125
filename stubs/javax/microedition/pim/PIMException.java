// Stand-in for javax.microedition.pim.PIMException (JSR-75, PIM package): the failure of an
// address book operation.
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String detail) {
        super(detail);
    }
}

// Stand-in for javax.microedition.pim.ContactList (JSR-75, PIM package): the phone's address
// book opened as a list of Contact items. Only the members the program calls (see PIMList).
package javax.microedition.pim;

public interface ContactList extends PIMList {
}

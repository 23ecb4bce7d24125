// Stand-in for javax.microedition.pim.Contact (JSR-75, PIM package): one entry of the phone's
// address book. Only the members and field ids the program uses; the ids are those of JSR-75.
package javax.microedition.pim;

public interface Contact {
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int TEL = 115;

    /** How many values the field holds (0 when it holds none). */
    int countValues(int field);

    /** Value index of a string field; IndexOutOfBoundsException past countValues(field). */
    String getString(int field, int index);

    /** Value index of a string array field (NAME); IndexOutOfBoundsException past its count. */
    String[] getStringArray(int field, int index);
}

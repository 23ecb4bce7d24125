// Stand-in for javax.microedition.pim.PIM (JSR-75, PIM package): the phone's address book. Only
// the members the program calls. The book is read, when a list is opened, from the UTF-8 text file
// that the system property pim.contacts.file names; one contact a line,
//     name;phone[;phone...]
// where the name's words are the family name, the given name and the other names, in that order.
// Empty lines and lines starting with # are skipped. Without the property or the file the book is
// empty. The real API also needs the property microedition.pim.version set (the program checks it).
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public class PIM {
    public static final int CONTACT_LIST = 1;

    public static final int READ_ONLY = 1;

    /** The system property that names the address book file. */
    public static final String FILE_PROPERTY = "pim.contacts.file";

    private static PIM instance;

    private PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new PIM();
        }
        return instance;
    }

    /**
     * The mode argument is ignored here, so any mode opens the list. JSR-75's openPIMList throws
     * IllegalArgumentException for a mode other than READ_ONLY, WRITE_ONLY or READ_WRITE.
     */
    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType != CONTACT_LIST) {
            throw new PIMException("list type not supported: " + pimListType);
        }
        return new FileContactList(read(System.getProperty(FILE_PROPERTY)));
    }

    private static Vector read(String path) throws PIMException {
        Vector contacts = new Vector();
        if (path == null || path.length() == 0) {
            return contacts;
        }
        java.io.File file = new java.io.File(path);
        if (!file.exists()) {
            return contacts;
        }
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                String[] parts = line.split(";");
                Vector phones = new Vector();
                for (int i = 1; i < parts.length; i++) {
                    if (parts[i].trim().length() > 0) {
                        phones.addElement(parts[i].trim());
                    }
                }
                contacts.addElement(new FileContact(parts[0].trim(), phones));
            }
        } catch (IOException e) {
            throw new PIMException("cannot read " + path + ": " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return contacts;
    }

    private static final class FileContactList implements ContactList {
        private final Vector contacts;
        private boolean closed;

        FileContactList(Vector contacts) {
            this.contacts = contacts;
        }

        public Enumeration items() throws PIMException {
            if (closed) {
                throw new PIMException("list closed");
            }
            return contacts.elements();
        }

        public boolean isSupportedField(int field) {
            return field == Contact.NAME || field == Contact.FORMATTED_NAME || field == Contact.TEL;
        }

        public void close() throws PIMException {
            if (closed) {
                throw new PIMException("list already closed");
            }
            closed = true;
        }
    }

    private static final class FileContact implements Contact {
        private final String name;
        private final String[] nameParts;
        private final Vector phones;

        FileContact(String name, Vector phones) {
            this.name = name;
            this.phones = phones;
            nameParts = new String[5];
            String[] words = name.length() == 0 ? new String[0] : name.split("\\s+", 3);
            for (int i = 0; i < words.length; i++) {
                nameParts[i] = words[i];
            }
        }

        public int countValues(int field) {
            switch (field) {
            case TEL:
                return phones.size();
            case NAME:
            case FORMATTED_NAME:
                return name.length() == 0 ? 0 : 1;
            default:
                return 0;
            }
        }

        public String getString(int field, int index) {
            check(field, index);
            if (field == TEL) {
                return (String) phones.elementAt(index);
            }
            if (field == FORMATTED_NAME) {
                return name;
            }
            throw new IllegalArgumentException("not a string field: " + field);
        }

        public String[] getStringArray(int field, int index) {
            check(field, index);
            if (field != NAME) {
                throw new IllegalArgumentException("not a string array field: " + field);
            }
            String[] copy = new String[nameParts.length];
            System.arraycopy(nameParts, 0, copy, 0, copy.length);
            return copy;
        }

        private void check(int field, int index) {
            if (index < 0 || index >= countValues(field)) {
                throw new IndexOutOfBoundsException("field " + field + " index " + index);
            }
        }
    }
}

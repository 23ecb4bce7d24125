/*
 * Reads contacts read-only through the PIM API into a name-to-numbers multimap and lets a caller
 * pick one contact and one number. One instance is created on demand; the static state, list and
 * enumeration are shared, and release() resets them. probe() moves state from UNKNOWN to OK or
 * FAILED, and back to UNKNOWN on a SecurityException so a later instance retries. select() must
 * come before getPhones() and getSelectedValue().
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

public final class Preferences {

  /**
   * loadContacts clears this; if another thread sets it, loading stops after the current contact.
   */
  public static volatile boolean ready;
  private static Preferences instance = null;

  private StringMultiMap cache = new StringMultiMap();
  private static ContactList contactList;
  private static Enumeration contactEnum;

  private int selectedIndex = -1;
  private int selectedField = -1;

  private static final byte UNKNOWN = 0;
  private static final byte OK = 1;
  private static final byte FAILED = 2;

  private static byte state;

  public Preferences() {
    // The probe result is not checked; if the list never opened, loadContacts fails inside its try
    // and adds nothing.
    Preferences.probe();
    loadContacts();
  }

  public static Preferences getInstance() {
    if (instance == null) {
      instance = new Preferences();
    }
    return instance;
  }

  public static boolean isCreated() {
    return instance != null;
  }

  /**
   * Resetting state to UNKNOWN makes the next getInstance probe again.
   */
  public static void release() {
    if (instance != null) {
      try {
        if (contactList != null) {
          try {
            contactList.close();
          } catch (PIMException e) {
          }
          contactList = null;
        }
        contactEnum = null;
        state = UNKNOWN;
        instance = null;
      } catch (Exception ex) {
      }
    }
  }

  /**
   * True for UNKNOWN as well as OK.
   */
  public static boolean isUsable() {
    return state != FAILED;
  }

  private static boolean probe() {
    // The answer is kept once decided; FAILED is set first, so every early return below leaves it
    // failed.
    if (state != UNKNOWN) return state == OK;
    state = FAILED;

    if (System.getProperty("microedition.pim.version") == null) {
      return false;
    }
    try {
      contactList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
      contactEnum = contactList.items();

      if (!contactEnum.hasMoreElements()) {
        return false;
      }
      state = OK;
      return true;
    } catch (SecurityException ex) {
      state = UNKNOWN;
      return false;
    } catch (PIMException ex) {
      ex.printStackTrace();
      return false;
    } catch (Exception ex) {
      ex.printStackTrace();
      return false;
    }
  }

  /**
   * A cache without key or value arrays counts as having no contacts and marks the shared state
   * failed.
   */
  public final boolean hasContacts() {
    if (cache.keys == null || cache.values == null) {
      state = FAILED;
      return false;
    }
    return true;
  }

  public final String[] getNames() {
    int numNames = cache.keys.length;
    String[] result = new String[numNames];
    System.arraycopy(cache.keys, 0, result, 0, numNames);
    return result;
  }

  public final String[] getPhones() {
    int numPhones = cache.values[selectedIndex].length;
    String[] result = new String[numPhones];
    System.arraycopy(cache.values[selectedIndex], 0, result, 0, numPhones);
    return result;
  }

  /**
   * Returns true and picks the number itself when the contact has exactly one; otherwise
   * selectedField stays -1 and getSelectedValue returns an empty string.
   */
  public final boolean select(int index) {
    selectedIndex = index;
    selectedField = -1;
    if (cache.values[selectedIndex].length == 1) {
      selectedField = 0;
      return true;
    }
    return false;
  }

  public final String getSelectedName() {
    if (selectedIndex != -1) {
      String selected = cache.keys[selectedIndex];
      if (selected == null) selected = "";
      return selected;
    } else
      return "";
  }

  /**
   * Needs both a contact and a number selected; the stored number goes through
   * MiscUtil.filterPhoneNumber.
   */
  public final String getSelectedValue() {
    if (selectedField != -1 && selectedIndex != -1) {
      String selected = MiscUtil.filterPhoneNumber(cache.values[selectedIndex][selectedField]);
      if (selected == null) selected = "";
      return selected;
    } else
      return "";
  }

  public static String defaultValue() {
    return "";
  }

  private void loadContacts() {
    ready = false;

    try {
      // An exhausted enumeration is replaced by a fresh one, so loading starts from the first
      // contact.
      if (!contactEnum.hasMoreElements()) contactEnum = contactList.items();

      while (contactEnum.hasMoreElements()) {
        Contact contact = (Contact) contactEnum.nextElement();
        int numPhones = contact.countValues(Contact.TEL);
        String contactNumber = null;
        // buf is made once per contact, so each of its numbers is stored under the name text
        // gathered up to that number's index.
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < numPhones; i++) {
          try {
            if (contactList.isSupportedField(Contact.NAME)) {
              String[] names = contact.getStringArray(Contact.NAME, i);

              // at most the first three name parts
              int length = 3;
              if (length > names.length) length = names.length;

              for (int index = 0; index < length; index++) {
                if (names[index] != null && !names[index].equals("")) {
                  if (buf.length() > 0) buf.append(" ");
                  buf.append(names[index]);
                }
              }
            }
          } catch (Exception e) {
          }

          try {
            if (contactList.isSupportedField(Contact.TEL)) {
              contactNumber = contact.getString(Contact.TEL, i);
            }
          } catch (Exception e) {
          }

          // Falls back to the formatted name only when no name parts were found.
          if (buf.toString() == null || buf.toString().equals("")) {
            try {
              if (contactList.isSupportedField(Contact.FORMATTED_NAME)) {
                buf.append(contact.getString(Contact.FORMATTED_NAME, i));
              }
            } catch (Exception e) {
            }
          }
          // An entry is stored only when a number was read; its name key may be empty.
          if (contactNumber != null && buf.toString() != null) {
            cache.put(buf.toString(), contactNumber);
          }
        }

        if (ready) break;
      }

    } catch (SecurityException ex) {
      state = UNKNOWN;
    } catch (Exception ex) {
    }
  }
}

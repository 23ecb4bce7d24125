/*
 * Multimap from string keys to lists of string values, kept as parallel arrays. keys[i] owns
 * values[i]. Each put grows the arrays by one element, either a new key with its first value or a
 * new value on an existing key. Duplicates are kept.
 */
package unnamed;

final class StringMultiMap {
    String[] keys;
    String[][] values;

    /**
     * Returns a new array one longer, with str appended; the input array is not modified.
     */
    private static String[] appendString(String str, String[] arr) {
        int i;
        String[] result = new String[(i = arr.length) + 1];
        System.arraycopy(arr, 0, result, 0, i);
        result[i] = str;
        return result;
    }

    final void put(String key, String value) {
        // First insertion creates both arrays with one key and one single-value list.
        if (this.keys == null) {
            this.keys = new String[1];
            this.keys[0] = key;
            this.values = new String[1][];
            this.values[0] = new String[1];
            this.values[0][0] = value;
            return;
        }
        int found = -1;
        // Linear search with equals; a null key or a null stored key would throw here.
        for (int i = 0; i < this.keys.length; ++i) {
            if (!this.keys[i].equals(key)) continue;
            found = i;
            break;
        }
        if (found == -1) {
            this.keys = appendString(key, this.keys);
        }
        String[][] tmp = this.values;
        int idx = found;
        String val = value;
        String[][] result;
        // For a new key, a one-element value list is added at the end, matching the appended key.
        // Otherwise the value goes on that key's list. For example, put("a","1"), put("b","2"),
        // put("a","3") gives keys {a, b} and values {{1, 3}, {2}}.
        if (found == -1) {
            result = new String[tmp.length + 1][];
            System.arraycopy(tmp, 0, result, 0, tmp.length);
            result[tmp.length] = new String[]{val};
        } else {
            result = tmp;
            tmp[idx] = appendString(val, tmp[idx]);
        }
        this.values = result;
    }
}

/*
 * Static helpers that wrap a byte array in an XmlParser and walk its event stream. createParser
 * picks a character set from the encoding value found by detectEncoding. Without one it tries
 * windows-1251 and then UTF-8, and it returns null if setup fails. The find and read methods pull
 * events through readEvent until event 1, each returning on the first event it looks for.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public abstract class
XmlUtils
{
    // Looks for the "encoding" attribute and returns its quoted value in lower case
    private static String
    detectEncoding(byte bytes[])
    {
        try {
            // Leaves room for the 8-byte word at index i; input shorter than 8 bytes skips the
            // loop and yields "unknown".
            int stop = bytes.length - 8;
            StringBuffer encoding = new StringBuffer();
            for(int i = 0; i < stop; i++) {

                if(bytes[i] == 'e' && bytes[i + 1] == 'n' && bytes[i + 2] == 'c' && bytes[i + 3] == 'o' && bytes[i + 4] == 'd' && bytes[i + 5] == 'i' && bytes[i + 6] == 'n' && bytes[i + 7] == 'g') {
                    int q = 0;

                    // Collects the bytes between the first and second quote (double or single)
                    // after the attribute name, e.g. encoding="UTF-8" gives "utf-8".
                    for(int j = i; j < stop; j++) {
                        if(bytes[j] == '"' || bytes[j] == '\'') {
                            q++;
                            j++;
                        }

                        if(q == 2)
                            return encoding.toString().toLowerCase();

                        if(q > 0)
                            encoding.append((char)bytes[j]);
                    }

                }
            }

        }
        catch(Exception ex) { }
        // Reached when no complete quoted value is found, or after any exception.
        return "unknown";
    }

    protected static XmlParser
    createParser(byte data[])
    {
        try {
            XmlParser parser = new XmlParser();
            String encoding = detectEncoding(data);
            InputStreamReader in;
            // With no declaration, windows-1251 is tried first, and UTF-8 only if that charset is
            // unsupported.
            if(encoding.equals("unknown")) {
                try { in = new InputStreamReader(new ByteArrayInputStream(data), "windows-1251");
                }
                catch(UnsupportedEncodingException ex) {
                    in = new InputStreamReader(new ByteArrayInputStream(data), "UTF-8");
                } } else {

                // Declared windows-1251 is first converted to UTF-8 bytes; other declared
                // encodings are read as declared, or as UTF-8 if that charset is missing.
                if(encoding.equals("windows-1251")) {
                    // The result of RmsStorage.decodeBytes is re-encoded as UTF-8, so the reader
                    // below is built for UTF-8.
                    data = RmsStorage.decodeBytes(data).getBytes("UTF-8");
                    encoding = "UTF-8";
                }

                try {
                    in = new InputStreamReader(new ByteArrayInputStream(data), encoding);
                }
                catch(Exception ex) {
                    in = new InputStreamReader(new ByteArrayInputStream(data), "UTF-8");
                }
            }
            parser.setInput(in);
            return parser;
        }
        catch(Exception e) {
            // Any failure, including one in setInput, gives null, so callers must check the result
            // before use.
            return null;
        }
    }

    private static int
    readEvent(XmlParser parser)
    {
        try {
            return parser.next();
        }
        catch(Exception ex) {
            // Any exception from next() becomes -1.
            return -1;
        }
    }

    protected static String
    findTextUntil(String searchText, XmlParser parser)
    {
        for(int evt = readEvent(parser); evt != 1; evt = readEvent(parser)) {
            switch(evt) {
                case 2: // '\002'
                    return parser.name;

                case 3: // '\003'
                    // An event 3 named searchText ends the search with null, and other event 3s
                    // are passed over. With a null searchText, only event 2 or event 1 ends the
                    // loop.
                    if(searchText != null && parser.name.compareTo(searchText) == 0)
                        return null;
      }

        }

        return null;
    }

    protected static String
    findFirstText(XmlParser parser)
    {
        for(int evt = readEvent(parser); evt != 1; evt = readEvent(parser))
            if(evt == 2)
                return parser.name;

        return null;
    }

    protected static String
    readTextAfter(XmlParser parser)
    {
        // Stops at the first event 4, event 3 or event 1. Event 3 yields an empty string and event
        // 1 yields null.
        for(int evt = readEvent(parser); evt != 1; evt = readEvent(parser))
            if(evt == 4) {
                XmlParser p = parser;
                // Text is returned only when the parser's type is at least 4 and is not 6 with
                // entityFound set; otherwise the result is null.
                if(parser.type >= 4 && (p.type != 6 || !p.entityFound))
                    return p.textFrom(0);
                else
                    return null;
            }
            else
            if(evt == 3)
                return "";

        return null;
    }
}

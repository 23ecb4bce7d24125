/*
 * A small pull parser for XML read from a Reader. setInput resets the state and the five
 * predefined entities; each next call then returns an event code and leaves name and attributes
 * readable. All input passes through peekChar, which refills a chunk buffer, turns CR and CRLF
 * into LF and keeps two chars of lookahead, and readChar, which consumes chars and counts lines
 * and columns. Text, names and attribute values share one growing textBuffer, while open elements
 * sit on nameStack so end tags can be matched. Malformed input throws a bare RuntimeException.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

public final class XmlParser {
    /**
     * Four slots per open element: namespace, prefix, name, and the name as written, which end
     * tags are matched against; the element at depth d uses slots 4d to 4d+3.
     */
    private String[] nameStack;
    private int depth;
    private int[] nameFlags = new int[4];
    private Reader input;
    public char[] buffer;
    public int bufferPos;
    public int bufferLength;
    private int lineNumber;
    private int columnNumber;
    /**
     * Names and attribute values are cut out of this buffer and textPos is rolled back, so only
     * event text remains in it.
     */
    private char[] textBuffer = new char[128];
    private int textPos;
    /**
     * Event code from next: 1 end of input, 2 start tag, 3 end tag, 4 text; the other codes are
     * used only inside next.
     */
    public int type;
    /**
     * Stays true while every appended char is at most 32.
     */
    private boolean whitespaceOnly;
    private String namespace;
    private String prefix;
    public String name;
    /**
     * Set by a self-closing tag so that the following next call reports an end tag without reading
     * input.
     */
    private boolean emptyElement;
    public int attributeCount;
    /**
     * Four slots per attribute: namespace (always ""), prefix (null), name and value.
     */
    private String[] attributes;
    private int[] peekBuffer = new int[2];
    private int peekCount;
    /**
     * Remembers a CR so that the LF of a CRLF pair is dropped.
     */
    private boolean lastWasCR;
    public boolean entityFound;
    private Hashtable entities;

    public XmlParser() {
        nameStack = new String[16];
        attributes = new String[16];
        // 8192 chars when at least 262144 bytes are free, otherwise 128.
        buffer = new char[Runtime.getRuntime().freeMemory() >= 262144L ? 8192 : 128];
    }

    /**
     * Returns the same array when it already holds newSize slots, else a copy with 16 spare slots;
     * e.g. 16 slots asked to hold 20 become 36.
     */
    private static String[] grow(String[] array, int newSize) {
        if (array.length >= newSize) {
            return array;
        } else {
            String[] newArray = new String[newSize + 16];
            System.arraycopy(array, 0, newArray, 0, array.length);
            return newArray;
        }
    }

    /**
     * Classifies the upcoming token from two chars of lookahead without consuming anything: end of
     * input gives 1, '&' gives 6, "</" gives 3, "<!" or "<?" gives 999, any other '<' gives 2, and
     * anything else gives 4.
     */
    private final int readTokenType() throws IOException {
        switch (this.peekChar(0)) {
        case -1:
            return 1;
        case 38:
            return 6;
        case 60:
            switch (this.peekChar(1)) {
            case 33:
            case 63:
                return 999;
            case 47:
                return 3;
            default:
                return 2;
            }
        default:
            return 4;
        }
    }

    public final String textFrom(int start) {
        return new String(this.textBuffer, start, this.textPos - start);
    }

    /**
     * When full, the buffer grows by about a third plus four; e.g. 128 chars become 174.
     */
    private final void appendChar(int c) {
        this.whitespaceOnly &= c <= 32;
        if (this.textPos == this.textBuffer.length) {
            char[] target = new char[(this.textPos << 2) / 3 + 4];
            System.arraycopy(this.textBuffer, 0, target, 0, this.textPos);
            this.textBuffer = target;
        }
        textBuffer[textPos++] = (char) c;
    }

    /**
     * Reads a tag's name and attributes. For an element it consumes '<' and ends on '>' or "/>";
     * for the XML declaration (isPI) the caller has already consumed the opening, and it ends on
     * "?>".
     */
    private final void readStartTag(boolean isPI) throws IOException {
        if (!isPI) {
            this.readChar();
        }
        this.name = this.readName();
        this.attributeCount = 0;

        while (true) {
            this.skipWhitespace();
            int c2 = this.peekChar(0);
            if (!isPI && (c2 == 47 || c2 == 62)) {
                if (c2 == 47) {
                    this.emptyElement = true;
                    this.readChar();
                    this.skipWhitespace();
                    this.expect('>');
                } else {
                    this.readChar();
                }

                // push the element onto the open-element stack
                int ns = this.depth++ << 2;
                this.nameStack = grow(this.nameStack, ns + 4);
                this.nameStack[ns + 3] = this.name;
                // depth now counts the new element, so the flags array must reach index depth; the
                // child inherits its parent's entry.
                if (this.depth >= this.nameFlags.length) {
                    int[] newFlags = new int[this.depth + 4];
                    System.arraycopy(nameFlags, 0, newFlags, 0, nameFlags.length);
                    this.nameFlags = newFlags;
                }

                this.nameFlags[this.depth] = this.nameFlags[this.depth - 1];
                this.namespace = "";
                this.nameStack[ns] = namespace;
                this.nameStack[ns + 1] = this.prefix;
                this.nameStack[ns + 2] = this.name;
                return;
            }
            if (isPI && c2 == 63) {
                this.readChar();
                this.expect('>');
                return;
            }

            if (c2 == -1) {
                throw new RuntimeException();
            }

            String attr = this.readName();
            if (attr.length() == 0) {
                throw new RuntimeException();
            }

            // A repeated attribute name adds another entry; getAttributeValueByName scans
            // backwards, so it returns the later one.
            int cnt = (this.attributeCount++) << 2;
            this.attributes = grow(this.attributes, cnt + 4);
            this.attributes[cnt++] = "";
            this.attributes[cnt++] = null;
            this.attributes[cnt++] = attr;
            this.skipWhitespace();
            if (this.peekChar(0) != 61) {
                throw new RuntimeException();
            }

            this.expect('=');
            this.skipWhitespace();
            int c = this.peekChar(0);
            if (c != 39 && c != 34) {
                throw new RuntimeException();
            }

            this.readChar();
            // The value is collected in textBuffer from here and removed again by resetting
            // textPos; readText leaves the closing quote for the readChar below.
            int start = this.textPos;
            this.readText(c);
            this.attributes[cnt] = this.textFrom(start);
            this.textPos = start;
            if (c != 32) {
                this.readChar();
            }
        }
    }

    /**
     * '&' is consumed, then chars up to ';'. "&#x41;" and "&#65;" both append code 65. A named
     * entity not in the table sets entityFound and throws.
     */
    private final void readEntity() throws IOException {
        this.readChar();
        int start = this.textPos;

        while (true) {
            int ch;
            // 59 is ';'. The raw name collected so far is dropped before the replacement is
            // appended, so the replacement takes its place.
            if ((ch = this.readChar()) == 59) {
                String code = this.textFrom(start);

                this.textPos = start;
                if (code.charAt(0) == 35) {
                    this.appendChar(
                            code.charAt(1) == 120 ? Integer.parseInt(code.substring(2), 16) : Integer.parseInt(code.substring(1)));
                    return;
                } else {
                    String result = (String) this.entities.get(code);
                    this.entityFound = result == null;
                    if (this.entityFound) {
                        throw new RuntimeException();
                    }

                    for (int i = 0; i < result.length(); ++i) {
                        this.appendChar(result.charAt(i));
                    }
                    return;
                }
            }
            // Inside the name only letters, digits, '_', '-', '#' and chars from 128 up are
            // allowed; anything else throws.
            if (ch < 128 && (ch < 48 || ch > 57) && (ch < 97 || ch > 122) && (ch < 65 || ch > 90) && ch != 95
                    && ch != 45 && ch != 35) {
                throw new RuntimeException();
            }

            this.appendChar(ch);
        }
    }

    /**
     * Appends chars until the delimiter, which is left unconsumed, or end of input; delimiter 32
     * also stops at any char up to 32 or at '>'. Entities are expanded in place.
     */
    private final void readText(int delimiter) throws IOException {
        int ch = this.peekChar(0);
        int seq = 0;

        while (true) {
            if (ch != -1) {
                if (ch == delimiter) {
                    return;
                }

                if (delimiter == 32 && (ch <= 32 || ch == 62)) {
                    return;
                }

                if (ch == 38) {
                    this.readEntity();
                } else if (ch == 10 && this.type == 2) {
                    this.readChar();
                    this.appendChar(32);
                } else {
                    this.appendChar(this.readChar());
                }

                // seq counts the consecutive ']' chars before this one, so "]]>" in ordinary text
                // throws (e.g. "a]]>" fails at '>'); with delimiter ']' it is allowed.
                if (ch == 62 && seq >= 2 && delimiter != 93) {
                    throw new RuntimeException();
                }

                if (ch == 93) {
                    ++seq;
                } else {
                    seq = 0;
                }

                ch = this.peekChar(0);
                continue;
            }

            return;
        }
    }

    private final void expect(char ch) throws IOException {
        if (this.readChar() != ch) {
            throw new RuntimeException();
        }
    }

    /**
     * Consumes one lookahead char by shifting slot 1 into slot 0; an LF advances the line and sets
     * the column to 1.
     */
    private final int readChar() throws IOException {
        int r;
        if (this.peekCount == 0) {
            r = this.peekChar(0);
        } else {
            r = this.peekBuffer[0];
            this.peekBuffer[0] = this.peekBuffer[1];
        }

        --this.peekCount;
        ++this.columnNumber;
        if (r == 10) {
            ++this.lineNumber;
            this.columnNumber = 1;
        }

        return r;
    }

    /**
     * Fills peekBuffer until it holds pos + 1 chars, so pos can only be 0 or 1. The chunk buffer
     * is refilled from the reader when used up, and -1 is yielded once the reader reports no more.
     */
    private final int peekChar(int pos) throws IOException {
        while (pos >= this.peekCount) {
            int read;
            if (this.buffer.length <= 1) {
                read = this.input.read();
            } else if (this.bufferPos < this.bufferLength) {
                read = this.buffer[this.bufferPos++];
            } else {
                this.bufferLength = this.input.read(this.buffer, 0, this.buffer.length);
                if (this.bufferLength <= 0) {
                    read = -1;
                } else {
                    read = this.buffer[0];
                }

                // Char 0 of the new chunk is returned right away, so the next one comes from index
                // 1.
                this.bufferPos = 1;
            }

            // CR and CRLF are both turned into a single LF
            if (read == 13) {
                this.lastWasCR = true;
                this.peekBuffer[this.peekCount++] = 10;
            } else {
                if (read == 10) {
                    // A dropped LF adds nothing, so the loop reads on to fill the slot.
                    if (!this.lastWasCR) {
                        this.peekBuffer[this.peekCount++] = 10;
                    }
                } else {
                    this.peekBuffer[this.peekCount++] = read;
                }

                this.lastWasCR = false;
            }
        }

        return this.peekBuffer[pos];
    }

    /**
     * The first char must be a letter, '_', ':' or at least 192; later ones may also be digits,
     * '-', '.' or at least 183. The name is cut out and textPos rolled back.
     */
    private final String readName() throws IOException {
        int start = this.textPos;
        int c;
        if ((c = this.peekChar(0)) < 97 || c > 122) {
            if (c < 65 || c > 90) {
                if (c != 95 && c != 58) {
                    if (c < 192) {
                        throw new RuntimeException();
                    }
                }
            }
        }

        do {
            this.appendChar(this.readChar());
        } while ((c = this.peekChar(0)) >= 97 && c <= 122 || c >= 65 && c <= 90 || c >= 48 && c <= 57 || c == 95
                || c == 45 || c == 58 || c == 46 || c >= 183);

        String r = this.textFrom(start);
        this.textPos = start;
        return r;
    }

    /**
     * Stops before the first char above 32 or at end of input; -1 is below 32, hence its own
     * check.
     */
    private final void skipWhitespace() throws IOException {
        int c;
        do {
            if ((c = this.peekChar(0)) > 32 || c == -1) {
                return;
            }
        } while (this.readChar() != -1);
    }

    /**
     * Must be called before next, which throws while input is null; a null reader clears the event
     * state but leaves the buffers and entity table as they were.
     */
    public final void setInput(Reader reader) {
        this.input = reader;
        this.lineNumber = 1;
        this.columnNumber = 0;
        this.type = 0;
        this.name = null;
        this.namespace = null;
        this.emptyElement = false;
        this.attributeCount = -1;
        if (reader != null) {
            this.bufferPos = 0;
            this.bufferLength = 0;
            this.peekCount = 0;
            this.depth = 0;
            this.entities = new Hashtable();
            this.entities.put("amp", "&");
            this.entities.put("apos", "'");
            this.entities.put("gt", ">");
            this.entities.put("lt", "<");
            this.entities.put("quot", "\"");
        }
    }

    public final int getAttributeCount() {
        return this.attributeCount;
    }

    public final String getAttributeName(int index) {
        // For example, index 1 reads slot 6 for the name, and getAttributeValue reads slot 7.
        return this.attributes[(index << 2) + 2];
    }

    public final String getAttributeValue(int index) {
        return this.attributes[(index << 2) + 3];
    }

    public final String getAttributeValueByName(String attrName) {
        // Scans from the last attribute down. Returns null when none matches or when no tag has
        // been read, since a count of -1 gives a start of -8.
        for (int i = (this.attributeCount << 2) - 4; i >= 0; i -= 4) {
            if (this.attributes[i + 2].equals(attrName)) {
                return this.attributes[i + 3];
            }
        }

        return null;
    }

    /**
     * Reads tokens until one can be reported. Start tags, end tags and end of input come back at
     * once. Text, CDATA and entity tokens are merged and returned as type 4 once the following
     * token is not text-like, while whitespace outside elements, comments, processing instructions
     * and DOCTYPE are skipped. textPos is reset only here, so merged pieces share one buffer.
     */
    public final int next() throws IOException {
        this.textPos = 0;
        this.whitespaceOnly = true;
        int minType = 9999;

        while (true) {
            if (this.input == null) {
                throw new RuntimeException();
            }

            // The previous event was an end tag, so its element leaves the stack only now; its
            // name stays readable until this call.
            if (this.type == 3) {
                --this.depth;
            }

            while (true) {
                this.attributeCount = -1;
                // After "<a/>" the start tag was reported; this synthesizes the matching end tag
                // with the same name and reads no input.
                if (this.emptyElement) {
                    this.emptyElement = false;
                    this.type = 3;
                    break;
                }

                this.prefix = null;
                this.name = null;
                this.namespace = null;
                this.type = this.readTokenType();
                switch (this.type) {
                case 1:
                    break;
                case 2:
                    this.readStartTag(false);
                    break;
                case 3:
                    this.readChar();
                    this.readChar();
                    this.name = this.readName();
                    this.skipWhitespace();
                    this.expect('>');
                    // idx points at the innermost open element; closing with no open element, or
                    // with a different name as in "<a></b>", throws.
                    int idx = this.depth - 1 << 2;
                    if (this.depth == 0) {
                        throw new RuntimeException();
                    }

                    if (!this.name.equals(this.nameStack[idx + 3])) {
                        throw new RuntimeException();
                    }

                    this.namespace = this.nameStack[idx];
                    this.prefix = this.nameStack[idx + 1];
                    this.name = this.nameStack[idx + 2];
                    break;
                case 4:
                    this.readText(60);
                    // Whitespace-only text outside any element becomes type 7, which is never
                    // returned by itself.
                    if (this.depth == 0 && this.whitespaceOnly) {
                        this.type = 7;
                    }
                    break;
                case 6:
                    this.readEntity();
                    break;
                case 999: {
                    boolean keepText = false;
                    String targetEnd = "";
                    int prevChar = 0;
                    this.readChar();
                    int next;
                    if ((next = this.readChar()) == 63) {
                        if (this.peekChar(0) == 120 || this.peekChar(0) == 88) {
                            if (this.peekChar(1) == 109 || this.peekChar(1) == 77) {
                                this.readChar();
                                this.readChar();
                                // Only "<?xml" followed by whitespace, with letters in either
                                // case, is the XML declaration; other "<?" forms are processing
                                // instructions.
                                if ((this.peekChar(0) == 108 || this.peekChar(0) == 76) && this.peekChar(1) <= 32) {
                                    // Four chars "<?xm" have been consumed, so the declaration
                                    // must begin the first line.
                                    if (this.lineNumber != 1 || this.columnNumber > 4) {
                                        throw new RuntimeException();
                                    }

                                    this.readStartTag(true);
                                    // Slot 2 is the first attribute's name: version must come
                                    // first, then optional encoding and standalone in that order,
                                    // and nothing else.
                                    if (this.attributeCount <= 0 || !"version".equals(this.attributes[2])) {
                                        throw new RuntimeException();
                                    }

                                    int attrIndex = 1;
                                    if (attrIndex < this.attributeCount && "encoding".equals(this.attributes[2 + (attrIndex << 2)])) {
                                        ++attrIndex;
                                    }

                                    if (attrIndex < this.attributeCount && "standalone".equals(this.attributes[2 + (attrIndex << 2)])) {
                                        ++attrIndex;
                                    }

                                    if (attrIndex != this.attributeCount) {
                                        throw new RuntimeException();
                                    }

                                    this.whitespaceOnly = true;
                                    this.textPos = 0;
                                    // XML declaration consumed: go on with the following token
                                    this.type = 998;
                                    continue;
                                }
                            }
                        }

                        next = 63;
                        this.type = 8;
                    } else {
                        if (next != 33) {
                            throw new RuntimeException();
                        }

                        // "<!-" starts a comment, "<![" a CDATA section, and anything else must
                        // spell DOCTYPE; next holds the char whose pair followed by '>' ends the
                        // section.
                        if (this.peekChar(0) == 45) {
                            this.type = 9;
                            targetEnd = "--";
                            next = 45;
                        } else if (this.peekChar(0) == 91) {
                            this.type = 5;
                            targetEnd = "[CDATA[";
                            next = 93;
                            keepText = true;
                        } else {
                            this.type = 10;
                            targetEnd = "DOCTYPE";
                            next = -1;
                        }
                    }

                    for (int i = 0; i < targetEnd.length(); ++i) {
                        this.expect(targetEnd.charAt(i));
                    }

                    if (this.type == 10) {
                        // skip the DOCTYPE up to its matching '>'
                        int level = 1;
                        // Apostrophes toggle a quoted state in which '<' and '>' are not counted;
                        // e.g. "<!DOCTYPE a [<!ENTITY x 'y'>]>" moves the level 1, 2, 1, 0.
                        int inQuote = 0;

                        doctype: while (true) {
                            int ch;
                            switch (ch = this.readChar()) {
                            case -1:
                                throw new RuntimeException();
                            case 39:
                                inQuote = inQuote == 0 ? 1 : 0;
                                break;
                            case 60:
                                if (inQuote == 0) {
                                    ++level;
                                }
                                break;
                            case 62:
                                if (inQuote == 0 && --level == 0) {
                                    break doctype;
                                }
                                break;
                            default:
                                break;
                            }

                            if (keepText) {
                                this.appendChar(ch);
                            }
                        }
                    } else {
                        while (true) {
                            int ch;
                            if ((ch = this.readChar()) == -1) {
                                throw new RuntimeException();
                            }

                            if (keepText) {
                                this.appendChar(ch);
                            }

                            // For a processing instruction, the loop stops when "?>" is next. For
                            // a comment or CDATA, it stops when ch and the next char equal next
                            // and '>' follows, so ch is the first char of "-->" or "]]>".
                            if ((next == 63 || ch == next) && this.peekChar(0) == next && this.peekChar(1) == 62) {
                                break;
                            }

                            prevChar = ch;
                        }

                        // A comment closed by "--->" throws, since the char before the closing
                        // "-->" is itself '-'.
                        if (next == 45 && prevChar == 45) {
                            throw new RuntimeException();
                        }

                        this.readChar();
                        this.readChar();
                        // Drops the first ']' of "]]>", which was appended; e.g. "<![CDATA[a]]>"
                        // leaves "a".
                        if (keepText && next != 63) {
                            --this.textPos;
                        }
                    }
                    break;
                }
                }

                break;
            }

            if (this.type < minType) {
                minType = this.type;
            }

            // Worked example: in "a&amp;b<", text 'a' is read, then the '&' token (6) and 'b' keep
            // the loop going; at '<' the peek gives 2, so "a&b" is returned as type 4.
            if (minType <= 6 && (minType < 4 || this.readTokenType() < 4)) {
                this.type = minType;
                if (this.type > 4) {
                    this.type = 4;
                }

                return this.type;
            }
        }
    }
}

/*
 * Turns tagged text from a stream or a string into a flat character array, where known tags become
 * control characters from 0xE001 to 0xE005 or a newline, together with an array of color values
 * and an array of image names. Each constructor parses at once: parse pulls one character at a
 * time through readNext and writes with appendChar, putCharAt and pushStyle, and full arrays
 * double in size. Afterwards the input is closed and text and styles are cut to their used
 * lengths, so callers read results straight from the public arrays.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Simple single-pass HTML-like markup parser for UI text rendering.
 * Supports tags like <b>, <u>, <br/>, <color=RRGGBB> and <image=path>.
 * Produces a normalized character buffer, a style metadata buffer and a list of image names.
 */
public final class MarkupReader {

    /**
     * Count of committed characters in text; the characters of a tag being read sit past it until
     * the tag is resolved.
     */
    private int textCount;
    /**
     * Entries used in styles; each 0xE004 left in text has exactly one entry, in the same order.
     */
    private int styleCount;
    private int imageCount;

    public char[] text = new char[100];
    public int[] styles = new int[100];
    public String[] images = new String[20];

    private InputStream input;
    private InputStreamReader reader;
    private int current = 0;
    private String source;
    private int sourcePos;

    /**
     * Nesting depths of open tags; only the outermost open and close emit a marker.
     */
    private int boldDepth = 0;
    private int underlineDepth = 0;
    private int colorDepth = 0;

    /**
     * Uses Cp1251Reader for "cp1251", the named charset otherwise, and the platform default when
     * encoding is null or the reader cannot be created. Input is closed and buffers trimmed even
     * when parsing throws.
     */
    public MarkupReader(InputStream in, String encoding) throws IOException {
        this.input = in;
        try {
            try {
                if ("cp1251".equals(encoding)) {
                    this.reader = new Cp1251Reader(in);
                } else if (encoding != null) {
                    this.reader = new InputStreamReader(in, encoding);
                }
            } catch (Exception e) {
                // fallback below
            }
            if (this.reader == null) {
                this.reader = new InputStreamReader(in);
            }
            parse();
        } finally {
            close();
            trimBuffers();
        }
    }

    public MarkupReader(String raw) throws IOException {
        this.source = raw;
        try {
            parse();
        } finally {
            close();
            trimBuffers();
        }
    }

    /**
     * Swallows every exception, including the NullPointerException from the fields the string
     * constructor never sets.
     */
    private void close() {
        try { reader.close(); } catch (Exception e) { }
        try { input.close(); } catch (Exception e) { }
        reader = null;
        input = null;
        source = null;
    }

    private void parse() throws IOException {
        readNext();
        while (current != -1) {
            char ch = (char) current;
            if (ch == '<') {
                // the tag is written after the current end of the text without advancing it
                int length = 2;
                putCharAt((char)0xE004, textCount);
                // Placeholder entry matching the 0xE004 just written.
                pushStyle(0);
                putCharAt((char) current, textCount + 1);
                // Reads up to the closing '>'; an unclosed tag hits end of input, and the next
                // readNext throws EOFException.
                do {
                    readNext();
                    putCharAt((char) current, textCount + length++);
                } while (current != '>');

                int action = 0xE000;
                // length counts the marker, '<', the tag and '>', so the tag is the length - 3
                // characters starting two past textCount; "<br/>" gives length 6 and tag "br/".
                // Tags of 30 characters or more are never recognized.
                if (length < 30) {
                    String tag = new String(text, textCount + 2, length - 3);

                    if (tag.length() == 1) {
                        // Only the outermost <b> and its close emit 0xE002; nested ones give
                        // 0xE001, which is never written, so <b><b>x</b></b> yields 0xE002, x,
                        // 0xE002.
                        if (tag.equals("b")) {
                            if (boldDepth == 0) {
                                action = 0xE002; // enable bold
                            } else {
                                action = 0xE001; // continue bold
                            }
                            boldDepth++;
                        } else if (tag.equals("u")) {
                            if (underlineDepth == 0) {
                                action = 0xE003; // enable underline
                            } else {
                                action = 0xE001;
                            }
                            underlineDepth++;
                        }
                    } else if (tag.length() == 2) {
                        if (tag.equals("/b")) {
                            if (boldDepth > 0) {
                                boldDepth--;
                                action = (boldDepth == 0) ? 0xE002 : 0xE001;
                            }
                        } else if (tag.equals("/u")) {
                            if (underlineDepth > 0) {
                                underlineDepth--;
                                action = (underlineDepth == 0) ? 0xE003 : 0xE001;
                            }
                        }
                    } else if (tag.length() == 3) {
                        if (tag.equals("br/")) {
                            action = '\n';
                        }
                    } else if (tag.length() == 6) {
                        // styleCount - 1 is the placeholder, so styleCount - 3 skips it and the
                        // entry below it; the value pushed here is moved into the placeholder's
                        // slot further down.
                        if (tag.equals("/color") && colorDepth > 0) {
                            colorDepth--;
                            action = 0xE004; // restore previous color
                            if (colorDepth == 0) {
                                pushStyle(0);
                            } else {
                                pushStyle(styles[styleCount - 3]);
                            }
                        }
                    } else if (tag.length() == 12 && tag.indexOf("color=") == 0) {
                        if (tag.indexOf("color=") == 0) {
                            try {
                                int rgb = Integer.parseInt(tag.substring(6, 12), 16);
                                colorDepth++;
                                pushStyle(rgb);
                                action = 0xE004;
                            } catch (NumberFormatException e) {
                                // ignore invalid color
                            }
                        }
                    } else {
                        if (tag.indexOf("image=") != -1) {
                            // The name is taken from the seventh character onward and interned;
                            // the array doubles when full.
                            String path = tag.substring(6);
                            if (images.length == imageCount) {
                                String[] newImages = new String[2 * imageCount];
                                System.arraycopy(images, 0, newImages, 0, imageCount);
                                images = newImages;
                            }
                            images[imageCount++] = path.intern();
                            action = 0xE005; // image marker
                        }
                    }
                }

                // A recognized tag drops its placeholder: for 0xE004 the pushed color first
                // overwrites the placeholder's slot, leaving one entry for the one marker
                // appended. Other actions append their character, except 0xE001, which appends
                // nothing.
                if (action != 0xE000) {
                    if (action == 0xE004) {
                        styles[styleCount - 2] = styles[styleCount - 1];
                    }
                    styleCount--;
                    if (action != 0xE001) {
                        appendChar((char) action);
                    }
                } else {
                    // Unrecognized tag: the marker, '<', tag and '>' stay in the text with style
                    // 0, followed by another 0xE004 whose entry restores the style below the
                    // placeholder, or 0 when there is none.
                    textCount += length;
                    appendChar((char)0xE004);
                    pushStyle((styleCount == 1) ? 0 : styles[styleCount - 2]);
                }
            } else {
                if (ch == '\t') {
                    ch = ' ';
                }
                appendChar(ch);
            }
            readNext();
        }
    }

    /**
     * Throws EOFException if called again after the end was reached. For stream input the loop
     * skips carriage returns; string input returns each character as it is.
     */
    private void readNext() throws IOException {
        do {
            if (current == -1) {
                throw new EOFException();
            }
            if (source != null) {
                if (sourcePos == source.length()) {
                    current = -1;
                    return;
                }
                current = source.charAt(sourcePos++);
                return;
            } else {
                current = reader.read();
            }
        } while (current == '\r');
    }

    /**
     * Writes at a position past textCount without committing it; the array doubles when index
     * reaches its length, which is enough because indexes rise by one.
     */
    private void putCharAt(char ch, int index) {
        if (text.length == index) {
            char[] newText = new char[2 * text.length];
            System.arraycopy(text, 0, newText, 0, text.length);
            text = newText;
        }
        text[index] = ch;
    }

    private void appendChar(char ch) {
        if (text.length == textCount) {
            char[] newText = new char[2 * text.length];
            System.arraycopy(text, 0, newText, 0, text.length);
            text = newText;
        }
        text[textCount++] = ch;
    }

    private void pushStyle(int style) {
        if (styles.length == styleCount) {
            int[] newStyles = new int[2 * styles.length];
            System.arraycopy(styles, 0, newStyles, 0, styles.length);
            styles = newStyles;
        }
        styles[styleCount++] = style;
    }

    /**
     * Cuts text and styles to their used counts so that their lengths give the counts; images
     * keeps its capacity, with null slots after the last name.
     */
    private void trimBuffers() {
        if (text != null && text.length > textCount) {
            char[] trimmed = new char[textCount];
            System.arraycopy(text, 0, trimmed, 0, textCount);
            text = trimmed;
        }
        if (styles != null && styles.length > styleCount) {
            int[] trimmedStyles = new int[styleCount];
            System.arraycopy(styles, 0, trimmedStyles, 0, styleCount);
            styles = trimmedStyles;
        }
    }
}

/*
 * Checks the pull parser on small inputs, and the XmlUtils reading helpers this class inherits.
 * The next() codes traced here are 2 for a start tag, 3 for an end tag, 4 for text and 1 at the
 * end of input.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import org.junit.Test;

/** The pull parser and the reading helpers that every answer's parser uses. */
public class XmlParserTest extends XmlUtils {

    @Test
    public void eventsNamesAndAttributes() throws Exception {
        XmlParser parser = new XmlParser();
        parser.setInput(new StringReader("<?xml version=\"1.0\"?><!-- c --><a x=\"1\" y='&lt;2'><b/>t&amp;u<![CDATA[<v>]]></a>"));
        assertEquals(2, parser.next());
        assertEquals("a", parser.name);
        assertEquals(2, parser.getAttributeCount());
        assertEquals("y", parser.getAttributeName(1));
        assertEquals("<2", parser.getAttributeValue(1));
        assertEquals("1", parser.getAttributeValueByName("x"));
        // The empty element <b/> gives a start event and then its own end event.
        assertEquals(2, parser.next());
        assertEquals(3, parser.next());
        assertEquals("b", parser.name);
        assertEquals(4, parser.next());
        // The entity, the plain text and the CDATA content all arrive in one text event.
        assertEquals("t&u<v>", parser.textFrom(0));
        assertEquals(3, parser.next());
        assertEquals(1, parser.next());
    }

    @Test(expected = RuntimeException.class)
    public void mismatchedEndTagIsRejected() throws Exception {
        XmlParser parser = new XmlParser();
        parser.setInput(new StringReader("<a><b></a>"));
        while (parser.next() != 1) {
        }
    }

    @Test
    public void helpersWalkTagsAndText() throws Exception {
        // The bytes are encoded as the declaration says, so reading the Cyrillic name back checks
        // that the declared charset is used.
        byte[] data = "<?xml version=\"1.0\" encoding=\"windows-1251\"?><r><name>Кафе</name><e/><x>1</x></r>".getBytes("windows-1251");
        XmlParser parser = createParser(data);
        assertEquals("r", findFirstText(parser));
        assertEquals("name", findTextUntil("r", parser));
        assertEquals("Кафе", readTextAfter(parser));
        // The empty element e reads as an empty string, and once r closes findTextUntil gives
        // null.
        assertEquals("e", findTextUntil("r", parser));
        assertEquals("", readTextAfter(parser));
        assertEquals("x", findTextUntil("r", parser));
        assertEquals("1", readTextAfter(parser));
        assertNull(findTextUntil("r", parser));
    }
}

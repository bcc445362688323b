package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XmlParser - the app's pull parser, a thin wrapper over kXML2's KXmlParser.
 * Events: 0 start of document, 1 end of document, 2 start tag, 3 end tag, 4 text.
 * The public fields are refreshed after every move.
 */
public final class XmlParser {
    private final KXmlParser parser = new KXmlParser();

    public int eventType;
    public int type;
    public String tagName;
    public String name;
    public String text;

    public final void setInput(Reader reader) throws XmlException {
        try {
            parser.setInput(reader);
        } catch (XmlPullParserException ex) {
            throw new XmlException(ex.getMessage(), this, ex);
        }
        refresh();
    }

    public final void parse(Reader reader) throws XmlException {
        setInput(reader);
    }

    public final void parse(InputStream in, String encoding) throws XmlException {
        try {
            parser.setInput(in, encoding);
        } catch (XmlPullParserException ex) {
            throw new XmlException(ex.getMessage(), this, ex);
        }
        refresh();
    }

    public final byte next() throws XmlException, IOException {
        try {
            parser.next();
        } catch (XmlPullParserException ex) {
            throw new XmlException(ex.getMessage(), this, ex);
        }
        refresh();
        return (byte) eventType;
    }

    public final byte nextEvent() throws XmlException, IOException {
        return next();
    }

    public final int nextTag() throws XmlException, IOException {
        try {
            parser.nextTag();
        } catch (XmlPullParserException ex) {
            throw new XmlException(ex.getMessage(), this, ex);
        }
        refresh();
        return eventType;
    }

    public final void skipSubTree() throws XmlException, IOException {
        try {
            parser.skipSubTree();
        } catch (XmlPullParserException ex) {
            throw new XmlException(ex.getMessage(), this, ex);
        }
        refresh();
    }

    public final String getText() {
        return parser.getText();
    }

    public final String readText() {
        return parser.getText();
    }

    public final String getAttributeValue(String namespace, String attributeName) {
        return parser.getAttributeValue(namespace, attributeName);
    }

    public final String getAttribute(String namespace, String attributeName) {
        return parser.getAttributeValue(namespace, attributeName);
    }

    public final String attribute(String namespace, String attributeName) {
        return parser.getAttributeValue(namespace, attributeName);
    }

    public final String getValue(String namespace, String attributeName) {
        return parser.getAttributeValue(namespace, attributeName);
    }

    public final String getPosition() {
        return parser.getPositionDescription();
    }

    private void refresh() throws XmlException {
        try {
            eventType = parser.getEventType();
        } catch (XmlPullParserException ex) {
            throw new XmlException(ex.getMessage(), this, ex);
        }
        type = eventType;
        tagName = parser.getName();
        name = tagName;
        text = tagName;
    }
}

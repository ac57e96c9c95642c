/*
 * Abstract SAX base: subclasses implement the two-argument startElement and endElement, and the
 * saxParse overloads run a cached XMLReader that reports back to this object as both content and
 * error handler. Character data is buffered and handed over with the qualified name at each end
 * tag, then cleared. The reader is built on the first parse from a per-thread factory chosen by
 * isDisallowDocType and kept for later parses of the same instance. Warnings are logged with the
 * recorded source description, while errors and fatal errors are rethrown and end the parse.
 */
package ch.abacus.java.xml;

import ch.abacus.java.StreamUtil;
import ch.abacus.java.StringCache;
import ch.abacus.java.StringUtil;

import java.io.CharArrayWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public abstract class SimpleSaxParser implements ContentHandler, ErrorHandler {

    private static final Logger LOG = Logger.getLogger(SimpleSaxParser.class.getSimpleName());

    /**
     * Created once by getReader and reused, so the factory choice made on the first parse holds
     * for this instance.
     */
    private XMLReader mXMLReader;

    /**
     * Set only while null, so the first parsed source stays recorded unless setXMLLastSourceInfo
     * replaces it.
     */
    private String mXMLLastSourceInfo;

    /**
     * Holds all character data received since the previous end tag.
     */
    private final CharArrayWriter mElementValue = new CharArrayWriter();

    //===========================================================
    //== ContentHandler interface
    //===========================================================
    @Override
    public void characters(char[] ch1, int start, int length) throws SAXException {
        // A parser may split one text node into several calls; appending joins the chunks.
        mElementValue.write(ch1, start, length);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // The qualified name and the collected text pass through StringCache before the subclass
        // receives them.
        endElement(StringCache.intern(qName), StringCache.internValue(mElementValue.toString()));
        // Cleared only after the subclass call, so the text is complete when the subclass reads
        // it.
        mElementValue.reset();
    }

    public abstract void endElement(String elementName, String elementValue) throws SAXException;

    /**
     * The stream opened here is closed in the finally block even when parsing throws; a failure to
     * open the file becomes a SAXException.
     */
    public void saxParse(String filename) throws SAXException {
        if (mXMLLastSourceInfo == null) {
            mXMLLastSourceInfo = filename;
        }
        FileInputStream fis;
        try {
            fis = new FileInputStream(filename);
            try {
                saxParse(fis);
            } finally {
                StreamUtil.close(fis);
            }
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    /**
     * The stream is not closed here; the caller owns it.
     */
    public void saxParse(InputStream xmlStream) throws SAXException {
        final InputSource is = new InputSource(xmlStream);
        saxParse(is);
    }

    public void saxParse(Reader xmlReader) throws SAXException {
        final InputSource is = new InputSource(xmlReader);
        saxParse(is);
    }

    public void saxParse(@Nonnull InputSource is) throws SAXException {
        if (mXMLLastSourceInfo == null) {
            // The description joins the public and system IDs with ":".
            mXMLLastSourceInfo = StringUtil.concat2WithDelimiter(is.getPublicId(), ":", is.getSystemId());
        }
        try {
            XMLReader reader;
            reader = getReader();
            reader.parse(is);
        } catch (ParserConfigurationException | IOException e) {
            // Configuration and I/O failures are wrapped so callers handle only SAXException.
            throw new SAXException(e);
        }
    }

    /**
     * A factory per thread, so threads never share one factory instance; DTD validation is turned
     * off.
     */
    private static final ThreadLocal<SAXParserFactory> SAX_PARSER_FACTORY = ThreadLocal.withInitial(() -> {
        final SAXParserFactory result = XMLUtil.newSAXParserFactory();
        result.setValidating(false);
        return result;
    });

    /**
     * Same as above, but built by XMLUtil's variant that rejects DOCTYPE declarations.
     */
    private static final ThreadLocal<SAXParserFactory> SAX_PARSER_FACTORY_NO_DOCTYPE = ThreadLocal.withInitial(() -> {
        final SAXParserFactory result = XMLUtil.newSAXParserFactoryDisallowDocType();
        result.setValidating(false);
        return result;
    });

    /**
     * Subclasses override this to permit a DOCTYPE; it is consulted only when the reader is first
     * built.
     */
    public boolean isDisallowDocType() {
        return true;
    }

    private XMLReader getReader() throws ParserConfigurationException, SAXException {
        if (mXMLReader != null) {
            return mXMLReader;
        }

        final SAXParserFactory spf;
        if (isDisallowDocType()) {
            spf = SAX_PARSER_FACTORY_NO_DOCTYPE.get();
        } else {
            spf = SAX_PARSER_FACTORY.get();
        }

        final SAXParser sp = spf.newSAXParser();
        mXMLReader = sp.getXMLReader();

        // Registering this object makes the reader call the overrides below for content and
        // errors.
        mXMLReader.setContentHandler(this);
        mXMLReader.setErrorHandler(this);
        return mXMLReader;
    }

    public abstract void startElement(String qName, Attributes attributes) throws SAXException;

    /**
     * The namespace URI and local name are dropped; only the qualified name reaches the subclass.
     */
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes)
            throws SAXException {
        startElement(qName, attributes);
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void skippedEntity(String entity) {
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
    }

    @Override
    public void endPrefixMapping(String prefix) {
    }

    /**
     * Ignorable whitespace is not added to the element text.
     */
    @Override
    public void ignorableWhitespace(char[] ch1, int start, int length) {
    }

    @Override
    public void processingInstruction(String target, String data) {
    }

    @Override
    public void warning(SAXParseException ex) throws SAXException {
        // Logged at INFO with the source description; parsing continues.
        LOG.log(Level.INFO, getXMLLastSourceInfo(), ex);
    }

    @Override
    public void error(SAXParseException ex) throws SAXException {
        // Rethrowing stops the parse at the first recoverable error instead of letting it
        // continue.
        throw ex;
    }

    @Override
    public void fatalError(SAXParseException ex) throws SAXException {
        throw ex;
    }

    public final String getXMLLastSourceInfo() {
        return mXMLLastSourceInfo;
    }

    public void setXMLLastSourceInfo(String XMLLastSourceInfo) {
        this.mXMLLastSourceInfo = XMLLastSourceInfo;
    }

    /**
     * Gives subclasses the live buffer, so they can read or clear the collected text before the
     * end tag.
     */
    protected CharArrayWriter getElementValue() {
        return mElementValue;
    }

}

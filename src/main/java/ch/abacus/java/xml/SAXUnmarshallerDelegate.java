/*
 * Adapts a JAXB Unmarshaller so that byte streams, character streams, files, URLs, input sources
 * and stream or SAX sources are parsed by a namespace-aware SAX XMLReader built from XMLUtil's
 * factory. DOM nodes, StAX readers and every configuration call pass straight through to the
 * wrapped unmarshaller. The factory, parser and reader are created lazily as a chain on first need
 * and cached, so later calls reuse the same reader. Files are first turned into file URLs and then
 * take the URL path. Checked failures while building the parser or the URL are rethrown unchecked
 * through ExceptionUtil.
 */
package ch.abacus.java.xml;

import ch.abacus.java.ExceptionUtil;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.PropertyException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.UnmarshallerHandler;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.attachment.AttachmentUnmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Unmarshaller delegate that feeds files, streams, readers, URLs, input sources and sources
 * to the wrapped Unmarshaller through its own namespace-aware SAX reader created by {@link XMLUtil}.
 */
@Deprecated
public class SAXUnmarshallerDelegate implements Unmarshaller {

    /**
     * Receives every call; this class only decides which input it gets, never how the XML is bound
     * to objects.
     */
    private final Unmarshaller mDelegate;

    /**
     * Cached on first use by getSAXParserFactory; marked transient so it is not serialized with
     * the wrapper.
     */
    private transient SAXParserFactory mSAXParserFactory;

    /**
     * Cached on first use by getSAXParser, which also creates the factory if needed.
     */
    private transient SAXParser mSAXParser;

    /**
     * The one reader wrapped into every SAXSource built here, created on first use by
     * getXMLReader.
     */
    private transient XMLReader mXMLReader;

    private SAXParserFactory getSAXParserFactory() {
        if (mSAXParserFactory == null) {
            SAXParserFactory spf = XMLUtil.newSAXParserFactory();
            // Namespace awareness makes the reader report namespace URIs and local names, which
            // the JAXB unmarshaller uses to match elements to bound classes.
            spf.setNamespaceAware(true);
            mSAXParserFactory = spf;
            return spf;
        } else {
            return mSAXParserFactory;
        }
    }

    /**
     * Builds the parser from the cached factory, so the first call also triggers factory creation.
     */
    private SAXParser getSAXParser() {
        if (mSAXParser == null) {
            SAXParser sp;
            try {
                sp = getSAXParserFactory().newSAXParser();
            } catch (ParserConfigurationException | SAXException e) {
                // Parser construction errors become unchecked because the unmarshal methods that
                // need the parser only declare JAXBException.
                throw ExceptionUtil.toUnchecked(e);
            }
            mSAXParser = sp;
            return sp;
        } else {
            return mSAXParser;
        }
    }

    /**
     * The last link of the lazy chain: the reader comes from the cached parser, which comes from
     * the cached factory.
     */
    private XMLReader getXMLReader() {
        if (mXMLReader == null) {
            XMLReader xr;
            try {
                xr = getSAXParser().getXMLReader();
            } catch (SAXException e) {
                throw ExceptionUtil.toUnchecked(e);
            }
            mXMLReader = xr;
            return xr;
        } else {
            return mXMLReader;
        }
    }

    /**
     * Package-private; the delegate is stored as given without a null check.
     */
    SAXUnmarshallerDelegate(@Nonnull Unmarshaller delegate) {
        mDelegate = delegate;
    }

    @Override
    public Object unmarshal(File f) throws JAXBException {
        Objects.requireNonNull(f);
        try {
            // Builds a file URL path: on Windows "C:\data\a.xml" becomes "C:/data/a.xml", then
            // "/C:/data/a.xml", giving file:/C:/data/a.xml; on Unix "/tmp/a.xml" stays unchanged.
            String path = f.getAbsolutePath();
            if (File.separatorChar != '/') {
                path = path.replace(File.separatorChar, '/');
            }
            if (!path.startsWith("/")) {
                path = '/' + path;
            }
            // Existing directories get a trailing slash so the URL names the directory itself.
            if (!path.endsWith("/") && f.isDirectory()) {
                path = path + '/';
            }
            // The empty host yields a URL of the form file:/path, which is then parsed through the
            // URL overload.
            return unmarshal(new URL("file", "", path));
        } catch (MalformedURLException e) {
            throw ExceptionUtil.toUnchecked(e);
        }
    }

    @Override
    public Object unmarshal(InputStream is) throws JAXBException {
        // The stream is wrapped without a system ID and is not closed here; the caller owns it.
        return mDelegate.unmarshal(new SAXSource(getXMLReader(), new InputSource(is)));
    }

    @Override
    public Object unmarshal(Reader reader) throws JAXBException {
        return mDelegate.unmarshal(new SAXSource(getXMLReader(), new InputSource(reader)));
    }

    @Override
    public Object unmarshal(URL url) throws JAXBException {
        Objects.requireNonNull(url);
        // Only the URL's text is passed as system ID, so the SAX reader opens the connection
        // itself.
        return mDelegate.unmarshal(new SAXSource(getXMLReader(), new InputSource(url.toExternalForm())));
    }

    @Override
    public Object unmarshal(InputSource source) throws JAXBException {
        // The caller's InputSource is passed unchanged, keeping any encoding or system ID it
        // carries.
        return mDelegate.unmarshal(new SAXSource(getXMLReader(), source));
    }

    @Override
    public Object unmarshal(Node node) throws JAXBException {
        // DOM input is already parsed, so it bypasses the SAX reader.
        return mDelegate.unmarshal(node);
    }

    @Override
    public <T> JAXBElement<T> unmarshal(Node node, Class<T> declaredType) throws JAXBException {
        return mDelegate.unmarshal(node, declaredType);
    }

    @Override
    public Object unmarshal(Source source) throws JAXBException {
        // Stream and SAX sources are parsed through the SAX reader; other sources go to the
        // delegate.
        InputSource is = SAXSource.sourceToInputSource(source);
        if (is == null) {
            return mDelegate.unmarshal(source);
        }
        // For a SAXSource, its own XMLReader is replaced by this class's reader; only its input is
        // kept.
        return mDelegate.unmarshal(new SAXSource(getXMLReader(), is));
    }

    @Override
    public <T> JAXBElement<T> unmarshal(Source source, Class<T> declaredType) throws JAXBException {
        // Same rule as the untyped Source overload.
        InputSource is = SAXSource.sourceToInputSource(source);
        if (is == null) {
            return mDelegate.unmarshal(source, declaredType);
        }
        return mDelegate.unmarshal(new SAXSource(getXMLReader(), is), declaredType);
    }

    @Override
    public Object unmarshal(XMLStreamReader reader) throws JAXBException {
        // StAX readers supply events themselves, so no SAX reader is involved.
        return mDelegate.unmarshal(reader);
    }

    @Override
    public <T> JAXBElement<T> unmarshal(XMLStreamReader reader, Class<T> declaredType) throws JAXBException {
        return mDelegate.unmarshal(reader, declaredType);
    }

    @Override
    public Object unmarshal(XMLEventReader reader) throws JAXBException {
        return mDelegate.unmarshal(reader);
    }

    @Override
    public <T> JAXBElement<T> unmarshal(XMLEventReader reader, Class<T> declaredType) throws JAXBException {
        return mDelegate.unmarshal(reader, declaredType);
    }

    @Override
    public UnmarshallerHandler getUnmarshallerHandler() {
        // SAX events pushed into this handler reach the delegate directly and never use this
        // class's reader.
        return mDelegate.getUnmarshallerHandler();
    }

    @Override
    public void setValidating(boolean validating) throws JAXBException {
        // Configuration is forwarded because parsing and binding happen in the delegate; settings
        // made here also apply to input fed through the SAX reader.
        mDelegate.setValidating(validating);
    }

    @Override
    public boolean isValidating() throws JAXBException {
        return mDelegate.isValidating();
    }

    @Override
    public void setEventHandler(ValidationEventHandler handler) throws JAXBException {
        mDelegate.setEventHandler(handler);
    }

    @Override
    public ValidationEventHandler getEventHandler() throws JAXBException {
        return mDelegate.getEventHandler();
    }

    @Override
    public void setProperty(String name, Object value) throws PropertyException {
        mDelegate.setProperty(name, value);
    }

    @Override
    public Object getProperty(String name) throws PropertyException {
        return mDelegate.getProperty(name);
    }

    @Override
    public void setSchema(Schema schema) {
        // A schema set here validates input from every overload, since all of them end in the
        // delegate.
        mDelegate.setSchema(schema);
    }

    @Override
    public Schema getSchema() {
        return mDelegate.getSchema();
    }

    @Override
    public void setAdapter(XmlAdapter adapter) {
        mDelegate.setAdapter(adapter);
    }

    @Override
    public <A extends XmlAdapter> void setAdapter(Class<A> type, A adapter) {
        mDelegate.setAdapter(type, adapter);
    }

    @Override
    public <A extends XmlAdapter> A getAdapter(Class<A> type) {
        return mDelegate.getAdapter(type);
    }

    @Override
    public void setAttachmentUnmarshaller(AttachmentUnmarshaller au) {
        mDelegate.setAttachmentUnmarshaller(au);
    }

    @Override
    public AttachmentUnmarshaller getAttachmentUnmarshaller() {
        return mDelegate.getAttachmentUnmarshaller();
    }

    @Override
    public void setListener(Listener listener) {
        mDelegate.setListener(listener);
    }

    @Override
    public Listener getListener() {
        return mDelegate.getListener();
    }
}

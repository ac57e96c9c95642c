/*
 * Builds JAXP parser, transformer, schema and validator factories that are set up to refuse or
 * ignore DOCTYPE declarations, external DTDs, external entities and external resource access, and
 * turns most of their checked exceptions into the exceptions built by ExceptionUtil. Document
 * loading goes through newDocumentBuilderFactory, so checkXML, getDocument, getResourceDocument
 * and getXMLStringItem all parse with DOCTYPE declarations disallowed. The class also compares DOM
 * trees structurally, ignoring the order of attributes and children and skipping empty text nodes,
 * and fills undefined XMLGregorianCalendar fields. It also reads values from parsed documents by
 * direct child tag name or by XPath. All members are static, no state is shared between calls, and
 * each factory method creates a new instance.
 */
package ch.abacus.java.xml;

import static ch.abacus.java.ExceptionUtil.toUnchecked;
import static ch.abacus.java.ExceptionUtil.unchecked;

import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.io.BufferedInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * 
 * Helper to prevent common XML vulnerabilities (XML External Entities, XXE).
 *
 */
public class XMLUtil {

    /**
     * If you can set the disallow-doctype-decl feature to true, do so.
     * 
     * Set: setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
     * 
     * If you can not set this feature, disable external DTDs and external entities instead.
     */

    public static final String DISALLOW_DOCTYPE_DECL = "http://apache.org/xml/features/disallow-doctype-decl";

    /**
     * Xerces feature that stops a non-validating parser from fetching the external DTD named in a
     * DOCTYPE.
     */
    private static final String LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

    /**
     * Standard SAX feature; false keeps external general entities from being included.
     */
    public static final String EXTERNAL_GENERAL_ENTITIES = "http://xml.org/sax/features/external-general-entities";

    /**
     * Standard SAX feature; false keeps external parameter entities, including the external DTD
     * subset, from being included.
     */
    public static final String EXTERNAL_PARAMETER_ENTITIES = "http://xml.org/sax/features/external-parameter-entities";

    /**
     * StAX property name, the same string as XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES.
     */
    private static final String IS_SUPPORTING_EXTERNAL_ENTITIES = "javax.xml.stream.isSupportingExternalEntities";

    /**
     * JDK-internal implementation class name, passed to newInstance with a null class loader, so
     * the context class loader is used to find it.
     */
    private static final String TRANSFORMER_FACTORY_IMPL = "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl";

    /**
     * JDK-internal XML Schema factory class, looked up the same way as the transformer factory
     * above.
     */
    private static final String SCHEMA_FACTORY_IMPL = "com.sun.org.apache.xerces.internal.jaxp.validation.XMLSchemaFactory";

    /**
     * Mutates cal in place so that each undefined date or time field gets the earliest value,
     * making the calendar a complete xsd:dateTime. For example, a calendar with only year 2020 and
     * month 5 set becomes 2020-05-01T00:00:00. Timezone and fractional seconds are left untouched.
     */
    public static void setupDateTimeSchemaType(XMLGregorianCalendar cal) {

        if (cal.getYear() == DatatypeConstants.FIELD_UNDEFINED) {
            cal.setYear(1970);

        }
        if (cal.getMonth() == DatatypeConstants.FIELD_UNDEFINED) {
            cal.setMonth(1);

        }
        if (cal.getDay() == DatatypeConstants.FIELD_UNDEFINED) {
            cal.setDay(1);

        }
        if (cal.getHour() == DatatypeConstants.FIELD_UNDEFINED) {
            cal.setHour(0);

        }
        if (cal.getMinute() == DatatypeConstants.FIELD_UNDEFINED) {
            cal.setMinute(0);

        }
        if (cal.getSecond() == DatatypeConstants.FIELD_UNDEFINED) {
            cal.setSecond(0);

        }

    }

    /**
     * Parses xmlFile for well-formedness and appends a line per problem to messages instead of
     * throwing. A document that declares a DOCTYPE is refused by the factory's settings, and that
     * shows up in messages as well.
     */
    public static void checkXML(File xmlFile, final StringBuilder messages) {
        try {
            DocumentBuilderFactory dbf = newDocumentBuilderFactory();
            // DOCTYPE declarations are refused by newDocumentBuilderFactory, so DTD validation
            // would flag every document: the check is for well-formedness.
            dbf.setValidating(false);

            // No schema is attached either, so only syntax is checked.
            dbf.setSchema(null);

            DocumentBuilder db = dbf.newDocumentBuilder();

            // Replaces the parser's default error reporting, so warnings and recoverable errors
            // are collected with their line and column instead of being printed or ignored.
            db.setErrorHandler(new ErrorHandler() {

                @Override
                public void warning(SAXParseException exception) {
                    messages.append("WARNING: ").append(exception.getMessage()).append(" Line ").append(exception.getLineNumber())
                            .append(" Column ").append(exception.getColumnNumber()).append("\n");

                }

                @Override
                public void error(SAXParseException exception) {
                    messages.append("ERROR: ").append(exception.getMessage()).append(" Line ").append(exception.getLineNumber())
                            .append(" Column ").append(exception.getColumnNumber()).append("\n");

                }

                @Override
                public void fatalError(SAXParseException exception) {
                    messages.append("FATAL ERROR: ").append(exception.getMessage()).append(" Line ").append(exception.getLineNumber())
                            .append(" Column ").append(exception.getColumnNumber()).append("\n");
                }
            });

            // The result is discarded; only the messages appended through the handler and the
            // catch blocks matter.
            db.parse(xmlFile);
        } catch (SAXException e) {
            // Parse failures end the check and are recorded with their message only, without
            // position.
            messages.append("SAX EXCEPTION: ").append(e.getMessage()).append("\n");
        } catch (ParserConfigurationException e) {
            // Raised when the factory cannot build a parser with the requested settings.
            messages.append("PC EXCEPTION: ").append(e.getMessage()).append("\n");
        } catch (IOException e) {
            messages.append("IO EXCEPTION: ").append(e.getMessage()).append("\n");
        }

    }

    /**
     * Factory for lenient, HTML-like input: no validation, no namespaces, no XInclude and no
     * external DTD or entities. Unlike the factories below, unsupported features surface as the
     * declared checked exceptions.
     */
    @Nonnull
    public static SAXParserFactory createSAXHTMLParserFactory() throws SAXNotSupportedException, SAXNotRecognizedException,
            ParserConfigurationException {
        SAXParserFactory result = SAXParserFactory.newInstance();

        result.setValidating(false);

        result.setNamespaceAware(false);

        result.setXIncludeAware(false);

        // DOCTYPE is still allowed here; only fetching the external DTD and resolving external
        // entities are switched off.
        result.setFeature(LOAD_EXTERNAL_DTD, false);
        result.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
        result.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);

        // HTML is not necessarily well-formed XML
        result.setFeature("http://apache.org/xml/features/continue-after-fatal-error", true);

        return result;
    }

    /**
     * Same settings as createSAXHTMLParserFactory except that parsing stops at the first fatal
     * error.
     */
    @Nonnull
    public static SAXParserFactory createSAXParserFactoryNoDTD() throws SAXNotSupportedException, SAXNotRecognizedException,
            ParserConfigurationException {
        SAXParserFactory result = SAXParserFactory.newInstance();

        result.setValidating(false);

        result.setNamespaceAware(false);

        result.setXIncludeAware(false);

        result.setFeature(LOAD_EXTERNAL_DTD, false);
        result.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
        result.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);

        return result;
    }

    /**
     * Each call builds a new factory and parser; any checked exception from either step is
     * rethrown through ExceptionUtil.toUnchecked.
     */
    @Nonnull
    public static SAXParser getSAXParserNoDTD() {
        try {
            return createSAXParserFactoryNoDTD().newSAXParser();
        } catch (Exception e) {
            throw ExceptionUtil.toUnchecked(e);
        }
    }

    /**
     * Order-insensitive comparison of attribute maps: each attribute in n1 must match a distinct
     * attribute in n2 by equals(Node). For example a="1" b="2" equals b="2" a="1". Two null maps
     * compare equal through the identity check.
     */
    private static boolean equals(NamedNodeMap n1, NamedNodeMap n2) {
        if (n1 == n2) {
            return true;
        }

        if (n1 == null || n2 == null) {
            return false;
        }

        final int len = n1.getLength();

        if (len != n2.getLength()) {
            return false;
        }

        // Working copy of n2's attributes; each match is removed so one attribute of n2 cannot
        // satisfy two attributes of n1.
        final ArrayList<Node> copyOfNodes = new ArrayList<>();

        for (int n2Index = 0; n2Index < len; n2Index++) {
            copyOfNodes.add(n2.item(n2Index));
        }

        for (int n1Index = 0; n1Index < len; n1Index++) {
            boolean found = false;
            final Node nd1 = n1.item(n1Index);

            final Iterator<Node> iter = copyOfNodes.iterator();

            while (iter.hasNext()) {
                if (equals(nd1, iter.next())) {
                    found = true;
                    iter.remove();
                    break;
                }
            }

            if (!found) {
                return false;
            }
        }

        // Lengths were already equal and every n1 attribute removed one entry, so this holds
        // whenever the loop completes.
        return copyOfNodes.size() == 0;
    }

    /**
     * Compares child lists as multisets, ignoring order and skipping nodes that isWhitespace
     * accepts. Lengths are not compared up front because skipped nodes make raw lengths differ;
     * for example [elem x, empty text] equals [elem x].
     */
    public static boolean equals(NodeList n1, NodeList n2) {
        if (n1 == n2) {
            return true;
        }

        if (n1 == null || n2 == null) {
            return false;
        }

        if (n1.getLength() == 0 && n2.getLength() == 0) {
            return true;
        }

        // Only significant nodes of n2 are kept; matches are removed so duplicates in n1 need the
        // same number of duplicates in n2.
        final ArrayList<Node> copyOfNodes = new ArrayList<>();

        for (int n2Index = 0; n2Index < n2.getLength(); n2Index++) {
            Node n = n2.item(n2Index);

            if (!isWhitespace(n)) {
                copyOfNodes.add(n);
            }
        }

        for (int n1Index = 0; n1Index < n1.getLength(); n1Index++) {
            boolean found = false;
            final Node nd1 = n1.item(n1Index);

            // Skipped nodes of n1 need no partner in n2.
            if (!isWhitespace(nd1)) {
                final Iterator<Node> iter = copyOfNodes.iterator();
                while (iter.hasNext()) {
                    if (equals(nd1, iter.next())) {
                        found = true;
                        iter.remove();
                        break;
                    }
                }

                if (!found) {
                    return false;
                }
            }
        }

        // Non-empty here means n2 has significant nodes that matched nothing in n1, so the lists
        // differ.
        return copyOfNodes.size() == 0;
    }

    /**
     * True for null, or for a text node with no children whose value StringUtil.isEmpty accepts.
     * Other node types, such as comments, are never treated as skippable.
     */
    public static boolean isWhitespace(Node node) {
        return node == null || !node.hasChildNodes() && node.getNodeType() == Node.TEXT_NODE
                && StringUtil.isEmpty(node.getNodeValue());
    }

    /**
     * Deep structural equality: type, name and value must match, then attributes and children are
     * compared recursively through the two overloads above. For non-element nodes getAttributes
     * returns null on both sides, which the identity check in the map overload treats as equal.
     */
    public static boolean equals(Node n1, Node n2) {
        if (n1 == n2) {
            return true;
        }

        if (n1 == null || n2 == null) {
            return false;
        }

        // Name and value are compared with StringUtil.equals, since getNodeValue is null for
        // elements.
        boolean result = n1.getNodeType() == n2.getNodeType() && StringUtil.equals(n1.getNodeName(), n2.getNodeName())
                && StringUtil.equals(n1.getNodeValue(), n2.getNodeValue());

        if (result) {
            result = XMLUtil.equals(n1.getAttributes(), n2.getAttributes());

            if (result) {
                result = XMLUtil.equals(n1.getChildNodes(), n2.getChildNodes());
            }
        }

        return result;
    }

    /**
     * Creates a DocumentBuilderFactory with DOCTYPE declarations, external entities, external DTDs,
     * XInclude and entity reference expansion disabled.
     */
    @Nonnull
    public static DocumentBuilderFactory newDocumentBuilderFactory() {
        // Each feature goes through the setFeature helper, which throws the exception built by
        // toUnchecked if the implementation rejects it, so no partly configured factory is
        // returned.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        // Disallow DOCTYPE declarations entirely
        setFeature(dbf, DISALLOW_DOCTYPE_DECL, true);

        // Just set to false - we don't allow external entities
        setFeature(dbf, EXTERNAL_GENERAL_ENTITIES, false);

        // Just set to false - we don't allow external entities
        setFeature(dbf, EXTERNAL_PARAMETER_ENTITIES, false);

        // Do not load the external DTD!
        setFeature(dbf, LOAD_EXTERNAL_DTD, false);

        // and these as well
        dbf.setXIncludeAware(false);
        // Entity references stay in the tree as reference nodes instead of being replaced by their
        // text.
        dbf.setExpandEntityReferences(false);

        return dbf;
    }

    @Nonnull
    public static XMLInputFactory newXMLInputFactory() {
        // Both properties are set through setProperty, which throws IllegalArgumentException if
        // the implementation does not support a property.
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();

        // This disables DTDs entirely for that factory
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);

        // Applies to any external entities that remain once DTD support is off.
        xmlInputFactory.setProperty(IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        return xmlInputFactory;
    }

    @Nonnull
    public static TransformerFactory newTransformerFactory() {
        // An empty protocol list means no external DTD or stylesheet may be fetched during
        // transformation.
        TransformerFactory tf = TransformerFactory.newInstance(TRANSFORMER_FACTORY_IMPL, null);

        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        return tf;
    }

    /**
     * Gives the validator the same external access limits as newSchemaFactory, so neither DTDs nor
     * schemas are fetched while validating.
     */
    @Nonnull
    public static Validator newValidator(@Nonnull Schema schema) {
        Validator validator = schema.newValidator();

        unchecked(() -> validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, ""));
        // Empty string means that no protocol is allowed
        unchecked(() -> validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, ""));
        return validator;
    }

    /**
     * newSchema without sources creates a schema that takes its definitions from the location
     * hints in each validated document. Those lookups are subject to the validator's
     * ACCESS_EXTERNAL_SCHEMA setting.
     */
    @Nonnull
    public static Validator newValidator() {
        try {
            return newValidator(newSchemaFactory().newSchema());
        } catch (SAXException e) {
            throw ExceptionUtil.toUnchecked(e);
        }
    }

    @Nonnull
    public static SchemaFactory newSchemaFactory() {
        // Uses the JDK-internal Xerces schema factory by class name rather than the first
        // implementation that discovery would find.
        SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI, SCHEMA_FACTORY_IMPL, null);

        unchecked(() -> factory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, ""));
        unchecked(() -> factory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, ""));

        return factory;
    }

    @Nonnull
    public static SAXTransformerFactory newSAXTransformerFactory() {
        // Same implementation and restrictions as newTransformerFactory, cast to the SAX-capable
        // subtype.
        SAXTransformerFactory sf = (SAXTransformerFactory) SAXTransformerFactory.newInstance(TRANSFORMER_FACTORY_IMPL, null);

        // Empty String means that no protocol is allowed
        sf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");

        // Empty string means that no protocol is allowed
        sf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");

        return sf;
    }

    /**
     * Creates the default SAX reader and configures it like newDocumentBuilderFactory, apart from
     * XInclude and entity expansion, which XMLReader does not expose.
     */
    @Nonnull
    @Deprecated
    public static XMLReader newXMLReader() {
        final XMLReader reader;

        try {
            reader = XMLReaderFactory.createXMLReader();
        } catch (SAXException e) {
            throw toUnchecked(e);
        }

        // This is the PRIMARY defense. If DTDs (doctypes) are disallowed, almost all XXE
        // attacks are mitigated
        setFeature(reader, DISALLOW_DOCTYPE_DECL, true);

        // Disable external DTDs
        setFeature(reader, LOAD_EXTERNAL_DTD, false);

        // A rejected feature throws through the private setFeature overload instead of being
        // skipped.
        setFeature(reader, EXTERNAL_GENERAL_ENTITIES, false);

        setFeature(reader, EXTERNAL_PARAMETER_ENTITIES, false);
        return reader;
    }

    /**
     * Leaves DOCTYPE declarations allowed, so an internal DTD subset is still processed; only the
     * external DTD and external entities are switched off.
     */
    @Nonnull
    public static SAXParserFactory newSAXParserFactory() {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        setFeature(spf, LOAD_EXTERNAL_DTD, false);
        setFeature(spf, EXTERNAL_GENERAL_ENTITIES, false);
        setFeature(spf, EXTERNAL_PARAMETER_ENTITIES, false);
        return spf;
    }

    /**
     * Adds the DOCTYPE ban on top of the settings of newSAXParserFactory.
     */
    @Nonnull
    public static SAXParserFactory newSAXParserFactoryDisallowDocType() {
        SAXParserFactory spf = SAXParserFactory.newInstance();

        // Xerces
        setFeature(spf, DISALLOW_DOCTYPE_DECL, true);
        setFeature(spf, LOAD_EXTERNAL_DTD, false);
        setFeature(spf, EXTERNAL_GENERAL_ENTITIES, false);
        setFeature(spf, EXTERNAL_PARAMETER_ENTITIES, false);
        return spf;

    }

    /**
     * Creates an unmarshaller from context and returns it wrapped in SAXUnmarshallerDelegate; a
     * JAXBException is rethrown through toUnchecked.
     */
    @Nonnull
    @Deprecated
    public static Unmarshaller newUnmarshaller(@Nonnull JAXBContext context) {
        final Unmarshaller unmarshaller;

        try {
            unmarshaller = context.createUnmarshaller();
        } catch (JAXBException e) {
            throw toUnchecked(e);
        }

        return new SAXUnmarshallerDelegate(unmarshaller);
    }

    /**
     * Public so callers can add features to factories from this class; the message passed to
     * toUnchecked names the feature and value that failed.
     */
    public static void setFeature(@Nonnull DocumentBuilderFactory dbf, String feature, boolean value) {
        try {
            dbf.setFeature(feature, value);
        } catch (ParserConfigurationException e) {
            throw toUnchecked(e, "Feature: " + feature + " Value: " + value);
        }
    }

    /**
     * Same wrapping for XMLReader, whose setFeature reports an unknown or unsupported feature
     * through two separate checked exceptions.
     */
    private static void setFeature(@Nonnull XMLReader xr, String feature, boolean value) {
        try {
            xr.setFeature(feature, value);
        } catch (SAXNotSupportedException | SAXNotRecognizedException e) {
            throw toUnchecked(e, "Feature: " + feature + " Value: " + value);
        }
    }

    /**
     * SAXParserFactory.setFeature can fail in all three ways, and all three are wrapped the same
     * way.
     */
    private static void setFeature(@Nonnull SAXParserFactory spf, String feature, boolean value) {
        try {
            spf.setFeature(feature, value);
        } catch (ParserConfigurationException | SAXNotSupportedException | SAXNotRecognizedException e) {
            throw toUnchecked(e, "Feature: " + feature + " Value: " + value);
        }
    }

    @Nonnull
    public static XPath getXPath() {
        XPathFactory xPathfactory = XPathFactory.newInstance();
        return xPathfactory.newXPath();
    }

    @Nonnull
    public static XPathExpression xpCompile(String expression) {
        try {
            return getXPath().compile(expression);
        } catch (XPathExpressionException e) {
            throw ExceptionUtil.toUnchecked(e);
        }
    }

    @Nonnull
    public static Document getDocument(@Nonnull InputStream in) {
        try {
            DocumentBuilder builder = newDocumentBuilderFactory().newDocumentBuilder();
            return builder.parse(in);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw toUnchecked(e);
        }
    }

    @Nonnull
    public static Document getResourceDocument(@Nonnull Class<?> cls, String name) {
        // A relative name is resolved against the package of cls; a missing resource gives null,
        // which is reported with the package-qualified name.
        InputStream in = cls.getResourceAsStream(name);
        if (in == null) {
            throw new IllegalArgumentException("Resource " + cls.getPackageName() + "." + name + " not found!");
        }

        try {
            DocumentBuilder builder = newDocumentBuilderFactory().newDocumentBuilder();
            return builder.parse(in);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // The resource name is added to the rethrown exception's message to identify the
            // document that failed.
            throw toUnchecked(e, cls.getPackageName() + "." + name);
        }
    }

    @Nullable
    public static String getXMLStringItem(@Nullable File file, @Nonnull String xpath) {
        if (file == null || !file.exists()) {
            return null;
        }

        // try-with-resources closes the file even when parsing or evaluation fails.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            Document doc = getDocument(in);
            // STRING evaluation yields the XPath string value, so an expression that matches
            // nothing gives an empty string, not null.
            return (String) xpCompile(xpath).evaluate(doc, XPathConstants.STRING);
        } catch (IOException | XPathExpressionException e) {
            return null;
        }
    }

    /**
     * Gets the text content of the first child node with the given tag.
     * 
     * @param node resolvable against the tag name
     * @param tag name of the tag to look for
     * @return The text content of a resolved child node. Non-<code>null</code> default is the empty
     *         <code>String</code> -- in case the node is not present at all, or the child node is
     *         present but has no contents.
     */
    @Nonnull
    public static String getFirstChildTextByTag(@Nullable Node node, @Nonnull String tag) {
        if (node == null) {
            return "";
        }

        NodeList children = node.getChildNodes();
        // Only direct children are searched, in document order, and the tag is compared with
        // getNodeName, so a prefixed name must include its prefix. getTextContent returns the
        // joined text of every descendant of the match.
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child != null && tag.equals(child.getNodeName())) {
                return child.getTextContent();
            }
        }
        return "";
    }

    /**
     * Gets the first child node with the given tag.
     * 
     * @param node resolvable against the tag name
     * @param tag name of the tag to look for
     * @return the <code>Node</code> resolved as described, or <code>null</code> if no node was
     *         found
     */
    @Nullable
    public static Node getFirstChildByTag(@Nullable Node node, @Nonnull String tag) {
        if (node == null) {
            return null;
        }

        // Same direct-child search as getFirstChildTextByTag, returning the node itself so the
        // caller can go deeper.
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child != null && tag.equals(child.getNodeName())) {
                return child;
            }
        }
        return null;
    }

}

/*
 * Wraps the W3C DOM for navigating, building, serializing and comparing XML. Lookup helpers search
 * descendants by tag name, or walk a tag path step by step, and hand results back through
 * ElementListIterator, NodeListIterator or plain lists. Writers build a Transformer with
 * createDefaultTransformer and pass it to writeDocument, which turns a TransformerException into
 * an unchecked exception. The comparison parses both streams into normalized documents and matches
 * child elements recursively. It first runs a silent trial mode that only counts differences, then
 * a real run in which a CompareHandler decides which differences are reported and counted.
 */
package ch.abacus.java.xml;

import ch.abacus.java.CollectionUtil;
import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Helper methods for DOM Parsing.
 */
public class DOMUtil {
	/**
	 * Alle Elemente, die den vorgegebenen 'TagName' aufweisen.
	 */
	public static Iterable<Node> elementNodes(Element e, final String tagName) {
		// getElementsByTagName searches all descendants of e, not only its direct children, and
		// returns them in document order; e must not be null here, unlike in elements.
		return new NodeListIterator(e.getElementsByTagName(tagName));
	}
	
	/**
	 * Alle Elemente, die den vorgegebenen 'TagName' aufweisen.
	 */
	public static Iterable<Element> elements(@Nullable Element e,
			final String tagName) {
		if (e == null) {
			// A null element yields an empty iterable instead of throwing, so callers can chain
			// lookups that may have found nothing.
			return CollectionUtil.emptyIterable();
		}
		return new ElementListIterator(e.getElementsByTagName(tagName));
	}
	
	/**
	 * Alle Unterelemente.
	 */
	public static Iterable<Element> elements(Element e) {
		if (e == null) {
			return CollectionUtil.emptyIterable();
		}
		// The tag name "*" matches every element, so this returns all descendants at any depth in
		// document order; use childElements for direct children only.
		return new ElementListIterator(e.getElementsByTagName("*"));
	}
	
	/**
	 * Alle Elemente, die den vorgegebenen 'TagName' aufweisen.
	 */
	public static Iterable<Node> elementNodes(Document document,
			final String tagName) {
		// Same descendant search as the Element overload, but started from the document, so the
		// root element itself is included when its tag matches.
		return new NodeListIterator(document.getElementsByTagName(tagName));
	}
	
	/**
	 * Alle Elemente, die den vorgegebenen 'TagName' aufweisen.
	 */
	public static Iterable<Element> elements(@Nullable Document document,
			final String tagName) {
		if (document == null) {
			return CollectionUtil.emptyIterable();
		}
		return new ElementListIterator(document.getElementsByTagName(tagName));
	}
	
	/**
	 * Alle direkten Kind Elemente.
	 */
	public static List<Element> childElements(@Nullable Element e) {
		if (e == null) {
			return CollectionUtil.emptyList();
		}
		// Walks only direct children; the node type check skips text, comment and other
		// non-element nodes.
		NodeList nl = e.getChildNodes();
		ArrayList<Element> result = new ArrayList<>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && n instanceof Element) {
				result.add((Element) n);
			}
		}
		return result;
	}
	
	/**
	 * Ermittelt den Wert des Unterelementes mit dem vorgegebenen TagName.
	 */
	public static String getFirstElementValue(Element e, final String tagName) {
		// Delegates with a null default, so a missing element or an element without child nodes
		// yields null.
		return getFirstElementValue(e, tagName, null);
	}
	
	/**
	 * Alle Attribute-Namen eines Nodes.
	 */
	public static List<String> getAttributeNames(Element e) {
		// e must not be null; the names come in the order of the DOM attribute map, which is not
		// tied to source order.
		NamedNodeMap nnm = e.getAttributes();
		ArrayList<String> result = new ArrayList<>(nnm.getLength());
		for (int i = 0; i < nnm.getLength(); i++) {
			result.add(nnm.item(i).getNodeName());
		}
		return result;
	}
	
	/**
	 * Ermittelt das normalisierte XML Dokument.
	 */
	public static Document getNormalizedDocument(InputStream in)
			throws IOException, ParserConfigurationException, SAXException {
		// Parser settings come from XMLUtil.newDocumentBuilderFactory.
		DocumentBuilderFactory dbf = XMLUtil.newDocumentBuilderFactory();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(in);
		// normalize merges adjacent text nodes and drops empty ones in the whole tree, so a later
		// read of a first child node, as in getFirstElementValue, sees a whole run of text at
		// once.
		doc.getDocumentElement().normalize();
		return doc;
	}
	
	/**
	 * Ermittelt den Wert des vorgegebenen Elements.
	 */
	public static String getFirstElementValue(Element e, final String tagName,
			final String defaultValue) {
		// Only the first matching descendant in document order is used, even if later matches have
		// text.
		NodeList nodeList = e.getElementsByTagName(tagName);
		if (nodeList.getLength() > 0) {
			Node node = nodeList.item(0);
			if (node instanceof Element) {
				Element firstNodeElement = (Element) node;
				nodeList = firstNodeElement.getChildNodes();//child value nodes
				if (nodeList.getLength() > 0) {
					// Returns the value of the first child node only: for a text child that is its
					// text, while an element child gives null under the DOM rules, and the default
					// is not used in that case.
					return nodeList.item(0).getNodeValue();
				}
			}
		}
		// Reached when no descendant has the tag or the first match has no child nodes.
		return defaultValue;
	}
	
	/**
	 * Ermittelt aufgrund des Pfades das Element
	 */
	@Nullable
	public static Element getElement(Element e, String... tagPath) {
		// Each path step searches all descendants of the previous match, so ("a", "b") finds a b
		// anywhere below an a anywhere below e.
		return getElement(e, tagPath, 0);
	}
	
	/**
	 * Ermittelt aufgrund des Pfades das Elment-Text
	 */
	@Nonnull
	public static String getElementText(Element e, String... tagPath) {
		Element element = getElement(e, tagPath, 0);
		// A missing path yields an empty string rather than null; getTextContent concatenates the
		// text of all descendants.
		return element != null ? element.getTextContent() : "";
	}
	
	/**
	 * Ermittelt aufgrund des Pfades das Element
	 */
	@Nullable
	public static Element getElement(Element e, String[] tagPath, int start) {
		// A null path, an empty path or a start beyond its end finds nothing.
		if (tagPath == null || tagPath.length <= start) {
			return null;
		}
		
		NodeList nodeList = e.getElementsByTagName(tagPath[start]);
		for (int in = 0; in < nodeList.getLength(); in++) {
			Node n = nodeList.item(in);
			if (n instanceof Element) {
				// On the last step, the first matching element in document order is the result.
				if (tagPath.length == start + 1) { // to last
					return (Element) n;
				}
				// Otherwise the search descends; if this branch cannot complete the path, the loop
				// moves on to the next match of the same step, so the search is depth-first over
				// all candidates.
				Element result = getElement((Element) n, tagPath, start + 1);
				if (result != null) {
					return result;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Alle Elemente, die in 'e' den vorgegebenen Pfad aufweisen.
	 */
	@Nonnull
	public static List<Element> getElements(@Nullable Element e,
			String... tagPath) {
		// A null root and a null path both end in an empty list.
		if (e == null) {
			return CollectionUtil.emptyList();
		}
		return getElements(e, tagPath, 0);
	}
	
	/**
	 * Alle Elemente, die in 'e' den vorgegebenen Pfad aufweisen.
	 */
	@Nonnull
	public static List<Element> getElements(Element e, String[] tagPath,
			int start) {
		ArrayList<Element> result = new ArrayList<>();
		// Unlike getElement, this collects every element reachable through the full path, not just
		// the first.
		if (tagPath == null || tagPath.length <= start) {
			return result;
		}
		
		NodeList nodeList = e.getElementsByTagName(tagPath[start]);
		for (int in = 0; in < nodeList.getLength(); in++) {
			Node n = nodeList.item(in);
			if (n instanceof Element) {
				if (tagPath.length == start + 1) { // to last
					result.add((Element) n);
				} else {
					result.addAll(getElements((Element) n, tagPath, start + 1));
				}
			}
		}
		
		return result;
	}
	
	// Element hinzufügen
	public static Element addElement(Element element, String name) {
		return addElement(element, name, null);
	}
	
	/**
	 * Creates the child through the parent's owner document, since the DOM rejects appending a
	 * node created by another document. A null text adds no text node, while an empty string adds
	 * an empty one. The new element is appended last and returned for further building.
	 */
	@Nonnull
	public static Element addElement(@Nonnull Element element, String name,
			@Nullable String text) {
		Document document = element.getOwnerDocument();
		
		Element result = document.createElement(name);
		
		if (text != null) {
			result.appendChild(document.createTextNode(text));
		}
		
		element.appendChild(result);
		
		return result;
	}
	
	// Transformer
	public static Transformer createDefaultTransformer(String encoding,
			boolean canonical) {
		// A canonical value of true leaves indent at 0, so no indentation properties are set; all
		// four writers in this class pass false and thus get indented output.
		int indent = 0;
		if (!canonical) {
			indent = 4; // human readable format
		}
		TransformerFactory tf = XMLUtil.newTransformerFactory();
		
		Transformer transformer;
		try {
			transformer = tf.newTransformer();
		} catch (TransformerConfigurationException e) {
			// A configuration failure from the factory is rethrown unchecked, so callers need no
			// throws clause.
			throw ExceptionUtil.toUnchecked(e);
		}
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		
		if (indent > 0) {
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// The standard INDENT key only switches indentation on; the width of 4 spaces is set
			// through the Apache indent-amount output property.
			transformer.setOutputProperty(
					"{http://xml.apache.org/xslt}indent-amount",
					String.valueOf(indent));
		}
		return transformer;
	}
	
	// UTF-8
	
	/**
	 * Schreibt das XML Dokument aufgrund eines OutputStreams.
	 */
	public static void writeDocumentUTF8(Document doc, OutputStream out) {
		// The encoding property sets both the byte encoding and the encoding named in the XML
		// declaration.
		final Transformer t = createDefaultTransformer("UTF-8", false);
		writeDocument(doc, out, t);
	}
	
	// ISO_8859_1
	
	/**
	 * Schreibt das XML Dokument aufgrund eines OutputStreams.
	 */
	public static void writeDocumentISO_8859_1(Document doc, OutputStream out) {
		final Transformer t = createDefaultTransformer("ISO-8859-1", false);
		writeDocument(doc, out, t);
	}
	
	/**
	 * Schreibt das XML Dokument aufgrund eines OutputStreams.
	 */
	public static void writeDocument(Document doc, OutputStream out,
			final Transformer transformer) {
		try {
			// The stream is written but not closed; the caller owns it, as
			// VaadinHttpMessage.writeToImpl does when it closes it in its finally block.
			transformer.transform(new DOMSource(doc), new StreamResult(out));
		} catch (TransformerException e) {
			throw ExceptionUtil.toUnchecked(e);
		}
	}
	
	/**
	 * Schreibt das Dokument direkt in ein Byte Array.
	 */
	public static byte[] documentToBytesUTF8(Document doc) {
		Transformer t = createDefaultTransformer("UTF-8", false);
		return documentToBytes(doc, t);
	}
	
	/**
	 * Schreibt das Dokument direkt in ein Byte Array.
	 */
	public static byte[] documentToBytesISO_8859_1(Document doc) {
		Transformer t = createDefaultTransformer("ISO-8859-1", false);
		return documentToBytes(doc, t);
	}
	
	/**
	 * Schreibt den vollständigen Inhalt in ein Byte Array.
	 */
	public static byte[] documentToBytes(Document doc,
			final Transformer transformer) {
		// The whole serialized document is held in memory, and a copy of it is returned as a byte
		// array.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeDocument(doc, out, transformer);
		return out.toByteArray();
	}
	
	/**
	 * Vergleicht zwei XML-Streams strukturweise.
	 */
	public static void compare(InputStream source, InputStream destination,
			@Nonnull CompareHandler ch)
			throws IOException, SAXException, ParserConfigurationException {
		// Both inputs are fully parsed and normalized before comparing; parse errors surface as
		// the declared checked exceptions.
		Document docSrc = DOMUtil.getNormalizedDocument(source);
		Document docDst = DOMUtil.getNormalizedDocument(destination);
		// Only the root elements are compared, and the difference count is dropped here, so
		// results reach the caller only through the handler.
		compare(docSrc.getDocumentElement(), docDst.getDocumentElement(), ch);
	}
	
	/**
	 * Vergleicht zwei Attribut-Sätze zweier XML Elemente.
	 */
	public static int compareAttributes(Element source, Element destination,
			@Nonnull CompareHandler compareHandler) throws IOException {
		// Reports through the handler; the result counts only the differences for which
		// diffAttribute returned true.
		return compareAttributes(source, destination, compareHandler, false);
	}
	
	/**
	 * Vergleicht zwei Attribut-Sätze zweier XML Elemente.
	 */
	private static int compareAttributes(Element source, Element destination,
			@Nonnull CompareHandler compareHandler, boolean temporary)
			throws IOException {
		// In temporary (trial) mode diffAttribute is never called and every difference counts;
		// otherwise the handler's return value decides whether a difference is counted.
		int diffCount = 0;
		
		HashSet<String> done = new HashSet<>();
		for (String an : getAttributeNames(source)) {
			// ignoreAttribute receives the element the attribute is read from, so an ignored
			// source attribute is asked about again with the destination element in the second
			// loop.
			if (compareHandler.ignoreAttribute(source, an)) {
				continue;
			}
			String as = source.getAttribute(an);
			// An attribute missing in destination reads as null, so a source-only attribute is
			// reported as MissingDestination.
			String ad = destination.hasAttribute(an) ? destination.getAttribute(an) : null;
			// Example: source id="1" with destination id="2" gives DiffValue; source id="1" with
			// no id on the destination gives MissingDestination.
			if (!StringUtil.equals(as, ad)) {
				if (temporary || compareHandler
						.diffAttribute(ad != null ? CompareResultType.DiffValue : CompareResultType.MissingDestination, source,
								destination, an)) {
					diffCount++;
				}
			}
			// Marks the name as handled, so the second loop does not report it again as
			// MissingSource.
			done.add(an);
		}
		// Attributes found only on the destination side are reported as MissingSource.
		for (String an : getAttributeNames(destination)) {
			if (done.contains(an) || compareHandler.ignoreAttribute(destination,
					an)) {
				continue;
			}
			if (temporary || compareHandler
					.diffAttribute(CompareResultType.MissingSource, source,
							destination, an)) {
				diffCount++;
			}
		}
		
		return diffCount;
	}
	
	/**
	 * Kind of difference passed to the handler: DiffName for unequal tag names, DiffValue for
	 * unequal attribute values or leaf text, MissingSource when only the destination has an
	 * element or attribute, and MissingDestination when only the source has it.
	 */
	public enum CompareResultType {
		DiffName, DiffValue, MissingSource, MissingDestination
	}
	
	/**
	 * Callbacks for compare: the ignore methods filter elements and attributes out of matching and
	 * are called in trial runs too, while the diff methods are called only in real runs and return
	 * whether the difference is counted.
	 */
	public interface CompareHandler {
		boolean ignoreAttribute(Element element, String attributeName);
		
		/**
		 * Called for source and destination children alike, once per candidate pairing, so the
		 * same element can be asked about many times.
		 */
		boolean ignoreElement(Element element);
		
		/**
		 * For MissingDestination the second argument is the destination parent; for MissingSource
		 * the first argument is the source parent.
		 */
		boolean diffElement(@Nonnull CompareResultType resultType,
				Element source, Element destination);
		
		boolean diffAttribute(@Nonnull CompareResultType resultType,
				Element source, Element destination, String attributeName);
	}
	
	/**
	 * Vergleicht zwei XML Elemente mit allen zugehörigen Unterelemente
	 */
	public static int compare(Element source, Element destination,
			@Nonnull CompareHandler ch) throws IOException {
		// Returns the number of counted differences, which is 0 when the trees match under the
		// handler's rules.
		return compare(source, destination, ch, false);
	}
	
	/**
	 * Vergleicht zwei XML Elemente mit allen zugehörigen Unterelemente
	 */
	private static int compare(Element source, Element destination,
			@Nonnull CompareHandler ch, boolean temporary) throws IOException {
		int diffCount = 0;
		
		// Unequal tag names end the comparison with 1, unless the handler returns false, in which
		// case children, attributes and text are still compared.
		if (!source.getTagName().equals(destination.getTagName())) {
			if (temporary || ch.diffElement(CompareResultType.DiffName, source,
					destination)) {
				return 1;
			}
		}
		
		Iterator<Element> is = childElements(source).iterator();
		Iterator<Element> id = childElements(destination).iterator();
		// Taken before any filtering, so an element whose only children are ignored still skips
		// the text comparison.
		boolean anyChildElements = is.hasNext() || id.hasNext();
		
		HashSet<Element> done = new HashSet<>();
		// Children are matched regardless of order: each source child looks for a destination
		// child with the same tag that is not yet matched. Example: source children a, b and
		// destination children b, a match pairwise with 0 differences.
		while (is.hasNext()) {
			final Element se = is.next();
			if (ch.ignoreElement(se)) {
				continue;
			}
			
			// Tracks the closest candidate, and the strict comparison keeps the first one on ties.
			// Example: source x id="1" against destination x id="2" and x id="1" k="v" scores 1
			// and 1, so x id="2" is taken.
			int minDiffCount = Integer.MAX_VALUE;
			Element minDiffCountElement = null;
			boolean elementFound = false;
			id = childElements(destination).iterator();
			while (id.hasNext()) {
				final Element de = id.next();
				// a destination child already matched to another source child is not offered again
				if (done.contains(de) || ch.ignoreElement(de)) {
					continue;
				}
				if (!se.getTagName().equals(de.getTagName())) {
					continue;
				}
				// Trial run: it makes no diff callbacks, counts every difference and serves only
				// to rank candidates.
				int dc = compare(se, de, ch, true);
				// An exact match is claimed at once and the scan stops; because trial runs count
				// all differences, a difference the handler would not count still prevents an
				// exact match.
				if (dc == 0) {
					elementFound = true;
					done.add(de);
					break;
				} else if (dc < minDiffCount) {
					minDiffCount = dc;
					minDiffCountElement = de;
				}
			}
			
			if (!elementFound) {
				if (minDiffCountElement != null) {
					// compare actual
					done.add(minDiffCountElement);
					// The closest candidate is claimed and compared again in the caller's mode, so
					// in a real run the handler now sees its differences.
					int dc = compare(se, minDiffCountElement, ch, temporary);
					if (dc > 0) {
						diffCount += dc;
					}
				} else {
					// No destination child has the same tag, so the source child is reported as
					// missing, together with the destination parent.
					if (temporary || ch.diffElement(
							CompareResultType.MissingDestination, se,
							destination)) {
						diffCount++;
					}
				}
			}
		}
		
		// Destination children that are left unclaimed and not ignored are reported as
		// MissingSource against the source parent.
		id = childElements(destination).iterator();
		while (id.hasNext()) {
			final Element de = id.next();
			if (done.contains(de)) {
				continue;
			}
			if (ch.ignoreElement(de)) {
				continue;
			}
			if (temporary || ch.diffElement(CompareResultType.MissingSource,
					source, de)) {
				diffCount++;
			}
		}
		
		// Attributes are compared after the children, in the same mode, so a real run reports the
		// children's differences before this element's attribute differences.
		int dc = compareAttributes(source, destination, ch, temporary);
		if (dc > 0) {
			diffCount += dc;
		}
		
		if (!anyChildElements) {
			// Leaf text is compared through getTextContent, and whitespace counts.
			if (!(source.getTextContent().equals(destination.getTextContent()))) {
				if (temporary || ch.diffElement(CompareResultType.DiffValue,
						source, destination)) {
					diffCount++;
				}
			}
		}
		
		return diffCount;
	}
	
	/**
	 * Ermittelt, ob der Nodename des Parent-Objektes dem vorgegebenen String entspricht.
	 */
	public static boolean isParent(Node node, String expectedParentName) {
		// A null node, an empty expected name or a node without a parent all give false; the name
		// check is exact and case sensitive.
		if (node == null) {
			return false;
		}
		if (StringUtil.isEmpty(expectedParentName)) {
			return false;
		}
		
		node = node.getParentNode();
		if (node == null) {
			return false;
		}
		return expectedParentName.equals(node.getNodeName());
	}
}

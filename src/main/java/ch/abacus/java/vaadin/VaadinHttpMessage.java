package ch.abacus.java.vaadin;

import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.StreamUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.xml.DOMUtil;
import ch.abacus.java.xml.ElementListIterator;
import ch.abacus.java.xml.XMLUtil;

import java.io.File;
import java.io.FileOutputStream;

import javax.annotation.Nonnull;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reprsentiert ein Http Message - bzw. innerhalb einer Vaadin Anwendung ein Request mit
 * Parameter.
 */
public final class VaadinHttpMessage {
	private String url;
	private String request;
	
	public VaadinHttpMessage() {
	}
	
	/**
	 * Gets the url.
	 * 
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}
	
	/**
	 * Sets the url.
	 * 
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * Gets the request.
	 * 
	 * @return the request
	 */
	public String getRequest() {
		return request;
	}
	
	/**
	 * Sets the request.
	 * 
	 * @param request
	 *            the request to set
	 */
	public void setRequest(String request) {
		this.request = request;
	}
	
	/**
	 * Writes to file.
	 * 
	 * @param file
	 */
	public void writeTo(@Nonnull File file) {
		// Checked exceptions from parser setup or file I/O are rethrown unchecked, so callers need
		// no throws clause.
		try {
			writeToImpl(file);
		} catch (Exception e) {
			throw ExceptionUtil.toUnchecked(e);
		}
	}
	
	private void writeToImpl(@Nonnull File file) throws Exception {
		Document doc = XMLUtil.newDocumentBuilderFactory()
				.newDocumentBuilder().newDocument();
		
		Element root = doc.createElement("VaadinHttpMessage");
		doc.appendChild(root);
		
		// An empty url writes no attribute, and parse then reads the missing attribute back as an
		// empty string, not null.
		if (!StringUtil.isEmpty(url)) {
			root.setAttribute("url", url);
		}
		
		// An empty request writes no element, so after parse the request stays null.
		if (!StringUtil.isEmpty(request)) {
			Element e = doc.createElement("request");
			root.appendChild(e);
			e.setTextContent(request);
		}
		
		FileOutputStream out = new FileOutputStream(file);
		// The stream is closed even when writing the document fails.
		try {
			DOMUtil.writeDocumentUTF8(doc, out);
		} finally {
			StreamUtil.close(out);
		}
	}
	
	/**
	 * Parses a file.
	 * 
	 * @throws Exception
	 */
	@Nonnull
	public static VaadinHttpMessage parse(@Nonnull File file)
			throws Exception {
		Document doc = XMLUtil.newDocumentBuilderFactory()
				.newDocumentBuilder().parse(file);
		return parse(doc);
	}
	
	/**
	 * Parses a document.
	 */
	@Nonnull
	public static VaadinHttpMessage parse(@Nonnull Document document) {
		VaadinHttpMessage ret = new VaadinHttpMessage();
		
		Element root = document.getDocumentElement();
		ret.url = root.getAttribute("url");
		
		for (Element child : new ElementListIterator(root.getChildNodes())) {
			String name = child.getNodeName();
			// Only direct child elements are checked, and the name is matched case-insensitively.
			// If several match, the last one wins.
			if ("request".equalsIgnoreCase(name)) {
				ret.request = child.getTextContent();
			}
		}
		
		return ret;
	}
}

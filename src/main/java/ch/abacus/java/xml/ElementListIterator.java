/*
 * Iterates a NodeList yielding only element nodes, using a one-element lookahead: hasNext skips
 * non-elements and caches the next element, and next hands it out and clears the cache. The class
 * is its own Iterable, so one instance can be looped over only once.
 */
package ch.abacus.java.xml;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Iterator über alle Elemente einer {@link NodeList}.
 */
public class ElementListIterator implements Iterator<Element>,
		Iterable<Element> {
	/**
	 * Die zu durchlaufende Liste.
	 */
	private final NodeList mNodeList;
	/**
	 * Index des aktuellen Elements.
	 */
	private int mCurrent = -1;
	/**
	 * Das aktuelle Element.
	 */
	private Element mCurrentElement;
	
	/**
	 * Konstruktor.
	 */
	public ElementListIterator(NodeList nodeList) {
		mNodeList = nodeList;
	}
	
	@Override
	public boolean hasNext() {
		if (mCurrentElement != null) {
			return true;
		}
		// Example: for [text, element, text], the first call steps past index 0 and caches index
		// 1.
		while (mCurrent < mNodeList.getLength() - 1) {
			mCurrent++;
			Node n = mNodeList.item(mCurrent);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				mCurrentElement = (Element) n;
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public Iterator<Element> iterator() {
		return this;
	}
	
	@Override
	public Element next() {
		if (hasNext()) {
			Element result = mCurrentElement;
			mCurrentElement = null;
			return result;
		}
		throw new NoSuchElementException();
	}
	
	@Override
	public void remove() {
		throw new UnsupportedOperationException("remove");
	}
}

/*
 * Iterates every node of a NodeList by index, text and comment nodes included, and is its own
 * Iterable, so each instance can be looped over once.
 */
package ch.abacus.java.xml;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Iterator über alle Nodes einer {@link NodeList}.
 */
public class NodeListIterator implements Iterator<Node>, Iterable<Node> {
	/**
	 * Die zu durchlaufende Liste.
	 */
	private final NodeList mNodeList;
	/**
	 * Index des aktuellen Elements.
	 */
	private int mCurrent = -1;
	
	/**
	 * Konstruktor.
	 */
	public NodeListIterator(NodeList nodeList) {
		mNodeList = nodeList;
	}
	
	@Override
	public boolean hasNext() {
		// Example: with 3 nodes, indexes 0 to 2 are returned; once mCurrent is 2 this gives false.
		return mCurrent < mNodeList.getLength() - 1;
	}
	
	@Override
	public Iterator<Node> iterator() {
		return this;
	}
	
	@Override
	public Node next() {
		if (hasNext()) {
			mCurrent++;
			return mNodeList.item(mCurrent);
		}
		throw new NoSuchElementException();
	}
	
	@Override
	public void remove() {
		throw new UnsupportedOperationException("remove");
	}
}

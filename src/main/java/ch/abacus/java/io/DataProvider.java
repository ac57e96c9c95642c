/*
 * Objects implementing it pass their data to a DataWriter and from a DataReader.
 */
package ch.abacus.java.io;

public interface DataProvider {
	public void writeData(final DataWriter<?> dw);
	public void readData(final DataReader dr);
}

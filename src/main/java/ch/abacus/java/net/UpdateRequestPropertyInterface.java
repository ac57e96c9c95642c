/*
 * Lets callers set and read named string properties of a request.
 */
package ch.abacus.java.net;

public interface UpdateRequestPropertyInterface
{
	void setRequestProperty(String field, String value);

	String getRequestProperty(String field);
}

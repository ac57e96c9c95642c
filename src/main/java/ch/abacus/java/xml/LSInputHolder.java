/*
 * Holds the inputs of a DOM Level 3 LSInput as plain mutable fields, for handing a stream, reader
 * or string to a parser or resource resolver. Each setter stores the value as given, and each
 * getter returns it unchanged, with no checks or copies.
 */
package ch.abacus.java.xml;

import java.io.InputStream;
import java.io.Reader;

import org.w3c.dom.ls.LSInput;

/**
 * Einfache Implementierung von {@link LSInput}.
 */
public class LSInputHolder implements LSInput {
	/**
	 * Which of the character stream, byte stream and string data is read is left to the consumer
	 * of the LSInput; several may be set at once.
	 */
	private Reader mCharacterStream;
	private InputStream mByteStream;
	private String mStringData;
	private String mSystemId;
	private String mPublicId;
	private String mBaseURI;
	/**
	 * Only a hint for byte input; the holder itself never decodes anything.
	 */
	private String mEncoding;
	/**
	 * Defaults to false until set.
	 */
	private boolean mCertifiedText;
	
	@Override
	public Reader getCharacterStream() {
		return mCharacterStream;
	}
	
	@Override
	public void setCharacterStream(Reader characterStream) {
		mCharacterStream = characterStream;
	}
	
	@Override
	public InputStream getByteStream() {
		return mByteStream;
	}
	
	@Override
	public void setByteStream(InputStream byteStream) {
		mByteStream = byteStream;
	}
	
	@Override
	public String getStringData() {
		return mStringData;
	}
	
	@Override
	public void setStringData(String stringData) {
		mStringData = stringData;
	}
	
	@Override
	public String getSystemId() {
		return mSystemId;
	}
	
	@Override
	public void setSystemId(String systemId) {
		mSystemId = systemId;
	}
	
	@Override
	public String getPublicId() {
		return mPublicId;
	}
	
	@Override
	public void setPublicId(String publicId) {
		mPublicId = publicId;
	}
	
	@Override
	public String getBaseURI() {
		return mBaseURI;
	}
	
	@Override
	public void setBaseURI(String baseURI) {
		mBaseURI = baseURI;
	}
	
	@Override
	public String getEncoding() {
		return mEncoding;
	}
	
	@Override
	public void setEncoding(String encoding) {
		mEncoding = encoding;
	}
	
	@Override
	public boolean getCertifiedText() {
		return mCertifiedText;
	}
	
	@Override
	public void setCertifiedText(boolean certifiedText) {
		mCertifiedText = certifiedText;
	}
}

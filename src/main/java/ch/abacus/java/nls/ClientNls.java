package ch.abacus.java.nls;

import ch.abacus.java.MutableBoolean;
import ch.abacus.java.MutableString;
import ch.abacus.java.StreamUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.xml.XMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Provides access to translated text <br>
 * <br>
 * Features:
 * <ul>
 * <li>Multiple language support
 * <li>Loads nls resources from the classpath
 * <li>Supports text arguments in translated strings
 * <li>Resources support alias identifiers
 * </ul>
 * <br>
 * ClientNls.get(System.getProperty("user.language")); will be system
 * (Windows/Linux) depending but not a config setting <br>
 * <br>
 * Each TEXT element with a key (and optional comma separated aliases) holds
 * one text; its LINE elements are joined with line breaks.
 */
public class ClientNls {

	private static final Logger LOG = Logger.getLogger(ClientNls.class.getSimpleName());

	/**
	 * Cache keyed by language, then by resource class; each pair is loaded once and then shared.
	 */
	private static final ConcurrentHashMap<String, ConcurrentHashMap<Class<?>, ClientNls>> mAll = new ConcurrentHashMap<>();

	private final String mLanguage;

	/**
	 * Filled only inside get before the instance is put into mAll, and only read afterwards.
	 */
	private final HashMap<String, String> mTexts = new HashMap<>();

	private ClientNls(String language) {
		mLanguage = language;
	}

	public String getLanguage() {
		return mLanguage;
	}

	/**
	 * @param inputStream xml source (do not close the stream)
	 * @param textMap     output
	 * @throws SAXException
	 * @throws IOException
	 */
	public static void read(InputStream inputStream, @Nonnull final Map<String, String> textMap) throws SAXException, IOException {
		final MutableString key = new MutableString();
		final MutableString aliases = new MutableString();
		final StringBuilder text = new StringBuilder();
		final MutableBoolean addText = new MutableBoolean(false);
		final SAXParser sp = XMLUtil.getSAXParserNoDTD();
		sp.parse(inputStream, new DefaultHandler() {

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				// Characters directly inside TEXT are collected too, not only those inside LINE
				// elements.
				if ("TEXT".equalsIgnoreCase(qName)) {
					addText.set(true);
					key.set(attributes.getValue("key"));
					aliases.set(attributes.getValue("aliases"));
					text.delete(0, text.length());
				}
				else if ("LINE".equalsIgnoreCase(qName)) {
					addText.set(true);
					// Lines are joined with a line break, so two LINE elements "x" and "y" give
					// "x\ny". Whitespace before the first LINE is dropped.
					if (!text.toString().isBlank()) {
						text.append("\n");
					}
					else {
						text.delete(0, text.length());
					}
				}
			}

			@Override
			public void characters(char[] ch, int start, int length) throws SAXException {
				if (addText.get()) {
					text.append(ch, start, length);
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				if ("TEXT".equalsIgnoreCase(qName)) {
					addText.set(false);
					String s = text.toString();
					textMap.put(key.get(), s);
					if (aliases.get() != null) {
						// Tokens are not trimmed, and empty ones are skipped, so "a,,b" maps a and
						// b. A later key or alias overwrites an earlier one.
						StringTokenizer st = new StringTokenizer(aliases.get(), ",");
						while (st.hasMoreTokens()) {
							textMap.put(st.nextToken(), s);
						}
					}
					key.reset();
					aliases.reset();
				}
				else if ("LINE".equalsIgnoreCase(qName)) {
					// Stops collecting so whitespace between LINE elements is not added to the
					// text.
					addText.set(false);
				}
			}
		});
	}

	/**
	 * @param language like de_CH or en
	 */
	public static ClientNls get(String language) {
		return get(language, ClientNls.class, "client");
	}

	/**
	 * @param language      like de_CH or en
	 * @param resourceClass one particular root namespace resource
	 * @param baseName      the prefix of the root namespace resource name
	 */
	public static ClientNls get(@Nonnull String language, @Nonnull Class<?> resourceClass, @Nonnull String baseName) {
		ConcurrentHashMap<Class<?>, ClientNls> classMap = mAll.computeIfAbsent(language, k -> new ConcurrentHashMap<>());
		ClientNls result = classMap.get(resourceClass);
		if (result == null) {
			result = new ClientNls(language);
			// Tries the full language first, then the part before "_". For de_CH with the defaults
			// this means client_de_CH.nls, then client_de.nls.
			InputStream inputStream = resourceClass.getResourceAsStream(baseName + "_" + language + ".nls");
			if (inputStream == null && language.contains("_")) {
				inputStream = resourceClass.getResourceAsStream(baseName + "_" + StringUtil.leftOf(language, "_") + ".nls");
			}
			if (inputStream != null) {
				InputStream is = inputStream;
				try {
					read(is, result.mTexts);
				}
				catch (Exception e) {
					LOG.log(Level.WARNING, language, e);
				}
				finally {
					StreamUtil.close(is);
				}
			}
			else {
				// The fallback uses the default "client" resources of ClientNls, so this entry's
				// getLanguage returns "de".
				result = get("de");
			}
			// Two threads may load the same pair at once; the first stored instance wins, so all
			// callers share it.
			ClientNls old = classMap.putIfAbsent(resourceClass, result);
			if (old != null) {
				result = old;
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "ClientNls " + mLanguage + " " + mTexts.size() + " items";
	}

	public String getNlsText(final String key) {
		String result = mTexts.get(key);
		// The German instance never returns null, so a key missing here yields its German text or
		// "###key###".
		if (result == null && !mLanguage.equals("de")) {
			result = get("de").getNlsText(key);
			if (result == null && !mLanguage.equals("en")) {
				result = get("en").getNlsText(key);
			}
		}
		if (result == null) {
			result = "###" + key + "###";
		}
		return result;
	}

	public String getNlsText(final String key, final String... args) {
		return StringUtil.nlsTagReplace(getNlsText(key), args);
	}

	public static String getTranslatedText(final String key) {
		return ClientNls.get(System.getProperty("user.language")).getNlsText(key);
	}

	public static String getTranslatedTextArgs(final String key, final String... args) {
		return StringUtil.nlsTagReplace(ClientNls.get(System.getProperty("user.language")).getNlsText(key), args);
	}

}

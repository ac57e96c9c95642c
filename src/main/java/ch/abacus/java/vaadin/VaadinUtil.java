package ch.abacus.java.vaadin;

import javax.annotation.Nonnull;

/**
 * Statische Methoden.
 */
public final class VaadinUtil {
	/**
	 * private Konstruktor; es gibt nur statische Methoden.
	 */
	private VaadinUtil() {
	}
	
	/**
	 * Script das Überprüft, ob Vaadin im Client vorhanden ist.
	 */
	@Nonnull
	public static String getIsVaadinPresentScript() {
		// The trailing call is the script's last statement, so evaluating the script yields the
		// boolean.
		return "function abacus_isVaadinPresent() {\n" +
				"    if (window.Vaadin && window.Vaadin.Flow) {\n" +
				"        return true;\n" +
				"    }\n" +
				"    return false;\n" +
				"}\n" +
				"abacus_isVaadinPresent();";
	}
	
	/**
	 * Script, das Überprüft, ob keine Vaadin Operation im Client hängig ist.
	 */
	public static String getIsVaadinFinishedScript() {
		// Returns false while Vaadin Flow or its client map is missing, or while any client
		// reports active. An existing but empty map counts as finished.
		return "function abacus_isVaadinFinished() {\n" +
				"    if (!window.Vaadin || !window.Vaadin.Flow) {\n" +
				"        return false;\n" +
				"    }\n" +
				"    var clients = window.Vaadin.Flow.clients;\n" +
				"    if (clients) {\n" +
				"        for (var client in clients) {\n" +
				"            if (clients[client].isActive()) {\n" +
				"                return false;\n" +
				"            }\n" +
				"        }\n" +
				"        return true;\n" +
				"    } else {\n" +
				"        return false;\n" +
				"    }\n" +
				"}\n" +
				"abacus_isVaadinFinished();";
	}
}

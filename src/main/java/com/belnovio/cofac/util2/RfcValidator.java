/*
 * Static format checks built on precompiled regular expressions. A private matches method applies
 * each pattern to the whole string and returns false for null. The text checks add blank, '|' and
 * length limits on top of that. extractRfc instead searches inside free text with a bounded
 * variant of the RFC pattern. Every check reads shared immutable Pattern objects, so calls need no
 * particular order.
 */
package com.belnovio.cofac.util2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Format checks of the keys and texts that go into a CFDI, with the patterns the SAT publishes for
 * them. A null value is never valid.
 */
public class RfcValidator {

	/**
	 * Three or four letters, six digits whose month part must be 01–12 and day part 01–31, then
	 * two letters or digits and a final digit or A. Each date part is checked on its own, so a day
	 * of 31 passes for any month.
	 */
	private static final String RFC = "[A-Z&Ñ]{3,4}[0-9]{2}(0[1-9]|1[012])(0[1-9]|[12][0-9]|3[01])[A-Z0-9]{2}[0-9A]";
	private static final Pattern RFC_PATTERN = Pattern.compile(RFC);
	/**
	 * The lookbehind and lookahead reject a match glued to other letters or digits, so an
	 * RFC-shaped run inside a longer token is not extracted.
	 */
	private static final Pattern RFC_IN_TEXT = Pattern.compile("(?<![A-Z0-9&Ñ])" + RFC + "(?![A-Z0-9])");
	private static final Pattern CURP_PATTERN = Pattern.compile("[A-Z][AEIOUX][A-Z]{2}[0-9]{2}(0[1-9]|1[012])(0[1-9]|[12][0-9]|3[01])[HM]"
			+ "(AS|BC|BS|CC|CL|CM|CS|CH|DF|DG|GT|GR|HG|JC|MC|MN|MS|NT|NL|OC|PL|QT|QR|SP|SL|SR|TC|TS|TL|VZ|YN|ZS|NE)"
			+ "[B-DF-HJ-NP-TV-Z]{3}[0-9A-Z][0-9]");
	/**
	 * Hexadecimal in either case, grouped 8-4-4-4-12, 36 characters in all.
	 */
	private static final Pattern UUID_PATTERN = Pattern.compile("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}");
	/**
	 * A dot after the '@' part is required, followed by at least two letters.
	 */
	private static final Pattern EMAIL_PATTERN = Pattern.compile("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}");
	/**
	 * Customs declaration number: year, customs office, agent and number, two spaces apart.
	 */
	private static final Pattern PEDIMENTO_PATTERN = Pattern.compile("[0-9]{2}  [0-9]{2}  [0-9]{4}  [0-9]{7}");
	private static final Pattern PLACA_PATTERN = Pattern.compile("[^(?!.*\\s)\\-]{5,7}");

	/**
	 * matches() demands that the whole string fit the pattern. Surrounding spaces therefore fail,
	 * and null returns false instead of throwing.
	 */
	private static boolean matches(Pattern pattern, String value) {
		return value != null && pattern.matcher(value).matches();
	}

	/**
	 * RFC of a company (12 characters) or of a person (13).
	 */
	public static boolean isValid(String rfc) {
		return matches(RFC_PATTERN, rfc);
	}

	public static boolean isValidRfc(String rfc) {
		return isValid(rfc);
	}

	/**
	 * RFC of a person: 13 characters, four letters first.
	 */
	public static boolean isValidRfcFisica(String rfc) {
		// The 13-character length is what tells a person from a company: 4 letters + 6 digits + 3
		// characters = 13, against 3 + 6 + 3 = 12.
		return isValid(rfc) && rfc.length() == 13;
	}

	public static boolean isValidCurp(String curp) {
		return matches(CURP_PATTERN, curp);
	}

	public static boolean isValidUuid(String uuid) {
		return matches(UUID_PATTERN, uuid);
	}

	public static boolean isValidEmail(String email) {
		return matches(EMAIL_PATTERN, email);
	}

	public static boolean isValidPedimento(String pedimento) {
		// Exactly two spaces between groups: 2 + 2 + 2 + 2 + 4 + 2 + 7 = 21 characters. Single
		// spaces fail.
		return matches(PEDIMENTO_PATTERN, pedimento);
	}

	/**
	 * Plate of a vehicle or trailer: 5 to 7 characters, no spaces or dashes.
	 */
	public static boolean isValidPlaca(String placa) {
		return matches(PLACA_PATTERN, placa);
	}

	/**
	 * A text of an address or description: not blank and without the '|' that separates the fields
	 * of the original chain.
	 */
	public static boolean isValidText(String text) {
		// Blankness is judged after trim, but a '|' anywhere, even among spaces, rejects the text.
		return text != null && !text.trim().isEmpty() && text.indexOf('|') < 0;
	}

	public static boolean isValidCalle(String calle) {
		// The length counts the untrimmed text. 99 characters plus two trailing spaces make 101
		// and are rejected. The same holds for numero (55) and referencia (250).
		return isValidText(calle) && calle.length() <= 100;
	}

	public static boolean isValidNumero(String numero) {
		return isValidText(numero) && numero.length() <= 55;
	}

	public static boolean isValidReferencia(String referencia) {
		return isValidText(referencia) && referencia.length() <= 250;
	}

	/**
	 * The first RFC written in a text, or null when the text holds none.
	 */
	public static String extractRfc(String text) {
		if (text == null) {
			return null;
		}
		// The text is uppercased before the search, so a lowercase RFC is found and returned
		// uppercase. Only the first match is returned.
		Matcher matcher = RFC_IN_TEXT.matcher(text.toUpperCase());
		return matcher.find() ? matcher.group() : null;
	}
}

/*
 * Builds a CURP-style key from name parts, birth date, gender and birth state, and reads gender,
 * birth date and state back out of such a key. generateCurp trims and upper-cases the names and
 * strips leading particles and titles. It then appends, in order, four letters, a YYMMDD date, a
 * gender letter, a two-letter state code and three consonants. Two static tables, filled once at
 * class load, drive the lookups: stateCodes serves both name-to-code and code-to-name lookups, and
 * forbiddenWords lists four-letter openings that must be altered. The getters read the same fixed
 * positions that generateCurp writes.
 */
package com.belnovio.cofac.accounting2;

import com.belnovio.common.util.FormatUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CurpGenerator {
	/**
	 * Maps display names to codes. Keys must equal the stateName argument exactly, case and
	 * accents included, or getStateCodeByName throws. Reverse lookups scan this map by value.
	 */
	private static Map<String, String> stateCodes = new HashMap<String, String>();
	/**
	 * Holds uppercase four-letter strings that are compared with the first four characters of a
	 * generated key.
	 */
	private static List<String> forbiddenWords;
	/**
	 * These codes are written at key positions 11 and 12. Every value below is distinct, so
	 * getStateNameByCode finds at most one name per code.
	 */
	public static final String AGUASCALIENTES = "AS";
	public static final String BAJA_CALIFORNIA = "BC";
	public static final String BAJA_CALIFORNIA_SUR = "BS";
	public static final String CAMPECHE = "CC";
	public static final String CHIAPAS = "CS";
	public static final String CHIHUAHUA = "CH";
	public static final String COAHUILA = "CL";
	public static final String COLIMA = "CM";
	public static final String DISTRITO_FEDERAL = "DF";
	public static final String DURANGO = "DG";
	public static final String GUANAJUATO = "GT";
	public static final String GUERRERO = "GR";
	public static final String HIDALGO = "HG";
	public static final String JALISCO = "JC";
	public static final String ESTADO_DE_MEXICO = "MC";
	public static final String MICHOACAN = "MN";
	public static final String MORELOS = "MS";
	public static final String NAYARIT = "NT";
	public static final String NUEVO_LEON = "NL";
	public static final String OAXACA = "OC";
	public static final String PUEBLA = "PL";
	public static final String QUERETARO = "QT";
	public static final String QUINTANA_ROO = "QR";
	public static final String SAN_LUIS_POTOSI = "SP";
	public static final String SINALOA = "SL";
	public static final String SONORA = "SR";
	public static final String TABASCO = "TC";
	public static final String TLAXCALA = "TL";
	public static final String TAMAULIPAS = "TS";
	public static final String VERACRUZ = "VZ";
	public static final String YUCATAN = "YN";
	public static final String ZACATECAS = "ZS";
	public static final String EXTRANJERO = "NE";
	
	static{
		// Names are matched literally: "Michoacan" has no accent while "Querétaro" and "Yucatán"
		// do, so callers must pass these exact spellings.
		stateCodes.put("Aguascalientes",AGUASCALIENTES);
		stateCodes.put("Baja California",BAJA_CALIFORNIA);
		stateCodes.put("Baja California Sur",BAJA_CALIFORNIA_SUR);
		stateCodes.put("Campeche",CAMPECHE);
		stateCodes.put("Chiapas",CHIAPAS);
		stateCodes.put("Chihuahua",CHIHUAHUA);
		stateCodes.put("Coahuila",COAHUILA);
		stateCodes.put("Colima",COLIMA);
		stateCodes.put("Distrito Federal",DISTRITO_FEDERAL);
		stateCodes.put("Durango",DURANGO);
		stateCodes.put("Guanajuato",GUANAJUATO);
		stateCodes.put("Guerrero",GUERRERO);
		stateCodes.put("Hidalgo",HIDALGO);
		stateCodes.put("Jalisco",JALISCO);
		stateCodes.put("Estado de México",ESTADO_DE_MEXICO);
		stateCodes.put("Michoacan",MICHOACAN);
		stateCodes.put("Morelos",MORELOS);
		stateCodes.put("Nayarit",NAYARIT);
		stateCodes.put("Nuevo León",NUEVO_LEON);
		stateCodes.put("Oaxaca",OAXACA);
		stateCodes.put("Puebla",PUEBLA);
		stateCodes.put("Querétaro",QUERETARO);
		stateCodes.put("Quintana Roo",QUINTANA_ROO);
		stateCodes.put("San Luis Potosí",SAN_LUIS_POTOSI);
		stateCodes.put("Sinaloa",SINALOA);
		stateCodes.put("Sonora",SONORA);
		stateCodes.put("Tabasco",TABASCO);
		stateCodes.put("Tlaxcala",TLAXCALA);
		stateCodes.put("Tamaulipas",TAMAULIPAS);
		stateCodes.put("Veracruz",VERACRUZ);
		stateCodes.put("Yucatán",YUCATAN);
		stateCodes.put("Zacatecas",ZACATECAS);
		stateCodes.put("Extranjero",EXTRANJERO);
		
		// Order is irrelevant, because isForbiddenWord only tests exact, case-sensitive membership
		// with a linear scan.
		forbiddenWords = new ArrayList<String>();
		forbiddenWords.add("BACA");
		forbiddenWords.add("LOCO");
		forbiddenWords.add("BAKA");
		forbiddenWords.add("LOKA");
		forbiddenWords.add("BUEI");
		forbiddenWords.add("LOKO");
		forbiddenWords.add("BUEY");
		forbiddenWords.add("MAME");
		forbiddenWords.add("CACA");
		forbiddenWords.add("MAMO");
		forbiddenWords.add("CACO");
		forbiddenWords.add("MEAR");
		forbiddenWords.add("CAGA");
		forbiddenWords.add("MEAS");
		forbiddenWords.add("CAGO");
		forbiddenWords.add("MEON");
		forbiddenWords.add("CAKA");
		forbiddenWords.add("MIAR");
		forbiddenWords.add("CAKO");
		forbiddenWords.add("MION");
		forbiddenWords.add("COGE");
		forbiddenWords.add("MOCO");
		forbiddenWords.add("COGI");
		forbiddenWords.add("MOKO");
		forbiddenWords.add("COJA");
		forbiddenWords.add("MULA");
		forbiddenWords.add("COJE");
		forbiddenWords.add("MULO");
		forbiddenWords.add("COJI");
		forbiddenWords.add("NACA");
		forbiddenWords.add("COJO");
		forbiddenWords.add("NACO");
		forbiddenWords.add("COLA");
		forbiddenWords.add("PEDA");
		forbiddenWords.add("CULO");
		forbiddenWords.add("PEDO");
		forbiddenWords.add("FALO");
		forbiddenWords.add("PENE");
		forbiddenWords.add("FETO");
		forbiddenWords.add("PIPI");
		forbiddenWords.add("GETA");
		forbiddenWords.add("PITO");
		forbiddenWords.add("GUEI");
		forbiddenWords.add("POPO");
		forbiddenWords.add("GUEY");
		forbiddenWords.add("PUTA");
		forbiddenWords.add("JETA");
		forbiddenWords.add("PUTO");
		forbiddenWords.add("JOTO");
		forbiddenWords.add("QULO");
		forbiddenWords.add("KACA");
		forbiddenWords.add("RATA");
		forbiddenWords.add("KACO");
		forbiddenWords.add("ROBA");
		forbiddenWords.add("KAGA");
		forbiddenWords.add("ROBE");
		forbiddenWords.add("KAGO");
		forbiddenWords.add("ROBO");
		forbiddenWords.add("KAKA");
		forbiddenWords.add("RUIN");
		forbiddenWords.add("KAKO");
		forbiddenWords.add("SENO");
		forbiddenWords.add("KOGE");
		forbiddenWords.add("TETA");
		forbiddenWords.add("KOGI");
		forbiddenWords.add("VACA");
		forbiddenWords.add("KOJA");
		forbiddenWords.add("VAGA");
		forbiddenWords.add("KOJE");
		forbiddenWords.add("VAGO");
		forbiddenWords.add("KOJI");
		forbiddenWords.add("VAKA");
		forbiddenWords.add("KOJO");
		forbiddenWords.add("VUEI");
		forbiddenWords.add("KOLA");
		forbiddenWords.add("VUEY");
		forbiddenWords.add("KULO");
		forbiddenWords.add("WUEI");
		forbiddenWords.add("LILO");
		forbiddenWords.add("WUEY");
		forbiddenWords.add("LOCA");
	}
	
	/**
	 * Genera la CURP.
	 */
	public static String generateCurp(final String paternalSurname, final String maternalSurname,
			final String firstName, final String gender, final int birthdayDay, final int birthdayMonth,
			final int birthdayYear, final String stateName) {

		// trimToEmpty turns null into "", so null names do not throw here; a null or blank surname
		// is then caught by the length check.
		String paternal = StringUtils.upperCase(StringUtils.trimToEmpty(paternalSurname));
		String maternal = StringUtils.upperCase(StringUtils.trimToEmpty(maternalSurname));
		String first = StringUtils.upperCase(StringUtils.trimToEmpty(firstName));

		// If either surname is shorter than three characters after trimming, the result is ""
		// instead of a key. firstName may be empty.
		if (paternal.length() < 3 || maternal.length() < 3) {
			return "";
		}

		// Particles are stripped before the title and first-word steps, one per call. So "DE LA
		// CRUZ" becomes "LA CRUZ", and as maternal, keepFirstWord then leaves only "LA".
		paternal = removeSurnamePrefix(paternal);
		maternal = removeSurnamePrefix(maternal);
		first = removeSurnamePrefix(first);
		// paternal keeps all its words after title removal, while the other two values are cut to
		// their first word. This is why the last consonant loop stops at a space.
		paternal = removeFirstNameTitle(paternal);
		maternal = keepFirstWord(maternal);
		first = keepFirstWord(first);

		// Vowel tests below use uppercase vowels, accented ones included.
		StringBuilder builder = new StringBuilder();
		String vowels = "AEIOUÁÉÍÓÚÜ";

		// Primera letra del Apellido Paterno.
		builder.append(normalizeChar(maternal.charAt(0)));

		// Primera vocal del Apellido Paterno despues de la primera letra.
		char firstVowel = 'X';
		// The scan starts at index 1 because index 0 was already used, and 'X' stays if no vowel
		// follows. For example, "CRUZ" skips R and takes U.
		for (int i = 1; i < maternal.length(); i++) {
			if (StringUtils.contains(vowels, maternal.charAt(i))) {
				firstVowel = maternal.charAt(i);
				break;
			}
		}
		builder.append(normalizeChar(firstVowel));

		// Primera letra del Apellido Materno.
		if (first.length() == 0) {
			// A null or blank firstName leaves first empty, and this slot becomes 'X'.
			builder.append("X");
		} else {
			builder.append(normalizeChar(first.charAt(0)));
		}

		// Primera letra del Nombre.
		builder.append(normalizeChar(paternal.charAt(0)));

		// Verificamos si contiene una palabra prohibida.
		if (isForbiddenWord(builder.toString())) {
			// On a match, the first character is kept, the second becomes 'X', and the third and
			// fourth are kept, so "BACA" becomes "BXCA" and the block stays four long.
			String c1 = StringUtils.substring(builder.toString(), 0, 1);
			String c2 = StringUtils.substring(builder.toString(), 2, 4);
			builder = new StringBuilder();
			builder.append(c1);
			builder.append("X");
			builder.append(c2);
		}

		// Fecha de nacimiento.
		builder.append(StringUtils.substring(Integer.toString(birthdayYear), 2));
		// The year contributes its digits from index 2 on, so 1985 gives "85", while a year of
		// fewer than three digits adds nothing. birthdayMonth is taken as zero-based: 0 is written
		// as month 1.
		builder.append(FormatUtils.TwoDigitsFormat.format(birthdayMonth + 1));
		// The day is used as given, with no range check. After it, 'H' is written only for the
		// exact string "Hombre", with null or anything else giving 'M'. An unmapped state name
		// throws from getStateCodeByName and aborts the key.
		builder.append(FormatUtils.TwoDigitsFormat.format(birthdayDay));

		// Sexo.
		builder.append("Hombre".equals(gender) ? 'H' : 'M');

		// Clave del estado de nacimiento.
		builder.append(getStateCodeByName(stateName));

		// Primera consonante del Apellido Paterno despues de la primera letra.
		char c1 = 'X';
		// Any character not in vowels counts here, so '-', '.' or an apostrophe is taken and then
		// turned into 'X' by normalizeChar; "O'NEIL" yields 'X'.
		for (int i = 1; i < maternal.length(); i++) {
			if (!StringUtils.contains(vowels, maternal.charAt(i))) {
				c1 = maternal.charAt(i);
				break;
			}
		}
		builder.append(normalizeChar(c1));

		// Primera consonante del Apellido Materno despues de la primera letra.
		if (first.length() != 0) {
			// c1 is reset so the previous consonant is not reused when first has none after index
			// 1; "AE" gives 'X'.
			c1 = 'X';
			for (int i = 1; i < first.length(); i++) {
				if (!StringUtils.contains(vowels, first.charAt(i))) {
					c1 = first.charAt(i);
					break;
				}
			}
			builder.append(normalizeChar(c1));
		} else {
			builder.append("X");
		}

		// Primera consonante del Nombre despues de la primera letra.
		c1 = 'X';
		// The loop stops at the first space as well as at the end, so "AI BR" yields 'X' because
		// the space comes before any consonant.
		for (int i = 1; i < paternal.length() && paternal.charAt(i) != ' '; i++) {
			if (!StringUtils.contains(vowels, paternal.charAt(i))) {
				c1 = paternal.charAt(i);
				break;
			}
		}
		builder.append(normalizeChar(c1));

		// With a four-digit year and two-digit month and day, the key has 16 characters: gender
		// sits at index 10 and the state at 11–12, which are the positions the getters read.
		return builder.toString();
	}

	/**
	 * Removes one leading particle such as "DEL " when a space follows the first word, so "DEL
	 * VALLE" becomes "VALLE". A single word is returned unchanged.
	 */
	private static String removeSurnamePrefix(String value) {
		if (StringUtils.indexOf(value, ' ') > 0) {
			if (value.startsWith("DA ") ||
					value.startsWith("DAS ") ||
					value.startsWith("DE ") ||
					value.startsWith("DEL ") ||
					value.startsWith("DER ") ||
					value.startsWith("DI ") ||
					value.startsWith("DIE ") ||
					value.startsWith("DD ") ||
					value.startsWith("EL ") ||
					value.startsWith("LA ") ||
					value.startsWith("LOS ") ||
					value.startsWith("LAS ") ||
					value.startsWith("LE ") ||
					value.startsWith("LES ") ||
					value.startsWith("MAC ") ||
					value.startsWith("MC ") ||
					value.startsWith("VAN ") ||
					value.startsWith("VON ") ||
					value.startsWith("Y ")) {
				value = StringUtils.trimToEmpty(StringUtils.substring(value, StringUtils.indexOf(value, ' ')));
			}
		}
		return value;
	}

	/**
	 * Drops one leading title such as "MARIA " or "J. " from a multi-word value, so "MARIA ELENA"
	 * becomes "ELENA". A lone "MARIA" is kept because it has no space.
	 */
	private static String removeFirstNameTitle(String value) {
		if (StringUtils.indexOf(value, ' ') > 0) {
			if (value.startsWith("MARIA ") ||
					value.startsWith("MARÍA ") ||
					value.startsWith("MA. ") ||
					value.startsWith("MA ") ||
					value.startsWith("JOSE ") ||
					value.startsWith("JOSÉ ") ||
					value.startsWith("J. ") ||
					value.startsWith("J ")) {
				value = StringUtils.trimToEmpty(StringUtils.substring(value, StringUtils.indexOf(value, ' ')));
			}
		}
		return value;
	}

	/**
	 * Returns the text before the first space, so "ANA SOFIA" gives "ANA". A value with no space,
	 * or an empty one, passes through.
	 */
	private static String keepFirstWord(String value) {
		if (StringUtils.indexOf(value, ' ') > 0) {
			value = StringUtils
					.trimToEmpty(StringUtils.substring(value, 0, StringUtils.indexOf(value, ' ')));
		}
		return value;
	}

	/**
	 * Ñ and the characters '/', '-', '.' and apostrophe become 'X', and accented or umlauted
	 * uppercase vowels become plain ones. Everything else, including lowercase letters, is
	 * returned as is.
	 */
	private static char normalizeChar(final char c) {
		if ('Ñ' == c) {
			return 'X';
		} else if ('/' == c) {
			return 'X';
		} else if ('-' == c) {
			return 'X';
		} else if ('.' == c) {
			return 'X';
		} else if ('\'' == c) {
			return 'X';
		} else if ('Á' == c) {
			return 'A';
		} else if ('É' == c) {
			return 'E';
		} else if ('Í' == c) {
			return 'I';
		} else if ('Ó' == c) {
			return 'O';
		} else if ('Ú' == c) {
			return 'U';
		} else if ('Ü' == c) {
			return 'U';
		} else {
			return c;
		}
	}

	private static boolean isForbiddenWord(final String string) {
		return forbiddenWords.contains(string);
	}

	/**
	 * Reads index 10. 'H' in either case gives "Hombre"; any other letter, a too-short string or
	 * null gives "Mujer".
	 */
	public static String getGender(String curp) {
		if ("H".equalsIgnoreCase(StringUtils.substring(curp, 10, 11))) {
			return "Hombre";
		}
		return "Mujer";
	}

	/**
	 * Takes indexes 4 to 9, the YYMMDD block. A shorter input yields a shorter or empty string
	 * before parsing.
	 */
	public static Date getBirthDate(final String curp) {
		String string = StringUtils.substring(curp, 4, 10);
		return FormatUtils.parse(FormatUtils.YearShortMonthDayFormat, string);
	}

	public static String getStateFromCurp(String curp) {
		// Indexes 11 and 12 hold the state code, and an unknown code yields "".
		String stringNumber = StringUtils.substring(curp, 11, 13);
		return getStateNameByCode(stringNumber);
	}

	/**
	 * Any name that is not a key, null included, raises RuntimeException rather than producing a
	 * placeholder code.
	 */
	public static String getStateCodeByName(final String stateName) {
		if (stateCodes.containsKey(stateName)) {
			return stateCodes.get(stateName);
		}
		throw new RuntimeException("El estado no existe: " + stateName);
	}
	
	public static String getStateNameByCode(final String code) {
		// The map is keyed by name, so this scans all entries and returns "" when no value equals
		// code.
		for (Map.Entry<String, String> entry : stateCodes.entrySet()) {
			if (code.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return "";
	}
}

/*
 * Builds a 16-character personal code from names, birth date, sex and birth state, and reads sex,
 * birth date and state back out of such a code. generate normalizes the name fields by trimming,
 * upper-casing, removing a leading particle or common first name and keeping one word. It then
 * takes letters and internal vowels or consonants from those fields. If the first four characters
 * match the forbidden list, the second one becomes X. It appends date digits, sex, state code and
 * three consonants. The two static collections, filled once in the class initializer, are shared
 * by generation and by the reverse readers, which depend on the fixed positions generate writes.
 */
package com.belnovio.cofac.util2;

import static com.belnovio.common.util.FormatUtils.TwoDigitsFormat;
import static org.apache.commons.lang3.StringUtils.contains;
import static org.apache.commons.lang3.StringUtils.indexOf;
import static org.apache.commons.lang3.StringUtils.substring;
import static org.apache.commons.lang3.StringUtils.trimToEmpty;
import static org.apache.commons.lang3.StringUtils.upperCase;

import com.belnovio.common.util.LocalDateUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generador de CURP.
 */
public class CurpGenerator {
  /**
   * State display name to two-letter code; stateCodeByName reads it by key and stateNameByCode
   * scans its values, so one map serves both directions.
   */
  private static Map<String, String> stateCodes = new HashMap<String, String>();
  /**
   * Four-letter prefixes that generate must not emit; it checks them with exact List.contains, so
   * entries only match the already upper-cased, accent-free output of normalizeChar.
   */
  private static List<String> forbiddenWords;
  /**
   * Two-letter codes written at positions 11 and 12 of the generated code; all 33 are distinct, so
   * the reverse lookup by value finds at most one name.
   */
  public static final String STATE_AGUASCALIENTES = "AS";
  public static final String STATE_BAJA_CALIFORNIA = "BC";
  public static final String STATE_BAJA_CALIFORNIA_SUR = "BS";
  public static final String STATE_CAMPECHE = "CC";
  public static final String STATE_CHIAPAS = "CS";
  public static final String STATE_CHIHUAHUA = "CH";
  public static final String STATE_COAHUILA = "CL";
  public static final String STATE_COLIMA = "CM";
  public static final String STATE_DISTRITO_FEDERAL = "DF";
  public static final String STATE_DURANGO = "DG";
  public static final String STATE_GUANAJUATO = "GT";
  public static final String STATE_GUERRERO = "GR";
  public static final String STATE_HIDALGO = "HG";
  public static final String STATE_JALISCO = "JC";
  public static final String STATE_ESTADO_DE_MEXICO = "MC";
  public static final String STATE_MICHOACAN = "MN";
  public static final String STATE_MORELOS = "MS";
  public static final String STATE_NAYARIT = "NT";
  public static final String STATE_NUEVO_LEON = "NL";
  public static final String STATE_OAXACA = "OC";
  public static final String STATE_PUEBLA = "PL";
  public static final String STATE_QUERETARO = "QT";
  public static final String STATE_QUINTANA_ROO = "QR";
  public static final String STATE_SAN_LUIS_POTOSI = "SP";
  public static final String STATE_SINALOA = "SL";
  public static final String STATE_SONORA = "SR";
  public static final String STATE_TABASCO = "TC";
  public static final String STATE_TLAXCALA = "TL";
  public static final String STATE_TAMAULIPAS = "TS";
  public static final String STATE_VERACRUZ = "VZ";
  public static final String STATE_YUCATAN = "YN";
  public static final String STATE_ZACATECAS = "ZS";
  public static final String STATE_EXTRANJERO = "NE";

  static {
    // Keys are the exact names callers must pass as estado, with case and accents included:
    // "Querétaro" matches but "Queretaro" makes stateCodeByName throw.
    stateCodes.put("Aguascalientes", STATE_AGUASCALIENTES);
    stateCodes.put("Baja California", STATE_BAJA_CALIFORNIA);
    stateCodes.put("Baja California Sur", STATE_BAJA_CALIFORNIA_SUR);
    stateCodes.put("Campeche", STATE_CAMPECHE);
    stateCodes.put("Chiapas", STATE_CHIAPAS);
    stateCodes.put("Chihuahua", STATE_CHIHUAHUA);
    stateCodes.put("Coahuila", STATE_COAHUILA);
    stateCodes.put("Colima", STATE_COLIMA);
    stateCodes.put("Ciudad de México", STATE_DISTRITO_FEDERAL);
    stateCodes.put("Durango", STATE_DURANGO);
    stateCodes.put("Guanajuato", STATE_GUANAJUATO);
    stateCodes.put("Guerrero", STATE_GUERRERO);
    stateCodes.put("Hidalgo", STATE_HIDALGO);
    stateCodes.put("Jalisco", STATE_JALISCO);
    stateCodes.put("Estado de México", STATE_ESTADO_DE_MEXICO);
    stateCodes.put("Michoacan", STATE_MICHOACAN);
    stateCodes.put("Morelos", STATE_MORELOS);
    stateCodes.put("Nayarit", STATE_NAYARIT);
    stateCodes.put("Nuevo León", STATE_NUEVO_LEON);
    stateCodes.put("Oaxaca", STATE_OAXACA);
    stateCodes.put("Puebla", STATE_PUEBLA);
    stateCodes.put("Querétaro", STATE_QUERETARO);
    stateCodes.put("Quintana Roo", STATE_QUINTANA_ROO);
    stateCodes.put("San Luis Potosí", STATE_SAN_LUIS_POTOSI);
    stateCodes.put("Sinaloa", STATE_SINALOA);
    stateCodes.put("Sonora", STATE_SONORA);
    stateCodes.put("Tabasco", STATE_TABASCO);
    stateCodes.put("Tlaxcala", STATE_TLAXCALA);
    stateCodes.put("Tamaulipas", STATE_TAMAULIPAS);
    stateCodes.put("Veracruz", STATE_VERACRUZ);
    stateCodes.put("Yucatán", STATE_YUCATAN);
    stateCodes.put("Zacatecas", STATE_ZACATECAS);
    stateCodes.put("Extranjero", STATE_EXTRANJERO);
    // The initializer runs after the field initializers above, so stateCodes already exists when
    // it is filled, and both collections are complete before any static method can run.
    forbiddenWords = new ArrayList<>();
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
   * Returns "" when the trimmed first names or paternal surname have fewer than 3 characters. A
   * null name counts as empty. An estado that is not a map key throws RuntimeException. The year
   * contributes the digits from index 2 on, so 1985 gives 85. The month is written as mes + 1, so
   * mes 2 gives 03. The day is written as given, zero-padded to two digits. Only sexo exactly
   * "Hombre" yields H, and any other value, null included, yields M.
   */
  public static String generate(
      String nombres, String apellidoPaterno, String apellidoMaterno, String sexo, int dia, int mes,
      int anio, String estado
  ) {
    String apellidoPaternoText = upperCase(trimToEmpty(apellidoPaterno));
    String apellidoMaternoText = upperCase(trimToEmpty(apellidoMaterno));
    String nombresText = upperCase(trimToEmpty(nombres));
    // The length check runs on the unstripped text. The strip helpers only cut a prefix when a
    // non-space character follows it on trimmed input, so every later charAt(0) on these fields
    // has at least one character.
    if (nombresText.length() < 3 || apellidoPaternoText.length() < 3) {
      return "";
    }
    // Buscar nombres compuestos
    apellidoPaternoText = stripSurnamePrefix(apellidoPaternoText);
    // The maternal surname may be empty; the helpers leave it empty, and the code below writes X
    // for it in both of its positions.
    apellidoMaternoText = stripSurnamePrefix(apellidoMaternoText);
    // First names also go through the surname-particle stripping before the first-name stripping,
    // so "DEL CARMEN" becomes "CARMEN".
    nombresText = stripSurnamePrefix(nombresText);
    // Quitar los nombres compuestos del inicio
    nombresText = stripFirstNamePrefix(nombresText);
    // Only the first remaining word of each surname is used: "GARCIA LOPEZ" becomes "GARCIA".
    apellidoMaternoText = firstWord(apellidoMaternoText);
    apellidoPaternoText = firstWord(apellidoPaternoText);
    // Procesar
    StringBuilder curp = new StringBuilder();
    // Accented vowels and Ü count as vowels in the searches below; normalizeChar then maps any
    // picked one to its plain letter.
    String vocales = "AEIOUÁÉÍÓÚÜ";
    // 1- De acuerdo al apellido paterno
    // La primera letra del apellido paterno
    curp.append(normalizeChar(apellidoPaternoText.charAt(0)));
    // La primera vocal interna del apellido paterno
    char r = 'X';
    // The search starts at index 1 because the first letter is already used. For "PEREZ" it finds
    // E at index 1, and a surname with no later vowel gives X.
    for (int i = 1; i < apellidoPaternoText.length(); i++) {
      if (contains(vocales, apellidoPaternoText.charAt(i))) {
        r = apellidoPaternoText.charAt(i);
        break;
      }
    }
    // normalizeChar turns an accented vowel into its plain letter and Ñ or punctuation into X, so
    // these four characters are what the forbidden-word check sees.
    curp.append(normalizeChar(r));
    // La primera letra del apellido materno
    if (apellidoMaternoText.length() == 0) {
      curp.append("X");
    } else {
      curp.append(normalizeChar(apellidoMaternoText.charAt(0)));
    }
    // La primera letra del nombre
    curp.append(normalizeChar(nombresText.charAt(0)));
    // Si la formacion anterior genera una palabra inconveniente cambiar la segunda letra por X
    if (isForbidden(curp.toString())) {
      // Keeps character 0, puts X in place of character 1 and keeps characters 2 and 3: "VACA"
      // becomes "VXCA". The rebuilt builder then receives the remaining parts.
      String tmp1 = substring(curp.toString(), 0, 1);
      String tmp2 = substring(curp.toString(), 2, 4);
      curp = new StringBuilder();
      curp.append(tmp1);
      curp.append("X");
      curp.append(tmp2);
    }
    // 2- De acuerdo a la fecha de nacimiento
    // Los dos ultimos digitos del anio
    curp.append(substring(Integer.toString(anio), 2));
    // Los dos digitos del mes con cero al principio si es necesario
    curp.append(TwoDigitsFormat.format(mes + 1));
    // Los dos digitos del dia con cero al principio si es necesario
    curp.append(TwoDigitsFormat.format(dia));
    // 3- Sexo
    curp.append("Hombre".equals(sexo) ? 'H' : 'M');
    // 4- Estado donde se nacio / registro
    curp.append(stateCodeByName(estado));
    // 5- De acuerdo al apellido paterno
    // La primera consonante interna del apellido paterno
    r = 'X';
    // Any character not in vocales counts as a consonant here, including Ñ or punctuation, which
    // normalizeChar then writes as X. For "PEREZ" this finds R.
    for (int i = 1; i < apellidoPaternoText.length(); i++) {
      if (!contains(vocales, apellidoPaternoText.charAt(i))) {
        r = apellidoPaternoText.charAt(i);
        break;
      }
    }
    curp.append(normalizeChar(r));
    // La primera consonante interna del apellido materno
    if (apellidoMaternoText.length() != 0) {
      // Same search on the maternal surname: "LOPEZ" skips O and picks P. An empty maternal
      // surname writes X instead.
      r = 'X';
      for (int i = 1; i < apellidoMaternoText.length(); i++) {
        if (!contains(vocales, apellidoMaternoText.charAt(i))) {
          r = apellidoMaternoText.charAt(i);
          break;
        }
      }
      curp.append(normalizeChar(r));
    } else {
      curp.append("X");
    }
    // 6- De acuerdo al nombre
    // La primera consonante interna del nombre
    r = 'X';
    // This loop also stops at the first space, so only the first word of the name is searched; if
    // that word has no internal consonant the result is X even when a later word has one.
    for (int i = 1; i < nombresText.length() && nombresText.charAt(i) != ' '; i++) {
      if (!contains(vocales, nombresText.charAt(i))) {
        r = nombresText.charAt(i);
        break;
      }
    }
    curp.append(normalizeChar(r));
    // Example: JUAN, PEREZ, LOPEZ, "Hombre", dia 5, mes 2, anio 1985, "Jalisco" gives
    // PELJ850305HJCRPN.
    return curp.toString();
  }

  /**
   * Removes at most one leading particle, and only when a space follows it; "DEL RIO" becomes
   * "RIO", while a single word such as "DEL" is returned unchanged. Expects trimmed, upper-cased
   * input.
   */
  private static String stripSurnamePrefix(String in) {
    String out = in;
    if (indexOf(in, ' ') > 0) {
      if (out.startsWith("DA ") || out.startsWith("DAS ") || out.startsWith("DE ")
          || out.startsWith("DEL ") || out.startsWith("DER ") || out.startsWith("DI ")
          || out.startsWith("DIE ") || out.startsWith("DD ") || out.startsWith("EL ")
          || out.startsWith("LA ") || out.startsWith("LOS ") || out.startsWith("LAS ")
          || out.startsWith("LE ") || out.startsWith("LES ") || out.startsWith("MAC ")
          || out.startsWith("MC ") || out.startsWith("VAN ") || out.startsWith("VON ")
          || out.startsWith("Y ")) {
        // Cuts from the first space and trims, so " RIO" becomes "RIO".
        out = trimToEmpty(substring(out, indexOf(out, ' ')));
      }
    }
    return out;
  }

  /**
   * Drops one leading MARIA or JOSE form or abbreviation when another word follows, so "MARIA
   * LUISA" yields "LUISA" but "MARIA" alone stays.
   */
  private static String stripFirstNamePrefix(String in) {
    String out = in;
    if (indexOf(in, ' ') > 0) {
      if (out.startsWith("MARIA ") || out.startsWith("MARÍA ") || out.startsWith("MA. ")
          || out.startsWith("MA ") || out.startsWith("JOSE ") || out.startsWith("JOSÉ ")
          || out.startsWith("J. ") || out.startsWith("J ")) {
        out = trimToEmpty(substring(out, indexOf(out, ' ')));
      }
    }
    return out;
  }

  /**
   * Returns the text before the first space, or the input unchanged when it has no space; "LOPEZ
   * DIAZ" gives "LOPEZ".
   */
  private static String firstWord(String in) {
    String out = in;
    if (indexOf(in, ' ') > 0) {
      out = trimToEmpty(substring(out, 0, indexOf(out, ' ')));
    }
    return out;
  }

  /**
   * Only upper-case accented forms are mapped, which is enough because generate upper-cases every
   * field first; any character not listed passes through unchanged.
   */
  private static char normalizeChar(char ch) {
    if (Character.valueOf('Ñ').equals(ch)) {
      return 'X';
    } else if (Character.valueOf('/').equals(ch)) {
      return 'X';
    } else if (Character.valueOf('-').equals(ch)) {
      return 'X';
    } else if (Character.valueOf('.').equals(ch)) {
      return 'X';
    } else if (Character.valueOf('\'').equals(ch)) {
      return 'X';
    } else if (Character.valueOf('Á').equals(ch)) {
      return 'A';
    } else if (Character.valueOf('É').equals(ch)) {
      return 'E';
    } else if (Character.valueOf('Í').equals(ch)) {
      return 'I';
    } else if (Character.valueOf('Ó').equals(ch)) {
      return 'O';
    } else if (Character.valueOf('Ú').equals(ch)) {
      return 'U';
    } else if (Character.valueOf('Ü').equals(ch)) {
      return 'U';
    }
    return ch;
  }

  /**
   * Exact, case-sensitive match of the four-character prefix against the list.
   */
  private static boolean isForbidden(String curp) {
    return forbiddenWords.contains(curp);
  }

  /**
   * Reads the character at index 10, where generate writes the sex. Anything other than h or H,
   * including a code too short to reach it, gives "Mujer".
   */
  public static String genderOf(String curp) {
    return "H".equalsIgnoreCase(substring(curp, 10, 11)) ? "Hombre" : "Mujer";
  }

  /**
   * Parses characters 4 to 9, the YYMMDD block generate writes; text that does not fit the
   * formatter makes LocalDate.parse throw DateTimeParseException.
   */
  public static LocalDate birthDateOf(String curp) {
    return LocalDate.parse(substring(curp, 4, 10), LocalDateUtils.YearShortMonthDayFormat);
  }

  /**
   * Characters 11 and 12 are the state code. An unknown code gives "" through stateNameByCode.
   */
  public static String stateOf(String curp) {
    String stateName = stateNameByCode(substring(curp, 11, 13));
    return stateName;
  }

  /**
   * Exact key match on the display name; an unknown or null name throws instead of returning a
   * default.
   */
  public static String stateCodeByName(String stateName) {
    if (stateCodes.containsKey(stateName)) {
      return stateCodes.get(stateName);
    }
    throw new RuntimeException("El estado no existe: " + stateName);
  }

  /**
   * Linear scan of the map values; returns the matching display name, or "" when no state has this
   * code.
   */
  public static String stateNameByCode(String stateCode) {
    for (Map.Entry<String, String> entry : stateCodes.entrySet()) {
      if (stateCode.equals(entry.getValue())) {
        return entry.getKey();
      }
    }
    return "";
  }
}

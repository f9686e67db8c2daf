/*
 * Holds fixed geographic reference data as public static constants. The plain Spanish-language
 * name strings cover Mexican states. The NamedDescription objects pair a short code with a display
 * name for Mexican states, US states and Canadian provinces and territories. Each of the four
 * static factories starts from an empty DescriptionCatalog, adds a fixed list of those description
 * constants, then returns it to the caller. The class keeps no mutable state of its own, and every
 * field is a static final constant. Catalogs from different calls therefore hold references to the
 * very same NamedDescription objects. Every description passes false as its third constructor
 * argument.
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

import java.util.stream.Stream;

/**
 * Names and coded descriptions for Mexican states, US states and Canadian provinces. Each group
 * has a factory that builds its own catalog.
 */
public class GeographyCatalog {

  /**
   * Plain name strings. federalDistrict and foreign have no matching NamedDescription in this
   * class.
   */
  public static final String aguascalientes = "Aguascalientes";
  /**
   * Each string repeats a description's name as its own literal rather than referring to that
   * description, so editing the text in one place leaves the other unchanged. Any name comparison
   * between the two only matches while both literals stay identical, character for character.
   */
  public static final String bajaCalifornia = "Baja California";
  public static final String bajaCaliforniaSur = "Baja California Sur";
  public static final String campeche = "Campeche";
  public static final String chiapas = "Chiapas";
  public static final String chihuahua = "Chihuahua";
  public static final String coahuila = "Coahuila";
  public static final String colima = "Colima";
  /**
   * This single text is the name of both Mexico City descriptions, so matching by name cannot tell
   * DIF from CMX. Which code a caller ends up with depends only on which Mexican catalog it asked
   * for.
   */
  public static final String mexicoCity = "Ciudad de México";
  public static final String durango = "Durango";
  public static final String guanajuato = "Guanajuato";
  public static final String guerrero = "Guerrero";
  public static final String hidalgo = "Hidalgo";
  public static final String jalisco = "Jalisco";
  public static final String estadoDeMexico = "Estado de México";
  /**
   * "Michoacan" has no accent here or in michoacanDescription, so lookups by name must use this
   * exact spelling.
   */
  public static final String michoacan = "Michoacan";
  public static final String morelos = "Morelos";
  public static final String nayarit = "Nayarit";
  public static final String nuevoLeon = "Nuevo León";
  public static final String oaxaca = "Oaxaca";
  public static final String puebla = "Puebla";
  public static final String queretaro = "Querétaro";
  public static final String quintanaRoo = "Quintana Roo";
  public static final String sanLuisPotosi = "San Luis Potosí";
  public static final String sinaloa = "Sinaloa";
  public static final String sonora = "Sonora";
  public static final String tabasco = "Tabasco";
  /**
   * tlaxcala is declared before tamaulipas here, while the descriptions and both Mexican catalogs
   * put Tamaulipas first. These strings go into no catalog, so their declaration order has no
   * effect on catalog order.
   */
  public static final String tlaxcala = "Tlaxcala";
  public static final String tamaulipas = "Tamaulipas";
  public static final String veracruz = "Veracruz";
  public static final String yucatan = "Yucatán";
  public static final String zacatecas = "Zacatecas";
  /**
   * No description in this class carries the name Distrito Federal; mexicoCityDifDescription is
   * named Ciudad de México. Matching this string against the names in either Mexican catalog
   * therefore finds no entry.
   */
  public static final String federalDistrict = "Distrito Federal";
  public static final String foreign = "Extranjero";

  /**
   * Each description takes a code, a display name and false, in that order. Mexican codes here are
   * three letters long and the US and Canadian ones two, so code length alone separates Mexican
   * entries from the others.
   */
  public static final NamedDescription aguascalientesDescription = new NamedDescription("AGU", "Aguascalientes", false);

  public static final NamedDescription bajaCaliforniaDescription = new NamedDescription("BCN", "Baja California", false);

  public static final NamedDescription bajaCaliforniaSurDescription = new NamedDescription("BCS", "Baja California Sur", false);

  public static final NamedDescription campecheDescription = new NamedDescription("CAM", "Campeche", false);

  /**
   * Chiapas and Chihuahua share their first three letters, so their codes differ only in the last
   * letter, CHP against CHH. A code formed from the first three letters of the name would give CHI
   * for both.
   */
  public static final NamedDescription chiapasDescription = new NamedDescription("CHP", "Chiapas", false);

  public static final NamedDescription chihuahuaDescription = new NamedDescription("CHH", "Chihuahua", false);

  public static final NamedDescription coahuilaDescription = new NamedDescription("COA", "Coahuila", false);

  public static final NamedDescription colimaDescription = new NamedDescription("COL", "Colima", false);

  /**
   * Two descriptions for Mexico City share a name but differ in code, DIF here and CMX below.
   * mexicanStatesDifCatalog uses this one and mexicanStatesCatalog the other, so neither catalog
   * holds both.
   */
  public static final NamedDescription mexicoCityDifDescription = new NamedDescription("DIF", "Ciudad de México", false);

  /**
   * Apart from the code, this entry matches mexicoCityDifDescription in every argument. Anything
   * that must tell the two apart has to look at the code.
   */
  public static final NamedDescription mexicoCityDescription = new NamedDescription("CMX", "Ciudad de México", false);

  public static final NamedDescription durangoDescription = new NamedDescription("DUR", "Durango", false);

  public static final NamedDescription guanajuatoDescription = new NamedDescription("GUA", "Guanajuato", false);

  public static final NamedDescription guerreroDescription = new NamedDescription("GRO", "Guerrero", false);

  public static final NamedDescription hidalgoDescription = new NamedDescription("HID", "Hidalgo", false);

  public static final NamedDescription jaliscoDescription = new NamedDescription("JAL", "Jalisco", false);

  /**
   * The code MEX belongs to Estado de México, not to Mexico City, which uses DIF or CMX. A value
   * of MEX therefore never refers to the capital in either Mexican catalog.
   */
  public static final NamedDescription estadoDeMexicoDescription = new NamedDescription("MEX", "Estado de México", false);

  public static final NamedDescription michoacanDescription = new NamedDescription("MIC", "Michoacan", false);

  public static final NamedDescription morelosDescription = new NamedDescription("MOR", "Morelos", false);

  public static final NamedDescription nayaritDescription = new NamedDescription("NAY", "Nayarit", false);

  /**
   * Names keep their accents, as in Nuevo León, Querétaro, San Luis Potosí and Yucatán. An
   * unaccented input such as Nuevo Leon is not equal to this name under String.equals.
   */
  public static final NamedDescription nuevoLeonDescription = new NamedDescription("NLE", "Nuevo León", false);

  public static final NamedDescription oaxacaDescription = new NamedDescription("OAX", "Oaxaca", false);

  public static final NamedDescription pueblaDescription = new NamedDescription("PUE", "Puebla", false);

  public static final NamedDescription queretaroDescription = new NamedDescription("QUE", "Querétaro", false);

  /**
   * Quintana Roo is coded ROO while Querétaro has QUE, so codes do not always begin with the
   * name's first letters. Use the stored code; don't derive one from the name.
   */
  public static final NamedDescription quintanaRooDescription = new NamedDescription("ROO", "Quintana Roo", false);

  public static final NamedDescription sanLuisPotosiDescription = new NamedDescription("SLP", "San Luis Potosí", false);

  public static final NamedDescription sinaloaDescription = new NamedDescription("SIN", "Sinaloa", false);

  public static final NamedDescription sonoraDescription = new NamedDescription("SON", "Sonora", false);

  public static final NamedDescription tabascoDescription = new NamedDescription("TAB", "Tabasco", false);

  /**
   * Tamaulipas precedes Tlaxcala here and in both catalogs, which follows alphabetical order of
   * the names: Tam sorts before Tla.
   */
  public static final NamedDescription tamaulipasDescription = new NamedDescription("TAM", "Tamaulipas", false);

  public static final NamedDescription tlaxcalaDescription = new NamedDescription("TLA", "Tlaxcala", false);

  public static final NamedDescription veracruzDescription = new NamedDescription("VER", "Veracruz", false);

  public static final NamedDescription yucatanDescription = new NamedDescription("YUC", "Yucatán", false);

  public static final NamedDescription zacatecasDescription = new NamedDescription("ZAC", "Zacatecas", false);

  //USA

  public static final NamedDescription alabamaDescription = new NamedDescription("AL", "Alabama", false);

  /**
   * US names are stored in Spanish, so Hawái, Luisiana or Misuri must be matched with exactly
   * those spellings. The codes are the usual two-letter postal abbreviations.
   */
  public static final NamedDescription alaskaDescription = new NamedDescription("AK", "Alaska", false);

  public static final NamedDescription arizonaDescription = new NamedDescription("AZ", "Arizona", false);

  public static final NamedDescription arkansasDescription = new NamedDescription("AR", "Arkansas", false);

  public static final NamedDescription californiaDescription = new NamedDescription("CA", "California", false);

  public static final NamedDescription northCarolinaDescription = new NamedDescription("NC", "Carolina del Norte", false);

  public static final NamedDescription southCarolinaDescription = new NamedDescription("SC", "Carolina del Sur", false);

  public static final NamedDescription coloradoDescription = new NamedDescription("CO", "Colorado", false);

  public static final NamedDescription connecticutDescription = new NamedDescription("CT", "Connecticut", false);

  public static final NamedDescription northDakotaDescription = new NamedDescription("ND", "Dakota del Norte", false);

  public static final NamedDescription southDakotaDescription = new NamedDescription("SD", "Dakota del Sur", false);

  public static final NamedDescription delawareDescription = new NamedDescription("DE", "Delaware", false);

  public static final NamedDescription floridaDescription = new NamedDescription("FL", "Florida", false);

  public static final NamedDescription georgiaDescription = new NamedDescription("GA", "Georgia", false);

  public static final NamedDescription hawaiiDescription = new NamedDescription("HI", "Hawái", false);

  public static final NamedDescription idahoDescription = new NamedDescription("ID", "Idaho", false);

  public static final NamedDescription illinoisDescription = new NamedDescription("IL", "Illinois", false);

  public static final NamedDescription indianaDescription = new NamedDescription("IN", "Indiana", false);

  public static final NamedDescription iowaDescription = new NamedDescription("IA", "Iowa", false);

  public static final NamedDescription kansasDescription = new NamedDescription("KS", "Kansas", false);

  public static final NamedDescription kentuckyDescription = new NamedDescription("KY", "Kentucky", false);

  public static final NamedDescription louisianaDescription = new NamedDescription("LA", "Luisiana", false);

  public static final NamedDescription maineDescription = new NamedDescription("ME", "Maine", false);

  public static final NamedDescription marylandDescription = new NamedDescription("MD", "Maryland", false);

  public static final NamedDescription massachusettsDescription = new NamedDescription("MA", "Massachusetts", false);

  /**
   * Míchigan carries an accent that the English name lacks. Its code MI shares two letters with
   * MIC, Michoacan's code, so a prefix match on codes across US and Mexican catalogs would confuse
   * them.
   */
  public static final NamedDescription michiganDescription = new NamedDescription("MI", "Míchigan", false);

  public static final NamedDescription minnesotaDescription = new NamedDescription("MN", "Minnesota", false);

  public static final NamedDescription mississippiDescription = new NamedDescription("MS", "Misisipi", false);

  public static final NamedDescription missouriDescription = new NamedDescription("MO", "Misuri", false);

  public static final NamedDescription montanaDescription = new NamedDescription("MT", "Montana", false);

  public static final NamedDescription nebraskaDescription = new NamedDescription("NE", "Nebraska", false);

  public static final NamedDescription nevadaDescription = new NamedDescription("NV", "Nevada", false);

  public static final NamedDescription newJerseyDescription = new NamedDescription("NJ", "Nueva Jersey", false);

  public static final NamedDescription newYorkDescription = new NamedDescription("NY", "Nueva York", false);

  public static final NamedDescription newHampshireDescription = new NamedDescription("NH", "Nuevo Hampshire", false);

  public static final NamedDescription newMexicoDescription = new NamedDescription("NM", "Nuevo México", false);

  public static final NamedDescription ohioDescription = new NamedDescription("OH", "Ohio", false);

  public static final NamedDescription oklahomaDescription = new NamedDescription("OK", "Oklahoma", false);

  public static final NamedDescription oregonDescription = new NamedDescription("OR", "Oregón", false);

  public static final NamedDescription pennsylvaniaDescription = new NamedDescription("PA", "Pensilvania", false);

  public static final NamedDescription rhodeIslandDescription = new NamedDescription("RI", "Rhode Island", false);

  public static final NamedDescription tennesseeDescription = new NamedDescription("TN", "Tennessee", false);

  public static final NamedDescription texasDescription = new NamedDescription("TX", "Texas", false);

  public static final NamedDescription utahDescription = new NamedDescription("UT", "Utah", false);

  public static final NamedDescription vermontDescription = new NamedDescription("VT", "Vermont", false);

  public static final NamedDescription virginiaDescription = new NamedDescription("VA", "Virginia", false);

  /**
   * Virginia Occidental, coded WV, comes right after Virginia and before Washington under the
   * Spanish-name ordering used in usStatesCatalog.
   */
  public static final NamedDescription westVirginiaDescription = new NamedDescription("WV", "Virginia Occidental", false);

  public static final NamedDescription washingtonDescription = new NamedDescription("WA", "Washington", false);

  public static final NamedDescription wisconsinDescription = new NamedDescription("WI", "Wisconsin", false);

  public static final NamedDescription wyomingDescription = new NamedDescription("WY", "Wyoming", false);

  //CANADÁ

  public static final NamedDescription ontarioDescription = new NamedDescription("ON", "Ontario\u00a0", false);

  /**
   * Ontario, Quebec and Nuevo Brunswick end their descriptions with a no-break space (U+00A0). An
   * exact comparison with the plain name therefore fails, and String.trim() leaves that character
   * in place.
   */
  public static final NamedDescription quebecDescription = new NamedDescription("QC", "Quebec\u00a0", false);

  /**
   * Nueva Escocia has no trailing no-break space, unlike the entries just above and below it. Code
   * that strips the character from some Canadian names must not assume it is present in all of
   * them.
   */
  public static final NamedDescription novaScotiaDescription = new NamedDescription("NS", "Nueva Escocia", false);

  public static final NamedDescription newBrunswickDescription = new NamedDescription("NB", "Nuevo Brunswick\u00a0", false);

  public static final NamedDescription manitobaDescription = new NamedDescription("MB", "Manitoba", false);

  public static final NamedDescription britishColumbiaDescription = new NamedDescription("BC", "Columbia Británica", false);

  public static final NamedDescription princeEdwardIslandDescription = new NamedDescription("PE", "Isla del Príncipe Eduardo", false);

  public static final NamedDescription saskatchewanDescription = new NamedDescription("SK", "Saskatchewan", false);

  public static final NamedDescription albertaDescription = new NamedDescription("AB", "Alberta", false);

  public static final NamedDescription newfoundlandDescription = new NamedDescription("NL", "Terranova y Labrador", false);

  /**
   * None of the two-letter Canadian codes appears among the US codes; NS, NB, NL, NT and NU sit
   * beside ND, NE, NV and the like without repeating any. Keying entries from usStatesCatalog and
   * canadianProvincesCatalog together by code therefore gives no clashes.
   */
  public static final NamedDescription northwestTerritoriesDescription = new NamedDescription("NT", "Territorios del Noroeste", false);

  public static final NamedDescription yukonDescription = new NamedDescription("YT", "Yukón", false);

  public static final NamedDescription nunavutDescription = new NamedDescription("NU", "Nunavut", false);

  // Mexican states, Mexico City under the code DIF
  public static DescriptionCatalog mexicanStatesDifCatalog() {
    // A new catalog is built on each call, so adding to it does not change what other callers get.
    DescriptionCatalog catalog = new DescriptionCatalog();

    // These are the 32 states with Mexico City as DIF. This list differs from mexicanStatesCatalog
    // only in that entry.
    Stream.of(aguascalientesDescription,
              bajaCaliforniaDescription,
              bajaCaliforniaSurDescription,
              campecheDescription,
              chiapasDescription,
              chihuahuaDescription,
              coahuilaDescription,
              colimaDescription,
              mexicoCityDifDescription,
              durangoDescription,
              guanajuatoDescription,
              guerreroDescription,
              hidalgoDescription,
              jaliscoDescription,
              estadoDeMexicoDescription,
              michoacanDescription,
              morelosDescription,
              nayaritDescription,
              nuevoLeonDescription,
              oaxacaDescription,
              pueblaDescription,
              queretaroDescription,
              quintanaRooDescription,
              sanLuisPotosiDescription,
              sinaloaDescription,
              sonoraDescription,
              tabascoDescription,
              tamaulipasDescription,
              tlaxcalaDescription,
              veracruzDescription,
              yucatanDescription,
              zacatecasDescription)
        .forEach(description -> catalog.add(description));

    // The caller owns the returned catalog. It shares its NamedDescription instances with every
    // other catalog from this class, so only which entries it holds belongs to the caller, not the
    // entries themselves.
    return catalog;

  }

  // Mexican states, Mexico City under the code CMX
  public static DescriptionCatalog mexicanStatesCatalog() {
    // Same 32 states and order as mexicanStatesDifCatalog, with Mexico City as CMX instead.
    DescriptionCatalog catalog = new DescriptionCatalog();

    // Mexico City sits between Colima and Durango in both Mexican lists. By name alone it would
    // fall between Chihuahua and Coahuila, since Ci sorts after Ch and before Co, so catalog order
    // is not a strict sort by name.
    Stream.of(aguascalientesDescription,
              bajaCaliforniaDescription,
              bajaCaliforniaSurDescription,
              campecheDescription,
              chiapasDescription,
              chihuahuaDescription,
              coahuilaDescription,
              colimaDescription,
              mexicoCityDescription,
              durangoDescription,
              guanajuatoDescription,
              guerreroDescription,
              hidalgoDescription,
              jaliscoDescription,
              estadoDeMexicoDescription,
              michoacanDescription,
              morelosDescription,
              nayaritDescription,
              nuevoLeonDescription,
              oaxacaDescription,
              pueblaDescription,
              queretaroDescription,
              quintanaRooDescription,
              sanLuisPotosiDescription,
              sinaloaDescription,
              sonoraDescription,
              tabascoDescription,
              tamaulipasDescription,
              tlaxcalaDescription,
              veracruzDescription,
              yucatanDescription,
              zacatecasDescription)
        .forEach(description -> catalog.add(description));

    // The two Mexican catalogs differ in one entry. An entry coded CMX is present here and absent
    // from mexicanStatesDifCatalog, and the reverse holds for DIF.
    return catalog;
  }

  /**
   * The 50 US states with two-letter codes, listed in order of their Spanish names, so Carolina
   * del Norte follows California. A new catalog is built on each call.
   */
  public static DescriptionCatalog usStatesCatalog() {
    // Nothing is cached between calls, so each call repeats all 50 additions. A caller that needs
    // the list often can keep one returned catalog.
    DescriptionCatalog catalog = new DescriptionCatalog();

    // Stream.of gives a sequential stream, so each add runs on the calling thread, one description
    // at a time. The lambda's only captured state is the local catalog.
    Stream.of(alabamaDescription,
              alaskaDescription,
              arizonaDescription,
              arkansasDescription,
              californiaDescription,
              northCarolinaDescription,
              southCarolinaDescription,
              coloradoDescription,
              connecticutDescription,
              northDakotaDescription,
              southDakotaDescription,
              delawareDescription,
              floridaDescription,
              georgiaDescription,
              hawaiiDescription,
              idahoDescription,
              illinoisDescription,
              indianaDescription,
              iowaDescription,
              kansasDescription,
              kentuckyDescription,
              louisianaDescription,
              maineDescription,
              marylandDescription,
              massachusettsDescription,
              michiganDescription,
              minnesotaDescription,
              mississippiDescription,
              missouriDescription,
              montanaDescription,
              nebraskaDescription,
              nevadaDescription,
              newJerseyDescription,
              newYorkDescription,
              newHampshireDescription,
              newMexicoDescription,
              ohioDescription,
              oklahomaDescription,
              oregonDescription,
              pennsylvaniaDescription,
              rhodeIslandDescription,
              tennesseeDescription,
              texasDescription,
              utahDescription,
              vermontDescription,
              virginiaDescription,
              westVirginiaDescription,
              washingtonDescription,
              wisconsinDescription,
              wyomingDescription)
        .forEach(description -> catalog.add(description));

    // The filled catalog goes back as is; nothing in this method removes or reorders entries after
    // the additions.
    return catalog;
  }

  /**
   * 13 provinces and territories with two-letter codes, built fresh on each call.
   */
  public static DescriptionCatalog canadianProvincesCatalog() {
    // Like the other factories, this starts from an empty catalog, so the result holds just the 13
    // descriptions listed below and nothing from earlier calls.
    DescriptionCatalog catalog = new DescriptionCatalog();

    // The ten provinces come first and the three territories last: Territorios del Noroeste, Yukón
    // and Nunavut. The provinces are not in alphabetical order, so a caller that needs sorted
    // output must sort it itself.
    Stream.of(ontarioDescription,
              quebecDescription,
              novaScotiaDescription,
              newBrunswickDescription,
              manitobaDescription,
              britishColumbiaDescription,
              princeEdwardIslandDescription,
              saskatchewanDescription,
              albertaDescription,
              newfoundlandDescription,
              northwestTerritoriesDescription,
              yukonDescription,
              nunavutDescription)
        .forEach(description -> catalog.add(description));

    return catalog;
  }

}

/*
 * Holds a fixed table of country entries as public constants and groups them into three catalogs.
 * Each entry is a NamedDescription built from a three-letter code and a Spanish display name. Java
 * runs the entry field initializers first, in textual order, and then the static block fills the
 * catalogs. That block adds the same instances it was given, so allCountries receives every entry,
 * while euMembers and northAmericanCountries receive subsets that share those objects rather than
 * copies. Nothing in this class looks entries up or sorts them. All of it runs once, when the JVM
 * initializes the class on first use.
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

/**
 * ISO 3166-1 alpha-3 country codes with their Spanish names.
 */
public class CountryCodes2 {

    /**
     * Every entry follows one shape: the three-letter code, then the Spanish name, then false.
     * Because the third argument is false on each of the 250 entries, entries differ only in code
     * and name. Declaration order roughly follows the Spanish name rather than the English field
     * name, which is why Afghanistan ("Afganistán") opens the list.
     */
    final public static NamedDescription afghanistan = new NamedDescription("AFG", "Afganistán", false);
    final public static NamedDescription alandIslands = new NamedDescription("ALA", "Islas Åland", false);
    final public static NamedDescription albania = new NamedDescription("ALB", "Albania", false);
    /**
     * Filed under A because the order goes by the name string "Alemania" and not by the field name
     * germany. Someone looking for an entry by its English name may need to search the Spanish
     * text instead.
     */
    final public static NamedDescription germany = new NamedDescription("DEU", "Alemania", false);
    final public static NamedDescription andorra = new NamedDescription("AND", "Andorra", false);
    final public static NamedDescription angola = new NamedDescription("AGO", "Angola", false);
    final public static NamedDescription anguilla = new NamedDescription("AIA", "Anguila", false);
    final public static NamedDescription antarctica = new NamedDescription("ATA", "Antártida", false);
    final public static NamedDescription antiguaAndBarbuda = new NamedDescription("ATG", "Antigua y Barbuda", false);
    /**
     * Sits among the A names for the same reason: the string is "Arabia Saudita". Likewise,
     * algeria on the next line sorts by "Argelia".
     */
    final public static NamedDescription saudiArabia = new NamedDescription("SAU", "Arabia Saudita", false);
    final public static NamedDescription algeria = new NamedDescription("DZA", "Argelia", false);
    final public static NamedDescription argentina = new NamedDescription("ARG", "Argentina", false);
    final public static NamedDescription armenia = new NamedDescription("ARM", "Armenia", false);
    final public static NamedDescription aruba = new NamedDescription("ABW", "Aruba", false);
    final public static NamedDescription australia = new NamedDescription("AUS", "Australia", false);
    final public static NamedDescription austria = new NamedDescription("AUT", "Austria", false);
    final public static NamedDescription azerbaijan = new NamedDescription("AZE", "Azerbaiyán", false);
    /**
     * Some names carry the Spanish article in parentheses after the name, here "(las)". The exact
     * spelling and capitalization of these suffixes vary from entry to entry, for example "(Los)"
     * for the Emirates and "(La)" for Gambia. Any text built from these names therefore gets
     * whatever suffix the entry holds.
     */
    final public static NamedDescription bahamas = new NamedDescription("BHS", "Bahamas (las)", false);
    final public static NamedDescription bangladesh = new NamedDescription("BGD", "Bangladés", false);
    final public static NamedDescription barbados = new NamedDescription("BRB", "Barbados", false);
    final public static NamedDescription bahrain = new NamedDescription("BHR", "Baréin", false);
    final public static NamedDescription belgium = new NamedDescription("BEL", "Bélgica", false);
    final public static NamedDescription belize = new NamedDescription("BLZ", "Belice", false);
    final public static NamedDescription benin = new NamedDescription("BEN", "Benín", false);
    final public static NamedDescription bermuda = new NamedDescription("BMU", "Bermudas", false);
    final public static NamedDescription belarus = new NamedDescription("BLR", "Bielorrusia", false);
    /**
     * Its text begins with M, yet it is declared between Bielorrusia and Bolivia. The declaration
     * order is therefore not strictly alphabetical by the name string, so code needing sorted
     * output cannot rely on this order alone.
     */
    final public static NamedDescription myanmar = new NamedDescription("MMR", "Myanmar", false);
    /**
     * Some long official names are written in inverted form, with the short name first and the
     * rest after a comma, as "Bolivia, Estado Plurinacional de". This keeps the distinctive word
     * at the start of the string.
     */
    final public static NamedDescription bolivia = new NamedDescription("BOL", "Bolivia, Estado Plurinacional de", false);
    final public static NamedDescription bosniaAndHerzegovina = new NamedDescription("BIH", "Bosnia y Herzegovina", false);
    final public static NamedDescription botswana = new NamedDescription("BWA", "Botsuana", false);
    final public static NamedDescription brazil = new NamedDescription("BRA", "Brasil", false);
    final public static NamedDescription brunei = new NamedDescription("BRN", "Brunéi Darussalam", false);
    final public static NamedDescription bulgaria = new NamedDescription("BGR", "Bulgaria", false);
    final public static NamedDescription burkinaFaso = new NamedDescription("BFA", "Burkina Faso", false);
    final public static NamedDescription burundi = new NamedDescription("BDI", "Burundi", false);
    final public static NamedDescription bhutan = new NamedDescription("BTN", "Bután", false);
    final public static NamedDescription caboVerde = new NamedDescription("CPV", "Cabo Verde", false);
    final public static NamedDescription cambodia = new NamedDescription("KHM", "Camboya", false);
    final public static NamedDescription cameroon = new NamedDescription("CMR", "Camerún", false);
    final public static NamedDescription canada = new NamedDescription("CAN", "Canadá", false);
    /**
     * Declared under C because its Spanish name is "Catar", even though the code and field name
     * both begin with Q.
     */
    final public static NamedDescription qatar = new NamedDescription("QAT", "Catar", false);
    /**
     * Declared between Catar and Chad rather than among the B names, another place where the
     * declaration order departs from the alphabetical order of the name string.
     */
    final public static NamedDescription bonaireSintEustatiusSaba = new NamedDescription("BES", "Bonaire, San Eustaquio y Saba", false);
    final public static NamedDescription chad = new NamedDescription("TCD", "Chad", false);
    final public static NamedDescription chile = new NamedDescription("CHL", "Chile", false);
    final public static NamedDescription china = new NamedDescription("CHN", "China", false);
    final public static NamedDescription cyprus = new NamedDescription("CYP", "Chipre", false);
    final public static NamedDescription colombia = new NamedDescription("COL", "Colombia", false);
    final public static NamedDescription comoros = new NamedDescription("COM", "Comoras", false);
    /**
     * The two Korea entries share the leading word "Corea", and only the parenthetical part tells
     * them apart: PRK carries "(la República Democrática Popular de)" and KOR carries "(la
     * República de)". Their codes are the reliable way to distinguish them.
     */
    final public static NamedDescription northKorea = new NamedDescription("PRK", "Corea (la República Democrática Popular de)", false);
    final public static NamedDescription southKorea = new NamedDescription("KOR", "Corea (la República de)", false);
    /**
     * Named with the form "Côte d'Ivoire" rather than a translated Spanish name, and placed
     * between the Corea entries and Costa Rica.
     */
    final public static NamedDescription ivoryCoast = new NamedDescription("CIV", "Côte d'Ivoire", false);
    final public static NamedDescription costaRica = new NamedDescription("CRI", "Costa Rica", false);
    final public static NamedDescription croatia = new NamedDescription("HRV", "Croacia", false);
    final public static NamedDescription cuba = new NamedDescription("CUB", "Cuba", false);
    final public static NamedDescription curacao = new NamedDescription("CUW", "Curaçao", false);
    final public static NamedDescription denmark = new NamedDescription("DNK", "Dinamarca", false);
    final public static NamedDescription dominica = new NamedDescription("DMA", "Dominica", false);
    final public static NamedDescription ecuador = new NamedDescription("ECU", "Ecuador", false);
    final public static NamedDescription egypt = new NamedDescription("EGY", "Egipto", false);
    final public static NamedDescription elSalvador = new NamedDescription("SLV", "El Salvador", false);
    /**
     * Uses a capitalized article, "(Los)". Most other entries write the article in lower case, so
     * the suffix is not uniform across entries.
     */
    final public static NamedDescription unitedArabEmirates = new NamedDescription("ARE", "Emiratos Árabes Unidos (Los)", false);
    final public static NamedDescription eritrea = new NamedDescription("ERI", "Eritrea", false);
    final public static NamedDescription slovakia = new NamedDescription("SVK", "Eslovaquia", false);
    final public static NamedDescription slovenia = new NamedDescription("SVN", "Eslovenia", false);
    final public static NamedDescription spain = new NamedDescription("ESP", "España", false);
    /**
     * This same instance is also added to northAmericanCountries in the static block. A reference
     * taken from either catalog is therefore the identical object held in this field.
     */
    final public static NamedDescription unitedStates = new NamedDescription("USA", "Estados Unidos (los)", false);
    final public static NamedDescription estonia = new NamedDescription("EST", "Estonia", false);
    final public static NamedDescription ethiopia = new NamedDescription("ETH", "Etiopía", false);
    final public static NamedDescription philippines = new NamedDescription("PHL", "Filipinas (las)", false);
    final public static NamedDescription finland = new NamedDescription("FIN", "Finlandia", false);
    final public static NamedDescription fiji = new NamedDescription("FJI", "Fiyi", false);
    final public static NamedDescription france = new NamedDescription("FRA", "Francia", false);
    final public static NamedDescription gabon = new NamedDescription("GAB", "Gabón", false);
    final public static NamedDescription gambia = new NamedDescription("GMB", "Gambia (La)", false);
    final public static NamedDescription georgia = new NamedDescription("GEO", "Georgia", false);
    final public static NamedDescription ghana = new NamedDescription("GHA", "Ghana", false);
    final public static NamedDescription gibraltar = new NamedDescription("GIB", "Gibraltar", false);
    final public static NamedDescription grenada = new NamedDescription("GRD", "Granada", false);
    final public static NamedDescription greece = new NamedDescription("GRC", "Grecia", false);
    final public static NamedDescription greenland = new NamedDescription("GRL", "Groenlandia", false);
    final public static NamedDescription guadeloupe = new NamedDescription("GLP", "Guadalupe", false);
    final public static NamedDescription guam = new NamedDescription("GUM", "Guam", false);
    final public static NamedDescription guatemala = new NamedDescription("GTM", "Guatemala", false);
    /**
     * Declared among the G names because its Spanish text is "Guayana Francesa", though the field
     * name starts with "french".
     */
    final public static NamedDescription frenchGuiana = new NamedDescription("GUF", "Guayana Francesa", false);
    final public static NamedDescription guernsey = new NamedDescription("GGY", "Guernsey", false);
    final public static NamedDescription guinea = new NamedDescription("GIN", "Guinea", false);
    final public static NamedDescription guineaBissau = new NamedDescription("GNB", "Guinea-Bisáu", false);
    final public static NamedDescription equatorialGuinea = new NamedDescription("GNQ", "Guinea Ecuatorial", false);
    final public static NamedDescription guyana = new NamedDescription("GUY", "Guyana", false);
    final public static NamedDescription haiti = new NamedDescription("HTI", "Haití", false);
    final public static NamedDescription honduras = new NamedDescription("HND", "Honduras", false);
    final public static NamedDescription hongKong = new NamedDescription("HKG", "Hong Kong", false);
    final public static NamedDescription hungary = new NamedDescription("HUN", "Hungría", false);
    final public static NamedDescription india = new NamedDescription("IND", "India", false);
    final public static NamedDescription indonesia = new NamedDescription("IDN", "Indonesia", false);
    final public static NamedDescription iraq = new NamedDescription("IRQ", "Irak", false);
    final public static NamedDescription iran = new NamedDescription("IRN", "Irán (la República Islámica de)", false);
    final public static NamedDescription ireland = new NamedDescription("IRL", "Irlanda", false);
    /**
     * Island territories are grouped here under their "Isla" and "Islas" names, running from
     * Bouvet to the Virgin Islands, with a few exceptions noted below.
     */
    final public static NamedDescription bouvetIsland = new NamedDescription("BVT", "Isla Bouvet", false);
    final public static NamedDescription isleOfMan = new NamedDescription("IMN", "Isla de Man", false);
    final public static NamedDescription christmasIsland = new NamedDescription("CXR", "Isla de Navidad", false);
    final public static NamedDescription norfolkIsland = new NamedDescription("NFK", "Isla Norfolk", false);
    final public static NamedDescription iceland = new NamedDescription("ISL", "Islandia", false);
    final public static NamedDescription caymanIslands = new NamedDescription("CYM", "Islas Caimán (las)", false);
    final public static NamedDescription cocosIslands = new NamedDescription("CCK", "Islas Cocos (Keeling)", false);
    final public static NamedDescription cookIslands = new NamedDescription("COK", "Islas Cook (las)", false);
    final public static NamedDescription faroeIslands = new NamedDescription("FRO", "Islas Feroe (las)", false);
    /**
     * The string begins "Georgia del sur" and is written in lower case apart from its first
     * letter, yet the entry is declared inside the Islas group.
     */
    final public static NamedDescription southGeorgiaAndSandwichIslands = new NamedDescription("SGS", "Georgia del sur y las islas sandwich del sur", false);
    final public static NamedDescription heardAndMcDonaldIslands = new NamedDescription("HMD", "Isla Heard e Islas McDonald", false);
    /**
     * Its name includes an English alternative in square brackets, "[Falkland]", ahead of the
     * article "(las)". Text derived from this name keeps the brackets.
     */
    final public static NamedDescription falklandIslands =new NamedDescription("FLK", "Islas Malvinas [Falkland] (las)", false);
    final public static NamedDescription northernMarianaIslands = new NamedDescription("MNP", "Islas Marianas del Norte (las)", false);
    final public static NamedDescription marshallIslands = new NamedDescription("MHL", "Islas Marshall (las)", false);
    /**
     * The name string is simply "Pitcairn", but the entry sits inside the Islas block between
     * Marshall and Salomón.
     */
    final public static NamedDescription pitcairn = new NamedDescription("PCN", "Pitcairn", false);
    final public static NamedDescription solomonIslands = new NamedDescription("SLB", "Islas Salomón (las)", false);
    final public static NamedDescription turksAndCaicosIslands = new NamedDescription("TCA", "Islas Turcas y Caicos (las)", false);
    /**
     * This is one of the longest names in the table. Any fixed-width display of these names has to
     * allow for strings of this length.
     */
    final public static NamedDescription unitedStatesMinorOutlyingIslands = new NamedDescription("UMI", "Islas de Ultramar Menores de Estados Unidos (las)", false);
    final public static NamedDescription britishVirginIslands = new NamedDescription("VGB", "Islas Vírgenes (Británicas)", false);
    final public static NamedDescription usVirginIslands = new NamedDescription("VIR", "Islas Vírgenes (EE.UU.)", false);
    final public static NamedDescription israel = new NamedDescription("ISR", "Israel", false);
    final public static NamedDescription italy = new NamedDescription("ITA", "Italia", false);
    final public static NamedDescription jamaica = new NamedDescription("JAM", "Jamaica", false);
    final public static NamedDescription japan = new NamedDescription("JPN", "Japón", false);
    final public static NamedDescription jersey = new NamedDescription("JEY", "Jersey", false);
    final public static NamedDescription jordan = new NamedDescription("JOR", "Jordania", false);
    final public static NamedDescription kazakhstan = new NamedDescription("KAZ", "Kazajistán", false);
    final public static NamedDescription kenya = new NamedDescription("KEN", "Kenia", false);
    final public static NamedDescription kyrgyzstan = new NamedDescription("KGZ", "Kirguistán", false);
    final public static NamedDescription kiribati = new NamedDescription("KIR", "Kiribati", false);
    final public static NamedDescription kuwait = new NamedDescription("KWT", "Kuwait", false);
    /**
     * Uses an inverted form with the article in parentheses after the comma, "Lao, (la) República
     * Democrática Popular". The same pattern appears for Russia and Syria below.
     */
    final public static NamedDescription laos = new NamedDescription("LAO", "Lao, (la) República Democrática Popular", false);
    final public static NamedDescription lesotho = new NamedDescription("LSO", "Lesoto", false);
    final public static NamedDescription latvia = new NamedDescription("LVA", "Letonia", false);
    final public static NamedDescription lebanon = new NamedDescription("LBN", "Líbano", false);
    final public static NamedDescription liberia = new NamedDescription("LBR", "Liberia", false);
    final public static NamedDescription libya = new NamedDescription("LBY", "Libia", false);
    final public static NamedDescription liechtenstein = new NamedDescription("LIE", "Liechtenstein", false);
    final public static NamedDescription lithuania = new NamedDescription("LTU", "Lituania", false);
    final public static NamedDescription luxembourg = new NamedDescription("LUX", "Luxemburgo", false);
    final public static NamedDescription macao = new NamedDescription("MAC", "Macao", false);
    final public static NamedDescription madagascar = new NamedDescription("MDG", "Madagascar", false);
    final public static NamedDescription malaysia = new NamedDescription("MYS", "Malasia", false);
    final public static NamedDescription malawi = new NamedDescription("MWI", "Malaui", false);
    final public static NamedDescription maldives = new NamedDescription("MDV", "Maldivas", false);
    final public static NamedDescription mali = new NamedDescription("MLI", "Malí", false);
    final public static NamedDescription malta = new NamedDescription("MLT", "Malta", false);
    final public static NamedDescription morocco = new NamedDescription("MAR", "Marruecos", false);
    final public static NamedDescription martinique = new NamedDescription("MTQ", "Martinica", false);
    final public static NamedDescription mauritius = new NamedDescription("MUS", "Mauricio", false);
    final public static NamedDescription mauritania = new NamedDescription("MRT", "Mauritania", false);
    final public static NamedDescription mayotte = new NamedDescription("MYT", "Mayotte", false);
    /**
     * Also added to northAmericanCountries, so it is one of only three entries that catalog
     * receives.
     */
    final public static NamedDescription mexico = new NamedDescription("MEX", "México", false);
    final public static NamedDescription micronesia = new NamedDescription("FSM", "Micronesia (los Estados Federados de)", false);
    final public static NamedDescription moldova = new NamedDescription("MDA", "Moldavia (la República de)", false);
    final public static NamedDescription monaco = new NamedDescription("MCO", "Mónaco", false);
    final public static NamedDescription mongolia = new NamedDescription("MNG", "Mongolia", false);
    final public static NamedDescription montenegro = new NamedDescription("MNE", "Montenegro", false);
    final public static NamedDescription montserrat = new NamedDescription("MSR", "Montserrat", false);
    final public static NamedDescription mozambique = new NamedDescription("MOZ", "Mozambique", false);
    final public static NamedDescription namibia = new NamedDescription("NAM", "Namibia", false);
    final public static NamedDescription nauru = new NamedDescription("NRU", "Nauru", false);
    final public static NamedDescription nepal = new NamedDescription("NPL", "Nepal", false);
    final public static NamedDescription nicaragua = new NamedDescription("NIC", "Nicaragua", false);
    final public static NamedDescription niger = new NamedDescription("NER", "Níger (el)", false);
    final public static NamedDescription nigeria = new NamedDescription("NGA", "Nigeria", false);
    final public static NamedDescription niue = new NamedDescription("NIU", "Niue", false);
    final public static NamedDescription norway = new NamedDescription("NOR", "Noruega", false);
    final public static NamedDescription newCaledonia = new NamedDescription("NCL", "Nueva Caledonia", false);
    final public static NamedDescription newZealand = new NamedDescription("NZL", "Nueva Zelanda", false);
    final public static NamedDescription oman = new NamedDescription("OMN", "Omán", false);
    /**
     * Declared under P because the string is "Países Bajos (los)". It is also added to euMembers.
     */
    final public static NamedDescription netherlands = new NamedDescription("NLD", "Países Bajos (los)", false);
    final public static NamedDescription pakistan = new NamedDescription("PAK", "Pakistán", false);
    final public static NamedDescription palau = new NamedDescription("PLW", "Palaos", false);
    final public static NamedDescription palestine = new NamedDescription("PSE", "Palestina, Estado de", false);
    final public static NamedDescription panama = new NamedDescription("PAN", "Panamá", false);
    final public static NamedDescription papuaNewGuinea = new NamedDescription("PNG", "Papúa Nueva Guinea", false);
    final public static NamedDescription paraguay = new NamedDescription("PRY", "Paraguay", false);
    final public static NamedDescription peru = new NamedDescription("PER", "Perú", false);
    final public static NamedDescription frenchPolynesia = new NamedDescription("PYF", "Polinesia Francesa", false);
    final public static NamedDescription poland = new NamedDescription("POL", "Polonia", false);
    final public static NamedDescription portugal = new NamedDescription("PRT", "Portugal", false);
    final public static NamedDescription puertoRico = new NamedDescription("PRI", "Puerto Rico", false);
    /**
     * Declared under R because the string is "Reino Unido (el)". The same instance is added to
     * euMembers in the static block.
     */
    final public static NamedDescription unitedKingdom = new NamedDescription("GBR", "Reino Unido (el)", false);
    final public static NamedDescription centralAfricanRepublic = new NamedDescription("CAF", "República Centroafricana (la)", false);
    final public static NamedDescription czechia = new NamedDescription("CZE", "República Checa (la)", false);
    /**
     * The name string begins with "Macedonia", but the entry is declared among the República
     * names. The field name and the display text also differ in wording.
     */
    final public static NamedDescription northMacedonia = new NamedDescription("MKD", "Macedonia (la antigua República Yugoslava de)", false);
    /**
     * Both Congo entries carry the leading word "Congo" and are declared in the República group.
     * COG has the bare name, while COD adds "(la República Democrática del)".
     */
    final public static NamedDescription republicOfTheCongo = new NamedDescription("COG", "Congo", false);
    final public static NamedDescription democraticRepublicOfTheCongo = new NamedDescription("COD", "Congo (la República Democrática del)", false);
    final public static NamedDescription dominicanRepublic = new NamedDescription("DOM", "República Dominicana (la)", false);
    final public static NamedDescription reunion = new NamedDescription("REU", "Reunión", false);
    final public static NamedDescription rwanda = new NamedDescription("RWA", "Ruanda", false);
    final public static NamedDescription romania = new NamedDescription("ROU", "Rumania", false);
    /**
     * Uses the inverted form with the article after the comma, "Rusia, (la) Federación de".
     */
    final public static NamedDescription russia = new NamedDescription("RUS", "Rusia, (la) Federación de", false);
    final public static NamedDescription westernSahara = new NamedDescription("ESH", "Sahara Occidental", false);
    final public static NamedDescription samoa = new NamedDescription("WSM", "Samoa", false);
    final public static NamedDescription americanSamoa = new NamedDescription("ASM", "Samoa Americana", false);
    final public static NamedDescription saintBarthelemy = new NamedDescription("BLM", "San Bartolomé", false);
    final public static NamedDescription saintKittsAndNevis = new NamedDescription("KNA", "San Cristóbal y Nieves", false);
    final public static NamedDescription sanMarino = new NamedDescription("SMR", "San Marino", false);
    final public static NamedDescription saintMartin = new NamedDescription("MAF", "San Martín (parte francesa)", false);
    final public static NamedDescription saintPierreAndMiquelon = new NamedDescription("SPM", "San Pedro y Miquelón", false);
    final public static NamedDescription saintVincentAndGrenadines = new NamedDescription("VCT", "San Vicente y las Granadinas", false);
    final public static NamedDescription saintHelena = new NamedDescription("SHN", "Santa Helena, Ascensión y Tristán de Acuña", false);
    final public static NamedDescription saintLucia = new NamedDescription("LCA", "Santa Lucía", false);
    final public static NamedDescription saoTomeAndPrincipe = new NamedDescription("STP", "Santo Tomé y Príncipe", false);
    final public static NamedDescription senegal = new NamedDescription("SEN", "Senegal", false);
    final public static NamedDescription serbia = new NamedDescription("SRB", "Serbia", false);
    final public static NamedDescription seychelles = new NamedDescription("SYC", "Seychelles", false);
    final public static NamedDescription sierraLeone = new NamedDescription("SLE", "Sierra leona", false);
    final public static NamedDescription singapore = new NamedDescription("SGP", "Singapur", false);
    final public static NamedDescription sintMaarten = new NamedDescription("SXM", "Sint Maarten (parte holandesa)", false);
    final public static NamedDescription syria = new NamedDescription("SYR", "Siria, (la) República Árabe", false);
    final public static NamedDescription somalia = new NamedDescription("SOM", "Somalia", false);
    final public static NamedDescription sriLanka = new NamedDescription("LKA", "Sri Lanka", false);
    /**
     * The field name and the display text differ: eswatini carries "Suazilandia". Search by code
     * or by the string, not by an assumed translation of the field name.
     */
    final public static NamedDescription eswatini = new NamedDescription("SWZ", "Suazilandia", false);
    final public static NamedDescription southAfrica = new NamedDescription("ZAF", "Sudáfrica", false);
    final public static NamedDescription sudan = new NamedDescription("SDN", "Sudán (el)", false);
    final public static NamedDescription southSudan = new NamedDescription("SSD", "Sudán del Sur", false);
    final public static NamedDescription sweden = new NamedDescription("SWE", "Suecia", false);
    final public static NamedDescription switzerland = new NamedDescription("CHE", "Suiza", false);
    final public static NamedDescription suriname = new NamedDescription("SUR", "Surinam", false);
    final public static NamedDescription svalbardAndJanMayen = new NamedDescription("SJM", "Svalbard y Jan Mayen", false);
    final public static NamedDescription thailand = new NamedDescription("THA", "Tailandia", false);
    /**
     * The display text includes the parenthetical "(Provincia de China)". This is the exact string
     * the entry holds.
     */
    final public static NamedDescription taiwan = new NamedDescription("TWN", "Taiwán (Provincia de China)", false);
    final public static NamedDescription tanzania = new NamedDescription("TZA", "Tanzania, República Unida de", false);
    final public static NamedDescription tajikistan = new NamedDescription("TJK", "Tayikistán", false);
    final public static NamedDescription britishIndianOceanTerritory = new NamedDescription("IOT", "Territorio Británico del Océano Índico (el)", false);
    final public static NamedDescription frenchSouthernTerritories = new NamedDescription("ATF", "Territorios Australes Franceses (los)", false);
    final public static NamedDescription eastTimor = new NamedDescription("TLS", "Timor-Leste", false);
    final public static NamedDescription togo = new NamedDescription("TGO", "Togo", false);
    final public static NamedDescription tokelau = new NamedDescription("TKL", "Tokelau", false);
    final public static NamedDescription tonga = new NamedDescription("TON", "Tonga", false);
    final public static NamedDescription trinidadAndTobago = new NamedDescription("TTO", "Trinidad y Tobago", false);
    final public static NamedDescription tunisia = new NamedDescription("TUN", "Túnez", false);
    final public static NamedDescription turkmenistan = new NamedDescription("TKM", "Turkmenistán", false);
    final public static NamedDescription turkey = new NamedDescription("TUR", "Turquía", false);
    final public static NamedDescription tuvalu = new NamedDescription("TUV", "Tuvalu", false);
    final public static NamedDescription ukraine = new NamedDescription("UKR", "Ucrania", false);
    final public static NamedDescription uganda = new NamedDescription("UGA", "Uganda", false);
    final public static NamedDescription uruguay = new NamedDescription("URY", "Uruguay", false);
    final public static NamedDescription uzbekistan = new NamedDescription("UZB", "Uzbekistán", false);
    final public static NamedDescription vanuatu = new NamedDescription("VUT", "Vanuatu", false);
    /**
     * The name begins "Santa Sede" with a bracketed part attached without a space, yet the entry
     * is declared among the V names, next to its code VAT.
     */
    final public static NamedDescription vaticanCity = new NamedDescription("VAT", "Santa Sede[Estado de la Ciudad del Vaticano] (la)", false);
    final public static NamedDescription venezuela = new NamedDescription("VEN", "Venezuela, República Bolivariana de", false);
    final public static NamedDescription vietnam = new NamedDescription("VNM", "Viet Nam", false);
    final public static NamedDescription wallisAndFutuna = new NamedDescription("WLF", "Wallis y Futuna", false);
    final public static NamedDescription yemen = new NamedDescription("YEM", "Yemen", false);
    /**
     * Declared under Y because its Spanish name is "Yibuti", although the code and field name
     * begin with D.
     */
    final public static NamedDescription djibouti = new NamedDescription("DJI", "Yibuti", false);
    final public static NamedDescription zambia = new NamedDescription("ZMB", "Zambia", false);
    final public static NamedDescription zimbabwe = new NamedDescription("ZWE", "Zimbabue", false);
    /**
     * This is a catch-all entry, named "Países no declarados" ("undeclared countries"), for cases
     * not tied to a specific country. Declared last, it is also the last entry added to
     * allCountries.
     */
    final public static NamedDescription undeclaredCountries = new NamedDescription("ZZZ", "Países no declarados", false);

    /**
     * The full catalog, filled in the static block with one add per entry field, 250 in all, in
     * declaration order. The final modifier fixes only the reference: the catalog object itself
     * stays whatever DescriptionCatalog allows its callers to do.
     */
    final public static DescriptionCatalog allCountries = new DescriptionCatalog();
    /**
     * A 28-entry subset filled in the static block. It holds the same NamedDescription instances
     * that allCountries holds, not copies.
     */
    final public static DescriptionCatalog euMembers = new DescriptionCatalog();
    /**
     * A three-entry subset holding the Canada, United States and Mexico instances, shared with
     * allCountries.
     */
    final public static DescriptionCatalog northAmericanCountries = new DescriptionCatalog();

    static {

        // This static block runs after every field initializer above because Java runs static
        // initializers in textual order. At this point each entry field already refers to its
        // object, so no null is added. An entry field declared below this block would still be
        // null when added here. The add calls follow the field declarations one for one, from
        // afghanistan through undeclaredCountries.
        allCountries.add(afghanistan);
        allCountries.add(alandIslands);
        allCountries.add(albania);
        allCountries.add(germany);
        allCountries.add(andorra);
        allCountries.add(angola);
        allCountries.add(anguilla);
        allCountries.add(antarctica);
        allCountries.add(antiguaAndBarbuda);
        allCountries.add(saudiArabia);
        allCountries.add(algeria);
        allCountries.add(argentina);
        allCountries.add(armenia);
        allCountries.add(aruba);
        allCountries.add(australia);
        allCountries.add(austria);
        allCountries.add(azerbaijan);
        allCountries.add(bahamas);
        allCountries.add(bangladesh);
        allCountries.add(barbados);
        allCountries.add(bahrain);
        allCountries.add(belgium);
        allCountries.add(belize);
        allCountries.add(benin);
        allCountries.add(bermuda);
        allCountries.add(belarus);
        allCountries.add(myanmar);
        allCountries.add(bolivia);
        allCountries.add(bosniaAndHerzegovina);
        allCountries.add(botswana);
        allCountries.add(brazil);
        allCountries.add(brunei);
        allCountries.add(bulgaria);
        allCountries.add(burkinaFaso);
        allCountries.add(burundi);
        allCountries.add(bhutan);
        allCountries.add(caboVerde);
        allCountries.add(cambodia);
        allCountries.add(cameroon);
        allCountries.add(canada);
        // The add order repeats the declaration order exactly, so qatar ("Catar") and then
        // bonaireSintEustatiusSaba are added among the C names here as well.
        allCountries.add(qatar);
        allCountries.add(bonaireSintEustatiusSaba);
        allCountries.add(chad);
        allCountries.add(chile);
        allCountries.add(china);
        allCountries.add(cyprus);
        allCountries.add(colombia);
        allCountries.add(comoros);
        allCountries.add(northKorea);
        allCountries.add(southKorea);
        allCountries.add(ivoryCoast);
        allCountries.add(costaRica);
        allCountries.add(croatia);
        allCountries.add(cuba);
        allCountries.add(curacao);
        allCountries.add(denmark);
        allCountries.add(dominica);
        allCountries.add(ecuador);
        allCountries.add(egypt);
        allCountries.add(elSalvador);
        allCountries.add(unitedArabEmirates);
        allCountries.add(eritrea);
        allCountries.add(slovakia);
        allCountries.add(slovenia);
        allCountries.add(spain);
        allCountries.add(unitedStates);
        allCountries.add(estonia);
        allCountries.add(ethiopia);
        allCountries.add(philippines);
        allCountries.add(finland);
        allCountries.add(fiji);
        allCountries.add(france);
        allCountries.add(gabon);
        allCountries.add(gambia);
        allCountries.add(georgia);
        allCountries.add(ghana);
        allCountries.add(gibraltar);
        allCountries.add(grenada);
        allCountries.add(greece);
        allCountries.add(greenland);
        allCountries.add(guadeloupe);
        allCountries.add(guam);
        allCountries.add(guatemala);
        allCountries.add(frenchGuiana);
        allCountries.add(guernsey);
        allCountries.add(guinea);
        allCountries.add(guineaBissau);
        allCountries.add(equatorialGuinea);
        allCountries.add(guyana);
        allCountries.add(haiti);
        allCountries.add(honduras);
        allCountries.add(hongKong);
        allCountries.add(hungary);
        allCountries.add(india);
        allCountries.add(indonesia);
        allCountries.add(iraq);
        allCountries.add(iran);
        allCountries.add(ireland);
        allCountries.add(bouvetIsland);
        allCountries.add(isleOfMan);
        allCountries.add(christmasIsland);
        allCountries.add(norfolkIsland);
        allCountries.add(iceland);
        allCountries.add(caymanIslands);
        allCountries.add(cocosIslands);
        allCountries.add(cookIslands);
        allCountries.add(faroeIslands);
        // The island group is added in the same sequence as it is declared, including the entries
        // whose strings do not start with "Isla".
        allCountries.add(southGeorgiaAndSandwichIslands);
        allCountries.add(heardAndMcDonaldIslands);
        allCountries.add(falklandIslands);
        allCountries.add(northernMarianaIslands);
        allCountries.add(marshallIslands);
        allCountries.add(pitcairn);
        allCountries.add(solomonIslands);
        allCountries.add(turksAndCaicosIslands);
        allCountries.add(unitedStatesMinorOutlyingIslands);
        allCountries.add(britishVirginIslands);
        allCountries.add(usVirginIslands);
        allCountries.add(israel);
        allCountries.add(italy);
        allCountries.add(jamaica);
        allCountries.add(japan);
        allCountries.add(jersey);
        allCountries.add(jordan);
        allCountries.add(kazakhstan);
        allCountries.add(kenya);
        allCountries.add(kyrgyzstan);
        allCountries.add(kiribati);
        allCountries.add(kuwait);
        allCountries.add(laos);
        allCountries.add(lesotho);
        allCountries.add(latvia);
        allCountries.add(lebanon);
        allCountries.add(liberia);
        allCountries.add(libya);
        allCountries.add(liechtenstein);
        allCountries.add(lithuania);
        allCountries.add(luxembourg);
        allCountries.add(macao);
        allCountries.add(madagascar);
        allCountries.add(malaysia);
        allCountries.add(malawi);
        allCountries.add(maldives);
        allCountries.add(mali);
        allCountries.add(malta);
        allCountries.add(morocco);
        allCountries.add(martinique);
        allCountries.add(mauritius);
        allCountries.add(mauritania);
        allCountries.add(mayotte);
        allCountries.add(mexico);
        allCountries.add(micronesia);
        allCountries.add(moldova);
        allCountries.add(monaco);
        allCountries.add(mongolia);
        allCountries.add(montenegro);
        allCountries.add(montserrat);
        allCountries.add(mozambique);
        allCountries.add(namibia);
        allCountries.add(nauru);
        allCountries.add(nepal);
        allCountries.add(nicaragua);
        allCountries.add(niger);
        allCountries.add(nigeria);
        allCountries.add(niue);
        allCountries.add(norway);
        allCountries.add(newCaledonia);
        allCountries.add(newZealand);
        allCountries.add(oman);
        allCountries.add(netherlands);
        allCountries.add(pakistan);
        allCountries.add(palau);
        allCountries.add(palestine);
        allCountries.add(panama);
        allCountries.add(papuaNewGuinea);
        allCountries.add(paraguay);
        allCountries.add(peru);
        allCountries.add(frenchPolynesia);
        allCountries.add(poland);
        allCountries.add(portugal);
        allCountries.add(puertoRico);
        allCountries.add(unitedKingdom);
        allCountries.add(centralAfricanRepublic);
        allCountries.add(czechia);
        // The República group, with Macedonia and both Congo entries, is added in declaration
        // order, just as it is declared.
        allCountries.add(northMacedonia);
        allCountries.add(republicOfTheCongo);
        allCountries.add(democraticRepublicOfTheCongo);
        allCountries.add(dominicanRepublic);
        allCountries.add(reunion);
        allCountries.add(rwanda);
        allCountries.add(romania);
        allCountries.add(russia);
        allCountries.add(westernSahara);
        allCountries.add(samoa);
        allCountries.add(americanSamoa);
        allCountries.add(saintBarthelemy);
        allCountries.add(saintKittsAndNevis);
        allCountries.add(sanMarino);
        allCountries.add(saintMartin);
        allCountries.add(saintPierreAndMiquelon);
        allCountries.add(saintVincentAndGrenadines);
        allCountries.add(saintHelena);
        allCountries.add(saintLucia);
        allCountries.add(saoTomeAndPrincipe);
        allCountries.add(senegal);
        allCountries.add(serbia);
        allCountries.add(seychelles);
        allCountries.add(sierraLeone);
        allCountries.add(singapore);
        allCountries.add(sintMaarten);
        allCountries.add(syria);
        allCountries.add(somalia);
        allCountries.add(sriLanka);
        allCountries.add(eswatini);
        allCountries.add(southAfrica);
        allCountries.add(sudan);
        allCountries.add(southSudan);
        allCountries.add(sweden);
        allCountries.add(switzerland);
        allCountries.add(suriname);
        allCountries.add(svalbardAndJanMayen);
        allCountries.add(thailand);
        allCountries.add(taiwan);
        allCountries.add(tanzania);
        allCountries.add(tajikistan);
        allCountries.add(britishIndianOceanTerritory);
        allCountries.add(frenchSouthernTerritories);
        allCountries.add(eastTimor);
        allCountries.add(togo);
        allCountries.add(tokelau);
        allCountries.add(tonga);
        allCountries.add(trinidadAndTobago);
        allCountries.add(tunisia);
        allCountries.add(turkmenistan);
        allCountries.add(turkey);
        allCountries.add(tuvalu);
        allCountries.add(ukraine);
        allCountries.add(uganda);
        allCountries.add(uruguay);
        allCountries.add(uzbekistan);
        allCountries.add(vanuatu);
        allCountries.add(vaticanCity);
        allCountries.add(venezuela);
        allCountries.add(vietnam);
        allCountries.add(wallisAndFutuna);
        allCountries.add(yemen);
        allCountries.add(djibouti);
        allCountries.add(zambia);
        allCountries.add(zimbabwe);
        // Added last, after zimbabwe, matching its place as the final declared field. That makes
        // 250 adds in allCountries, one per entry field.
        allCountries.add(undeclaredCountries);

        // Entries are added to euMembers in the same relative order they have in allCountries,
        // which follows the Spanish names: Alemania, Austria, Bélgica and onward to Suecia. Each
        // argument is a field already initialized above, so these are shared instances.
        euMembers.add(germany);
        euMembers.add(austria);
        euMembers.add(belgium);
        euMembers.add(bulgaria);
        euMembers.add(cyprus);
        euMembers.add(croatia);
        euMembers.add(denmark);
        euMembers.add(slovakia);
        euMembers.add(slovenia);
        // spain, declared as "España", is added here between slovenia and estonia, following the
        // order of the Spanish names "Eslovenia", "España" and "Estonia".
        euMembers.add(spain);
        euMembers.add(estonia);
        euMembers.add(finland);
        euMembers.add(france);
        euMembers.add(greece);
        euMembers.add(hungary);
        euMembers.add(ireland);
        euMembers.add(italy);
        euMembers.add(latvia);
        euMembers.add(lithuania);
        euMembers.add(luxembourg);
        euMembers.add(malta);
        euMembers.add(netherlands);
        euMembers.add(poland);
        euMembers.add(portugal);
        euMembers.add(unitedKingdom);
        euMembers.add(czechia);
        euMembers.add(romania);
        // This is the last of the 28 euMembers adds, "Suecia", which ends the Spanish-name order
        // of this subset.
        euMembers.add(sweden);

        // Three adds in the same relative order as in allCountries: Canadá, Estados Unidos,
        // México. The instances are shared, so the entry objects in this catalog are identical to
        // those in allCountries.
        northAmericanCountries.add(canada);
        northAmericanCountries.add(unitedStates);
        northAmericanCountries.add(mexico);

    }
}

/*
 * Builds a fixed table of two-letter territory codes, each paired with an upper-case Spanish name,
 * as public constants, and registers every one in a shared DescriptionCatalog. Java runs the field
 * initializers in textual order, so all 247 NamedDescription objects exist before the catalog
 * field and then the static block run. The block adds each constant exactly once, in declaration
 * order. Reading any field of the class first triggers that whole initialization, so callers never
 * see a constant or the catalog before the block has run.
 */
package com.belnovio.aux.catalog;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

/**
 * Every member is static and no constructor is declared, so Java supplies a public no-argument one
 * whose instances hold no state. The letter comments group entries by the first letter of the
 * Spanish description, not by the English field name or the code. That is why germany sits under
 * A, for ALEMANIA, and unitedKingdom sits under R, for REINO UNIDO. A new entry belongs under the
 * letter its description starts with.
 */
public class CountryCodes {
    // A
    public static final NamedDescription afghanistan     = new NamedDescription("AF", "AFGANISTAN (EMIRATO ISLAMICO DE)", false);
    public static final NamedDescription albania         = new NamedDescription("AL", "ALBANIA (REPUBLICA DE)", false);
    /**
     * The code is DE although the field is called germany. Codes often share no letters with the
     * English field name, so a lookup by code must use the literal string in the constructor call,
     * never something derived from the field name.
     */
    public static final NamedDescription germany         = new NamedDescription("DE", "ALEMANIA (REPUBLICA FEDERAL DE)", false);
    public static final NamedDescription andorra         = new NamedDescription("AD", "ANDORRA (PRINCIPADO DE)", false);
    public static final NamedDescription angola          = new NamedDescription("AO", "ANGOLA (REPUBLICA DE)", false);
    public static final NamedDescription anguilla        = new NamedDescription("AI", "ANGUILA", false);
    public static final NamedDescription antarctica      = new NamedDescription("AQ", "ANTARTIDA", false);
    public static final NamedDescription antiguaAndBarbuda = new NamedDescription("AG", "ANTIGUA Y BARBUDA (COMUNIDAD BRITANICA DE NACIONES)", false);
    /**
     * The parenthetical on a dependent territory names the state it belongs to. Here it is
     * TERRITORIO HOLANDES DE ULTRAMAR; the two-letter code AN stays the only short key for the
     * entry.
     */
    public static final NamedDescription dutchAntilles   = new NamedDescription("AN", "ANTILLAS NEERLANDESAS (TERRITORIO HOLANDES DE ULTRAMAR)", false);
    /**
     * The entry is filed under A because its description begins with ARABIA. Its code SA is
     * unrelated to that letter, which shows that the grouping comments follow the text and not the
     * code.
     */
    public static final NamedDescription saudiArabia     = new NamedDescription("SA", "ARABIA SAUDITA (REINO DE)", false);
    /**
     * The code DZ has nothing in common with the field name algeria or the description ARGELIA. It
     * is one more case where the mapping lives only in this literal.
     */
    public static final NamedDescription algeria         = new NamedDescription("DZ", "ARGELIA (REPUBLICA DEMOCRATICA Y POPULAR DE)", false);
    public static final NamedDescription argentina       = new NamedDescription("AR", "ARGENTINA (REPUBLICA)", false);
    public static final NamedDescription armenia         = new NamedDescription("AM", "ARMENIA (REPUBLICA DE)", false);
    public static final NamedDescription aruba           = new NamedDescription("AW", "ARUBA (TERRITORIO HOLANDES DE ULTRAMAR)", false);
    public static final NamedDescription australia       = new NamedDescription("AU", "AUSTRALIA (COMUNIDAD DE)", false);
    public static final NamedDescription austria         = new NamedDescription("AT", "AUSTRIA (REPUBLICA DE)", false);
    /**
     * This is the last constant of the A group. The static block registers the A entries in this
     * same order, so the two lists can be checked side by side.
     */
    public static final NamedDescription azerbaijan      = new NamedDescription("AZ", "AZERBAIJAN (REPUBLICA AZERBAIJANI)", false);

    // B
    public static final NamedDescription bahamas         = new NamedDescription("BS", "BAHAMAS (COMUNIDAD DE LAS)", false);
    public static final NamedDescription bahrain         = new NamedDescription("BH", "BAHREIN (ESTADO DE)", false);
    public static final NamedDescription bangladesh      = new NamedDescription("BD", "BANGLADESH (REPUBLICA POPULAR DE)", false);
    public static final NamedDescription barbados        = new NamedDescription("BB", "BARBADOS (COMUNIDAD BRITANICA DE NACIONES)", false);
    public static final NamedDescription belgium         = new NamedDescription("BE", "BELGICA (REINO DE)", false);
    public static final NamedDescription belize          = new NamedDescription("BZ", "BELICE", false);
    public static final NamedDescription benin           = new NamedDescription("BJ", "BENIN (REPUBLICA DE)", false);
    public static final NamedDescription bermuda         = new NamedDescription("BM", "BERMUDAS", false);
    /**
     * The description BIELORRUSIA puts belarus between bermuda and bolivia. The English field
     * names of the B group are therefore not in alphabetical order.
     */
    public static final NamedDescription belarus         = new NamedDescription("BY", "BIELORRUSIA (REPUBLICA DE)", false);
    public static final NamedDescription bolivia         = new NamedDescription("BO", "BOLIVIA (REPUBLICA DE)", false);
    /**
     * The field name is shortened to bosnia, but the description carries the full "BOSNIA Y
     * HERZEGOVINA". Its code is BA.
     */
    public static final NamedDescription bosnia       = new NamedDescription("BA", "BOSNIA Y HERZEGOVINA", false);
    public static final NamedDescription botswana        = new NamedDescription("BW", "BOTSWANA (REPUBLICA DE)", false);
    public static final NamedDescription brazil          = new NamedDescription("BR", "BRASIL (REPUBLICA FEDERATIVA DE)", false);
    public static final NamedDescription brunei          = new NamedDescription("BN", "BRUNEI (ESTADO DE) (RESIDENCIA DE PAZ)", false);
    public static final NamedDescription bulgaria        = new NamedDescription("BG", "BULGARIA (REPUBLICA DE)", false);
    public static final NamedDescription burkinaFaso     = new NamedDescription("BF", "BURKINA FASO", false);
    public static final NamedDescription burundi         = new NamedDescription("BI", "BURUNDI (REPUBLICA DE)", false);
    /**
     * The Spanish spelling BUTAN puts bhutan last in the B group, after burundi.
     */
    public static final NamedDescription bhutan          = new NamedDescription("BT", "BUTAN (REINO DE)", false);

    // C
    public static final NamedDescription capeVerde       = new NamedDescription("CV", "CABO VERDE (REPUBLICA DE)", false);
    /**
     * The order inside a letter group is as written, not sorted. CHAD with code TD comes before
     * CAIMAN on the next line. Code that needs sorted entries has to sort them itself rather than
     * rely on declaration order.
     */
    public static final NamedDescription chad            = new NamedDescription("TD", "CHAD (REPUBLICA DEL)", false);
    /**
     * Cayman Islands uses code KY. Its description puts the general term in parentheses after the
     * proper name, "CAIMAN (ISLAS)", the same form used by COOK (ISLAS) and COMORAS (ISLAS).
     */
    public static final NamedDescription caymanIslands   = new NamedDescription("KY", "CAIMAN (ISLAS)", false);
    /**
     * The code KH and the description CAMBOYA share only the first letter of the field's English
     * name. Matching on the field name would miss it.
     */
    public static final NamedDescription cambodia        = new NamedDescription("KH", "CAMBOYA (REINO DE)", false);
    public static final NamedDescription cameroon        = new NamedDescription("CM", "CAMERUN (REPUBLICA DEL)", false);
    public static final NamedDescription canada          = new NamedDescription("CA", "CANADA", false);
    public static final NamedDescription chile           = new NamedDescription("CL", "CHILE (REPUBLICA DE)", false);
    public static final NamedDescription china           = new NamedDescription("CN", "CHINA (REPUBLICA POPULAR)", false);
    public static final NamedDescription cyprus          = new NamedDescription("CY", "CHIPRE (REPUBLICA DE)", false);
    /**
     * Vatican City is filed under C because its description begins with CIUDAD. Its code is VA.
     */
    public static final NamedDescription vaticanCity     = new NamedDescription("VA", "CIUDAD DEL VATICANO (ESTADO DE LA)", false);
    public static final NamedDescription cocosIslands    = new NamedDescription("CC", "COCOS (KEELING, ISLAS AUSTRALIANAS)", false);
    public static final NamedDescription colombia        = new NamedDescription("CO", "COLOMBIA (REPUBLICA DE)", false);
    public static final NamedDescription comoros         = new NamedDescription("KM", "COMORAS (ISLAS)", false);
    /**
     * The code CG marks this entry. The other Congo entry, congoDemocraticRepublic, uses CD and
     * sits under R. Both descriptions mention CONGO, so only the code tells them apart without
     * reading the full text.
     */
    public static final NamedDescription congo           = new NamedDescription("CG", "CONGO (REPUBLICA DEL)", false);
    public static final NamedDescription cookIslands     = new NamedDescription("CK", "COOK (ISLAS)", false);
    /**
     * Both Korea descriptions begin with "COREA (REPUBLICA". The parenthetical suffix and the
     * codes KP here and KR on the next line are what separate the two entries.
     */
    public static final NamedDescription northKorea      = new NamedDescription("KP", "COREA (REPUBLICA POPULAR DEMOCRATICA DE) (COREA DEL NORTE)", false);
    public static final NamedDescription southKorea      = new NamedDescription("KR", "COREA (REPUBLICA DE) (COREA DEL SUR)", false);
    public static final NamedDescription ivoryCoast      = new NamedDescription("CI", "COSTA DE MARFIL (REPUBLICA DE LA)", false);
    public static final NamedDescription costaRica       = new NamedDescription("CR", "COSTA RICA (REPUBLICA DE)", false);
    /**
     * Croatia's code HR follows neither the English field name nor the Spanish description
     * CROACIA.
     */
    public static final NamedDescription croatia         = new NamedDescription("HR", "CROACIA (REPUBLICA DE)", false);
    public static final NamedDescription cuba            = new NamedDescription("CU", "CUBA (REPUBLICA DE)", false);

    // D
    public static final NamedDescription denmark         = new NamedDescription("DK", "DINAMARCA (REINO DE)", false);
    public static final NamedDescription djibouti        = new NamedDescription("DJ", "DJIBOUTI (REPUBLICA DE)", false);
    public static final NamedDescription dominica        = new NamedDescription("DM", "DOMINICA (COMUNIDAD DE)", false);

    // E
    public static final NamedDescription ecuador         = new NamedDescription("EC", "ECUADOR (REPUBLICA DEL)", false);
    public static final NamedDescription egypt           = new NamedDescription("EG", "EGIPTO (REPUBLICA ARABE DE)", false);
    public static final NamedDescription elSalvador      = new NamedDescription("SV", "EL SALVADOR (REPUBLICA DE)", false);
    public static final NamedDescription unitedArabEmirates = new NamedDescription("AE", "EMIRATOS ARABES UNIDOS", false);
    public static final NamedDescription eritrea         = new NamedDescription("ER", "ERITREA (ESTADO DE)", false);
    public static final NamedDescription slovenia        = new NamedDescription("SI", "ESLOVENIA (REPUBLICA DE)", false);
    public static final NamedDescription spain           = new NamedDescription("ES", "ESPA\u00d1A (REINO DE)", false);
    /**
     * The description begins with ESTADO, so Micronesia falls under E. Its code FM keeps none of
     * those letters.
     */
    public static final NamedDescription micronesia      = new NamedDescription("FM", "ESTADO FEDERADO DE MICRONESIA", false);
    /**
     * The United States entry has code US and, unlike most states here, no parenthetical formal
     * style.
     */
    public static final NamedDescription unitedStates    = new NamedDescription("US", "ESTADOS UNIDOS DE AMERICA", false);
    public static final NamedDescription estonia         = new NamedDescription("EE", "ESTONIA (REPUBLICA DE)", false);
    public static final NamedDescription ethiopia        = new NamedDescription("ET", "ETIOPIA (REPUBLICA DEMOCRATICA FEDERAL)", false);

    // F
    public static final NamedDescription fiji            = new NamedDescription("FJ", "FIDJI (REPUBLICA DE)", false);
    public static final NamedDescription philippines     = new NamedDescription("PH", "FILIPINAS (REPUBLICA DE LAS)", false);
    public static final NamedDescription finland         = new NamedDescription("FI", "FINLANDIA (REPUBLICA DE)", false);
    public static final NamedDescription france          = new NamedDescription("FR", "FRANCIA (REPUBLICA FRANCESA)", false);

    // G
    public static final NamedDescription gabon           = new NamedDescription("GA", "GABONESA (REPUBLICA)", false);
    public static final NamedDescription gambia          = new NamedDescription("GM", "GAMBIA (REPUBLICA DE LA)", false);
    public static final NamedDescription georgia         = new NamedDescription("GE", "GEORGIA (REPUBLICA DE)", false);
    public static final NamedDescription ghana           = new NamedDescription("GH", "GHANA (REPUBLICA DE)", false);
    /**
     * The parenthetical here names the governing state as R.U., an abbreviation, while other
     * dependencies spell out their parent. Parentheticals therefore follow no single pattern.
     */
    public static final NamedDescription gibraltar       = new NamedDescription("GI", "GIBRALTAR (R.U.)", false);
    public static final NamedDescription grenada         = new NamedDescription("GD", "GRANADA", false);
    public static final NamedDescription greece          = new NamedDescription("GR", "GRECIA (REPUBLICA HELENICA)", false);
    public static final NamedDescription greenland       = new NamedDescription("GL", "GROENLANDIA (DINAMARCA)", false);
    public static final NamedDescription guadeloupe      = new NamedDescription("GP", "GUADALUPE (DEPARTAMENTO DE)", false);
    public static final NamedDescription guam            = new NamedDescription("GU", "GUAM (E.U.A.)", false);
    public static final NamedDescription guatemala       = new NamedDescription("GT", "GUATEMALA (REPUBLICA DE)", false);
    public static final NamedDescription guernsey        = new NamedDescription("GG", "GUERNSEY", false);
    public static final NamedDescription guineaBissau    = new NamedDescription("GW", "GUINEA-BISSAU (REPUBLICA DE)", false);
    /**
     * Three entries begin with GUINEA: GW on the line above, GQ here and GN below. Only the code
     * or the full description separates them.
     */
    public static final NamedDescription equatorialGuinea = new NamedDescription("GQ", "GUINEA ECUATORIAL (REPUBLICA DE)", false);
    public static final NamedDescription guinea          = new NamedDescription("GN", "GUINEA (REPUBLICA DE)", false);
    /**
     * French Guiana's description begins GUYANA, as does guyana's on the next line. The codes GF
     * and GY distinguish them.
     */
    public static final NamedDescription frenchGuiana    = new NamedDescription("GF", "GUYANA FRANCESA", false);
    public static final NamedDescription guyana          = new NamedDescription("GY", "GUYANA (REPUBLICA COOPERATIVA DE)", false);

    // H
    public static final NamedDescription haiti           = new NamedDescription("HT", "HAITI (REPUBLICA DE)", false);
    public static final NamedDescription honduras        = new NamedDescription("HN", "HONDURAS (REPUBLICA DE)", false);
    /**
     * This description uses the longest parenthetical style seen among the H entries. The code HK
     * is the only short key.
     */
    public static final NamedDescription hongKong        = new NamedDescription("HK", "HONG KONG (REGION ADMINISTRATIVA ESPECIAL DE LA REPUBLICA)", false);
    public static final NamedDescription hungary         = new NamedDescription("HU", "HUNGRIA (REPUBLICA DE)", false);

    // I
    public static final NamedDescription india           = new NamedDescription("IN", "INDIA (REPUBLICA DE)", false);
    public static final NamedDescription indonesia       = new NamedDescription("ID", "INDONESIA (REPUBLICA DE)", false);
    public static final NamedDescription iraq            = new NamedDescription("IQ", "IRAK (REPUBLICA DE)", false);
    public static final NamedDescription iran            = new NamedDescription("IR", "IRAN (REPUBLICA ISLAMICA DEL)", false);
    public static final NamedDescription ireland         = new NamedDescription("IE", "IRLANDA (REPUBLICA DE)", false);
    public static final NamedDescription iceland         = new NamedDescription("IS", "ISLANDIA (REPUBLICA DE)", false);
    /**
     * Island entries whose descriptions start with ISLA or ISLAS are all filed under I, from here
     * through wallisAndFutuna. That is why bouvetIsland, with code BV, appears next to iceland.
     */
    public static final NamedDescription bouvetIsland    = new NamedDescription("BV", "ISLA BOUVET", false);
    public static final NamedDescription isleOfMan       = new NamedDescription("IM", "ISLA DE MAN", false);
    public static final NamedDescription alandIslands    = new NamedDescription("AX", "ISLAS ALAND", false);
    public static final NamedDescription faroeIslands    = new NamedDescription("FO", "ISLAS FEROE", false);
    public static final NamedDescription southGeorgia    = new NamedDescription("GS", "ISLAS GEORGIA Y SANDWICH DEL SUR", false);
    public static final NamedDescription heardAndMcdonald= new NamedDescription("HM", "ISLAS HEARD Y MCDONALD", false);
    /**
     * The description names these islands ISLAS MALVINAS, which is a different name from the
     * field, falklandIslands. The code is FK.
     */
    public static final NamedDescription falklandIslands = new NamedDescription("FK", "ISLAS MALVINAS (R.U.)", false);
    public static final NamedDescription northernMarianas= new NamedDescription("MP", "ISLAS MARIANAS SEPTENTRIONALES", false);
    public static final NamedDescription marshallIslands = new NamedDescription("MH", "ISLAS MARSHALL", false);
    /**
     * This is one of the longest descriptions in the table. Any fixed-length column or field that
     * stores descriptions must fit text of this size without truncation.
     */
    public static final NamedDescription minorOutlyingIslands = new NamedDescription("UM", "ISLAS MENORES DE ULTRAMAR DE ESTADOS UNIDOS DE AMERICA", false);
    public static final NamedDescription solomonIslands  = new NamedDescription("SB", "ISLAS SALOMON (COMUNIDAD BRITANICA DE NACIONES)", false);
    public static final NamedDescription svalbard        = new NamedDescription("SJ", "ISLAS SVALBARD Y JAN MAYEN (NORUEGA)", false);
    public static final NamedDescription tokelau         = new NamedDescription("TK", "ISLAS TOKELAU", false);
    public static final NamedDescription wallisAndFutuna = new NamedDescription("WF", "ISLAS WALLIS Y FUTUNA", false);
    public static final NamedDescription israel          = new NamedDescription("IL", "ISRAEL (ESTADO DE)", false);
    public static final NamedDescription italy           = new NamedDescription("IT", "ITALIA (REPUBLICA ITALIANA)", false);

    // J
    public static final NamedDescription jamaica         = new NamedDescription("JM", "JAMAICA", false);
    public static final NamedDescription japan           = new NamedDescription("JP", "JAPON", false);
    public static final NamedDescription jersey          = new NamedDescription("JE", "JERSEY", false);
    public static final NamedDescription jordan          = new NamedDescription("JO", "JORDANIA (REINO HACHEMITA DE)", false);

    // K
    public static final NamedDescription kazakhstan      = new NamedDescription("KZ", "KAZAKHSTAN (REPUBLICA DE)", false);
    public static final NamedDescription kenya           = new NamedDescription("KE", "KENYA (REPUBLICA DE)", false);
    public static final NamedDescription kiribati        = new NamedDescription("KI", "KIRIBATI (REPUBLICA DE)", false);
    public static final NamedDescription kuwait          = new NamedDescription("KW", "KUWAIT (ESTADO DE)", false);
    public static final NamedDescription kyrgyzstan      = new NamedDescription("KG", "KYRGYZSTAN (REPUBLICA KIRGYZIA)", false);

    // L
    public static final NamedDescription lesotho         = new NamedDescription("LS", "LESOTHO (REINO DE)", false);
    public static final NamedDescription latvia          = new NamedDescription("LV", "LETONIA (REPUBLICA DE)", false);
    public static final NamedDescription lebanon         = new NamedDescription("LB", "LIBANO (REPUBLICA DE)", false);
    public static final NamedDescription liberia         = new NamedDescription("LR", "LIBERIA (REPUBLICA DE)", false);
    /**
     * The formal style in the parenthetical is kept as written. Only the code LY and the leading
     * LIBIA are short, stable keys.
     */
    public static final NamedDescription libya           = new NamedDescription("LY", "LIBIA (JAMAHIRIYA LIBIA ARABE POPULAR SOCIALISTA)", false);
    public static final NamedDescription liechtenstein   = new NamedDescription("LI", "LIECHTENSTEIN (PRINCIPADO DE)", false);
    public static final NamedDescription lithuania       = new NamedDescription("LT", "LITUANIA (REPUBLICA DE)", false);
    public static final NamedDescription luxembourg      = new NamedDescription("LU", "LUXEMBURGO (GRAN DUCADO DE)", false);

    // M
    public static final NamedDescription macau           = new NamedDescription("MO", "MACAO", false);
    /**
     * Macedonia's code MK stays a two-letter key, while the description carries a long
     * parenthetical formal style.
     */
    public static final NamedDescription macedonia       = new NamedDescription("MK", "MACEDONIA (ANTIGUA REPUBLICA YUGOSLAVA DE)", false);
    public static final NamedDescription madagascar      = new NamedDescription("MG", "MADAGASCAR (REPUBLICA DE)", false);
    public static final NamedDescription malaysia        = new NamedDescription("MY", "MALASIA", false);
    public static final NamedDescription malawi          = new NamedDescription("MW", "MALAWI (REPUBLICA DE)", false);
    public static final NamedDescription maldives        = new NamedDescription("MV", "MALDIVAS (REPUBLICA DE)", false);
    public static final NamedDescription mali            = new NamedDescription("ML", "MALI (REPUBLICA DE)", false);
    public static final NamedDescription malta           = new NamedDescription("MT", "MALTA (REPUBLICA DE)", false);
    public static final NamedDescription morocco         = new NamedDescription("MA", "MARRUECOS (REINO DE)", false);
    /**
     * This description has two parenthetical groups, one for the administrative status and one for
     * the governing state. Splitting on the first parenthesis keeps only MARTINICA.
     */
    public static final NamedDescription martinique      = new NamedDescription("MQ", "MARTINICA (DEPARTAMENTO DE) (FRANCIA)", false);
    public static final NamedDescription mauritius       = new NamedDescription("MU", "MAURICIO (REPUBLICA DE)", false);
    public static final NamedDescription mauritania      = new NamedDescription("MR", "MAURITANIA (REPUBLICA ISLAMICA DE)", false);
    /**
     * Mayotte's code is YT; the code begins with a letter different from the M group it is filed
     * under.
     */
    public static final NamedDescription mayotte         = new NamedDescription("YT", "MAYOTTE", false);
    public static final NamedDescription mexico          = new NamedDescription("MX", "MEXICO (ESTADOS UNIDOS MEXICANOS)", false);
    public static final NamedDescription moldova         = new NamedDescription("MD", "MOLDAVIA (REPUBLICA DE)", false);
    public static final NamedDescription monaco          = new NamedDescription("MC", "MONACO (PRINCIPADO DE)", false);
    public static final NamedDescription mongolia        = new NamedDescription("MN", "MONGOLIA", false);
    public static final NamedDescription montserrat      = new NamedDescription("MS", "MONSERRAT (ISLA)", false);
    public static final NamedDescription montenegro      = new NamedDescription("ME", "MONTENEGRO", false);
    public static final NamedDescription mozambique      = new NamedDescription("MZ", "MOZAMBIQUE (REPUBLICA DE)", false);
    public static final NamedDescription myanmar         = new NamedDescription("MM", "MYANMAR (UNION DE)", false);

    // N
    public static final NamedDescription namibia         = new NamedDescription("NA", "NAMIBIA (REPUBLICA DE)", false);
    public static final NamedDescription nauru           = new NamedDescription("NR", "NAURU", false);
    /**
     * Christmas Island is filed under N because its description begins with NAVIDAD. The English
     * name appears inside the parentheses, and the code is CX.
     */
    public static final NamedDescription christmasIsland = new NamedDescription("CX", "NAVIDAD (CHRISTMAS) (ISLAS)", false);
    public static final NamedDescription nepal           = new NamedDescription("NP", "NEPAL (REINO DE)", false);
    public static final NamedDescription nicaragua       = new NamedDescription("NI", "NICARAGUA (REPUBLICA DE)", false);
    public static final NamedDescription niger           = new NamedDescription("NE", "NIGER (REPUBLICA DE)", false);
    public static final NamedDescription nigeria         = new NamedDescription("NG", "NIGERIA (REPUBLICA FEDERAL DE)", false);
    public static final NamedDescription niue            = new NamedDescription("NU", "NIVE (ISLA)", false);
    public static final NamedDescription norfolkIsland   = new NamedDescription("NF", "NORFOLK (ISLA)", false);
    public static final NamedDescription norway          = new NamedDescription("NO", "NORUEGA (REINO DE)", false);
    public static final NamedDescription newCaledonia    = new NamedDescription("NC", "NUEVA CALEDONIA (TERRITORIO FRANCES DE ULTRAMAR)", false);
    public static final NamedDescription newZealand      = new NamedDescription("NZ", "NUEVA ZELANDIA", false);

    // O
    public static final NamedDescription oman            = new NamedDescription("OM", "OMAN (SULTANATO DE)", false);

    // P
    public static final NamedDescription pacificIslands  = new NamedDescription("PI", "\tPACIFICO, ISLAS DEL (ADMON. E.U.A.)", false);
    /**
     * The Netherlands is filed under P, for PAISES BAJOS. The alternative name HOLANDA appears
     * only in the second parenthetical. Its code is NL.
     */
    public static final NamedDescription netherlands     = new NamedDescription("NL", "PAISES BAJOS (REINO DE LOS) (HOLANDA)", false);
    public static final NamedDescription pakistan        = new NamedDescription("PK", "PAKISTAN (REPUBLICA ISLAMICA DE)", false);
    public static final NamedDescription palau           = new NamedDescription("PW", "PALAU (REPUBLICA DE)", false);
    public static final NamedDescription palestine       = new NamedDescription("PS", "PALESTINA", false);
    public static final NamedDescription panama          = new NamedDescription("PA", "PANAMA (REPUBLICA DE)", false);
    public static final NamedDescription papuaNewGuinea  = new NamedDescription("PG", "PAPUA NUEVA GUINEA (ESTADO INDEPENDIENTE DE)", false);
    public static final NamedDescription paraguay        = new NamedDescription("PY", "PARAGUAY (REPUBLICA DEL)", false);
    public static final NamedDescription peru            = new NamedDescription("PE", "PERU (REPUBLICA DEL)", false);
    public static final NamedDescription pitcairn        = new NamedDescription("PN", "PITCAIRNS (ISLAS DEPENDENCIA BRITANICA)", false);
    public static final NamedDescription frenchPolynesia = new NamedDescription("PF", "POLINESIA FRANCESA", false);
    public static final NamedDescription poland          = new NamedDescription("PL", "POLONIA (REPUBLICA DE)", false);
    public static final NamedDescription portugal        = new NamedDescription("PT", "PORTUGAL (REPUBLICA PORTUGUESA)", false);
    public static final NamedDescription puertoRico      = new NamedDescription("PR", "PUERTO RICO (ESTADO LIBRE ASOCIADO DE LA COMUNIDAD DE)", false);

    // Q
    public static final NamedDescription qatar           = new NamedDescription("QA", "QATAR (ESTADO DE)", false);

    // R
    public static final NamedDescription unitedKingdom   = new NamedDescription("GB", "REINO UNIDO DE LA GRAN BRETA\u00d1A E IRLANDA DEL NORTE", false);
    /**
     * Several R entries begin with REPUBLICA instead of a country name, so under R the word that
     * tells them apart comes second.
     */
    public static final NamedDescription czechRepublic   = new NamedDescription("CZ", "REPUBLICA CHECA", false);
    public static final NamedDescription centralAfricanRepublic = new NamedDescription("CF", "REPUBLICA CENTROAFRICANA", false);
    public static final NamedDescription laos            = new NamedDescription("LA", "REPUBLICA DEMOCRATICA POPULAR LAOS", false);
    public static final NamedDescription serbia          = new NamedDescription("RS", "REPUBLICA DE SERBIA", false);
    public static final NamedDescription dominicanRepublic = new NamedDescription("DO", "REPUBLICA DOMINICANA", false);
    public static final NamedDescription slovakia        = new NamedDescription("SK", "REPUBLICA ESLOVACA", false);
    /**
     * The code CD distinguishes this entry from congo, code CG, in the C group. Its description
     * starts with REPUBLICA, which is why it sits under R.
     */
    public static final NamedDescription congoDemocraticRepublic = new NamedDescription("CD", "REPUBLICA POPULAR DEL CONGO", false);
    public static final NamedDescription rwanda          = new NamedDescription("RW", "REPUBLICA RUANDESA", false);
    public static final NamedDescription reunion         = new NamedDescription("RE", "REUNION (DEPARTAMENTO DE LA) (FRANCIA)", false);
    public static final NamedDescription romania         = new NamedDescription("RO", "RUMANIA", false);
    public static final NamedDescription russia          = new NamedDescription("RU", "RUSIA (FEDERACION RUSA)", false);

    // S
    public static final NamedDescription westernSahara   = new NamedDescription("EH", "SAHARA OCCIDENTAL (REPUBLICA ARABE SAHARAVI DEMOCRATICA)", false);
    public static final NamedDescription samoa           = new NamedDescription("WS", "SAMOA (ESTADO INDEPENDIENTE DE)", false);
    public static final NamedDescription americanSamoa   = new NamedDescription("AS", "SAMOA AMERICANA", false);
    /**
     * The codes BL here and MF for saintMartin are unrelated to their SAN descriptions. Only the
     * literal code identifies each of these territories.
     */
    public static final NamedDescription saintBarthelemy= new NamedDescription("BL", "SAN BARTOLOME", false);
    public static final NamedDescription saintKittsAndNevis = new NamedDescription("KN", "SAN CRISTOBAL Y NIEVES (FEDERACION DE) (SAN KITTS-NEVIS)", false);
    public static final NamedDescription sanMarino       = new NamedDescription("SM", "SAN MARINO (SERENISIMA REPUBLICA DE)", false);
    public static final NamedDescription saintMartin     = new NamedDescription("MF", "SAN MARTIN", false);
    public static final NamedDescription saintPierreAndMiquelon = new NamedDescription("PM", "SAN PEDRO Y MIQUELON", false);
    public static final NamedDescription saintVincentAndGrenadines = new NamedDescription("VC", "SAN VICENTE Y LAS GRANADINAS", false);
    public static final NamedDescription saintHelena     = new NamedDescription("SH", "SANTA ELENA", false);
    /**
     * Saint Lucia's code LC does not start with S, although the entry is filed under S for SANTA.
     */
    public static final NamedDescription saintLucia      = new NamedDescription("LC", "SANTA LUCIA", false);
    public static final NamedDescription saoTomeAndPrincipe = new NamedDescription("ST", "SANTO TOME Y PRINCIPE (REPUBLICA DEMOCRATICA DE)", false);
    public static final NamedDescription senegal         = new NamedDescription("SN", "SENEGAL (REPUBLICA DEL)", false);
    public static final NamedDescription seychelles      = new NamedDescription("SC", "SEYCHELLES (REPUBLICA DE LAS)", false);
    public static final NamedDescription sierraLeone     = new NamedDescription("SL", "SIERRA LEONA (REPUBLICA DE)", false);
    public static final NamedDescription singapore       = new NamedDescription("SG", "SINGAPUR (REPUBLICA DE)", false);
    public static final NamedDescription syria           = new NamedDescription("SY", "SIRIA (REPUBLICA ARABE)", false);
    public static final NamedDescription somalia         = new NamedDescription("SO", "SOMALIA", false);
    public static final NamedDescription sriLanka        = new NamedDescription("LK", "SRI LANKA (REPUBLICA DEMOCRATICA SOCIALISTA DE)", false);
    /**
     * South Africa is filed under S, for SUDAFRICA. Its code is ZA.
     */
    public static final NamedDescription southAfrica     = new NamedDescription("ZA", "SUDAFRICA (REPUBLICA DE)", false);
    public static final NamedDescription sudan           = new NamedDescription("SD", "SUDAN (REPUBLICA DEL)", false);
    public static final NamedDescription sweden          = new NamedDescription("SE", "SUECIA (REINO DE)", false);
    /**
     * Switzerland's code is CH, taken from neither the field name nor the description SUIZA.
     */
    public static final NamedDescription switzerland     = new NamedDescription("CH", "SUIZA (CONFEDERACION)", false);
    public static final NamedDescription suriname        = new NamedDescription("SR", "SURINAME (REPUBLICA DE)", false);
    public static final NamedDescription swaziland       = new NamedDescription("SZ", "SWAZILANDIA (REINO DE)", false);

    // T
    public static final NamedDescription tajikistan      = new NamedDescription("TJ", "TADJIKISTAN (REPUBLICA DE)", false);
    public static final NamedDescription thailand        = new NamedDescription("TH", "TAILANDIA (REINO DE)", false);
    /**
     * Taiwan is keyed by TW. The parenthetical carries the formal style used in this table.
     */
    public static final NamedDescription taiwan          = new NamedDescription("TW", "TAIWAN (REPUBLICA DE CHINA)", false);
    public static final NamedDescription tanzania        = new NamedDescription("TZ", "TANZANIA (REPUBLICA UNIDA DE)", false);
    /**
     * These territory entries begin with TERRITORIOS, so they sit under T. The codes IO here and
     * TF on the next line share nothing with that word.
     */
    public static final NamedDescription britishIndianOceanTerritory = new NamedDescription("IO", "TERRITORIOS BRITANICOS DEL OCEANO INDICO", false);
    public static final NamedDescription frenchSouthernTerritories = new NamedDescription("TF", "TERRITORIOS FRANCESES, AUSTRALES Y ANTARTICOS", false);
    /**
     * East Timor is filed under T, for TIMOR ORIENTAL. Its code is TL.
     */
    public static final NamedDescription eastTimor       = new NamedDescription("TL", "TIMOR ORIENTAL", false);
    public static final NamedDescription togo            = new NamedDescription("TG", "TOGO (REPUBLICA TOGOLESA)", false);
    public static final NamedDescription tonga           = new NamedDescription("TO", "TONGA (REINO DE)", false);
    public static final NamedDescription trinidadAndTobago = new NamedDescription("TT", "TRINIDAD Y TOBAGO (REPUBLICA DE)", false);
    public static final NamedDescription tunisia         = new NamedDescription("TN", "TUNEZ (REPUBLICA DE)", false);
    public static final NamedDescription turksAndCaicos  = new NamedDescription("TC", "TURCAS Y CAICOS (ISLAS)", false);
    public static final NamedDescription turkmenistan    = new NamedDescription("TM", "TURKMENISTAN (REPUBLICA DE)", false);
    public static final NamedDescription turkey          = new NamedDescription("TR", "TURQUIA (REPUBLICA DE)", false);
    public static final NamedDescription tuvalu          = new NamedDescription("TV", "TUVALU (COMUNIDAD BRITANICA DE NACIONES)", false);

    // U
    public static final NamedDescription ukraine         = new NamedDescription("UA", "UCRANIA", false);
    public static final NamedDescription uganda          = new NamedDescription("UG", "UGANDA (REPUBLICA DE)", false);
    public static final NamedDescription uruguay         = new NamedDescription("UY", "URUGUAY (REPUBLICA ORIENTAL DEL)", false);
    public static final NamedDescription uzbekistan      = new NamedDescription("UZ", "UZBEJISTAN (REPUBLICA DE)", false);

    // V
    public static final NamedDescription vanuatu         = new NamedDescription("VU", "VANUATU", false);
    public static final NamedDescription venezuela       = new NamedDescription("VE", "VENEZUELA (REPUBLICA DE)", false);
    public static final NamedDescription vietnam         = new NamedDescription("VN", "VIETNAM (REPUBLICA SOCIALISTA DE)", false);
    /**
     * Both Virgin Islands entries share the prefix "VIRGENES. ISLAS". The codes VG here and VI on
     * the next line, and the final parenthetical, tell them apart.
     */
    public static final NamedDescription britishVirginIslands = new NamedDescription("VG", "VIRGENES. ISLAS (BRITANICAS)", false);
    public static final NamedDescription usVirginIslands = new NamedDescription("VI", "VIRGENES. ISLAS (NORTEAMERICANAS)", false);

    // Y
    public static final NamedDescription yemen           = new NamedDescription("YE", "YEMEN (REPUBLICA DE)", false);

    // Z
    public static final NamedDescription zambia          = new NamedDescription("ZM", "ZAMBIA (REPUBLICA DE)", false);
    /**
     * This is the last constant declaration. Everything above is created before the catalog field
     * below is initialized, because static initializers run in textual order.
     */
    public static final NamedDescription zimbabwe        = new NamedDescription("ZW", "ZIMBABWE (REPUBLICA DE)", false);

    /**
     * This field must stay after all the constants and before the static block. Java runs static
     * field initializers and static blocks in source order, so moving this declaration below the
     * block would leave catalog null when the first add runs, and the class would fail to
     * initialize. The final modifier only stops the field from being reassigned. Every user of the
     * class shares this single instance.
     */
    public static final DescriptionCatalog catalog = new DescriptionCatalog();

    static {
        // A
        catalog.add(afghanistan);
        catalog.add(albania);
        // The add calls keep the declaration order, group by group, so each list can be checked
        // against the other line by line. A constant that is declared but has no add call here
        // stays out of the catalog.
        catalog.add(germany);
        catalog.add(andorra);
        catalog.add(angola);
        catalog.add(anguilla);
        catalog.add(antarctica);
        catalog.add(antiguaAndBarbuda);
        catalog.add(dutchAntilles);
        catalog.add(saudiArabia);
        catalog.add(algeria);
        catalog.add(argentina);
        catalog.add(armenia);
        catalog.add(aruba);
        catalog.add(australia);
        catalog.add(austria);
        // This closes the A group after 17 adds, matching the 17 A declarations above.
        catalog.add(azerbaijan);
        // B
        catalog.add(bahamas);
        catalog.add(bahrain);
        catalog.add(bangladesh);
        catalog.add(barbados);
        catalog.add(belgium);
        catalog.add(belize);
        catalog.add(benin);
        catalog.add(bermuda);
        catalog.add(belarus);
        catalog.add(bolivia);
        catalog.add(bosnia);
        catalog.add(botswana);
        catalog.add(brazil);
        catalog.add(brunei);
        catalog.add(bulgaria);
        catalog.add(burkinaFaso);
        catalog.add(burundi);
        catalog.add(bhutan);
        // C
        catalog.add(capeVerde);
        catalog.add(chad);
        catalog.add(caymanIslands);
        catalog.add(cambodia);
        catalog.add(cameroon);
        catalog.add(canada);
        catalog.add(chile);
        catalog.add(china);
        catalog.add(cyprus);
        catalog.add(vaticanCity);
        catalog.add(cocosIslands);
        catalog.add(colombia);
        catalog.add(comoros);
        catalog.add(congo);
        catalog.add(cookIslands);
        catalog.add(northKorea);
        catalog.add(southKorea);
        catalog.add(ivoryCoast);
        catalog.add(costaRica);
        catalog.add(croatia);
        catalog.add(cuba);
        // D
        catalog.add(denmark);
        catalog.add(djibouti);
        catalog.add(dominica);
        // E
        catalog.add(ecuador);
        catalog.add(egypt);
        catalog.add(elSalvador);
        catalog.add(unitedArabEmirates);
        catalog.add(eritrea);
        catalog.add(slovenia);
        // The Spain entry is registered here with its Unicode-escaped description unchanged; the
        // escape was already resolved when the source was compiled.
        catalog.add(spain);
        catalog.add(micronesia);
        catalog.add(unitedStates);
        catalog.add(estonia);
        catalog.add(ethiopia);
        // F
        catalog.add(fiji);
        catalog.add(philippines);
        catalog.add(finland);
        catalog.add(france);
        // G
        catalog.add(gabon);
        catalog.add(gambia);
        catalog.add(georgia);
        catalog.add(ghana);
        catalog.add(gibraltar);
        catalog.add(grenada);
        catalog.add(greece);
        catalog.add(greenland);
        catalog.add(guadeloupe);
        catalog.add(guam);
        catalog.add(guatemala);
        catalog.add(guernsey);
        catalog.add(guineaBissau);
        catalog.add(equatorialGuinea);
        catalog.add(guinea);
        catalog.add(frenchGuiana);
        catalog.add(guyana);
        // H
        catalog.add(haiti);
        catalog.add(honduras);
        catalog.add(hongKong);
        catalog.add(hungary);
        // I
        catalog.add(india);
        catalog.add(indonesia);
        catalog.add(iraq);
        catalog.add(iran);
        catalog.add(ireland);
        catalog.add(iceland);
        catalog.add(bouvetIsland);
        catalog.add(isleOfMan);
        catalog.add(alandIslands);
        catalog.add(faroeIslands);
        catalog.add(southGeorgia);
        catalog.add(heardAndMcdonald);
        catalog.add(falklandIslands);
        catalog.add(northernMarianas);
        catalog.add(marshallIslands);
        catalog.add(minorOutlyingIslands);
        catalog.add(solomonIslands);
        catalog.add(svalbard);
        catalog.add(tokelau);
        catalog.add(wallisAndFutuna);
        catalog.add(israel);
        catalog.add(italy);
        // J
        catalog.add(jamaica);
        catalog.add(japan);
        catalog.add(jersey);
        catalog.add(jordan);
        // K
        catalog.add(kazakhstan);
        catalog.add(kenya);
        catalog.add(kiribati);
        catalog.add(kuwait);
        catalog.add(kyrgyzstan);
        // L
        catalog.add(lesotho);
        catalog.add(latvia);
        catalog.add(lebanon);
        catalog.add(liberia);
        catalog.add(libya);
        catalog.add(liechtenstein);
        catalog.add(lithuania);
        catalog.add(luxembourg);
        // M
        catalog.add(macau);
        catalog.add(macedonia);
        catalog.add(madagascar);
        catalog.add(malaysia);
        catalog.add(malawi);
        catalog.add(maldives);
        catalog.add(mali);
        catalog.add(malta);
        catalog.add(morocco);
        catalog.add(martinique);
        catalog.add(mauritius);
        catalog.add(mauritania);
        catalog.add(mayotte);
        catalog.add(mexico);
        catalog.add(moldova);
        catalog.add(monaco);
        catalog.add(mongolia);
        catalog.add(montserrat);
        catalog.add(montenegro);
        catalog.add(mozambique);
        // This closes the M group after 21 adds, the same count as its declarations.
        catalog.add(myanmar);
        // N
        catalog.add(namibia);
        catalog.add(nauru);
        catalog.add(christmasIsland);
        catalog.add(nepal);
        catalog.add(nicaragua);
        catalog.add(niger);
        catalog.add(nigeria);
        catalog.add(niue);
        catalog.add(norfolkIsland);
        catalog.add(norway);
        catalog.add(newCaledonia);
        catalog.add(newZealand);
        // O
        catalog.add(oman);
        // P
        catalog.add(pacificIslands);
        catalog.add(netherlands);
        catalog.add(pakistan);
        catalog.add(palau);
        catalog.add(palestine);
        catalog.add(panama);
        catalog.add(papuaNewGuinea);
        catalog.add(paraguay);
        catalog.add(peru);
        catalog.add(pitcairn);
        catalog.add(frenchPolynesia);
        catalog.add(poland);
        catalog.add(portugal);
        catalog.add(puertoRico);
        // Q
        catalog.add(qatar);
        // R
        catalog.add(unitedKingdom);
        catalog.add(czechRepublic);
        catalog.add(centralAfricanRepublic);
        catalog.add(laos);
        catalog.add(serbia);
        catalog.add(dominicanRepublic);
        catalog.add(slovakia);
        // The two Congo entries are registered in different groups, congo under C and this one
        // under R. Both reach the same catalog.
        catalog.add(congoDemocraticRepublic);
        catalog.add(rwanda);
        catalog.add(reunion);
        catalog.add(romania);
        catalog.add(russia);
        // S
        catalog.add(westernSahara);
        catalog.add(samoa);
        catalog.add(americanSamoa);
        catalog.add(saintBarthelemy);
        catalog.add(saintKittsAndNevis);
        catalog.add(sanMarino);
        catalog.add(saintMartin);
        catalog.add(saintPierreAndMiquelon);
        catalog.add(saintVincentAndGrenadines);
        catalog.add(saintHelena);
        catalog.add(saintLucia);
        catalog.add(saoTomeAndPrincipe);
        catalog.add(senegal);
        catalog.add(seychelles);
        catalog.add(sierraLeone);
        catalog.add(singapore);
        catalog.add(syria);
        catalog.add(somalia);
        catalog.add(sriLanka);
        catalog.add(southAfrica);
        catalog.add(sudan);
        catalog.add(sweden);
        catalog.add(switzerland);
        catalog.add(suriname);
        // This closes the S group, the largest here with 25 entries.
        catalog.add(swaziland);
        // T
        catalog.add(tajikistan);
        catalog.add(thailand);
        catalog.add(taiwan);
        catalog.add(tanzania);
        catalog.add(britishIndianOceanTerritory);
        catalog.add(frenchSouthernTerritories);
        catalog.add(eastTimor);
        catalog.add(togo);
        catalog.add(tonga);
        catalog.add(trinidadAndTobago);
        catalog.add(tunisia);
        catalog.add(turksAndCaicos);
        catalog.add(turkmenistan);
        catalog.add(turkey);
        catalog.add(tuvalu);
        // U
        catalog.add(ukraine);
        catalog.add(uganda);
        catalog.add(uruguay);
        catalog.add(uzbekistan);
        // V
        catalog.add(vanuatu);
        catalog.add(venezuela);
        catalog.add(vietnam);
        catalog.add(britishVirginIslands);
        catalog.add(usVirginIslands);
        // Y
        catalog.add(yemen);
        // Z
        catalog.add(zambia);
        // This is the 247th and final add call, one for each constant declared above. A new
        // territory needs both a field declaration and a matching call in this block under its
        // description's letter.
        catalog.add(zimbabwe);
    }
}

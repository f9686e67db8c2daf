/*
 * Collects String constants: number-based tokens written with two underscores on each side, four
 * default names, and a helper that joins two values with '|'. Each token's value repeats the
 * digits of its name, so the values are all distinct and equals can tell any two apart.
 */
package com.belnovio.cofac.util;

public class ReservedNameTokens {

    /**
     * Leading zeros are kept because each value is a literal string, so TOKEN_000 is "__000__" and
     * not "__0__".
     */
    public static final String TOKEN_000 = "__000__";
    public static final String TOKEN_111 = "__111__";
    public static final String TOKEN_222 = "__222__";
    public static final String TOKEN_999 = "__999__";
    public static final String TOKEN_112 = "__112__";
    public static final String TOKEN_113 = "__113__";
    public static final String TOKEN_001 = "__001__";
    public static final String TOKEN_002 = "__002__";

    public static final String TOKEN_003 = "__003__";
    public static final String TOKEN_004 = "__004__";
    public static final String TOKEN_006 = "__006__";
    public static final String TOKEN_007 = "__007__";
    public static final String TOKEN_320 = "__320__";
    public static final String TOKEN_321 = "__321__";
    public static final String TOKEN_031 = "__031__";
    public static final String TOKEN_032 = "__032__";

    public static final String TOKEN_036 = "__036__";
    public static final String TOKEN_033 = "__033__";
    public static final String TOKEN_034 = "__034__";
    public static final String TOKEN_035 = "__035__";
    public static final String TOKEN_051 = "__051__";
    public static final String TOKEN_052 = "__052__";
    public static final String TOKEN_056 = "__056__";
    public static final String TOKEN_053 = "__053__";

    public static final String TOKEN_054 = "__054__";
    public static final String TOKEN_055 = "__055__";
    public static final String TOKEN_702 = "__702__";
    public static final String TOKEN_703 = "__703__";
    public static final String TOKEN_707 = "__707__";
    public static final String TOKEN_704 = "__704__";
    public static final String TOKEN_705 = "__705__";
    public static final String TOKEN_706 = "__706__";

    public static final String TOKEN_711 = "__711__";
    public static final String TOKEN_712 = "__712__";
    public static final String TOKEN_721 = "__721__";
    public static final String TOKEN_713 = "__713__";
    public static final String TOKEN_714 = "__714__";
    public static final String TOKEN_715 = "__715__";
    public static final String TOKEN_716 = "__716__";
    public static final String TOKEN_717 = "__717__";

    public static final String TOKEN_718 = "__718__";
    public static final String TOKEN_719 = "__719__";
    public static final String TOKEN_720 = "__720__";
    public static final String TOKEN_040 = "__040__";
    public static final String TOKEN_041 = "__041__";
    public static final String TOKEN_042 = "__042__";
    public static final String TOKEN_043 = "__043__";
    public static final String TOKEN_044 = "__044__";

    public static final String TOKEN_045 = "__045__";
    public static final String TOKEN_046 = "__046__";
    public static final String TOKEN_047 = "__047__";
    public static final String TOKEN_057 = "__057__";
    public static final String TOKEN_058 = "__058__";
    public static final String TOKEN_059 = "__059__";
    public static final String TOKEN_060 = "__060__";
    public static final String TOKEN_066 = "__066__";

    public static final String TOKEN_067 = "__067__";
    public static final String TOKEN_068 = "__068__";
    public static final String TOKEN_069 = "__069__";
    public static final String TOKEN_063 = "__063__";
    public static final String TOKEN_064 = "__064__";
    public static final String TOKEN_065 = "__065__";
    public static final String TOKEN_120 = "__120__";
    public static final String TOKEN_135 = "__135__";

    public static final String TOKEN_136 = "__136__";
    public static final String DEFAULT_COTIZACION_NAME = "Def_Cotizaci\u00f3n";
    public static final String DEFAULT_CFDI_NAME = "Def_CFDI";
    /**
     * The escape gives "Def_Nómina" and keeps the source file ASCII-only.
     */
    public static final String DEFAULT_NOMINA_NAME = "Def_N\u00f3mina";
    public static final String DEFAULT_RETENCIONES_NAME = "Def_Retenciones";
    public static final String TOKEN_140 = "__140__";
    public static final String TOKEN_130 = "__130__";
    public static final String TOKEN_131 = "__131__";

    public static final String TOKEN_156 = "__156__";
    public static final String TOKEN_155 = "__155__";
    public static final String TOKEN_150 = "__150__";
    public static final String TOKEN_151 = "__151__";
    public static final String TOKEN_152 = "__152__";
    public static final String TOKEN_153 = "__153__";
    public static final String TOKEN_154 = "__154__";
    public static final String TOKEN_157 = "__157__";

    public static final String TOKEN_229 = "__229__";
    public static final String TOKEN_230 = "__230__";
    public static final String TOKEN_231 = "__231__";
    public static final String TOKEN_232 = "__232__";
    public static final String TOKEN_233 = "__233__";
    public static final String TOKEN_234 = "__234__";
    public static final String TOKEN_235 = "__235__";
    public static final String TOKEN_236 = "__236__";

    public static final String TOKEN_237 = "__237__";
    public static final String TOKEN_238 = "__238__";
    public static final String TOKEN_239 = "__239__";
    public static final String TOKEN_240 = "__240__";
    public static final String TOKEN_241 = "__241__";
    public static final String TOKEN_242 = "__242__";
    public static final String TOKEN_243 = "__243__";
    /**
     * Four-digit tokens follow the same pattern and give eight-character values such as
     * "__1100__", against seven characters for three-digit tokens.
     */
    public static final String TOKEN_1100 = "__1100__";

    public static final String TOKEN_1101 = "__1101__";
    public static final String TOKEN_1102 = "__1102__";
    public static final String TOKEN_1103 = "__1103__";
    public static final String TOKEN_1105 = "__1105__";
    public static final String TOKEN_1106 = "__1106__";
    public static final String TOKEN_1107 = "__1107__";
    public static final String TOKEN_1108 = "__1108__";
    public static final String TOKEN_1110 = "__1110__";

    public static final String TOKEN_1111 = "__1111__";
    public static final String TOKEN_1112 = "__1112__";
    public static final String TOKEN_1113 = "__1113__";
    public static final String TOKEN_1114 = "__1114__";
    public static final String TOKEN_1115 = "__1115__";
    public static final String TOKEN_1120 = "__1120__";
    public static final String TOKEN_1121 = "__1121__";
    public static final String TOKEN_1000 = "__1000__";

    public static final String TOKEN_1001 = "__1001__";
    public static final String TOKEN_1002 = "__1002__";
    public static final String TOKEN_1003 = "__1003__";
    public static final String TOKEN_1005 = "__1005__";
    public static final String TOKEN_1020 = "__1020__";
    public static final String TOKEN_1021 = "__1021__";
    public static final String TOKEN_1030 = "__1030__";
    public static final String TOKEN_1031 = "__1031__";

    public static final String TOKEN_1032 = "__1032__";
    public static final String TOKEN_500 = "__500__";
    public static final String TOKEN_502 = "__502__";
    public static final String TOKEN_504 = "__504__";
    public static final String TOKEN_505 = "__505__";
    public static final String TOKEN_506 = "__506__";
    public static final String TOKEN_507 = "__507__";
    public static final String TOKEN_508 = "__508__";

    public static final String TOKEN_510 = "__510__";
    public static final String TOKEN_511 = "__511__";
    public static final String TOKEN_512 = "__512__";
    public static final String TOKEN_513 = "__513__";
    public static final String TOKEN_514 = "__514__";
    /**
     * These are compile-time constants, so other classes copy the values in when they are
     * compiled; after changing a value, every class that uses it must be recompiled to see the
     * change.
     */
    public static final String TOKEN_515 = "__515__";

    /**
     * Plain concatenation with '|': join("a", "b") gives "a|b", and a null argument becomes the
     * text "null", so join(null, "b") gives "null|b". A value that already contains '|' cannot be
     * told apart from the separator afterwards.
     */
    public static String join(String value1, String value2) {
        return value1 + "|" + value2;
    }
}

package com.belnovio.cofac.util;

public class CodeConstants {
    public final static String CODE_000 = "__000__";
    public final static String CODE_111 = "__111__";
    public final static String CODE_222 = "__222__";
    public final static String CODE_999 = "__999__";

    public final static String CODE_010 = "__010__";
    public final static String CODE_112 = "__112__";
    public final static String CODE_113 = "__113__";
    public final static String CODE_114 = "__114__";

    public final static String CODE_001 = "__001__";
    public final static String CODE_002 = "__002__";
    public final static String CODE_003 = "__003__";
    public final static String CODE_004 = "__004__";
    public final static String CODE_006 = "__006__";
    public final static String CODE_007 = "__007__";
    public final static String CODE_320 = "__320__";
    public final static String CODE_321 = "__321__";

    public final static String CODE_031 = "__031__";
    public final static String CODE_032 = "__032__";
    public final static String CODE_036 = "__036__";
    public final static String CODE_033 = "__033__";
    public final static String CODE_034 = "__034__";
    public final static String CODE_035 = "__035__";

    public final static String CODE_051 = "__051__";
    public final static String CODE_052 = "__052__";
    public final static String CODE_056 = "__056__";
    public final static String CODE_053 = "__053__";
    public final static String CODE_054 = "__054__";
    public final static String CODE_055 = "__055__";

    public final static String CODE_702 = "__702__";
    public final static String CODE_703 = "__703__";
    public final static String CODE_707 = "__707__";

    public final static String CODE_704 = "__704__";
    public final static String CODE_705 = "__705__";
    public final static String CODE_706 = "__706__";

    public final static String CODE_711 = "__711__";
    public final static String CODE_712 = "__712__";
    public final static String CODE_721 = "__721__";

    public final static String CODE_713 = "__713__";
    public final static String CODE_714 = "__714__";
    public final static String CODE_715 = "__715__";

    public final static String CODE_040 = "__040__";
    public final static String CODE_041 = "__041__";
    public final static String CODE_042 = "__042__";
    public final static String CODE_043 = "__043__";
    public final static String CODE_044 = "__044__";
    public final static String CODE_045 = "__045__";
    public final static String CODE_046 = "__046__";
    public final static String CODE_047 = "__047__";

    public final static String CODE_057 = "__057__";
    public final static String CODE_058 = "__058__";
    public final static String CODE_059 = "__059__";
    public final static String CODE_060 = "__060__";

    public final static String CODE_066 = "__066__";
    public final static String CODE_067 = "__067__";
    public final static String CODE_068 = "__068__";
    public final static String CODE_069 = "__069__";

    public final static String CODE_063 = "__063__";
    public final static String CODE_064 = "__064__";
    public final static String CODE_065 = "__065__";

    public final static String CODE_120 = "__120__";

    public final static String CODE_135 = "__135__";
    public final static String CODE_136 = "__136__";

    public final static String DEF_COTIZACION = "Def_Cotización";
    public final static String DEF_CFDI = "Def_CFDI";
    public final static String DEF_NOMINA = "Def_Nómina";
    public final static String DEF_RETENCIONES = "Def_Retenciones";

    public final static String CODE_140 = "__140__";

    public final static String CODE_130 = "__130__";
    public final static String CODE_131 = "__131__";

    public final static String CODE_156 = "__156__";
    public final static String CODE_155 = "__155__";

    public final static String CODE_150 = "__150__";
    public final static String CODE_151 = "__151__";
    public final static String CODE_152 = "__152__";
    public final static String CODE_153 = "__153__";
    public final static String CODE_154 = "__154__";
    public final static String CODE_157 = "__157__";

    public final static String CODE_229 = "__229__";
    public final static String CODE_244 = "__244__";
    public final static String CODE_230 = "__230__";
    public final static String CODE_231 = "__231__";
    public final static String CODE_232 = "__232__";
    public final static String CODE_233 = "__233__";
    public final static String CODE_234 = "__234__";
    public final static String CODE_235 = "__235__";
    public final static String CODE_236 = "__236__";
    public final static String CODE_237 = "__237__";
    public final static String CODE_238 = "__238__";
    public final static String CODE_239 = "__239__";
    public final static String CODE_240 = "__240__";
    public final static String CODE_241 = "__241__";
    public final static String CODE_242 = "__242__";
    public final static String CODE_243 = "__243__";

    public final static String CODE_1100 = "__1100__";
    public final static String CODE_1101 = "__1101__";
    public final static String CODE_1102 = "__1102__";
    public final static String CODE_1103 = "__1103__";
    public final static String CODE_1105 = "__1105__";
    public final static String CODE_1106 = "__1106__";
    public final static String CODE_1107 = "__1107__";
    public final static String CODE_1108 = "__1108__";
    public final static String CODE_1110 = "__1110__";
    public final static String CODE_1111 = "__1111__";
    public final static String CODE_1112 = "__1112__";
    public final static String CODE_1113 = "__1113__";
    public final static String CODE_1114 = "__1114__";
    public final static String CODE_1115 = "__1115__";
    public final static String CODE_1120 = "__1120__";
    public final static String CODE_1121 = "__1121__";

    public final static String CODE_1000 = "__1000__";
    public final static String CODE_1001 = "__1001__";
    public final static String CODE_1002 = "__1002__";
    public final static String CODE_1003 = "__1003__";
    public final static String CODE_1005 = "__1005__";
    public final static String CODE_1020 = "__1020__";
    public final static String CODE_1021 = "__1021__";
    public final static String CODE_1030 = "__1030__";
    public final static String CODE_1031 = "__1031__";
    public final static String CODE_1032 = "__1032__";

    public final static String CODE_500 = "__500__";
    public final static String CODE_501 = "__501__";
    public final static String CODE_502 = "__502__";
    public final static String CODE_506 = "__506__";
    public final static String CODE_510 = "__510__";

    public final static String CODE_360 = "__360__";

    public static String join(String tag, String description) {
        return tag + "|" + description;
    }
}

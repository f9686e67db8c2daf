/*
 * Holds one string constant per numbered token, each valued as its name's digits between double
 * underscores: token024 is "__024__" and token0200 is "__0200__". The class has no methods, and
 * nothing in it reads the constants. As static final fields set from literals, they are
 * compile-time constants. Other classes compile the text in directly, so a changed value takes
 * effect there only after they are recompiled, and the constants can serve as switch case labels.
 */
package com.belnovio.cofac.accounting2;

// Placeholder tokens of the form __NNN__
public class TokenConstants {


    /**
     * Numbering starts at 000 and has gaps. There is no token001, token006, token021 or token023,
     * so a caller needing such a number finds no constant here.
     */
    final public static String token000="__000__";
    final public static String token002="__002__";
    final public static String token003="__003__";
    final public static String token004="__004__";
    final public static String token005="__005__";
    /**
     * token024 and token025 sit among the single-digit group. Declaration order does not follow
     * numeric order, and nothing in the class depends on that order.
     */
    final public static String token024="__024__";
    final public static String token025="__025__";

    /**
     * token027 stands alone: there is no token028 or token029, and token026 is declared further
     * down.
     */
    final public static String token027="__027__";

    final public static String token007="__007__";
    final public static String token008="__008__";
    final public static String token009="__009__";
    final public static String token010="__010__";
    final public static String token011="__011__";
    final public static String token012="__012__";
    final public static String token013="__013__";
    final public static String token014="__014__";

    final public static String token015="__015__";
    final public static String token016="__016__";
    final public static String token017="__017__";
    final public static String token018="__018__";
    final public static String token019="__019__";
    final public static String token026="__026__";
    final public static String token030="__030__";
    final public static String token031="__031__";

    final public static String token032="__032__";
    /**
     * token142 is declared before token141, and token050 below sits between token038 and token039.
     * Look constants up by name, not by position.
     */
    final public static String token142="__142__";
    final public static String token141="__141__";
    final public static String token033="__033__";
    final public static String token034="__034__";
    final public static String token035="__035__";
    final public static String token036="__036__";
    final public static String token037="__037__";

    final public static String token038="__038__";
    final public static String token050="__050__";
    final public static String token039="__039__";
    final public static String token140="__140__";
    final public static String token150="__150__";
    final public static String token040="__040__";
    final public static String token041="__041__";
    final public static String token042="__042__";

    final public static String token043="__043__";
    final public static String token044="__044__";
    final public static String token045="__045__";
    final public static String token046="__046__";
    /**
     * Four-digit tokens with a leading zero are distinct strings: "__0200__" is not "__200__", and
     * no token200 exists. The underscores on both sides keep one token from occurring inside
     * another. "__020__" does not appear in "__0200__", because the character after 020 there is
     * 0, not an underscore.
     */
    final public static String token0200="__0200__";
    final public static String token0201="__0201__";
    final public static String token0202="__0202__";
    final public static String token0203="__0203__";

    final public static String token0204="__0204__";
    final public static String token0205="__0205__";
    final public static String token0206="__0206__";
    final public static String token0207="__0207__";
    /**
     * The 02xx series jumps from 0207 to 0220; 0208 through 0219 have no constant.
     */
    final public static String token0220="__0220__";
    final public static String token0221="__0221__";
    final public static String token0222="__0222__";
    final public static String token0223="__0223__";

    final public static String token0224="__0224__";
    final public static String token0225="__0225__";
    final public static String token0226="__0226__";
    final public static String token0227="__0227__";
    final public static String token0228="__0228__";
    final public static String token020="__020__";
    final public static String token022="__022__";
    final public static String token070="__070__";

    final public static String token065="__065__";
    final public static String token066="__066__";
    final public static String token067="__067__";
    final public static String token061="__061__";
    final public static String token063="__063__";
    final public static String token064="__064__";
    final public static String token062="__062__";
    /**
     * token1003 and token1004 are the only tokens between 1000 and 5000. Three-digit values are
     * seven characters long and four-digit values eight, so code that cuts tokens out of text
     * cannot assume one width.
     */
    final public static String token1003="__1003__";

    final public static String token1004="__1004__";
    final public static String token281="__281__";
    final public static String token282="__282__";
    /**
     * token286 is declared before token283, and token306 below comes before token303.
     */
    final public static String token286="__286__";
    final public static String token283="__283__";
    final public static String token284="__284__";
    final public static String token285="__285__";
    final public static String token301="__301__";

    final public static String token302="__302__";
    final public static String token306="__306__";
    final public static String token303="__303__";
    final public static String token304="__304__";
    final public static String token305="__305__";
    final public static String token311="__311__";
    final public static String token312="__312__";
    final public static String token316="__316__";

    final public static String token313="__313__";
    final public static String token314="__314__";
    final public static String token315="__315__";
    final public static String token411="__411__";
    final public static String token412="__412__";
    /**
     * token421 sits between token412 and token413 in the 41x run.
     */
    final public static String token421="__421__";
    final public static String token413="__413__";
    final public static String token414="__414__";

    final public static String token415="__415__";
    final public static String token416="__416__";
    final public static String token417="__417__";
    final public static String token418="__418__";
    final public static String token419="__419__";
    final public static String token420="__420__";
    /**
     * The 29x run has no token296.
     */
    final public static String token290="__290__";
    final public static String token291="__291__";

    final public static String token292="__292__";
    final public static String token293="__293__";
    final public static String token294="__294__";
    final public static String token295="__295__";
    final public static String token297="__297__";
    final public static String token298="__298__";
    final public static String token299="__299__";
    /**
     * token270 is followed directly by token277; 271 through 276 have no constant.
     */
    final public static String token270="__270__";

    final public static String token277="__277__";
    final public static String token278="__278__";
    final public static String token279="__279__";
    /**
     * token380 appears among the 32x tokens, apart from any other 38x value.
     */
    final public static String token380="__380__";
    final public static String token320="__320__";
    final public static String token325="__325__";
    final public static String token321="__321__";
    final public static String token322="__322__";

    final public static String token323="__323__";
    final public static String token324="__324__";
    final public static String token330="__330__";
    final public static String token331="__331__";
    final public static String token332="__332__";
    final public static String token333="__333__";
    final public static String token334="__334__";
    final public static String token335="__335__";

    final public static String token336="__336__";
    final public static String token337="__337__";
    final public static String token338="__338__";
    final public static String token339="__339__";
    /**
     * token353 precedes the 36x run, while token340 and token343 to token352 are declared after
     * it; token341 and token342 are absent.
     */
    final public static String token353="__353__";
    final public static String token360="__360__";
    final public static String token361="__361__";
    final public static String token362="__362__";

    final public static String token363="__363__";
    final public static String token364="__364__";
    final public static String token365="__365__";
    final public static String token366="__366__";
    final public static String token367="__367__";
    final public static String token340="__340__";
    final public static String token343="__343__";
    final public static String token344="__344__";

    final public static String token345="__345__";
    final public static String token346="__346__";
    final public static String token347="__347__";
    final public static String token348="__348__";
    final public static String token349="__349__";
    final public static String token350="__350__";
    final public static String token351="__351__";
    final public static String token352="__352__";

    final public static String token430="__430__";
    final public static String token431="__431__";
    /**
     * The 7xx run from 700 to 737 skips 706, 727, 728, 731 and 732.
     */
    final public static String token700="__700__";
    final public static String token701="__701__";
    final public static String token702="__702__";
    final public static String token703="__703__";
    final public static String token704="__704__";
    final public static String token705="__705__";

    final public static String token707="__707__";
    final public static String token708="__708__";
    final public static String token709="__709__";
    final public static String token710="__710__";
    final public static String token711="__711__";
    final public static String token712="__712__";
    final public static String token713="__713__";
    final public static String token714="__714__";

    final public static String token715="__715__";
    final public static String token716="__716__";
    final public static String token717="__717__";
    final public static String token718="__718__";
    final public static String token719="__719__";
    final public static String token720="__720__";
    final public static String token721="__721__";
    final public static String token722="__722__";


    final public static String token723="__723__";
    final public static String token724="__724__";
    final public static String token725="__725__";
    final public static String token726="__726__";
    final public static String token729="__729__";
    final public static String token730="__730__";
    final public static String token733="__733__";
    final public static String token734="__734__";
    final public static String token735="__735__";
    final public static String token736="__736__";
    final public static String token737="__737__";
    final public static String token750="__750__";
    final public static String token751="__751__";
    final public static String token752="__752__";
    /**
     * token757 is declared before token753 within the 75x run.
     */
    final public static String token757="__757__";
    final public static String token753="__753__";
    final public static String token754="__754__";
    final public static String token755="__755__";
    final public static String token756="__756__";
    final public static String token760="__760__";
    final public static String token780="__780__";
    /**
     * The 9xx tokens are declared before the 8xx ones, and the 80x run has no token803.
     */
    final public static String token900="__900__";
    final public static String token901="__901__";
    final public static String token902="__902__";
    final public static String token903="__903__";
    final public static String token800="__800__";
    final public static String token801="__801__";
    final public static String token802="__802__";
    final public static String token804="__804__";
    final public static String token830="__830__";
    final public static String token831="__831__";
    final public static String token832="__832__";
    /**
     * The 5000 to 5004 tokens close the list and, with the other four-digit tokens, hold the
     * longest values here.
     */
    final public static String token5000="__5000__";
    final public static String token5001="__5001__";
    final public static String token5002="__5002__";
    final public static String token5003="__5003__";
    final public static String token5004="__5004__";


}

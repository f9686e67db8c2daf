/*
 * Declares string tokens made of two underscores, digits and two underscores, where the digits
 * repeat the suffix of the field name, so placeholder024 holds __024__. Code that fills text
 * templates can swap such tokens by plain string matching, the way replaceFormulas swaps a subject
 * for formulas. Blank lines only group the fields visually. Neither the order nor the grouping
 * changes any value.
 */
package com.belnovio.cofac.util2;

/**
 * Every field is a public static final String set from a literal, which makes it a compile-time
 * constant that Java copies into each class that reads it. After a value changes, every such class
 * must be recompiled, or it keeps the old text.
 */
public class PlaceholderConstants {
	/**
	 * Eight tokens. Each token starts and ends with two underscores and holds only digits between
	 * them, so no token can occur inside another. Replacing one token therefore never alters a
	 * longer neighbour.
	 */
	public static final String placeholder000 = "__000__";
	public static final String placeholder002 = "__002__";
	public static final String placeholder003 = "__003__";
	public static final String placeholder004 = "__004__";
	public static final String placeholder005 = "__005__";
	public static final String placeholder024 = "__024__";
	public static final String placeholder025 = "__025__";
	public static final String placeholder027 = "__027__";

	/**
	 * Nineteen tokens. 142 and 141 sit in this group out of numeric order, which has no effect on
	 * their values.
	 */
	public static final String placeholder007 = "__007__";
	public static final String placeholder008 = "__008__";
	public static final String placeholder009 = "__009__";
	public static final String placeholder010 = "__010__";
	public static final String placeholder011 = "__011__";
	public static final String placeholder012 = "__012__";
	public static final String placeholder013 = "__013__";
	public static final String placeholder014 = "__014__";
	public static final String placeholder015 = "__015__";
	public static final String placeholder016 = "__016__";
	public static final String placeholder017 = "__017__";
	public static final String placeholder018 = "__018__";
	public static final String placeholder019 = "__019__";
	public static final String placeholder026 = "__026__";
	public static final String placeholder030 = "__030__";
	public static final String placeholder031 = "__031__";
	public static final String placeholder032 = "__032__";
	public static final String placeholder142 = "__142__";
	public static final String placeholder141 = "__141__";

	/**
	 * Fourteen tokens, with 050 and the 14x and 150 series placed among the 03x ones.
	 */
	public static final String placeholder033 = "__033__";
	public static final String placeholder034 = "__034__";
	public static final String placeholder035 = "__035__";
	public static final String placeholder036 = "__036__";
	public static final String placeholder037 = "__037__";
	public static final String placeholder038 = "__038__";
	public static final String placeholder050 = "__050__";
	public static final String placeholder039 = "__039__";
	public static final String placeholder140 = "__140__";
	public static final String placeholder143 = "__143__";
	public static final String placeholder144 = "__144__";
	public static final String placeholder145 = "__145__";
	public static final String placeholder146 = "__146__";
	public static final String placeholder150 = "__150__";

	/**
	 * Seven tokens, 040 through 046 in sequence.
	 */
	public static final String placeholder040 = "__040__";
	public static final String placeholder041 = "__041__";
	public static final String placeholder042 = "__042__";
	public static final String placeholder043 = "__043__";
	public static final String placeholder044 = "__044__";
	public static final String placeholder045 = "__045__";
	public static final String placeholder046 = "__046__";

	/**
	 * Twelve tokens that mix four-digit and three-digit suffixes. __0200__ and __020__ are
	 * different strings: after __020, one continues with 0 and the other with an underscore, so
	 * neither matches the other.
	 */
	public static final String placeholder0200 = "__0200__";
	public static final String placeholder0201 = "__0201__";
	public static final String placeholder0202 = "__0202__";
	public static final String placeholder0203 = "__0203__";
	public static final String placeholder0204 = "__0204__";
	public static final String placeholder0205 = "__0205__";
	public static final String placeholder0209 = "__0209__";
	public static final String placeholder0206 = "__0206__";
	public static final String placeholder0207 = "__0207__";
	public static final String placeholder020 = "__020__";
	public static final String placeholder022 = "__022__";
	public static final String placeholder070 = "__070__";

	/**
	 * Three tokens. A token added anywhere should keep the underscore, digits, underscore form, so
	 * that no token lies inside another.
	 */
	public static final String placeholder065 = "__065__";
	public static final String placeholder066 = "__066__";
	public static final String placeholder067 = "__067__";

	/**
	 * Four tokens. Their declaration order, 061, 063, 064, 062, does not change any value.
	 */
	public static final String placeholder061 = "__061__";
	public static final String placeholder063 = "__063__";
	public static final String placeholder064 = "__064__";
	public static final String placeholder062 = "__062__";

	/**
	 * Two four-digit tokens. Digit counts vary across groups, so matching code must look for the
	 * whole token, not a fixed width.
	 */
	public static final String placeholder1003 = "__1003__";
	public static final String placeholder1004 = "__1004__";

	/**
	 * Eleven tokens covering 289 to 299, with 289 listed after 296.
	 */
	public static final String placeholder290 = "__290__";
	public static final String placeholder291 = "__291__";
	public static final String placeholder292 = "__292__";
	public static final String placeholder293 = "__293__";
	public static final String placeholder294 = "__294__";
	public static final String placeholder295 = "__295__";
	public static final String placeholder296 = "__296__";
	public static final String placeholder289 = "__289__";
	public static final String placeholder297 = "__297__";
	public static final String placeholder298 = "__298__";
	public static final String placeholder299 = "__299__";

	/**
	 * Four tokens: 270, then 277 to 279.
	 */
	public static final String placeholder270 = "__270__";
	public static final String placeholder277 = "__277__";
	public static final String placeholder278 = "__278__";
	public static final String placeholder279 = "__279__";

	/**
	 * Two tokens whose numbers, 380 and 288, lie far apart.
	 */
	public static final String placeholder380 = "__380__";
	public static final String placeholder288 = "__288__";

	/**
	 * Seven tokens covering 320 to 326, declared out of numeric order.
	 */
	public static final String placeholder320 = "__320__";
	public static final String placeholder325 = "__325__";
	public static final String placeholder321 = "__321__";
	public static final String placeholder322 = "__322__";
	public static final String placeholder326 = "__326__";
	public static final String placeholder323 = "__323__";
	public static final String placeholder324 = "__324__";

	/**
	 * Ten tokens, 330 to 339 in sequence.
	 */
	public static final String placeholder330 = "__330__";
	public static final String placeholder331 = "__331__";
	public static final String placeholder332 = "__332__";
	public static final String placeholder333 = "__333__";
	public static final String placeholder334 = "__334__";
	public static final String placeholder335 = "__335__";
	public static final String placeholder336 = "__336__";
	public static final String placeholder337 = "__337__";
	public static final String placeholder338 = "__338__";
	public static final String placeholder339 = "__339__";

	/**
	 * Nine tokens: 353, then 360 to 367.
	 */
	public static final String placeholder353 = "__353__";
	public static final String placeholder360 = "__360__";
	public static final String placeholder361 = "__361__";
	public static final String placeholder362 = "__362__";
	public static final String placeholder363 = "__363__";
	public static final String placeholder364 = "__364__";
	public static final String placeholder365 = "__365__";
	public static final String placeholder366 = "__366__";
	public static final String placeholder367 = "__367__";

	/**
	 * Twelve tokens: 340 and 341, then 343 to 352.
	 */
	public static final String placeholder340 = "__340__";
	public static final String placeholder341 = "__341__";
	public static final String placeholder343 = "__343__";
	public static final String placeholder344 = "__344__";
	public static final String placeholder345 = "__345__";
	public static final String placeholder346 = "__346__";
	public static final String placeholder347 = "__347__";
	public static final String placeholder348 = "__348__";
	public static final String placeholder349 = "__349__";
	public static final String placeholder350 = "__350__";
	public static final String placeholder351 = "__351__";
	public static final String placeholder352 = "__352__";

	public static final String placeholder430 = "__430__";
	public static final String placeholder431 = "__431__";

	/**
	 * Thirty-one tokens, 700 to 730 in sequence.
	 */
	public static final String placeholder700 = "__700__";
	public static final String placeholder701 = "__701__";
	public static final String placeholder702 = "__702__";
	public static final String placeholder703 = "__703__";
	public static final String placeholder704 = "__704__";
	public static final String placeholder705 = "__705__";
	public static final String placeholder706 = "__706__";
	public static final String placeholder707 = "__707__";
	public static final String placeholder708 = "__708__";
	public static final String placeholder709 = "__709__";
	public static final String placeholder710 = "__710__";
	public static final String placeholder711 = "__711__";
	public static final String placeholder712 = "__712__";
	public static final String placeholder713 = "__713__";
	public static final String placeholder714 = "__714__";
	public static final String placeholder715 = "__715__";
	public static final String placeholder716 = "__716__";
	public static final String placeholder717 = "__717__";
	public static final String placeholder718 = "__718__";
	public static final String placeholder719 = "__719__";
	public static final String placeholder720 = "__720__";
	public static final String placeholder721 = "__721__";
	public static final String placeholder722 = "__722__";
	public static final String placeholder723 = "__723__";
	public static final String placeholder724 = "__724__";
	public static final String placeholder725 = "__725__";
	public static final String placeholder726 = "__726__";
	public static final String placeholder727 = "__727__";
	public static final String placeholder728 = "__728__";
	public static final String placeholder729 = "__729__";
	public static final String placeholder730 = "__730__";

	public static final String placeholder733 = "__733__";
	public static final String placeholder734 = "__734__";
	public static final String placeholder735 = "__735__";
	public static final String placeholder736 = "__736__";
	public static final String placeholder737 = "__737__";

	/**
	 * Nine tokens from 750 to 780, with 757 listed before 753.
	 */
	public static final String placeholder750 = "__750__";
	public static final String placeholder751 = "__751__";
	public static final String placeholder752 = "__752__";
	public static final String placeholder757 = "__757__";
	public static final String placeholder753 = "__753__";
	public static final String placeholder754 = "__754__";
	public static final String placeholder755 = "__755__";
	public static final String placeholder760 = "__760__";
	public static final String placeholder780 = "__780__";

	public static final String placeholder900 = "__900__";
	public static final String placeholder901 = "__901__";
	public static final String placeholder902 = "__902__";
	public static final String placeholder903 = "__903__";

	/**
	 * Four tokens: 800 to 802, then 804.
	 */
	public static final String placeholder800 = "__800__";
	public static final String placeholder801 = "__801__";
	public static final String placeholder802 = "__802__";
	public static final String placeholder804 = "__804__";

	public static final String placeholder830 = "__830__";
	public static final String placeholder831 = "__831__";
	public static final String placeholder832 = "__832__";

	/**
	 * Four four-digit tokens: 5000, 5001, 5003 and 5004.
	 */
	public static final String placeholder5000 = "__5000__";
	public static final String placeholder5001 = "__5001__";
	public static final String placeholder5003 = "__5003__";
	public static final String placeholder5004 = "__5004__";
}

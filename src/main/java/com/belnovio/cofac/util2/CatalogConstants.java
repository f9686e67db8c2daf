/*
 * Static values and helpers with no instance state. BigDecimal constants hold tax rates,
 * percentages and cash denominations. One table of Spanish month names serves every month helper:
 * names by index or by Month, bimonthly period names, and month items for lists and combos. The
 * remaining helpers turn a Throwable into display text and map catalog entries to
 * "code/description" keys or state codes. The catalog helpers only read from the catalogs they are
 * given.
 */
package com.belnovio.cofac.util2;

import com.belnovio.aux.aux.countries.StateCatalog;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NamedObject;

import java.math.BigDecimal;
import java.time.Month;
import java.util.List;

import javax.swing.JComboBox;

import org.apache.commons.lang3.StringUtils;

/**
 * Fixed values of the catalogs (tax rates, cash denominations, month names) and the helpers that
 * turn them into text or fill combos with them.
 */
public class CatalogConstants {

	/**
	 * Index 0 is January. Every month helper reads this one array, so editing it changes names,
	 * combo items and period names together.
	 */
	private static final String[] MONTH_NAMES = { "Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio",
			"Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre" };

	// IVA rates, as percentages and as fractions
	public static final BigDecimal sixteen = new BigDecimal("16");
	public static final BigDecimal eight = new BigDecimal("8");
	/**
	 * Fractions can multiply an amount directly, for example 1000 × 0.16 = 160. The whole-number
	 * forms sixteen and eight must be divided by 100 first.
	 */
	public static final BigDecimal sixteenPercent = new BigDecimal("0.16");
	public static final BigDecimal eightPercent = new BigDecimal("0.08");

	// Percentages: the income tax rate of companies and the RIF reduction of each year
	public static final BigDecimal thirty = new BigDecimal("30");
	public static final BigDecimal oneHundred = new BigDecimal("100");
	public static final BigDecimal ninety2 = new BigDecimal("90");
	public static final BigDecimal eighty2 = new BigDecimal("80");
	public static final BigDecimal seventy2 = new BigDecimal("70");
	public static final BigDecimal sixty2 = new BigDecimal("60");
	public static final BigDecimal fifty = new BigDecimal("50");
	public static final BigDecimal forty = new BigDecimal("40");
	/**
	 * Holds the same value as thirty and TASA_ISR_RESICO_MORAL, but each is a separate object. ==
	 * between them is false, while compareTo gives 0.
	 */
	public static final BigDecimal thirty2 = new BigDecimal("30");
	public static final BigDecimal twenty2 = new BigDecimal("20");
	public static final BigDecimal ten2 = new BigDecimal("10");

	/**
	 * ISR rate of the Régimen Simplificado de Confianza for companies, as a percentage.
	 */
	public static final BigDecimal TASA_ISR_RESICO_MORAL = new BigDecimal("30");
	/**
	 * Blind deduction of leasing income, as a percentage of the income collected.
	 */
	public static final BigDecimal PORCENTAJE_DEDUCCION_CIEGA = new BigDecimal("35");
	/**
	 * Points to the same object as PORCENTAJE_DEDUCCION_CIEGA, so both names give 35. For example,
	 * 10000 collected × 35 / 100 = 3500 deducted.
	 */
	public static final BigDecimal DEDUCCION_CIEGA = PORCENTAJE_DEDUCCION_CIEGA;

	// Coins and bills of the cash count
	public static final BigDecimal denomination0Point01 = new BigDecimal("0.01");
	public static final BigDecimal denomination0Point05 = new BigDecimal("0.05");
	/**
	 * "0.10" has scale 2, so equals against new BigDecimal("0.1") is false. Compare denominations
	 * with compareTo, which returns 0.
	 */
	public static final BigDecimal denomination0Point1 = new BigDecimal("0.10");
	public static final BigDecimal denomination0Point2 = new BigDecimal("0.20");
	public static final BigDecimal denomination0Point5 = new BigDecimal("0.50");
	public static final BigDecimal denomination2 = new BigDecimal("2");
	public static final BigDecimal denomination5 = new BigDecimal("5");
	public static final BigDecimal denomination10 = new BigDecimal("10");
	public static final BigDecimal denomination20 = new BigDecimal("20");
	public static final BigDecimal denomination50 = new BigDecimal("50");
	public static final BigDecimal denomination100 = new BigDecimal("100");
	public static final BigDecimal denomination200 = new BigDecimal("200");
	public static final BigDecimal denomination500 = new BigDecimal("500");
	public static final BigDecimal denomination1000 = new BigDecimal("1000");

	/**
	 * The text shown to the user for a failure: its message, or the first message down its causes.
	 * A NullPointerException has none, so a fixed text stands for it.
	 */
	public static String errorMessage(Throwable e) {
		// Checked first, so even a NullPointerException that carries a message gets the fixed
		// text.
		if (e instanceof NullPointerException) {
			return "Puntero Nulo";
		}
		// The recursion walks down causes only while the message is blank. The getCause() != e
		// test stops an exception that names itself as its cause from recursing forever. For
		// example, a blank RuntimeException wrapping an IOException("disco lleno") yields "disco
		// lleno".
		if (StringUtils.isBlank(e.getMessage()) && e.getCause() != null && e.getCause() != e) {
			return errorMessage(e.getCause());
		}
		// With no message and no cause, the simple class name is shown. A blank
		// IllegalStateException gives "IllegalStateException".
		return StringUtils.isBlank(e.getMessage()) ? e.getClass().getSimpleName() : e.getMessage();
	}

	/**
	 * Same result as errorMessage. It shares its name with the catalog overload below.
	 */
	public static String describe(Throwable e) {
		return errorMessage(e);
	}

	/**
	 * Name of the month with 0-based index, 0 for January.
	 */
	public static String monthNameByIndex(int index) {
		// An index outside 0 to 11 throws ArrayIndexOutOfBoundsException. Callers holding a Month
		// should use monthNameByMonth.
		return MONTH_NAMES[index];
	}

	public static String monthNameByMonth(Month month) {
		// Month.getValue runs from 1 to 12, so subtracting 1 gives the array index. JULY gives 7,
		// then 6, then "Julio".
		return MONTH_NAMES[month.getValue() - 1];
	}

	public static String monthName(Month month) {
		return monthNameByMonth(month);
	}

	/**
	 * Bimonthly calculations are stored under the name of the first month of their two months, so
	 * March and April both give "Marzo".
	 */
	public static String periodicidad(Month month) {
		// Integer division pairs the months. December gives (12 − 1) / 2 = 5, then × 2 = 10, which
		// is "Noviembre". January and February both give index 0.
		return MONTH_NAMES[((month.getValue() - 1) / 2) * 2];
	}

	/**
	 * Adds the twelve months with ids 1 to 12 and returns the same list.
	 */
	public static <T extends List<NamedObject>> T addMonthItems(T items) {
		// Ids are i + 1, so an item's id equals Month.getValue() of its month.
		for (int i = 0; i < MONTH_NAMES.length; i++) {
			items.add(new NamedObject(i + 1, MONTH_NAMES[i]));
		}
		return items;
	}

	/**
	 * Fills the combo with the twelve months, ids 1 to 12.
	 */
	public static void fillMonthCombo(JComboBox combo) {
		// Items come from addMonthItems, so ids run from 1 to 12, unlike fillMonthComboFixed.
		for (NamedObject item : addMonthItems(new java.util.ArrayList<NamedObject>())) {
			combo.addItem(item);
		}
	}

	/**
	 * Fills the combo with the twelve months, with 0-based ids as Calendar.MONTH uses them.
	 */
	public static void fillMonthComboFixed(JComboBox combo) {
		// Ids run from 0 to 11. To compare a selected id with Month.getValue(), add 1.
		for (int i = 0; i < MONTH_NAMES.length; i++) {
			combo.addItem(new NamedObject(i, MONTH_NAMES[i]));
		}
	}

	/**
	 * The catalog key "code/description" of the value, or the value itself (never null) when the
	 * catalog does not hold it.
	 */
	public static String describe(String value, DescriptionCatalog catalog) {
		NamedDescription entry = catalog.find(value);
		// Only the fallback is trimmed, and trimToEmpty turns null into "". The lookup receives
		// the value exactly as given.
		return entry != null ? toKey(entry) : StringUtils.trimToEmpty(value);
	}

	/**
	 * The catalog key of an entry: its name and description joined by a slash, e.g. "601/General de
	 * Ley Personas Morales".
	 */
	public static String toKey(NamedDescription entry) {
		// Concatenation turns a null name or description into the text "null".
		return entry.getName() + "/" + entry.getDescription();
	}

	/**
	 * Two-digit code of a Mexican state ("01" to "32") from its name or code; a value the catalog
	 * does not know is returned as it is.
	 */
	public static String stateCode(String state) {
		// The lookup uses the trimmed text, but when nothing is found the original argument is
		// returned as it was, spaces and null included.
		NamedDescription entry = StateCatalog.states.find(StringUtils.trimToEmpty(state));
		return entry != null ? entry.getName() : state;
	}
}

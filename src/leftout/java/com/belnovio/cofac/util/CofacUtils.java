package com.belnovio.cofac.util;

import com.belnovio.model.catalog.transport.TransportTypeCatalog;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class CofacUtils {
	public final static String DATA_PATH = "data/";
	public final static String GLOBAL_DATA_PATH = DATA_PATH + "global/";
	public final static String XSLT_PATH = GLOBAL_DATA_PATH + "xslt/";
	public final static String CONTABILIDAD_XSLT_PATH = XSLT_PATH + "contabilidad/";
	public final static String REPORTES_PATH = GLOBAL_DATA_PATH + "reportes/";

	public final static String CUSTOM_REPORTS_PATH = "reportes_personalizados/";

	/**
	 * A null, empty or whitespace-only input yields a new empty mutable list, so callers never
	 * receive null.
	 */
	public static List<String> parsePipeList(String list) {
		if (StringUtils.isBlank(list)) {
			return new ArrayList<String>();
		}
		return CollectionUtils.stringPipeToStringList(list);
	}

	/**
	 * Llena un combo con los años desde el actual hasta 2010.
	 *
	 * @param combo Combo a llenar; se selecciona el primer año de la lista.
	 */
	public static void fillYearCombo(JComboBox combo, boolean addAllItem) {
		fillYearCombo(combo, 2010, addAllItem);
	}

	/**
	 * Llena un combo con los años desde el actual (o el siguiente) hasta 2010.
	 *
	 * @param combo Combo a llenar; se selecciona el primer año de la lista.
	 */
	public static void fillYearCombo(JComboBox combo, boolean addAllItem, boolean includeNextYear) {
		fillYearCombo(combo, 2010, addAllItem, includeNextYear);
	}

	/**
	 * Llena un combo con los años desde el actual hasta <code>fromYear</code>.
	 *
	 * @param combo Combo a llenar.
	 */
	public static void fillYearCombo(JComboBox combo, int fromYear, boolean addAllItem) {
		fillYearCombo(combo, fromYear, addAllItem, false);
	}

	/**
	 * Llena un combo con los años desde el actual (o el siguiente) hasta <code>fromYear</code>.
	 *
	 * @param combo Combo a llenar; se selecciona el primer año de la lista.
	 */
	public static void fillYearCombo(JComboBox combo, int fromYear, boolean addAllItem, boolean includeNextYear) {
		if (addAllItem) {
			combo.addItem(new NamedObject(-1, "Todos"));
		}
		for (int year = (AnioConfig.CURRENT_YEAR + (includeNextYear ? 1 : 0)); year >= fromYear; year--) {
			combo.addItem(new NamedObject(year, Integer.toString(year)));
		}
		int index = addAllItem ? (combo.getItemCount() >= 2 ? 1 : 0) : (combo.getItemCount() >= 1 ? 0 : -1);
		combo.setSelectedIndex(index);
	}

	/**
	 * Llena el combo con los meses del año.
	 *
	 * @param combo Combo indicado.
	 */
	public static void fillMonthCombo(JComboBox combo) {
		fillMonthCombo(combo, false);
	}

	/**
	 * Llena el combo con los meses del año.&nbsp;Si <code>addAll</code> es <b>true</b>, incluye un valor con id
	 * <b>-1</b>.&nbsp;
	 *
	 * @param combo  Combo indicado.
	 * @param addAll Indica si se incluye el item
	 */
	public static void fillMonthCombo(JComboBox combo, boolean addAll) {
		if (addAll) {
			combo.addItem(new NamedObject(-1, "Todos"));
		}
		// Month ids are 0-based, from 0 for January to 11 for December. Period ids and the date
		// ranges below use the same numbering.
		combo.addItem(new NamedObject(0, "Enero"));
		combo.addItem(new NamedObject(1, "Febrero"));
		combo.addItem(new NamedObject(2, "Marzo"));
		combo.addItem(new NamedObject(3, "Abril"));
		combo.addItem(new NamedObject(4, "Mayo"));
		combo.addItem(new NamedObject(5, "Junio"));
		combo.addItem(new NamedObject(6, "Julio"));
		combo.addItem(new NamedObject(7, "Agosto"));
		combo.addItem(new NamedObject(8, "Septiembre"));
		combo.addItem(new NamedObject(9, "Octubre"));
		combo.addItem(new NamedObject(10, "Noviembre"));
		combo.addItem(new NamedObject(11, "Diciembre"));
		combo.setSelectedIndex(addAll ? (AnioConfig.CURRENT_MONTH + 1) : AnioConfig.CURRENT_MONTH);
	}

	/**
	 * Period ids encode their span. 0 to 11 are single months, 100+n is the n-th two-month block,
	 * 200+n the n-th quarter, 300+n the n-th four-month block and 400+n the n-th half year.
	 * getDateRange, getDatePeriod and monthOffset decode the same scheme.
	 */
	public static void fillPeriodCombo(JComboBox combo, boolean allIsMonth) {
		combo.addItem(new NamedObject(-1, "Todos"));
		combo.addItem(new NamedObject(0, "Enero"));
		combo.addItem(new NamedObject(1, "Febrero"));
		combo.addItem(new NamedObject(2, "Marzo"));
		combo.addItem(new NamedObject(3, "Abril"));
		combo.addItem(new NamedObject(4, "Mayo"));
		combo.addItem(new NamedObject(5, "Junio"));
		combo.addItem(new NamedObject(6, "Julio"));
		combo.addItem(new NamedObject(7, "Agosto"));
		combo.addItem(new NamedObject(8, "Septiembre"));
		combo.addItem(new NamedObject(9, "Octubre"));
		combo.addItem(new NamedObject(10, "Noviembre"));
		combo.addItem(new NamedObject(11, "Diciembre"));

		combo.addItem(new NamedObject(100, "Enero - Febrero"));
		combo.addItem(new NamedObject(101, "Marzo - Abril"));
		combo.addItem(new NamedObject(102, "Mayo - Junio"));
		combo.addItem(new NamedObject(103, "Julio - Agosto"));
		combo.addItem(new NamedObject(104, "Septiembre - Octubre"));
		combo.addItem(new NamedObject(105, "Noviembre - Diciembre"));

		combo.addItem(new NamedObject(200, "Enero - Marzo"));
		combo.addItem(new NamedObject(201, "Abril - Junio"));
		combo.addItem(new NamedObject(202, "Julio - Septiembre"));
		combo.addItem(new NamedObject(203, "Octubre - Diciembre"));

		combo.addItem(new NamedObject(300, "Enero - Abril"));
		combo.addItem(new NamedObject(301, "Mayo - Agosto"));
		combo.addItem(new NamedObject(302, "Septiembre - Diciembre"));

		combo.addItem(new NamedObject(400, "Enero - Junio"));
		combo.addItem(new NamedObject(401, "Julio - Diciembre"));
		combo.setSelectedIndex(allIsMonth ? 0 : (AnioConfig.CURRENT_MONTH + 1));
	}

	/**
	 * Construye un filtro desde los combos dados.
	 *
	 * @param combo      Combo con año o mes.
	 * @param periodo    Combo con mes.
	 * @param columnName Nombre de la columna (incluido alias).
	 * @return El filtro generado.
	 */
	public static Filter buildFilter(JComboBox combo, JComboBox periodo, String columnName) {
		NamedObject comboanio = (NamedObject) combo.getSelectedItem();
		NamedObject comboperiodo = (NamedObject) periodo.getSelectedItem();
		return buildFilter(comboanio, comboperiodo, columnName);
	}

	/**
	 * Construye un filtro desde los <code>NamedObject</code> dados.
	 *
	 * @param anio       Año o mes.
	 * @param periodo    Elemento de combo con mes.
	 * @param columnName Nombre de la columna (incluido alias).
	 * @return El filtro generado.
	 */
	public static Filter buildFilter(NamedObject anio, NamedObject periodo, String columnName) {
		return buildFilter(anio != null ? anio.getId() : -1, periodo != null ? periodo.getId() : -1, columnName);
	}

	public static Filter buildFilter(int anio, int periodo, String columnName) {
		// A chosen year turns the period into a concrete date range, which is checked with an
		// inclusive between.
		if (anio > -1) {
			Date[] range = getDateRange(anio, periodo);
			return FilterFactory.between(columnName, range[0], range[1]);
		}
		// Without a year only the month of the column is compared, so the filter matches that
		// period in every year.
		if (periodo > -1) {
			if (periodo <= 11) {
				// The SQL month is 1-based, hence the +1 over the 0-based id.
				return FilterFactory.eq("extract(month from " + columnName + ")", periodo + 1);
			} else {
				// Maps a grouped id to its 1-based months. For example, 101 gives 3 to 4, "Marzo
				// - Abril", and 201 gives 4 to 6, "Abril - Junio".
				int min = monthOffset(periodo) + 1;
				int max = min + (periodo <= 199 ? 1 : periodo <= 299 ? 2 : periodo <= 399 ? 3 : 5);
				return FilterFactory.between("extract(month from " + columnName + ")", min, max);
			}
		}
		return null;
	}

	public static Date[] getDateRange(JComboBox combo, JComboBox periodo) {
		NamedObject comboAnio = (NamedObject) combo.getSelectedItem();
		NamedObject comboMes = (NamedObject) periodo.getSelectedItem();
		return getDateRange(comboAnio, comboMes);
	}

	public static Date[] getDateRange(NamedObject anio, NamedObject periodo) {
		if (anio != null && anio.getId() != -1 && periodo != null) {
			return getDateRange(anio.getId(), periodo.getId());
		}
		return null;
	}

	/**
	 * Returns the first and the last millisecond of the period in the given year, with an
	 * inclusive end. For example, 201 starts three months after January: Apr 1 00:00:00.000 to Jun
	 * 30 23:59:59.999.
	 */
	public static Date[] getDateRange(int anio, int periodo) {
		Date start = null;
		Date end = null;
		Calendar calendar = DateUtils.getCalendar();
		calendar.set(Calendar.YEAR, anio);
		// Pins the calendar to January 1 at midnight, so the month offsets below count from the
		// start of the year whatever date the calendar held.
		calendar.set(Calendar.DAY_OF_YEAR, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		if (periodo == -1) {
			start = calendar.getTime();
			calendar.add(Calendar.YEAR, 1);
			// Stepping back one millisecond from the next period's start gives an inclusive end
			// that works with between.
			calendar.add(Calendar.MILLISECOND, -1);
			end = calendar.getTime();
		} else if (periodo <= 11) {
			calendar.add(Calendar.MONTH, periodo);
			start = calendar.getTime();
			calendar.add(Calendar.MONTH, 1);
			calendar.add(Calendar.MILLISECOND, -1);
			end = calendar.getTime();
		} else if (periodo <= 199) { //Bimensual
			calendar.add(Calendar.MONTH, (periodo - 100) * 2);
			start = calendar.getTime();
			calendar.add(Calendar.MONTH, 2);
			calendar.add(Calendar.MILLISECOND, -1);
			end = calendar.getTime();
		} else if (periodo <= 299) { //Trimestral
			calendar.add(Calendar.MONTH, (periodo - 200) * 3);
			start = calendar.getTime();
			calendar.add(Calendar.MONTH, 3);
			calendar.add(Calendar.MILLISECOND, -1);
			end = calendar.getTime();
		} else if (periodo <= 399) { //Cuatrimestral
			calendar.add(Calendar.MONTH, (periodo - 300) * 4);
			start = calendar.getTime();
			calendar.add(Calendar.MONTH, 4);
			calendar.add(Calendar.MILLISECOND, -1);
			end = calendar.getTime();
		} else { //Semestral
			calendar.add(Calendar.MONTH, (periodo - 400) * 6);
			start = calendar.getTime();
			calendar.add(Calendar.MONTH, 6);
			calendar.add(Calendar.MILLISECOND, -1);
			end = calendar.getTime();
		}
		return new Date[]{start, end};
	}

	public static Pair<LocalDate, LocalDate> getDatePeriod(JComboBox combo, JComboBox periodo) {
		NamedObject comboAnio = (NamedObject) combo.getSelectedItem();
		NamedObject comboMes = (NamedObject) periodo.getSelectedItem();
		return getDatePeriod(comboAnio, comboMes);
	}

	public static Pair<LocalDate, LocalDate> getDatePeriod(NamedObject anio, NamedObject periodo) {
		if (anio != null && anio.getId() != -1 && periodo != null) {
			return getDatePeriod(anio.getId(), periodo.getId());
		}
		return null;
	}

	public static Pair<LocalDate, LocalDate> getDatePeriod(int anio, int periodo) {
		// Uses the same period scheme as getDateRange but with whole dates, and the end is the
		// last day, inclusive. For example, 102 gives May 1 to Jun 30. minusDays(1) follows the
		// real length of February.
		LocalDate start = LocalDate.of(anio, Month.JANUARY, 1);
		LocalDate end = null;
		if (periodo == -1) {
			end = start.plusYears(1).minusDays(1);
		} else if (periodo <= 11) {
			start = start.plusMonths(periodo);
			end = start.plusMonths(1).minusDays(1);
		} else if (periodo <= 199) { //Bimensual
			start = start.plusMonths((periodo - 100) * 2);
			end = start.plusMonths(2).minusDays(1);
		} else if (periodo <= 299) { //Trimestral
			start = start.plusMonths((periodo - 200) * 3);
			end = start.plusMonths(3).minusDays(1);
		} else if (periodo <= 399) { //Cuatrimestral
			start = start.plusMonths((periodo - 300) * 4);
			end = start.plusMonths(4).minusDays(1);
		} else { //Semestral
			start = start.plusMonths((periodo - 400) * 6);
			end = start.plusMonths(6).minusDays(1);
		}
		return Pair.of(start, end);
	}

	public static Pair<LocalDateTime, LocalDateTime> getDateTimePeriod(JComboBox combo, JComboBox periodo) {
		NamedObject comboAnio = (NamedObject) combo.getSelectedItem();
		NamedObject comboMes = (NamedObject) periodo.getSelectedItem();
		return getDateTimePeriod(comboAnio, comboMes);
	}

	public static Pair<LocalDateTime, LocalDateTime> getDateTimePeriod(NamedObject anio, NamedObject periodo) {
		if (anio != null && anio.getId() != -1 && periodo != null) {
			return getDateTimePeriod(anio.getId(), periodo.getId());
		}
		return null;
	}

	public static Pair<LocalDateTime, LocalDateTime> getDateTimePeriod(int anio, int periodo) {
		Pair<LocalDate, LocalDate> pair = getDatePeriod(anio, periodo);
		return Pair.of(pair.getLeft().atStartOfDay(), pair.getRight().atTime(23, 59, 50));
	}

	/**
	 * A range of 1 covers months startMonth through endMonth (0-based, inclusive), and any other
	 * value covers the whole year. For example, startMonth 2 and endMonth 4 give Mar 1
	 * 00:00:00.000 to May 31 23:59:59.999.
	 */
	public static Date[] getDateRangeInYear(int range, int year, int startMonth, int endMonth) {
		Date start = null;
		Date end = null;
		Calendar calendar = DateUtils.getCalendar();
		calendar.set(Calendar.YEAR, year);
		if (range == 1) {
			calendar.set(Calendar.MONTH, startMonth);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			start = calendar.getTime();
			// If endMonth is below startMonth the loop does not run, and the range ends with
			// startMonth.
			while (calendar.get(Calendar.MONTH) < endMonth) {
				calendar.add(Calendar.MONTH, 1);
			}
			calendar.add(Calendar.MONTH, 1);
			calendar.add(Calendar.MILLISECOND, -1);
			end = calendar.getTime();
		} else {
			calendar.set(Calendar.MONTH, 0);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			start = calendar.getTime();
			calendar.add(Calendar.YEAR, 1);
			calendar.add(Calendar.MILLISECOND, -1);
			end = calendar.getTime();
		}
		return new Date[]{start, end};
	}

	/**
	 * Counts the months from January to the first month of the period. For example, 302 gives 8,
	 * September. Any value of -1 or less means the whole year and gives 0.
	 */
	public static int monthOffset(int periodo) {
		if (periodo <= -1) {
			return 0;
		} else if (periodo <= 11) {
			return periodo;
		} else if (periodo <= 199) { //Bimensual
			return (periodo - 100) * 2;
		} else if (periodo <= 299) { //Trimestral
			return (periodo - 200) * 3;
		} else if (periodo <= 399) { //Cuatrimestral
			return (periodo - 300) * 4;
		} else { //Semestral
			return (periodo - 400) * 6;
		}
	}

	/**
	 * Reemplaza los parámetros de un string.
	 *
	 * @param cadena   La cadena.
	 * @param keyValue La lista de llaves y valores requeridos.&nbsp;Las llaves <b>deben</b> contener delimitadores.
	 * @return La cadena con sus valores reemplazados, o <code>cadena</code> si es <b>null</b> o vacía.
	 */
	@SuppressWarnings("rawtypes")
	public static String replacePlaceholders(String cadena, Map<String, Object> keyValue) {
		if (cadena == null || cadena.length() == 0) {
			return cadena;
		}
		// Keys are replaced literally in the map's iteration order. A key contained in another key
		// or in a replacement value can therefore change the result depending on that order. A
		// null value removes its key. keyValue must not be null once cadena is non-empty.
		for (Iterator it = keyValue.keySet().iterator(); it.hasNext(); ) {
			String key = (String) it.next();
			Object value = keyValue.get(key);
			cadena = StringUtils.replace(cadena, key, value != null ? value.toString() : "");
		}
		return cadena;
	}

	public static String keepLetters(String cadena) {
		StringBuilder b = new StringBuilder();
		// Character.isLetter keeps accented and other non-ASCII letters. cadena must not be null.
		for (char c : cadena.toCharArray()) {
			if (Character.isLetter(c)) {
				b.append(c);
			}
		}
		return b.toString();
	}

	/**
	 * Valida que el nombre del impuesto sea correcto.
	 *
	 * @param impuesto Nombre del impuesto.
	 * @return <b>true</b> Si no es un impuesto federal.
	 */
	public static boolean validateTaxName(String impuesto, String tipoOperacion) {
		// Set for any character other than a letter or '.', not only for digits. Dots alone are
		// tolerated, so "I.V.A." counts as a plain "IVA".
		boolean hasNumbers = false;
		for (char c : impuesto.toCharArray()) {
			if (!Character.isLetter(c) && '.' != c) {
				hasNumbers = true;
				break;
			}
		}
		String cadena = keepLetters(impuesto);
		// The set of federal names depends on the operation type: ISR and IVA in a strict tax
		// context, IVA and IEPS otherwise. Matching is case-sensitive and uses the letters only. A
		// federal name returns false. A federal name with any extra character, such as a digit,
		// space or "%", throws instead.
		if (CurrencyUtils.isStrictTaxContext(tipoOperacion)) {
			if ("ISR".equals(cadena) || "IVA".equals(cadena)) {
				if (hasNumbers) {
					throw new RuntimeException("El impuesto federal no puede llevar signos de puntuación ni numeros");
				}
				return false;
			}
		} else {
			if ("IVA".equals(cadena) || "IEPS".equals(cadena)) {
				if (hasNumbers) {
					throw new RuntimeException("El impuesto federal no puede llevar signos de puntuación ni numeros");
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Devuelve el nombre (texto) del tipo de una póliza.
	 *
	 * @param tipoPoliza Id del tipo de póliza.
	 * @return El nombre del tipo de póliza.
	 */
	public static String getJournalTypeName(int tipoPoliza) {
		// Only 3 and 1 are checked, so every other id, 2 included, yields "Egreso".
		return tipoPoliza == 3 ? "Diario" : (tipoPoliza == 1 ? "Ingreso" : "Egreso");
	}

	/**
	 * Reemplaza tabuladores, saltos de línea y barras verticales por espacios y deja un solo espacio entre palabras.
	 *
	 * @param text Texto a modificar.
	 * @return El texto normalizado.
	 */
	public static String normalizeSpaces(String text) {
		text = StringUtils.replaceChars(text, '|', ' ');
		text = StringUtils.replaceChars(text, '\t', ' ');
		text = StringUtils.replaceChars(text, '\n', ' ');
		text = StringUtils.replaceChars(text, '\r', ' ');
		text = text.trim();
		// Splitting on single spaces leaves empty pieces for runs of spaces, and skipping blank
		// pieces collapses them. For example, "a |\tb" becomes "a b". text must not be null.
		String[] nombres = text.split(" ");
		StringBuilder b = new StringBuilder();
		String nombre = null;
		for (int t = 0; t < nombres.length; t++) {
			nombre = nombres[t];
			if (StringUtils.isNotBlank(nombre)) {
				if (b.length() > 0) {
					b.append(" ");
				}
				b.append(nombre);
			}
		}
		return b.toString();
	}

	/**
	 * Convierte un string en un string con datos apropiados para incluirlo según XML.
	 *
	 * @param xml El texto origen.
	 * @return El texto con escapes apropiados para XML.
	 */
	public static String escapeXml(String xml) {
		StringBuilder result = new StringBuilder();
		// Escaping works per character, so an already escaped "&amp;" becomes "&amp;amp;".
		for (char c : xml.toCharArray()) {
			if ('&' == c) {
				result.append("&amp;");
			} else if ('"' == c) {
				result.append("&quot;");
			} else if ('<' == c) {
				result.append("&lt;");
			} else if ('>' == c) {
				result.append("&gt;");
			} else if ('\'' == c) {
				result.append("&apos;");
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * Obtiene la parte de un nombre de clase que no representa el tipo, por ejemplo: para "java.util.Arrays" devolvería "java.util".
	 *
	 * @param className El nombre de la clase.
	 * @return El prefijo del paquete de la clase, o cadena vacía si el nombre es inválido.
	 */
	public static String getPackagePrefix(String className) {
		int d = className.lastIndexOf(".");
		return d >= 0 ? className.substring(0, d) : "";
	}

	/**
	 * Obtiene la parte final de un nombre de clase que no representa el paquete, por ejemplo: para "java.util.Arrays" devolvería "Arrays".
	 *
	 * @param className El nombre de la clase.
	 * @return El nombre simple de la clase, o cadena vacía si no contiene paquete.
	 */
	public static String getSimpleName(String className) {
		int d = className.lastIndexOf(".");
		return d >= 0 ? className.substring(d + 1) : "";
	}

	/**
	 * Resuelve el objeto <code>file</code>.&nbsp;El orden de resolución es el siguiente:
	 *
	 * <ul>
	 * <li><code>file</code></li>
	 * <li><code>new File(parent, name)</code></li>
	 * </ul>
	 *
	 * @param file   Objeto fuente.
	 * @param parent Padre de archivo.
	 * @param name   Nombre de archivo.
	 * @return Uno de los objetos dados o <b>null</b> si no es posible resolverlo.
	 */
	public static File resolveFile(File file, String parent, String name) {
		// A given file is returned without checking that it exists. Only the fallback built from
		// parent and name must exist.
		if (file != null) {
			return file;
		}
		file = new File(parent, name);
		if (file.exists()) {
			return file;
		}
		return null;
	}

	public static String generateUuid(AppContext company) {
		// Returns a new random version 4 UUID on every call.
		return UUID.randomUUID().toString();
	}

	public static String formatMillions(BigDecimal valor) {
		return FormatUtils.MillionFormatSixDigits.format(valor);
	}

	public static int parseIntField(JTextField field) {
		int result = 0;
		try {
			// Empty or non-numeric text yields 0, so the caller cannot tell a typed 0 from invalid
			// input.
			result = Integer.parseInt(field.getText().trim());
		} catch (NumberFormatException ignore) {
			ignore.printStackTrace();
		}
		return result;
	}

	public static String resolveTransportType(String transportType) {
		String result;
		// Labels must match exactly, accents and hyphen included. The three crane labels all map
		// to GRUA, and any other label throws. A null label throws NullPointerException from the
		// switch.
		switch (transportType) {
			case "Vehículo Ligero":
				result = TransportTypeCatalog.VEHICULO_LIGERO.getName();
				break;
			case "Camión Unitario":
				result = TransportTypeCatalog.CAMION_UNITARIO.getName();
				break;
			case "Camión-Remolque":
				result = TransportTypeCatalog.CAMION_REMOLQUE.getName();
				break;
			case "Tractocamión":
				result = TransportTypeCatalog.TRACTOCAMION.getName();
				break;
			case "Remolque":
				result = TransportTypeCatalog.REMOLQUE.getName();
				break;
			case "Semirremolque":
				result = TransportTypeCatalog.SEMIRREMOLQUE.getName();
				break;
			case "Grúa de Pluma":
			case "Grúa de Plataforma":
			case "Otro Tipo de Gruas":
				result = TransportTypeCatalog.GRUA.getName();
				break;
			default:
				throw new RuntimeException("Tipo de transporte no soportado: " + transportType);
		}
		return result;
	}

	public static void requireReadableFile(File file) {
		// The checks run in this order, so the message names the first failing condition.
		if (file == null) {
			throw new RuntimeException("El archivo es inválido");
		} else if (!file.exists()) {
			throw new RuntimeException("El archivo no existe");
		} else if (!file.canRead()) {
			throw new RuntimeException("El archivo no se puede leer");
		}
	}

	public static File base64ToTempFile(String base64Path, String type) {
		File result = null;
		// Returns null when type is null or empty, or when the temporary file cannot be created.
		// type becomes the file suffix, so "pdf" gives a name ending in ".pdf".
		if (type != null && type.length() > 0) {
			byte[] data = DatatypeConverter.parseBase64Binary(base64Path);
			try {
				//Create temp file and writing byte[] to temp file
				result = File.createTempFile("tmp", "." + type);
				// The file is registered for deletion before writing, so it is removed at JVM
				// exit. A failed write still returns the created file.
				result.deleteOnExit();
				FileUtils.writeByteArrayToFile(result, data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public static boolean isDigitOrNumpadKey(int key) {
		// The top-row key codes VK_0 to VK_9 equal the characters '0' to '9', so Character.isDigit
		// covers them. The numpad codes form their own contiguous range.
		boolean digit = Character.isDigit(key) || (key >= KeyEvent.VK_NUMPAD0 && key <= KeyEvent.VK_NUMPAD9);
		return digit;
	}

	public static String removeParenthetical(String direccion) {
		// Only a '(' after the first character cuts the text. With no '(' or one at the start, the
		// text is returned untouched and untrimmed, and null stays null. For example, "Calle 5
		// (esquina)" becomes "Calle 5".
		int d = StringUtils.indexOf(direccion, '(');
		direccion = d > 0 ? StringUtils.trimToEmpty(StringUtils.substring(direccion, 0, d)) : direccion;
		return direccion;
	}
}

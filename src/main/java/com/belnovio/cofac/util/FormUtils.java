/*
 * Fills Swing combo boxes with NamedObject entries whose ids encode a year or a period, then turns
 * the selected ids back into date ranges or query filters. The period ids follow one scheme that
 * buildFilter, periodDates, periodLocalDates and periodStartMonth all share: -1 is the whole year,
 * 0..11 a single month, 100..105 two-month blocks, 200..203 quarters, 300..302 four-month blocks
 * and 400..401 half years. The fill methods read the current year and month from PayrollReport and
 * assume the combo starts empty when they pick the selected index. The remaining helpers handle
 * tax names, placeholders, whitespace, XML escaping, files and data URLs.
 */
package com.belnovio.cofac.util;

import com.belnovio.catalog.VehicleType;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NamedObject;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class FormUtils {
    /**
     * RUTA EN DONDE SE ENCUENTRAN LOS DATOS.
     */
    public static final String DATA_PATH = "data/";
    /**
     * RUTA EN DONDE SE ENCUENTRAN LOS DATOS GLOBALES.
     */
    public static final String GLOBAL_DATA_PATH = DATA_PATH + "global/";
    /**
     * RUTA EN DONDE SE ENCUENTRAN LAS PLANTILLAS XSLT.
     */
    public static final String XSLT_PATH = GLOBAL_DATA_PATH + "xslt/";
    /**
     * RUTA EN DONDE SE ENCUENTRAN LAS PLANTILLAS XSLT DE CONTABILIDAD.
     */
    public static final String ACCOUNTING_XSLT_PATH = XSLT_PATH + "contabilidad/";
    /**
     * RUTA EN DONDE SE ENCUENTRAN LAS PLANTILLAS DE REPORTES
     */
    public static final String REPORTS_PATH = GLOBAL_DATA_PATH + "reportes/";
    /**
     * RUTA DE reportes personalizados.
     */
    public static final String CUSTOM_REPORTS_PATH = "reportes_personalizados/";
    
    // Divide en una lista, los datos en forma de lista en una sola cadena de texto con el delimitador pipe (|)
    // Ejemplo: United States|Canada|Mexico|France|United States the UK|
    public static List<String> splitPipeList(String listStr) {
        // Blank or null input returns a new empty list without calling the pipe splitter.
        if (StringUtils.isBlank(listStr)) return new ArrayList<>();
        return CollectionUtils.stringPipeToStringList(listStr);
    }
    
    /**
     * Uses 2010 as the earliest year and leaves out the next year.
     */
    public static void fillYears(JComboBox cmbYear, boolean addAllOpt) {
        fillYears(cmbYear, 2010, addAllOpt, false);
    }
    
    public static void fillYears(JComboBox cmbYear, boolean addAllOpt, boolean nextYear) {
        fillYears(cmbYear, 2010, addAllOpt, nextYear);
    }
    
    public static void fillYears(JComboBox cmbYear, int fromYear, boolean addAllOpt) {
        fillYears(cmbYear, fromYear, addAllOpt, false);
    }
    
    public static void fillYears(JComboBox cmbYear, int fromYear, boolean addAllOpt, boolean nextYear) {
        if (addAllOpt) cmbYear.addItem(new NamedObject(-1, "Todos"));
        for (int year = PayrollReport.currentYear + (nextYear ? 1 : 0); year >= fromYear; year--) {
            cmbYear.addItem(new NamedObject(year, Integer.toString(year)));
        }
        cmbYear.setSelectedIndex(addAllOpt ? cmbYear.getItemCount() >= 2 ? 1 : 0 : cmbYear.getItemCount() >= 1 ? 0 : -1);
    }
    
    public static void fillMonths(JComboBox cmbPeriod) {
        fillMonths(cmbPeriod, false);
    }
    
    /**
     * Month ids are zero-based (0 is January), matching Calendar.MONTH and the period scheme.
     */
    public static void fillMonths(JComboBox cmbPeriod, boolean addAllOpt) {
        if (addAllOpt) cmbPeriod.addItem(new NamedObject(-1, "Todos"));
        cmbPeriod.addItem(new NamedObject(0, "Enero"));
        cmbPeriod.addItem(new NamedObject(1, "Febrero"));
        cmbPeriod.addItem(new NamedObject(2, "Marzo"));
        cmbPeriod.addItem(new NamedObject(3, "Abril"));
        cmbPeriod.addItem(new NamedObject(4, "Mayo"));
        cmbPeriod.addItem(new NamedObject(5, "Junio"));
        cmbPeriod.addItem(new NamedObject(6, "Julio"));
        cmbPeriod.addItem(new NamedObject(7, "Agosto"));
        cmbPeriod.addItem(new NamedObject(8, "Septiembre"));
        cmbPeriod.addItem(new NamedObject(9, "Octubre"));
        cmbPeriod.addItem(new NamedObject(10, "Noviembre"));
        cmbPeriod.addItem(new NamedObject(11, "Diciembre"));
        cmbPeriod.setSelectedIndex(addAllOpt ? (PayrollReport.currentMonth + 1) : PayrollReport.currentMonth);
    }
    
    public static void fillMonthPeriods(JComboBox cmbPeriod, boolean all) {
        cmbPeriod.addItem(new NamedObject(-1, "Todos"));
        cmbPeriod.addItem(new NamedObject(0, "Enero"));
        cmbPeriod.addItem(new NamedObject(1, "Febrero"));
        cmbPeriod.addItem(new NamedObject(2, "Marzo"));
        cmbPeriod.addItem(new NamedObject(3, "Abril"));
        cmbPeriod.addItem(new NamedObject(4, "Mayo"));
        cmbPeriod.addItem(new NamedObject(5, "Junio"));
        cmbPeriod.addItem(new NamedObject(6, "Julio"));
        cmbPeriod.addItem(new NamedObject(7, "Agosto"));
        cmbPeriod.addItem(new NamedObject(8, "Septiembre"));
        cmbPeriod.addItem(new NamedObject(9, "Octubre"));
        cmbPeriod.addItem(new NamedObject(10, "Noviembre"));
        cmbPeriod.addItem(new NamedObject(11, "Diciembre"));
        cmbPeriod.addItem(new NamedObject(100, "Enero - Febrero"));
        cmbPeriod.addItem(new NamedObject(101, "Marzo - Abril"));
        cmbPeriod.addItem(new NamedObject(102, "Mayo - Junio"));
        cmbPeriod.addItem(new NamedObject(103, "Julio - Agosto"));
        cmbPeriod.addItem(new NamedObject(104, "Septiembre - Octubre"));
        cmbPeriod.addItem(new NamedObject(105, "Noviembre - Diciembre"));
        cmbPeriod.addItem(new NamedObject(200, "Enero - Marzo"));
        cmbPeriod.addItem(new NamedObject(201, "Abril - Junio"));
        cmbPeriod.addItem(new NamedObject(202, "Julio - Septiembre"));
        cmbPeriod.addItem(new NamedObject(203, "Octubre - Diciembre"));
        cmbPeriod.addItem(new NamedObject(300, "Enero - Abril"));
        cmbPeriod.addItem(new NamedObject(301, "Mayo - Agosto"));
        cmbPeriod.addItem(new NamedObject(302, "Septiembre - Diciembre"));
        cmbPeriod.addItem(new NamedObject(400, "Enero - Junio"));
        cmbPeriod.addItem(new NamedObject(401, "Julio - Diciembre"));
        cmbPeriod.setSelectedIndex(all ? 0 : (PayrollReport.currentMonth + 1));
    }
    
    /**
     * Returns null unless both selections are NamedObject, which also covers a combo with nothing
     * selected.
     */
    public static Filter buildFilter(JComboBox cmbYear, JComboBox cmbPeriod, String fieldName) {
        Object y = cmbYear.getSelectedItem();
        Object p = cmbPeriod.getSelectedItem();
        if (!(y instanceof NamedObject) || !(p instanceof NamedObject)) return null;
        return buildFilter((NamedObject) cmbYear.getSelectedItem(), (NamedObject) cmbPeriod.getSelectedItem(), fieldName);
    }
    
    public static Filter buildFilter(NamedObject year, NamedObject period, String fieldName) {
        // A missing year or period is treated as -1.
        return buildFilter(year != null ? year.getId() : -1, period != null ? period.getId() : -1, fieldName);
    }
    
    /**
     * When a year is given, the result is a between filter on the field using the periodDates
     * bounds. When there is no year but a period is given, only the month part of the field is
     * compared, so the same months match in every year. With neither, the result is null.
     */
    public static Filter buildFilter(int year, int period, String fieldName) {
        if (year > -1) {
            Date[] range = periodDates(year, period);
            return FilterFactory.bw(fieldName, range[0], range[1]);
        } else if (period > -1) {
            if (period <= 11) {
                // extract returns months 1..12, so the zero-based id is shifted up by one; for
                // example, id 2 matches month 3, March.
                return FilterFactory.eq("extract(month from " + fieldName + ")", period + 1);
            } else {
                int m = periodStartMonth(period);
                // The block length comes from the id range. For example, 201 starts at month 3 and
                // has length 3, which gives months 4 through 6.
                int len = period <= 199 ? 2 : period <= 299 ? 3 : period <= 399 ? 4 : 6;
                return FilterFactory.bw("extract(month from " + fieldName + ")", m + 1, m + len);
            }
        }
        return null;
    }

    /**
     * Casts the selections without a type check, so an item that is not a NamedObject throws
     * ClassCastException.
     */
    public static Date[] selectedDates(JComboBox cmbYear, JComboBox cmbPeriod) {
        return selectedDates(
                (NamedObject) cmbYear.getSelectedItem(),
                (NamedObject) cmbPeriod.getSelectedItem());
    }
    
    public static Date[] selectedDates(NamedObject year, NamedObject period) {
        if (year == null || year.getId() == -1 || period == null) {
            return null;
        }
        return periodDates(year.getId(), period.getId());
    }
    
    /**
     * Returns [start, end], where end is one millisecond before the next period begins, so a
     * between filter includes both ends.
     */
    public static Date[] periodDates(int year, int period) {
        Calendar c = DateUtils.getCalendar();
        c.set(Calendar.YEAR, year);
        // Every field below the year is reset so that start falls exactly at midnight on January
        // 1.
        c.set(Calendar.DAY_OF_YEAR, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date start = null, end = null;
        if (period == -1) {
            start = c.getTime();
            c.add(Calendar.YEAR, 1);
            // Moving forward one whole period and back 1 ms lands on the last instant of the
            // period; for the whole year that is December 31 at 23:59:59.999.
            c.add(Calendar.MILLISECOND, -1);
            end = c.getTime();
        } else if (period <= 11) {
            c.add(Calendar.MONTH, period);
            start = c.getTime();
            c.add(Calendar.MONTH, 1);
            c.add(Calendar.MILLISECOND, -1);
            end = c.getTime();
        } else if (period <= 199) {
            // Two-month blocks start at (id-100)*2; for example, 102 runs from the start of month
            // 4 (May) to the end of June.
            c.add(Calendar.MONTH, ((period - 100) * 2));
            start = c.getTime();
            c.add(Calendar.MONTH, 2);
            c.add(Calendar.MILLISECOND, -1);
            end = c.getTime();
        } else if (period <= 299) {
            c.add(Calendar.MONTH, ((period - 200) * 3));
            start = c.getTime();
            c.add(Calendar.MONTH, 3);
            c.add(Calendar.MILLISECOND, -1);
            end = c.getTime();
        } else if (period <= 399) {
            c.add(Calendar.MONTH, ((period - 300) * 4));
            start = c.getTime();
            c.add(Calendar.MONTH, 4);
            c.add(Calendar.MILLISECOND, -1);
            end = c.getTime();
        } else {
            c.add(Calendar.MONTH, (period - 400) * 6);
            start = c.getTime();
            c.add(Calendar.MONTH, 6);
            c.add(Calendar.MILLISECOND, -1);
            end = c.getTime();
        }
        return new Date[]{start, end};
    }
    
    public static Pair<LocalDate, LocalDate> selectedLocalDates(JComboBox cmbYear, JComboBox cmbPeriod) {
        return selectedLocalDates(
                (NamedObject) cmbYear.getSelectedItem(),
                (NamedObject) cmbPeriod.getSelectedItem());
    }
    
    public static Pair<LocalDate, LocalDate> selectedLocalDates(NamedObject year, NamedObject period) {
        if (year == null || year.getId() == -1 || period == null) {
            return null;
        }
        return periodLocalDates(year.getId(), period.getId());
    }
    
    public static Pair<LocalDate, LocalDate> periodLocalDates(int year, int period) {
        // Uses the same id scheme as periodDates but returns whole dates, with stop on the last
        // day of the period; for example, 203 gives October 1 to December 31.
        LocalDate start = LocalDate.of(year, Month.JANUARY, 1);
        LocalDate stop = null;
        if (period == -1) {
            // Adding months and then stepping back one day handles different month lengths and
            // leap years; for example, id 1 stops on February 28 or 29.
            stop = start.plusYears(1).minusDays(1);
        } else if (period <= 11) {
            start = start.plusMonths(period);
            stop = start.plusMonths(1).minusDays(1);
        } else if (period <= 199) {
            start = start.plusMonths((period - 100) * 2);
            stop = start.plusMonths(2).minusDays(1);
        } else if (period <= 299) {
            start = start.plusMonths((period - 200) * 3);
            stop = start.plusMonths(3).minusDays(1);
        } else if (period <= 399) {
            start = start.plusMonths((period - 300) * 4);
            stop = start.plusMonths(4).minusDays(1);
        } else {
            start = start.plusMonths((period - 400) * 6);
            stop = start.plusMonths(6).minusDays(1);
        }
        return Pair.of(start, stop);
    }
    
    public static Pair<LocalDateTime, LocalDateTime> selectedDateTimes(JComboBox cmbYear, JComboBox cmbPeriod) {
        return selectedDateTimes(
                (NamedObject) cmbYear.getSelectedItem(),
                (NamedObject) cmbPeriod.getSelectedItem());
    }
    
    public static Pair<LocalDateTime, LocalDateTime> selectedDateTimes(NamedObject year, NamedObject period) {
        if (year == null || year.getId() == -1 || period == null) {
            return null;
        }
        return periodDateTimes(year.getId(), period.getId());
    }
    
    public static Pair<LocalDateTime, LocalDateTime> periodDateTimes(int year, int period) {
        Pair<LocalDate, LocalDate> dates = periodLocalDates(year, period);
        // Widens the date pair to times, from the start of the first day to 23:59:59 with zero
        // nanoseconds on the last day.
        return Pair.of(dates.getLeft().atStartOfDay(), dates.getRight().atTime(23, 59, 59));
    }
    
    /**
     * @param group 1 (mensual); cualquier otro valor abarca el año completo
     * @param from mes inicial (0-11)
     * @param to mes final (0-11)
     * @return start, end
     */
    public static Date[] monthRangeDates(int group, int year, int from, int to) {
        // For group 1 the range runs from the first millisecond of month from to the last
        // millisecond of month to; any other group ignores from and to and covers the whole year.
        Date start = null, end = null;
        Calendar c = DateUtils.getCalendar();
        c.set(Calendar.YEAR, year);
        if (group == 1) {
            c.set(Calendar.MONTH, from);
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            start = c.getTime();
            // Steps one month at a time until it reaches to; when to is not after from, the loop
            // does nothing and the range covers month from alone.
            while (c.get(Calendar.MONTH) < to) {
                c.add(Calendar.MONTH, 1);
            }
            c.add(Calendar.MONTH, 1);
            c.add(Calendar.MILLISECOND, -1);
            end = c.getTime();
        } else {
            c.set(Calendar.MONTH, 0);
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            start = c.getTime();
            c.add(Calendar.YEAR, 1);
            c.add(Calendar.MILLISECOND, -1);
            end = c.getTime();
        }
        return new Date[]{start, end};
    }
    
    /**
     * Maps a period id to its zero-based first month; -1 or below means the whole year and gives
     * 0. For example, 302 gives (302-300)*4 = 8, September.
     */
    public static int periodStartMonth(int period) {
        if (period <= -1) {
            return 0;
        } else if (period <= 11) {
            return period;
        } else if (period <= 199) {
            return ((period - 100) * 2);
        } else if (period <= 299) {
            return ((period - 200) * 3);
        } else if (period <= 399) {
            return ((period - 300) * 4);
        }
        return (period - 400) * 6;
    }
    
    /**
     * Null or empty text is returned as is. Otherwise each key is replaced literally everywhere it
     * occurs, in map iteration order, with null values becoming empty. If a value contains another
     * key, that key may be replaced later, depending on the order.
     */
    public static String replacePlaceholders(String text, Map<String, Object> placeholders) {
        if (text == null || text.length() == 0) {
            return text;
        }
        for (String key : placeholders.keySet()) {
            String value = placeholders.get(key) != null ? placeholders.get(key).toString() : "";
            text = StringUtils.replace(text, key, value);
        }
        return text;
    }
    
    /**
     * Keeps only characters for which Character.isLetter is true; for example, "I.V.A." gives
     * "IVA".
     */
    public static String lettersOnly(String name) {
        StringBuilder letters = new StringBuilder();
        for (char c : name.toCharArray()) {
            if (Character.isLetter(c)) {
                letters.append(c);
            }
        }
        return letters.toString();
    }
    
    /**
     * Returns false for a federal tax name and true for any other name. For retention types the
     * federal names are ISR and IVA; for other types they are IVA and IEPS. thePoint flags any
     * character that is neither a letter nor a dot, so "I.V.A." is accepted as IVA, while "IVA 16"
     * throws.
     */
    public static boolean checkTaxName(String name, String type) {
        boolean thePoint = false;
        for (char c : name.toCharArray()) {
            if (!Character.isLetter(c) && '.' != c) {
                thePoint = true;
                break;
            }
        }
        name = lettersOnly(name);
        if (CfdiReportUtils.isRetencionType(type)) {
            if ("ISR".equals(name) || "IVA".equals(name)) {
                if (thePoint) {
                    throw new RuntimeException("El impuesto federal no puede llevar signos de puntuación ni numeros");
                }
                return false;
            }
        } else {
            if ("IVA".equals(name) || "IEPS".equals(name)) {
                if (thePoint) {
                    throw new RuntimeException("El impuesto federal no puede llevar signos de puntuación ni numeros");
                }
                return false;
            }
        }
        return true;
    }
    
    /**
     * 3 gives Diario, 1 gives Ingreso, and any other value gives Egreso.
     */
    public static String movementTypeName(int moveType) {
        if (moveType == 3) return "Diario";
        return moveType == 1 ? "Ingreso" : "Egreso";
    }
    
    /**
     * Pipes, tabs, newlines and carriage returns become spaces, then runs of spaces collapse to
     * one and the ends are trimmed; for example, "a|\tb  c" becomes "a b c".
     */
    public static String normalizeSpaces(String text) {
        text = StringUtils.replaceChars(text, '|', ' ');
        String[] words = StringUtils.replaceChars(StringUtils.replaceChars(StringUtils.replaceChars(text, '\t', ' '), '\n',
                ' '), '\r', ' ').trim().split(" ");
        StringBuilder replacedText = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            if (StringUtils.isNotBlank(words[i])) {
                if (replacedText.length() > 0) {
                    replacedText.append(" ");
                }
                replacedText.append(words[i]);
            }
        }
        return replacedText.toString();
    }
    
    /**
     * Replaces the five XML special characters while reading each input character once, so the
     * entities it writes are not escaped again.
     */
    public static String escapeXml(String text) {
        StringBuilder safe = new StringBuilder();
        for (char c : text.toCharArray()) {
            if ('&' == c) {
                safe.append("&amp;");
            } else if ('"' == c) {
                safe.append("&quot;");
            } else if ('<' == c) {
                safe.append("&lt;");
            } else if ('>' == c) {
                safe.append("&gt;");
            } else if ('\'' == c) {
                safe.append("&apos;");
            } else {
                safe.append(c);
            }
        }
        return safe.toString();
    }
    
    /**
     * Returns the text before the last dot, or empty when there is no dot; for example,
     * "report.pdf" gives "report".
     */
    public static String beforeLastDot(String text) {
        int pos = text.lastIndexOf(".");
        if (pos >= 0) return text.substring(0, pos);
        return "";
    }
    
    /**
     * Returns the text after the last dot, or empty when there is no dot; "a.b.c" gives "c", and a
     * trailing dot gives empty.
     */
    public static String afterLastDot(String text) {
        int pos = text.lastIndexOf(".");
        if (pos >= 0) return text.substring(pos + 1);
        return "";
    }
    
    /**
     * A non-null file is returned without checking it. Otherwise folderPath/fileName is returned
     * only if it exists, and null if it does not.
     */
    public static File resolveFile(File file, String folderPath, String fileName) {
        if (file != null) {
            return file;
        }
        file = new File(folderPath, fileName);
        if (file.exists()) {
            return file;
        }
        return null;
    }
    
    /**
     * The context is not used; the result is a random version 4 UUID string.
     */
    public static String randomUuid(AppContext ctx) {
        return UUID.randomUUID().toString();
    }
    
    public static String formatAmount(BigDecimal amount) {
        return FormatUtils.MillionFormatSixDigits.format(amount);
    }
    
    /**
     * Returns 0 when the trimmed text is not a valid int, such as "" or "12a", printing the stack
     * trace instead of throwing.
     */
    public static int parseIntField(JTextField txt) {
        int number = 0;
        try {
            number = Integer.parseInt(txt.getText().trim());
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        return number;
    }
    
    /**
     * Maps a Spanish display label to a VehicleType name; all three crane labels map to the same
     * type, and any other label throws with the label in the message.
     */
    public static String transportTypeCode(String type) {
        switch (type) {
            case "Vehículo Ligero":
                return VehicleType.lightCargoVehicle.getName();
            case "Camión Unitario":
                return VehicleType.singleTruck.getName();
            case "Camión-Remolque":
                return VehicleType.truck.getName();
            case "Tractocamión":
                return VehicleType.tractorTruck.getName();
            case "Remolque":
                return VehicleType.trailer.getName();
            case "Semirremolque":
                return VehicleType.semiTrailer.getName();
            case "Grúa de Pluma":
            case "Grúa de Plataforma":
            case "Otro Tipo de Gruas":
                return VehicleType.crane.getName();
        }
        throw new RuntimeException("Tipo de transporte no soportado: " + type);
    }
    
    /**
     * Checks, in order, for null, existence and readability, and throws at the first check that
     * fails.
     */
    public static void validateReadableFile(File file) {
        if (file == null) {
            throw new RuntimeException("El archivo es inválido");
        }
        if (!file.exists()) {
            throw new RuntimeException("El archivo no existe");
        }
        if (!file.canRead()) {
            throw new RuntimeException("El archivo no se puede leer");
        }
    }
    
    /**
     * Accepts codes for which Character.isDigit holds, which includes 48..57 ('0'..'9'), plus the
     * range 96..105.
     */
    public static boolean isNumericKey(int keyCode) {
        return Character.isDigit(keyCode) || (keyCode >= 96 && keyCode <= 105);
    }
    
    /**
     * Returns the trimmed text before the first '(' only when that '(' is past index 0. Text with
     * no '(' or starting with one is returned unchanged and untrimmed; for example, "IVA (16%)"
     * gives "IVA".
     */
    public static String textBeforeParen(String text) {
        int pos = StringUtils.indexOf(text, '(');
        if (pos > 0) {
            return StringUtils.trimToEmpty(StringUtils.substring(text, 0, pos));
        }
        return text;
    }
    
    /**
     * Builds a CSS url() holding a data URI, with extension as the image subtype and imageData
     * inserted as is, so it must already be Base64. It returns the builder so callers can keep
     * appending.
     */
    public static StringBuilder buildDataUrl(String imageData, String extension) {
        StringBuilder b = new StringBuilder();
        b.append("url('data:image/");
        b.append(extension);
        b.append(";base64,");
        b.append(imageData);
        b.append("')");
        return b;
    }
}

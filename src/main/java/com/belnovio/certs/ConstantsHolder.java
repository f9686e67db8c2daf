/*
 * Holds Spanish display labels, status and complement-type strings, shared number and date
 * formatters, and static helpers that turn invoice data into text. The first static block builds
 * most of the DecimalFormat fields, and the last one sets HALF_UP rounding on most of them, so
 * every formatting helper depends on both blocks having run. The helpers that take a label treat
 * it as a "required" flag: a non-null label with a missing value throws a RuntimeException naming
 * the label, while a null label lets a missing value pass through as null. Other helpers build
 * verification query strings and URLs from a parsed document, compute duration strings and week
 * counts between dates, and pick a label for a withholding complement.
 */
package com.belnovio.certs;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.base.NodeAccessors;
import com.belnovio.aux.base.StringFieldsNode;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.CartaPorte30;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.UbicacionCartaPorte30;
import com.belnovio.aux.cartaporte31.CartaPorte;
import com.belnovio.aux.cartaporte31.Ubicacion;
import com.belnovio.aux.auX.AUx.impuestos.Comprobante;
import com.belnovio.aux.retenciones.base.ComplementoRetenciones;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class ConstantsHolder {

    /**
     * Assigned in the first static block; prints up to six decimals with no trailing zeros, so
     * 12.50 gives "12.5" and 3 gives "3".
     */
    public static DecimalFormat AMOUNT_FORMAT;
    public static final String CANCELLATION_IN_PROCESS = "En proceso";
    public static final String CANCELLATION_NOT_ALLOWED = "No cancelable";

    public static final String CANCELLATION_WITH_ACCEPTANCE = "Cancelable con aceptaci\u00f3n";
    /**
     * Several labels like this one are public static but not final, so any caller can reassign
     * them and change the text for everyone.
     */
    public static String COASTAL_LABEL = "Cabotaje";
    public static final String ISSUED_LABEL = "Emitidos";
    public static final String DEFINITIVE_PAYMENT = "Pago definitivo";
    public static String DESTINO = "Destino";
    public static final String DIVIDEND_OPERATIONS_TYPE = "Operaciones con Dividendos 1.0";
    public static final String DIVIDENDS_TYPE = "Dividendos 1.0";
    /**
     * Shared by every caller of formatDate; prints only the calendar day, so the time of day in a
     * Date is dropped.
     */
    public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * "uuuu" is the proleptic year field of java.time, used by formatLocalDate and
     * formatLocalDateTimeAsDate.
     */
    public static DateTimeFormatter LOCAL_DATE_FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd");
    public static DateTimeFormatter LOCAL_DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss");
    public static DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    public static String ENTRY_LABEL = "Entrada";
    public static String EXIT_LABEL = "Salida";
    public static final String FINANCIAL_SECTOR_TYPE = "Sector Financiero 1.0";
    public static DecimalFormat FIVE_DECIMAL_FORMAT;
    public static final String FOREIGN_LABEL = "Extranjero";
    public static final String FOREIGN_PAYMENTS_TYPE = "Pagos a Extranjeros 1.0";
    public static DecimalFormat FOUR_DECIMAL_FORMAT;
    public static DecimalFormat FOUR_DECIMAL_OPTIONAL_FORMAT;
    public static final String GENERIC_RFC_FOREIGN = "XEXX010101000";

    public static final String GENERIC_RFC_PUBLIC = "XAXX010101000";
    /**
     * Groups every three integer digits and keeps up to four decimals without trailing zeros, so
     * 1234567.891 prints "1,234,567.891" with the default locale's symbols.
     */
    public static DecimalFormat GROUPED_AMOUNT_FORMAT = new DecimalFormat("###,###,##0.####");
    public static String HEIGHT_LABEL = "Altura";
    public static DecimalFormat INTEGER_FORMAT;
    public static final String INTEREST_TYPE = "Intereses 1.0";
    public static final String MORTGAGE_INTEREST_TYPE = "Intereses Hipotecarios 1.0";
    public static final String NATIONAL_LABEL = "Nacional";
    public static final String NON_BUSINESS_TRUST_TYPE = "Fideicomiso No Empresarial 1.0";
    /**
     * Matched against each location type in both Carta Porte URL builders to find the origin
     * location.
     */
    public static String ORIGEN = "Origen";
    public static DecimalFormat ONE_DECIMAL_FORMAT;
    public static final String PASSWORD_ONLY = "Solo Contrase\u00f1a";
    public static final String PRIZES_TYPE = "Premios 1.0";
    public static final String PROVISIONAL_PAYMENT = "Pago provisional";
    public static final String RETIREMENT_PLAN_10 = "Planes de Retiro 1.0";
    public static final String RETIREMENT_PLAN_11 = "Planes de Retiro 1.1";
    public static DecimalFormat RATIO_FORMAT;
    public static final String RECEIVED_LABEL = "Recibidos";
    public static DecimalFormat SixDecimalFormat;
    public static DecimalFormat SIX_DECIMAL_OPTIONAL_FORMAT;
    public static final String SHARE_DISPOSAL_TYPE = "Enajenaci\u00f3n de Acciones 1.0";
    public static final String STATUS_PENDING = "Pendiente";
    public static final String STATUS_VALID = "Vigente";
    public static final String STATUS_IN_PROCESS = "En Proceso";
    public static final String CANCELADO = "Cancelado";
    public static final String STATUS_INVALID = "Invalido";
    public static DecimalFormat THREE_DECIMAL_FORMAT;
    public static final String TECH_PLATFORMS_TYPE = "Plataformas Tecnol\u00f3gicas 1.0";

    public static final String TODO_LABEL = "TODO";

    public static DecimalFormat TOTAL_FORMAT;
    public static DecimalFormat TWO_DECIMAL_FORMAT;

    static {
        // Zero-pads to ten integer digits and always prints six decimals, so 1234.5 prints
        // "0000001234.500000"; used for the total in the QR query strings.
        TOTAL_FORMAT = new DecimalFormat("0000000000.000000");
        SixDecimalFormat = new DecimalFormat("########0.000000");
        FIVE_DECIMAL_FORMAT = new DecimalFormat("########0.00000");
        FOUR_DECIMAL_FORMAT = new DecimalFormat("########0.0000");
        THREE_DECIMAL_FORMAT = new DecimalFormat("########0.000");
        TWO_DECIMAL_FORMAT = new DecimalFormat("########0.00");
        ONE_DECIMAL_FORMAT = new DecimalFormat("########0.0");
        INTEGER_FORMAT = new DecimalFormat("########0");
        AMOUNT_FORMAT = new DecimalFormat("########0.######");
        FOUR_DECIMAL_OPTIONAL_FORMAT = new DecimalFormat("########0.####");
        // Prints at least two and at most six decimals, so 5 gives "5.00" and 1.2345678 gives
        // "1.234568".
        SIX_DECIMAL_OPTIONAL_FORMAT = new DecimalFormat("########0.00####");
        // Always three decimals, so 2.5 prints "2.500"; used by validateNumber for values with a
        // fractional part.
        RATIO_FORMAT = new DecimalFormat("###0.000");
    }

    public static String CM = "cm";
    public static String CONFIRM_LABEL = "Confirmar";

    public static String SI = "S\u00ed";
    public static String NO = "No";
    public static String ENTRA = "Entrada";
    public static String SALE = "Salida";

    public static final String FIEL_ONLY = "Solo FIEL";
    public static String PLG = "plg";
    public static final String LEASE_TRUST_TYPE = "Arrendamiento en Fideicomiso 1.0";

    public static String NATIONAL_COMPANY_LABEL = "Sociedad Nacional";
    public static String FOREIGN_COMPANY_LABEL = "Sociedad Extranjera";

    public static final String LIGHT_VEHICLE = "Veh\u00edculo Ligero";
    public static final String TRUCK_UNIT = "Cami\u00f3n Unitario";
    public static final String TRUCK_TRAILER = "Cami\u00f3n-Remolque";
    public static final String TRACTOR_TRUCK = "Tractocami\u00f3n";
    public static final String HEAVY_VEHICLE = "Veh\u00edculo de Gran Peso";
    public static final String BOOM_CRANE = "Gr\u00faa de Pluma";
    public static final String FLATBED_CRANE = "Gr\u00faa de Plataforma";
    public static final String OTHER_CRANE = "Otro Tipo de Gruas";
    public static final String TRAILER = "Remolque";
    public static final String SEMI_TRAILER = "Semirremolque";
    public static final String TYPE_A = "Tipo A";
    public static final String TYPE_B = "Tipo B";
    public static final String TYPE_C = "Tipo C";
    public static final String TYPE_D = "Tipo D";

    public static final String PRIORITY_FIEL_THEN_PASSWORD = "Primero FIEL luego Contrase\u00f1a";
    public static final String PRIORITY_PASSWORD_THEN_FIEL = "Primero Contrase\u00f1a luego FIEL";

    public static final String RANDOM_MODE = "Aleatorio";
    public static String REJECT_LABEL = "Rechazar";
    public static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSI_PREFIX = "xsi";

    /**
     * Dispatches on the version string: "3.2" yields only the query string, while "3.3" and "4.0"
     * yield the same full verification URL with the seal suffix. Any other version, including
     * null, throws. The total is parsed from the node's text with AMOUNT_FORMAT before it is
     * reformatted with TOTAL_FORMAT.
     */
    public static String buildQrContent(NodeAccessors n) {
        BigDecimal total = FormatUtils.parse(ConstantsHolder.AMOUNT_FORMAT, n.getTotal());
        String rsp = null;
        if ("3.2".equals(n.getVersion())) {
            rsp = buildQrUrlV32(n.getEmisor().getRfc(), n.getReceptor().getRfc(), total, n.getComplemento().getTimbre().getUuid());
        } else if ("3.3".equals(n.getVersion())) {
            rsp = buildQrUrlV33(n.getEmisor().getRfc(), n.getReceptor().getRfc(), total, n.getComplemento().getTimbre().getUuid(), n.getSello());
        } else if ("4.0".equals(n.getVersion())) {
            rsp = buildQrUrlV40(n.getEmisor().getRfc(), n.getReceptor().getRfc(), total, n.getComplemento().getTimbre().getUuid(), n.getSello());
        } else {
            throw new RuntimeException("Versión de CFDI desconocida: " + n.getVersion());
        }
        return rsp;
    }

    /**
     * The printed expression that the tax authority's status service takes for a CFDI: the query
     * string of buildQrUrlV32, for every version.
     */
    public static String printedExpression(NodeAccessors n) {
        BigDecimal total = FormatUtils.parse(ConstantsHolder.AMOUNT_FORMAT, n.getTotal());
        return buildQrUrlV32(n.getEmisor().getRfc(), n.getReceptor().getRfc(), total, n.getComplemento().getTimbre().getUuid());
    }

    /**
     * Parameters are appended as given, without URL encoding; a null parameter is written as the
     * text "null" by StringBuilder.
     */
    public static String buildQrUrlV32(String rfcEmisor, String rfcReceptor, BigDecimal total, String uuid) {
        StringBuilder sb = new StringBuilder();
        sb.append("?re=").append(rfcEmisor);
        sb.append("&rr=").append(rfcReceptor);
        sb.append("&tt=").append(ConstantsHolder.TOTAL_FORMAT.format(total));
        sb.append("&id=").append(uuid);
        return sb.toString();
    }

    /**
     * Same fields as the 3.2 query string but with the id first, placed after the verification
     * page address, and with a final fe parameter taken from the seal.
     */
    public static String buildQrUrlV33(String rfcEmisor, String rfcReceptor, BigDecimal total, String uuid, String selloCdf) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://verificacfdi.facturaelectronica.sat.gob.mx/default.aspx");
        sb.append("?id=").append(uuid);
        sb.append("&re=").append(rfcEmisor);
        sb.append("&rr=").append(rfcReceptor);
        sb.append("&tt=").append(ConstantsHolder.TOTAL_FORMAT.format(total));
        // last 8 characters of the seal
        sb.append("&fe=").append(StringUtils.substring(selloCdf, selloCdf.length() - 8));
        return sb.toString();
    }

    /**
     * Version 4.0 shares the 3.3 URL layout unchanged, so a change to buildQrUrlV33 also changes
     * 4.0 output.
     */
    public static String buildQrUrlV40(String rfcEmisor, String rfcReceptor, BigDecimal total, String uuid, String selloCdf) {
        return buildQrUrlV33(rfcEmisor, rfcReceptor, total, uuid, selloCdf);
    }

    /**
     * Requires a 3.0 Carta Porte complement and at least one location whose type equals
     * ORIGEN, otherwise findFirst().get() throws NoSuchElementException. Only the first
     * origin is used. ORIGEN is not final, so reassigning it changes which location is
     * matched.
     */
    public static String buildCartaPorte30Url(Comprobante c) {
        if ((c.getComplemento() == null) || (c.getComplemento().getCartaPorte30() == null)) {
            throw new RuntimeException("EL CFDI no implemente Carta Porte 3.0");
        }
        CartaPorte30 cp = c.getComplemento().getCartaPorte30();
        UbicacionCartaPorte30 origen = cp.getUbicaciones().getUbicaciones().stream()
                .filter(u -> ORIGEN.equals(u.getTipoUbicacion()))
                .findFirst().get();
        final StringBuilder sb = new StringBuilder();
        sb.append("https://verificacfdi.facturaelectronica.sat.gob.mx/verificaccp/default.aspx");
        sb.append("?&IdCCP=").append(cp.getIdCcp());
        sb.append("&FechaOrig=").append(origen.getFechaHoraSalidaLlegada());
        sb.append("&FechaTimb=").append(c.getComplemento().getTfd().getFechaTimbrado());
        return sb.toString();
    }

    /**
     * Follows the same rules as buildCartaPorte30Url: it needs the 3.1 complement and at least one
     * location whose type equals ORIGEN, and it uses only the first such location. The timestamp
     * is read from the stamp in the complement, and both dates are appended in their toString
     * form.
     */
    public static String buildCartaPorte31Url(Comprobante c) {
        if ((c.getComplemento() == null) || (c.getComplemento().getCartaPorte31() == null)) {
            throw new RuntimeException("EL CFDI no implemente Carta Porte 3.1");
        }
        CartaPorte cp = c.getComplemento().getCartaPorte31();
        Ubicacion origen = cp.getUbicaciones().getUbicaciones().stream()
                .filter(u -> ORIGEN.equals(u.getTipoUbicacion()))
                .findFirst().get();
        final StringBuilder sb = new StringBuilder();
        sb.append("https://verificacfdi.facturaelectronica.sat.gob.mx/verificaccp/default.aspx");
        sb.append("?IdCCP=").append(cp.getIdCcp());
        sb.append("&FechaOrig=").append(origen.getFechaHoraSalidaLlegada());
        sb.append("&FechaTimb=").append(c.getComplemento().getTfd().getFechaTimbrado());
        return sb.toString();
    }

    /**
     * Pads a single character with one leading zero, so "5" becomes "05". Null, empty and longer
     * strings are returned unchanged.
     */
    public static String normalizeCode(String value) {
        String rsp = value;
        if ((value != null) && (value.length() == 1)) {
            rsp = "0" + value;
        }
        return rsp;
    }

    /**
     * Removes only one zero, so "05" gives "5" and "007" gives "07"; null stays null because
     * StringUtils.startsWith returns false for it.
     */
    public static String stripLeadingZero(String value) {
        String rsp = value;
        if (StringUtils.startsWith(value, "0")) {
            rsp = StringUtils.substring(value, 1);
        }
        return rsp;
    }

    /**
     * Returns the value itself when NumericUtils.gtZero accepts it, and null for null or any value
     * it rejects.
     */
    public static BigDecimal checkAmount(BigDecimal value) {
        BigDecimal rsp = null;
        if ((value != null) && (NumericUtils.gtZero(value))) {
            rsp = value;
        }
        return rsp;
    }

    /**
     * Trims before checking, so a blank or whitespace-only value throws just like null; the
     * returned text is the trimmed form.
     */
    public static String requireText(String value, String label) {
        String rsp = StringUtils.trimToNull(value);
        if (rsp == null) {
            throw new RuntimeException("El valor es requerido: " + label);
        }
        return rsp;
    }

    /**
     * Blank input becomes null, and anything else is returned trimmed.
     */
    public static String format(String value) {
        return StringUtils.trimToNull(value);
    }

    /**
     * Zero and negative values count as missing and throw, unlike formatPositiveInt, which returns
     * null for them.
     */
    public static String formatInt(int value, String label) {
        if (value <= 0) {
            throw new RuntimeException("El valor es requerido: " + label);
        }
        return Integer.toString(value);
    }

    public static String formatPositiveInt(int value) {
        String rsp = null;
        if (value > 0) {
            rsp = Integer.toString(value);
        }
        return rsp;
    }

    public static String requireDecimal(BigDecimal value, String label) {
        if ((value == null) || (NumericUtils.lteZero(value))) {
            throw new RuntimeException("El valor es requerido: " + label);
        }
        return ConstantsHolder.AMOUNT_FORMAT.format(value);
    }

    public static String formatOptionalAmount(BigDecimal value) {
        String rsp = null;
        if ((value != null) && (NumericUtils.gtZero(value))) {
            rsp = ConstantsHolder.AMOUNT_FORMAT.format(value);
        }
        return rsp;
    }

    public static String formatRequiredTimestamp(Date value, String label) {
        return formatTimestamp(value, label);
    }

    /**
     * The pattern comes from FormatUtils.TimestampSatFormat; a null value with a null label
     * returns null.
     */
    public static String formatTimestamp(Date value, String label) {
        if ((label != null) && (value == null)) {
            throw new RuntimeException("El valor es requerido: " + label);
        }

        String rsp = null;
        if (value != null) {
            rsp = FormatUtils.TimestampSatFormat.format(value);
        }
        return rsp;
    }

    public static String formatLocalDateTime(LocalDateTime value, String label) {
        if ((label != null) && (value == null)) {
            throw new RuntimeException("El valor es requerido: " + label);
        }

        String rsp = null;
        if (value != null) {
            rsp = value.format(ConstantsHolder.LOCAL_DATE_TIME_FORMAT);
        }
        return rsp;
    }

    public static String formatDate(Date value, String label) {
        if ((label != null) && (value == null)) {
            throw new RuntimeException("El valor es requerido: " + label);
        }

        String rsp = null;
        if (value != null) {
            rsp = ConstantsHolder.DATE_FORMAT.format(value);
        }
        return rsp;
    }

    /**
     * Delegates to formatLocalDateTime, so a null label still lets a null value through despite
     * the method's name.
     */
    public static String formatRequiredLocalDateTime(LocalDateTime value, String label) {
        return formatLocalDateTime(value, label);
    }

    public static String formatLocalDate(LocalDate value, String label) {
        if ((label != null) && (value == null)) {
            throw new RuntimeException("El valor es requerido: " + label);
        }

        String rsp = null;
        if (value != null) {
            rsp = value.format(ConstantsHolder.LOCAL_DATE_FORMAT);
        }
        return rsp;
    }

    /**
     * Formats with the date-only pattern, so the time of day is dropped: noon on a given day
     * prints the same as midnight on that day.
     */
    public static String formatLocalDateTimeAsDate(LocalDateTime value, String label) {
        if ((label != null) && (value == null)) {
            throw new RuntimeException("El valor es requerido: " + label);
        }

        String rsp = null;
        if (value != null) {
            rsp = value.format(ConstantsHolder.LOCAL_DATE_FORMAT);
        }
        return rsp;
    }

    /**
     * Values above six throw before the null check. Zero to six pick the matching fixed-decimal
     * format, and negative counts fall through to AMOUNT_FORMAT. For example, decimals 2 and 1.005
     * give "1.01" through HALF_UP rounding.
     */
    public static String formatDecimal(int decimals, BigDecimal value, String label) {
        if (decimals > 6) {
            throw new RuntimeException("La cantidad de decimales fuera de rango: " + decimals);
        }

        if ((label != null) && (value == null)) {
            throw new RuntimeException("El valor es requerido: " + label);
        }

        String rsp = null;

        if (value != null) {
            if (decimals == 0) {
                rsp = ConstantsHolder.INTEGER_FORMAT.format(value);
            } else if (decimals == 1) {
                rsp = ConstantsHolder.ONE_DECIMAL_FORMAT.format(value);
            } else if (decimals == 2) {
                rsp = ConstantsHolder.TWO_DECIMAL_FORMAT.format(value);
            } else if (decimals == 3) {
                rsp = ConstantsHolder.THREE_DECIMAL_FORMAT.format(value);
            } else if (decimals == 4) {
                rsp = ConstantsHolder.FOUR_DECIMAL_FORMAT.format(value);
            } else if (decimals == 5) {
                rsp = ConstantsHolder.FIVE_DECIMAL_FORMAT.format(value);
            } else if (decimals == 6) {
                rsp = ConstantsHolder.SixDecimalFormat.format(value);
            } else {
                rsp = ConstantsHolder.AMOUNT_FORMAT.format(value);
            }
        }

        return rsp;
    }

    /**
     * Uses SIX_DECIMAL_OPTIONAL_FORMAT, which the rounding block leaves at DecimalFormat's default
     * HALF_EVEN.
     */
    public static String formatAmountOptionalDecimals(BigDecimal value, String label) {
        if ((label != null) && (value == null)) {
            throw new RuntimeException("El valor es requerido: " + label);
        }

        String rsp = null;

        if (value != null) {
            rsp = ConstantsHolder.SIX_DECIMAL_OPTIONAL_FORMAT.format(value);
        }

        return rsp;
    }

    public static String formatAmountTwoDecimals(BigDecimal value, String label) {
        return formatDecimal(2, value, label);
    }

    public static String formatAmount(BigDecimal value, String label) {
        if ((label != null) && (value == null)) {
            throw new RuntimeException("El valor es requerido: " + label);
        }

        String rsp = null;

        if (value != null) {
            rsp = ConstantsHolder.AMOUNT_FORMAT.format(value);
        }

        return rsp;
    }

    /**
     * Always prints six decimals with HALF_UP rounding, so 0.16 gives "0.160000".
     */
    public static String formatRate(BigDecimal value, String label) {
        if ((label != null) && (value == null)) {
            throw new RuntimeException("El valor es requerido: " + label);
        }

        String rsp = null;

        if (value != null) {
            rsp = ConstantsHolder.SixDecimalFormat.format(value);
        }

        return rsp;
    }

    /**
     * catalog.find decides validity; an unknown code returns null when the label is null, and
     * throws otherwise.
     */
    public static String validateCatalog(DescriptionCatalog catalog, String code, String label) {
        NamedDescription nd = catalog.find(code);
        if ((label != null) && (nd == null)) {
            throw new RuntimeException("El valor es requerido: " + label);
        }
        return nd != null ? nd.getName() : null;
    }

    /**
     * Unlike the other helpers, a null value always throws here, whatever the label. The fraction
     * test compares the double with the truncated int, so 2.5 gives "2.500", 4 gives "4", and zero
     * is replaced by "0.001".
     */
    public static String validateNumber(BigDecimal value, String label) {
        if (value == null) {
            throw new RuntimeException("El valor es requerido: " + label);
        }

        String rsp = null;
        int qInt = value.intValue();
        double qDouble = value.doubleValue();

        if ((qDouble - qInt) > 0) {
            rsp = ConstantsHolder.RATIO_FORMAT.format(value);
        } else {
            if (NumericUtils.eqZero(value)) {
                rsp = "0.001";
            } else {
                rsp = Integer.toString(value.intValue());
            }
        }

        return rsp;
    }

    /**
     * Truncates to whole weeks and raises zero to one, so 3.7 gives "P3W" and 0.4 gives "P1W".
     */
    public static String formatDecimal(BigDecimal value) {
        int iWeeks = value.intValue();
        if (iWeeks == 0) {
            iWeeks = 1;
        }
        return "P" + iWeeks + "W";
    }

    /**
     * Converts both Dates with LocalDateUtils.toLocalDate, then applies the same years-months-days
     * walk as formatDurationBetweenLocal.
     */
    public static String formatDurationBetween(Date date1, Date date2) {
        LocalDate l1 = LocalDateUtils.toLocalDate(date1);
        LocalDate l2 = LocalDateUtils.toLocalDate(date2);
        return formatDurationBetweenLocal(l1, l2);
    }

    /**
     * The argument order does not matter, because the earlier date becomes the start. Whole years
     * are added first, then whole months, and the remaining days are counted from that point. For
     * example, 2020-01-15 to 2021-03-20 walks to 2021-01-15 and then to 2021-03-15, leaving 5
     * days, which gives "P1Y2M5D".
     */
    public static String formatDurationBetweenLocal(LocalDate date1, LocalDate date2) {

        LocalDate start = date1.isBefore(date2) ? date1 : date2;
        LocalDate end = start == date1 ? date2 : date1;

        LocalDate curDate = start;
        long years = ChronoUnit.YEARS.between(curDate, end);
        if (years > 0L) {
            curDate = curDate.plusYears(years);
        }

        long months = ChronoUnit.MONTHS.between(curDate, end);
        if (months > 0) {
            curDate = curDate.plusMonths(months);
        }

        long days = ChronoUnit.DAYS.between(curDate, end);

        // Zero months are omitted when years are present, so exactly one year apart gives "P1Y0D";
        // zero years and months give only the days, such as "P5D" or "P0D".
        if ((years > 0) && (months == 0)) {
            return "P" + years + "Y" + days + "D";
        }

        if ((years == 0) && (months > 0)) {
            return "P" + months + "M" + days + "D";
        }

        if ((years == 0) && (months == 0)) {
            return "P" + days + "D";
        }

        return "P" + years + "Y" + months + "M" + days + "D";
    }

    public static String formatIsoDurationBetween(Date date1, Date date2) {
        LocalDate l1 = LocalDateUtils.toLocalDate(date1);
        LocalDate l2 = LocalDateUtils.toLocalDate(date2);
        return formatIsoDurationBetweenLocal(l1, l2);
    }

    /**
     * Period.toString omits zero components, so one year apart gives "P1Y" rather than the "P1Y0D"
     * of formatDurationBetweenLocal, and equal dates give "P0D".
     */
    public static String formatIsoDurationBetweenLocal(LocalDate date1, LocalDate date2) {

        LocalDate start = date1.isBefore(date2) ? date1 : date2;
        LocalDate end = date1.isAfter(date2) ? date1 : date2;
        Period period = Period.between(start, end);

        return period.toString();
    }

    /**
     * Each run of digits is applied to the Calendar when a letter ends it. Y, M, D and W select
     * the field, and any other letter falls back to days. A letter with no digits before it, such
     * as the T in a time part, makes Integer.parseInt throw on the empty text.
     */
    public static BigDecimal calculateAntiguedad(Date start, String duration) {
        if (duration == null) {
            return NumericUtils.ZERO;
        }

        Calendar c = DateUtils.getCalendar();
        c.setTime(start);

        // skip the leading 'P' and add each numeric component to the start date
        String d = StringUtils.substring(duration, 1);
        StringBuilder curNum = new StringBuilder();

        for (char ch : d.toCharArray()) {
            if (Character.isDigit(ch)) {
                curNum.append(ch);
                continue;
            }
            int value = Integer.parseInt(curNum.toString());
            int field = Calendar.DATE;
            if ('Y' == ch) {
                field = Calendar.YEAR;
            } else if ('M' == ch) {
                field = Calendar.MONTH;
            } else if ('D' == ch) {
                field = Calendar.DATE;
            } else if ('W' == ch) {
                field = Calendar.WEEK_OF_YEAR;
            }
            c.add(field, value);
            curNum = new StringBuilder();
        }

        Date end = c.getTime();
        // The day difference comes from DateUtils, and integer division keeps whole weeks only, so
        // 20 days give 2.
        int days = (int) DateUtils.getDatesDifferenceInDays(start, end);
        return NumericUtils.newBg(days / 7);
    }

    /**
     * Parses the same way as calculateAntiguedad, but letters other than Y, M, D and W are parsed
     * and not applied. ChronoUnit.WEEKS counts whole weeks only, so "P13D" gives 1.
     */
    public static BigDecimal parseDurationWeeksFromLocal(LocalDate start, String duration) {
        if (duration == null) {
            return NumericUtils.ZERO;
        }

        LocalDate end = start;
        // skip the leading 'P' and add each numeric component to the start date
        String d = StringUtils.substring(duration, 1);
        StringBuilder curNum = new StringBuilder();

        for (char ch : d.toCharArray()) {
            if (Character.isDigit(ch)) {
                curNum.append(ch);
                continue;
            }

            // As in calculateAntiguedad, a letter with no preceding digits throws
            // NumberFormatException from parsing the empty text.
            long value = Long.parseLong(curNum.toString());
            if ('Y' == ch) {
                end = end.plusYears(value);
            } else if ('M' == ch) {
                end = end.plusMonths(value);
            } else if ('D' == ch) {
                end = end.plusDays(value);
            } else if ('W' == ch) {
                end = end.plusWeeks(value);
            }
            curNum = new StringBuilder();
        }

        // For example, "P1Y2M" from 2020-01-31 walks to 2021-03-31, which is 425 days later, so
        // the result is 60.
        return NumericUtils.newBg(ChronoUnit.WEEKS.between(start, end));
    }

    /**
     * Street, exterior number, colonia, municipio, estado and postal code are always written, and
     * a null field appears as the text "null". Interior number and localidad are added only when
     * they are not blank.
     */
    public static String formatAddress(StringFieldsNode n1) {
        if (n1 == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(n1.getCalle());
        sb.append(" #").append(n1.getNumeroExterior());

        if (StringUtils.trimToNull(n1.getNumeroInterior()) != null) {
            sb.append(" Int. ").append(n1.getNumeroInterior());
        }

        sb.append(" Col. ").append(n1.getColonia());
        sb.append(" ").append(n1.getMunicipio());

        if (StringUtils.trimToNull(n1.getLocalidad()) != null) {
            sb.append(", Loc. ").append(n1.getLocalidad());
        }

        sb.append(", ").append(n1.getEstado());
        sb.append(" C.P.").append(n1.getCodigoPostal());

        return sb.toString();
    }

    /**
     * Reads two hex digits per byte, high digit first, so "0aff" gives the bytes 0x0a and 0xff.
     * The input must have an even length, or charAt(i + 1) throws on the last character.
     */
    public static byte[] hexStringToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Returns null for null input, whereas toDecimalOrZero below returns NumericUtils.ZERO for it.
     */
    public static BigDecimal parseAmount(String value) {
        return value == null ? null : (NumericUtils.newBg(value));
    }

    public static BigDecimal toDecimalOrZero(String value) {
        return value == null ? NumericUtils.ZERO : (NumericUtils.newBg(value));
    }

    /**
     * A NullPointerException always maps to the fixed text, even when it carries a message.
     * Otherwise a blank message defers to the cause chain recursively, and the result is "" when
     * no cause has a message.
     */
    public static String getErrorMessage(Throwable e) {
        String rsp = "";
        if (e instanceof NullPointerException) {
            rsp = "Puntero Nulo";
        } else if (StringUtils.isNotBlank(e.getMessage())) {
            rsp = e.getMessage();
        } else if (e.getCause() != null) {
            rsp = getErrorMessage(e.getCause());
        }
        return rsp;
    }

    /**
     * Only the first non-null complement, in the order checked below, decides the label. Null
     * input or a complement with none of these set gives "".
     */
    public static String complementoToString(ComplementoRetenciones cr) {
        String rsp = "";
        if (cr != null) {
            if (cr.getArrendamientoEnFideicomiso() != null) {
                rsp = LEASE_TRUST_TYPE;
            } else if (cr.getDividendos() != null) {
                rsp = DIVIDENDS_TYPE;
            } else if (cr.getEnajenacionDeAcciones() != null) {
                rsp = SHARE_DISPOSAL_TYPE;
            } else if (cr.getFideicomisoNoEmpresarial() != null) {
                rsp = NON_BUSINESS_TRUST_TYPE;
            } else if (cr.getIntereses() != null) {
                rsp = INTEREST_TYPE;
            } else if (cr.getInteresesHipotecarios() != null) {
                rsp = MORTGAGE_INTEREST_TYPE;
            } else if (cr.getOperacionesDerivados() != null) {
                rsp = DIVIDEND_OPERATIONS_TYPE;
            } else if (cr.getPagosExtranjeros() != null) {
                rsp = FOREIGN_PAYMENTS_TYPE;
            } else if (cr.getPlanesRetiro() != null) {
                rsp = RETIREMENT_PLAN_10;
            } else if (cr.getPlanesRetiro11() != null) {
                rsp = RETIREMENT_PLAN_11;
            } else if (cr.getPremios() != null) {
                rsp = PRIZES_TYPE;
            } else if (cr.getSectorFinanciero() != null) {
                rsp = FINANCIAL_SECTOR_TYPE;
            } else if (cr.getPlataformasTecnologicas() != null) {
                rsp = TECH_PLATFORMS_TYPE;
            }
        }
        return rsp;
    }

    public static boolean isNorthBorderZone(int value) {
        return value == 1;
    }

    public static boolean isSouthBorderZone(int value) {
        return value == 2;
    }

    static {
        // Java runs static initializers in textual order, so this block sees the formats built by
        // the first block; placed above it, these calls would hit null fields. TOTAL_FORMAT,
        // INTEGER_FORMAT, SIX_DECIMAL_OPTIONAL_FORMAT and GROUPED_AMOUNT_FORMAT are not listed, so
        // they keep DecimalFormat's default HALF_EVEN rounding.
        ConstantsHolder.SixDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        ConstantsHolder.FIVE_DECIMAL_FORMAT.setRoundingMode(RoundingMode.HALF_UP);
        ConstantsHolder.FOUR_DECIMAL_FORMAT.setRoundingMode(RoundingMode.HALF_UP);
        ConstantsHolder.THREE_DECIMAL_FORMAT.setRoundingMode(RoundingMode.HALF_UP);
        ConstantsHolder.TWO_DECIMAL_FORMAT.setRoundingMode(RoundingMode.HALF_UP);
        ConstantsHolder.ONE_DECIMAL_FORMAT.setRoundingMode(RoundingMode.HALF_UP);
        ConstantsHolder.AMOUNT_FORMAT.setRoundingMode(RoundingMode.HALF_UP);
        ConstantsHolder.FOUR_DECIMAL_OPTIONAL_FORMAT.setRoundingMode(RoundingMode.HALF_UP);
        ConstantsHolder.RATIO_FORMAT.setRoundingMode(RoundingMode.HALF_UP);
    }

}

/*
 * Turns values into the text forms used in CFDI documents and back: bounded and fixed decimal
 * formats, dates, verification links, ISO-8601 periods and week counts, addresses, hex bytes and
 * error texts, plus shared label constants. Several formatters take a name that acts as a required
 * flag: when it is non-null, a missing value throws a RuntimeException whose message includes that
 * name, and when it is null, a missing value yields null. The only state is the static format
 * objects and labels, which every call shares; the static initializer sets rounding on some
 * formats once. The trailing methods forward to the formatters above.
 */
package com.belnovio.cfdi;

import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.aux.base.StringFieldsNode;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.certs.ConstantsHolder;
import com.belnovio.aux.base.NodeAccessors;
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
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class SatUtil {

    public static final String xsiPrefix = "xsi";
    public static final String xsiNamespace = "http://www.w3.org/2001/XMLSchema-instance";

    public static final String publicGenericRfc = "XAXX010101000";
    public static final String foreignGenericRfc = "XEXX010101000";

    public static final String statusPending = "Pendiente";
    public static final String statusValid = "Vigente";
    public static final String statusInProcess = "En Proceso";
    public static final String statusCancelled = "Cancelado";
    public static final String statusInvalid = "Invalido";

    public static final String statusCancellableWithAcceptance = "Cancelable con aceptación";
    public static final String statusNotCancellable = "No cancelable";
    /**
     * statusInProcess and statusInProgress differ only in the case of the P, so String.equals
     * tells them apart.
     */
    public static final String statusInProgress = "En proceso";

    /**
     * These two, like every label and unit from yesLabel on, are not final, so any code may
     * reassign them at runtime.
     */
    public static String confirmAction = "Confirmar";
    public static String rejectAction = "Rechazar";

    public static final String issuedLabel = "Emitidos";
    public static final String receivedLabel = "Recibidos";
    public static final String todoLabel = "TODO";

    public static final String fielThenPasswordLabel = "Primero FIEL luego Contraseña";
    public static final String passwordThenFielLabel = "Primero Contraseña luego FIEL";
    public static final String fielOnlyLabel = "Solo FIEL";
    public static final String passwordOnlyLabel = "Solo Contraseña";
    public static final String randomLabel = "Aleatorio";

    public static final String leaseTrustComplement = "Arrendamiento en Fideicomiso 1.0";
    public static final String dividendsComplement = "Dividendos 1.0";
    public static final String shareSaleComplement = "Enajenación de Acciones 1.0";
    public static final String nonBusinessTrustComplement = "Fideicomiso No Empresarial 1.0";
    public static final String interestComplement = "Intereses 1.0";
    public static final String mortgageInterestComplement = "Intereses Hipotecarios 1.0";
    public static final String dividendOperationsComplement = "Operaciones con Dividendos 1.0";
    public static final String foreignPaymentsComplement = "Pagos a Extranjeros 1.0";
    public static final String retirementPlansComplement = "Planes de Retiro 1.0";
    public static final String retirementPlans11Complement = "Planes de Retiro 1.1";
    public static final String prizesComplement = "Premios 1.0";
    public static final String financialSectorComplement = "Sector Financiero 1.0";
    public static final String technologyPlatformsComplement = "Plataformas Tecnológicas 1.0";

    public static final String nationalLabel = "Nacional";
    public static final String foreignLabel = "Extranjero";

    public static final String definitivePaymentLabel = "Pago definitivo";
    public static final String provisionalPaymentLabel = "Pago provisional";

    public static final String lightVehicleLabel = "Vehículo Ligero";
    public static final String truckUnitLabel = "Camión Unitario";
    public static final String truckTrailerLabel = "Camión-Remolque";
    public static final String tractorTruckLabel = "Tractocamión";
    public static final String heavyVehicleLabel = "Vehículo de Gran Peso";
    public static final String boomCraneLabel = "Grúa de Pluma";
    public static final String platformCraneLabel = "Grúa de Plataforma";
    public static final String otherCraneLabel = "Otro Tipo de Gruas";
    public static final String trailerLabel = "Remolque";
    public static final String semiTrailerLabel = "Semirremolque";

    public static final String typeALabel = "Tipo A";
    public static final String typeBLabel = "Tipo B";
    public static final String typeCLabel = "Tipo C";
    public static final String typeDLabel = "Tipo D";

    public static String yesLabel = "Sí";
    public static String noLabel = "No";
    public static String inboundLabel = "Entrada";
    public static String outboundLabel = "Salida";
    public static String originLabel = "Origen";
    public static String destinationLabel = "Destino";
    public static String heightLabel = "Altura";
    public static String cabotageLabel = "Cabotaje";

    public static String centimetersUnit = "cm";
    public static String inchesUnit = "plg";

    public static String nationalCompanyLabel = "Sociedad Nacional";
    public static String foreignCompanyLabel = "Sociedad Extranjera";

    /**
     * Pads the integer part to ten digits and always prints six decimals: 1234.5 gives
     * "0000001234.500000". Every format here is built without DecimalFormatSymbols, so its decimal
     * and grouping signs follow the JVM default locale; the examples assume '.' for decimals.
     */
    public static DecimalFormat tenDigitFormat =
            new DecimalFormat("0000000000.000000");
    /**
     * The fixed formats print exactly the stated number of decimals, padding with zeros (2.5 in
     * twoDecimalFormat gives "2.50"); the leading # signs add no padding on the left.
     */
    public static DecimalFormat sixDecimalFormat =
            new DecimalFormat("########0.000000");
    public static DecimalFormat fiveDecimalFormat =
            new DecimalFormat("########0.00000");
    public static DecimalFormat fourDecimalFormat =
            new DecimalFormat("########0.0000");
    public static DecimalFormat threeDecimalFormat =
            new DecimalFormat("########0.000");
    public static DecimalFormat twoDecimalFormat =
            new DecimalFormat("########0.00");
    public static DecimalFormat oneDecimalFormat =
            new DecimalFormat("########0.0");
    public static DecimalFormat wholeFormat =
            new DecimalFormat("########0");
    /**
     * These two print at most that many decimals and drop trailing zeros, so 12.50 gives "12.5"
     * and 3 gives "3".
     */
    public static DecimalFormat maxSixDecimalFormat =
            new DecimalFormat("########0.######");
    public static DecimalFormat maxFourDecimalFormat =
            new DecimalFormat("########0.####");
    /**
     * At least two decimals and at most six: 5 gives "5.00", 1.2345678 gives "1.234568".
     */
    public static DecimalFormat twoToSixDecimalFormat =
            new DecimalFormat("########0.00####");
    public static DecimalFormat threeDecimalFixedFormat =
            new DecimalFormat("###0.000");
    /**
     * Puts a grouping sign every three integer digits and up to four decimals: 1234567.891 gives
     * "1,234,567.891".
     */
    public static DecimalFormat groupedFormat =
            new DecimalFormat("###,###,##0.####");
    /** The same object as maxSixDecimalFormat. */
    public static DecimalFormat DECIMAL_FORMAT = maxSixDecimalFormat;
    /**
     * Formats the day as seen in the JVM default time zone.
     */
    public static SimpleDateFormat isoDateFormat =
            new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Year-month-day, a literal T, then 24-hour time to the second, with no zone or fraction.
     */
    public static DateTimeFormatter isoDateTimeFormatter =
            DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss");

    static {
        // These nine formats round HALF_UP; tenDigitFormat, wholeFormat, twoToSixDecimalFormat and
        // groupedFormat keep DecimalFormat's default HALF_EVEN.
        sixDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        fiveDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        fourDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        threeDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        twoDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        oneDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        maxSixDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        maxFourDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        threeDecimalFixedFormat.setRoundingMode(RoundingMode.HALF_UP);

    }

    /**
     * Picks the link form by the version string: "3.2" gives only the query part, "3.3" and "4.0"
     * give the full verification link, and any other version, null included, throws. The seal from
     * getSello is passed as the last argument, of which the link keeps only the final eight
     * characters.
     */
    public static String buildVerificationUrl(NodeAccessors factura) {
        String url;
        // The total text is parsed back into a BigDecimal so that tenDigitFormat can print it at a
        // fixed width.
        BigDecimal total = FormatUtils.parse(SatUtil.maxSixDecimalFormat, factura.getTotal());
        if ("3.2".equals(factura.getVersion())) {
            url = SatUtil.buildQrQuery(factura.getEmisor().getRfc(), factura.getReceptor().getRfc(), total, factura.getComplemento().getTimbre().getUuid());
        } else if ("3.3".equals(factura.getVersion())) {
            url = SatUtil.buildVerificationLink(factura.getEmisor().getRfc(), factura.getReceptor().getRfc(), total, factura.getComplemento().getTimbre().getUuid(), factura.getSello());
        } else if ("4.0".equals(factura.getVersion())) {
            url = SatUtil.buildVerificationLinkDelegate(factura.getEmisor().getRfc(), factura.getReceptor().getRfc(), total, factura.getComplemento().getTimbre().getUuid(), factura.getSello());
        } else {
            throw new RuntimeException("Versión de CFDI desconocida: " + factura.getVersion());
        }
        return url;
    }

    /**
     * Builds only a query string beginning with '?', with no host, values appended as given; a
     * total of 1234.5 yields tt=0000001234.500000.
     */
    public static String buildQrQuery(String rfcEmisor,
                                      String rfcReceptor, BigDecimal total, String uuid) {
        StringBuilder builder = new StringBuilder();
        builder.append("?re=");
        builder.append(rfcEmisor);
        builder.append("&rr=");
        builder.append(rfcReceptor);
        builder.append("&tt=");
        builder.append(tenDigitFormat.format(total));
        builder.append("&id=");
        builder.append(uuid);
        return builder.toString();
    }

    /**
     * The last parameter, though named fecha, receives the seal from buildVerificationUrl, and
     * only its last eight characters go into fe. It must be non-null, since its length is read
     * before StringUtils sees it. Here id comes first, unlike buildQrQuery.
     */
    public static String buildVerificationLink(String rfcEmisor,
                                               String rfcReceptor, BigDecimal total, String uuid, String fecha) {
        StringBuilder builder = new StringBuilder("https://verificacfdi.facturaelectronica.sat.gob.mx/default.aspx?id=");
        builder.append(uuid);
        builder.append("&re=");
        builder.append(rfcEmisor);
        builder.append("&rr=");
        builder.append(rfcReceptor);
        builder.append("&tt=");
        builder.append(tenDigitFormat.format(total));
        builder.append("&fe=");
        builder.append(StringUtils.substring(fecha, fecha.length() - 8));
        return builder.toString();
    }

    /**
     * Forwards unchanged, so 3.3 and 4.0 links are built the same way.
     */
    public static String buildVerificationLinkDelegate(String rfcEmisor,
                                                       String rfcReceptor, BigDecimal total, String uuid, String fecha) {
        return buildVerificationLink(rfcEmisor, rfcReceptor, total, uuid, fecha);
    }

    /**
     * Pads only one-character strings: "7" gives "07", while null, empty and longer strings come
     * back as given.
     */
    public static String padLeadingZero(String value) {
        if (value != null && value.length() == 1) {
            return "0" + value;
        }
        return value;
    }

    /**
     * Removes at most one leading zero: "007" gives "07", "0" gives "", and null stays null.
     */
    public static String stripLeadingZero(String value) {
        return StringUtils.startsWith(value, "0") ? StringUtils.substring(value, 1) : value;
    }

    /**
     * Zero, negatives and null all come back as null.
     */
    public static BigDecimal nullIfNotPositive(BigDecimal value) {
        return value != null && NumericUtils.gtZero(value) ? value : null;
    }

    /**
     * Trims first, so blank input counts as missing: "  " throws, while "  ab " gives "ab".
     */
    public static String requireTrimmed(String value, String name) {
        String result = StringUtils.trimToNull(value);
        if (result == null) {
            throw new RuntimeException("El valor es requerido: " + name);
        }
        return result;
    }

    public static String trimToNullValue(String value) {
        return StringUtils.trimToNull(value);
    }

    /**
     * Zero counts as missing, as do negatives, so 0 throws even when it is a real value.
     */
    public static String formatRequiredInt(int value, String name) {
        if (value <= 0) {
            throw new RuntimeException("El valor es requerido: " + name);
        }
        return Integer.toString(value);
    }

    public static String formatPositiveInt(int value) {
        return value > 0 ? Integer.toString(value) : null;
    }

    /**
     * Rejects null, zero and negatives, then prints up to six decimals HALF_UP: 12.3456789 gives
     * "12.345679", and 12.50 gives "12.5".
     */
    public static String formatRequiredAmount(BigDecimal value, String name) {
        if (value == null || NumericUtils.lteZero(value)) {
            throw new RuntimeException("El valor es requerido: " + name);
        }
        return maxSixDecimalFormat.format(value);
    }

    /**
     * Same output, but a null or non-positive value gives null instead of throwing.
     */
    public static String formatPositiveAmount(BigDecimal value) {
        return value != null && NumericUtils.gtZero(value) ? maxSixDecimalFormat.format(value) : null;
    }

    /**
     * Passes name on, so a null name makes the date optional despite this method's name.
     */
    public static String formatRequiredDate(Date value, String name) {
        return formatTimestampSat(value, name);
    }

    /**
     * A non-null name makes the date required and goes into the exception message; with a null
     * name a null date gives null. The text comes from FormatUtils.TimestampSatFormat.
     */
    public static String formatTimestampSat(Date value, String name) {
        if (name != null && value == null) {
            throw new RuntimeException("El valor es requerido: " + name);
        }
        return value != null ? FormatUtils.TimestampSatFormat.format(value) : null;
    }

    /**
     * Same required-by-name rule as formatTimestampSat, through isoDateFormat.
     */
    public static String formatIsoDate(Date value, String name) {
        if (name != null && value == null) {
            throw new RuntimeException("El valor es requerido: " + name);
        }
        return value != null ? isoDateFormat.format(value) : null;
    }

    /**
     * Chooses a fixed format by decimals and rejects counts above 6; a negative count matches no
     * branch and ends in maxSixDecimalFormat. The range check runs before the null check, so a bad
     * count throws even for a null value.
     */
    public static String formatAmountWithDecimals(int decimals, BigDecimal value, String name) {
        if (decimals > 6) {
            throw new RuntimeException("La cantidad de decimales fuera de rango: " + decimals);
        }
        if (name != null && value == null) {
            throw new RuntimeException("El valor es requerido: " + name);
        }
        if (value == null) {
            return null;
        }
        // wholeFormat keeps HALF_EVEN rounding, so 2.5 gives "2" and 3.5 gives "4"; the other
        // branches round HALF_UP, so 2.125 with 2 decimals gives "2.13".
        if (decimals == 0) {
            return wholeFormat.format(value);
        }
        if (decimals == 1) {
            return oneDecimalFormat.format(value);
        }
        if (decimals == 2) {
            return twoDecimalFormat.format(value);
        }
        if (decimals == 3) {
            return threeDecimalFormat.format(value);
        }
        if (decimals == 4) {
            return fourDecimalFormat.format(value);
        }
        if (decimals == 5) {
            return fiveDecimalFormat.format(value);
        }
        if (decimals == 6) {
            return sixDecimalFormat.format(value);
        }
        return maxSixDecimalFormat.format(value);
    }

    /**
     * Same required-by-name rule; the output follows twoToSixDecimalFormat.
     */
    public static String formatAmountTwoToSix(BigDecimal value, String name) {
        if (name != null && value == null) {
            throw new RuntimeException("El valor es requerido: " + name);
        }
        return value != null ? twoToSixDecimalFormat.format(value) : null;
    }

    /**
     * Two fixed decimals, HALF_UP: 10 gives "10.00".
     */
    public static String formatAmountTwoDecimals(BigDecimal value, String name) {
        return formatAmountWithDecimals(2, value, name);
    }

    public static String formatAmountMax6(BigDecimal value, String name) {
        if (name != null && value == null) {
            throw new RuntimeException("El valor es requerido: " + name);
        }
        return value != null ? maxSixDecimalFormat.format(value) : null;
    }

    /**
     * Six fixed decimals: 0.16 gives "0.160000".
     */
    public static String formatAmountSixDecimals(BigDecimal value, String name) {
        if (name != null && value == null) {
            throw new RuntimeException("El valor es requerido: " + name);
        }
        return value != null ? sixDecimalFormat.format(value) : null;
    }

    /**
     * A key the registry cannot find throws when name is given and gives null otherwise; the key
     * itself is not checked.
     */
    public static String describeCatalogName(ConceptRegistry registry, String conceptKey, String name) {
        NamedDescription item = registry.find(conceptKey);
        if (name != null && item == null) {
            throw new RuntimeException("El valor es requerido: " + name);
        }
        return item != null ? item.getName() : null;
    }

    /**
     * Whole quantities print without decimals, fractional ones with exactly three HALF_UP, and
     * zero becomes "0.001": 3 gives "3", and 2.5 gives "2.500". The test compares a double with
     * the truncated int, so a negative fraction such as -2.5 has a negative diff and prints "-2".
     */
    public static String formatQuantity(BigDecimal quantity, String name) {
        if (quantity == null) {
            throw new RuntimeException("El valor es requerido: " + name);
        }
        int value = quantity.intValue();
        double diff = quantity.doubleValue() - value;
        if (diff > 0) {
            return SatUtil.threeDecimalFixedFormat.format(quantity);
        } else {
            return NumericUtils.eqZero(quantity) ? "0.001" : Integer.toString(quantity.intValue());
        }
    }

    /**
     * Truncates to whole weeks and raises 0 to 1: 3.9 gives "P3W" and 0.4 gives "P1W". quantity
     * must be non-null.
     */
    public static String formatWeeksDuration(BigDecimal quantity) {
        int weeks = quantity.intValue();
        if (weeks == 0) {
            weeks = 1;
        }
        return "P" + weeks + "W";
    }

    /**
     * Converts both Dates with LocalDateUtils and then counts inclusively, as formatIsoPeriodDates
     * does.
     */
    public static String formatIsoPeriod(Date start, Date end) {
        return formatIsoPeriodDates(LocalDateUtils.toLocalDate(start), LocalDateUtils.toLocalDate(end));
    }

    // ISO-8601 duration (PnYnMnD) between two dates, counting the later date as well
    public static String formatIsoPeriodDates(LocalDate start, LocalDate end) {
        // The earlier date is the start, and the later one is moved on a day so that it counts in
        // full; equal dates give "P1D".
        LocalDate firstDate = (start.isBefore(end)) ? start : end;
        LocalDate secondDate = (start.isAfter(end)) ? start.plusDays(1) : end.plusDays(1);
        int years = secondDate.getYear() - firstDate.getYear();
        // This is just the month difference, second minus first; a negative result borrows a year.
        int months = (secondDate.getMonthValue() - 1) - (firstDate.getMonthValue() - 1);
        if (months < 0) {
            months += 12;
            years--;
        }
        int days = secondDate.getDayOfMonth() - firstDate.getDayOfMonth();
        // localEnd is the first day of secondDate's month, so lastMonthDays is the length of the
        // month before it.
        LocalDate localEnd = LocalDate.of(secondDate.getYear(), (secondDate.getMonthValue() - 1) + 1, 1);
        int lastMonthDays = localEnd.minusDays(1).getDayOfMonth();
        // The day of month has not been reached, so a month is borrowed. Jan 15 to Mar 10 in a
        // leap year: second is Mar 11, months 2, days -4; February has 29 days, so days becomes 25
        // and months 1, giving "P1M25D".
        if (firstDate.getDayOfMonth() > secondDate.getDayOfMonth()) {
            days += lastMonthDays;
            months--;
            if (months < 0) {
                months += 12;
                years--;
            }
            // The borrowed month can be too short for a start late in the month, and these two
            // results are set by hand. Jan 31 to Mar 1 in a non-leap year: days is 2 - 31 + 28 =
            // -1, which becomes 30, giving "P1M30D".
            if (days == -1) {
                days = 30;
            } else if (days == -2) {
                days = 29;
            }
        }
        // Days always print, while a zero year or month part is left out: Jan 1 to Dec 31 of one
        // year gives "P1Y0D".
        if (years > 0 && months == 0) {
            return "P" + years + "Y" + days + "D";
        } else if (years == 0 && months > 0) {
            return "P" + months + "M" + days + "D";
        } else if (years == 0 && months == 0) {
            return "P" + days + "D";
        } else {
            return "P" + years + "Y" + months + "M" + days + "D";
        }

    }

    public static String formatDurationBetween(Date start, Date end) {
        return SatUtil.formatDurationBetweenDates(LocalDateUtils.toLocalDate(start), LocalDateUtils.toLocalDate(end));
    }

    /**
     * Unlike formatIsoPeriodDates, the later date is exclusive and Period prints only nonzero
     * parts. The bounds are ordered so the period is never negative: equal dates give "P0D", and
     * Jan 15 to Mar 10 in a leap year gives "P1M24D".
     */
    public static String formatDurationBetweenDates(LocalDate start, LocalDate end) {
        LocalDate first = (start.isBefore(end)) ? start : end;
        LocalDate last = (start.isAfter(end)) ? start : end;
        Period p = Period.between(first, last);
        return p.toString();
    }

    // Adds an ISO-8601 duration to the date and returns the elapsed whole weeks
    public static BigDecimal parseWeeksDuration(Date issueDate, String value) {
        // A null duration counts as zero weeks.
        if (value == null) {
            return NumericUtils.ZERO;
        }
        Calendar c = DateUtils.getCalendar();
        c.setTime(issueDate);
        // Drops the first character, the leading P, then reads runs of digits, each ended by a
        // unit letter.
        String duration = StringUtils.substring(value, 1);
        StringBuilder builder = new StringBuilder();
        for (char chr : duration.toCharArray()) {
            if (Character.isDigit(chr)) {
                builder.append(chr);
            } else {
                // Each letter closes the pending number: Y adds years, M months, W weeks, and any
                // other letter, D included, adds days. A letter with no digits before it, such as
                // the T of a time part, makes parseInt throw NumberFormatException.
                int amount = Integer.parseInt(builder.toString());
                int calField = Calendar.DAY_OF_MONTH;
                if ('Y' == chr) {
                    calField = Calendar.YEAR;
                } else if ('M' == chr) {
                    calField = Calendar.MONTH;
                } else if ('W' == chr) {
                    calField = Calendar.WEEK_OF_YEAR;
                }
                c.add(calField, amount);
                builder = new StringBuilder();
            }
        }
        // The span is counted in days by DateUtils, and integer division truncates it to whole
        // weeks: "P2W3D" spans 17 days and gives 2.
        return NumericUtils.newBg((int) DateUtils.getDatesDifferenceInDays(issueDate, c.getTime()) / 7);
    }

    /**
     * Output shape: street, " #", exterior number, optional " Int. " part, " Col. " colonia,
     * municipio, optional ", Loc. " part, ", " estado and " C.P." with the code right after it.
     * Only the interior number and the locality are skipped when blank.
     */
    public static String formatAddress(StringFieldsNode value) {
        if (value == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(value.getCalle());
        builder.append(" #");
        builder.append(value.getNumeroExterior());
        if (StringUtils.trimToNull(value.getNumeroInterior()) != null) {
            builder.append(" Int. ");
            builder.append(value.getNumeroInterior());
        }
        builder.append(" Col. ");
        builder.append(value.getColonia());
        builder.append(" ");
        builder.append(value.getMunicipio());
        if (StringUtils.trimToNull(value.getLocalidad()) != null) {
            builder.append(", Loc. ");
            builder.append(value.getLocalidad());
        }
        builder.append(", ");
        builder.append(value.getEstado());
        builder.append(" C.P.");
        builder.append(value.getCodigoPostal());
        return builder.toString();
    }

    /**
     * Two hex digits make one byte, high digit first: "0aFF" gives 0x0A and (byte) 0xFF, which is
     * -1. s must have an even length, or the last charAt(i + 1) throws.
     */
    public static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public static BigDecimal parseDecimalOrNull(String value) {
        return value == null ? null : NumericUtils.newBg(value);
    }

    /**
     * Same as parseDecimalOrNull, but null maps to NumericUtils.ZERO.
     */
    public static BigDecimal parseDecimalOrZero(String value) {
        return value == null ? NumericUtils.ZERO : NumericUtils.newBg(value);
    }

    /**
     * Picks text in this order: a NullPointerException always gets the fixed text, even if it has
     * a message; then a non-blank message; then the cause's text, found recursively; then "". A
     * RuntimeException without a message that wraps one with message "x" gives "x". e must be
     * non-null.
     */
    public static String describeError(Throwable e) {
        String message;
        if (e instanceof NullPointerException) {
            message = "Puntero Nulo";
        } else if (StringUtils.isNotBlank(e.getMessage())) {
            message = e.getMessage();
        } else if (e.getCause() != null) {
            message = SatUtil.describeError(e.getCause());
        } else {
            message = "";
        }
        return message;
    }

    /**
     * Checks the members in a fixed order and returns the label of the first non-null one, so if
     * several are set only the earliest here counts; a null complemento, or one with none set,
     * gives "".
     */
    public static String complementTypeName(ComplementoRetenciones complemento) {
        String result = "";
        if (complemento != null) {
            if (complemento.getArrendamientoEnFideicomiso() != null) {
                result = leaseTrustComplement;
            } else if (complemento.getDividendos() != null) {
                result = dividendsComplement;
            } else if (complemento.getEnajenacionDeAcciones() != null) {
                result = shareSaleComplement;
            } else if (complemento.getFideicomisoNoEmpresarial() != null) {
                result = nonBusinessTrustComplement;
            } else if (complemento.getIntereses() != null) {
                result = interestComplement;
            } else if (complemento.getInteresesHipotecarios() != null) {
                result = mortgageInterestComplement;
            } else if (complemento.getOperacionesDerivados() != null) {
                result = dividendOperationsComplement;
            } else if (complemento.getPagosExtranjeros() != null) {
                result = foreignPaymentsComplement;
            } else if (complemento.getPlanesRetiro() != null) {
                result = retirementPlansComplement;
            } else if (complemento.getPlanesRetiro11() != null) {
                result = retirementPlans11Complement;
            } else if (complemento.getPremios() != null) {
                result = prizesComplement;
            } else if (complemento.getSectorFinanciero() != null) {
                result = financialSectorComplement;
            } else if (complemento.getPlataformasTecnologicas() != null) {
                result = technologyPlatformsComplement;
            }
        }
        return result;
    }


    // The names below are the ones the CFDI 4.0 mapper calls; each one is another formatter above.

    public static BigDecimal parseDecimal(String value) {
        return parseDecimalOrNull(value);
    }

    /**
     * The catalog code of the value (found by code, description or "code/description"). A value
     * the catalog lacks throws when name is given, and gives null otherwise.
     */
    public static String toCatalogName(DescriptionCatalog catalog, String value, String name) {
        return ConstantsHolder.validateCatalog(catalog, value, name);
    }

    public static String requiredText(String value, String name) {
        // Blank input throws, and anything else comes back trimmed.
        return requireTrimmed(value, name);
    }

    public static String optionalText(String value) {
        return trimToNullValue(value);
    }

    public static String formatImporte(BigDecimal value, String name) {
        // Always two decimals, HALF_UP.
        return formatAmountTwoDecimals(value, name);
    }

    public static String formatDecimals(int decimals, BigDecimal value, String name) {
        // A count above 6 throws before the value is looked at.
        return formatAmountWithDecimals(decimals, value, name);
    }

    public static String requiredAmount(BigDecimal value, String name) {
        return formatRequiredAmount(value, name);
    }

    /**
     * Returns the number itself, not text: null when zero, negative or null.
     */
    public static BigDecimal optionalAmount(BigDecimal value) {
        return nullIfNotPositive(value);
    }

    /**
     * Six fixed decimals, HALF_UP.
     */
    public static String formatTasa(BigDecimal value, String name) {
        return formatAmountSixDecimals(value, name);
    }

    /**
     * Zero or a negative value throws.
     */
    public static String requiredInt(int value, String name) {
        return formatRequiredInt(value, name);
    }
}

/*
 * Turns calculated third-party tax summary records into pipe-delimited text rows, with one row per
 * record, in two layouts. buildReport writes the older layout as a single string with line
 * separators. buildReport2025 writes the wider layout as a list of separate lines. Both map the
 * provider type and the service type of each record to fixed two-digit codes, and both throw on
 * any value they do not recognise. Amount columns go through formatWholeAmount,
 * formatTruncatedAmount or a direct intValue, and each gives a different result for zero.
 */
package com.belnovio.cofac.util2;

import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDiot2025Dto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDiotDto;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DiotReportBuilder {

    /**
     * Matched with equals against getTipoProveedor, so the text must be exactly the same,
     * including case and accents; any other value aborts the whole report.
     */
    public static final String PROVIDER_NATIONAL = "Nacional";
    public static final String PROVIDER_FOREIGN = "Extranjero";

    /**
     * Compared with equals against getTipoServicio, so each constant must be exactly the text the
     * records carry; a one-character difference makes that service type unsupported.
     */
    public static final String SERVICE_GOODS_SALE = "Enajenación de Bienes";
    public static final String SERVICE_PROFESSIONAL = "Prestación de Servicios Profesionales";
    public static final String SERVICE_TEMPORARY_USE = "Uso o Goce Temporal de Bienes";
    public static final String SERVICE_GOODS_OR_SERVICES_IMPORT = "Importación de Bienes o Servicios";
    public static final String SERVICE_VIRTUAL_TRANSFER_IMPORT = "Importaión por Transferencia Virtual";
    public static final String SERVICE_OTHER = "Otros";

    /**
     * Builds the whole report in one StringBuilder, so an unsupported provider or service type in
     * any record throws, and the rows already built are discarded.
     */
    public static String buildReport(List<CalculoDiotDto> dots) {
        // The row terminator comes from the JVM's line separator, so the output has different line
        // endings on different operating systems.
        final var eol = System.getProperty("line.separator");
        final var sb = new StringBuilder();
        for (CalculoDiotDto dot : dots) {
            if (PROVIDER_NATIONAL.equals(dot.getTipoProveedor())) {
                sb.append("04");
            } else if (PROVIDER_FOREIGN.equals(dot.getTipoProveedor())) {
                sb.append("05");
            } else {
                throw new RuntimeException("Tipo de tercero no es soportado: " + dot.getTipoProveedor());
            }
            sb.append('|');
            // This layout accepts only three service types; goods sale and both import types throw
            // here even though buildReport2025 accepts them.
            if (SERVICE_PROFESSIONAL.equals(dot.getTipoServicio())) {
                sb.append("03");
            } else if (SERVICE_TEMPORARY_USE.equals(dot.getTipoServicio())) {
                sb.append("06");
            } else if (SERVICE_OTHER.equals(dot.getTipoServicio())) {
                sb.append("85");
            } else {
                throw new RuntimeException(
                        "Tipo de servicio no es soportado: " + dot.getTipoServicio());
            }
            sb.append('|');
            sb.append(dot.getRfc());
            sb.append('|');
            // The fiscal ID and name are written only for foreign providers; national rows still
            // get the empty column, so every row has the same column positions.
            if (PROVIDER_FOREIGN.equals(dot.getTipoProveedor())) {
                sb.append(StringUtils.trimToEmpty(dot.getIdFiscal()));
            } else {
                sb.append("");
            }
            sb.append('|');
            if (PROVIDER_FOREIGN.equals(dot.getTipoProveedor())) {
                sb.append(StringUtils.trimToEmpty(dot.getNombre()));
            } else {
                sb.append("");
            }
            // Fixed empty columns hold their places in the layout; removing any of these appends
            // shifts every later amount one column left.
            sb.append('|');
            sb.append("");
            sb.append('|');
            sb.append("");
            sb.append('|');
            // A zero, negative or null amount becomes an empty column, and a positive one becomes
            // a whole number.
            sb.append(formatWholeAmount(dot.getBaseIva16Acreditable()));
            sb.append('|');
            sb.append("");
            sb.append('|');
            sb.append(formatWholeAmount(dot.getIva16NoAcreditable()));
            sb.append('|');
            sb.append("");
            sb.append('|');
            sb.append("");
            sb.append('|');
            sb.append(formatWholeAmount(dot.getBaseIva8Acreditable()));
            sb.append('|');
            sb.append("");
            sb.append('|');
            sb.append(formatWholeAmount(dot.getIva8NoAcreditable()));
            sb.append('|');
            sb.append("");
            sb.append('|');
            sb.append("");
            sb.append('|');
            sb.append("");
            sb.append('|');
            sb.append("");
            sb.append('|');
            sb.append("");
            sb.append('|');
            sb.append(formatWholeAmount(dot.getBaseIva0()));
            sb.append('|');
            sb.append(formatWholeAmount(dot.getBaseIvaExento()));
            sb.append('|');
            sb.append(formatWholeAmount(dot.getIvaRetenido()));
            sb.append('|');
            sb.append(formatWholeAmount(dot.getIvaDevuelto()));
            // Every row ends with a trailing separator before the line terminator, so the last
            // amount column is followed by one more empty field.
            sb.append('|');
            sb.append(eol);
        }
        return sb.toString();
    }

    /**
     * Returns an empty string for null or for values that NumericUtils.gtZero rejects, such as 0
     * and -5. Otherwise it rounds to zero decimals with NumericUtils.bgRound and prints the
     * intValue, so a positive amount never has a decimal point.
     */
    private static String formatWholeAmount(BigDecimal value) {
        if (value != null && NumericUtils.gtZero(value)) {
            return Integer.toString(NumericUtils.bgRound(value, 0).intValue());
        }
        return "";
    }

    /**
     * BigDecimal.intValue drops the fraction toward zero: 12.9 gives "12", -3.2 gives "-3", and
     * 0.7 gives "" because it truncates to 0. A null value throws, unlike formatWholeAmount.
     */
    private static String formatTruncatedAmount(BigDecimal value) {
        int intValue = value.intValue();
        return intValue == 0 ? "" : Integer.toString(intValue);
    }

    /**
     * Builds each row in its own StringBuilder and returns one string per record without line
     * terminators. Any unsupported provider or service type throws before the list is returned.
     */
    public static List<String> buildReport2025(List<CalculoDiot2025Dto> dots) {
        List<String> lines = new ArrayList<>(dots.size());
        for (CalculoDiot2025Dto dot : dots) {
            final var sb = new StringBuilder();
            if (PROVIDER_NATIONAL.equals(dot.getTipoProveedor())) {
                sb.append("04");
            } else if (PROVIDER_FOREIGN.equals(dot.getTipoProveedor())) {
                sb.append("05");
            } else {
                throw new RuntimeException("Tipo de tercero no es soportado: " + dot.getTipoProveedor());
            }
            sb.append('|');
            if (SERVICE_GOODS_SALE.equals(dot.getTipoServicio())) {
                sb.append("02");
            } else if (SERVICE_PROFESSIONAL.equals(dot.getTipoServicio())) {
                sb.append("03");
            } else if (SERVICE_TEMPORARY_USE.equals(dot.getTipoServicio())) {
                sb.append("06");
            } else if (SERVICE_GOODS_OR_SERVICES_IMPORT.equals(dot.getTipoServicio())) {
                sb.append("07");
            } else if (SERVICE_VIRTUAL_TRANSFER_IMPORT.equals(dot.getTipoServicio())) {
                sb.append("08");
            } else if (SERVICE_OTHER.equals(dot.getTipoServicio())) {
                sb.append("85");
            } else {
                throw new RuntimeException(
                        "Tipo de servicio no es soportado: " + dot.getTipoServicio());
            }
            sb.append('|');
            sb.append(dot.getRfc());
            sb.append('|');
            // Both branches yield four fields after the RFC. A foreign row gets fiscal ID, name,
            // origin country and an empty field. A national row gets three separators here plus
            // the one below, which makes four empty fields.
            if (PROVIDER_FOREIGN.equals(dot.getTipoProveedor())) {
                sb.append(StringUtils.trimToEmpty(dot.getIdFiscal()));
                sb.append('|');
                sb.append(StringUtils.trimToEmpty(dot.getNombre()));
                sb.append('|');
                sb.append(dot.getPaisOrigen());
                sb.append('|');
                sb.append("");
            } else {
                sb.append('|');
                sb.append('|');
                sb.append('|');
            }
            sb.append('|');
            // Direct intValue truncates the fraction and writes "0" for zero amounts. The
            // proportion columns use formatTruncatedAmount instead, which leaves zero as an empty
            // field.
            sb.append(dot.getTotalActosZfn().intValue());
            sb.append('|');
            sb.append(dot.getTotalDevsZfn().intValue());
            sb.append('|');
            sb.append(dot.getTotalActosZfs().intValue());
            sb.append('|');
            sb.append(dot.getTotalDevsZfs().intValue());
            sb.append('|');
            sb.append(dot.getTotalActosTasa16().intValue());
            sb.append('|');
            sb.append(dot.getTotalDevsTasa16().intValue());
            // Four empty columns sit between the rate-16 return total and the creditable acts
            // block; the mix of string and char separators does not change the output.
            sb.append("|");
            sb.append("|");
            sb.append("|");
            sb.append("|");
            sb.append('|');
            sb.append(dot.getAcredActosZfn().intValue());
            sb.append('|');
            // The proportion values are truncated to whole numbers, so a proportion below 1, such
            // as 0.85, is written as an empty field.
            sb.append(formatTruncatedAmount(dot.getAcredPropZfn()));
            sb.append('|');
            sb.append(dot.getAcredActosZfs().intValue());
            sb.append('|');
            sb.append(formatTruncatedAmount(dot.getAcredPropZfs()));
            sb.append('|');
            sb.append(dot.getAcredActosTasa16().intValue());
            sb.append('|');
            sb.append(formatTruncatedAmount(dot.getAcredPropTasa16()));
            sb.append('|');
            sb.append('|');
            sb.append('|');
            sb.append('|');
            sb.append('|');
            sb.append(formatTruncatedAmount(dot.getNoAcredPropZfn()));
            sb.append('|');
            sb.append(dot.getNoAcredActosZfn().intValue());
            sb.append('|');
            sb.append(dot.getNoAcredExenActosZfn().intValue());
            sb.append('|');
            sb.append(dot.getNoAcredNoObjActosZfn().intValue());
            sb.append('|');
            sb.append(formatTruncatedAmount(dot.getNoAcredPropZfs()));
            sb.append('|');
            sb.append(dot.getNoAcredActosZfs().intValue());
            sb.append('|');
            sb.append(dot.getNoAcredExenActosZfs().intValue());
            sb.append('|');
            sb.append(dot.getNoAcredNoObjActosZfs().intValue());
            sb.append('|');
            sb.append(formatTruncatedAmount(dot.getNoAcredPropTasa16()));
            sb.append('|');
            sb.append(dot.getNoAcredActosTasa16().intValue());
            sb.append('|');
            sb.append(dot.getNoAcredExenActosTasa16().intValue());
            sb.append('|');
            sb.append(dot.getNoAcredNoObjActosTasa16().intValue());
            // A run of eight empty columns comes before the withheld VAT amount; their count fixes
            // the column positions of all the additional fields that follow.
            sb.append('|');
            sb.append('|');
            sb.append('|');
            sb.append('|');
            sb.append('|');
            sb.append('|');
            sb.append('|');
            sb.append('|');
            sb.append('|');
            sb.append(dot.getAdiIvaRetenido().intValue());
            sb.append("|");
            sb.append('|');
            sb.append(dot.getAdiActosExentos().intValue());
            sb.append('|');
            sb.append(dot.getAdiActosTasa0().intValue());
            sb.append('|');
            sb.append(dot.getAdiActosNoObjetoTerrNac().intValue());
            sb.append("|");
            // Each row closes with a fixed final field of 01 after a separator, and it has no
            // trailing separator.
            sb.append("|01");
            lines.add(sb.toString());
        }
        return lines;
    }
}

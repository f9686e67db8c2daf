package com.belnovio.cofac.util2;

import com.belnovio.cofac.dto.common.DomicilioBaseDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoEmitidoDto;
import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoRecibidoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.StatusEjercicioDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.CuentaContableTreeDto;
import com.belnovio.cofac.dto.empresa.cotizacion.CotizacionDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiCanceladoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.empresa.support.OperadorDto;
import com.belnovio.cofac.dto.empresa.ventas.ListaPrecioProductoDto;
import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.global.CuentaCorreoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.jasper.CuentaBalanzaComprobacion;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.Con.dialogs2.MailAccountSelectorDialog;
import com.belnovio.aux.catalog.CurrencyCodes;
import com.belnovio.certs.CertificateUtils;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.PojoTable;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CfdiReportUtils {

    /**
     * Constante de milisegundos por dia
     */
    public static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

    /**
     * Formatea una cantidad con {@link FormatUtils#TwoDigitsFourDecimalsFormat} e inserta un punto
     * antes de los dos ultimos caracteres.
     *
     * @param bgAmt Cantidad
     * @return Cantidad formateada
     * @see FormatUtils
     */
    public static String formatAmount(BigDecimal bgAmt) {
        String stAmt = FormatUtils.TwoDigitsFourDecimalsFormat.format(bgAmt);
        // A dot is inserted before the last two characters of the formatted text; for example, the
        // text "12345" becomes "123.45".
        return StringUtils.substring(stAmt, 0, stAmt.length() - 2) + "." + StringUtils.substring(stAmt, stAmt.length() - 2);
    }

    /**
     * Convierte un monto a su equivalente en letra, agregando los nombres de enteros y decimales
     * de la moneda cuando la moneda no es XXX.
     *
     * @param amt Cantidad
     * @param dto Moneda
     * @return Importe en letra, o null si el monto es negativo
     */
    public static String amountInWords(BigDecimal amt, MonedaDto dto) {
        if (NumericUtils.gteZero(amt)) {
            String[] aSt = NumericUtils.convertirNumeroALetra(amt);
            StringBuilder sb = new StringBuilder();
            sb.append(aSt[0]);
            // The currency's whole-unit and fraction names are added only when a currency is given
            // and its code is not XXX; otherwise only the words for the integer part are returned.
            if (dto != null && !"XXX".equals(dto.getCodigo())) {
                sb.append(" ");
                sb.append(dto.getEnteros());
                sb.append(" ");
                sb.append(aSt[1]);
                sb.append(" ");
                sb.append(dto.getDecimales());
            }
            return sb.toString();
        }
        return null;
    }

    public static int parseIntOrZero(String value) {
        int intKey = 0;
        // Blank or non-numeric input gives 0, which cannot be told apart from an actual "0".
        // Surrounding spaces are allowed.
        if (StringUtils.trimToNull(value) != null) {
            try {
                intKey = Integer.parseInt(StringUtils.trimToEmpty(value));
            } catch (NumberFormatException ne) {
                // No importa si falla se regresara 0
            }
        }
        return intKey;
    }

    public static BigDecimal readFieldAmount(BigDecimalTextField field) {
        return NumericUtils.safeBg(field.getValue());
    }

    public static String formatAmount(BigDecimalTextField field) {
        return formatAmount(readFieldAmount(field));
    }

    public static BigDecimal sumAmounts(BigDecimal initial, BigDecimal... others) {
        BigDecimal acm = initial;
        // Null elements are skipped. With no others, initial is returned unchanged, even when it
        // is null.
        if (others != null && others.length > 0) {
            for (BigDecimal byDc : others) {
                if (byDc != null) {
                    acm = NumericUtils.bgAdd(acm, byDc);
                }
            }
        }
        return acm;
    }

    public static BigDecimal subtractAmounts(BigDecimal initial, BigDecimal... others) {
        BigDecimal acm = initial;
        // Same handling as sumAmounts: null elements are skipped, and initial is returned
        // unchanged when there is nothing to subtract.
        if (others != null && others.length > 0) {
            for (BigDecimal byDc : others) {
                if (byDc != null) {
                    acm = NumericUtils.bgDel(acm, byDc);
                }
            }
        }
        return acm;
    }

    public static BigDecimal sumNumbers(Number initial, Number... others) {
        // Every argument must be a BigDecimal or null; any other Number type throws
        // ClassCastException on the cast.
        BigDecimal acm = (BigDecimal) initial;
        if (others != null && others.length > 0) {
            for (Number byDc : others) {
                if (byDc != null) {
                    acm = NumericUtils.bgAdd(acm, (BigDecimal) byDc);
                }
            }
        }
        return acm;
    }

    public static BigDecimal subtractNumbers(Number initial, Number... others) {
        // Same casting rule as sumNumbers.
        BigDecimal acm = (BigDecimal) initial;
        if (others != null && others.length > 0) {
            for (Number byDc : others) {
                if (byDc != null) {
                    acm = NumericUtils.bgDel(acm, (BigDecimal) byDc);
                }
            }
        }
        return acm;
    }

    public static BigDecimal applyTaxes(BigDecimal imp, BigDecimal des, List<? extends CfdiImpuestoDto> taxes) {
        // The discount is taken from the amount before taxes are applied. Every tipo that
        // isTrasladoType rejects is subtracted, including unknown or null types. For example, 100
        // minus a 10 discount, plus a 14.40 Traslado, minus a 1.00 Retension gives 103.40.
        BigDecimal imptal = NumericUtils.bgDel(imp, NumericUtils.safeBg(des));
        if (taxes != null) {
            for (CfdiImpuestoDto dto : taxes) {
                if (isTrasladoType(dto.getTipo())) {
                    imptal = NumericUtils.bgAdd(imptal, dto.getValor());
                } else {
                    imptal = NumericUtils.bgDel(imptal, dto.getValor());
                }
            }
        }
        return imptal;
    }

    /**
     * Obtiene el numero de semanas que existe entre dos fechas.
     * El numero de semanas se obtiene redondeando a un entero por debajo, es decir si se obtiene 2.8 semanas
     * el numero de semanas sera 2 a menos que el numero de semanas sea menor a 1 en cuyo caso se regresara un 1
     *
     * @param ini Fecha de inicio
     * @param fin Fecha final
     * @return Numero de semanas
     */
    public static BigDecimal weeksBetween(Date ini, Date fin) {
        Calendar cal = DateUtils.getCalendar();
        cal.setTime(ini);
        long iniIn = cal.getTimeInMillis();
        cal.setTime(fin);
        // Whole days are counted as fixed 86,400,000 ms spans and then divided by 7, with both
        // divisions truncating toward zero. Twenty days give 2 weeks; six days, the same instant,
        // or an end up to six days before the start give 0, which is returned as 1.
        long diff = ((cal.getTimeInMillis() - iniIn) / MILLIS_PER_DAY) / 7;
        if (diff == 0) {
            return NumericUtils.ONE;
        }
        return NumericUtils.newBg((int) diff);
    }

    /**
     * Obtiene el numero de semanas que existe entre dos fechas.
     * El numero de semanas se obtiene redondeando a un entero por debajo, es decir si se obtiene 2.8 semanas
     * el numero de semanas sera 2 a menos que el numero de semanas sea menor a 1 en cuyo caso se regresara un 1.
     * <p>
     * Esta funcion difiere de otra parecida en un uso solo de {@link LocalDate}.
     *
     * @param ini Fecha de inicio
     * @param fin Fecha final
     * @return Numero de semanas
     */
    public static BigDecimal weeksBetween(LocalDate ini, LocalDate fin) {
        // La fecha final se incluye como un dia completo
        long diff = ChronoUnit.WEEKS.between(ini, fin.plusDays(1));
        // Adding a day to fin makes the end date count in full. January 1 to 7 is seven days and
        // one week; January 1 to 13 is still one week; January 1 to 14 is two.
        if (diff == 0) {
            return NumericUtils.ONE;
        }
        return NumericUtils.newBg((int) diff);
    }

    public static int zeroToOne(int n) {
        if (n == 0) {
            return 1;
        }
        return n;
    }

    public static String dayNumberToName(int dayNumber) {
        // Expects the Calendar constants, Sunday 1 through Saturday 7; any other number throws.
        if (Calendar.MONDAY == dayNumber) {
            return "Lunes";
        } else if (Calendar.TUESDAY == dayNumber) {
            return "Martes";
        } else if (Calendar.WEDNESDAY == dayNumber) {
            return "Miercoles";
        } else if (Calendar.THURSDAY == dayNumber) {
            return "Jueves";
        } else if (Calendar.FRIDAY == dayNumber) {
            return "Viernes";
        } else if (Calendar.SATURDAY == dayNumber) {
            return "Sabado";
        } else if (Calendar.SUNDAY == dayNumber) {
            return "Domingo";
        }
        throw new RuntimeException("El dia no es reconocido: " + dayNumber);
    }

    public static String dayOfWeekName(DayOfWeek day) {
        // Anything that is not Monday to Saturday, null included, gives "Domingo".
        if (DayOfWeek.MONDAY == day) {
            return "Lunes";
        } else if (DayOfWeek.TUESDAY == day) {
            return "Martes";
        } else if (DayOfWeek.WEDNESDAY == day) {
            return "Miercoles";
        } else if (DayOfWeek.THURSDAY == day) {
            return "Jueves";
        } else if (DayOfWeek.FRIDAY == day) {
            return "Viernes";
        } else if (DayOfWeek.SATURDAY == day) {
            return "Sabado";
        } else {
            return "Domingo";
        }
    }

    public static int dayNameToNumber(String dayName) {
        // Names must match exactly, case included and without accents, as dayNumberToName writes
        // them.
        if ("Lunes".equals(dayName)) {
            return Calendar.MONDAY;
        } else if ("Martes".equals(dayName)) {
            return Calendar.TUESDAY;
        } else if ("Miercoles".equals(dayName)) {
            return Calendar.WEDNESDAY;
        } else if ("Jueves".equals(dayName)) {
            return Calendar.THURSDAY;
        } else if ("Viernes".equals(dayName)) {
            return Calendar.FRIDAY;
        } else if ("Sabado".equals(dayName)) {
            return Calendar.SATURDAY;
        } else if ("Domingo".equals(dayName)) {
            return Calendar.SUNDAY;
        }
        throw new RuntimeException("El dia no es reconocido: " + dayName);
    }

    public static DayOfWeek dayNameToDayOfWeek(String dayName) {
        // Same exact matching as dayNameToNumber.
        if ("Lunes".equals(dayName)) {
            return DayOfWeek.MONDAY;
        } else if ("Martes".equals(dayName)) {
            return DayOfWeek.TUESDAY;
        } else if ("Miercoles".equals(dayName)) {
            return DayOfWeek.WEDNESDAY;
        } else if ("Jueves".equals(dayName)) {
            return DayOfWeek.THURSDAY;
        } else if ("Viernes".equals(dayName)) {
            return DayOfWeek.FRIDAY;
        } else if ("Sabado".equals(dayName)) {
            return DayOfWeek.SATURDAY;
        } else if ("Domingo".equals(dayName)) {
            return DayOfWeek.SUNDAY;
        }
        throw new RuntimeException("El dia no es reconocido: " + dayName);
    }

    public static String normalizeTaxName(String name) {
        String v = name;
        // Only these four full names are shortened; any other value, null included, is returned
        // unchanged.
        if ("IMPUESTO AL VALOR AGREGADO".equals(name)) {
            v = "IVA";
        } else if ("IMPUESTO SOBRE LA RENTA".equals(name)) {
            v = "ISR";
        } else if ("IMPUESTO ESPECIAL SOBRE PRODUCTOS Y SERVICIOS".equals(name)) {
            v = "IEPS";
        } else if ("IMPUESTO SOBRE HOSPEDAJE".equals(name)) {
            v = "ISH";
        }
        return v;
    }

    /**
     * Obtiene un nombre unico para un impuesto a partir de su tipo, su nombre y su tasa.
     *
     * @param tipo   Tipo de impuesto
     * @param taxName   Nombre original del impuesto
     * @param rate   Tasa de impuesto
     * @return Nombre unico
     */
    public static String taxDisplayName(String tipo, String taxName, BigDecimal rate) {
        // The tipo spelling "Retension" must match isRetencionType. Cuota types and any other tipo
        // throw.
        if ("Traslado".equals(tipo)) {
            return String.format("%s %s", taxName, FormatUtils.ExcelFormat.format(rate));
        } else if ("TrasladoExento".equals(tipo)) {
            return taxName + " Exento";
        } else if ("Retension".equals(tipo)) {
            if (rate != null) {
                return String.format("%s RET %s", taxName, FormatUtils.ExcelFormat.format(rate));
            } else {
                return String.format("%s RET", taxName);
            }
        }
        throw new RuntimeException("Tipo no soportado para nombre unico: " + tipo);
    }

    public static boolean isTrasladoOrRetension(String tipo) {
        // Exempt and cuota types are not included here.
        return "Traslado".equals(tipo) || "Retension".equals(tipo);
    }

    public static boolean isTrasladoExento(String tipo) {
        return "TrasladoExento".equals(tipo);
    }

    public static boolean isCuotaTaxType(String tipo) {
        // These two types are the only ones counted as cuota.
        return "TrasladoCuota".equals(tipo) || "RetencionCuota".equals(tipo);
    }

    public static boolean isTrasladoType(String tipo) {
        // All three traslado kinds count here; this is what makes applyTaxes add a tax instead of
        // subtracting it.
        return "Traslado".equals(tipo) || "TrasladoExento".equals(tipo)
                || "TrasladoCuota".equals(tipo);
    }

    public static boolean isRetencionType(String tipo) {
        // Same "Retension" spelling as taxDisplayName and isTrasladoOrRetension.
        return "Retension".equals(tipo) || "RetencionCuota".equals(tipo);
    }

    public static Map<String, List<String>> groupByKey(List<String[]> sk) {
        Map<String, List<String>> m = new HashMap<>();
        for (String[] sPr : sk) {
            // Each array needs at least two elements. Duplicate values are kept, and values stay
            // in input order within each key.
            List<String> lK = m.get(sPr[0]);
            if (lK == null) {
                lK = new ArrayList<>();
                m.put(sPr[0], lK);
            }
            lK.add(sPr[1]);
        }
        return m;
    }

    /**
     * Obtiene los datos de las filas del modelo de una tabla
     *
     * @param t      Tabla con un modelo de pojos
     * @param <Type> Tipo de datos de la tabla
     * @return Lista con los datos de la tabla
     */
    public static <Type> List<Type> pojoTableRows(PojoTable t) {
        List<Type> dts = new ArrayList<>();
        for (int i = 0; i < t.getRowCount(); i++) {
            // The cast is unchecked, so a wrong Type only fails where an element is used.
            dts.add((Type) t.getPojoModel().getPojo(i));
        }
        return dts;
    }

    public static String encodeQuery(Map<String, String> m) {
        StringBuilder query = new StringBuilder();
        // Only values are URL-encoded; keys are written as given. The pair order follows the map's
        // iteration order. A null value makes URLEncoder throw.
        for (String k : m.keySet()) {
            // url-encode string
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(k);
            query.append('=');
            try {
                query.append(URLEncoder.encode(m.get(k), "UTF-8"));
            } catch (UnsupportedEncodingException ue) {
                throw new RuntimeException(ue);
            }
        }
        return query.toString();
    }

    public static Map<String, String> decodeQuery(String query) {
        Map<String, String> m = new HashMap<>();
        // A null or blank query gives an empty map. A pair without a value, such as "a=" or "a",
        // is skipped. In "a=b=c" only "b" is kept, because the value is the second piece of the
        // split. Keys are not decoded, and for a repeated key the last one wins.
        for (String couple : StringUtils.split(StringUtils.trimToEmpty(query), '&')) {
            String[] c = StringUtils.split(couple, '=');
            if (c != null && c.length > 1) {
                try {
                    m.put(c[0], URLDecoder.decode(c[1], "UTF-8"));
                } catch (UnsupportedEncodingException ue) {
                    throw new RuntimeException(ue);
                }
            }
        }
        return m;
    }

    public static <T> List toList(T... els) {
        List lt = new ArrayList();
        // els must not be null; null elements are added as they are.
        for (int i = 0; i < els.length; i++) {
            lt.add(els[i]);
        }
        return lt;
    }

    public static BigDecimal getJsonBigDecimal(JSONObject json, String key) {
        try {
            // A missing key, or a value that getString rejects, gives zero instead of an error.
            if (json.has(key)) {
                return NumericUtils.newBg(json.getString(key));
            }
        } catch (JSONException je) {
            // No se hace nada, se regresara cero
        }
        return NumericUtils.ZERO;
    }

    public static void addIfNotNull(List lt, Object el) {
        // A null list is ignored instead of throwing.
        if (lt != null && el != null) {
            lt.add(el);
        }
    }

    public static void addIfNotNullAndFlag(List lt, boolean flag, Object el) {
        // Nothing is added unless the list and the element are non-null and flag is true.
        if (lt != null && el != null && flag) {
            lt.add(el);
        }
    }

    public static String empresaToString(EmpresaDto empresa) {
        // Four fields joined with '|'. A null field is written as the text "null", and it comes
        // back from empresaFromString as that text.
        StringBuilder sb = new StringBuilder();
        sb.append(empresa.getId());
        sb.append("|");
        sb.append(empresa.getAlias());
        sb.append("|");
        sb.append(empresa.getRfc());
        sb.append("|");
        sb.append(empresa.getNombre());
        return sb.toString();
    }

    public static EmpresaDto empresaFromString(String data) {
        // StringUtils.split merges adjacent separators, so an empty field or a '|' inside a field
        // shifts the remaining values. The id must parse as an int, and at least four pieces must
        // be present.
        String[] aSt = StringUtils.split(data, '|');
        EmpresaDto dto = new EmpresaDto();
        dto.setId(Integer.parseInt(aSt[0]));
        dto.setAlias(aSt[1]);
        dto.setRfc(aSt[2]);
        dto.setNombre(aSt[3]);
        return dto;
    }

    public static UrlEncodedFormEntity buildCipherForm(byte[] baKey, byte[] baData) {
        // The key and the data go through the same two encoding steps. The form fields are named
        // "key" and "ciphertext" and are sent as UTF-8.
        String b64Key = CertificateUtils.encodeBase64Mime(CertificateUtils.encodeBase64(baKey));
        String b64Data = CertificateUtils.encodeBase64Mime(CertificateUtils.encodeBase64(baData));
        try {
            return new UrlEncodedFormEntity(CollectionUtils.toList(new BasicNameValuePair("key", b64Key),
                    new BasicNameValuePair("ciphertext", b64Data)), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static String readResponseBody(CloseableHttpResponse rs) {
        HttpEntity he = rs.getEntity();
        try {
            // The body is returned trimmed.
            return StringUtils.trimToEmpty(EntityUtils.toString(he));
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // The entity is consumed and the response is closed on every path, success or failure,
            // so the response cannot be read again afterwards.
            EntityUtils.consumeQuietly(he);
            IOUtils.closeQuietly(rs);
        }
    }

    public static String truncate(String value, int mx) {
        // Null is returned as null; values up to mx characters are returned unchanged.
        if (value == null) {
            return value;
        }
        if (value.length() > mx) {
            return StringUtils.substring(value, 0, mx);
        }
        return value;
    }

    /**
     * Regresa un mapa con los impuestos agrupados por tipo y siglas, el valor
     * es un arreglo de Object con posicion 0 (String) con el tipo de impuesto
     * y posicion 1 (BigDecimal) con el total del impuesto.
     *
     * @param lDittTaxes Lista de impuestos
     * @return Mapa con los impuestos sumados
     */
    public static Map<String, Object[]> sumTaxesBySiglas(List<CfdiImpuestoDto> lDittTaxes) {
        Map<String, Object[]> mTaxes = new HashMap<>();
        for (CfdiImpuestoDto cimp : lDittTaxes) {
            // The tipo stored for a key is the one from the first tax seen with that key; the
            // amounts of all taxes with that key are added.
            String key = PolizaUtils.impuestoLabel(cimp.getSiglas(), cimp.getTipo());
            Object[] oa = mTaxes.get(key);
            if (oa == null) {
                oa = new Object[]{cimp.getTipo(), NumericUtils.ZERO};
                mTaxes.put(key, oa);
            }
            oa[1] = NumericUtils.bgAdd((BigDecimal) oa[1], cimp.getValor());
        }
        return mTaxes;
    }

    /**
     * Determina el saldo: si la cuenta es deudora, cargos menos abonos;
     * en otro caso, abonos menos cargos.
     *
     * @param naturaleza Naturaleza de la cuenta
     * @param cargos     Sumatoria de cargos
     * @param abonos     Sumatoria de abonos
     * @return El saldo de la cuenta
     */
    public static BigDecimal balanceByNature(String naturaleza, BigDecimal cargos, BigDecimal abonos) {
        // Any naturaleza other than exactly "Deudora", null included, is treated as creditor. For
        // example, cargos 500 and abonos 200 give 300 for Deudora and -300 otherwise.
        if ("Deudora".equals(naturaleza)) {
            return NumericUtils.bgDel(cargos, abonos);
        }
        return NumericUtils.bgDel(abonos, cargos);
    }

    public static void mapLeafAccounts(Map<Integer, Integer> m, CuentaContableTreeDto cHg, CuentaContableTreeDto dGr) {
        // Every leaf under dGr is mapped to cHg's id. A node whose hijos list is non-null but
        // empty is not a leaf and adds nothing. When dGr has no hijos at all, dGr itself is
        // mapped.
        if (dGr.getHijos() != null) {
            for (CuentaContableTreeDto cSn : (List<CuentaContableTreeDto>) (List) dGr.getHijos()) {
                mapLeafAccounts(m, cHg, cSn);
            }
        } else {
            m.put(dGr.getId(), cHg.getId());
        }
    }

    public static List<String> splitKeys(String value) {
        String[] aSt = StringUtils.split(StringUtils.trimToEmpty(value), '|');
        List<String> lk = new ArrayList<>();
        for (String s : aSt) {
            // "a:1|b:2" gives [a, b]. Empty segments between '|' are dropped. Since split also
            // drops empty tokens, a segment ":x" yields "x".
            lk.add(StringUtils.split(s, ':')[0]);
        }
        return lk;
    }

    public static void trimDomicilio(DomicilioBaseDto dto) {
        // Null fields become empty strings, so later code can rely on non-null address parts.
        dto.setCalle(StringUtils.trimToEmpty(dto.getCalle()));
        dto.setExterior(StringUtils.trimToEmpty(dto.getExterior()));
        dto.setInterior(StringUtils.trimToEmpty(dto.getInterior()));
        dto.setColonia(StringUtils.trimToEmpty(dto.getColonia()));
        dto.setLocalidad(StringUtils.trimToEmpty(dto.getLocalidad()));
        dto.setReferencia(StringUtils.trimToEmpty(dto.getReferencia()));
        dto.setMunicipio(StringUtils.trimToEmpty(dto.getMunicipio()));
        dto.setEstado(StringUtils.trimToEmpty(dto.getEstado()));
        dto.setPais(StringUtils.trimToEmpty(dto.getPais()));
        dto.setCodigoPostal(StringUtils.trimToEmpty(dto.getCodigoPostal()));
    }

    public static void trimDomicilioFiscal(DomicilioFiscalDto dto) {
        // The base address fields are trimmed first, then the contact fields.
        trimDomicilio(dto);
        dto.setContacto(StringUtils.trimToEmpty(dto.getContacto()));
        dto.setTelefonoOficina(StringUtils.trimToEmpty(dto.getTelefonoOficina()));
        dto.setTelefonoCelular(StringUtils.trimToEmpty(dto.getTelefonoCelular()));
        dto.setCorreoElectronico(StringUtils.trimToEmpty(dto.getCorreoElectronico()));
        dto.setCorreoPagos(StringUtils.trimToEmpty(dto.getCorreoPagos()));
        dto.setPaginaWeb(StringUtils.trimToEmpty(dto.getPaginaWeb()));
    }

    /**
     * Deja solo las partes despues de la diagonal / de un valor de un domicilio fiscal
     *
     * @param dadto DomicilioBaseDto a modificar
     */
    public static void stripPathPrefixes(DomicilioBaseDto dadto) {
        if (dadto == null) {
            return;
        }
        Function<String, String> strip = s -> {
            int nr = StringUtils.indexOf(s, '/');
            // Only text after the first '/' is kept, so "a/b/c" becomes "b/c". A value that starts
            // with '/' or has no '/' is kept whole, and null stays null.
            if (nr > 0) {
                return StringUtils.substring(s, nr + 1);
            }
            return s;
        };
        dadto.setPais(strip.apply(dadto.getPais()));
        dadto.setEstado(strip.apply(dadto.getEstado()));
        dadto.setMunicipio(strip.apply(dadto.getMunicipio()));
        dadto.setLocalidad(strip.apply(dadto.getLocalidad()));
        dadto.setColonia(strip.apply(dadto.getColonia()));
    }

    /**
     * Selecciona una cuenta de correo electronico de envio, si solo hay
     * una cuenta entonces se regresa la cuenta, si hay mas cuentas se avisa al usuario para que seleccione una, en caso de que se cancele
     * el dialogo de seleccion de cuenta se regresa -1.
     *
     * @param dataAccess     Acceso a datos
     * @param appContext     Contexto de acceso al programa
     * @param windowToParent Ventana padre para el mensaje
     * @return El identificador de la cuenta de correo
     */
    public static int selectCorreoAccountId(DataAccess dataAccess, AppContext appContext, Window windowToParent) {
        List<CuentaCorreoDto> loca = dataAccess.listCuentasCorreoEmpresa(appContext.getEmpresaId());
        // With no accounts configured this throws instead of returning a sentinel.
        if (loca.size() == 0) {
            throw new RuntimeException("No existen cuentas de correo configuradas");
        } else if (loca.size() == 1) {
            return loca.get(0).getId();
        } else {
            MailAccountSelectorDialog dialog = new MailAccountSelectorDialog(windowToParent, loca);
            // Callers must check for -1, which means the dialog was cancelled and no account was
            // chosen.
            if (!dialog.confirm()) {
                return -1;
            }
            return dialog.getSelectedAccount().getId();
        }
    }

    /**
     * Obtiene un mapa con los parametros de una cotizacion
     *
     * @param cotDto Cotizacion
     * @param empres Empresa
     * @return Parametros para un reporte de cotizaciones
     */
    public static Map<String, Object> cotizacionParams(CotizacionDto cotDto, String empres) {
        Map<String, Object> params = new HashMap<>();
        params.put("$$EMPRESA", empres);
        String contacto = StringUtils.trimToNull(cotDto.getContacto());
        // A blank contact falls back to the client name. A non-blank contact is used as stored,
        // without trimming.
        params.put("$$CONTACTO", contacto != null ? cotDto.getContacto() : cotDto.getClienteNombre());
        params.put("$$COTIZADOR_NOMBRE", cotDto.getCotizador());
        params.put("$$COTIZADOR_CORREO", cotDto.getCotizadorCorreo());
        params.put("$$COTIZADOR_TELEFONO", cotDto.getCotizadorTelefono());
        params.put("$$MOTIVO", cotDto.getMotivo());
        params.put("$$SERIE", StringUtils.trimToEmpty(cotDto.getSerie()));
        params.put("$$FOLIO", cotDto.getFolio());
        params.put("$$FECHA", FormatUtils.TimestampSatFormat.format(cotDto.getFecha()));
        params.put("$$TOTAL", FormatUtils.MillionFormatSixDigits.format(cotDto.getTotal()));
        return params;
    }

    public static Map<String, Object> ingresoParams(IngresoDto ingDto, boolean cancelado) {
        Map<String, Object> params = new HashMap<>();
        params.put("$$SERIE", StringUtils.trimToEmpty(ingDto.getSerie()));
        params.put("$$FOLIO", ingDto.getFolio());
        params.put("$$PERSONA", ingDto.getPersonaNombre());
        // Si esta cancelado se usa la fecha de cancelacion, en otro caso la de expedicion
        Date fecha = null;
        // Only the date depends on cancelado; every other parameter is the same for both cases.
        if (cancelado) {
            fecha = ingDto.getFechaCancelacion();
        } else {
            fecha = ingDto.getFechaExpedicion();
        }
        params.put("$$FECHA", FormatUtils.TimestampSatFormat.format(fecha));
        params.put("$$UUID", ingDto.getUuid());
        params.put("$$TOTAL", FormatUtils.MillionFormatSixDigits.format(ingDto.getTotal()));
        params.put("$$TOTAL_LETRA", ingDto.getTotalLetra());
        return params;
    }

    public static void exportIngreso(EmpresaDto empDto, IngresoDto ingDto, AppContext appContext, CatalogoDao catDtoDao, File ouDir, String pttPy, String fNmPy, boolean anPdf) {
        Calendar cal = DateUtils.getCalendar();
        cal.setTime(ingDto.getFechaExpedicion());
        String year = Integer.toString(cal.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so 1 is added. June is 5 and is written as "06".
        String month = FormatUtils.TwoDigitsFormat.format(cal.get(Calendar.MONTH) + 1);
        String day = FormatUtils.TwoDigitsFormat.format(cal.get(Calendar.DAY_OF_MONTH));
        // El PDF es opcional, solo se obtiene si se solicita
        File pdfFile = null;
        if (anPdf) {
            pdfFile = ReportCache.cachedPdf(catDtoDao, empDto.getId(), ingDto.getId(), ingDto.getUuid());
        }
        // Se construyen los valores para expandir las variables
        Map<String, Object> values = new HashMap<>();
        // The ${...} keys are the placeholders that writeDocuments replaces in the path and in the
        // file name pattern.
        values.put("${TIPO}", "EMITIDO");
        values.put("${EMP_ALIAS}", empDto.getAlias());
        values.put("${EMP_RFC}", empDto.getRfc());
        values.put("${EMP_RZ}", empDto.getNombre());
        values.put("${CONT_RFC}", ingDto.getPersonaRfc());
        values.put("${CONT_NOMBRE}", ingDto.getPersonaNombre());
        values.put("${MODALIDAD}", ingDto.getModalidad());
        values.put("${COMPROBANTE}", ingDto.getTipoComprobante());
        values.put("${ANIO}", year);
        values.put("${MES}", month);
        values.put("${DIA}", day);
        values.put("${SERIE}", StringUtils.trimToEmpty(ingDto.getSerie()));
        values.put("${FOLIO}", StringUtils.trimToEmpty(ingDto.getFolio()));
        values.put("${UUID}", StringUtils.trimToEmpty(ingDto.getUuid()));
        writeDocuments(values, ingDto.getXmlId(), pdfFile, appContext, catDtoDao, ouDir, pttPy, fNmPy);
    }

    public static void exportEgreso(EmpresaDto empDto, EgresoDto egrDto, AppContext appContext, CatalogoDao catDtoDao, File ouDir, String pttPy, String fNmPy, boolean anPdf) {
        Calendar cal = DateUtils.getCalendar();
        cal.setTime(egrDto.getFechaExpedicion());
        String year = Integer.toString(cal.get(Calendar.YEAR));
        String month = FormatUtils.TwoDigitsFormat.format(cal.get(Calendar.MONTH) + 1);
        String day = FormatUtils.TwoDigitsFormat.format(cal.get(Calendar.DAY_OF_MONTH));
        // El PDF es opcional, solo se obtiene si se solicita
        File pdfFile = null;
        if (anPdf) {
            pdfFile = ReportCache.cachedPdfAlt(catDtoDao, empDto.getId(), egrDto.getId(), egrDto.getUuid());
        }
        // Se construyen los valores para expandir las variables
        Map<String, Object> values = new HashMap<>();
        values.put("${TIPO}", "RECIBIDO");
        values.put("${EMP_ALIAS}", empDto.getAlias());
        values.put("${EMP_RFC}", empDto.getRfc());
        values.put("${EMP_RZ}", empDto.getNombre());
        values.put("${CONT_RFC}", egrDto.getPersonaRfc());
        values.put("${CONT_NOMBRE}", egrDto.getPersonaNombre());
        values.put("${MODALIDAD}", egrDto.getModalidad());
        values.put("${COMPROBANTE}", egrDto.getTipoComprobante());
        values.put("${ANIO}", year);
        values.put("${MES}", month);
        values.put("${DIA}", day);
        values.put("${SERIE}", StringUtils.trimToEmpty(egrDto.getSerie()));
        values.put("${FOLIO}", StringUtils.trimToEmpty(egrDto.getFolio()));
        values.put("${UUID}", StringUtils.trimToEmpty(egrDto.getUuid()));
        writeDocuments(values, egrDto.getXmlId(), pdfFile, appContext, catDtoDao, ouDir, pttPy, fNmPy);
    }

    public static void exportNomina(EmpresaDto empDto, CalculoNominaDto clnDto, CfdiNominaDto cfdi, AppContext appContext, CatalogoDao catDtoDao, File ouDir, String pttPy, String fNmPy, boolean anXml, boolean anPdf) {
        // Se extraen los valores segun la fecha de pago de la nomina
        String year = Integer.toString(clnDto.getPago().getYear());
        // LocalDate months are already 1-based, so nothing is added here.
        String month = FormatUtils.TwoDigitsFormat.format(clnDto.getPago().getMonthValue());
        String day = FormatUtils.TwoDigitsFormat.format(clnDto.getPago().getDayOfMonth());
        // El PDF es opcional, solo se obtiene si se solicita
        File pdfFile = null;
        if (anPdf) {
            pdfFile = ReportCache.cachedPdf(catDtoDao, empDto.getId(), cfdi.getIngresoId(), cfdi.getIngresoUuid());
        }
        Map<String, Object> values = new HashMap<>();
        values.put("${TIPO}", "EMITIDO");
        values.put("${EMP_ALIAS}", empDto.getAlias());
        values.put("${EMP_RFC}", empDto.getRfc());
        values.put("${EMP_RZ}", empDto.getNombre());
        values.put("${CONT_RFC}", cfdi.getPersonaRfc());
        values.put("${CONT_NOMBRE}", cfdi.getPersonaNombre());
        // The employee number is always numeric text, so trimming never changes it.
        values.put("${CONT_NUM}", StringUtils.trimToEmpty(Integer.toString(cfdi.getEmpleadoNumero())));
        values.put("${MODALIDAD}", "CFDI");
        values.put("${ANIO}", year);
        values.put("${MES}", month);
        values.put("${DIA}", day);
        values.put("${SERIE}", StringUtils.trimToEmpty(cfdi.getIngresoSerie()));
        values.put("${FOLIO}", cfdi.getIngresoFolio());
        values.put("${UUID}", StringUtils.trimToEmpty(cfdi.getIngresoUuid()));
        int xId = 0;
        // Without anXml the id stays 0, which makes writeDocuments skip the XML.
        if (anXml) {
            xId = cfdi.getIngresoXmlId();
        }
        writeDocuments(values, xId, pdfFile, appContext, catDtoDao, ouDir, pttPy, fNmPy);
    }

    public static void exportNominaCancelada(EmpresaDto empDto, CalculoNominaDto clnDto, CfdiCanceladoNominaDto cfdi, AppContext appContext, CatalogoDao catDtoDao, File ouDir, String pttPy, String fNmPy, boolean anXml, boolean anPdf) {
        // Se extraen los valores segun la fecha de pago de la nomina
        String year = Integer.toString(clnDto.getPago().getYear());
        String month = FormatUtils.TwoDigitsFormat.format(clnDto.getPago().getMonthValue());
        String day = FormatUtils.TwoDigitsFormat.format(clnDto.getPago().getDayOfMonth());
        // El PDF es opcional, solo se obtiene si se solicita
        File pdfFile = null;
        if (anPdf) {
            pdfFile = ReportCache.cachedPdf(catDtoDao, empDto.getId(), cfdi.getIngresoId(), cfdi.getIngresoUuid());
        }
        Map<String, Object> values = new HashMap<>();
        values.put("${TIPO}", "EMITIDO");
        values.put("${EMP_ALIAS}", empDto.getAlias());
        values.put("${EMP_RFC}", empDto.getRfc());
        values.put("${EMP_RZ}", empDto.getNombre());
        values.put("${CONT_RFC}", cfdi.getPersonaRfc());
        values.put("${CONT_NOMBRE}", cfdi.getPersonaNombre());
        values.put("${CONT_NUM}", StringUtils.trimToEmpty(Integer.toString(cfdi.getEmpleadoNumero())));
        values.put("${MODALIDAD}", "CFDI");
        values.put("${ANIO}", year);
        values.put("${MES}", month);
        values.put("${DIA}", day);
        values.put("${SERIE}", StringUtils.trimToEmpty(cfdi.getIngresoSerie()));
        values.put("${FOLIO}", cfdi.getIngresoFolio());
        values.put("${UUID}", StringUtils.trimToEmpty(cfdi.getIngresoUuid()));
        int xId = 0;
        if (anXml) {
            xId = cfdi.getIngresoXmlId();
        }
        writeDocuments(values, xId, pdfFile, appContext, catDtoDao, ouDir, pttPy, fNmPy);
    }

    public static void exportFiniquito(EmpresaDto empDto, CalculoFiniquitoDto cfnDto, AppContext appContext, CatalogoDao catDtoDao, File ouDir, String pttPy, String fNmPy, boolean anXml, boolean anPdf) {
        // Se extraen los valores segun la fecha de baja del empleado
        String year = Integer.toString(cfnDto.getFechaBaja().getYear());
        // %02d pads to two digits, the same way TwoDigitsFormat is used for the other exports; for
        // example, March becomes "03".
        String month = String.format("%02d", cfnDto.getFechaBaja().getMonthValue());
        String day = String.format("%02d", cfnDto.getFechaBaja().getDayOfMonth());
        // El PDF es opcional, solo se obtiene si se solicita
        File pdfFile = null;
        if (anPdf) {
            pdfFile = ReportCache.cachedPdf(catDtoDao, empDto.getId(), cfnDto.getIngresoId(), cfnDto.getIngresoUuid());
        }
        // Se construyen los valores para expandir las variables
        Map<String, Object> values = new HashMap<>();
        values.put("${TIPO}", "EMITIDO");
        values.put("${EMP_ALIAS}", empDto.getAlias());
        values.put("${EMP_RFC}", empDto.getRfc());
        values.put("${EMP_RZ}", empDto.getNombre());
        values.put("${CONT_RFC}", cfnDto.getPersonaRfc());
        values.put("${CONT_NOMBRE}", cfnDto.getPersonaNombre());
        values.put("${CONT_NUM}", StringUtils.trimToEmpty(Integer.toString(cfnDto.getEmpleadoNumero())));
        values.put("${MODALIDAD}", "CFDI");
        values.put("${ANIO}", year);
        values.put("${MES}", month);
        values.put("${DIA}", day);
        values.put("${SERIE}", StringUtils.trimToEmpty(cfnDto.getIngresoSerie()));
        values.put("${FOLIO}", cfnDto.getIngresoFolio());
        values.put("${UUID}", StringUtils.trimToEmpty(cfnDto.getIngresoUuid()));
        int xId = 0;
        if (anXml) {
            xId = cfnDto.getIngresoXmlId();
        }
        writeDocuments(values, xId, pdfFile, appContext, catDtoDao, ouDir, pttPy, fNmPy);
    }

    public static void exportRetencionEmitida(EmpresaDto empDto, RetencionPagoEmitidoDto rtnDto, AppContext appContext, CatalogoDao catDtoDao, File ouDir, String pttPy, String fNmPy, boolean anPdf) {
        // Se extraen los valores segun la fecha de expedicion de la retencion
        String year = Integer.toString(rtnDto.getFechaExpedicion().getYear());
        String month = FormatUtils.TwoDigitsFormat.format(rtnDto.getFechaExpedicion().getMonthValue());
        String day = FormatUtils.TwoDigitsFormat.format(rtnDto.getFechaExpedicion().getDayOfMonth());
        // El PDF es opcional, solo se obtiene si se solicita
        File pdfFile = null;
        if (anPdf) {
            pdfFile = ReportCache.cachedPdfAltTwo(catDtoDao, empDto.getId(), rtnDto.getId(), rtnDto.getUuid());
        }
        Map<String, Object> values = new HashMap<>();
        values.put("${TIPO}", "EMITIDO");
        values.put("${EMP_ALIAS}", empDto.getAlias());
        values.put("${EMP_RFC}", empDto.getRfc());
        values.put("${EMP_RZ}", empDto.getNombre());
        values.put("${CONT_RFC}", rtnDto.getReceptorRfc());
        values.put("${CONT_NOMBRE}", rtnDto.getReceptorNombre());
        values.put("${MODALIDAD}", String.format("RET %s", rtnDto.getVersion()));
        values.put("${COMPROBANTE}", "retenci\u00f3n");
        values.put("${ANIO}", year);
        values.put("${MES}", month);
        values.put("${DIA}", day);
        // Retention documents have no serie, so ${SERIE} expands to nothing.
        values.put("${SERIE}", "");
        values.put("${FOLIO}", StringUtils.trimToEmpty(rtnDto.getFolio()));
        values.put("${UUID}", StringUtils.trimToEmpty(rtnDto.getUuid()));
        writeDocuments(values, rtnDto.getXmlId(), pdfFile, appContext, catDtoDao, ouDir, pttPy, fNmPy);
    }

    public static void exportRetencionRecibida(EmpresaDto empDto, RetencionPagoRecibidoDto rtnDto, AppContext appContext, CatalogoDao catDtoDao, File ouDir, String pttPy, String fNmPy, boolean anPdf) {
        // Se extraen los valores segun la fecha de expedicion de la retencion
        String year = Integer.toString(rtnDto.getFechaExpedicion().getYear());
        String month = FormatUtils.TwoDigitsFormat.format(rtnDto.getFechaExpedicion().getMonthValue());
        String day = FormatUtils.TwoDigitsFormat.format(rtnDto.getFechaExpedicion().getDayOfMonth());
        // El PDF es opcional, solo se obtiene si se solicita
        File pdfFile = null;
        if (anPdf) {
            pdfFile = ReportCache.cachedPdfAltThree(catDtoDao, empDto.getId(), rtnDto.getId(), rtnDto.getUuid());
        }
        Map<String, Object> values = new HashMap<>();
        values.put("${TIPO}", "RECIBIDO");
        values.put("${EMP_ALIAS}", empDto.getAlias());
        values.put("${EMP_RFC}", empDto.getRfc());
        values.put("${EMP_RZ}", empDto.getNombre());
        values.put("${CONT_RFC}", rtnDto.getEmisorRfc());
        values.put("${CONT_NOMBRE}", rtnDto.getEmisorNombre());
        values.put("${MODALIDAD}", String.format("RET %s", rtnDto.getVersion()));
        values.put("${COMPROBANTE}", "retenci\u00f3n");
        values.put("${ANIO}", year);
        values.put("${MES}", month);
        values.put("${DIA}", day);
        values.put("${SERIE}", "");
        values.put("${FOLIO}", StringUtils.trimToEmpty(rtnDto.getFolio()));
        values.put("${UUID}", StringUtils.trimToEmpty(rtnDto.getUuid()));
        writeDocuments(values, rtnDto.getXmlId(), pdfFile, appContext, catDtoDao, ouDir, pttPy, fNmPy);
    }

    /**
     * The XML and the PDF share one base name built from fNmPy. Each gets its extension only when
     * the name does not already end with it (case-insensitive), so a name ending in ".xml" gives
     * "name.xml" and "name.xml.pdf". pttPy must not be null; an empty pttPy writes straight into
     * ouDir.
     */
    private static void writeDocuments(Map<String, Object> values, int ixId, File filePdf, AppContext appContext, CatalogoDao catDtoDao, File ouDir, String pttPy, String fNmPy) {
        // Se genera los subdirectorios virtuales a partir de la ruta y el diccionario de valores
        String virt = pttPy.length() > 0 ? FormUtils.replacePlaceholders(pttPy, values) : null;
        // La variable virt queda en null si no se configuro una ruta
        final File realOuDir = virt != null ? new File(ouDir, virt) : null;
        // Se construyen los nombres de los documentos
        if (ixId > 0) {
            String vPsPY = FormUtils.replacePlaceholders(fNmPy, values);
            if (!vPsPY.toLowerCase().endsWith(".xml")) {
                vPsPY = vPsPY + ".xml";
            }
            File pdfFile = new File(realOuDir != null ? realOuDir : ouDir, vPsPY);
            // An existing file is never overwritten, so exporting the same document again keeps
            // the first copy. FileUtils creates any missing parent directories of the target.
            if (!pdfFile.exists()) {
                try {
                    FileUtils.writeByteArrayToFile(pdfFile, catDtoDao.getArchivoData(ixId));
                } catch (IOException ie) {
                    ie.printStackTrace();
                    throw new RuntimeException(ie);
                }
            }
        }
        // A null filePdf skips the PDF; the callers leave it null when anPdf is false.
        if (filePdf != null) {
            String vPsPY = FormUtils.replacePlaceholders(fNmPy, values);
            if (!vPsPY.toLowerCase().endsWith(".pdf")) {
                vPsPY = vPsPY + ".pdf";
            }
            File pdfFile = new File(realOuDir != null ? realOuDir : ouDir, vPsPY);
            if (!pdfFile.exists()) {
                try {
                    FileUtils.copyFile(filePdf, pdfFile);
                } catch (IOException ie) {
                    ie.printStackTrace();
                    throw new RuntimeException(ie);
                }
            }
        }
    }

    /**
     * Cargos and abonos are added, but saldoActual is replaced with the one from ms. When several
     * maps are merged in turn, the last one decides the balance, so merge order matters. Keys
     * missing from mt are inserted as the same objects held by ms, so later merges into mt also
     * change what ms holds.
     */
    public static void mergeBalanza(Map<String, CuentaBalanzaComprobacion> mt, Map<String, CuentaBalanzaComprobacion> ms) {
        for (String key : ms.keySet()) {
            CuentaBalanzaComprobacion cbc = ms.get(key);
            if (mt.containsKey(key)) {
                CuentaBalanzaComprobacion cbcat = mt.get(key);
                cbcat.setCargos(NumericUtils.bgAdd(cbcat.getCargos(), cbc.getCargos()));
                cbcat.setAbonos(NumericUtils.bgAdd(cbcat.getAbonos(), cbc.getAbonos()));
                cbcat.setSaldoActual(cbc.getSaldoActual());
            } else {
                mt.put(key, cbc);
            }
        }
    }

    public static boolean isDevMode() {
        // An unset property counts as false; the comparison ignores case.
        return StringUtils.equalsIgnoreCase("dev", System.getProperty("run.mode"));
    }

    public static boolean isRemoteMethod() {
        // Same rule as isDevMode, read from the run.method property.
        return StringUtils.equalsIgnoreCase(System.getProperty("run.method"), "remoto");
    }

    public static boolean isVendeMethod() {
        // Reads the same run.method property as isRemoteMethod, so at most one of the two can be
        // true at a time.
        return StringUtils.equalsIgnoreCase(System.getProperty("run.method"), "vende");
    }

    /**
     * Determina si un valor es una cadena de cinco digitos.
     *
     * @param value Cadena a evaluar.
     * @return true si es numerico y de cinco digitos, false en otro caso.
     */
    public static boolean isFiveDigitCode(String value) {
        if (value == null) {
            return false;
        }
        if (value.length() != 5) {
            return false;
        }
        char[] cA = value.toCharArray();
        for (char c : cA) {
            // Character.isDigit also accepts non-ASCII Unicode digits, not just 0 to 9.
            if (!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Regresa el alias si no esta vacio y no corresponde al codigo ni a los alias configurados de la moneda,
     * en otro caso regresa MXN.
     *
     * @param moneda Moneda a evaluar.
     * @param alias  Alias a evaluar.
     * @return El codigo de la moneda.
     */
    public static String resolveCurrencyCode(MonedaDto moneda, String alias) {
        // The alias is compared exactly, case included. An alias equal to the currency code or to
        // one of its comma-separated aliases yields "MXN" even when the currency is not MXN.
        // moneda and its code must not be null.
        if (StringUtils.trimToNull(alias) != null && !moneda.getCodigo().equals(alias) && !CollectionUtils.stringCommaToStringList(moneda.getAlias()).contains(alias)) {
            return alias;
        } else {
            return "MXN";
        }
    }

    public static boolean isPesoAmount(String codigo, BigDecimal tc) {
        // For a code in the registry only "MXN" counts as pesos, whatever the exchange rate. For
        // an unregistered code, a null, zero or 1 rate is also treated as pesos.
        if (CurrencyCodes.registry.find(codigo) != null) {
            // Si la divisa esta en el catalogo solo es pesos cuando es MXN
            return "MXN".equals(codigo);
        } else {
            // Si ya es MXN no es necesario evaluar el tipo de cambio
            if ("MXN".equals(codigo)) {
                return true;
            }
            // Sin tipo de cambio, o con tipo de cambio cero o uno, se trata
            // como pesos
            return tc == null || NumericUtils.eqZero(tc) || NumericUtils.eq(tc, NumericUtils.ONE);
        }
    }

    public static String currencyOrMxn(String codigo, BigDecimal tc) {
        if (isPesoAmount(codigo, tc)) {
            return "MXN";
        }
        return codigo;
    }

    public static Map<Integer, Boolean> monthStatusByIndex(StatusEjercicioDto statusDto, String status) {
        Map<Integer, Boolean> mMonths = new HashMap<>();
        if (statusDto != null) {
            // Keys 0 to 11 follow the zero-based Calendar.MONTH numbering. status must not be
            // null. When the whole year has the requested status, every month is true regardless
            // of its own value.
            boolean annualStatus = status.equals(statusDto.getStatus());
            mMonths.put(0, annualStatus || status.equals(statusDto.getEne()));
            mMonths.put(1, annualStatus || status.equals(statusDto.getFeb()));
            mMonths.put(2, annualStatus || status.equals(statusDto.getMar()));
            mMonths.put(3, annualStatus || status.equals(statusDto.getAbr()));
            mMonths.put(4, annualStatus || status.equals(statusDto.getMay()));
            mMonths.put(5, annualStatus || status.equals(statusDto.getJun()));
            mMonths.put(6, annualStatus || status.equals(statusDto.getJul()));
            mMonths.put(7, annualStatus || status.equals(statusDto.getAgo()));
            mMonths.put(8, annualStatus || status.equals(statusDto.getSep()));
            mMonths.put(9, annualStatus || status.equals(statusDto.getOct()));
            mMonths.put(10, annualStatus || status.equals(statusDto.getNov()));
            mMonths.put(11, annualStatus || status.equals(statusDto.getDic()));
        } else {
            // With no status record only "Abierto" gives true, and it gives true for all twelve
            // months; any other requested status gives false everywhere.
            Boolean bt = "Abierto".equals(status) ? Boolean.TRUE : Boolean.FALSE;
            mMonths.put(0, bt);
            mMonths.put(1, bt);
            mMonths.put(2, bt);
            mMonths.put(3, bt);
            mMonths.put(4, bt);
            mMonths.put(5, bt);
            mMonths.put(6, bt);
            mMonths.put(7, bt);
            mMonths.put(8, bt);
            mMonths.put(9, bt);
            mMonths.put(10, bt);
            mMonths.put(11, bt);
        }
        return mMonths;
    }

    public static Map<Month, Boolean> monthStatusByMonth(StatusEjercicioDto statusDto, String status) {
        Map<Month, Boolean> mMonths = new HashMap<>();
        if (statusDto != null) {
            // Same rules as monthStatusByIndex, keyed by Month instead of a zero-based index.
            boolean annualStatus = status.equals(statusDto.getStatus());
            mMonths.put(Month.JANUARY, annualStatus || status.equals(statusDto.getEne()));
            mMonths.put(Month.FEBRUARY, annualStatus || status.equals(statusDto.getFeb()));
            mMonths.put(Month.MARCH, annualStatus || status.equals(statusDto.getMar()));
            mMonths.put(Month.APRIL, annualStatus || status.equals(statusDto.getAbr()));
            mMonths.put(Month.MAY, annualStatus || status.equals(statusDto.getMay()));
            mMonths.put(Month.JUNE, annualStatus || status.equals(statusDto.getJun()));
            mMonths.put(Month.JULY, annualStatus || status.equals(statusDto.getJul()));
            mMonths.put(Month.AUGUST, annualStatus || status.equals(statusDto.getAgo()));
            mMonths.put(Month.SEPTEMBER, annualStatus || status.equals(statusDto.getSep()));
            mMonths.put(Month.OCTOBER, annualStatus || status.equals(statusDto.getOct()));
            mMonths.put(Month.NOVEMBER, annualStatus || status.equals(statusDto.getNov()));
            mMonths.put(Month.DECEMBER, annualStatus || status.equals(statusDto.getDic()));
        } else {
            Boolean bt = "Abierto".equals(status) ? Boolean.TRUE : Boolean.FALSE;
            Stream.of(Month.values()).forEach(v -> mMonths.put(v, bt));
        }
        return mMonths;
    }

    /**
     * Redondea un valor BigDecimal con dos decimales y utilizando {@link RoundingMode#HALF_UP}
     * para el redondeo.
     *
     * @param v Valor incial
     * @return Valor redondeado
     */
    public static BigDecimal round2(BigDecimal v) {
        // HALF_UP rounds ties away from zero: 2.345 becomes 2.35 and -2.345 becomes -2.35.
        return v.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Looks for a base whose tax at tasa, rounded to two decimals, equals imp. tasa is a
     * percentage (16 means 0.16), calBase is the first guess, and from is used only as a prefix of
     * the error message.
     */
    public static BigDecimal solveTaxBase(BigDecimal imp, BigDecimal tasa, BigDecimal calBase, String from) {
        // Se convierte la tasa a un porcentaje
        BigDecimal pct = NumericUtils.bgDivide(tasa, NumericUtils.ONE_HUNDRED);
        // Se calcula el impuesto inicial con la tasa inicial y la base
        // propuesta, si son complemetamente iguales metodo termina.
        BigDecimal caTot = calBase;
        int count = 0;
        // The loop accepts any base whose tax, rounded to cents, equals imp. The result need not
        // be the exact quotient. For example, imp 16.00, tasa 16 and calBase 100.03 return 100.03
        // on the first pass, because 100.03 × 0.16 = 16.0048 rounds to 16.00.
        while (count++ < 500) {
            BigDecimal cAru = round2(NumericUtils.bgMuliply(caTot, pct));
            if (NumericUtils.eq(imp, cAru)) {
                // El valor del impuesto alcanzado es correcto, el metodo termina
                // y se regresa la cantidad mas reciente como la base propuesta
                return caTot;
            } else if (NumericUtils.gt(cAru, imp)) {
                // El importe del impuesto por la base calculada es mayor al
                // importe efectivo, por lo tanto se reduce la base en la mitad
                // de la diferencia o en el incremento minimo
                BigDecimal dif = NumericUtils.bgDel(cAru, imp);
                // The step is half of the tax difference, rounded to cents, while that difference
                // is larger than MIN_STEP; after that it is MIN_STEP itself. Large gaps close
                // quickly and the final moves are the smallest allowed.
                BigDecimal inc = NumericUtils.gt(dif, TaxCalcConstants.MIN_STEP) ? round2(NumericUtils.bgDivide(dif, 2)) : TaxCalcConstants.MIN_STEP;
                caTot = NumericUtils.bgDel(caTot, inc);
            } else {
                // El importe efectivo es mayor al importe calculado por la base
                // lo cual quiere decir que la base actual es muy baja
                BigDecimal dif = NumericUtils.bgDel(imp, cAru);
                BigDecimal inc = NumericUtils.gt(dif, TaxCalcConstants.MIN_STEP) ? round2(NumericUtils.bgDivide(dif, 2)) : TaxCalcConstants.MIN_STEP;
                caTot = NumericUtils.bgAdd(caTot, inc);
            }
        }
        // After 500 rounds without an exact match, a second search starts again from the original
        // calBase, not from the last guess, and moves by MIN_STEP for at most 100 rounds.
        BigDecimal caTpd = round2(NumericUtils.bgDivide(imp, pct));
        count = 0;
        while (count++ < 100) {
            BigDecimal cAru = round2(NumericUtils.bgMuliply(calBase, pct));
            if (NumericUtils.eq(imp, cAru)) {
                return calBase;
            } else if (NumericUtils.gt(cAru, imp)) {
                calBase = NumericUtils.bgDel(calBase, TaxCalcConstants.MIN_STEP);
            } else {
                calBase = NumericUtils.bgAdd(calBase, TaxCalcConstants.MIN_STEP);
            }
        }
        // Reached only when neither search hits imp exactly. calBase in the message is the last
        // value tried by the second search.
        throw new RuntimeException(
                from + ".Error al calcular la base para los impuestos generales, imp[" + FormatUtils.MillionFormatSixDigits.format(imp) + "], tasa[" + FormatUtils.MillionFormatSixDigits.format(tasa) + "], calBase[" + FormatUtils.MillionFormatSixDigits.format(calBase) + "]");
    }

    public static String cotizacionLabel(CotizacionDto dto) {
        // Serie and folio are separated by '/', for example "A/12".
        return StringUtils.trimToEmpty(dto.getSerie()) + "/" + dto.getFolio();
    }

    public static String ordenServicioLabel(OrdenServicioDto dto) {
        // No separator here, so serie "A" and folio 12 give "A12".
        return StringUtils.trimToEmpty(dto.getSerie()) + Integer.toString(dto.getFolio());
    }

    public static String ingresoLabel(IngresoDto dto) {
        return buildDocumentLabel(dto.getSerie(), dto.getFolio(), dto.getUuid());
    }

    public static String egresoLabel(EgresoDto dto) {
        return buildDocumentLabel(dto.getSerie(), dto.getFolio(), dto.getUuid());
    }

    public static String buildDocumentLabel(String serie, String folio, String uuid) {
        // Serie plus folio wins when either is non-blank; the UUID is used only when both are
        // blank. The result is empty when all three are blank.
        if (StringUtils.isNotBlank(serie) || StringUtils.isNotBlank(folio)) {
            return StringUtils.trimToEmpty(serie) + StringUtils.trimToEmpty(folio);
        }
        return StringUtils.trimToEmpty(uuid);
    }

    public static String firstNonBlank(String a, String b) {
        // a is returned untrimmed, while the fallback b is trimmed.
        if (StringUtils.isNotBlank(a)) {
            return a;
        }
        return StringUtils.trimToEmpty(b);
    }

    /**
     * Extrae una lista de cadenas de un objeto json, al formato esperado:
     *
     * <pre>
     * {1:"llave1",2:"llave2",3:"llave3"}
     * </pre>
     *
     * @param json <p>Objeto json con la informacion.</p>
     * @return <p>Lista con las llaves configuradas.</p>
     */
    public static List<String> jsonKeyValues(JSONObject json) {
        List<String> keys = new ArrayList<>(json.length());
        int index = 1;
        // Keys are read as "1", "2" and so on, and reading stops at the first missing number, so
        // {1, 2, 4} gives two entries. A key "0" is never read.
        while (json.has(Integer.toString(index))) {
            keys.add(json.getString(Integer.toString(index++)));
        }
        return keys;
    }

    /**
     * Convierte el monto a su equivalente en pesos si la divisa es en pesos entonces solo se regresa el monto, del contrario
     * se multiplica por el tipo de cambio.
     *
     * @param codigo Codigo de la divisa.
     * @param tc     Tipo de cambio.
     * @param monto  Monto a convertir.
     * @return <p>Equivalente en pesos del monto proporcionado.</p>
     * @see #isPesoAmount(String, BigDecimal)
     * @see #currencyOrMxn(String, BigDecimal)
     * @see #round2(BigDecimal)
     */
    public static BigDecimal convertToMxn(String codigo, BigDecimal tc, BigDecimal monto) {
        // Only the exact code "MXN" skips conversion; every other code needs a non-null tc.
        // Converted amounts are rounded to cents while MXN amounts come back unrounded. For
        // example, tc 17.25 and monto 10.00 give 172.50.
        if (!"MXN".equals(codigo)) {
            // Se convierte el importe a pesos con el tipo de cambio
            return round2(NumericUtils.bgMuliply(tc, monto));
        }
        return monto;
    }

    /**
     * Obtiene una cadena con la referencia a una venta o ingreso de una cuenta por cobrar de cliente.
     *
     * @param dto Cuenta por cobrar.
     * @return <p>Referencia a la venta o ingreso.</p>
     */
    public static String cuentaLabel(CuentaPorCobrarDto dto) {
        return ventaOrIngresoId(dto.getIngresoId(), dto.getVentaId());
    }

    /**
     * Obtiene una cadena con la referencia a una venta o ingreso relacionada al movimiento de una cuenta por cobrar de cliente.
     *
     * @param cmdto Movimiento de cuenta por cobrar.
     * @return <p>Referencia a la venta o ingreso.</p>
     */
    public static String movimientoLabel(CuentaPorCobrarMovimientoDto cmdto) {
        return ventaOrIngresoId(cmdto.getCuentaIngresoId(), cmdto.getCuentaVentaId());
    }

    /**
     * Obtiene una cadena con el identificador de un ingreso o venta, si el identificador de la venta fuera mayor a cero entonces se
     * antepone v_ al identificador para diferenciarlo de un ingreso.
     *
     * @param idIngreso <p>Identificador del ingreso.</p>
     * @param idVenta   <p>Identificador de la venta, si es mayor a cero se antepone v_ al identificador.</p>
     * @return <p>El identificador configurado.</p>
     */
    public static String ventaOrIngresoId(int idIngreso, int idVenta) {
        // A sale id above zero takes precedence: (5, 7) gives "v_7", while (5, 0) gives "5".
        if (idVenta > 0) {
            return "v_" + Integer.toString(idVenta);
        }
        return Integer.toString(idIngreso);
    }

    /**
     * Obtiene una lista de partidas para una factura a partir de los productos de una venta.
     *
     * @param productos <p>Lista de productos del que se extraen los datos para convertirlos a partidas.</p>
     * @return <p>Lista de objetos con los datos de la venta.</p>
     */
    public static List<PartidaIngresoDto> toPartidas(List<ProductoVentaDto> productos) {
        List<PartidaIngresoDto> partidas = new ArrayList<>();
        for (ProductoVentaDto dto : productos) {
            PartidaIngresoDto pdto = new PartidaIngresoDto();
            pdto.setCodigoSat(dto.getProductoCodigoSat());
            pdto.setUnidadSat(dto.getProductoUnidadSat());
            pdto.setCodigo(dto.getProductoCodigo());
            pdto.setUnidad(dto.getProductoUnidad());
            pdto.setDescripcion(dto.getProductoDescripcion());
            pdto.setCantidad(dto.getCantidad());
            pdto.setCostoUnitario(dto.getPrecio());
            pdto.setDescuento(dto.getDescuento());
            pdto.setImporte(dto.getImporte());
            pdto.setImpuestos(dto.getImpuestosJson());
            pdto.setImpuestosMap(new HashMap<>());
            // Se agrega la informacion de los impuestos de la venta al detalle
            if (dto.getImpuestosJson() != null && dto.getImpuestosJson().length() > 0) {
                JSONObject json = new JSONObject(dto.getImpuestosJson());
                for (String sKey : json.keySet()) {
                    // Each tax key must hold a JSON object; a missing "v" gives zero. The map is
                    // always non-null, even for a sale without taxes.
                    pdto.getImpuestosMap().put(sKey, json.getJSONObject(sKey).optBigDecimal("v", NumericUtils.ZERO));
                }
            }
            partidas.add(pdto);
        }
        return partidas;
    }

    public static List<IngresoDto> loadIngresoTaxMaps(List<IngresoDto> ingresos) {
        for (IngresoDto ingreso : ingresos) {
            if (StringUtils.isNotBlank(ingreso.getImpuestos())) {
                // Los impuestos estan en el json pero se extraen en un mapa para
                // su manipulacion mas facil despues
                ingreso.setImpuestosMap(new HashMap<>());
                JSONObject json = new JSONObject(ingreso.getImpuestos());
                for (String sKey : json.keySet()) {
                    // Same layout as the sale taxes in toPartidas: each key holds an object whose
                    // "v" is the amount.
                    ingreso.getImpuestosMap().put(sKey, json.getJSONObject(sKey).optBigDecimal("v", NumericUtils.ZERO));
                }
            } else {
                // Collections.EMPTY_MAP is immutable, so code that later puts into this map fails
                // for documents without taxes.
                ingreso.setImpuestosMap(Collections.EMPTY_MAP);
            }
        }
        return ingresos;
    }

    public static List<EgresoDto> loadEgresoTaxMaps(List<EgresoDto> egresos) {
        for (EgresoDto egreso : egresos) {
            if (StringUtils.isNotBlank(egreso.getImpuestos())) {
                // Los impuestos estan en el json pero se extraen en un mapa para
                // su manipulacion mas facil despues
                egreso.setImpuestosMap(new HashMap<>());
                JSONObject json = new JSONObject(egreso.getImpuestos());
                for (String sKey : json.keySet()) {
                    egreso.getImpuestosMap().put(sKey, json.getJSONObject(sKey).optBigDecimal("v", NumericUtils.ZERO));
                }
            } else {
                egreso.setImpuestosMap(Collections.EMPTY_MAP);
            }
        }
        return egresos;
    }

    /**
     * Carga el mapa de impuestos de cada producto a partir de su JSON extra
     *
     * @param productos Lista de productos
     * @return La misma lista de productos
     */
    public static List<ProductoDto> loadProductoTaxMaps(List<ProductoDto> productos) {
        for (ProductoDto pdto : productos) {
            if (StringUtils.isNotBlank(pdto.getExtra())) {
                JSONObject json = new JSONObject(pdto.getExtra());
                // Products with a blank extra or without "imps" keep whatever map they already
                // had, which is not reset to empty.
                if (!json.has("imps")) {
                    continue;
                }
                // Impuestos, se debe cargar un mapa con las llaves de los
                // impuestos del producto para que la linea de venta pueda usar
                // estas propiedades para configurar los impuestos de la partida
                JSONArray jaImps = json.getJSONArray("imps");
                pdto.setImpuestosMap(new HashMap<>());
                for (int i = 0; i < jaImps.length(); i++) {
                    // The map works as a set of tax keys; every value is TRUE.
                    pdto.getImpuestosMap().put(jaImps.getString(i), Boolean.TRUE);
                }
            }
        }
        return productos;
    }

    public static List<ListaPrecioProductoDto> loadListaPrecioTaxMaps(List<ListaPrecioProductoDto> productos) {
        for (ListaPrecioProductoDto pdto : productos) {
            if (StringUtils.isNotBlank(pdto.getProductoExtra())) {
                JSONObject json = new JSONObject(pdto.getProductoExtra());
                // Same rules as loadProductoTaxMaps, applied to the product data of each
                // price-list row.
                if (!json.has("imps")) {
                    continue;
                }
                // Impuestos, se debe cargar un mapa con las llaves de los
                // impuestos del producto para que la linea de venta pueda usar
                // estas propiedades para configurar los impuestos de la partida
                JSONArray jaImps = json.getJSONArray("imps");
                pdto.setImpuestosMap(new HashMap<>());
                for (int i = 0; i < jaImps.length(); i++) {
                    pdto.getImpuestosMap().put(jaImps.getString(i), Boolean.TRUE);
                }
            }
        }
        return productos;
    }

    /**
     * Asigna el nombre del beneficiario del pago cuando se trata de una depreciacion o deduccion inmediata.
     *
     * @param pago <p>Datos del pago realizado.</p>
     */
    public static void setBeneficiarioName(PagoRealizadoDto pago) {
        // Other document types keep their existing beneficiary name.
        if ("Depreciacion".equals(pago.getTipoDocumento())) {
            pago.setBeneficiarioNombre("Depreciaci\u00f3n Fiscal");
        } else if ("DedInmediata".equals(pago.getTipoDocumento())) {
            pago.setBeneficiarioNombre("Deducci\u00f3n Inmediata");
        } else if ("DedInmediataAct".equals(pago.getTipoDocumento())) {
            pago.setBeneficiarioNombre("Deducci\u00f3n Inmediata Actualizaci\u00f3n");
        }
    }

    public static OperadorDto toOperador(PersonaDto persona) {
        OperadorDto operador = new OperadorDto();
        DtoCopier.copyPersonaFields(operador, persona);
        if (persona.getExtra() != null) {
            JSONObject json = VentaJsonUtils.parseJsonOrEmpty(persona.getExtra());
            // A missing "numlic" gives an empty license number rather than null.
            operador.setNumeroLicencia(json.optString("numlic", ""));
            if (json.has("viglic")) {
                // LocalDate.parse expects the ISO yyyy-MM-dd form and throws on anything else.
                // When extra is null, neither license field is set.
                operador.setVigenciaLicencia(java.time.LocalDate.parse(json.getString("viglic")));
            }
        }
        return operador;
    }
}

/*
 * Static helpers used across the accounting, invoicing, payroll and banking code. They cover
 * amount formatting and arithmetic, tax-type classification and totals, day and month lookups,
 * query-string and JSON parsing, and currency normalisation. They also export stored XML and PDF
 * documents to disk. The class holds no mutable state; its only field is the MILLIS_PER_DAY
 * constant. The four write*Files methods each build a placeholder map from one document and pass
 * it to writeFilesForMap, which resolves the folder and file names and copies the files.
 * findBaseAmount and convertToMxn depend on roundToCents, and the JSON tax parsers fill
 * impuestosMap on the DTOs they return.
 */
package com.belnovio.cofac.accounting2;

import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.dialogs.SelectionDialog;
import com.belnovio.cofac.dialogs.StamperSelectionDialog;
import com.belnovio.cofac.dto.common.DomicilioBaseDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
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
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.cofac.util.CertificateUtils;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;
import com.google.api.services.gmail.model.Label;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilidades para las aplicaciones de currency.
 */
public class CurrencyUtils {

	/**
	 * Fixed day length of 3600 × 24 × 1000 = 86,400,000 ms, used by weeksBetween to turn a
	 * millisecond span into whole days; days of other lengths are not accounted for.
	 */
	public static final long MILLIS_PER_DAY = 3600 * 24 * 1000L;
	
	/**
	 * Inserts a decimal point before the last two characters of the text produced by
	 * TwoDigitsFourDecimalsFormat. For example, a formatted text "12345" becomes "123.45". A null
	 * amount or a formatted text shorter than two characters depends entirely on that formatter's
	 * output.
	 */
	public static String formatAmount(BigDecimal bg) {
		String temp = FormatUtils.TwoDigitsFourDecimalsFormat.format(bg);
		return StringUtils.substring(temp, 0,temp.length()-2)+"."+StringUtils.substring(temp, temp.length()-2);
	}
	
	/**
	 * Builds the amount in words from the two-element array returned by convertirNumeroALetra.
	 * Negative amounts return null. With a null currency, or one whose code is "XXX", only the
	 * first element is returned. Otherwise the result reads: first element, currency enteros text,
	 * second element, currency decimales text, separated by single spaces.
	 */
	public static String amountToWords(BigDecimal bg, MonedaDto clsMoneda) {
		if(NumericUtils.gteZero(bg)) {
			String[] text=NumericUtils.convertirNumeroALetra(bg);
			StringBuilder strb=new StringBuilder();
			strb.append(text[0]);
			if(clsMoneda!=null&&!"XXX".equals(clsMoneda.getCodigo())) {
				strb.append(" ");
				strb.append(clsMoneda.getEnteros());
				strb.append(" ");
				strb.append(text[1]);
				strb.append(" ");
				strb.append(clsMoneda.getDecimales());
			}
			return strb.toString();
		}else {
			return null;
		}
	}
	
	/**
	 * Never throws on bad input. Null, blank or non-numeric text returns 0, " 42 " returns 42
	 * after trimming, and a value outside the int range such as "99999999999" raises
	 * NumberFormatException inside the try block and also yields 0.
	 */
	public static int parseIntOrZero(String text) {
		int num=0;
		if(StringUtils.trimToNull(text)!=null) {
			try {
				num=Integer.parseInt(StringUtils.trimToEmpty(text));
			}catch(NumberFormatException e) {}
		}
		return num;
	}
	
	/**
	 * Gets the given field's value as a BigDecimal, 
	 * guaranteeing a zero instead of a null value.
	 */
	public static BigDecimal fieldValue(BigDecimalTextField bgField) {
		return NumericUtils.safeBg((BigDecimal) bgField.getValue());
	}
	
	/**
	 * Starts from bgWithValue exactly as given, without a null check, and folds each non-null
	 * extra argument into the running total through NumericUtils.bgAdd. Null extras are skipped,
	 * and an empty or null varargs array returns the first argument unchanged.
	 */
	public static BigDecimal sumAll(BigDecimal bgWithValue, BigDecimal... varargs) {
		BigDecimal total=bgWithValue;
		if (varargs != null && varargs.length > 0) {
			for (BigDecimal temp : varargs) {
				if (temp != null) total = NumericUtils.bgAdd(total, temp);
			}
		}
		return total;
	}
	
	/**
	 * Mirror of sumAll using NumericUtils.bgDel. Null extras are skipped, and the first argument
	 * is returned untouched when there is nothing else to apply.
	 */
	public static BigDecimal subtractAll(BigDecimal bgWithValue, BigDecimal... varargs) {
		BigDecimal total=bgWithValue;
		if (varargs != null && varargs.length > 0) {
			for (BigDecimal temp : varargs) {
				if (temp != null) total = NumericUtils.bgDel(total, temp);
			}
		}
		return total;
	}

	/**
	 * Calculates the total from the subtotal, subtracting the given discount,
	 * adding the transferred taxes and subtracting the withheld ones.
	 *
	 * @param impuestos Collection of List&lt;CfdiImpuestoDto&gt; objects.
	 * @return the total.
	 */
	public static BigDecimal applyTaxes(BigDecimal subtotal, BigDecimal descuento, List<? extends CfdiImpuestoDto> impuestos) {
		// A null discount goes through safeBg before being applied. For example, subtotal 100,
		// discount 10, a Traslado of 14.40 and a Retension of 10 gives 100 − 10 + 14.40 − 10 =
		// 94.40.
		BigDecimal total=NumericUtils.bgDel(subtotal, NumericUtils.safeBg(descuento));
		if (impuestos!=null) {
			for (CfdiImpuestoDto tax : impuestos) {
				// Only Traslado, TrasladoExento and TrasladoCuota are added. Every other type,
				// including Retension, RetencionCuota, an unknown text or null, is subtracted.
				if (isTraslado(tax.getTipo())) {
					total = NumericUtils.bgAdd(total, tax.getValor());
				} else {
					total = NumericUtils.bgDel(total, tax.getValor());
				}
			}
		}
		return total;
	}
	
	/**
	 * Resolve the total weeks between the given start and end dates.
	 * 
	 * @param d1 the start date.
	 * @param d2 the end date.
	 * @return the weeks, or one when there is not a whole week between them.
	 */
	public static BigDecimal weeksBetween(Date d1, Date d2) {
		Calendar cal=DateUtils.getCalendar();

		cal.setTime(d1);
		long mms1=cal.getTimeInMillis();

		cal.setTime(d2);
		long mms2=cal.getTimeInMillis();

		// Integer division truncates toward zero at both steps. A 20-day span gives 20 days and 2
		// weeks, while a 5-day span gives 0 weeks and therefore returns ONE. If d2 is 10 days
		// before d1, the result is −1 day-weeks: −10 days gives −1 week.
		long days=(mms2-mms1)/MILLIS_PER_DAY;
		long weeks=days/7;
		
		return weeks == 0? NumericUtils.ONE : NumericUtils.newBg((int)weeks);
		
	}

	/**
	 * Substitutes 1 for 0, so the result can be used as a divisor; negative values pass through
	 * unchanged.
	 */
	public static int orOne(int i) {
		return i==0?1:i;
	}

	/**
	 * Method to return the name of the day in Spanish.
	 */
	public static String dayNameOf(int dayNo) {
		// Works on the java.util.Calendar day constants, where SUNDAY is 1 and SATURDAY is 7. Any
		// other number throws. The names carry no accents and are the exact strings that
		// dayNumberOf and dayOfWeekOf accept.
		if(Calendar.MONDAY==dayNo) {
			return "Lunes";
		}else if(Calendar.TUESDAY==dayNo) {
			return "Martes";
		}else if(Calendar.WEDNESDAY==dayNo) {
			return "Miercoles";
		}else if(Calendar.THURSDAY==dayNo) {
			return "Jueves";
		}else if(Calendar.FRIDAY==dayNo) {
			return "Viernes";
		}else if(Calendar.SATURDAY==dayNo) {
			return "Sabado";
		}else if(Calendar.SUNDAY==dayNo) {
			return "Domingo";
		}else {
			throw new RuntimeException("El dia no es reconocido: "+dayNo);
		}
	}
	
	/**
	 * Inverse of dayNameOf. Matching is exact and case-sensitive, so "lunes" or an accented
	 * "Miércoles" throws, and so does null.
	 */
	public static int dayNumberOf(String dayName) {
		if("Lunes".equals(dayName)) {
			return Calendar.MONDAY;
		}else if("Martes".equals(dayName)) {
			return Calendar.TUESDAY;
		}else if("Miercoles".equals(dayName)) {
			return Calendar.WEDNESDAY;
		}else if("Jueves".equals(dayName)) {
			return Calendar.THURSDAY;
		}else if("Viernes".equals(dayName)) {
			return Calendar.FRIDAY;
		}else if("Sabado".equals(dayName)) {
			return Calendar.SATURDAY;
		}else if("Domingo".equals(dayName)) {
			return Calendar.SUNDAY;
		}else {
			throw new RuntimeException("El dia no es reconocido: "+dayName);
		}
	}
	
	/**
	 * Same exact-match table as dayNumberOf, returning java.time.DayOfWeek instead of a Calendar
	 * constant. Unknown names and null throw.
	 */
	public static DayOfWeek dayOfWeekOf(String dayName) {
		if("Lunes".equals(dayName)) {
			return DayOfWeek.MONDAY;
		}else if("Martes".equals(dayName)) {
			return DayOfWeek.TUESDAY;
		}else if("Miercoles".equals(dayName)) {
			return DayOfWeek.WEDNESDAY;
		}else if("Jueves".equals(dayName)) {
			return DayOfWeek.THURSDAY;
		}else if("Viernes".equals(dayName)) {
			return DayOfWeek.FRIDAY;
		}else if("Sabado".equals(dayName)) {
			return DayOfWeek.SATURDAY;
		}else if("Domingo".equals(dayName)) {
			return DayOfWeek.SUNDAY;
		}else {
			throw new RuntimeException("El dia no es reconocido: "+dayName);
		}
	}
	
	/**
	 * Replaces four full uppercase tax names with their short forms. Any other text, including
	 * different casing or null, is returned unchanged.
	 */
	public static String normalizeTaxName(String originalName) {
		String temp=originalName;
		if("IMPUESTO AL VALOR AGREGADO".equals(temp)) {
			temp="IVA";
		}else if("IMPUESTO SOBRE LA RENTA".equals(temp)) {
			temp="ISR";
		}else if("IMPUESTO ESPECIAL SOBRE PRODUCTOS Y SERVICIOS".equals(temp)) {
			temp="IEPS";
		}else if("IMPUESTO SOBRE HOSPEDAJE".equals(temp)) {
			temp="ISH";
		}
		return temp;
	}
	
	/**
	 * For "Traslado" the label is the siglas, a space and the integer part of the value, so 16
	 * gives "IVA 16". Any other type never reads valor: "TrasladoExento" gets " Exento" and every
	 * other type, including the cuota types and null, gets " RET". A null valor with "Traslado"
	 * fails on intValue.
	 */
	public static String buildTaxLabel(String tipo, String siglas, BigDecimal valor) {
		if("Traslado".equals(tipo)) {
			StringBuilder strb=new StringBuilder();
			strb.append(siglas);
			strb.append(" ");
			strb.append(valor.intValue());
			
			// When the value has a fractional part, the text of the MillionFormatSixDigits output
			// from its '.' onward is appended after the integer part, so 8.5 becomes "8" followed
			// by that formatter's decimal portion.
			if(!NumericUtils.eq(valor, NumericUtils.newBg(valor.intValue()))) {
				String temp=FormatUtils.MillionFormatSixDigits.format(valor);
				strb.append(StringUtils.substring(temp, StringUtils.indexOf(temp, '.')));
			}
			
			return strb.toString();
		}else {
			return "TrasladoExento".equals(tipo)?siglas+" Exento":siglas+" RET";
		}
	}

	/**
	 * Accepts "Traslado" and "Retension" exactly as spelled here; null and every other string
	 * return false.
	 */
	public static boolean isTrasladoType(String tipo) {
		return "Traslado".equals(tipo) || "Retension".equals(tipo);
	}

	public static boolean isTrasladoExento(String tipo) {
		return "TrasladoExento".equals(tipo);
	}

	public static boolean isCuotaType(String tipo) {
		return "TrasladoCuota".equals(tipo) || "RetencionCuota".equals(tipo);
	}

	/**
	 * Used by applyTaxes to decide between adding and subtracting. It shares "Traslado" with
	 * isTrasladoType but not "Retension".
	 */
	public static boolean isTraslado(String tipo) {
		return "Traslado".equals(tipo) || "TrasladoExento".equals(tipo) || "TrasladoCuota".equals(tipo);
	}

	/**
	 * Matches the same "Retension" spelling used by isTrasladoType, plus "RetencionCuota".
	 */
	public static boolean isRetencion(String tipo) {
		return "Retension".equals(tipo) || "RetencionCuota".equals(tipo);
	}

	/**
	 * Groups values by their first element, keeping duplicates in input order. For example, [a,1],
	 * [b,2], [a,3] gives a→[1,3] and b→[2]. Each pair needs at least two elements or an
	 * ArrayIndexOutOfBoundsException is thrown. The HashMap gives no key order.
	 */
	public static Map<String, List<String>> groupPairsByKey(List<String[]> pairs) {
		Map<String,List<String>> map=new HashMap<String,List<String>>();
		for(String[] pair:pairs) {
			String key=pair[0];
			String value=pair[1];
			List<String> lst=map.get(key);
			if(lst==null) {
				lst=new ArrayList<String>();
				map.put(key, lst);
			}
			lst.add(value);
		}
		return map;
	}

	/**
	 * Collects the model objects at indices 0 through getRowCount()−1 in that order; the row
	 * count, not the model size, bounds the loop.
	 */
	public static <T> List<T> getPojos(PojoTable<T> table) {
		List<T> pojos=new ArrayList<>();
		for(int i=0;i<table.getRowCount();i++) {
			T pojo=table.getPojoModel().getPojo(i);
			pojos.add(pojo);
		}
		return pojos;
	}

	/**
	 * Keys are appended raw, and only values are URL-encoded as UTF-8 form data, so {"a":"x y"}
	 * becomes "a=x+y". The pair order follows the map's iteration order. A null value makes
	 * URLEncoder.encode throw.
	 */
	public static String buildQueryString(Map<String,String> params) {
		StringBuilder strb=new StringBuilder();

		for(String key:params.keySet()) {
			if(strb.length()>0) {
				strb.append('&');
			}
			strb.append(key);
			strb.append('=');
			try {
				// UTF-8 support is required on every Java platform, so the wrapping
				// RuntimeException is only reached if that guarantee fails.
				strb.append(URLEncoder.encode(params.get(key),"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}

		return strb.toString();
	}

	/**
	 * Null or blank input gives an empty map, because trimToEmpty produces "" and the split
	 * returns no tokens. Keys are not decoded, and a repeated key keeps its last value.
	 */
	public static Map<String, String> parseQueryString(String query) {
		Map<String,String> values=new HashMap<>();

		String[] parts=StringUtils.split(StringUtils.trimToEmpty(query),'&');
		for(String part:parts) {
			// StringUtils.split drops empty tokens, so "a=" yields only ["a"] and is skipped, and
			// "a=b=c" yields three tokens of which only "b" is kept as the value.
			String[] pair=StringUtils.split(part, '=');
			if(pair!=null&&pair.length>1) {
				try {
					values.put(pair[0],URLDecoder.decode(pair[1],"UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
			}
		}

		return values;
	}

	/**
	 * Returns a new mutable raw-typed ArrayList in argument order. Passing a null array reference
	 * throws on varargs.length.
	 */
	public static <T> List toList(T... varargs) {
		List<T> lst=new ArrayList<>();
		for(int i=0;i<varargs.length;i++) {
			lst.add(varargs[i]);
		}
		return lst;
	}

	/**
	 * Returns ZERO both when the field is absent and when reading it raises JSONException. Any
	 * other exception from NumericUtils.newBg is not caught here.
	 */
	public static BigDecimal getJsonBigDecimal(JSONObject json, String field) {
		try {
			if(json.has(field)) {
				return NumericUtils.newBg(json.getString(field));
			}
		} catch (JSONException e) {}

		return NumericUtils.ZERO;
	}

	/**
	 * Silently ignores a null list or a null object rather than throwing.
	 */
	public static void addIfNotNull(List lst, Object obj) {
		if(lst != null && obj!=null) {
			lst.add(obj);
		}
	}

	/**
	 * Adds only when the list and object are non-null and the flag is true, letting callers build
	 * lists conditionally in one line.
	 */
	public static void addIfFlag(List lst, boolean flag, Object obj) {
		if(lst != null && obj!=null && flag) {
			lst.add(obj);
		}
	}

	/**
	 * Serialises the company as id|alias|rfc|nombre for empresaFromString. Null fields are written
	 * as the text "null".
	 */
	public static String empresaToString(EmpresaDto empresa) {
		StringBuilder strb=new StringBuilder();
		strb.append(empresa.getId());
		strb.append("|");
		strb.append(empresa.getAlias());
		strb.append("|");
		strb.append(empresa.getRfc());
		strb.append("|");
		strb.append(empresa.getNombre());
		return strb.toString();
	}

	/**
	 * Expects the four-field layout from empresaToString. StringUtils.split collapses adjacent
	 * separators, so an empty alias shifts the later fields and a value containing '|' breaks the
	 * mapping. Fewer than four fields throw ArrayIndexOutOfBoundsException, and a non-numeric id
	 * throws NumberFormatException.
	 */
	public static EmpresaDto empresaFromString(String text) {
		String[] parts=StringUtils.split(text,'|');
		EmpresaDto empresa=new EmpresaDto();
		empresa.setId(Integer.parseInt(parts[0]));
		empresa.setAlias(parts[1]);
		empresa.setRfc(parts[2]);
		empresa.setNombre(parts[3]);
		return empresa;
	}

	/**
	 * Base64-encodes both byte arrays through CertificateUtils, passes each result through
	 * trimWhitespace, and sends them as the form fields "key" and "ciphertext" encoded in UTF-8.
	 */
	public static UrlEncodedFormEntity buildEncryptedForm(byte[] llavePublica, byte[] cipher) {
		String key=CertificateUtils.trimWhitespace(CertificateUtils.toBase64(llavePublica));
		String ciphertext=CertificateUtils.trimWhitespace(CertificateUtils.toBase64(cipher));

		try {
			return new UrlEncodedFormEntity(Arrays.asList(
					new BasicNameValuePair("key", key),
					new BasicNameValuePair("ciphertext", ciphertext)), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	

	/**
	 * Reads the whole entity as a trimmed string. Read failures are rethrown as RuntimeException,
	 * but close failures are only printed, so a body that was read successfully is still returned.
	 */
	public static String readResponseBody(CloseableHttpResponse httpResponse) {
		HttpEntity entity=httpResponse.getEntity();
		try {
			return StringUtils.trimToEmpty(EntityUtils.toString(entity));
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}finally {
			// The entity is consumed before the response is closed, which in HttpClient releases
			// the underlying connection for reuse even when reading failed.
			EntityUtils.consumeQuietly(entity);
			if(httpResponse!=null) {
				try {
					httpResponse.close();
				}catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Null is returned as null, and text no longer than maxLength is returned unchanged. Otherwise
	 * the first maxLength characters are kept: "abcdef" with 4 gives "abcd".
	 */
	public static String truncate(String text, int maxLength) {
		return text != null && text.length() > maxLength ? StringUtils.substring(text,0,maxLength) : text;
	}

	/**
	 * Totals tax values per key from TaxLabels.keyOf(siglas, tipo). Each entry is an Object[] of
	 * {tipo, running total}, with the tipo taken from the first tax that created the key. Two
	 * taxes with the same key and values 16 and 4 give {tipo, 20}. A null list throws.
	 */
	public static Map<String,Object[]> sumTaxesBySiglas(List<CfdiImpuestoDto> impuestos) {
		Map<String,Object[]> mapImps=new HashMap<String,Object[]>();
		for(CfdiImpuestoDto imp:impuestos) {
			String key=TaxLabels.keyOf(imp.getSiglas(), imp.getTipo());
			Object[] arrayImp=mapImps.get(key);
			if(arrayImp==null) {
				arrayImp=new Object[] {imp.getTipo(),NumericUtils.ZERO};
				mapImps.put(key, arrayImp);
			}
			arrayImp[1]=NumericUtils.bgAdd((BigDecimal)arrayImp[1], imp.getValor());
		}
		return mapImps;
	}

	/**
	 * "Deudora" gives cargos − abonos, and any other nature, including null, gives abonos −
	 * cargos. Cargos 500 and abonos 200 give 300 for "Deudora" and −300 otherwise.
	 */
	public static BigDecimal computeBalance(String naturaleza, BigDecimal cargos, BigDecimal abonos) {
		if("Deudora".equals(naturaleza)) {
			return  NumericUtils.bgDel(cargos,abonos);
		}else {
			return  NumericUtils.bgDel(abonos,cargos);
		}
	}

	/**
	 * Maps the id of every leaf account under the given account to the id of the origin account.
	 * 
	 * @param destinoIdOrigenId the map to store the relations.
	 * @param originRoot the account whose id is stored as the value.
	 * @param destinoCuenta the account whose leaves are mapped.
	 */
	public static void mapLeafAccounts(Map<Integer,Integer> destinoIdOrigenId, CuentaContableTreeDto originRoot, CuentaContableTreeDto destinoCuenta) {
		// A leaf is an account whose getHijos() is null. An account with an empty, non-null child
		// list is treated as a branch and adds nothing. For a destination tree A→{B, C→{D}}, only
		// B and D are mapped to the origin id, and a destination that is itself a leaf maps its
		// own id. Existing map entries for the same id are overwritten.
		if(destinoCuenta.getHijos()!=null) {
			for(CuentaContableTreeDto destinoHijo:(List<CuentaContableTreeDto>)(List)destinoCuenta.getHijos()) {
				mapLeafAccounts(destinoIdOrigenId, originRoot, destinoHijo);
			}
		}else {
			destinoIdOrigenId.put(destinoCuenta.getId(),originRoot.getId());
		}
	}

	/**
	 * Keeps the part before ':' of each '|'-separated item, so "a:x|b:y" gives [a, b], which
	 * reverses labelsToPipeString. Split drops empty tokens, so ":x" yields "x", and null or blank
	 * text gives an empty list.
	 */
	public static List<String> parseKeyList(String text) {
		String[] parts=StringUtils.split(StringUtils.trimToEmpty(text), '|');

		List<String> lst=new ArrayList<String>();
		for(String part:parts) {
			String temp[]=StringUtils.split(part, ':');
			lst.add(temp[0]);
		}
		return lst;
	}

	/**
	 * Each NamedObject must wrap a Gmail Label, otherwise the cast throws ClassCastException. The
	 * output is "id:name|id:name", and ids or names containing '|' or ':' would break parsing by
	 * parseKeyList.
	 */
	public static String labelsToPipeString(List<NamedObject> labels) {
		StringBuilder strb=new StringBuilder();
		for(NamedObject label:labels) {
			Label lbl=(Label)label.getObject();
			if(strb.length()>0) {
				strb.append("|");
			}
			strb.append(lbl.getId());
			strb.append(":");
			strb.append(lbl.getName());
		}
		return strb.toString();
	}

	/**
	 * Trims every address field of the base DTO and turns null into "", so later code can compare
	 * or concatenate them without null checks.
	 */
	public static void trimDomicilio(DomicilioBaseDto dto) {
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

	/**
	 * Trims the base address fields first, then the contact, phone, mail and web fields specific
	 * to the fiscal address, turning null into "" as well.
	 */
	public static void trimDomicilioFiscal(DomicilioFiscalDto dto) {
		trimDomicilio(dto);
		dto.setContacto(StringUtils.trimToEmpty(dto.getContacto()));
		dto.setTelefonoOficina(StringUtils.trimToEmpty(dto.getTelefonoOficina()));
		dto.setTelefonoCelular(StringUtils.trimToEmpty(dto.getTelefonoCelular()));
		dto.setCorreoElectronico(StringUtils.trimToEmpty(dto.getCorreoElectronico()));
		dto.setCorreoPagos(StringUtils.trimToEmpty(dto.getCorreoPagos()));
		dto.setPaginaWeb(StringUtils.trimToEmpty(dto.getPaginaWeb()));
	}

	/**
	 * Removes everything up to and including the first '/' in the five location fields: "A/B/C"
	 * becomes "B/C". A value starting with '/', a value without '/', and null are left as they
	 * are. Street, number, postal code and reference fields are not touched.
	 */
	public static void stripPathPrefixes(DomicilioBaseDto dto) {
		if(dto == null) return;

		Function<String, String> fnStripPath=(value)->{
			int pos=StringUtils.indexOf(value, '/');
			// pos > 0 rather than pos >= 0, so a leading slash leaves the value intact instead of
			// stripping just that character.
			return pos>0?StringUtils.substring(value, pos+1):value;
		};

		dto.setPais(fnStripPath.apply(dto.getPais()));
		dto.setEstado(fnStripPath.apply(dto.getEstado()));
		dto.setMunicipio(fnStripPath.apply(dto.getMunicipio()));
		dto.setLocalidad(fnStripPath.apply(dto.getLocalidad()));
		dto.setColonia(fnStripPath.apply(dto.getColonia()));
	}

	/**
	 * No accounts throws, and exactly one account returns its id without showing any dialog.
	 * Otherwise the user picks from a table of type and account, and -1 is returned when
	 * selectFrom reports no valid choice.
	 */
	public static int selectCuentaCorreoId(ConfigService configService, AppContext company, Window owner) {
		List<CuentaCorreoDto> lstCuentasCorreo=configService.listCuentasCorreo(company.getCompanyId());

		if(lstCuentasCorreo.size() == 0) {
			throw new RuntimeException("No existen cuentas de correo configuradas");
		}else if(lstCuentasCorreo.size()==1) {
			return lstCuentasCorreo.get(0).getId();
		}else {
			PojoTable<CuentaCorreoDto> table=new PojoTable<>(CuentaCorreoDto.class, new PojoColumn[] {
					new DefaultPojoColumn("tipo","Tipo"),
					new DefaultPojoColumn("cuenta","Cuenta")
			},false, true);
			// Sorting is disabled both on the table and through an external model sort type, so
			// the rows stay in the order returned by listCuentasCorreo.
			table.setSortingType(PojoTable.SORTING_DISABLED);
			table.getPojoModel().setSortType(PojoTableModel.SORT_TYPE.EXTERNAL);

			SelectionDialog<CuentaCorreoDto> dialog=new SelectionDialog<CuentaCorreoDto>(owner,table);
			// initComponents runs before the size, title and messages are set, so those setters
			// act on components that already exist.
			dialog.initComponents();
			dialog.setSize(800, 400);
			dialog.setTitle("Selector de Cuenta de Correo");
			dialog.setInstructions("Seleccione una cuenta de correo para el envío");
			dialog.setSelectionError("Seleccione solo una cuenta de correo");

			if(dialog.selectFrom(lstCuentasCorreo)) {
				return dialog.getSelected().getId();
			}else {
				return -1;
			}
		}
	}

	/**
	 * Builds the $$-prefixed placeholder values for a quotation, with the date in
	 * TimestampSatFormat and the total in MillionFormatSixDigits.
	 */
	public static Map<String, Object> buildCotizacionVars(CotizacionDto cotizacion, String nombreEmpresa) {
		Map<String,Object> vars=new HashMap<String,Object>();
		vars.put("$$EMPRESA", nombreEmpresa);
		// Falls back to the client name when the contact is null or blank.
		vars.put("$$CONTACTO", StringUtils.trimToNull(cotizacion.getContacto())!=null?cotizacion.getContacto():cotizacion.getClienteNombre());
		vars.put("$$COTIZADOR_NOMBRE", cotizacion.getCotizador());
		vars.put("$$COTIZADOR_CORREO", cotizacion.getCotizadorCorreo());
		vars.put("$$COTIZADOR_TELEFONO", cotizacion.getCotizadorTelefono());
		vars.put("$$MOTIVO", cotizacion.getMotivo());
		vars.put("$$SERIE", StringUtils.trimToEmpty(cotizacion.getSerie()));
		vars.put("$$FOLIO", cotizacion.getFolio());
		vars.put("$$FECHA", FormatUtils.TimestampSatFormat.format(cotizacion.getFecha()));
		vars.put("$$TOTAL", FormatUtils.MillionFormatSixDigits.format(cotizacion.getTotal()));
		return vars;
	}

	/**
	 * Placeholder values for an income document. When cancelado is true, $$FECHA holds the
	 * cancellation date instead of the issue date; the keys are the same in both cases.
	 */
	public static Map<String, Object> buildIngresoVars(IngresoDto ingreso, boolean cancelado) {
		Map<String,Object> vars=new HashMap<String,Object>();
		vars.put("$$SERIE", StringUtils.trimToEmpty(ingreso.getSerie()));
		vars.put("$$FOLIO", ingreso.getFolio());
		vars.put("$$PERSONA", ingreso.getPersonaNombre());
		vars.put("$$FECHA", FormatUtils.TimestampSatFormat.format(cancelado ? ingreso.getFechaCancelacion() : ingreso.getFechaExpedicion()));
		vars.put("$$UUID", ingreso.getUuid());
		vars.put("$$TOTAL", FormatUtils.MillionFormatSixDigits.format(ingreso.getTotal()));
		vars.put("$$TOTAL_LETRA", ingreso.getTotalLetra());
		return vars;
	}

	/**
	 * Exports an issued document (TIPO "EMITIDO") with date placeholders taken from
	 * fechaExpedicion. The XML is always passed through its stored xmlId, and the PDF is passed
	 * only when incluirPdf is true.
	 */
	public static void writeIngresoFiles(EmpresaDto empresa, IngresoDto ingreso, AppContext company, DataService dsv, File path, String folderPatternText, String fileNamePatternText, boolean incluirPdf) {
		Calendar cal=DateUtils.getCalendar();
		cal.setTime(ingreso.getFechaExpedicion());
		String anio=Integer.toString(cal.get(Calendar.YEAR));
		// Calendar.MONTH is zero-based, so March reads as 2 and is shifted to 3 before
		// TwoDigitsFormat formats it.
		String mes=FormatUtils.TwoDigitsFormat.format(cal.get(Calendar.MONTH)+1);
		String dia=FormatUtils.TwoDigitsFormat.format(cal.get(Calendar.DAY_OF_MONTH));
		File pdfFile=null;
		// pdfFile stays null unless the PDF is requested, and writeFilesForMap skips the PDF copy
		// when it is null.
		if(incluirPdf) {
			pdfFile=DocumentFileCache.loadPdfCopy(dsv,empresa.getId(),ingreso.getId(),ingreso.getUuid());
		}

		Map<String,Object> vars=new HashMap<String,Object>();
		vars.put("${TIPO}","EMITIDO");
		vars.put("${EMP_ALIAS}",empresa.getAlias());
		vars.put("${EMP_RFC}",empresa.getRfc());
		vars.put("${EMP_RZ}",empresa.getNombre());
		vars.put("${CONT_RFC}",ingreso.getPersonaRfc());
		vars.put("${CONT_NOMBRE}",ingreso.getPersonaNombre());
		vars.put("${MODALIDAD}",ingreso.getModalidad());
		vars.put("${COMPROBANTE}",ingreso.getTipoComprobante());
		vars.put("${ANIO}",anio);
		vars.put("${MES}",mes);
		vars.put("${DIA}",dia);
		vars.put("${SERIE}",StringUtils.trimToEmpty(ingreso.getSerie()));
		vars.put("${FOLIO}",StringUtils.trimToEmpty(ingreso.getFolio()));
		vars.put("${UUID}",StringUtils.trimToEmpty(ingreso.getUuid()));

		writeFilesForMap(vars,ingreso.getXmlId(),pdfFile,company,dsv,path,folderPatternText,fileNamePatternText);
	}

	/**
	 * Same flow as writeIngresoFiles, but marked "RECIBIDO" and loading the PDF through
	 * loadEgresoPdfCopy. There is no flag to leave out the XML.
	 */
	public static void writeEgresoFiles(EmpresaDto empresa, EgresoDto egreso, AppContext company, DataService dsv, File path, String folderPatternText, String fileNamePatternText, boolean incluirPdf) {
		Calendar cal=DateUtils.getCalendar();
		cal.setTime(egreso.getFechaExpedicion());
		String anio=Integer.toString(cal.get(Calendar.YEAR));
		String mes=FormatUtils.TwoDigitsFormat.format(cal.get(Calendar.MONTH)+1);
		String dia=FormatUtils.TwoDigitsFormat.format(cal.get(Calendar.DAY_OF_MONTH));
		File pdfFile=null;

		if(incluirPdf) {
			pdfFile=DocumentFileCache.loadEgresoPdfCopy(dsv,empresa.getId(),egreso.getId(),egreso.getUuid());
		}

		Map<String,Object> vars=new HashMap<String,Object>();
		vars.put("${TIPO}","RECIBIDO");
		vars.put("${EMP_ALIAS}",empresa.getAlias());
		vars.put("${EMP_RFC}",empresa.getRfc());
		vars.put("${EMP_RZ}",empresa.getNombre());
		vars.put("${CONT_RFC}",egreso.getPersonaRfc());
		vars.put("${CONT_NOMBRE}",egreso.getPersonaNombre());
		vars.put("${MODALIDAD}",egreso.getModalidad());
		vars.put("${COMPROBANTE}",egreso.getTipoComprobante());
		vars.put("${ANIO}",anio);
		vars.put("${MES}",mes);
		vars.put("${DIA}",dia);
		vars.put("${SERIE}",StringUtils.trimToEmpty(egreso.getSerie()));
		vars.put("${FOLIO}",StringUtils.trimToEmpty(egreso.getFolio()));
		vars.put("${UUID}",StringUtils.trimToEmpty(egreso.getUuid()));

		writeFilesForMap(vars,egreso.getXmlId(),pdfFile,company,dsv,path,folderPatternText,fileNamePatternText);
	}

	/**
	 * Payroll export: the date placeholders come from the payroll payment date
	 * (nomnina.getPago()), not from the CFDI. The payroll-specific ${CONT_NUM} holds the employee
	 * number, and ${MODALIDAD} is fixed to "CFDI".
	 */
	public static void writeNominaFiles(EmpresaDto empresa, CalculoNominaDto nomnina, CfdiNominaDto nominaCFDI, AppContext company, DataService dsv, File path, String folderPatternText, String fileNamePatternText, boolean incluirXml, boolean incluirPdf) {
		Calendar cal=DateUtils.getCalendar();
		cal.setTime(nomnina.getPago());
		String anio=Integer.toString(cal.get(Calendar.YEAR));
		String mes=FormatUtils.TwoDigitsFormat.format(cal.get(Calendar.MONTH)+1);
		String dia=FormatUtils.TwoDigitsFormat.format(cal.get(Calendar.DAY_OF_MONTH));
		File pdfFile=null;
		if(incluirPdf) {
			pdfFile=DocumentFileCache.loadPdfCopy(dsv,empresa.getId(),nominaCFDI.getIngresoId(),nominaCFDI.getIngresoUuid());
		}

		Map<String,Object> vars=new HashMap<String,Object>();
		vars.put("${TIPO}","RECIBIDO");
		vars.put("${EMP_ALIAS}",empresa.getAlias());
		vars.put("${EMP_RFC}",empresa.getRfc());
		vars.put("${EMP_RZ}",empresa.getNombre());
		vars.put("${CONT_RFC}",nominaCFDI.getPersonaRfc());
		vars.put("${CONT_NOMBRE}",nominaCFDI.getPersonaNombre());
		vars.put("${CONT_NUM}",StringUtils.trimToEmpty(Integer.toString(nominaCFDI.getEmpleadoNumero())));
		vars.put("${MODALIDAD}","CFDI");
		vars.put("${ANIO}",anio);
		vars.put("${MES}",mes);
		vars.put("${DIA}",dia);
		vars.put("${SERIE}",StringUtils.trimToEmpty(nominaCFDI.getIngresoSerie()));
		vars.put("${FOLIO}",nominaCFDI.getIngresoFolio());
		vars.put("${UUID}",StringUtils.trimToEmpty(nominaCFDI.getIngresoUuid()));

		// Passing 0 as the xml id when incluirXml is false makes writeFilesForMap skip the XML,
		// because it copies only when the id is greater than 0.
		writeFilesForMap(vars,(incluirXml?nominaCFDI.getIngresoXmlId():0),pdfFile,company,dsv,path,folderPatternText,fileNamePatternText);
	}

	/**
	 * Identical to writeNominaFiles except that it reads the same fields from a
	 * CfdiCanceladoNominaDto, so both produce the same placeholder set.
	 */
	public static void writeNominaCanceladaFiles(EmpresaDto empresa, CalculoNominaDto nomnina, CfdiCanceladoNominaDto nominaCFDI, AppContext company, DataService dsv, File path, String folderPatternText, String fileNamePatternText, boolean incluirXml, boolean incluirPdf) {
		Calendar cal=DateUtils.getCalendar();
		cal.setTime(nomnina.getPago());
		String anio=Integer.toString(cal.get(Calendar.YEAR));
		String mes=FormatUtils.TwoDigitsFormat.format(cal.get(Calendar.MONTH)+1);
		String dia=FormatUtils.TwoDigitsFormat.format(cal.get(Calendar.DAY_OF_MONTH));
		File pdfFile=null;
		if(incluirPdf) {
			pdfFile=DocumentFileCache.loadPdfCopy(dsv,empresa.getId(),nominaCFDI.getIngresoId(),nominaCFDI.getIngresoUuid());
		}

		Map<String,Object> vars=new HashMap<String,Object>();
		vars.put("${TIPO}","RECIBIDO");
		vars.put("${EMP_ALIAS}",empresa.getAlias());
		vars.put("${EMP_RFC}",empresa.getRfc());
		vars.put("${EMP_RZ}",empresa.getNombre());
		vars.put("${CONT_RFC}",nominaCFDI.getPersonaRfc());
		vars.put("${CONT_NOMBRE}",nominaCFDI.getPersonaNombre());
		vars.put("${CONT_NUM}",StringUtils.trimToEmpty(Integer.toString(nominaCFDI.getEmpleadoNumero())));
		vars.put("${MODALIDAD}","CFDI");
		vars.put("${ANIO}",anio);
		vars.put("${MES}",mes);
		vars.put("${DIA}",dia);
		vars.put("${SERIE}",StringUtils.trimToEmpty(nominaCFDI.getIngresoSerie()));
		vars.put("${FOLIO}",nominaCFDI.getIngresoFolio());
		vars.put("${UUID}",StringUtils.trimToEmpty(nominaCFDI.getIngresoUuid()));

		writeFilesForMap(vars,(incluirXml?nominaCFDI.getIngresoXmlId():0),pdfFile,company,dsv,path,folderPatternText,fileNamePatternText);
	}

	/**
	 * Settlement export dated by fechaBaja and marked "EMITIDO". It uses the same XML/PDF
	 * inclusion flags and 0-id convention as the payroll exports.
	 */
	public static void writeFiniquitoFiles(EmpresaDto empresa, CalculoFiniquitoDto finiquito, AppContext company, DataService dsv, File path, String folderPatternText, String fileNamePatternText, boolean incluirXml, boolean incluirPdf) {
		Calendar cal=DateUtils.getCalendar();
		cal.setTime(finiquito.getFechaBaja());
		String anio=Integer.toString(cal.get(Calendar.YEAR));
		String mes=FormatUtils.TwoDigitsFormat.format(cal.get(Calendar.MONTH)+1);
		String dia=FormatUtils.TwoDigitsFormat.format(cal.get(Calendar.DAY_OF_MONTH));
		File pdfFile=null;
		if(incluirPdf) {
			pdfFile=DocumentFileCache.loadPdfCopy(dsv,empresa.getId(),finiquito.getIngresoId(),finiquito.getIngresoUuid());
		}

		Map<String,Object> vars=new HashMap<String,Object>();
		vars.put("${TIPO}","EMITIDO");
		vars.put("${EMP_ALIAS}",empresa.getAlias());
		vars.put("${EMP_RFC}",empresa.getRfc());
		vars.put("${EMP_RZ}",empresa.getNombre());
		vars.put("${CONT_RFC}",finiquito.getPersonaRfc());
		vars.put("${CONT_NOMBRE}",finiquito.getPersonaNombre());
		vars.put("${CONT_NUM}",StringUtils.trimToEmpty(Integer.toString(finiquito.getEmpleadoNumero())));
		vars.put("${MODALIDAD}","CFDI");
		vars.put("${ANIO}",anio);
		vars.put("${MES}",mes);
		vars.put("${DIA}",dia);
		vars.put("${SERIE}",StringUtils.trimToEmpty(finiquito.getIngresoSerie()));
		vars.put("${FOLIO}",finiquito.getIngresoFolio());
		vars.put("${UUID}",StringUtils.trimToEmpty(finiquito.getIngresoUuid()));

		writeFilesForMap(vars,(incluirXml?finiquito.getIngresoXmlId():0),pdfFile,company,dsv,path,folderPatternText,fileNamePatternText);
	}

	/**
	 * Receives the placeholder map built by the write*Files methods, plus the xml id and an
	 * already loaded PDF. XML is written when xmlId > 0, and PDF when pdfFile is non-null.
	 */
	private static void writeFilesForMap(Map<String, Object> vars, int xmlId, File pdfFile, AppContext company, DataService dsv, File path, String folderPatternText, String fileNamePatternText) {
		//------------------------------
		//
		//          F O L D E R
		//
		//------------------------------

		String folderPattern=folderPatternText.length()>0?CofacUtils.replacePlaceholders(folderPatternText, vars):null;
		// An empty folder pattern writes straight into path. A non-empty one is resolved with the
		// same placeholders and used as a subpath of path. A null pattern throws on length().
		File folder=folderPattern!=null?new File(path,folderPattern):null;

		//------------------------------
		//
		//       X M L   F I L E
		//
		//------------------------------

		if(xmlId>0) {
			// The XML and the PDF share one name pattern and differ only in the extension appended
			// here. "${SERIE}${FOLIO}" resolving to "A123" yields A123.xml and A123.pdf. A pattern
			// that already ends in ".xml" keeps that name for the XML but gives "name.xml.pdf" for
			// the PDF.
			String nombreArchivo=CofacUtils.replacePlaceholders(fileNamePatternText, vars);
			if(!nombreArchivo.toLowerCase().endsWith(".xml")) {
				nombreArchivo=nombreArchivo+".xml";
			}
			File pdfDestinationFile=new File(folder!=null?folder:path,nombreArchivo);

			// An existing file is never overwritten, so repeated exports skip documents already on
			// disk. FileUtils.copyFile creates missing parent directories, including the resolved
			// folder.
			if(!pdfDestinationFile.exists()) {
				File xmlFile=DocumentFileCache.getXmlFileForCompany(company,xmlId, dsv);
				try {
					FileUtils.copyFile(xmlFile, pdfDestinationFile);
				} catch (IOException e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}
		}

		//------------------------------
		//
		//       P D F   F I L E
		//
		//------------------------------

		if(pdfFile!=null) {
			// The case-insensitive extension check means a pattern ending in ".PDF" is kept as is
			// rather than becoming ".PDF.pdf".
			String nombreArchivo=CofacUtils.replacePlaceholders(fileNamePatternText, vars);
			if(!nombreArchivo.toLowerCase().endsWith(".pdf")) {
				nombreArchivo=nombreArchivo+".pdf";
			}
			File pdfDestinationFile=new File(folder!=null?folder:path,nombreArchivo);

			// Same no-overwrite rule as for the XML. Copy failures are printed and rethrown,
			// stopping the export at that document.
			if(!pdfDestinationFile.exists()) {
				try {
					FileUtils.copyFile(pdfFile, pdfDestinationFile);
				} catch (IOException e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Folds origen into destino account by account. Cargos and abonos are summed, but saldoActual
	 * is replaced with origen's value, so when merging several periods the last one merged decides
	 * the balance.
	 */
	public static void mergeBalanza(Map<String,CuentaBalanzaComprobacion> destino, Map<String,CuentaBalanzaComprobacion> origen) {
		for(String cuenta:origen.keySet()) {
			CuentaBalanzaComprobacion origenCbc=origen.get(cuenta);
			if(destino.containsKey(cuenta)) {
				CuentaBalanzaComprobacion destinoCbc = destino.get(cuenta);

				destinoCbc.setCargos(NumericUtils.bgAdd(destinoCbc.getCargos(), origenCbc.getCargos()));
				destinoCbc.setAbonos(NumericUtils.bgAdd(destinoCbc.getAbonos(), origenCbc.getAbonos()));
				destinoCbc.setSaldoActual(origenCbc.getSaldoActual());
			}else {
				// A new account stores the origen object itself, not a copy, so later merges into
				// destino change that same object.
				destino.put(cuenta, origenCbc);
			}
		}
	}
	
	/**
	 * True only when the system property run.mode equals "dev", ignoring case; an unset property
	 * gives false.
	 */
	public static boolean isDevMode() {
		return StringUtils.equalsIgnoreCase("dev", System.getProperty("run.mode"));
	}

	/**
	 * Case-insensitive check of the run.method system property; unset gives false. isVendeMethod
	 * reads the same property, so at most one of the two can be true.
	 */
	public static boolean isRemotoMethod() {
		return StringUtils.equalsIgnoreCase(System.getProperty("run.method"), "remoto");
	}

	public static boolean isVendeMethod() {
		return StringUtils.equalsIgnoreCase(System.getProperty("run.method"), "vende");
	}

	/**
	 * Requires exactly five characters, each a digit: "01234" passes, "1234" and "0123A" fail, and
	 * null fails. Character.isDigit also accepts non-ASCII Unicode digits.
	 */
	public static boolean isPostalCode(String codigoPostal) {
		if(codigoPostal!=null&&codigoPostal.length()==5) {
			for(char chr:codigoPostal.toCharArray()) {
				if(!Character.isDigit(chr)) {
					return false;
				}
			}
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Returns codigoMoneda only when it is non-blank, differs from moneda's code and is not in
	 * moneda's comma-separated alias list; otherwise "MXN". With code "AAA" and aliases "BBB,CCC",
	 * "DDD" gives "DDD", while "BBB", "AAA" and null give "MXN". Comparisons are exact and
	 * untrimmed, and a null moneda throws once codigoMoneda is non-blank.
	 */
	public static String resolveCurrency(MonedaDto moneda, String codigoMoneda) {
		return  StringUtils.trimToNull(codigoMoneda)!=null && !moneda.getCodigo().equals(codigoMoneda) && !CollectionUtils.stringCommaToStringList(moneda.getAlias()).contains(codigoMoneda)?codigoMoneda:"MXN";
	}
	
	/**
	 * "MXN" always counts as the default. Any other code counts as default when the rate is null,
	 * zero or exactly one.
	 */
	public static boolean isDefaultExchangeRate(String codigoMoneda, BigDecimal tipoCambio) {
		if("MXN".equals(codigoMoneda)) {
			return true;
		}else {
			return tipoCambio == null || NumericUtils.eqZero(tipoCambio) || NumericUtils.eq(tipoCambio, NumericUtils.ONE);
		}
	}
	
	/**
	 * Collapses a foreign code to "MXN" when its rate is a default: ("USD", 1) gives "MXN", while
	 * ("USD", 17.5) gives "USD".
	 */
	public static String normalizeCurrency(String codigoMoneda, BigDecimal tipoCambio) {
		return  isDefaultExchangeRate(codigoMoneda, tipoCambio) ? "MXN" : codigoMoneda;
	}

	/**
	 * Keys are the Calendar month constants 0 (JANUARY) to 11 (DECEMBER). A null estado throws
	 * when status is non-null.
	 */
	public static Map<Integer, Boolean> monthStatusByIndex(StatusEjercicioDto status, String estado) {
		Map<Integer, Boolean> mapa=new HashMap<>();

		if(status!=null) {
			// When the exercise's overall status already equals estado, every month is true;
			// otherwise each month is compared with estado on its own.
			boolean editar=estado.equals(status.getStatus());

			mapa.put(Calendar.JANUARY,editar?true:estado.equals(status.getEne()));
			mapa.put(Calendar.FEBRUARY,editar?true:estado.equals(status.getFeb()));
			mapa.put(Calendar.MARCH,editar?true:estado.equals(status.getMar()));
			mapa.put(Calendar.APRIL,editar?true:estado.equals(status.getAbr()));
			mapa.put(Calendar.MAY,editar?true:estado.equals(status.getMay()));
			mapa.put(Calendar.JUNE,editar?true:estado.equals(status.getJun()));
			mapa.put(Calendar.JULY,editar?true:estado.equals(status.getJul()));
			mapa.put(Calendar.AUGUST,editar?true:estado.equals(status.getAgo()));
			mapa.put(Calendar.SEPTEMBER,editar?true:estado.equals(status.getSep()));
			mapa.put(Calendar.OCTOBER,editar?true:estado.equals(status.getOct()));
			mapa.put(Calendar.NOVEMBER,editar?true:estado.equals(status.getNov()));
			mapa.put(Calendar.DECEMBER,editar?true:estado.equals(status.getDic()));
		}else {
			// Without a stored status, all twelve months are true for "Abierto" and false for any
			// other estado.
			Boolean bnAbierto="Abierto".equals(estado)?Boolean.TRUE:Boolean.FALSE;
			mapa.put(Calendar.JANUARY,bnAbierto);
			mapa.put(Calendar.FEBRUARY,bnAbierto);
			mapa.put(Calendar.MARCH,bnAbierto);
			mapa.put(Calendar.APRIL,bnAbierto);
			mapa.put(Calendar.MAY,bnAbierto);
			mapa.put(Calendar.JUNE,bnAbierto);
			mapa.put(Calendar.JULY,bnAbierto);
			mapa.put(Calendar.AUGUST,bnAbierto);
			mapa.put(Calendar.SEPTEMBER,bnAbierto);
			mapa.put(Calendar.OCTOBER,bnAbierto);
			mapa.put(Calendar.NOVEMBER,bnAbierto);
			mapa.put(Calendar.DECEMBER,bnAbierto);
		}
		return mapa;
	}

	/**
	 * Same rules as monthStatusByIndex but keyed by java.time.Month. In the null-status case, all
	 * twelve months are filled from Month.values().
	 */
	public static Map<Month, Boolean> monthStatusByMonth(StatusEjercicioDto status, String estado) {
		Map<Month, Boolean> mapa=new HashMap<>();

		if(status!=null) {
			boolean editar=estado.equals(status.getStatus());

			mapa.put(Month.JANUARY,editar?true:estado.equals(status.getEne()));
			mapa.put(Month.FEBRUARY,editar?true:estado.equals(status.getFeb()));
			mapa.put(Month.MARCH,editar?true:estado.equals(status.getMar()));
			mapa.put(Month.APRIL,editar?true:estado.equals(status.getAbr()));
			mapa.put(Month.MAY,editar?true:estado.equals(status.getMay()));
			mapa.put(Month.JUNE,editar?true:estado.equals(status.getJun()));
			mapa.put(Month.JULY,editar?true:estado.equals(status.getJul()));
			mapa.put(Month.AUGUST,editar?true:estado.equals(status.getAgo()));
			mapa.put(Month.SEPTEMBER,editar?true:estado.equals(status.getSep()));
			mapa.put(Month.OCTOBER,editar?true:estado.equals(status.getOct()));
			mapa.put(Month.NOVEMBER,editar?true:estado.equals(status.getNov()));
			mapa.put(Month.DECEMBER,editar?true:estado.equals(status.getDic()));
		}else {
			Boolean bnAbierto="Abierto".equals(estado)?Boolean.TRUE:Boolean.FALSE;
			Stream.of(Month.values()).forEach((monthOfYear)->{
				mapa.put(monthOfYear,bnAbierto);
			});
		}
		return mapa;
	}

	/**
	 * The result is the original amount rounded HALF_UP to two decimals, so 2.34567 gives 2.35 and
	 * 1.005 gives 1.01. Used by findBaseAmount and convertToMxn.
	 */
	public static BigDecimal roundToCents(BigDecimal amt) {
		// only the last rounding is returned, applied to the original amount
		NumericUtils.bgRound(amt, 5, BigDecimal.ROUND_HALF_UP);
		NumericUtils.bgRound(amt, 4, BigDecimal.ROUND_HALF_UP);
		NumericUtils.bgRound(amt, 3, BigDecimal.ROUND_HALF_UP);
		return NumericUtils.bgRound(amt, 2, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Searches for a base whose product with valorTraslado/100, rounded to cents, equals importe
	 * exactly. With importe 16.00, rate 16 and calBase 100.00, the first product is 16.00 and
	 * 100.00 is returned at once. If neither search pass matches, it throws with linea as a
	 * prefix.
	 */
	public static BigDecimal findBaseAmount(BigDecimal importe, BigDecimal valorTraslado, BigDecimal calBase, String linea) {
		BigDecimal tasa=NumericUtils.bgDivide(valorTraslado, NumericUtils.ONE_HUNDRED);

		BigDecimal cal=calBase;
		BigDecimal multi=null;
		int count=0;
		// First pass, up to 500 steps. When the product misses by more than BASE_STEP, the base
		// moves by half that miss rounded to cents; otherwise it moves by BASE_STEP, downward when
		// the product is too high and upward when too low.
		while(count++<500) {
			multi=NumericUtils.bgMuliply(cal, tasa);
			multi=roundToCents(multi);

			if(NumericUtils.eq(importe, multi)) {
				return cal;
			}else {
				if(NumericUtils.gt(multi, importe)) {
					BigDecimal resta=NumericUtils.bgDel(multi, importe);
					cal=NumericUtils.bgDel(cal, NumericUtils.gt(resta,MonthNames.BASE_STEP)?roundToCents(NumericUtils.bgDivide(resta, 2)):MonthNames.BASE_STEP);
				}else {
					BigDecimal resta=NumericUtils.bgDel(importe, multi);
					cal=NumericUtils.bgAdd(cal, NumericUtils.gt(resta,MonthNames.BASE_STEP)?roundToCents(NumericUtils.bgDivide(resta, 2)):MonthNames.BASE_STEP);
				}
			}
		}

		BigDecimal cal2=roundToCents(NumericUtils.bgDivide(importe, tasa));

		count=0;
		// Second pass, restarting from the caller's calBase with fixed BASE_STEP moves for up to
		// 100 steps.
		while(count++<100) {
			multi=NumericUtils.bgMuliply(calBase, tasa);
			multi=roundToCents(multi);

			if(NumericUtils.eq(importe, multi)) {
				return calBase;
			}else {
				if(NumericUtils.gt(multi, importe)) {
					// calBase is reassigned here, so the exception message reports the base
					// reached after the last step rather than the value passed in.
					calBase=NumericUtils.bgDel(calBase, MonthNames.BASE_STEP);
				}else {
					calBase=NumericUtils.bgAdd(calBase, MonthNames.BASE_STEP);
				}
			}
		}

		throw new RuntimeException(linea+".Error al calcular la base para los impuestos generales, imp["+FormatUtils.MillionFormatSixDigits.format(importe)+"], tasa["+FormatUtils.MillionFormatSixDigits.format(valorTraslado)+"], calBase["+FormatUtils.MillionFormatSixDigits.format(calBase)+"]");
	}

	/**
	 * Maps an exact, accent-sensitive category name to the key of its setting; "Factura" and
	 * "Global" share a key. Unknown names and null throw.
	 */
	public static String categoryCode(String category) {
		if("Factura".equals(category) || "Global".equals(category)) {
			return "__0220__";
		}else if("Honorarios".equals(category)) {
			return "__0221__";
		}else if("Arrendamiento".equals(category)) {
			return "__0222__";
		}else if("Nota de Crédito".equals(category)) {
			return "__0223__";
		}else if("Donativo".equals(category)) {
			return "__0224__";
		}else if("Escuelas".equals(category)) {
			return "__0225__";
		}else if("Carta Porte".equals(category)) {
			return "__0227__";
		}else if("Nómina".equals(category)) {
			return "__0226__";
		}else if("Pago".equals(category)) {
			return "__0228__";
		}else {
			throw new RuntimeException("La categoria no existe: " + category);
		}
	}

	/**
	 * Resolves the stamper configured for the given document category,
	 * asking the user to choose one when none is configured.
	 *
	 * @param dsv our data service.
	 * @param parent the owner window for dialogs.
	 * @param category the document category.
	 * @return the identifier, or -1 when the user cancels.
	 */
	public static int resolveCategoryId(DataService dsv, Window parent, String category) {
		// When this setting is enabled, 0 is returned before the category is even looked up, so an
		// unknown category does not throw in that case.
		if(dsv.isSettingEnabled("__830__")) {
			return 0;
		}

		int cid=dsv.getIntSetting(categoryCode(category));
		// A stored 0 means no stamper is set for the category. The dialog result is returned to
		// the caller but not saved here, so the question repeats on later calls.
		if(cid==0) {
			StamperSelectionDialog dlg = new StamperSelectionDialog(parent);
			if(!dlg.showDialog()) {
				return -1;
			}
			cid = dlg.getStamperType();
		}
		return cid;
	}

	/**
	 * Gets our Cotizacion's label.
	 *
	 * @param dto our Cotizacion.
	 * @return our label.
	 */
	public static String cotizacionLabel(CotizacionDto dto) {
		// Serie "A" and folio 15 give "A/15", and a blank serie gives "/15".
		return StringUtils.trimToEmpty(dto.getSerie())+"/"+dto.getFolio();
	}

	/**
	 * Gets our Orden de Servicio's label.
	 *
	 * @param dto our Orden de Servicio.
	 * @return our label.
	 */
	public static String ordenServicioLabel(OrdenServicioDto dto) {
		// No separator: serie "OS" and folio 7 give "OS7", and a null serie gives "7".
		return StringUtils.trimToEmpty(dto.getSerie())+Integer.toString(dto.getFolio());
	}

	/**
	 * Gets our Ingreso's label.
	 *
	 * @param dto our Ingreso.
	 * @return our label.
	 */
	public static String ingresoLabel(IngresoDto dto) {
		return buildDocumentLabel(dto.getSerie(), dto.getFolio(), dto.getUuid());
	}

	/**
	 * Gets our Egreso's label.
	 *
	 * @param dto our Egreso.
	 * @return our label.
	 */
	public static String egresoLabel(EgresoDto dto) {
		return buildDocumentLabel(dto.getSerie(), dto.getFolio(), dto.getUuid());
	}

	/**
	 * Builds a label from the document's series and folio. If both are blank returns the UUID.
	 *
	 * @param series our document series.
	 * @param folio our document folio.
	 * @param uuid our document UUID.
	 * @return our label.
	 */
	public static String buildDocumentLabel(String series, String folio, String uuid) {
		// Serie "A" and folio "12" give "A12". When both are null or blank, the trimmed UUID is
		// used, so (" ", null, " u ") gives "u".
		if(!StringUtils.isNotBlank(series)&&!StringUtils.isNotBlank(folio)) {
			return StringUtils.trimToEmpty(uuid);
		}
		return StringUtils.trimToEmpty(series)+StringUtils.trimToEmpty(folio);
	}

	/**
	 * Returns the first argument when it's not blank, or the second one instead.
	 *
	 * @param primary our first option.
	 * @param secondary our second option, usually a default value.
	 * @return our value.
	 */
	public static String firstNonBlank(String primary, String secondary) {
		if(StringUtils.isNotBlank(primary)) {
			// The primary is returned untrimmed, while the fallback is trimmed and turns null into
			// "".
			return primary;
		}
		return StringUtils.trimToEmpty(secondary);
	}

	/**
	 * Reads the values stored under the keys "1", "2", ... until a key is missing.
	 *
	 * @param json our JSON having a numeric-indexed dataset.
	 * @return our data.
	 */
	public static List<String> jsonNumberedValues(JSONObject json){
		List<String> list=new ArrayList<>(json.length());
		int i=1;
		// Stops at the first missing index, so {"1":"a","2":"b","4":"d"} gives [a, b]. An object
		// without "1" gives an empty list.
		while(json.has(Integer.toString(i))) {
			list.add(json.getString(Integer.toString(i++)));
		}
		return list;
	}

	/**
	 * Method to convert a posible non MXN amount into its MXN equivalent.
	 *
	 * @param moneda our currency.
	 * @param tc our exchange rate.
	 * @param amt the amount to be converted.
	 * @return the equivalent amount.
	 */
	public static BigDecimal convertToMxn(String moneda, BigDecimal tc, BigDecimal amt) {
		// "MXN" amounts are returned as given, without rounding. Any other code, including null,
		// is multiplied by the rate and rounded to cents: rate 17.1234 times 10 gives 171.234, so
		// 171.23.
		if(!"MXN".equals(moneda)) {
			amt = roundToCents(NumericUtils.bgMuliply(tc, amt));
		}
		return amt;
	}

	/**
	 * Receivables and their movements share documentKey, so both produce the same key for the same
	 * sale or income document.
	 */
	public static String cobrarLabel(CuentaPorCobrarDto dto) {
		return documentKey(dto.getIngresoId(), dto.getVentaId());
	}

	public static String cobrarMovLabel(CuentaPorCobrarMovimientoDto dto) {
		return documentKey(dto.getCuentaIngresoId(), dto.getCuentaVentaId());
	}

	/**
	 * A positive sale id takes priority: (5, 9) gives "v_9" and (5, 0) gives "5". The "v_" prefix
	 * keeps sale ids from colliding with income ids.
	 */
	public static String documentKey(int ingresoId, int ventaId) {
		return ventaId > 0 ? "v_"+Integer.toString(ventaId) : Integer.toString(ingresoId);
	}

	/**
	 * Copies product and sale fields into one invoice line per product, keeping list order.
	 */
	public static List<PartidaIngresoDto> toPartidas(List<ProductoVentaDto> productos) {
		List<PartidaIngresoDto> partidas=new ArrayList<>();
		for(ProductoVentaDto temp:productos) {
			PartidaIngresoDto partida=new PartidaIngresoDto();
			partida.setCodigoSat(temp.getProductoCodigoSat());
			partida.setUnidadSat(temp.getProductoUnidadSat());
			partida.setCodigo(temp.getProductoCodigo());
			partida.setUnidad(temp.getProductoUnidad());
			partida.setDescripcion(temp.getProductoDescripcion());
			partida.setCantidad(temp.getCantidad());
			partida.setCostoUnitario(temp.getPrecio());
			partida.setDescuento(temp.getDescuento());
			partida.setImporte(temp.getImporte());
			partida.setImpuestos(temp.getImpuestosJson());
			partida.setImpuestosMap(new HashMap<>());
			// The check uses length() > 0 rather than isNotBlank, so a whitespace-only string
			// still reaches the JSON parser. Every line gets a fresh mutable map, even when there
			// are no taxes.
			if(temp.getImpuestosJson() != null && temp.getImpuestosJson().length() > 0) {
				JSONObject jsonTax=new JSONObject(temp.getImpuestosJson());

				for(String tax : jsonTax.keySet()) {
					// Each top-level key is a tax whose object carries its amount under "v":
					// {"T1":{"v":"16.00"}} maps T1 to 16.00. A missing "v" gives ZERO, and a
					// non-object value throws JSONException.
					partida.getImpuestosMap().put(tax, jsonTax.getJSONObject(tax).optBigDecimal("v",NumericUtils.ZERO));
				}
			}
			partidas.add(partida);
		}
		return partidas;
	}

	/**
	 * Rebuilds impuestosMap on each income from its stored JSON, using the same {key:{"v":amount}}
	 * layout as toPartidas, and returns the same list it received.
	 */
	public static List<IngresoDto> parseIngresoImpuestos(List<IngresoDto> lstData){
		for(IngresoDto temp:lstData) {
			if(StringUtils.isNotBlank(temp.getImpuestos())) {
				temp.setImpuestosMap(new HashMap<>());
				JSONObject jsonTax=new JSONObject(temp.getImpuestos());

				for(String tax : jsonTax.keySet()) {
					temp.getImpuestosMap().put(tax, jsonTax.getJSONObject(tax).optBigDecimal("v",NumericUtils.ZERO));
				}
			}else {
				// Collections.EMPTY_MAP is immutable, so later puts into impuestosMap on documents
				// without taxes throw UnsupportedOperationException.
				temp.setImpuestosMap(Collections.EMPTY_MAP);
			}
		}
		return lstData;
	}

	/**
	 * Same parsing as parseIngresoImpuestos, applied to expense documents, including the immutable
	 * empty map when there are no taxes.
	 */
	public static List<EgresoDto> parseEgresoImpuestos(List<EgresoDto> lstData){
		for(EgresoDto temp:lstData) {
			if(StringUtils.isNotBlank(temp.getImpuestos())) {
				temp.setImpuestosMap(new HashMap<>());
				JSONObject jsonTax=new JSONObject(temp.getImpuestos());

				for(String tax : jsonTax.keySet()) {
					temp.getImpuestosMap().put(tax, jsonTax.getJSONObject(tax).optBigDecimal("v",NumericUtils.ZERO));
				}
			}else {
				temp.setImpuestosMap(Collections.EMPTY_MAP);
			}
		}
		return lstData;
	}

	/**
	 * Reads the "imps" string array from each product's extra JSON and marks each name TRUE:
	 * {"imps":["a","b"]} gives a→true and b→true, and duplicate names collapse.
	 */
	public static List<ProductoDto> parseProductoImpuestos(List<ProductoDto> lstModificadores){
		for(ProductoDto mod:lstModificadores){
			if(StringUtils.isNotBlank(mod.getExtra())) {
				JSONObject json=new JSONObject(mod.getExtra());
				// When extra is blank or has no "imps", impuestosMap is left as it was, not
				// cleared.
				if(!json.has("imps")){
					continue;
				}
				JSONArray jsonImpuestos=json.getJSONArray("imps");
				mod.setImpuestosMap(new HashMap<>());
				for(int i=0;i<jsonImpuestos.length();i++) {
					mod.getImpuestosMap().put(jsonImpuestos.getString(i),Boolean.TRUE);
				}
			}
		}
		return lstModificadores;
	}

	/**
	 * Same "imps" parsing as parseProductoImpuestos, reading from the product extra JSON on each
	 * price-list row.
	 */
	public static List<ListaPrecioProductoDto> parseListaPrecioImpuestos(List<ListaPrecioProductoDto> listaPreciosProductos){
		for(ListaPrecioProductoDto mod:listaPreciosProductos){
			if(StringUtils.isNotBlank(mod.getProductoExtra())) {
				JSONObject json=new JSONObject(mod.getProductoExtra());
				if(!json.has("imps")){
					continue;
				}
				JSONArray jsonImpuestos=json.getJSONArray("imps");
				mod.setImpuestosMap(new HashMap<>());
				for(int i=0;i<jsonImpuestos.length();i++) {
					mod.getImpuestosMap().put(jsonImpuestos.getString(i),Boolean.TRUE);
				}
			}
		}
		return listaPreciosProductos;
	}

	/**
	 * Sets a fixed display name for three internal document types. All other types keep their
	 * existing beneficiary name.
	 */
	public static void applyBeneficiarioNombre(PagoRealizadoDto pr) {
		if ("Depreciacion".equals(pr.getTipoDocumento())) {
			pr.setBeneficiarioNombre("Depreciación Fiscal");
		} else if ("DedInmediata".equals(pr.getTipoDocumento())) {
			pr.setBeneficiarioNombre("Deducción Inmediata");
		} else if ("DedInmediataAct".equals(pr.getTipoDocumento())) {
			pr.setBeneficiarioNombre("Deducción Inmediata Actualización");
		}
	}

	/**
	 * Copies the shared person fields with PersonaMapper, then reads license data from the extra
	 * JSON. With a null extra, both license fields are left unset.
	 */
	public static OperadorDto toOperador(PersonaDto dto) {
		OperadorDto operador=new OperadorDto();
		PersonaMapper.copyPersona(operador, dto);

		if(dto.getExtra() != null) {
			JSONObject json=ExtraJsonParser.parse(dto.getExtra());
			operador.setNumeroLicencia(json.optString("numlic", ""));
			// LocalDate.parse expects ISO yyyy-MM-dd text and throws DateTimeParseException for
			// any other format. Without "viglic", the expiry stays unset, while a missing "numlic"
			// becomes "".
			if(json.has("viglic")) {
				operador.setVigenciaLicencia(LocalDate.parse(json.getString("viglic")));
			}
		}
		return operador;
	}
}

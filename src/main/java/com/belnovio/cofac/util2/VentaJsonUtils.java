/*
 * Converts sale, accounting and configuration data between org.json objects, Jackson-mapped
 * objects and the project's DTOs, and defines the short key names that these JSON documents use.
 * Product rows go out through productsToJson, which calls productToJson once per kept row and
 * recursively for nested subproducts and comments. They come back through parseProducts and
 * flattenProducts, which rebuild them with productFromJson and lay them out as one flat list.
 * Numeric helpers read sign codes or cash counts from JSON and total amounts through NumericUtils.
 * The parse helpers turn keyed JSON maps of folio, series and connection settings into config
 * objects. No state is kept between calls, and every JSON argument except the one given to
 * clearAllKeys is only read or added to.
 */
package com.belnovio.cofac.util2;

import com.belnovio.cofac.dto.empresa.bancos.support.DistribucionImpuestos;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.ventas.support.FolioConfig;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaInfoSupportDto;
import com.belnovio.cofac.dto.empresa.ventas.support.SerieConfig;
import com.belnovio.cofac.dto.empresa.ventas.support.VentaConexionSupport;
import com.belnovio.cofac.jasper.CuentaBalanzaComprobacion;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.PojoTable;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static and no instance state exists, so callers use the class without creating
 * it. Methods read the key names below whenever the JSON they handle needs them.
 */
public class VentaJsonUtils {
    /**
     * Several of the key constants below share one literal, for example "t", "p", "c", "n" and
     * "id". Constants with equal values name the same entry, so a single JSONObject can hold only
     * one of them at a time. They are usable together only when they go into different objects.
     */
    public static final String ORIGEN = "ori";
    /* llaves comunes */
    public static final String ID_KEY = "id";
    public static final String PERSONA_ID = "per_id";
    public static final String DESCRIPCION = "descr";
    public static final String CUENTA_COBRAR = "cxc";
    public static final String COBRO = "cobro";
    public static final String CUENTA_PAGAR = "cxp";
    public static final String PAGO = "pago";
    public static final String BANCO = "banco";
    public static final String DEPRECIACION = "depreciacion";
    public static final String INGRESO_CODE = "i";
    public static final String EGRESO_CODE = "e";
    public static final String ACTIVO_CODE = "ac";
    public static final String CO_CODE = "co";
    public static final String PASIVO_CODE = "p";
    public static final String OTRO_CODE = "o";
    public static final String CAPITAL_CODE = "c";
    /**
     * computeAccountBalance reads this key as a required sign code for the abonos amount: 1 adds
     * it, 2 subtracts it, and any other value ignores it.
     */
    public static final String ACTIVO_KEY = "a";
    /**
     * computeAccountBalance reads this key as a required sign code for the by-nature balance. The
     * same literal is also the store key that parseFolioConfigs and parseSerieConfigs read under
     * TIENDA_KEY.
     */
    public static final String TOTAL_KEY = "t";
    /**
     * computeAccountBalance reads this key as an optional sign code for the initial balance and
     * treats a missing key as 0, which means the balance is ignored.
     */
    public static final String CONCEPTO = "si";
    /**
     * computeAccountBalance reads this key as an optional sign code for the current balance. It
     * defaults to 0 when absent, so that amount is ignored.
     */
    public static final String SALDO_ACTUAL = "sa";
    public static final String DEBE = "de";
    public static final String HABER = "ha";
    public static final String CO_CODIGO = "co";
    public static final String EMISOR = "emi";
    public static final String RECEPTOR = "rec";
    public static final String PAGO_MXN = "pag_mxn";
    public static final String FACTOR_PAGO = "factor_pag";
    public static final String FACTOR_COMPRA = "factor_com";
    public static final String IMPUESTO = "imp";
    public static final String DESCUENTO_IMPUESTO = "desc_imp";
    public static final String BASE_IVA_GENERAL = "base_iva_gral";
    public static final String BASE_IVA_ZFN = "base_iva_zfn";
    public static final String BASE_IVA_ZFS = "base_iva_zfs";
    public static final String BASE_IVA_CERO = "base_iva_cero";
    public static final String BASE_IVA_EXENTO = "base_iva_exento";
    public static final String BASE_NO_OBJETO = "base_no_objeto";
    public static final String DESC_IVA_GENERAL = "desc_iva_gral";
    public static final String DESC_IVA_ZFN = "desc_iva_zfn";
    public static final String DESC_IVA_ZFS = "desc_iva_zfs";
    public static final String DESC_IVA_CERO = "desc_iva_cero";
    public static final String DESC_IVA_EXENTO = "desc_iva_exento";
    public static final String DESC_NO_OBJETO = "desc_no_objeto";
    public static final String GRAVADO = "gravado";
    public static final String GRAVADO_POR_DED = "gravado_por_ded";
    public static final String EXENTO = "exento";
    public static final String EXENTO_POR_DED = "exento_por_ded";
    public static final String SUBSIDIO_EMPLEO = "sub_empl";
    public static final String PTU = "ptu";
    public static final String ISR_RETENIDO = "isr_ret";
    public static final String ISR_REINTEGRO = "isr_rein";
    public static final String ISR_COMPENSADO = "isr_comp";
    public static final String ISR_AJUSTE_SUBSIDIO = "isr_ajus_sub";
    public static final String IMSS = "imss";
    public static final String INFONAVIT = "infonavit";
    public static final String FONACOT = "fonacot";
    public static final String REGIMEN_FISCAL = "rf";
    public static final String REGIMEN_FISCAL_RECEPTOR = "rf_rec";
    public static final String COMPLEMENTO = "com";
    public static final String CARACTERISTICAS = "caracts";
    public static final String GLOBAL = "global";
    public static final String PERIODICIDAD = "periodicidad";
    public static final String MESES = "meses";
    public static final String ANIO = "anio";
    public static final String COTIZACION = "coti";
    /**
     * Shares its literal with FORMA, so the two cannot both be stored in one object.
     */
    public static final String FOLIO = "fo";
    public static final String PUNTO_VENTA = "pdv";
    public static final String TIENDA_KEY = "t";
    public static final String FECHA_EMISION = "fe";
    public static final String PERIODO = "pe";
    public static final String ORDEN_SERIE = "ord_ser";
    public static final String SERIE = "s";
    public static final String FACTURA = "f";
    public static final String ID_ALTERNO = "id";
    public static final String DIVISA_ORIGEN = "div_ori";
    public static final String MONEDA = "mo";
    public static final String TIPO_CAMBIO = "tc";
    public static final String TIPO_CAMBIO_USD = "tcu";
    public static final String SUBTOTAL = "su";
    public static final String DESCUENTO = "de";
    public static final String TOTAL = "to";
    public static final String CUENTA_KEY = "cu";
    public static final String IMPORTE = "im";
    public static final String INE = "ine";
    public static final String PROCESO = "proceso";
    public static final String COMITE = "comite";
    public static final String ID_CONTABILIDAD = "id_cont";
    public static final String ENTIDADES = "entidades";
    public static final String CLAVE_ENTIDAD = "clave_ent";
    public static final String AMBITO = "ambito";
    /* Leyendas Fiscales */
    public static final String LEYENDAS_FISCALES = "leyendasFiscales";
    /**
     * Shares its literal with DESCRIPCION_D, DATO_D and TIPO_D, so these cannot sit in the same
     * object.
     */
    public static final String DIA = "d";
    public static final String NUMERO = "n";
    public static final String TIPO = "t";
    public static final String CARTA_PORTE = "cartaPorte";
    public static final String CARTA_PORTE_30 = "cartaPorte30";
    public static final String CARTA_PORTE_31 = "cartaPorte31";
    public static final String CANCELACION = "cancelacion";
    public static final String ADDENDA = "addenda";
    public static final String PRECIO_KEY = "p";
    public static final String VALOR = "v";
    public static final String TIPO_CADENA = "tipocadena";
    public static final String CERTIFICADO_PAGO = "certificadopago";
    public static final String CADENA_PAGO = "cadenapago";
    public static final String SELLO_PAGO = "sellopago";
    /* productos */
    public static final String NUMERO_LICENCIA = "numlic";
    public static final String VIGENCIA_LICENCIA = "viglic";
    public static final String KIT = "kit";
    public static final String ID_A = "aId";
    public static final String CODIGO_C = "c";
    public static final String IMPUESTOS = "imps";
    public static final String PAQUETE = "paquete";
    public static final String NOMBRE_N = "n";
    public static final String DESCRIPCION_D = "d";
    public static final String OBSERVACION = "o";
    public static final String OBS_PID = "o_pid";
    public static final String OBS_ADI = "o_adi";
    public static final String OBS_CAN = "o_can";
    public static final String AGRUPACION = "agru";
    public static final String ID_A_SECUNDARIO = "aId";
    public static final String CANTIDAD = "c";
    public static final String COMMODITY = "comm";
    public static final String TIPO_PRODUCTO = "t";
    public static final String AREA = "a";
    public static final String DISENIO = "dise";
    public static final String SITUACION = "situ";
    /* peso y medida */
    public static final String DIMENSION = "dimen";
    public static final String ANCHO = "an";
    public static final String ALTO = "al";
    public static final String FORMA = "fo";
    public static final String UNIDAD_MEDIDA = "um";
    public static final String PESO = "pe";
    public static final String UNIDAD_PESO = "up";
    public static final String CARTA_PORTE_KEY = "cartaporte";
    public static final String MATERIAL_PELIGROSO = "matpel";
    public static final String EMBALAJE = "emba";
    public static final String VALOR_KEY = "val";
    public static final String MONEDA_KEY = "mon";
    /* Comercio Exterior */
    public static final String COMERCIO_EXTERIOR = "comext";
    public static final String FRACCION_ARANCELARIA = "fra_ara";
    public static final String SUBPRODUCTOS = "subproductos";
    public static final String PRODUCTO_ID = "pid";
    public static final String CANTIDAD_INVENTARIO = "can_inv";
    public static final String DESCRIPCION_PRODUCTO = "descr";
    public static final String CANTIDAD_KEY = "can";
    public static final String PRECIO_KEY_2 = "pre";
    public static final String SUBTOTAL_KEY = "sub";
    public static final String DESCUENTO_KEY = "des";
    public static final String IMPORTE_KEY = "imp";
    public static final String TOTAL_LINEA = "tot";
    public static final String IMPUESTOS_JSON = "impjson";
    public static final String COMENTARIOS = "comentarios";
    public static final String PID = "pid";
    public static final String DESCR_LINEA = "descr";
    public static final String CANTIDAD_LINEA = "can";
    public static final String PRECIO_LINEA = "pre";
    public static final String SUBTOTAL_LINEA = "sub";
    public static final String DESCUENTO_LINEA = "des";
    public static final String IMPORTE_LINEA = "imp";
    public static final String TOTAL_FINAL = "tot";
    public static final String IMPUESTOS_JSON_LINEA = "impjson";
    public static final String INCLUIR_IMPUESTOS = "incl_imps";
    public static final String LISTA_PRECIOS = "lst_pre";
    public static final String CLASE_RIESGO = "clase_riesgo";
    public static final String CLAVE_SUBPRODUCTO = "clave_sub";
    public static final String BANDERA_B = "b";
    public static final String SUBTIPO_S = "s";
    public static final String POSICION = "pos";
    public static final String PORCENTAJE = "por";
    public static final String TIPO_T = "t";
    public static final String LOTE = "l";
    public static final String VENCIMIENTO = "v";
    public static final String TIPO_T2 = "t";
    public static final String REGISTRO = "r";
    public static final String TIPO_T3 = "t";
    public static final String FECHA_F = "f";
    /**
     * This key and the FOLIO_ keys after it are each read with getBoolean or getInt in
     * parseFolioConfigs. Every one of them must be present in each folio entry, or parsing fails
     * with a JSONException.
     */
    public static final String FOLIO_FIJO_SEPARADO = "fss";
    public static final String FOLIO_ANIO_CUATRO = "ca4";
    public static final String FOLIO_ANIO_DOS = "ca2";
    public static final String FOLIO_ANIO_SEPARADO = "cass";
    public static final String FOLIO_MES = "cm";
    public static final String FOLIO_MES_SEPARADO = "cmss";
    public static final String FOLIO_POSICIONES = "p";
    public static final String FOLIO_TIENDA = "t";
    /**
     * parseSerieConfigs requires SERIE_CONTADO_CLIENTE and SERIE_PUBLICO_CONTADO.
     * SERIE_CLIENTE_CREDITO is optional and falls back to the cash-client series when absent.
     */
    public static final String SERIE_CONTADO_CLIENTE = "c";
    public static final String SERIE_PUBLICO_CONTADO = "p";
    public static final String SERIE_CLIENTE_CREDITO = "cc";
    public static final String MOTOR = "m";
    public static final String DATO_D = "d";
    public static final String DATO_D2 = "d2";
    public static final String DATO_D3 = "d3";
    public static final String PRECIO_P = "p";
    /**
     * computeCashTotal reads the count for each of these denomination keys with getBigDecimal, so
     * all of them must be present in the cash JSON it receives.
     */
    public static final String BILLETE_1000 = "B1000P";
    public static final String BILLETE_500 = "B500P";
    public static final String BILLETE_200 = "B200P";
    public static final String BILLETE_100 = "B100P";
    public static final String BILLETE_50 = "B50P";
    public static final String BILLETE_20 = "B20P";
    public static final String MONEDA_20 = "M20P";
    public static final String MONEDA_10 = "M10P";
    public static final String MONEDA_5 = "M5P";
    public static final String MONEDA_2 = "M2P";
    public static final String MONEDA_1 = "M1P";
    public static final String MONEDA_50C = "M50C";
    public static final String MONEDA_20C = "M20C";
    public static final String MONEDA_10C = "M10C";
    public static final String MONEDA_5C = "M5C";
    /* Dolares */
    public static final String DOLAR = "usd";
    /**
     * parseVentaConexiones reads TIENDA through CLAVE as required fields of each connection entry.
     * PUERTO must be an integer.
     */
    public static final String TIENDA = "tienda";
    public static final String INSTANCIA = "instancia";
    public static final String SERVIDOR = "servidor";
    public static final String PUERTO = "puerto";
    public static final String BASE_DATOS = "base";
    public static final String USUARIO = "usuari";
    public static final String CLAVE = "clave";
    public static final String TOTAL_PERCEPCIONES = "totper";
    public static final String PERCEPCIONES_EXENTAS = "perexe";
    public static final String DEDUCCIONES = "ded";
    public static final String IMPUESTO_LOCAL = "imploc";
    public static final String SUBSIDIO_CORRESPONDIENTE = "subcor";
    public static final String SUBSIDIO_ENTREGADO = "subent";
    public static final String SUBSIDIO_NO_CORRESPONDIENTE = "subquenocor";
    public static final String SUBSIDIO_ENTREGADO_NO_CORRESPONDIENTE = "subentnocor";
    public static final String ISR_PROVISIONAL = "isrprov";
    public static final String ISR_REINTEGRADO = "isrreint";
    public static final String DETERMINADO = "deter";
    public static final String AJUSTE = "ajuste";
    public static final String USAR = "usar";
    public static final String BG_COLOR = "bgc";
    public static final String BG_COLOR_ALT = "bgca";
    public static final String FG_COLOR = "fgc";
    public static final String FG_COLOR_ALT = "fgca";
    public static final String BORDE_COLOR = "borc";
    public static final String BORDE_SIZE = "bors";
    public static final String BORDE_RADIO = "borr";
    public static final String WIDTH = "wid";
    public static final String HEIGHT = "hei";
    public static final String TEXTO_SIZE = "txs";
    public static final String TEXTO_BOLD = "txb";
    public static final String TEXTO_ITALIC = "txi";
    public static final String CAJA_ID = "caja_id";
    public static final String IMPRESION_PREDETERMINADA = "impresion_predeterminada";
    public static final String IMPRESORA_TICKETS = "impresora_tickets";
    public static final String IMPRESORA_NORMAL = "impresora_normal";
    public static final String ANCHO_TABLA_TICKETS = "ancho_tabla_tickets";
    public static final String ANCHO_CATEGORIAS = "ancho_categorias";
    public static final String ALTO_BOTON_REGRESAR = "alto_boton_regresar";
    public static final String ALTO_BOTON_PRODUCTO = "alto_boton_producto";
    public static final String ANCHO_BOTON_PRODUCTO = "ancho_boton_producto";
    public static final String VALIGN_BOTON_PRODUCTO = "valign_boton_producto";
    public static final String ALTO_BOTON_COMENTARIO = "alto_boton_comentario";
    public static final String ANCHO_BOTON_COMENTARIO = "ancho_boton_comentario";
    /* NOMINA SAT */
    public static final String SITUACIONES = "situaciones";
    public static final String NOMINA = "nomina";
    public static final String ASIMILABLES = "asimilables";
    public static final String AGUINALDO = "aguinaldo";
    public static final String FINIQUITO = "finiquito";
    /* OPCIONES-NOMINA */
    public static final String POSICION_NOMINA = "pos";
    public static final String FORMULA = "formu";
    public static final String PRIMA_DOMINICAL = "prima_dominical";
    public static final String PENSION_ALIMENTICIA_1 = "pen_alim_1";
    public static final String PENSION_ALIMENTICIA_1_TIPO = "pen_alim_1_tipo";
    public static final String PENSION_ALIMENTICIA_2 = "pen_alim_2";
    public static final String PENSION_ALIMENTICIA_2_TIPO = "pen_alim_2_tipo";
    public static final String FONDO_AHORRO = "fondo_ahorro";
    public static final String CAJA_AHORRO = "caja_ahorro";
    public static final String CAJA_AHORRO_TIPO = "caja_ahorro_tipo";
    public static final String VALE_DESPENSA_EFECTIVO = "val_desp_efec";
    public static final String VALE_DESPENSA_EFECTIVO_TIPO = "val_desp_efec_tipo";
    public static final String VALE_RESTAURANTE_EFECTIVO = "val_rest_efec";
    public static final String VALE_RESTAURANTE_EFECTIVO_TIPO = "val_rest_efec_tipo";
    public static final String VALE_GASOLINA_EFECTIVO = "val_gaso_efec";
    public static final String VALE_GASOLINA_EFECTIVO_TIPO = "val_gaso_efec_tipo";
    public static final String VALE_ROPA_EFECTIVO = "val_ropa_efec";
    public static final String VALE_ROPA_EFECTIVO_TIPO = "val_ropa_efec_tipo";
    public static final String AYUDA_RENTA_EFECTIVO = "ayuda_renta_efec";
    public static final String AYUDA_RENTA_EFECTIVO_TIPO = "ayuda_renta_efec_tipo";
    public static final String AYUDA_TRANSPORTE_EFECTIVO = "ayuda_transpo_efec";
    public static final String AYUDA_TRANSPORTE_EFECTIVO_TIPO = "ayuda_transpo_efec_tipo";
    public static final String TRABAJADOR_A_DISTANCIA = "trabajador_a_distancia";
    /* Tipos de Trabajador IMSS */
    public static final String IMSS_TIPO_TRABAJADOR = "imss_tipo_trabajador";
    /* FACTOR INFONAVIT */
    public static final String INFONAVIT_INICIO = "infonavit_inicio";
    public static final String INFONAVIT_TIPO = "infonavit_tipo";
    public static final String INFONAVIT_PORCENTAJE = "infonavit_porcentaje";
    public static final String INFONAVIT_CUOTAFIJA = "infonavit_cuotafija";
    public static final String INFONAVIT_NOSALARIOS = "infonavit_nosalarios";
    public static final String ISR_CALCULO = "isr_calculo";
    public static final String TIPO_ISN = "t";
    public static final String PERCEPCION_ISN = "p";
    public static final String IGNORAR_ISN_CALCULO = "ignorar_isn_calculo_impuestos";
    public static final String SUSTITUCION = "sustitucion";
    public static final String ANIO_AGUINALDO = "an_agu";
    public static final String ANIO_VACACIONES = "an_vac";
    public static final String DIAS_AGUINALDO = "dap";
    public static final String DIAS_VACACIONES = "dvdp";
    public static final String DIAS_PRIMA_VACACIONAL = "dpvp";
    public static final String NACIONALIDAD = "nacionalidad";
    public static final String ESCOLARIDAD = "escolaridad";
    public static final String ESTADO_CIVIL = "estado_civil";
    public static final String LUGAR_NACIMIENTO = "lugar_nacimiento";
    public static final String TIPO_SANGRE = "tipo_sangre";
    public static final String MEDIO_TRANSPORTE = "medio_transporte";
    public static final String TELEFONO_CASA = "telefono_casa";
    public static final String TELEFONO_CELULAR = "telefono_celular";
    public static final String AVISAR_A_NOMBRE = "avisar_a_nombre";
    public static final String AVISAR_A_PARENTESCO = "avisar_a_parentesco";
    public static final String AVISAR_A_TELEFONO = "avisar_a_telefono";
    public static final String TEXTO_CUENTA_POR_COBRAR = "Cuenta Por Cobrar";
    public static final String TEXTO_CUENTA_POR_PAGAR = "Cuenta Por Pagar";
    public static final String TEXTO_INGRESO = "Ingreso";
    public static final String TEXTO_EGRESO = "Egreso";
    public static final String TEXTO_ACTIVO_FIJO = "Activo Fijo";
    public static final String TEXTO_POLIZA = "Póliza";
    public static final String TEXTO_ASIENTO = "Asiento";
    public static final String CONDICION = "condicion";
    public static final String PLANTILLA = "plantilla";
    public static final String TIPO_D = "d";
    public static final String TIPO_R = "r";
    public static final String TIPO_N = "n";
    public static final String TIPO_M = "m";
    public static final String TIPO_A = "a";
    public static final String NOMBRE = "nombre";
    public static final String RFCS = "rfcs";
    /**
     * Besides "o", this is the sub-key that computeAccountBalance skips, because only the other
     * sub-keys are parsed as account ids.
     */
    public static final String PERSONA_P = "p";
    public static final String TIPO_N2 = "n";
    public static final String LP_KEY = "lp";
    public static final String CLAVE_VALOR = "cv";
    public static final String TIPO_PRECIO = "tp";
    public static final String FORMATO_F = "f";
    public static final String VERSION = "v";
    public static final String ATRIBUTOS = "atrs";
    public static final String ELEMENTOS = "eles";
    public static final String ASUNTO = "a";
    public static final String UUID = "u";
    public static final String CORREO_C = "c";
    public static final String VERSION_MAIL = "v";
    /* opciones Varias */
    public static final String MAIL_FROM = "mailfrom";
    public static final String REPLY_TO = "replyto";
    public static final String RETURN_PATH = "returnpath";
    public static final String COFAC_SENDER = "cofacsender";

    /**
     * Returns an empty object for null or a zero-length string, so callers never have to check for
     * null. Any other text is parsed as-is, and text that is not a JSON object, including
     * whitespace, makes the constructor throw JSONException.
     */
    public static JSONObject parseJsonOrEmpty(String value) {
        return (value != null && value.length() > 0) ? new JSONObject(value) : new JSONObject();
    }

    /**
     * Serializes with the mapper the caller passes in, so that mapper's settings decide the
     * output. Any failure is printed and then rethrown as an unchecked RuntimeException, which
     * lets callers skip the checked Jackson exceptions.
     */
    public static String toJsonString(ObjectMapper om, Object object) {
        try {
            return om.writeValueAsString(object);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Goes through the serialized text, so the resulting JSONObject is built fresh from the string
     * and shares no objects with the source. It throws if the mapper writes something other than a
     * JSON object, such as an array.
     */
    public static JSONObject toJsonObject(ObjectMapper om, Object object) {
        return new JSONObject(toJsonString(om, object));
    }

    /**
     * Deserializes into the given class. Failures are printed and wrapped in a RuntimeException,
     * so a malformed or mismatched document never comes back as null.
     */
    public static <T> T readJsonAs(ObjectMapper om, String json, Class<T> clzz) {
        try {
            return om.readValue(json, clzz);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Serializes the JSONObject back to text and reuses the string overload, so both share the
     * same mapping and error handling.
     */
    public static <T> T readJsonAs(ObjectMapper om, JSONObject json, Class<T> clzz) {
        return readJsonAs(om, json.toString(), clzz);
    }

    /**
     * Builds a generic JavaType such as mainClass<paramClass>, so that a generic container's
     * element type is known when mapping. With a plain Class argument that type would be lost.
     */
    public static <S, T> S readJsonParametric(ObjectMapper om, String json, Class<S> mainClass,
                                              Class<T> paramClass) {
        // Only one type parameter is supported. mainClass is expected to declare exactly one,
        // otherwise the type factory rejects the combination.
        JavaType javaType = om.getTypeFactory().constructParametricType(mainClass, paramClass);
        // Unlike readJsonAs, failures are wrapped without printing a stack trace.
        try {
            return om.readValue(json, javaType);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the object stored under key in padre and creates it on first use. getJSONObject
     * throws when the key exists but holds something other than an object.
     */
    public static JSONObject getOrCreateChild(String key, JSONObject padre) {
        if (padre.has(key)) {
            return padre.getJSONObject(key);
        } else {
            // The new child is put into padre before it is returned. Anything the caller later
            // writes into the returned object therefore appears inside padre with no second put.
            JSONObject child = new JSONObject();
            padre.put(key, child);
            return child;
        }
    }

    /**
     * Writes only non-null amounts that NumericUtils.gtZero accepts. For zero, negative or null
     * values the method does nothing, so an earlier value under the same key stays in place
     * instead of being removed.
     */
    public static void putIfPositive(JSONObject json, String key, BigDecimal value) {
        if (value != null && NumericUtils.gtZero(value)) {
            json.put(key, value);
        }
    }

    /**
     * Borra todas las llaves del objeto Json sin eliminar las referencias.
     * Esto evita que se cambie la referencia en los diferentes lugares en donde 
     * se ocupa el objeto.
     */
    public static void clearAllKeys(JSONObject json) {
        // The length check is needed because JSONObject.names() gives null, not an empty array,
        // for an object with no keys. Without it the loop would throw NullPointerException.
        if (json.length() > 0) {
            // names() is a snapshot of the keys, so removing entries while walking it is safe from
            // concurrent modification. The JSONObject itself keeps its identity for every holder
            // of the reference.
            JSONArray names = json.names();
            for (int i = 0; i < names.length(); i++) {
                json.remove(names.getString(i));
            }
        }
    }

    /**
     * Returns the keys of json[mainKey] sorted by their integer "p" position, starting at 1 and
     * stopping at the first missing position. For example,
     * {"x":{"p":1},"y":{"p":2,"o":"m"},"z":{"p":4}} gives ["x","manual_y"]: z is dropped because
     * position 3 does not exist. A missing mainKey or an empty object gives an empty list.
     */
    public static List<String> listOrderedKeys(String mainKey, JSONObject json) {
        List<String> keys = new ArrayList<>();
        if (json.has(mainKey)) {
            JSONObject main = json.getJSONObject(mainKey);
            if (main != null && main.length() > 0) {
                Map<Integer, String> positions = new HashMap<>();
                Map<String, String> operation = new HashMap<>();
                for (String key : main.keySet()) {

                    // Each entry must be an object with an integer "p", or getJSONObject or getInt
                    // throws. If two entries share a "p" value, only one of them survives in
                    // positions, and which one depends on the keySet iteration order.
                    JSONObject jsonValue = main.getJSONObject(key);
                    positions.put(jsonValue.getInt("p"), key);
                    // A missing "o" counts as "+". Only the value "m" changes the output, where it
                    // adds the "manual_" prefix.
                    operation.put(key, jsonValue.has("o") ? jsonValue.getString("o") : "+");
                }
                /* Se buscan ordenadas las keys por posición */
                int position = 1;
                String key;
                // The do-while checks the key found at the current position, so the loop ends on
                // the first null after it has already counted that position.
                do {
                    key = positions.get(position);
                    if (key != null) {
                        String operationKey = operation.get(key);
                        keys.add(("m".equals(operationKey) ? "manual_" : "") + key);
                    }
                    position++;
                } while (key != null);
            }
        }
        return keys;
    }

    /**
     * Obtiene la suma de las cuentas configuradas.
     */
    public static BigDecimal sumBalances(Map<Integer, CuentaContableDto> cuentasContables,
                                         Map<String, CuentaBalanzaComprobacion> abalanzas, JSONObject json) {
        BigDecimal sum = NumericUtils.ZERO;
        if (json != null && json.length() > 0) {
            for (String key : json.keySet()) {
                // Every value must be a JSON object, or getJSONObject throws JSONException.
                JSONObject accountJson = json.getJSONObject(key);
                String operationKey = accountJson.has("o") ? accountJson.getString("o") : "+";
                if ("+".equals(operationKey)) {
                    sum = NumericUtils.bgAdd(sum, computeAccountBalance(cuentasContables, abalanzas, accountJson));
                } else {
                    sum = NumericUtils.bgDel(sum, computeAccountBalance(cuentasContables, abalanzas, accountJson));
                }
            }
        }
        return sum;
    }

    /**
     * Totals one account group. Every sub-key other than "p" and "o" is an account id pointing to
     * an object of sign codes. Each amount from the matching CuentaBalanzaComprobacion uses bgAdd
     * when its code is 1, bgDel when it is 2, and is skipped for any other code. For
     * {"12":{"si":1,"c":0,"a":2,"t":0}} the result is bgDel(bgAdd(0, saldoInicial), abonos).
     */
    public static BigDecimal computeAccountBalance(
            Map<Integer, CuentaContableDto> cuentasContables,
            Map<String, CuentaBalanzaComprobacion> abalanzas, JSONObject accountJson) {
        BigDecimal sum = NumericUtils.ZERO;
        for (String subKey : accountJson.keySet()) {
            // The group's "p" and "o" entries share the object with the account ids, so they must
            // be excluded before Integer.parseInt. A non-numeric sub-key of any other name throws
            // NumberFormatException.
            if (!PERSONA_P.equals(subKey) && !"o".equals(subKey)) {
                JSONObject opJson = accountJson.getJSONObject(subKey);
                // Ids with no account in cuentasContables are skipped quietly rather than failing.
                CuentaContableDto cuentaContable = cuentasContables.get(Integer.parseInt(subKey));
                if (cuentaContable == null) {
                    continue;
                }
                // The balance row is looked up by the account's cuenta value, not by its id.
                // Accounts without a row in abalanzas add nothing.
                CuentaBalanzaComprobacion cuentaBalanzaComprobacion = abalanzas.get(cuentaContable.getCuenta());
                if (cuentaBalanzaComprobacion == null) {
                    continue;
                }
                // The "si" and "sa" codes are optional and default to 0, which means ignore. "c",
                // "a" and "t" are required, and getInt throws JSONException when any of them is
                // missing.
                int initialBalanceSign = opJson.has(CONCEPTO) ? opJson.getInt(CONCEPTO) : 0;
                int currentBalanceSign = opJson.getInt("c");
                int balanceByOrigenSign = opJson.getInt(ACTIVO_KEY);
                int balanceByNature = opJson.getInt(TOTAL_KEY);
                int currentSign = opJson.has(SALDO_ACTUAL) ? opJson.getInt(SALDO_ACTUAL) : 0;

                if (1 == initialBalanceSign) {
                    sum = NumericUtils.bgAdd(sum, cuentaBalanzaComprobacion.getSaldoInicial());
                } else if (2 == initialBalanceSign) {
                    sum = NumericUtils.bgDel(sum, cuentaBalanzaComprobacion.getSaldoInicial());
                }

                if (1 == currentBalanceSign) {
                    sum = NumericUtils.bgAdd(sum, cuentaBalanzaComprobacion.getCargos());
                } else if (2 == currentBalanceSign) {
                    sum = NumericUtils.bgDel(sum, cuentaBalanzaComprobacion.getCargos());
                }

                if (1 == balanceByOrigenSign) {
                    sum = NumericUtils.bgAdd(sum, cuentaBalanzaComprobacion.getAbonos());
                } else if (2 == balanceByOrigenSign) {
                    sum = NumericUtils.bgDel(sum, cuentaBalanzaComprobacion.getAbonos());
                }

                // The by-nature amount is built from cargos and abonos by
                // CfdiReportUtils.balanceByNature, according to the account's naturaleza. It is
                // then signed with the same 1/2 rule as the other amounts.
                if (1 == balanceByNature) {
                    sum = NumericUtils.bgAdd(sum, CfdiReportUtils.balanceByNature(cuentaContable.getNaturaleza(),
                            cuentaBalanzaComprobacion.getCargos(), cuentaBalanzaComprobacion.getAbonos()));
                } else if (2 == balanceByNature) {
                    sum = NumericUtils.bgDel(sum, CfdiReportUtils.balanceByNature(cuentaContable.getNaturaleza(),
                            cuentaBalanzaComprobacion.getCargos(), cuentaBalanzaComprobacion.getAbonos()));
                }

                if (1 == currentSign) {
                    sum = NumericUtils.bgAdd(sum, cuentaBalanzaComprobacion.getSaldoActual());
                } else if (2 == currentSign) {
                    sum = NumericUtils.bgDel(sum, cuentaBalanzaComprobacion.getSaldoActual());
                }
            }
        }
        return sum;
    }

    /**
     * Computa el total en efectivo de acuerdo al valor de cada billete o moneda
     * y el tipo de cambio del dólar
     */
    public static BigDecimal computeCashTotal(JSONObject json,
                                              BigDecimal tipoCambioUsd) {
        BigDecimal total = NumericUtils.ZERO;
        total = NumericUtils.bgAdd(total, NumericUtils.bgMuliply(json.getBigDecimal(BILLETE_1000),
                CatalogConstants.denomination1000));
        total = NumericUtils.bgAdd(total,
                NumericUtils.bgMuliply(json.getBigDecimal(BILLETE_500), CatalogConstants.denomination500));
        total = NumericUtils.bgAdd(total,
                NumericUtils.bgMuliply(json.getBigDecimal(BILLETE_200), CatalogConstants.denomination200));
        total = NumericUtils.bgAdd(total,
                NumericUtils.bgMuliply(json.getBigDecimal(BILLETE_100), CatalogConstants.denomination100));
        total = NumericUtils.bgAdd(total,
                NumericUtils.bgMuliply(json.getBigDecimal(BILLETE_50), CatalogConstants.denomination50));
        // The 20 bill count and the 20 coin count are both multiplied by denomination20, so they
        // add to the total in the same way.
        total = NumericUtils.bgAdd(total,
                NumericUtils.bgMuliply(json.getBigDecimal(BILLETE_20), CatalogConstants.denomination20));
        total = NumericUtils.bgAdd(total,
                NumericUtils.bgMuliply(json.getBigDecimal(MONEDA_20), CatalogConstants.denomination20));
        total = NumericUtils.bgAdd(total,
                NumericUtils.bgMuliply(json.getBigDecimal(MONEDA_10), CatalogConstants.denomination10));
        total = NumericUtils.bgAdd(total,
                NumericUtils.bgMuliply(json.getBigDecimal(MONEDA_5), CatalogConstants.denomination5));
        total = NumericUtils.bgAdd(total,
                NumericUtils.bgMuliply(json.getBigDecimal(MONEDA_2), CatalogConstants.denomination2));
        // The one-peso coin count is added as-is, without a denomination multiplier.
        total = NumericUtils.bgAdd(total,
                json.getBigDecimal(MONEDA_1));
        total = NumericUtils.bgAdd(total,
                NumericUtils.bgMuliply(json.getBigDecimal(MONEDA_50C), CatalogConstants.denomination0Point5));
        total = NumericUtils.bgAdd(total,
                NumericUtils.bgMuliply(json.getBigDecimal(MONEDA_20C), CatalogConstants.denomination0Point2));
        total = NumericUtils.bgAdd(total,
                NumericUtils.bgMuliply(json.getBigDecimal(MONEDA_10C), CatalogConstants.denomination0Point1));
        total = NumericUtils.bgAdd(total,
                NumericUtils.bgMuliply(json.getBigDecimal(MONEDA_5C), CatalogConstants.denomination0Point05));
        // Dollars count only when tipoCambioUsd is non-null and passes gtZero. In that case the
        // "usd" count times the rate is added. Otherwise the "usd" key is not read at all.
        if (tipoCambioUsd != null && NumericUtils.gtZero(tipoCambioUsd)) {
            total = NumericUtils.bgAdd(total,
                    NumericUtils.bgMuliply(json.getBigDecimal(DOLAR), tipoCambioUsd));
        }
        return total;
    }

    /**
     * Each key of apiFolio is a numeric id and each value is a folio settings object. Every field
     * is read with a throwing getter, so any missing key or non-integer id aborts the whole parse.
     * The list follows the JSON keySet order, not numeric id order.
     */
    public static List<FolioConfig> parseFolioConfigs(JSONObject apiFolio) {
        List<FolioConfig> configs = new ArrayList<>();
        for (String id : apiFolio.keySet()) {
            JSONObject data = apiFolio.getJSONObject(id);
            FolioConfig config = new FolioConfig();
            config.setId(Integer.parseInt(id));
            // The store comes from TIENDA_KEY and the fixed part from FACTURA. The flag fields
            // after them must be real booleans or strings that getBoolean accepts.
            config.setTienda(data.getString(TIENDA_KEY));
            config.setFijo(data.getString(FACTURA));
            config.setFijoSep(data.getBoolean(FOLIO_FIJO_SEPARADO));
            config.setAnioCuatro(data.getBoolean(FOLIO_ANIO_CUATRO));
            config.setAnioDos(data.getBoolean(FOLIO_ANIO_DOS));
            config.setAnioSep(data.getBoolean(FOLIO_ANIO_SEPARADO));
            config.setMes(data.getBoolean(FOLIO_MES));
            config.setMesSep(data.getBoolean(FOLIO_MES_SEPARADO));
            config.setPosiciones(data.getInt(FOLIO_POSICIONES));
            configs.add(config);
        }
        return configs;
    }

    /**
     * Indexes the parsed folios by id. Keys that parse to the same number, such as "1" and "01",
     * collide, and the one iterated last wins.
     */
    public static Map<Integer, FolioConfig> parseFolioConfigMap(JSONObject apiFolio) {
        List<FolioConfig> configs = parseFolioConfigs(apiFolio);
        Map<Integer, FolioConfig> map = new HashMap<>();
        for (FolioConfig config : configs) {
            map.put(config.getId(), config);
        }
        return map;
    }

    /**
     * Builds one SerieConfig per numeric key. The store and both cash series are required, while
     * the credit series is optional.
     */
    public static List<SerieConfig> parseSerieConfigs(JSONObject apiSeries) {
        List<SerieConfig> configs = new ArrayList<>();
        for (String id : apiSeries.keySet()) {
            JSONObject data = apiSeries.getJSONObject(id);
            SerieConfig config = new SerieConfig();
            config.setId(Integer.parseInt(id));
            config.setTienda(data.getString(TIENDA_KEY));
            config.setSerieClientesContado(data.getString(SERIE_CONTADO_CLIENTE));
            config.setSeriePublicoContado(data.getString(SERIE_PUBLICO_CONTADO));
            // When "cc" is absent, optString returns the cash-client series already set on this
            // config. That setter must therefore run before this line for the fallback to work.
            config.setSerieClientesCredito(data.optString(SERIE_CLIENTE_CREDITO, config.getSerieClientesContado()));
            configs.add(config);
        }
        return configs;
    }

    /**
     * Indexes the series by parsed id. As with folios, ids that parse to the same number overwrite
     * each other in iteration order.
     */
    public static Map<Integer, SerieConfig> parseSerieConfigMap(JSONObject apiSeries) {
        List<SerieConfig> configs = parseSerieConfigs(apiSeries);
        Map<Integer, SerieConfig> map = new HashMap<>();
        for (SerieConfig config : configs) {
            map.put(config.getId(), config);
        }
        return map;
    }

    /**
     * Reads one connection per numeric key, using the long-form keys rather than the short folio
     * keys. Every field is required, and PUERTO must be an integer.
     */
    public static List<VentaConexionSupport> parseVentaConexiones(
            JSONObject apiConexiones) {
        List<VentaConexionSupport> conexiones = new ArrayList<>();
        for (String id : apiConexiones.keySet()) {
            JSONObject data = apiConexiones.getJSONObject(id);
            VentaConexionSupport conexion = new VentaConexionSupport();
            conexion.setId(Integer.parseInt(id));
            conexion.setTienda(data.getString(TIENDA));
            conexion.setServidor(data.getString(SERVIDOR));
            conexion.setInstancia(data.getString(INSTANCIA));
            conexion.setPuerto(data.getInt(PUERTO));
            conexion.setBase(data.getString(BASE_DATOS));
            conexion.setUsuario(data.getString(USUARIO));
            conexion.setClave(data.getString(CLAVE));
            conexiones.add(conexion);
        }

        return conexiones;
    }

    /**
     * Copies tax totals from apiImpuestos into impuestos. Any missing key yields ZERO rather than
     * null, so later arithmetic on these fields does not need null checks.
     */
    public static void fillImpuestos(JSONObject apiImpuestos,
                                     DistribucionImpuestos impuestos) {
        /* Los almacena todos */
        String traslThdrivaGralKey16 = CfdiReportUtils.taxDisplayName("Traslado", "IVA",
                CatalogConstants.sixteen);
        String traslIvaGralKey8 = CfdiReportUtils.taxDisplayName("Traslado", "IVA",
                CatalogConstants.eight);
        // The same JSONObject is handed over, so later changes to apiImpuestos are visible through
        // impuestos.getJson().
        impuestos.setJson(apiImpuestos);
        impuestos.setIvaGral16(apiImpuestos.optBigDecimal(traslThdrivaGralKey16, NumericUtils.ZERO));
        impuestos.setIvaGral8(apiImpuestos.optBigDecimal(traslIvaGralKey8, NumericUtils.ZERO));
        // The general IVA is the bgAdd of the two rate-specific amounts, so it must be set after
        // both of them.
        impuestos.setIvaGral(NumericUtils.bgAdd(impuestos.getIvaGral16(), impuestos.getIvaGral8()));
        // The IMPUESTO and DESCUENTO_IMPUESTO values fill the ISR base and ISR discount fields.
        impuestos.setBaseIsr(apiImpuestos.optBigDecimal(VentaJsonUtils.IMPUESTO, NumericUtils.ZERO));
        impuestos.setDescIsr(apiImpuestos.optBigDecimal(VentaJsonUtils.DESCUENTO_IMPUESTO, NumericUtils.ZERO));
        impuestos.setBaseIvaGral(apiImpuestos.optBigDecimal(VentaJsonUtils.BASE_IVA_GENERAL, NumericUtils.ZERO));
        impuestos.setBaseIvaZfn(apiImpuestos.optBigDecimal(VentaJsonUtils.BASE_IVA_ZFN, NumericUtils.ZERO));
        impuestos.setBaseIvaZfs(apiImpuestos.optBigDecimal(VentaJsonUtils.BASE_IVA_ZFS, NumericUtils.ZERO));
        impuestos.setBaseIvaCero(apiImpuestos.optBigDecimal(VentaJsonUtils.BASE_IVA_CERO, NumericUtils.ZERO));
        impuestos.setBaseIvaExento(apiImpuestos.optBigDecimal(VentaJsonUtils.BASE_IVA_EXENTO, NumericUtils.ZERO));
        impuestos.setBaseNoObjeto(apiImpuestos.optBigDecimal(VentaJsonUtils.BASE_NO_OBJETO, NumericUtils.ZERO));
        impuestos.setDescIvaGral(apiImpuestos.optBigDecimal(VentaJsonUtils.DESC_IVA_GENERAL, NumericUtils.ZERO));
        impuestos.setDescIvaZfn(apiImpuestos.optBigDecimal(VentaJsonUtils.DESC_IVA_ZFN, NumericUtils.ZERO));
        impuestos.setDescIvaZfs(apiImpuestos.optBigDecimal(VentaJsonUtils.DESC_IVA_ZFS, NumericUtils.ZERO));
        impuestos.setDescIvaCero(apiImpuestos.optBigDecimal(VentaJsonUtils.DESC_IVA_CERO, NumericUtils.ZERO));
        impuestos.setDescIvaExento(apiImpuestos.optBigDecimal(VentaJsonUtils.DESC_IVA_EXENTO, NumericUtils.ZERO));
        impuestos.setDescNoObjeto(apiImpuestos.optBigDecimal(VentaJsonUtils.DESC_NO_OBJETO, NumericUtils.ZERO));
    }

    /**
     * Writes the table's top-level rows under contiguous keys "0", "1" and so on. Rows that carry
     * a subproductoJson or are flagged as comments are skipped. Such rows are written only if they
     * sit in a kept row's subproductos or comentarios lists, where productToJson nests them.
     */
    public static JSONObject productsToJson(PojoTable pojoTable) {
        JSONObject json = new JSONObject();
        int index = 0;
        for (int row = 0; row < pojoTable.getRowCount(); row++) {
            // Every row model object is cast to ProductoVentaInfoSupportDto, so any other pojo
            // type in the table throws ClassCastException.
            ProductoVentaInfoSupportDto p = (ProductoVentaInfoSupportDto) pojoTable.getPojoModel().getPojo(row);
            /*
             * Si es un subproducto o comentario se ignora
             */
            if (p.getSubproductoJson() == null && !p.isComentario()) {
                // The index grows only for kept rows, so the keys have no gaps. flattenProducts
                // depends on this, because it stops reading at the first missing index.
                json.put(Integer.toString(index++), VentaJsonUtils.productToJson(p));
            }
        }
        return json;
    }

    /**
     * List version of the table method above, with the same skip rule and the same contiguous
     * numbering.
     */
    public static JSONObject productsToJson(List<ProductoVentaInfoSupportDto> list) {
        JSONObject json = new JSONObject();
        int index = 0;
        for (int row = 0; row < list.size(); row++) {
            ProductoVentaInfoSupportDto p = list.get(row);
            /*
             * Si es un subproducto o comentario se ignora
             */
            if (p.getSubproductoJson() == null && !p.isComentario()) {
                json.put(Integer.toString(index++), VentaJsonUtils.productToJson(p));
            }
        }
        return json;
    }

    /**
     * Field values are put directly under long names. org.json removes a key when the value put is
     * null, so null fields are simply absent, and productFromJson maps them back to its opt
     * defaults.
     */
    public static JSONObject productToJson(ProductoVentaInfoSupportDto p) {
        JSONObject json = new JSONObject();
        json.put("id", p.getId());
        json.put("codigo", p.getCodigo());
        json.put("codigoInterno", p.getCodigoInterno());
        json.put("unidad", p.getUnidad());
        json.put("descripcion", p.getDescripcion());
        json.put("situacion", p.getSituacion());
        json.put("existencia", p.getExistencia());
        json.put("cantidad", p.getCantidad());
        json.put("precio", p.getPrecio());
        json.put("subtotal", p.getSubtotal());
        json.put("descuento", p.getDescuento());
        json.put("impuestos", p.getImpuestos());
        json.put("total", p.getTotal());
        json.put("impuestosJson", p.getImpuestosJson());
        json.put("tasa", p.getTasa());
        json.put("factor", p.getFactor());
        json.put("ultimoPrecio", p.getUltimoPrecio());
        json.put("devolver", p.getDevolver());
        json.put("otraVentaId", p.getOtraVentaId());
        json.put("grupoId", p.getGrupoId());
        json.put("grupo", p.getGrupo());
        json.put("entidadId", p.getEntidadId());
        json.put("valoresCache", p.getValoresCache());
        // The subproduct and comment markers are written only when set, so productFromJson's has()
        // checks reproduce null for rows that had none.
        if (p.getSubproductoJson() != null) {
            json.put("subproductojson", p.getSubproductoJson());
        }
        if (p.getComentarioJson() != null) {
            json.put("comentariojson", p.getComentarioJson());
        }
        json.put("cantidadInventario", p.getCantidadInventario());
        // Subproducts are written recursively under "0", "1" and so on in list order.
        // productFromJson reads them back in the same order and stops at the first gap.
        if (p.getSubproductos() != null) {
            JSONObject jsonSub = new JSONObject();
            for (int index = 0; index < p.getSubproductos().size(); index++) {
                jsonSub.put(Integer.toString(index),
                        VentaJsonUtils.productToJson(p.getSubproductos().get(index)));
            }
            json.put("subproductos", jsonSub);
        }
        // The comment flag is always written, unlike the optional markers, and optBoolean reads it
        // back with false as the default.
        json.put("comentario", p.isComentario());
        if (p.getComentarios() != null) {
            JSONObject jsonCom = new JSONObject();
            for (int index = 0; index < p.getComentarios().size(); index++) {
                jsonCom.put(Integer.toString(index),
                        VentaJsonUtils.productToJson(p.getComentarios().get(index)));
            }
            json.put("comentarios", jsonCom);
        }
        if (p.getComanda() != null) {
            // The comanda time is written as text in LocalDateUtils.TimestampFormat.
            // productFromJson parses it with the same formatter, so the two must stay in step.
            json.put("comanda", p.getComanda().format(LocalDateUtils.TimestampFormat));
        }
        return json;
    }

    /**
     * Parses the text and flattens it. Malformed text throws JSONException from the JSONObject
     * constructor.
     */
    public static List<ProductoVentaInfoSupportDto> parseProducts(String json) {
        JSONObject productos = new JSONObject(json);
        return flattenProducts(productos);
    }

    /**
     * Rebuilds the flat row order that productsToJson reads from a table: each top-level product,
     * then each of its subproducts followed by that subproduct's comments, then the product's own
     * comments. For product P with subproduct S1, which has comment C1, and with comment C2, the
     * list is [P, S1, C1, C2]. Only these two levels are flattened.
     */
    public static List<ProductoVentaInfoSupportDto> flattenProducts(JSONObject productos) {
        List<ProductoVentaInfoSupportDto> lista = new ArrayList<>();
        int index = 0;
        // Reading stops at the first missing numeric key, so entries after a gap are never read.
        // Keys written by productsToJson are always contiguous.
        while (productos.has(Integer.toString(index))) {
            ProductoVentaInfoSupportDto p = VentaJsonUtils.productFromJson(productos.getJSONObject(Integer.toString(index)));
            lista.add(p);
            /* Si se encontraron subproductos */
            if (p.getSubproductos() != null) {
                for (ProductoVentaInfoSupportDto sub : p.getSubproductos()) {
                    lista.add(sub);
                    if (sub.getComentarios() != null) {
                        for (ProductoVentaInfoSupportDto com : sub.getComentarios()) {
                            lista.add(com);
                        }
                    }
                }
            }
            /* si se encontraron comentarios */
            if (p.getComentarios() != null) {
                for (ProductoVentaInfoSupportDto com : p.getComentarios()) {
                    lista.add(com);
                }
            }
            index++;
        }
        return lista;
    }

    /**
     * "id" and "descripcion" are required, and getInt or getString throws JSONException when they
     * are absent. Other fields use opt getters. Text fields read with plain optString become ""
     * when missing, while those read with a null default stay null. optInt gives 0 for missing
     * integers.
     */
    public static ProductoVentaInfoSupportDto productFromJson(JSONObject jsonProduct) {
        ProductoVentaInfoSupportDto p = new ProductoVentaInfoSupportDto();
        p.setId(jsonProduct.getInt("id"));
        p.setCodigo(jsonProduct.optString("codigo"));
        p.setCodigoInterno(jsonProduct.optString("codigoInterno"));
        p.setUnidad(jsonProduct.optString("unidad"));
        p.setDescripcion(jsonProduct.getString("descripcion"));
        p.setSituacion(jsonProduct.optString("situacion", null));
        p.setExistencia(jsonProduct.optBigDecimal("existencia", null));
        p.setCantidad(jsonProduct.optBigDecimal("cantidad", null));
        p.setPrecio(jsonProduct.optBigDecimal("precio", null));
        p.setSubtotal(jsonProduct.optBigDecimal("subtotal", null));
        p.setDescuento(jsonProduct.optBigDecimal("descuento", null));
        p.setImpuestos(jsonProduct.optBigDecimal("impuestos", null));
        p.setTotal(jsonProduct.optBigDecimal("total", null));
        // optJSONObject returns null when the key is missing or holds a non-object value.
        p.setImpuestosJson(jsonProduct.optJSONObject("impuestosJson"));
        p.setTasa(jsonProduct.optBigDecimal("tasa", null));
        p.setFactor(jsonProduct.optBigDecimal("factor", null));
        p.setUltimoPrecio(jsonProduct.optBigDecimal("ultimoPrecio", null));
        p.setDevolver(jsonProduct.optBigDecimal("devolver", null));
        p.setOtraVentaId(jsonProduct.optInt("otraVentaId"));
        p.setGrupoId(jsonProduct.optInt("grupoId"));
        p.setGrupo(jsonProduct.optString("grupo", null));
        p.setEntidadId(jsonProduct.optInt("entidadId"));
        p.setValoresCache(jsonProduct.optString("valoresCache"));
        if (jsonProduct.has("subproductojson")) {
            p.setSubproductoJson(jsonProduct.getJSONObject("subproductojson"));
        }
        if (jsonProduct.has("comentariojson")) {
            p.setComentarioJson(jsonProduct.getJSONObject("comentariojson"));
        }
        p.setCantidadInventario(jsonProduct.optBigDecimal("cantidadInventario", null));
        // Lists are created only when their key exists, so a product without nested entries keeps
        // null lists. flattenProducts and productToJson both test for null to recognise this case.
        if (jsonProduct.has("subproductos")) {
            p.setSubproductos(new ArrayList<>());
            JSONObject jsonSub = jsonProduct.getJSONObject("subproductos");
            int index = 0;
            // Nested entries are read recursively from "0" upward and stop at the first gap, which
            // mirrors how productToJson numbers them.
            while (jsonSub.has(Integer.toString(index))) {
                p.getSubproductos().add(VentaJsonUtils.productFromJson(
                        jsonSub.getJSONObject(Integer.toString(index++))));
            }
        }
        p.setComentario(jsonProduct.optBoolean("comentario"));
        if (jsonProduct.has("comentarios")) {
            p.setComentarios(new ArrayList<>());
            JSONObject jsonCom = jsonProduct.getJSONObject("comentarios");
            int index = 0;
            while (jsonCom.has(Integer.toString(index))) {
                p.getComentarios().add(VentaJsonUtils.productFromJson(
                        jsonCom.getJSONObject(Integer.toString(index++))));
            }
        }
        // Parses with the same formatter productToJson used. Text in any other pattern throws
        // DateTimeParseException.
        if (jsonProduct.has("comanda")) {
            p.setComanda(LocalDateTime.parse(jsonProduct.getString("comanda"), LocalDateUtils.TimestampFormat));
        }
        return p;
    }
}

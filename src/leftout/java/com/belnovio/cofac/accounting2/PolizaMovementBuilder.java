/*
 * Builds the entry lines (PolizaMovimientoDto) of a poliza and merges further source movements
 * into a line already built. Each build* wrapper fixes an origin label and puts the amount on the
 * cargo or the abono side. buildMovement then packs origin, id, person id and description into a
 * JSON object, which buildMovementFromJson stores under key "1" of a new line. Each apply* wrapper
 * reaches applyMovementFromJson, which adds the amounts, extends the reference and stores the JSON
 * under the next key, so a line must come from a build* call before apply* calls touch it. Both
 * paths take the account from the map that indexRelationsByPerson builds.
 */
package com.belnovio.cofac.accounting2;

import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.RelacionPolizaSimpleDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;


/**
 * Holds only static methods and no fields. Every public method either formats a label or creates
 * or updates a PolizaMovimientoDto that is returned or passed in.
 */
public class PolizaMovementBuilder {

    /**
     * Maps 1 to "Ingreso" and 2 to "Egreso". Every other value, including 0 and negatives, falls
     * to "Diario", so an unknown type never fails.
     */
    public static String getPolizaTypeName(int tipo) {
        return switch (tipo) {
            case 1 -> "Ingreso";
            case 2 -> "Egreso";
            default -> "Diario";
        };
    }

    /**
     * Indexes relations first by getPersonaId and then by getDescripcion. These are the same two
     * keys that buildMovementFromJson and applyMovementFromJson look up, using "per_id" and the
     * description with any leading '@' removed. When two relations share a person and a
     * description, the later one in the list replaces the earlier. A null list throws
     * NullPointerException from the for-each. An empty list yields an empty map, so every later
     * lookup misses and lines keep the account name they were built with.
     */
    public static Map<Integer, Map<String, RelacionPolizaSimpleDto>> indexRelationsByPerson(List<RelacionPolizaSimpleDto> relaciones) {
        Map<Integer, Map<String, RelacionPolizaSimpleDto>> porPersona = new HashMap<>();
        for (RelacionPolizaSimpleDto dto : relaciones) {
            Map<String, RelacionPolizaSimpleDto> r = porPersona.get(dto.getPersonaId());
            if (r == null) {
                // Creates the inner map for the first relation seen for a person and stores it
                // before use, so later relations of that person land in the same map.
                porPersona.put(dto.getPersonaId(), r = new HashMap<>());
            }
            r.put(dto.getDescripcion(), dto);
        }
        return porPersona;
    }

    /**
     * Formats a CFDI tax entry through describeTaxKind from its siglas and tipo fields.
     */
    public static String describeTax(CfdiImpuestoDto cfdiImpuestoDto) {
        return describeTaxKind(cfdiImpuestoDto.getSiglas(), cfdiImpuestoDto.getTipo());
    }

    /**
     * Returns the acronym, one space and a kind word. CurrencyUtils.isExento is asked only when
     * isTraslado holds, so a type that is not traslado reads "Retenido" whatever isExento would
     * say. For example, siglas "IVA" with a traslado, non-exento type gives "IVA Trasladado". A
     * null siglas is appended by StringBuilder as the text "null".
     */
    public static String describeTaxKind(String siglas, String fTipo) {
        StringBuilder sbTax = new StringBuilder();
        sbTax.append(siglas).append(" ");
        if (CurrencyUtils.isTraslado(fTipo)) {
            if (CurrencyUtils.isExento(fTipo)) {
                sbTax.append("Exento");
            } else {
                sbTax.append("Trasladado");
            }
        } else {
            sbTax.append("Retenido");
        }
        return sbTax.toString();
    }

    /**
     * Charge side of a "cxc" line: monto goes to cargo and null goes to abono.
     * cuentaContableNombre is the name shown unless a registered relation for clienteId and
     * concepto replaces it.
     */
    public static PolizaMovimientoDto buildCxcCargo(Map<Integer, Map<String, RelacionPolizaSimpleDto>> relacionesRegistradas,
                                                    int cxcId,
                                                    int clienteId,
                                                    String concepto,
                                                    int folio,
                                                    String serie,
                                                    BigDecimal monto,
                                                    String cuentaContableNombre) {
        return buildMovement(relacionesRegistradas, "cxc", cxcId, clienteId, concepto, folio, serie, monto, null, cuentaContableNombre);
    }

    /**
     * Credit side of a "cxc" line. It matches buildCxcCargo except that monto lands in abono and
     * cargo receives null.
     */
    public static PolizaMovimientoDto buildCxcAbono(Map<Integer, Map<String, RelacionPolizaSimpleDto>> relacionesRegistradas,
                                                    int rcxcId,
                                                    int clienteId,
                                                    String concepto,
                                                    int folio,
                                                    String serie,
                                                    BigDecimal monto,
                                                    String cuentaContableNombre) {
        return buildMovement(relacionesRegistradas, "cxc", rcxcId, clienteId, concepto, folio, serie, null, monto, cuentaContableNombre);
    }

    /**
     * Merges another "cxc" charge into an existing line. It takes no folio and no account name,
     * because applyMovementFromJson never changes numero and only a relation match can change the
     * name.
     */
    public static void applyCxcCargo(PolizaMovimientoDto data,
                                     Map<Integer, Map<String, RelacionPolizaSimpleDto>> relacionesRegistradas,
                                     int cxcId,
                                     int clienteId,
                                     String concepto,
                                     String serie,
                                     BigDecimal monto) {
        applyMovement(data, relacionesRegistradas, "cxc", cxcId, clienteId, concepto, serie, monto, null);
    }

    /**
     * Same as applyCxcCargo, with monto added to abono instead of cargo.
     */
    public static void applyCxcAbono(PolizaMovimientoDto data,
                                     Map<Integer, Map<String, RelacionPolizaSimpleDto>> relacionesRegistradas,
                                     int rcxcId,
                                     int clienteId,
                                     String concepto,
                                     String serie,
                                     BigDecimal monto) {
        applyMovement(data, relacionesRegistradas, "cxc", rcxcId, clienteId, concepto, serie, null, monto);
    }

    /**
     * The cobro, cxp, pago and banco wrappers repeat the cxc pattern with their own origin label.
     * Only the text written to "ori" tells their JSON entries apart.
     */
    public static PolizaMovimientoDto buildCobroCargo(Map<Integer, Map<String, RelacionPolizaSimpleDto>> relacionesRegistradas,
                                                      int cxcId,
                                                      int clienteId,
                                                      String concepto,
                                                      int folio,
                                                      String serie,
                                                      BigDecimal monto,
                                                      String cuentaContableNombre) {
        return buildMovement(relacionesRegistradas, "cobro", cxcId, clienteId, concepto, folio, serie, monto, null, cuentaContableNombre);
    }

    public static PolizaMovimientoDto buildCobroAbono(Map<Integer, Map<String, RelacionPolizaSimpleDto>> relacionesRegistradas,
                                                      int cobroId,
                                                      int cobroClienteId,
                                                      String cobroConcepto,
                                                      int cobroFolio,
                                                      String cobroSerie,
                                                      BigDecimal cobroMonto,
                                                      String cobroDescripcionCuentaContable) {
        return buildMovement(relacionesRegistradas, "cobro",
                cobroId,
                cobroClienteId,
                cobroConcepto,
                cobroFolio,
                cobroSerie,
                null,
                cobroMonto,
                cobroDescripcionCuentaContable);
    }

    /**
     * Tags the merged JSON entry with "cobro". Nothing checks the origin of the line being
     * extended, so a line built by one family can hold entries of another if callers mix them.
     */
    public static void applyCobroCargo(PolizaMovimientoDto data,
                                       Map<Integer, Map<String, RelacionPolizaSimpleDto>> relacionesRegistradas,
                                       int cobroId,
                                       int cobroClienteId,
                                       String cobroConcepto,
                                       String cobroSerie,
                                       BigDecimal cobroMonto) {
        applyMovement(data, relacionesRegistradas, "cobro", cobroId, cobroClienteId, cobroConcepto, cobroSerie, cobroMonto, null);
    }

    public static void applyCobroAbono(PolizaMovimientoDto data,
                                       Map<Integer, Map<String, RelacionPolizaSimpleDto>> relacionesRegistradas,
                                       int cobroId,
                                       int cobroClienteId,
                                       String cobroConcepto,
                                       String cobroSerie,
                                       BigDecimal cobroMonto) {
        applyMovement(data, relacionesRegistradas, "cobro", cobroId, cobroClienteId, cobroConcepto, cobroSerie, null, cobroMonto);
    }

    /**
     * Charge side of a "cxp" line. proveedorId fills "per_id", so relations are looked up under it
     * just as client ids are for cxc.
     */
    public static PolizaMovimientoDto buildCxpCargo(Map<Integer, Map<String, RelacionPolizaSimpleDto>> relacionesRegistradas,
                                                    int cxpId,
                                                    int proveedorId,
                                                    String concepto,
                                                    int folio,
                                                    String serie,
                                                    BigDecimal monto,
                                                    String cuentaContableNombre) {
        return buildMovement(relacionesRegistradas, "cxp", cxpId, proveedorId, concepto, folio, serie, monto, null, cuentaContableNombre);
    }

    public static PolizaMovimientoDto buildCxpAbono(Map<Integer, Map<String, RelacionPolizaSimpleDto>> relacionesRegistradas,
                                                    int cxpId,
                                                    int proveedorId,
                                                    String concepto,
                                                    int folio,
                                                    String serie,
                                                    BigDecimal monto,
                                                    String cuentaContableNombre) {
        return buildMovement(relacionesRegistradas, "cxp", cxpId, proveedorId, concepto, folio, serie, null, monto, cuentaContableNombre);
    }

    public static void applyCxpCargo(PolizaMovimientoDto movimientoCargo,
                                     Map<Integer, Map<String, RelacionPolizaSimpleDto>> relacionesRegistradas,
                                     int cxpId,
                                     int proveedorId,
                                     String concepto,
                                     String serie,
                                     BigDecimal monto) {
        applyMovement(movimientoCargo, relacionesRegistradas, "cxp", cxpId, proveedorId, concepto, serie, monto, null);
    }

    public static void applyCxpAbono(PolizaMovimientoDto movimientoAbono,
                                     Map<Integer, Map<String, RelacionPolizaSimpleDto>> relacionesRegistradas,
                                     int cxpId,
                                     int proveedorId,
                                     String concepto,
                                     String serie,
                                     BigDecimal monto) {
        applyMovement(movimientoAbono, relacionesRegistradas, "cxp", cxpId, proveedorId, concepto, serie, null, monto);
    }

    /**
     * Charge side of a "pago" line. Although this parameter is named clienteId, it fills "per_id"
     * exactly as proveedorId does in applyPagoCargo.
     */
    public static PolizaMovimientoDto buildPagoCargo(Map<Integer, Map<String, RelacionPolizaSimpleDto>> relacionesRegistradas,
                                                     int cxpId,
                                                     int clienteId,
                                                     String concepto,
                                                     int folio,
                                                     String serie,
                                                     BigDecimal monto,
                                                     String cuentaContableNombre) {
        return buildMovement(relacionesRegistradas, "pago", cxpId, clienteId, concepto, folio, serie, monto, null, cuentaContableNombre);
    }

    public static PolizaMovimientoDto buildPagoAbono(Map<Integer, Map<String, RelacionPolizaSimpleDto>> relacionesRegistradas,
                                                     int cxpId,
                                                     int clienteId,
                                                     String concepto,
                                                     int folio,
                                                     String serie,
                                                     BigDecimal monto,
                                                     String cuentaContableNombre) {
        return buildMovement(relacionesRegistradas, "pago", cxpId, clienteId, concepto, folio, serie, null, monto, cuentaContableNombre);
    }

    public static void applyPagoCargo(PolizaMovimientoDto movimientoCargo,
                                      Map<Integer, Map<String, RelacionPolizaSimpleDto>> relacionesRegistradas,
                                      int cxpId,
                                      int proveedorId,
                                      String concepto,
                                      String serie,
                                      BigDecimal monto) {
        applyMovement(movimientoCargo, relacionesRegistradas, "pago", cxpId, proveedorId, concepto, serie, monto, null);
    }

    public static void applyPagoAbono(PolizaMovimientoDto movimientoAbono,
                                      Map<Integer, Map<String, RelacionPolizaSimpleDto>> relacionesRegistradas,
                                      int cxpId,
                                      int proveedorId,
                                      String concepto,
                                      String serie,
                                      BigDecimal monto) {
        applyMovement(movimientoAbono, relacionesRegistradas, "pago", cxpId, proveedorId, concepto, serie, null, monto);
    }

    /**
     * Banco lines have build* wrappers only. This class has no applyBanco* wrapper, though
     * applyMovement accepts "banco" directly.
     */
    public static PolizaMovimientoDto buildBancoCargo(Map<Integer, Map<String, RelacionPolizaSimpleDto>> relacionesRegistradas,
                                                      int cxpId,
                                                      int clienteId,
                                                      String concepto,
                                                      int folio,
                                                      String serie,
                                                      BigDecimal monto,
                                                      String cuentaContableNombre) {
        return buildMovement(relacionesRegistradas, "banco", cxpId, clienteId, concepto, folio, serie, monto, null, cuentaContableNombre);
    }

    public static PolizaMovimientoDto buildBancoAbono(Map<Integer, Map<String, RelacionPolizaSimpleDto>> relacionesRegistradas,
                                                      int cxpId,
                                                      int clienteId,
                                                      String concepto,
                                                      int folio,
                                                      String serie,
                                                      BigDecimal monto,
                                                      String cuentaContableNombre) {
        return buildMovement(relacionesRegistradas, "banco", cxpId, clienteId, concepto, folio, serie, null, monto, cuentaContableNombre);
    }


    /**
     * Depreciation lines always use person id 0 and an empty serie, so they match only relations
     * registered under persona id 0. The prompt text stays as the account name until such a
     * relation matches concepto. Because StringUtils.contains finds "" in any non-null string,
     * applyMovementFromJson never extends the reference of these lines.
     */
    public static PolizaMovimientoDto buildDepreciacionCargo(Map<Integer, Map<String, RelacionPolizaSimpleDto>> relacionesRegistradas,
                                                             int cxpId,
                                                             String concepto,
                                                             int folio,
                                                             BigDecimal monto) {
        return buildMovement(relacionesRegistradas, "depreciacion", cxpId, 0, concepto, folio, "", monto, null, "Doble clic para asignar cuenta de depreciación del activo fijo");
    }

    /**
     * Credit side of a depreciation line, with its own prompt text for the complementary account.
     */
    public static PolizaMovimientoDto buildDepreciacionAbono(Map<Integer, Map<String, RelacionPolizaSimpleDto>> relacionesRegistradas,
                                                             int cxpId,
                                                             String concepto,
                                                             int folio,
                                                             BigDecimal monto) {
        return buildMovement(relacionesRegistradas, "depreciacion", cxpId, 0, concepto, folio, "", null, monto, "Doble clic para asignar cuenta complementaria de depreciación");
    }

    /**
     * Shared by every build* wrapper. The JSON keys "ori", "id", "per_id" and "descr" written here
     * are the ones buildMovementFromJson reads back, so renaming one breaks the account lookup.
     * cxpId carries the source id for every origin, not only cxp. A null concepto leaves "descr"
     * out, because org.json's put with a null value removes the key, and getString then throws
     * JSONException.
     */
    public static PolizaMovimientoDto buildMovement(Map<Integer, Map<String, RelacionPolizaSimpleDto>> relacionesRegistradas,
                                                    String origen,
                                                    int cxpId,
                                                    int clienteId,
                                                    String concepto,
                                                    int folio,
                                                    String serie,
                                                    BigDecimal cargo,
                                                    BigDecimal abono,
                                                    String cuentaContableNombre) {
        JSONObject dtoMovimiento = new JSONObject();
        dtoMovimiento.put("ori", origen);
        dtoMovimiento.put("id", cxpId);
        dtoMovimiento.put("per_id", clienteId);
        dtoMovimiento.put("descr", concepto);
        return buildMovementFromJson(relacionesRegistradas, dtoMovimiento, folio, serie, cargo, abono, cuentaContableNombre);
    }

    /**
     * Creates and returns a fresh line. The JSON movement is the only source of the person id and
     * description used for the account lookup, so a caller supplying its own JSON must provide
     * "per_id" as an int and "descr" as a string.
     */
    public static PolizaMovimientoDto buildMovementFromJson(Map<Integer, Map<String, RelacionPolizaSimpleDto>> relacionesRegistradas,
                                                            JSONObject dtoMovimiento,
                                                            int folio,
                                                            String serie,
                                                            BigDecimal cargo,
                                                            BigDecimal abono,
                                                            String cuentaContableNombre) {
        PolizaMovimientoDto data = new PolizaMovimientoDto();
        // numero is set only here; apply* calls never touch it, so a merged line keeps the folio
        // of the movement that created it.
        data.setNumero(folio);
        data.setCuentaContableNombre(cuentaContableNombre);
        // Both amounts pass through NumericUtils.safeBg, so the side a wrapper leaves null is
        // stored as safeBg's result rather than as the raw argument.
        data.setCargo(NumericUtils.safeBg(cargo));
        data.setAbono(NumericUtils.safeBg(abono));
        data.setReferencia(serie);
        // concepto stays empty; the description lives only in the "descr" field of the JSON
        // entries.
        data.setConcepto("");

        // contabilidad holds a JSON object whose keys "1", "2", … each hold one merged movement.
        // This first movement takes "1", and applyMovementFromJson parses this text to append the
        // next one.
        JSONObject dtoPoliza = new JSONObject();
        dtoPoliza.put("1", dtoMovimiento);
        data.setContabilidad(dtoPoliza.toString());
        // a leading '@' is not part of the relation key
        String descripcion = dtoMovimiento.getString("descr");
        // An empty description makes charAt(0) throw StringIndexOutOfBoundsException. For example,
        // "@Ventas" and "Ventas" both look up the key "Ventas".
        if (descripcion.charAt(0) == '@') {
            descripcion = descripcion.substring(1);
        }
        // A match copies id, code, name and nature from the relation, so its name overrides the
        // cuentaContableNombre set above. With no map for the person, or no matching description,
        // the line keeps the given name and the account fields stay unset.
        Map<String, RelacionPolizaSimpleDto> resultadoPersona = relacionesRegistradas.get(dtoMovimiento.getInt("per_id"));
        if (resultadoPersona != null && resultadoPersona.containsKey(descripcion)) {
            RelacionPolizaSimpleDto registroRelacionMayor = resultadoPersona.get(descripcion);
            data.setCuentaContableId(registroRelacionMayor.getCuentaContableId());
            data.setCuentaContable(registroRelacionMayor.getCuentaContable());
            data.setCuentaContableNombre(registroRelacionMayor.getCuentaContableNombre());
            data.setCuentaContableNaturaleza(registroRelacionMayor.getCuentaContableNaturaleza());
        }
        return data;
    }

    /**
     * Builds the same JSON as buildMovement but updates the given line instead of creating one.
     * data must carry contabilidad text from a build* call, since applyMovementFromJson parses it.
     */
    public static void applyMovement(PolizaMovimientoDto data, Map<Integer, Map<String, RelacionPolizaSimpleDto>> relacionesRegistradas, String origen, int cxpId, int clienteId, String concepto, String serie, BigDecimal cargo, BigDecimal abono) {
        JSONObject dtoMovimiento = new JSONObject();
        dtoMovimiento.put("ori", origen);
        dtoMovimiento.put("id", cxpId);
        dtoMovimiento.put("per_id", clienteId);
        dtoMovimiento.put("descr", concepto);
        applyMovementFromJson(data, relacionesRegistradas, dtoMovimiento, serie, cargo, abono);
    }

    public static void applyMovementFromJson(PolizaMovimientoDto data,
                                             Map<Integer, Map<String, RelacionPolizaSimpleDto>> relacionesRegistradas,
                                             JSONObject dtoMovimiento,
                                             String serie,
                                             BigDecimal cargo,
                                             BigDecimal abono) {
        // Amounts accumulate through NumericUtils.bgAdd with an empty extra-operand array, so each
        // call combines only the line's current total with the new amount. The side a wrapper
        // passes null for still goes through safeBg first.
        data.setCargo(NumericUtils.bgAdd(data.getCargo(), NumericUtils.safeBg(cargo), new BigDecimal[0]));
        data.setAbono(NumericUtils.bgAdd(data.getAbono(), NumericUtils.safeBg(abono), new BigDecimal[0]));
        // StringUtils.contains is a substring test: serie "A" is not appended to reference "AB",
        // while "B" after "A" yields "A, B". An empty serie is always found in a non-null
        // reference. A null serie makes contains return false, so ", null" is appended.
        if (!StringUtils.contains(data.getReferencia(), serie)) {
            data.setReferencia(data.getReferencia() + ", " + serie);
        }
        // entries are keyed "1", "2", ... in insertion order
        JSONObject dtoPoliza = new JSONObject(data.getContabilidad());
        // The next key is the current entry count plus one. After a build* call the object holds
        // "1", so the first apply* call writes "2" and the next writes "3". Text that is not a
        // JSON object makes the parse above throw JSONException.
        dtoPoliza.put(Integer.toString(dtoPoliza.length() + 1), dtoMovimiento);
        data.setContabilidad(dtoPoliza.toString());
        // The account is resolved only while its id is 0, so the first merged movement with a
        // matching relation fixes it and later matches never replace it. A line that already
        // matched in buildMovementFromJson keeps that account.
        if (data.getCuentaContableId() == 0) {
            String descripcion = dtoMovimiento.getString("descr");
            if (descripcion.charAt(0) == '@') {
                descripcion = descripcion.substring(1);
            }
            Map<String, RelacionPolizaSimpleDto> resultadoPersona = relacionesRegistradas.get(dtoMovimiento.getInt("per_id"));
            if (resultadoPersona != null && resultadoPersona.containsKey(descripcion)) {
                RelacionPolizaSimpleDto registroRelacionMayor = resultadoPersona.get(descripcion);
                data.setCuentaContableId(registroRelacionMayor.getCuentaContableId());
                data.setCuentaContable(registroRelacionMayor.getCuentaContable());
                data.setCuentaContableNombre(registroRelacionMayor.getCuentaContableNombre());
                data.setCuentaContableNaturaleza(registroRelacionMayor.getCuentaContableNaturaleza());
            }
        }
    }


}

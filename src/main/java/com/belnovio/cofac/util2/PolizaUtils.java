/*
 * Static helpers for building accounting entries (pólizas). nextFolio derives the next folio from
 * a dash-separated mask. indexRelaciones indexes account relations by contact id and description.
 * The movimiento builders create PolizaMovimientoDto rows whose contabilidad text is a JSON object
 * of numbered origin records, and they take the account from that index; addMovimiento merges
 * further origins into an existing row. numberMovimientos then sorts the finished rows, numbers
 * them and applies the templates, so the index is built first and the numbering comes last.
 */
package com.belnovio.cofac.util2;

import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.RelacionPolizaSimpleDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

public class PolizaUtils {

    // Calcula el siguiente folio a partir de la mascara, el folio actual y el ultimo folio usado
    public static String nextFolio(String mascara, String actual, String ultimo)
    {
        // With no current folio only the first character changes: it becomes one more than
        // ultimo's first digit, or 1 when ultimo is blank, and the rest is copied from mascara;
        // mascara "0-0000" with ultimo "3-0012" gives "4-0000"; ultimo must then start with a
        // digit.
        if(StringUtils.isBlank(actual))
        {
            int ultimoNum = 1;
            if(StringUtils.isNoneBlank(ultimo))
            {
                String d = StringUtils.substring(ultimo, 0, 1);
                ultimoNum = Integer.parseInt(d) + 1;
            }
            // A single leading digit cannot go past 9, so the bare mask is returned instead.
            if(ultimoNum > 9) { return mascara; }

            String resultado = Integer.toString(ultimoNum) + StringUtils.substring(mascara,  1);

            return resultado;
        }

        // Holds the [start, end) character ranges of the mask's dash-separated groups; "00-0000"
        // yields (0,2) and (3,7); because indexOf must return more than 0, a dash at index 0 ends
        // the scan.
        List<Pair<Integer, Integer>> grupos  = new ArrayList<>();
        int offset = 0;
        int next = 0;
        while((next = StringUtils.indexOf(mascara, '-', offset)) > 0)
        {
            grupos.add(Pair.of(offset, next));
            offset = next+1;
        }

        // The last group runs from the last dash to the end of the mask.
        grupos.add(Pair.of(offset, mascara.length()));

        //Formatear numero
        BiFunction<Pair<Integer, Integer>, Pair<String, Integer>, String> formateador = (Pair<Integer, Integer> grupoAFormatear, Pair<String, Integer> n) -> {
            StringBuilder numero = new StringBuilder();
            for(Pair<Integer,Integer> grupo : grupos) {
                if(numero.length() > 0)
                    numero.append("-");

                if(grupo == grupoAFormatear) {
                    numero.append(
                            StringUtils.leftPad(Integer.toString(n.getRight()),
                                    grupoAFormatear.getRight()-grupoAFormatear.getLeft(), '0'));
                } else {
                    numero.append(
                            StringUtils.substring(n.getLeft(),
                                    grupo.getLeft(), grupo.getRight()));
                }
            }

            return numero.toString();
        };

        // With a current folio but no last one, actual is returned unchanged when its last group
        // no longer equals the mask's; otherwise the first group, counted from the left, that
        // still equals the mask is set to 1; for mascara "00-0000", actual "05-0000" gives
        // "05-0001" and "00-0000" gives "01-0000".
        if(StringUtils.isBlank(ultimo))
        {
            Pair<Integer, Integer> ultimoGrupo = grupos.get(grupos.size() - 1);
            String numeroMascara = StringUtils.substring(mascara, ultimoGrupo.getLeft(), ultimoGrupo.getRight());
            String numeroActual = StringUtils.substring(actual, ultimoGrupo.getLeft(), ultimoGrupo.getRight());

            if (!numeroMascara.equals(numeroActual))
            {
                return actual;
            }

            // The last group was just shown to match, so this loop always returns before the code
            // below is reached.
            for (int gruposIndex = 0; gruposIndex < grupos.size(); gruposIndex++)
            {
                Pair<Integer, Integer> ultimoGrupo2 = grupos.get(gruposIndex);
                String numeroMascara2 = StringUtils.substring(mascara, ultimoGrupo2.getLeft(), ultimoGrupo2.getRight());
                String numeroActual2 = StringUtils.substring(actual, ultimoGrupo2.getLeft(), ultimoGrupo2.getRight());

                if (numeroMascara2.equals(numeroActual2))
                {
                    return formateador.apply(ultimoGrupo2, Pair.of(actual, 1));
                }
            }
        }

        Pair<Integer,Integer> grupoAFormatear = null;

        // Otherwise the counter is the rightmost group where ultimo differs from the mask; ultimo
        // must differ in at least one group, since grupoAFormatear is dereferenced below.
        for(int gruposIndex = grupos.size() - 1; gruposIndex >= 0; gruposIndex--)
        {
            Pair<Integer, Integer> ultimoGrupo = grupos.get(gruposIndex);
            String numeroMascara = StringUtils.substring(mascara, ultimoGrupo.getLeft(), ultimoGrupo.getRight());
            String numeroActual = StringUtils.substring(ultimo, ultimoGrupo.getLeft(), ultimoGrupo.getRight());

            if(!numeroMascara.equals(numeroActual))
            {
                grupoAFormatear = ultimoGrupo;
                break;
            }
        }

        String numeroMascara =  StringUtils.substring(ultimo, grupoAFormatear.getLeft(), grupoAFormatear.getRight());

        // Largest value that fits the group's width: a width of 4 gives 9999.
        int maximo = ((int) Math.pow(10, numeroMascara.length())) - 1;
        int ultimoNumero = Integer.parseInt(StringUtils.substring(ultimo, grupoAFormatear.getLeft(), grupoAFormatear.getRight()));

        int siguienteNumero = ultimoNumero + 1;

        // At the ceiling the number stays at maximo instead of carrying into another group, so
        // "99" in a two-digit group stays "99".
        if(siguienteNumero > maximo)
            siguienteNumero = maximo;

        // ultimo supplies every other group, so here actual matters only for being non-blank.
        return formateador.apply(grupoAFormatear, Pair.of(ultimo, siguienteNumero));
    }

    /**
     * 1 maps to "Ingreso", 2 maps to "Egreso", and any other value, including 0 and negatives,
     * maps to "Diario".
     */
    public static String tipoPolizaLabel(int tipo)
    {
        if(tipo == 1)
        {
            return "Ingreso";
        }
        else if(tipo == 2)
        {
            return "Egreso";
        }
        return "Diario";
    }

    /**
     * Builds the two-level map personaId to descripcion to relation that buildMovimiento and
     * addMovimiento search; a later relation with the same pair replaces the earlier one, and an
     * empty list gives an empty map.
     */
    public static Map<Integer, Map<String, RelacionPolizaSimpleDto>> indexRelaciones(List<RelacionPolizaSimpleDto> relaciones)
    {
        Map<Integer, Map<String, RelacionPolizaSimpleDto>> index = new HashMap<>();
        for(RelacionPolizaSimpleDto relacion : relaciones)
        {
            Map<String, RelacionPolizaSimpleDto> riel = index.get(relacion.getPersonaId());
            if(riel == null)
                index.put(relacion.getPersonaId(), riel = new HashMap<>());

            riel.put(relacion.getDescripcion(), relacion);
        }
        return index;
    }

    public static String impuestoLabelFromDto(CfdiImpuestoDto impuesto)
    {
        return impuestoLabel(impuesto.getSiglas(), impuesto.getTipo());
    }

    /**
     * Builds siglas, a space and one word: "Exento" for an exempt traslado type, "Trasladado" for
     * other traslado types and "Retenido" for anything else.
     */
    public static String impuestoLabel(String siglas, String tipo)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(siglas);
        sb.append(" ");
        if(CfdiReportUtils.isTrasladoType(tipo)) {
            if(CfdiReportUtils.isTrasladoExento(tipo)) {
                sb.append("Exento");
            } else {
                sb.append("Trasladado");
            }
        } else {
            sb.append("Retenido");
        }

        return sb.toString();
    }

    /**
     * The plain variants put importe in the cargo slot and the ...Abono variants put it in the
     * abono slot; the last argument is the account name shown until a matching relation replaces
     * it.
     */
    public static PolizaMovimientoDto cxcMovimiento(Map<Integer, Map<String, RelacionPolizaSimpleDto>> relaciones, int oemid, int destinatarioid, String destinatario, int transaccionid, String transaccion, BigDecimal importe, String clobro)
    {
        return buildMovimientoFromOrigen(relaciones, "cxc", oemid, destinatarioid, destinatario, transaccionid, transaccion, importe, null, clobro);
    }

    public static PolizaMovimientoDto cxcMovimientoAbono(Map<Integer, Map<String, RelacionPolizaSimpleDto>> relaciones, int oemid, int destinatarioid, String destinatario, int transaccionid, String transaccion, BigDecimal importe, String clobro)
    {
        return buildMovimientoFromOrigen(relaciones, "cxc", oemid, destinatarioid, destinatario, transaccionid, transaccion, null, importe, clobro);
    }

    /**
     * The add... variants merge an origin into an existing row instead of creating a new one,
     * under the same cargo and abono split.
     */
    public static void addCxcCargo(PolizaMovimientoDto poliza, Map<Integer, Map<String, RelacionPolizaSimpleDto>> relaciones, int oemid, int destinatarioid, String destinatario, String transaccion, BigDecimal importe)
    {
        addMovimientoOrigen(poliza, relaciones, "cxc", oemid, destinatarioid, destinatario, transaccion, importe, null);
    }

    public static void addCxcAbono(PolizaMovimientoDto poliza, Map<Integer, Map<String, RelacionPolizaSimpleDto>> relaciones, int oemid, int destinatarioid, String destinatario, String transaccion, BigDecimal importe)
    {
        addMovimientoOrigen(poliza, relaciones, "cxc", oemid, destinatarioid, destinatario, transaccion, null, importe);
    }

    public static PolizaMovimientoDto cobroMovimiento(Map<Integer, Map<String, RelacionPolizaSimpleDto>> relaciones, int oemid, int destinatarioid, String destinatario, int transaccionid, String transaccion, BigDecimal importe, String clobro)
    {
        return buildMovimientoFromOrigen(relaciones, "cobro", oemid, destinatarioid, destinatario, transaccionid, transaccion, importe, null, clobro);
    }

    public static PolizaMovimientoDto cobroMovimientoAbono(Map<Integer, Map<String, RelacionPolizaSimpleDto>> relaciones, int oemid, int destinatarioid, String destinatario, int transaccionid, String transaccion, BigDecimal importe, String clobro)
    {
        return buildMovimientoFromOrigen(relaciones, "cobro", oemid, destinatarioid, destinatario, transaccionid, transaccion, null, importe, clobro);
    }

    public static void addCobroCargo(PolizaMovimientoDto poliza, Map<Integer, Map<String, RelacionPolizaSimpleDto>> relaciones, int oemid, int destinatarioid, String destinatario, String transaccion, BigDecimal importe)
    {
        addMovimientoOrigen(poliza, relaciones, "cobro", oemid, destinatarioid, destinatario, transaccion, importe, null);
    }

    public static void addCobroAbono(PolizaMovimientoDto poliza, Map<Integer, Map<String, RelacionPolizaSimpleDto>> relaciones, int oemid, int destinatarioid, String destinatario, String transaccion, BigDecimal importe)
    {
        addMovimientoOrigen(poliza, relaciones, "cobro", oemid, destinatarioid, destinatario, transaccion, null, importe);
    }

    public static PolizaMovimientoDto cxpMovimiento(Map<Integer, Map<String, RelacionPolizaSimpleDto>> relaciones, int oemid, int emisorid, String emisor, int transaccionid, String transaccion, BigDecimal importe, String clobro)
    {
        return buildMovimientoFromOrigen(relaciones, "cxp", oemid, emisorid, emisor, transaccionid, transaccion, importe, null, clobro);
    }

    public static PolizaMovimientoDto cxpMovimientoAbono(Map<Integer, Map<String, RelacionPolizaSimpleDto>> relaciones, int oemid, int emisorid, String emisor, int transaccionid, String transaccion, BigDecimal importe, String clobro)
    {
        return buildMovimientoFromOrigen(relaciones, "cxp", oemid, emisorid, emisor, transaccionid, transaccion, null, importe, clobro);
    }

    public static void addCxpCargo(PolizaMovimientoDto poliza, Map<Integer, Map<String, RelacionPolizaSimpleDto>> relaciones, int oemid, int destinatarioid, String destinatario, String transaccion, BigDecimal importe)
    {
        addMovimientoOrigen(poliza, relaciones, "cxp", oemid, destinatarioid, destinatario, transaccion, importe, null);
    }

    public static void addCxpAbono(PolizaMovimientoDto poliza, Map<Integer, Map<String, RelacionPolizaSimpleDto>> relaciones, int oemid, int destinatarioid, String destinatario, String transaccion, BigDecimal importe)
    {
        addMovimientoOrigen(poliza, relaciones, "cxp", oemid, destinatarioid, destinatario, transaccion, null, importe);
    }

    /**
     * For pagos the date text is used as the row's referencia.
     */
    public static PolizaMovimientoDto pagoMovimiento(Map<Integer, Map<String, RelacionPolizaSimpleDto>> relaciones, int oemid, int emisorid, String emisor, int transaccionid, String fecha, BigDecimal importe, String clobro)
    {
        return buildMovimientoFromOrigen(relaciones, "pago", oemid, emisorid, emisor, transaccionid, fecha, importe, null, clobro);
    }

    public static PolizaMovimientoDto pagoMovimientoAbono(Map<Integer, Map<String, RelacionPolizaSimpleDto>> relaciones, int oemid, int emisorid, String emisor, int transaccionid, String fecha, BigDecimal importe, String clobro)
    {
        return buildMovimientoFromOrigen(relaciones, "pago", oemid, emisorid, emisor, transaccionid, fecha, null, importe, clobro);
    }

    public static void addPagoCargo(PolizaMovimientoDto poliza, Map<Integer, Map<String, RelacionPolizaSimpleDto>> relaciones, int oemid, int destinatarioid, String destinatario, String transaccion, BigDecimal importe)
    {
        addMovimientoOrigen(poliza, relaciones, "pago", oemid, destinatarioid, destinatario, transaccion, importe, null);
    }

    public static void addPagoAbono(PolizaMovimientoDto poliza, Map<Integer, Map<String, RelacionPolizaSimpleDto>> relaciones, int oemid, int destinatarioid, String destinatario, String transaccion, BigDecimal importe)
    {
        addMovimientoOrigen(poliza, relaciones, "pago", oemid, destinatarioid, destinatario, transaccion, null, importe);
    }

    /**
     * For banco rows the folio becomes the row number and fecha becomes the referencia.
     */
    public static PolizaMovimientoDto bancoMovimiento(Map<Integer, Map<String, RelacionPolizaSimpleDto>> relaciones, int on, int bancoid, String banco, int folio, String fecha, BigDecimal importe, String clobro)
    {
        return buildMovimientoFromOrigen(relaciones, "banco", on, bancoid, banco, folio, fecha, importe, null, clobro);
    }

    public static PolizaMovimientoDto bancoMovimientoAbono(Map<Integer, Map<String, RelacionPolizaSimpleDto>> relaciones, int oemid, int emisorid, String emisor, int transaccionid, String referencia, BigDecimal importe, String cempresa)
    {
        return buildMovimientoFromOrigen(relaciones, "banco", oemid, emisorid, emisor, transaccionid, referencia, null, importe, cempresa);
    }

    /**
     * The contact id is 0, so an account is found only if indexRelaciones received a relation with
     * personaId 0 whose descripcion equals activoNombre; the year becomes the row number, the
     * referencia is empty and the importe goes to cargo.
     */
    public static PolizaMovimientoDto depreciacionMovimiento(Map<Integer, Map<String, RelacionPolizaSimpleDto>> relaciones, int activoFijoId, String activoNombre, int activoAnio, BigDecimal importe)
    {
        return buildMovimientoFromOrigen(relaciones, "depreciacion", activoFijoId, 0, activoNombre, activoAnio, "", importe, null, "Doble clic para asignar cuenta de depreciación del activo fijo");
    }

    /**
     * Same record as depreciacionMovimiento, with the importe in abono and a different prompt as
     * the placeholder account name.
     */
    public static PolizaMovimientoDto depreciacionComplementariaMovimiento(Map<Integer, Map<String, RelacionPolizaSimpleDto>> relaciones, int activoFijoId, String activoNombre, int activoAnio, BigDecimal importe)
    {
        return buildMovimientoFromOrigen(relaciones, "depreciacion", activoFijoId, 0, activoNombre, activoAnio, "", null, importe, "Doble clic para asignar cuenta complementaria de depreciación");
    }

    /**
     * The keys ori, id, per_id and descr written here are the ones buildMovimiento and
     * addMovimiento read back.
     */
    public static PolizaMovimientoDto buildMovimientoFromOrigen(Map<Integer, Map<String, RelacionPolizaSimpleDto>> relaciones, String origen, int oemid, int contactoid, String contacto, int id, String referencia, BigDecimal cargo, BigDecimal abono, String cempresa)
    {
        JSONObject contabilidad = new JSONObject();
        contabilidad.put("ori", origen);
        contabilidad.put("id", oemid);
        contabilidad.put("per_id", contactoid);
        contabilidad.put("descr", contacto);

        return buildMovimiento(relaciones, contabilidad, id, referencia, cargo, abono, cempresa);
    }

    /**
     * Creates one row whose contabilidad is {"1": movimiento}; the numeric key lets addMovimiento
     * append "2", "3" and so on. If no relation matches, only the account name is set, taken from
     * cempresa.
     */
    public static PolizaMovimientoDto buildMovimiento(Map<Integer, Map<String, RelacionPolizaSimpleDto>> relaciones, JSONObject movimiento, int id, String referencia, BigDecimal cargo, BigDecimal abono, String cempresa)
    {
        PolizaMovimientoDto poliza = new PolizaMovimientoDto();
        poliza.setNumero(id);
        poliza.setCuentaContableNombre(cempresa);
        poliza.setCargo(NumericUtils.safeBg(cargo));
        poliza.setAbono(NumericUtils.safeBg(abono));
        poliza.setReferencia(referencia);
        poliza.setConcepto("");

        JSONObject contabilidad = new JSONObject();
        contabilidad.put("1", movimiento);
        poliza.setContabilidad(contabilidad.toString());

        //Extraer cuenta contable
        String descr = movimiento.getString("descr");
        // A leading '@' is dropped before the lookup, so "@X" and "X" find the same relation;
        // descr must be non-null and non-empty because its first character is read.
        if( descr.charAt(0) =='@' )
            descr = descr.substring(1);

        // Looks up by contact id first and then by description, matching the shape built by
        // indexRelaciones.
        Map<String, RelacionPolizaSimpleDto> pdtes = relaciones.get(movimiento.getInt("per_id"));
        if(pdtes != null && pdtes.containsKey(descr))
        {
            RelacionPolizaSimpleDto relacion = pdtes.get(descr);
            poliza.setCuentaContableId(relacion.getCuentaContableId());
            poliza.setCuentaContable(relacion.getCuentaContable());
            poliza.setCuentaContableNombre(relacion.getCuentaContableNombre());
            poliza.setCuentaContableNaturaleza(relacion.getCuentaContableNaturaleza());
        }

        return poliza;
    }

    /**
     * Builds the same origin record as buildMovimientoFromOrigen and appends it to an existing row
     * instead of starting a new one.
     */
    public static void addMovimientoOrigen(PolizaMovimientoDto poliza, Map<Integer, Map<String, RelacionPolizaSimpleDto>> relaciones, String origen, int oemid, int destinatarioid, String destinatario, String transaccion, BigDecimal cargo, BigDecimal abono)
    {
        JSONObject contabilidad = new JSONObject();
        contabilidad.put("ori", origen);
        contabilidad.put("id", oemid);
        contabilidad.put("per_id", destinatarioid);
        contabilidad.put("descr", destinatario);

        addMovimiento(poliza, relaciones, contabilidad, transaccion, cargo, abono);
    }

    public static void addMovimiento(PolizaMovimientoDto poliza, Map<Integer, Map<String, RelacionPolizaSimpleDto>> relaciones, JSONObject movimiento, String referencia, BigDecimal cargo, BigDecimal abono)
    {
        // Adds this origin's amounts to the row's running totals.
        poliza.setCargo(NumericUtils.bgAdd(poliza.getCargo(), NumericUtils.safeBg(cargo)));
        poliza.setAbono(NumericUtils.bgAdd(poliza.getAbono(), NumericUtils.safeBg(abono)));

        // Appends with ", " only when the text is not already a substring: "F1" then "F2" gives
        // "F1, F2", and adding "F1" again, or "12" while "F-123" is present, leaves the text
        // unchanged.
        if(!StringUtils.contains(poliza.getReferencia(), referencia))
            poliza.setReferencia(poliza.getReferencia()+", "+referencia);

        JSONObject aetes = new JSONObject(poliza.getContabilidad());
        // The new key is the entry count plus one, so after buildMovimiento's "1" the first
        // addition is stored under "2".
        aetes.put(Integer.toString(aetes.length()+1), movimiento);
        poliza.setContabilidad(aetes.toString());

        // The account comes from the first merged origin that matches a relation; once the id is
        // non-zero, later origins never change it.
        if(poliza.getCuentaContableId() == 0)
        {
            String descr = movimiento.getString("descr");

            if( descr.charAt(0) =='@' )
                descr = descr.substring(1);

            Map<String, RelacionPolizaSimpleDto> pdtes = relaciones.get(movimiento.getInt("per_id"));
            if(pdtes != null && pdtes.containsKey(descr))
            {
                RelacionPolizaSimpleDto pdte = pdtes.get(descr);
                poliza.setCuentaContableId(pdte.getCuentaContableId());
                poliza.setCuentaContable(pdte.getCuentaContable());
                poliza.setCuentaContableNombre(pdte.getCuentaContableNombre());
                poliza.setCuentaContableNaturaleza(pdte.getCuentaContableNaturaleza());
            }
        }
    }

    /**
     * Sorts the list in place: rows with a positive cargo come first, larger cargo first, and the
     * rest follow by abono, largest first. Numbering then starts at 1 in that order; cargos 100
     * and 50 with an abono of 80 become rows 1, 2 and 3 in that order.
     */
    public static void numberMovimientos(List<PolizaMovimientoDto> movimientos, PolizaTemplates templates, Map<String, Object> parametros)
    {
        movimientos.sort((m1, m2) -> {
            if(NumericUtils.gtZero(m1.getCargo()))
            {
                if(NumericUtils.gtZero(m2.getAbono()))
                    return -1;

                // Both rows are charges here, so comparing m2 to m1 puts the larger cargo first.
                return m2.getCargo().compareTo(m1.getCargo());
            }

            if(NumericUtils.gtZero(m2.getCargo()))
                return 1;

            return m2.getAbono().compareTo(m1.getAbono());
        });

        // Numbering runs after the sort so that each template sees the row's final numero.
        for(int i = 0; i < movimientos.size(); i++)
        {
            movimientos.get(i).setNumero(i+1);
            templates.applyAsientoTemplate(movimientos.get(i), parametros);
        }
    }

    /**
     * Reads the period label stored under a fixed catalog key; when it is null or empty, "Periodo"
     * is saved under that key and returned, so later calls read the stored value.
     */
    public static String getPeriodo(final CatalogoDao catalogoDao, final RecordService recordService)
    {
        String periodo = catalogoDao.nombrePorClave("__031__");

        if(StringUtils.isEmpty(periodo))
        {
            periodo = "Periodo";
            recordService.setConfiguracionTexto("__031__", periodo);
        }

        return periodo;
    }
}

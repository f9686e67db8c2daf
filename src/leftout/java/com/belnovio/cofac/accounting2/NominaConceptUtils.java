/*
 * Static helpers that share no state and need no call order. They resolve a concept by clave or
 * SAT code from a company catalog, falling back to a global one. They pick an IsrRetencionesDto
 * row by amount, and group ISR and subsidy rows by periodicidad, deriving a "Catorcenal" list from
 * the "Semanal" rows. They also splice formulas stored in each concept's extra JSON into a formula
 * string.
 */
package com.belnovio.cofac.accounting2;

import com.belnovio.cofac.Rows.dao.nomina.ConceptoNominaDao;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.global.fiscal.IsrRetencionesDto;
import com.belnovio.cofac.dto.global.fiscal.SubsidioEmpleoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class NominaConceptUtils {

    /**
     * The company catalog is searched first, and the global one only when the company has no
     * match. Exactly one row in the catalog consulted is returned. No global row, several global
     * rows or several company rows each raise a RuntimeException; company duplicates fail without
     * the global catalog being queried.
     */
    public static ConceptoNominaDto findConceptoByClave(String tipo, String clave, ConceptoNominaDao daoEmpresa,
                                                        ConceptoNominaDao daoGlobal) {
        final List<ConceptoNominaDto> found = daoEmpresa
            .query(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.tipo", tipo),
                FilterFactory.eq("e.clave", clave)}), null, -1, -1);
        if (found.size() == 0) {
            final List<ConceptoNominaDto> rsGlobal = daoGlobal
                .query(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.tipo", tipo),
                    FilterFactory.eq("e.clave", clave)}), null, -1, -1);
            if (rsGlobal.size() == 1) {
                return rsGlobal.get(0);
            }
            if (rsGlobal.size() == 0) {
                throw new RuntimeException("El concepto con clave " + clave + " de tipo " + tipo + " en el catálogo global no está definido");
            }
            throw new RuntimeException("El concepto con clave " + clave + " de tipo " + tipo + " en el catálogo global está definido más de una vez");
        }
        if (found.size() == 1) {
            return (found.get(0));
        }
        throw new RuntimeException("El concepto con clave " + clave + " de tipo " + tipo + " en el catálogo de la empresa está definido más de una vez");
    }

    /**
     * Same company-then-global resolution as findConceptoByClave, matching e.satclave instead of
     * e.clave.
     */
    public static ConceptoNominaDto findConceptoBySatClave(String tipo, String satClave, ConceptoNominaDao daoEmpresa,
                                                           ConceptoNominaDao daoGlobal) {
        final List<ConceptoNominaDto> found = daoEmpresa
            .query(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.tipo", tipo),
                FilterFactory.eq("e.satclave", satClave)}), null, -1, -1);
        if (found.size() == 0) {
            final List<ConceptoNominaDto> rsGlobal = daoGlobal
                .query(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.tipo", tipo),
                    FilterFactory.eq("e.satclave", satClave)}), null, -1, -1);
            if (rsGlobal.size() == 1) {
                return rsGlobal.get(0);
            }
            if (rsGlobal.size() == 0) {
                throw new RuntimeException("El concepto con código agrupador del SAT " + satClave + " de tipo " + tipo + " en el catálogo global no está definido");
            }
            throw new RuntimeException("El concepto con código agrupador del SAT " + satClave + " de tipo " + tipo + " en el catálogo global está definido más de una vez");
        }
        if (found.size() == 1) {
            return (found.get(0));
        }
        throw new RuntimeException("El concepto con código agrupador del SAT " + satClave + " de tipo " + tipo + " en el catálogo de la empresa está definido más de una vez");
    }

    /**
     * Returns the first row, in list order, for which NumericUtils.gte against its lower limit and
     * NumericUtils.lte against its upper limit both hold, so overlapping rows resolve to the
     * earliest. An amount outside every row gets the last row. An empty list reaches isrs.get(-1)
     * and throws.
     */
    public static IsrRetencionesDto pickIsrBracket(List<IsrRetencionesDto> isrs, BigDecimal monto) {
        IsrRetencionesDto pvr = null;
        for (final IsrRetencionesDto ir : isrs) {
            if (NumericUtils.gte(monto, ir.getLimiteInferior()) && NumericUtils.lte(monto, ir.getLimiteSuperior())) {
                pvr = ir;
                break;
            }
        }
        // si el monto no cae en ningún rango se usa el último
        if (pvr == null) {
            pvr = isrs.get(isrs.size() - 1);
        }
        return pvr;
    }

    /**
     * Groups rows by getPeriodicidad, keeping input order inside each group. When a "Semanal"
     * group exists, a derived "Catorcenal" list replaces any "Catorcenal" rows from the input.
     */
    public static Map<String, List<IsrRetencionesDto>> groupIsrByPeriodicidad(List<IsrRetencionesDto> isrs) {
        Map<String, List<IsrRetencionesDto>> isrMap = new HashMap<>();
        for (final IsrRetencionesDto ir : isrs) {
            List<IsrRetencionesDto> isrList = isrMap.get(ir.getPeriodicidad());
            if (isrList == null) {
                isrList = new ArrayList<>();
                isrMap.put(ir.getPeriodicidad(), isrList);
            }
            isrList.add(ir);
        }
        final List<IsrRetencionesDto> isrSemanal = isrMap.get("Semanal");
        if (isrSemanal != null) {
            // The holder carries the next lower limit from one lambda call to the next. The stream
            // must therefore stay sequential, since each row reads the value the previous row
            // wrote.
            final NamedObject no = new NamedObject(0, "", ConstantsHelper.LIMIT_STEP);
            final List<IsrRetencionesDto> isrCatorcenal =
                isrSemanal
                    .stream()
                    .map(row -> {
                        // Each derived row takes the pending lower limit, multiplies the weekly
                        // upper limit and cuota fija by 2 through bgMuliply, and keeps the
                        // percentage. The next lower limit is this upper limit plus LIMIT_STEP.
                        // Example: weekly upper limits 100 and 250 give 200 and 500, and the
                        // second derived row starts at 200 plus LIMIT_STEP.
                        final IsrRetencionesDto irr = new IsrRetencionesDto();
                        irr.setLimiteInferior((BigDecimal) no.getObject());
                        irr.setLimiteSuperior(NumericUtils.bgMuliply(row.getLimiteSuperior(), 2));
                        irr.setCuotaFija(NumericUtils.bgMuliply(row.getCuotaFija(), 2));
                        irr.setPorcentajeExcedente(row.getPorcentajeExcedente());
                        no.setObject(NumericUtils.bgAdd(irr.getLimiteSuperior(), ConstantsHelper.LIMIT_STEP));
                        return irr;
                    })
                    .collect(Collectors.toList());
            isrMap.put("Catorcenal", isrCatorcenal);
        }
        return isrMap;
    }

    /**
     * Same grouping and derivation as groupIsrByPeriodicidad, with subsidio multiplied by 2 in
     * place of cuota fija.
     */
    public static Map<String, List<SubsidioEmpleoDto>> groupSubsidioByPeriodicidad(List<SubsidioEmpleoDto> ses) {
        Map<String, List<SubsidioEmpleoDto>> subEmpMap = new HashMap<>();
        for (final SubsidioEmpleoDto se : ses) {
            List<SubsidioEmpleoDto> seList = subEmpMap.get(se.getPeriodicidad());
            if (seList == null) {
                seList = new ArrayList<>();
                subEmpMap.put(se.getPeriodicidad(), seList);
            }
            seList.add(se);
        }
        final List<SubsidioEmpleoDto> seSemanal = subEmpMap.get("Semanal");
        if (seSemanal != null) {
            final NamedObject no = new NamedObject(0, "", ConstantsHelper.LIMIT_STEP);
            final List<SubsidioEmpleoDto> seCatorcenal =
                seSemanal
                    .stream()
                    .map(row -> {
                        final SubsidioEmpleoDto ser = new SubsidioEmpleoDto();
                        ser.setLimiteInferior((BigDecimal) no.getObject());
                        ser.setLimiteSuperior(NumericUtils.bgMuliply(row.getLimiteSuperior(), 2));
                        ser.setSubsidio(NumericUtils.bgMuliply(row.getSubsidio(), 2));
                        no.setObject(NumericUtils.bgAdd(ser.getLimiteSuperior(), ConstantsHelper.LIMIT_STEP));
                        return ser;
                    })
                    .collect(Collectors.toList());
            subEmpMap.put("Catorcenal", seCatorcenal);
        }
        return subEmpMap;
    }

    /**
     * Joins the "formu" string of the campo object from each concept's extra JSON, in list order
     * and separated by the platform line separator. It then replaces every occurrence of sub in
     * formula with that text. If no concept has campo, formula returns unchanged, sub included.
     * Example: formu values "A" and "B" turn "x+#" with sub "#" into "x+A", newline, "B".
     */
    public static String applyExtraFormula(List<ConceptoNominaDto> conceptos, String formula, String campo,
                                           String sub) {
        final StringBuilder sb = new StringBuilder();
        for (final ConceptoNominaDto conc : conceptos) {
            final JSONObject json = new JSONObject(conc.getExtra());
            if (json.has(campo)) {
                final JSONObject obj = json.getJSONObject(campo);
                if (sb.length() > 0) {
                    sb.append(System.getProperty("line.separator"));
                }
                sb.append(obj.getString("formu"));
            }
        }
        if (sb.length() > 0) {
            formula = StringUtils.replace(formula, sub, sb.toString());
        }
        return formula;
    }

}

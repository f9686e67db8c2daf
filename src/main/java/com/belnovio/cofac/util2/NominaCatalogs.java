/*
 * Looks up ConceptoNominaDto records and reshapes the ISR retention and employment subsidy tables.
 * The two concept finders ask the company service first and the global service only when the
 * company catalog has no match, and each requires exactly one row. findIsrRetencion picks a
 * bracket from an ordered list, such as one bucket built by groupIsrByPeriodicidad.
 * replaceFormulas splices formulas kept in each concept's JSON into a text. Every method is static
 * and keeps no state, so they can be called in any order.
 */
package com.belnovio.cofac.util2;

import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.global.fiscal.IsrRetencionesDto;
import com.belnovio.cofac.dto.global.fiscal.SubsidioEmpleoDto;
import com.belnovio.cofac.concepto.ConceptoNominaService;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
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

public class NominaCatalogs {
	/**
	 * A company row hides a global row with the same tipo and clave. One company row is returned
	 * as is. With no company row, a single global row is returned. Every other count throws a
	 * RuntimeException naming the clave, the tipo and the catalog at fault.
	 */
	public static ConceptoNominaDto findConceptoByClave(String tipo, String clave, final ConceptoNominaService empService, final ConceptoNominaService globalService) {
		var empList = empService.findPage(CollectionUtils.toList( 
				FilterFactory.eq("e.tipo", tipo),
				FilterFactory.eq("e.clave", clave)), 
				null, -1, -1);
		if(empList.size() == 0) {
			var gloList = globalService.findPage(CollectionUtils.toList( 
					FilterFactory.eq("e.tipo", tipo),
					FilterFactory.eq("e.clave", clave)), 
					null, -1, -1);
			if(gloList.size() == 1)
				return gloList.get(0);
			else if(gloList.size() == 0)
				throw new RuntimeException("El concepto con clave " + clave + " de tipo " + tipo + " en el catálogo global no está definido");
			else
				throw new RuntimeException("El concepto con clave " + clave + " de tipo " + tipo + " en el catálogo global está definido más de una vez");
		}else if(empList.size() == 1)
			return empList.get(0);
		else
			throw new RuntimeException("El concepto con clave " + clave + " de tipo " + tipo + " en el catálogo de la empresa está definido más de una vez");
	}

	/**
	 * Resolves the same way as findConceptoByClave but filters on e.satclave, so clave must carry
	 * the SAT grouping code, as the error messages state.
	 */
	public static ConceptoNominaDto findConceptoBySatClave(String tipo, String clave, final ConceptoNominaService empService, final ConceptoNominaService globalService) {
		var empList = empService.findPage(CollectionUtils.toList( 
				FilterFactory.eq("e.tipo", tipo),
				FilterFactory.eq("e.satclave", clave)), 
				null, -1, -1);
		if(empList.size() == 0) {
			var gloList = globalService.findPage(CollectionUtils.toList( 
					FilterFactory.eq("e.tipo", tipo),
					FilterFactory.eq("e.satclave", clave)), 
					null, -1, -1);
			if(gloList.size() == 1)
				return gloList.get(0);
			else if(gloList.size() == 0)
				throw new RuntimeException("El concepto con código agrupador del SAT " + clave + " de tipo " + tipo + " en el catálogo global no está definido");
			else
				throw new RuntimeException("El concepto con código agrupador del SAT " + clave + " de tipo " + tipo + " en el catálogo global está definido más de una vez");
		}else if(empList.size() == 1)
			return empList.get(0);
		else
			throw new RuntimeException("El concepto con código agrupador del SAT " + clave + " de tipo " + tipo + " en el catálogo de la empresa está definido más de una vez");
	}

	/**
	 * Returns the first entry, in list order, for which NumericUtils.gte against the lower limit
	 * and NumericUtils.lte against the upper limit both hold, so list order settles any overlap.
	 * An empty list makes the fallback call get(-1), which throws IndexOutOfBoundsException.
	 */
	public static IsrRetencionesDto findIsrRetencion(List<IsrRetencionesDto> isrRetList, BigDecimal baseGravable){
		IsrRetencionesDto matchedRet = null;
		for(IsrRetencionesDto ret: isrRetList){
			if(NumericUtils.gte(baseGravable, ret.getLimiteInferior()) 
					&& NumericUtils.lte(baseGravable, ret.getLimiteSuperior())){
				matchedRet = ret;
				break;
			}
		}
		if(matchedRet == null) // Si ningún rango coincide se usa el último
			matchedRet = isrRetList.get(isrRetList.size() - 1);
		return matchedRet;
	}

	/**
	 * Groups rows by periodicidad and keeps input order within each list. A null periodicidad gets
	 * its own bucket, since HashMap accepts a null key. A Semanal bucket, if present, also yields
	 * a derived Catorcenal list.
	 */
	public static Map<String, List<IsrRetencionesDto>> groupIsrByPeriodicidad(List<IsrRetencionesDto> isrRetList) {
		Map<String, List<IsrRetencionesDto>> resultMap = new HashMap<>();
		for(IsrRetencionesDto ret:isrRetList) {
			List<IsrRetencionesDto> retList = resultMap.get(ret.getPeriodicidad());
			if(retList == null) {
				retList = new ArrayList<>();
				resultMap.put(ret.getPeriodicidad(), retList);
			}
			retList.add(ret);
		}

		List<IsrRetencionesDto> weeklyList = resultMap.get("Semanal");
		if(weeklyList != null) {
			// The NamedObject serves as a mutable holder because a lambda cannot reassign a local.
			// It carries the next row's lower limit, starting at
			// CatalogConstants.denomination0Point01. The chain needs the rows mapped in order, so
			// the stream must stay sequential.
			NamedObject fortnitely = new NamedObject(0, "", CatalogConstants.denomination0Point01);
			List<IsrRetencionesDto> fortnitlyList = weeklyList.stream()
					.map(weekly -> {
						IsrRetencionesDto fort = new IsrRetencionesDto();
						fort.setLimiteInferior((BigDecimal)fortnitely.getObject());
						// The upper limit and cuota fija are weekly values passed through
						// bgMuliply with factor 2, while the excess percentage is copied
						// unchanged.
						fort.setLimiteSuperior(NumericUtils.bgMuliply(weekly.getLimiteSuperior(), 2));
						fort.setCuotaFija(NumericUtils.bgMuliply(weekly.getCuotaFija(), 2));
						fort.setPorcentajeExcedente(weekly.getPorcentajeExcedente());
						// The next lower limit is this new upper limit combined with
						// denomination0Point01 by bgAdd. Weekly lower limits are never read.
						fortnitely.setObject(NumericUtils.bgAdd(fort.getLimiteSuperior(), CatalogConstants.denomination0Point01));
						return fort;
					}).collect(Collectors.toList());
			// Any Catorcenal rows present in the input are replaced, not merged.
			resultMap.put("Catorcenal", fortnitlyList);
		}

		return resultMap;
	}

	/**
	 * Groups subsidy rows the same way as groupIsrByPeriodicidad, with subsidio scaled in place of
	 * cuota fija.
	 */
	public static Map<String, List<SubsidioEmpleoDto>> groupSubsidioByPeriodicidad(List<SubsidioEmpleoDto> subsidioList) {
		Map<String, List<SubsidioEmpleoDto>> resultMap = new HashMap<>();
		for(SubsidioEmpleoDto ret:subsidioList) {
			List<SubsidioEmpleoDto> retList = resultMap.get(ret.getPeriodicidad());
			if(retList == null) {
				retList = new ArrayList<>();
				resultMap.put(ret.getPeriodicidad(), retList);
			}
			retList.add(ret);
		}

		List<SubsidioEmpleoDto> weeklyList = resultMap.get("Semanal");
		if(weeklyList != null) {
			NamedObject fortnitely = new NamedObject(0, "", CatalogConstants.denomination0Point01);
			List<SubsidioEmpleoDto> fortnitlyList = weeklyList.stream().map(weekly -> {
				SubsidioEmpleoDto fort = new SubsidioEmpleoDto();
				fort.setLimiteInferior((BigDecimal)fortnitely.getObject());
				fort.setLimiteSuperior(NumericUtils.bgMuliply(weekly.getLimiteSuperior(), 2));
				fort.setSubsidio(NumericUtils.bgMuliply(weekly.getSubsidio(), 2));
				fortnitely.setObject(NumericUtils.bgAdd(fort.getLimiteSuperior(), CatalogConstants.denomination0Point01));
				return fort;
			}).collect(Collectors.toList());
			resultMap.put("Catorcenal", fortnitlyList);
		}

		return resultMap;
	}

	/**
	 * Joins, in list order, the formu string of each concept whose extra JSON has the key field,
	 * then replaces every occurrence of subject in moduleText with that block. A value under field
	 * that is not an object, or one with no string formu, makes org.json throw JSONException.
	 */
	public static String replaceFormulas(List<ConceptoNominaDto> conceptoDtoList, String moduleText, String field, String subject) {
		StringBuilder formulaBuilder = new StringBuilder();
		for(ConceptoNominaDto dto: conceptoDtoList) {
			JSONObject json = new JSONObject(dto.getExtra());
			if(json.has(field)) {
				JSONObject cuotaJson = json.getJSONObject(field);
				// The separator goes only between formulas: a and b give a, line separator, b,
				// with nothing before or after.
				if(formulaBuilder.length() > 0)
					formulaBuilder.append(System.getProperty("line.separator"));
				formulaBuilder.append(cuotaJson.getString("formu"));
			}
		}
		// When no concept has the field, moduleText comes back unchanged, with subject still in
		// it.
		if(formulaBuilder.length() > 0)
			moduleText = StringUtils.replace(moduleText, subject, formulaBuilder.toString());
		return moduleText;
	}
}

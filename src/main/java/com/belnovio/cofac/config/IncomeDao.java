/*
 * Declares data access for income records on top of CatalogDao: saving and updating an income with
 * its partidas and related CFDI, stamping and cancellation data, XML, PDF and acuse bytes, status
 * lookups and paged partida queries. Unlike EgresoDao, it adds no default methods of its own, so
 * each operation declared here comes from the implementation.
 */
package com.belnovio.cofac.config;

import com.belnovio.aux.auX.AUx.taxbase.TaxBaseNode;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionIngresoDto;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.jdbc.CatalogDao;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

public interface IncomeDao extends CatalogDao<IngresoDto> {
		
	boolean existsByFields(String uuid, String serie, String folio);
	
	boolean existsByUuid(String uuid);
	
	int countByUuid(String uuid);

	/**
	 * Returns an int, whereas EgresoDao.saveWithDetails returns the EgresoDto.
	 */
	int saveWithDetails(IngresoDto ingreso, List<PartidaIngresoDto> partidas, List<CfdiRelacionadoDto> relationship);
	
	int createFromBilling(FacturacionIngresoDto billing);

	void updateWithDetails(IngresoDto ingreso, List<PartidaIngresoDto> partidas, List<CfdiRelacionadoDto> relationship);

	void setUuid(int incomeId, String uuid);

	void deleteIncome(int incomeId);

	String getStatusText(int idEmpresa, int incomeId);

	/**
	 * Returns two values at once: a TaxBaseNode and a map keyed by String.
	 */
	public Pair<TaxBaseNode,Map<String,Object>> buildReport(IngresoDto income);
	
	CrearXmlCfdi loadXmlDto(int incomeId);

	CrearXmlCfdi saveXml(int incomeId, byte[] xmlContent);

	byte[] findXml(int incomeId);

	byte[] findPdf(int incomeId);

	byte[] findAcuse(int incomeId);

	void setStamp(int incomeId, int status, String dateTime, String cert, String signature);
	
	void setCancelReason(int incomeId, String reason);
	
	void setTotal(int idEmpresa, BigDecimal total);
	
	void setFlags(int incomeId, String uuid, String folio, boolean stamped);

	int downloadAcuse(int incomeId);

	int saveAcuse(int incomeId, byte[] acuse);

	String formatStamp(int idEmpresa, int year, String uuid, String cert, String signature);
	
	void setDate(int incomeId, String field, Date value);

	void setFlag(int incomeId, boolean acuse);

	void setJson(int incomeId, JSONObject cfdiJson);
	
	List<PartidaIngresoDto> findPartidas(int incomeId);


	int countByFilters(List<Filter> filters);

	/**
	 * Named like a generic page query, but it returns PartidaIngresoDto rows and pages by start
	 * offset and maximum count.
	 */
	List<PartidaIngresoDto> findPage(List<Filter> filters, List<Order> orders, int from, int maxResults);

	List<PartidaIngresoDto> findPageAlt(List<Filter> filters, List<Order> orders, int from, int maxResults);
	
	List<CfdiRelacionadoDto> findRelated(int idIngreso);
	
	/**
	 * The limit flag has no counterpart in EgresoDao.findRelatedByFilters, which takes only
	 * filters.
	 */
	List<CfdiRelacionadoDto> findRelatedByFilters(List<Filter> filters, boolean limit);
	
	/**
	 * Takes the filters as one String instead of a List<Filter>, as does findUuidListAlt.
	 */
	List<String> findUuidList(String filters);
	
	List<String> findUuidListAlt(String filters);

	List<CfdiStatusDto> findStatusBetween(Date from, Date to);

	List<CfdiStatusDto> findStatusByUuids(List<String> uuids);

	/**
	 * Returns a single boolean for the whole id list, while findByIds returns a list of Integer.
	 */
	boolean existsByIds(List<Integer> ingresoIds);

	List<Integer> findByIds(List<Integer> ingresoIds);

}

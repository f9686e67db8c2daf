/*
 * Declares data access for egreso records and their partidas, related CFDI, XML, status and lookup
 * lists, on top of BaseDao. The three default methods at the end route generic count, page and
 * single-record lookups to countEgresos, findEgresos and findEgreso, so an implementation supplies
 * only the egreso-specific queries.
 */
package com.belnovio.cofac.config;

import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionEgresoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public interface EgresoDao extends BaseDao<EgresoDto> {

	boolean existsByFields(String uuid, String serie, String folio);
	
	boolean existsByUuid(String uuid);

	/**
	 * Returns the saved EgresoDto, whereas IncomeDao.saveWithDetails returns an int.
	 */
	EgresoDto saveWithDetails(EgresoDto egreso, List<PartidaEgresoDto> partidas, List<CfdiRelacionadoDto> relationship);

	EgresoDto createFromBilling(FacturacionEgresoDto egreso);
	
	void deleteEgreso(int egresoId);

	byte[] loadXml(int egresoId);

	void setTotal(int egresoId, BigDecimal total);
	
	void setStatus(int egresoId, int status);
	
	void setDate(int egresoId, String field, Date value);
	
	void updateByIds(List<String> uuids, String field);
	
	void setFlag(int egresoId, boolean acuse);

	List<PartidaEgresoDto> findDetails(int egresoId);

	/**
	 * Pages by a start offset and a maximum result count, unlike findEgresos, which takes a page
	 * size and a page number.
	 */
	List<PartidaEgresoDto> findDetailsPage(List<Filter> filters, List<Order> orders, int from, int maxResults);
	
	int countByFilters(List<Filter> filters);

	List<PartidaEgresoDto> findPageAlt(List<Filter> filters, List<Order> orders, int from, int maxResults);

	List<CfdiRelacionadoDto> findRelated(int idIngreso);
	
	List<CfdiRelacionadoDto> findRelatedByFilters(List<Filter> filters);
	
	List<String> findUuids(int tipo);

	List<String> findSerials(int tipo);

	List<String> findFolios(int tipo);

	List<String> findNotes(int tipo);

	List<String> findCodes(int tipo);

	List<String> listAll();

	List<String> findNames(int tipo);

	List<CfdiStatusDto> findStatusBetween(Date from, Date to);

	List<CfdiStatusDto> findStatusByUuids(List<String> uuids);
	

	int countEgresos(List<Filter> filters);

	List<EgresoDto> findEgresos(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);

	EgresoDto findEgreso(List<Filter> filters);

	/**
	 * Delegates with the same filters, so count and countEgresos always agree.
	 */
	default int count(List<Filter> filters) {
		return countEgresos(filters);
	}

	/**
	 * Arguments pass through in order, so pageSize stays before pageNumber; the offset-style
	 * paging of findDetailsPage does not apply here.
	 */
	default List<EgresoDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		return findEgresos(filters, orders, pageSize, pageNumber);
	}

	default EgresoDto findOne(List<Filter> filters) {
		return findEgreso(filters);
	}
}

/*
 * Declares persistence for IsrRetencionesDto on BaseDao through resolveId, save and deleteById.
 * Callers reach these methods, and the findOne and findPage inherited from BaseDao, through
 * several default names that add no logic.
 */
package com.belnovio.cofac.fiscal.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.fiscal.IsrRetencionesDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import java.util.List;

/**
 * Deletes go by int id, not by dto, so callers need the id first.
 */
public interface IsrRetencionesRepository extends BaseDao<IsrRetencionesDto> {

  int resolveId(IsrRetencionesDto dto);

  void save(IsrRetencionesDto dto);

  void deleteById(int id);

 /*
  * Callers' other names for the methods above.
  */

 default void deleteIsrRetencion(int id) {
  deleteById(id);
 }

 default IsrRetencionesDto findIsrRetencion(List<Filter> filters) {
  return findOne(filters);
 }

 /**
  * findIsrRetenciones, find, findAll and findByFilters all pass the same four arguments to the
  * inherited findPage, so all four make the same call.
  */
 default List<IsrRetencionesDto> findIsrRetenciones(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
  return findPage(filters, orders, pageSize, pageNumber);
 }

 default List<IsrRetencionesDto> find(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
  return findPage(filters, orders, pageSize, pageNumber);
 }

 default List<IsrRetencionesDto> findAll(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
  return findPage(filters, orders, pageSize, pageNumber);
 }

 default List<IsrRetencionesDto> findByFilters(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
  return findPage(filters, orders, pageSize, pageNumber);
 }

 /**
  * Returns resolveId's int without calling save; updateIsrRetencion is the alias that calls save.
  */
 default int saveIsrRetencion(IsrRetencionesDto dto) {
  return resolveId(dto);
 }

 default void updateIsrRetencion(IsrRetencionesDto dto) {
  save(dto);
 }
}

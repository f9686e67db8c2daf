/*
 * Declares access to TipoCambioDto rows on BaseDao: resolveId, deleteById by int id, and a Banxico
 * download over a LocalDate range. Its default aliases forward unchanged to these methods or to
 * the inherited findOne and findPage.
 */
package com.belnovio.cofac.fiscal.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.fiscal.TipoCambioDto;

import java.time.LocalDate;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import java.util.List;

/**
 * Declares no save of its own, unlike the other fiscal repositories here.
 */
public interface TipoCambioRepository extends BaseDao<TipoCambioDto> {
  int resolveId(TipoCambioDto dto);

  void deleteById(int id);

  int downloadFromBanxico(
      LocalDate fromDate,
      LocalDate toDate
  );

 /*
  * Callers' other names for the methods above.
  */

 default void deleteTipoCambio(int id) {
  deleteById(id);
 }

 default TipoCambioDto findTipoCambio(List<Filter> filters) {
  return findOne(filters);
 }

 default List<TipoCambioDto> findTiposCambio(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
  return findPage(filters, orders, pageSize, pageNumber);
 }

 /**
  * With no save declared here, this alias goes to resolveId and returns its int.
  */
 default int saveTipoCambio(TipoCambioDto dto) {
  return resolveId(dto);
 }
}

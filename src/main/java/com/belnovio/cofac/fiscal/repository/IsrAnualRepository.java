/*
 * Declares persistence for IsrAnualDto on BaseDao, with resolveId, save and deleteById as its own
 * abstract methods. A set of default aliases forward straight to those methods or to the inherited
 * findOne and findPage.
 */
package com.belnovio.cofac.fiscal.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.fiscal.IsrAnualDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import java.util.List;

/**
 * Deletes go by int id, not by dto, so callers need the id first.
 */
public interface IsrAnualRepository extends BaseDao<IsrAnualDto> {

  int resolveId(IsrAnualDto dto);

  void save(IsrAnualDto dto);

  void deleteById(int id);

 /*
  * Callers' other names for the methods above.
  */

 default void deleteIsrAnual(int id) {
  deleteById(id);
 }

 default IsrAnualDto findIsrAnual(List<Filter> filters) {
  return findOne(filters);
 }

 /**
  * find and findIsrAnual are two names for the same findOne call.
  */
 default IsrAnualDto find(List<Filter> filters) {
  return findOne(filters);
 }

 default List<IsrAnualDto> findIsrAnuales(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
  return findPage(filters, orders, pageSize, pageNumber);
 }

 default List<IsrAnualDto> listIsrAnual(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
  return findPage(filters, orders, pageSize, pageNumber);
 }

 /**
  * Calls resolveId rather than save and returns its int; updateIsrAnual below is the alias that
  * reaches save.
  */
 default int saveIsrAnual(IsrAnualDto dto) {
  return resolveId(dto);
 }

 default void updateIsrAnual(IsrAnualDto dto) {
  save(dto);
 }
}

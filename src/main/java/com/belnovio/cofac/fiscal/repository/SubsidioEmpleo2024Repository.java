/*
 * Declares persistence for SubsidioEmpleo2024Dto on BaseDao through resolveId, save and
 * deleteById. Its default aliases forward unchanged to those methods or to the inherited findOne
 * and findPage.
 */
package com.belnovio.cofac.fiscal.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.fiscal.SubsidioEmpleo2024Dto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import java.util.List;

/**
 * Deletes go by int id, not by dto, so callers need the id first.
 */
public interface SubsidioEmpleo2024Repository extends BaseDao<SubsidioEmpleo2024Dto> {
  int resolveId(SubsidioEmpleo2024Dto dto);

  void save(SubsidioEmpleo2024Dto dto);

  void deleteById(int id);

 /*
  * Callers' other names for the methods above.
  */

 default void deleteSubsidioEmpleo2024(int id) {
  deleteById(id);
 }

 default SubsidioEmpleo2024Dto findSubsidioEmpleo2024(List<Filter> filters) {
  return findOne(filters);
 }

 /**
  * findSubsidiosEmpleo2024, find and findAll make the same findPage call with the same four
  * arguments.
  */
 default List<SubsidioEmpleo2024Dto> findSubsidiosEmpleo2024(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
  return findPage(filters, orders, pageSize, pageNumber);
 }

 default List<SubsidioEmpleo2024Dto> find(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
  return findPage(filters, orders, pageSize, pageNumber);
 }

 default List<SubsidioEmpleo2024Dto> findAll(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
  return findPage(filters, orders, pageSize, pageNumber);
 }

 /**
  * Returns resolveId's int and never calls save; updateSubsidioEmpleo2024 below is the alias that
  * calls save.
  */
 default int saveSubsidioEmpleo2024(SubsidioEmpleo2024Dto dto) {
  return resolveId(dto);
 }

 default void updateSubsidioEmpleo2024(SubsidioEmpleo2024Dto dto) {
  save(dto);
 }
}

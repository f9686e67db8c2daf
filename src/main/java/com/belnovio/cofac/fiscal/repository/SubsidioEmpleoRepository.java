/*
 * Declares persistence for SubsidioEmpleoDto on BaseDao: resolveId, save and deleteById, plus
 * default aliases that forward unchanged to those methods or to the inherited findOne and
 * findPage.
 */
package com.belnovio.cofac.fiscal.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.fiscal.SubsidioEmpleoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import java.util.List;

/**
 * Deletes go by int id, not by dto, so callers need the id first.
 */
public interface SubsidioEmpleoRepository extends BaseDao<SubsidioEmpleoDto> {
  int resolveId(SubsidioEmpleoDto dto);

  void save(SubsidioEmpleoDto dto);

  void deleteById(int id);

 /*
  * Callers' other names for the methods above.
  */

 default void deleteSubsidioEmpleo(int id) {
  deleteById(id);
 }

 default SubsidioEmpleoDto findSubsidioEmpleo(List<Filter> filters) {
  return findOne(filters);
 }

 /**
  * Five aliases, from findSubsidiosEmpleo through search, pass their four arguments straight to
  * the inherited findPage.
  */
 default List<SubsidioEmpleoDto> findSubsidiosEmpleo(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
  return findPage(filters, orders, pageSize, pageNumber);
 }

 default List<SubsidioEmpleoDto> find(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
  return findPage(filters, orders, pageSize, pageNumber);
 }

 default List<SubsidioEmpleoDto> findAll(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
  return findPage(filters, orders, pageSize, pageNumber);
 }

 /**
  * Here list forwards to findPage, the opposite of InpcRepository, where findPage forwards to
  * list. A class implementing this interface must not route findPage back through list, or the two
  * calls would recurse without end.
  */
 default List<SubsidioEmpleoDto> list(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
  return findPage(filters, orders, pageSize, pageNumber);
 }

 default List<SubsidioEmpleoDto> search(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
  return findPage(filters, orders, pageSize, pageNumber);
 }

 /**
  * Returns resolveId's int; only updateSubsidioEmpleo calls save.
  */
 default int saveSubsidioEmpleo(SubsidioEmpleoDto dto) {
  return resolveId(dto);
 }

 default void updateSubsidioEmpleo(SubsidioEmpleoDto dto) {
  save(dto);
 }
}

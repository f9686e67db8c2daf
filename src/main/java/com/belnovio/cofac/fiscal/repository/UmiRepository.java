/*
 * Declares access to UmiDto rows on BaseDao: save, deleteById by int id, a lookup by date and a
 * paged list. Its default aliases forward unchanged to these methods or to the inherited findOne.
 */
package com.belnovio.cofac.fiscal.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.fiscal.UmiDto;

import java.util.Date;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import java.util.List;

/**
 * Declares no resolveId; the only lookup declared here is by java.util.Date.
 */
public interface UmiRepository extends BaseDao<UmiDto> {
  void save(UmiDto dto);

  void deleteById(int id);

  UmiDto findOnDate(
      Date forDate
  );

 /**
  * findPage and findUmis both end here, so a paged query through any of the three names runs the
  * same list call.
  */
 List<UmiDto> list(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);


 default List<UmiDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
  return list(filters, orders, pageSize, pageNumber);
 }

 /*
  * Callers' other names for the methods above.
  */

 default void deleteUmi(int id) {
  deleteById(id);
 }

 default UmiDto findUmi(List<Filter> filters) {
  return findOne(filters);
 }

 default List<UmiDto> findUmis(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
  return findPage(filters, orders, pageSize, pageNumber);
 }

 default void saveUmi(UmiDto dto) {
  save(dto);
 }
}

/*
 * Declares persistence for InpcDto rows on top of BaseDao: save and deleteById by int id, lookups
 * by day or by YearMonth, a Banxico download over a date range, and paged listing. The default
 * methods below add no logic of their own, and each passes its arguments unchanged to one declared
 * or inherited method. To change what an alias does, change its target.
 */
package com.belnovio.cofac.fiscal.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.fiscal.InpcDto;

import java.time.LocalDate;
import java.time.YearMonth;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import java.util.List;

/**
 * Declares no resolveId, unlike most fiscal repositories here.
 */
public interface InpcRepository extends BaseDao<InpcDto> {
  void save(InpcDto dto);

  void deleteById(int id);

  InpcDto findByDate(
      LocalDate findDate
  );

  /**
   * Looks up by whole month through YearMonth rather than by a single day.
   */
  InpcDto findByMonth(
      YearMonth period
  );

  int downloadFromBanxico(
      LocalDate fromDate,
      LocalDate toDate
  );

 /**
  * Paged queries land here, because findPage and findInpcs both forward to it.
  */
 List<InpcDto> list(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);


 default List<InpcDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
  return list(filters, orders, pageSize, pageNumber);
 }

 /*
  * Callers' other names for the methods above.
  */

 default void deleteInpc(int id) {
  deleteById(id);
 }

 /**
  * findOne is not declared in this interface, so it comes from BaseDao.
  */
 default InpcDto findInpc(List<Filter> filters) {
  return findOne(filters);
 }

 default List<InpcDto> findInpcs(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
  return findPage(filters, orders, pageSize, pageNumber);
 }

 default void saveInpc(InpcDto dto) {
  save(dto);
 }

 default InpcDto findInpcByDate(LocalDate date) {
  return findByDate(date);
 }

 default InpcDto findByFecha(LocalDate date) {
  return findByDate(date);
 }

 default InpcDto findInpcByMonth(YearMonth month) {
  return findByMonth(month);
 }

 default InpcDto findByMes(YearMonth month) {
  return findByMonth(month);
 }
}

/*
 * Holiday-day storage built on BaseDao. Implementations supply four methods: resolveId, save,
 * deleteById and removeBetween. The defaults below only forward to those four or to BaseDao's
 * findOne and findPage, passing arguments unchanged. Paging, ordering and filtering therefore
 * follow findPage, whichever alias a caller uses.
 */
package com.belnovio.cofac.fiscal.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.fiscal.DiaFestivoDto;

import java.time.LocalDate;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import java.util.List;

public interface DiaFestivoRepository extends BaseDao<DiaFestivoDto> {
  int resolveId(DiaFestivoDto day);

  void save(
      DiaFestivoDto diaFestivoDto
  );

  void deleteById(int id);

  /**
   * Removes by date range; single rows are deleted by int id instead.
   */
  void removeBetween(
      LocalDate beginDate,
      LocalDate endDate
  );

  /*
   * Callers' other names for the methods above.
   */

  default void deleteDiaFestivo(int id) {
    deleteById(id);
  }

  default DiaFestivoDto findDiaFestivo(List<Filter> filters) {
    return findOne(filters);
  }

  default List<DiaFestivoDto> findDiasFestivos(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    return findPage(filters, orders, pageSize, pageNumber);
  }

  /**
   * buscar, find, findAll, list and search behave the same as findDiasFestivos above; all six
   * forward to findPage with the same four arguments.
   */
  default List<DiaFestivoDto> buscar(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    return findPage(filters, orders, pageSize, pageNumber);
  }

  default List<DiaFestivoDto> find(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    return findPage(filters, orders, pageSize, pageNumber);
  }

  default List<DiaFestivoDto> findAll(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    return findPage(filters, orders, pageSize, pageNumber);
  }

  default List<DiaFestivoDto> list(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    return findPage(filters, orders, pageSize, pageNumber);
  }

  default List<DiaFestivoDto> search(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    return findPage(filters, orders, pageSize, pageNumber);
  }

  /**
   * Forwards to resolveId, not save, and returns whatever int resolveId yields.
   */
  default int saveDiaFestivo(DiaFestivoDto dto) {
    return resolveId(dto);
  }

  /**
   * The update name routes to save, so both names reach one method.
   */
  default void updateDiaFestivo(DiaFestivoDto dto) {
    save(dto);
  }

  /**
   * Argument order is kept: from is passed as beginDate and to as endDate.
   */
  default void deleteDiasFestivosBetween(LocalDate from, LocalDate to) {
    removeBetween(from, to);
  }
}

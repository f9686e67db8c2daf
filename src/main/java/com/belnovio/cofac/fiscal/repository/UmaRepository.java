/*
 * UMA storage built on BaseDao. Implementations supply save, deleteById, findOnDate for
 * java.util.Date and findOn for LocalDate. Each default forwards to one of these or to BaseDao's
 * findOne and findPage.
 */
package com.belnovio.cofac.fiscal.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.UmaDto;

import java.time.LocalDate;
import java.util.Date;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import java.util.List;

public interface UmaRepository extends BaseDao<UmaDto> {
  void save(UmaDto dto);

  void deleteById(int id);

  /**
   * findOnDate takes java.util.Date and findOn takes LocalDate.
   */
  UmaDto findOnDate(Date forDate);

  UmaDto findOn(LocalDate inDate);

  /*
   * Callers' other names for the methods above.
   */

  default void deleteUma(int id) {
    deleteById(id);
  }

  default UmaDto findUma(List<Filter> filters) {
    return findOne(filters);
  }

  default List<UmaDto> findUmas(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    return findPage(filters, orders, pageSize, pageNumber);
  }

  /**
   * Unlike the save aliases of the other repositories in this package, this one calls save
   * directly.
   */
  default void saveUma(UmaDto dto) {
    save(dto);
  }

  /**
   * findByDate, findByFecha, findUma, findVigente and getVigente each have a Date overload here
   * and a LocalDate overload below. A bare null argument is therefore ambiguous and does not
   * compile without a cast.
   */
  default UmaDto findByDate(Date date) {
    return findOnDate(date);
  }

  default UmaDto findByFecha(Date date) {
    return findOnDate(date);
  }

  default UmaDto findUma(Date date) {
    return findOnDate(date);
  }

  default UmaDto findVigente(Date date) {
    return findOnDate(date);
  }

  default UmaDto getVigente(Date date) {
    return findOnDate(date);
  }

  default UmaDto findByDate(LocalDate date) {
    return findOn(date);
  }

  default UmaDto findByFecha(LocalDate date) {
    return findOn(date);
  }

  /**
   * findUma has three overloads in all: a filter list, a Date and a LocalDate.
   */
  default UmaDto findUma(LocalDate date) {
    return findOn(date);
  }

  default UmaDto findVigente(LocalDate date) {
    return findOn(date);
  }

  default UmaDto getVigente(LocalDate date) {
    return findOn(date);
  }
}

/*
 * Declares access to SalarioMinimoDto rows on BaseDao: save, resolveId and deleteById by int id,
 * and a paged list. It also declares amount lookups that return a BigDecimal for a code and a day,
 * given as java.util.Date or LocalDate, or a map of daily amounts over a range. The defaults add
 * no logic, and each passes its arguments unchanged to one of these methods.
 */
package com.belnovio.cofac.fiscal.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.fiscal.SalarioMinimoDto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.Map;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import java.util.List;

public interface SalarioMinimoRepository extends BaseDao<SalarioMinimoDto> {
  int resolveId(SalarioMinimoDto dto);

  void save(SalarioMinimoDto dto);

  void deleteById(int id);

  /**
   * The amount is looked up by state code and date.
   */
  BigDecimal getAmountOnDate(
      String stateCode,
      Date forDate
  );

  /**
   * Takes the same inputs as getAmountOnDate, with a LocalDate instead of java.util.Date.
   */
  BigDecimal getAmountOnLocalDate(
      String stateCode,
      LocalDate forDate
  );

  /**
   * The amount in force on each day from..to, keyed by the day formatted with
   * LocalDateUtils.SimpleDateFormat.
   */
  Map<String, BigDecimal> getDailyWages(String zone, LocalDate from, LocalDate to);

  /**
   * Paged queries end here: findPage forwards to list, and findSalariosMinimos and find forward to
   * findPage.
   */
  List<SalarioMinimoDto> list(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);


  default List<SalarioMinimoDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    return list(filters, orders, pageSize, pageNumber);
  }

  /*
   * Callers' other names for the methods above.
   */

  default void deleteSalarioMinimo(int id) {
    deleteById(id);
  }

  default SalarioMinimoDto findSalarioMinimo(List<Filter> filters) {
    return findOne(filters);
  }

  default List<SalarioMinimoDto> findSalariosMinimos(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    return findPage(filters, orders, pageSize, pageNumber);
  }

  default List<SalarioMinimoDto> find(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    return findPage(filters, orders, pageSize, pageNumber);
  }

  default int saveSalarioMinimo(SalarioMinimoDto dto) {
    return resolveId(dto);
  }

  default void updateSalarioMinimo(SalarioMinimoDto dto) {
    save(dto);
  }

  /**
   * findSalarioMinimo has four overloads, chosen by argument types: filters go to findOne,
   * (String, Date) to getAmountOnDate, (String, LocalDate) to getAmountOnLocalDate, and (String,
   * LocalDate, LocalDate) to getDailyWages. A call whose date argument is a bare null literal
   * matches both the Date and the LocalDate overloads and does not compile. Such callers must cast
   * the null or pass a typed variable.
   */
  default BigDecimal findSalarioMinimo(String zone, Date date) {
    return getAmountOnDate(zone, date);
  }

  default BigDecimal findAmount(String zone, Date date) {
    return getAmountOnDate(zone, date);
  }

  default BigDecimal getSalarioMinimo(String zone, Date date) {
    return getAmountOnDate(zone, date);
  }

  /**
   * Like findAmount and getSalarioMinimo, getVigente has a Date form here and a LocalDate form
   * below, and each form goes to the lookup that takes its own date type.
   */
  default BigDecimal getVigente(String zone, Date date) {
    return getAmountOnDate(zone, date);
  }

  default BigDecimal findSalarioMinimo(String zone, LocalDate date) {
    return getAmountOnLocalDate(zone, date);
  }

  default BigDecimal findAmount(String zone, LocalDate date) {
    return getAmountOnLocalDate(zone, date);
  }

  default BigDecimal getSalarioMinimo(String zone, LocalDate date) {
    return getAmountOnLocalDate(zone, date);
  }

  default BigDecimal getVigente(String zone, LocalDate date) {
    return getAmountOnLocalDate(zone, date);
  }

  default Map<String, BigDecimal> findSalarioMinimo(String zone, LocalDate from, LocalDate to) {
    return getDailyWages(zone, from, to);
  }

  default Map<String, BigDecimal> findSalariosMinimos(String zone, LocalDate from, LocalDate to) {
    return getDailyWages(zone, from, to);
  }

  default Map<String, BigDecimal> findVigente(String zone, LocalDate from, LocalDate to) {
    return getDailyWages(zone, from, to);
  }
}

/*
 * Vacation-table storage built on BaseDao. Implementations supply five methods: resolveId, save,
 * deleteById, listNames and indexByYear. Every default below forwards to one of them or to
 * BaseDao's findOne and findPage, without changing arguments.
 */
package com.belnovio.cofac.fiscal.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.fiscal.TablaVacacionesDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.util.List;
import java.util.Map;

public interface TablaVacacionesRepository extends BaseDao<TablaVacacionesDto> {
  int resolveId(TablaVacacionesDto element);

  void save(TablaVacacionesDto element);

  void deleteById(int id);

  List<String> listNames();

  /**
   * Two-level map keyed first by String, then by Integer; a lookup needs both keys.
   */
  Map<String, Map<Integer, TablaVacacionesDto>> indexByYear();

  /*
   * Callers' other names for the methods above.
   */

  default void deleteTablaVacaciones(int id) {
    deleteById(id);
  }

  default TablaVacacionesDto findTablaVacaciones(List<Filter> filters) {
    return findOne(filters);
  }

  /**
   * Both paged names pass the filters, orders, page size and page number through in that order.
   */
  default List<TablaVacacionesDto> findTablasVacaciones(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    return findPage(filters, orders, pageSize, pageNumber);
  }

  default List<TablaVacacionesDto> find(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    return findPage(filters, orders, pageSize, pageNumber);
  }

  /**
   * Forwards to resolveId rather than save, and returns its int.
   */
  default int saveTablaVacaciones(TablaVacacionesDto dto) {
    return resolveId(dto);
  }

  default void updateTablaVacaciones(TablaVacacionesDto dto) {
    save(dto);
  }

  /**
   * Returns the same list as listNames; only the method name differs.
   */
  default List<String> listCodes() {
    return listNames();
  }

  /**
   * buscarMapa, findAllAsMap and mapTablas all return indexByYear's map, so each still needs both
   * keys for a lookup.
   */
  default Map<String, Map<Integer, TablaVacacionesDto>> buscarMapa() {
    return indexByYear();
  }

  default Map<String, Map<Integer, TablaVacacionesDto>> findAllAsMap() {
    return indexByYear();
  }

  default Map<String, Map<Integer, TablaVacacionesDto>> mapTablas() {
    return indexByYear();
  }
}

/*
 * Declares storage for ISR provision records through resolveId, save and deleteById, plus default
 * methods that forward the names callers use to these and to the inherited findOne and findPage
 * without adding logic.
 */
package com.belnovio.cofac.fiscal.repository;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.fiscal.IsrProvisionesDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import java.util.List;

public interface IsrProvisionesRepository extends BaseDao<IsrProvisionesDto> {
  int resolveId(IsrProvisionesDto dto);

  void save(IsrProvisionesDto dto);

  void deleteById(int id);

 /*
  * Callers' other names for the methods above.
  */

 default void deleteIsrProvision(int id) {
  deleteById(id);
 }

 default IsrProvisionesDto findIsrProvision(List<Filter> filters) {
  return findOne(filters);
 }

 /**
  * Filters, orders, page size and page number reach findPage unchanged and in the same order, so
  * paging follows whatever findPage defines.
  */
 default List<IsrProvisionesDto> findIsrProvisiones(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
  return findPage(filters, orders, pageSize, pageNumber);
 }

 default int saveIsrProvision(IsrProvisionesDto dto) {
  return resolveId(dto);
 }

 default void updateIsrProvision(IsrProvisionesDto dto) {
  save(dto);
 }
}

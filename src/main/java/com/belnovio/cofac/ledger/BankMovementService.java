/*
 * Declares the bank movement operations on BancoMovimientoDto: batch and single inserts, update
 * and delete, attaching or detaching a poliza, monthly reconciliation for one account, and
 * filtered counting and paging. The count and findPage defaults forward unchanged to
 * countMovimientos and findMovimientos.
 */
package com.belnovio.cofac.ledger;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.bancos.BancoMovimientoDto;

import java.time.YearMonth;
import java.util.List;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

public interface BankMovementService extends BaseDao <BancoMovimientoDto>{
    int insertBankMovements(int bankAccountId, List<BancoMovimientoDto> movements);

    int insertBankMovement(BancoMovimientoDto dto);

    void updateBankMovement(BancoMovimientoDto dto);

    void deleteBankMovement(int bankAccountId);

    void assignBankMovementPoliza(int id, int polizaId);

    void removeBankMovementPoliza(int bankMovementId);

    int reconcileBankMovementsByMonth(YearMonth yearMonth, int bankAccountId);

    int countMovimientos(List<Filter> filtros);

    List<BancoMovimientoDto> findMovimientos(List<Filter> filtros, List<Order> orders, int pageSize, int pageIndex);

    default int count(List<Filter> filters) {
        return countMovimientos(filters);
    }

    /**
     * pageNumber goes to findMovimientos as pageIndex with no conversion, so both use the same
     * numbering base.
     */
    default List<BancoMovimientoDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return findMovimientos(filters, orders, pageSize, pageNumber);
    }
}

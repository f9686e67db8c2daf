/*
 * Declares insert, update and remove for cash registers on top of the BaseDao contract for
 * CajaDto.
 */
package com.belnovio.cofac.sales;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;

/**
 * Administra cajas de venta y operaciones relacionadas.
 */
public interface CashRegisterService extends BaseDao<CajaDto> {

    int insertCashRegister(CajaDto cashRegisterDto);

    void updateCashRegister(CajaDto cashRegisterDto);

    void removeCashRegister(int id);
}

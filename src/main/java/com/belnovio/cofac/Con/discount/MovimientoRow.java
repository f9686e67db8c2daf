/*
 * Row holder pairing a BancoMovimientoDto with a MovimientoAuxiliar for BankComparisonDialog.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.dto.empresa.bancos.BancoMovimientoDto;
import com.belnovio.cofac.jasper.MovimientoAuxiliar;

final class MovimientoRow {

    /**
     * Both halves are non-final, so either side of the pair can be replaced after construction.
     */
    BancoMovimientoDto movimiento;
    MovimientoAuxiliar auxiliar;
    final BankComparisonDialog owner;

    MovimientoRow(BankComparisonDialog owner, BancoMovimientoDto movimiento, MovimientoAuxiliar auxiliar) {
        this.owner = owner;
        this.movimiento = movimiento;
        this.auxiliar = auxiliar;
    }
}

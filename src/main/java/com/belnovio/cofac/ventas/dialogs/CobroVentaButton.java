/*
 * A Swing button that keeps the sale, its accounts-receivable movement and the owning
 * CreditTicketDialog as package-visible fields. It sets no text, icon or listener itself.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;

import javax.swing.JButton;

final class CobroVentaButton extends JButton {
    VentaDto venta;
    CuentaPorCobrarMovimientoDto cuentaMovimiento;
    final CreditTicketDialog owner;

    CobroVentaButton(CreditTicketDialog owner, VentaDto venta, CuentaPorCobrarMovimientoDto cuentaMovimiento) {
        this.owner = owner;
        this.venta = venta;
        this.cuentaMovimiento = cuentaMovimiento;
    }
}

/*
 * Renders a bank-account object as its bare account number (getCuenta) through TextProvider; text
 * casts its argument, so it accepts only CuentaBancariaDto values.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.ui.TextProvider;

class BankAccountTextFormatter implements TextProvider {

  final BankMovementsReport owner;

  BankAccountTextFormatter(final BankMovementsReport owner) {
    this.owner = owner;
  }

  public String formatAccount(CuentaBancariaDto _dto) {
    return _dto.getCuenta();
  }

  @Override
  public String text(Object _obj) {
    return formatAccount((CuentaBancariaDto) _obj);
  }

}

/*
 * Swing action behind each vacation-year cell button: initialize enables it, and when it fires it
 * hands its cell to the panel's handleCellAction, which opens or creates that year's vacation
 * control.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

final class VacationYearButton extends LicensedAction
{
  VacationYearCell yearCell;
  final VacationsPanel panel;

  VacationYearButton(VacationsPanel panel, VacationYearCell yearCell, LicenciaDto license)
  {
    super(license);
    this.panel = panel;
    this.yearCell = yearCell;
  }

  @Override
  protected void initialize()
  {
    this.setEnabled(true);
  }

  @Override
  protected void perform(ActionEvent evt)
  {
    this.panel.handleCellAction(this.yearCell);
  }
}

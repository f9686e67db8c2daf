package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Acción para reabrir un ejercicio contable eliminando la póliza de cierre.
 */
final class ReopenYearAction extends LicensedAction {
  EjercicioFila year;
  final CierreEjercicioPanel owner;

  ReopenYearAction(CierreEjercicioPanel owner, EjercicioFila year, LicenciaDto license) {
    this.owner = owner;
    // year is assigned only after super(), so initialize() is called here once year is set,
    // because isEnabledAfterAction() dereferences it.
    super(license, false);
    this.year = year;
    initialize();
  }


  @Override
  public void initialize() {
    setEnabled(isEnabledAfterAction());
    putValue(SHORT_DESCRIPTION, "Reabrir Ejercicio y Eliminar la P\u00f3liza de Cierre");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_undo.png"));
  }

  @Override
  protected void perform(ActionEvent event) {
    owner.reabrirEjercicio(year);
  }

  @Override
  protected boolean isEnabledAfterAction() {
    // Enabled only for an id above zero, the opposite of CloseYearAction's == 0 test, so a
    // negative id enables neither action.
    return year.ejercicio.getPolizaId() > 0;
  }

  /**
   * Invocar desde el componente destino cada vez que el ejercicio destino cambie
   * para actualizar el estado del comando.
   */
  public void refreshEnabled() {
    setEnabled(isEnabledAfterAction());
  }
}

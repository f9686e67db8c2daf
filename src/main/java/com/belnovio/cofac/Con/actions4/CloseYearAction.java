package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Acción para cerrar un ejercicio contable creando la póliza de cierre.
 */
final class CloseYearAction extends LicensedAction {
  EjercicioFila year;
  final CierreEjercicioPanel owner;

  /**
   * owner is assigned before super(), but year only after it, so initialize() is called explicitly
   * once both are set.
   */
  CloseYearAction(CierreEjercicioPanel owner, EjercicioFila year, LicenciaDto license) {
    this.owner = owner;
    super(license, false);
    this.year = year;
    initialize();
  }

  @Override
  public void initialize() {
    setEnabled(isEnabledAfterAction());
    putValue(SHORT_DESCRIPTION, "Cerrar Ejercicio y Crear la P\u00f3liza de Cierre");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_right.png"));
  }

  @Override
  protected void perform(ActionEvent event) {
    owner.cerrarEjercicio(year);
  }

  @Override
  protected boolean isEnabledAfterAction() {
    // Enabled only for an id of exactly zero; year and its ejercicio must be non-null, or this
    // throws.
    return year.ejercicio.getPolizaId() == 0;
  }

  /**
   * Invocar desde el componente destino cada vez que el ejercicio destino cambie
   * para actualizar el estado del comando.
   */
  public void refreshEnabled() {
    setEnabled(isEnabledAfterAction());
  }
}

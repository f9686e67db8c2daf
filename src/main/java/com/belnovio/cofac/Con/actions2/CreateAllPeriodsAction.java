package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Action that asks the payroll settings panel to generate every period of the year for the
 * selected periodicity.
 */
final class CreateAllPeriodsAction extends DefaultAction {
   /**
    * Almacena una referencia al panel que contiene la acción.
    */
   final PayrollSettingsPanel owner;

   /**
    * Constructor.
    *
    * @param owner panel al que pertenece la acción.
    */
   CreateAllPeriodsAction(PayrollSettingsPanel owner) {
      this.owner = owner;
      super();
   }

   /**
    * {@inheritDoc}
    */
   public void init() {
      // The state is read only once here. No listener is registered, so it is not recomputed when
      // the selection changes.
      setEnabled(checkEnabled());
      putValue(Action.NAME, "Crear Todos");
      putValue(Action.SHORT_DESCRIPTION, "Crear todos los periodos del año para la periodicidad seleccionada");
      putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/building_add.png"));
   }

   /**
    * {@inheritDoc}
    */
   protected void doAction(ActionEvent event) {
      owner.generatePeriods();
   }
}

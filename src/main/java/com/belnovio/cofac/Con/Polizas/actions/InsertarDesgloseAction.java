/*
 * Menu action that inserts a per-employee breakdown of the housing credit or loan withholding into
 * the poliza, by calling the form panel's addCreditoDeduccion(). Unlike its sibling actions it
 * sets no icon, only a long name and tooltip.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class InsertarDesgloseAction extends DefaultAction {

    final PolizaFormPanel formPanel;

    InsertarDesgloseAction(PolizaFormPanel formPanel) {
        // Se asigna antes de super() porque el constructor base invoca init()
        this.formPanel = formPanel;
        super();
    }

    @Override
    protected void init() {
        putValue(Action.NAME, "Insertar Desglose por Empleado de Pago de Crédito o Préstamo de Vivienda");
        putValue(Action.SHORT_DESCRIPTION, "Insertar desglose por empleado de la retención por pago de vivienda por crédito o préstamo determinado en el cálculo provisional");
    }

    @Override
    protected void doAction(ActionEvent e) {
        formPanel.addCreditoDeduccion();
    }

}

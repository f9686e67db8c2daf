/*
 * "Mostrar" action that opens a payroll XML through the owner's openXml. It is enabled only when
 * exactly one row is selected in the table of the current tab, and it listens to tab changes and
 * to both tables' selections to keep that state current.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ShowXmlAction extends DefaultAction {
    final PayrollCfdiDialog owner;

    ShowXmlAction(PayrollCfdiDialog owner) {
        this.owner = owner;
    }

    public void init() {
        this.setEnabled(checkEnabled());
        this.putValue(Action.NAME, "Mostrar");
        this.putValue(Action.SHORT_DESCRIPTION, "Abrir el archivo XML seleccionado");

        owner.getTabs().addChangeListener(new EnabledComponentChangeListener(this));
        owner.getVigentesTable().getSelectionModel().addListSelectionListener(new XmlSelectionListener(this));
        owner.getCanceladosTable().getSelectionModel().addListSelectionListener(new SelectionEnabledListener2(this));
    }

    @Override
    protected boolean checkEnabled() {
        if (owner.getTabs().getSelectedIndex() == 0) {
            // Exactly one row is required here; no selection or several selected rows disable the
            // action.
            return owner.getVigentesTable().getSelectedRowCount() == 1;
        } else if (owner.getTabs().getSelectedIndex() == 1) {
            return owner.getCanceladosTable().getSelectedRowCount() == 1;
        }
        return false;
    }

    protected void doAction(ActionEvent event) {
        owner.openXml();
    }
}

/*
 * Prints or shows the pólizas of the selected payments through the panel's printOrShowPolizas(),
 * passing on the individual flag given at construction. The constructor assigns both fields before
 * it calls initialize() itself. initialize() then picks the label from the flag, sets the enabled
 * state and installs a PrintPolizasSelectionListener.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.Action;

/**
 * Imprime las pólizas de los egresos seleccionados
 */
public class PrintPolizasAction extends LicensedAction {

    final EgresosRealizadosPanel controller;
    /**
     * When true, the action is labelled for direct individual printing, and the same value is
     * forwarded on every perform().
     */
    boolean individual;

    PrintPolizasAction(EgresosRealizadosPanel controller, boolean individual) {
        super(controller.getSession().getLicense(), false);
        this.controller = controller;
        this.individual = individual;
        initialize();
    }

    @Override
    protected void initialize() {
        if (individual) {
            putValue(Action.NAME, "Imprimir Individuales (impresi\u00f3n directa)");
        } else {
            putValue(Action.NAME, "Imprimir");
        }
        putValue(Action.SHORT_DESCRIPTION, "Imprimir p\u00f3lizas");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
        setEnabled(isEnabledAfterAction());
        controller.getTable().getSelectionModel().addListSelectionListener(new PrintPolizasSelectionListener(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // At least one row must be selected, and every selected row must have a nonzero póliza id.
        // Three selected rows where one has id 0 leave the action disabled.
        if (controller.getTable().getSelectedRowCount() > 0) {
            for (Iterator iterator = controller.getSelectedDtos().iterator(); iterator.hasNext();) {
                PagoRealizadoDto filaLlc = (PagoRealizadoDto) iterator.next();
                if (filaLlc.getPolizaId() == 0) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void perform(ActionEvent e) {
        controller.printOrShowPolizas(individual);
    }
}

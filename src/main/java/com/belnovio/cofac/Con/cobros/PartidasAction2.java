/*
 * Shows the CFDI line items (partidas) behind the selected payments by calling the panel's
 * printPartidas(). init() sets the first enabled state and registers the action as an observer of
 * the panel. It also adds a PartidasSelectionListener, so checkEnabled() runs again both when the
 * panel notifies and when the table selection settles.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class PartidasAction2 extends DefaultAction implements Observer {

    final EgresosRealizadosPanel controller;

    PartidasAction2(EgresosRealizadosPanel bloqueoMesesPanel) {
        // the superclass constructor calls init(), which needs the controller
        this.controller = bloqueoMesesPanel;
        super();
    }

    public void init() {
        setEnabled(checkEnabled());
        controller.registerObserver(this);
        putValue(Action.NAME, "Partidas");
        putValue(Action.SHORT_DESCRIPTION, "Mostrar partidas del CFDI que ampara el pago");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_view_columns.png"));
        controller.getTable().getSelectionModel().addListSelectionListener(new PartidasSelectionListener(this));
    }

    protected void doAction(ActionEvent e) {
        controller.printPartidas();
    }

    @Override
    protected boolean checkEnabled() {
        // The access check must pass and at least one row must be selected. After that, every
        // selected payment must have the document type CxP, CfdiEmitido or CfdiRecibido. Two rows
        // typed CxP and CfdiRecibido enable the action, but one more row of any other type, or
        // with a null type, disables it.
        if (controller.getAccessControl().isAllowed() && controller.getTable().getSelectedRowCount() > 0) {
            for (Iterator iterator = controller.getSelectedDtos().iterator(); iterator.hasNext();) {
                PagoRealizadoDto pagoRealizado = (PagoRealizadoDto) iterator.next();
                String tipoDocumento = pagoRealizado.getTipoDocumento();
                if (!"CxP".equals(tipoDocumento) && !"CfdiEmitido".equals(tipoDocumento) && !"CfdiRecibido".equals(tipoDocumento)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}

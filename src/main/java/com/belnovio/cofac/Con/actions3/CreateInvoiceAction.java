/*
 * Swing action that asks the quotation panel to create a CFDI, enabled only while the session is
 * connected, a row is selected and the selected quotation's status is not Cancelada. Its state is
 * recomputed when the table selection settles and whenever an Observable it is registered with
 * notifies it.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.cotizacion.CotizacionDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

class CreateInvoiceAction extends DefaultAction implements Observer {
    CreateInvoiceAction(QuotationPanel owner) {
        this.owner = owner;
    }

    @Override
    protected void init() {
        this.putValue(NAME, "Crear CFDI");
        this.putValue(SHORT_DESCRIPTION, "Agregar un nuevo CFDI 3.3");
        this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/star.png"));
        this.setEnabled(this.checkEnabled());
        // Adjusting events are skipped, so a drag selection recomputes the state once, when it
        // ends.
        this.owner.getTable().getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting()) {
                this.setEnabled(this.checkEnabled());
            }
        });
    }

    @Override
    protected boolean checkEnabled() {
        // Short-circuiting means getSelectedDto is read only when at least one row is selected.
        return this.owner.getSession().isConnected() && this.owner.getTable().getSelectedRowCount() > 0 && !"Cancelada".equals(this.owner.getSelectedDto().getStatus());
    }

    @Override
    public void doAction(ActionEvent event) {
        this.owner.createCfdi();
    }

    @Override
    public void update(Observable o, Object arg) {
        this.setEnabled(this.checkEnabled());
    }

    final QuotationPanel owner;
}

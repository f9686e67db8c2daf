/*
 * License-gated action that asks the owner to convert the selected remissions into sales. Like the
 * other table actions, it refreshes its enabled state from the owner's observer notifications and
 * from the "TABLE_ROW_SELECTION" property event.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

final class ConvertRemisionAction extends LicensedAction implements Observer {
    final RemisionTicketReport owner;

    ConvertRemisionAction(RemisionTicketReport facturaReport) {
        this.owner = facturaReport;
        super(facturaReport.getUpdateBase().getLicense());
    }

    @Override
    public void initialize() {
        this.setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        this.putValue(NAME, "Convertir");
        this.putValue(SHORT_DESCRIPTION, "Convertir las remisiones seleccionadas en ventas");
        this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/basket_go.png"));
        owner.addListener("TABLE_ROW_SELECTION", new ConvertRemisionSelectionListener(this));
    }

    @Override
    protected void perform(ActionEvent event) {
        owner.convertToSales();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Unlike the single-row actions, this accepts any number of selected rows. A single row
        // whose status is "Pendiente" or "Cancelada" disables the whole action, so three selected
        // rows with one cancelled yield false.
        if (owner.getSessionState().isAuthenticated() &&
                owner.getTable().getSelectedRowCount() > 0) {
            // The selected pojos are cast through a raw List so they can be iterated as VentaDto.
            // The first disqualifying status returns false at once, without checking the remaining
            // rows.
            for (VentaDto dto: (List<VentaDto>) (List) owner.getTable().getSelectedPojos()) {
                if ("Pendiente".equals(dto.getStatus()) ||
                        "Cancelada".equals(dto.getStatus())) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}

package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Action for getting the cancellation acknowledgement file.
 */
final class ShowCancelAckAction extends DefaultAction
{
    final IngresosEmitidosPanel owner;

    /**
     * Owner is assigned before super() so init() can use it if the base constructor calls it.
     */
    ShowCancelAckAction(final IngresosEmitidosPanel owner)
    {
        this.owner = owner;
        super();
    }

    /**
     * @see com.belnovio.common.swing.action.DefaultAction#init()
     */
    public void init()
    {
        this.setEnabled(this.checkEnabled());
        // Set it's properties.
        this.putValue(Action.NAME, "Mostrar Acuse");
        this.putValue(Action.SHORT_DESCRIPTION, "Muestra el acuse de cancelación del SAT");
        this.putValue(Action.SMALL_ICON, ResourceUtils
                .getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/pdf_icon.png"));
        // Add listeners.
        this.owner.addListener("TABLE_ROW_SELECTION", new SyncEnabledListener(this));
    }

    /**
     * @see com.belnovio.common.swing.action.DefaultAction#doAction(ActionEvent)
     */
    protected void doAction(ActionEvent e)
    {
        this.owner.mostrarAcuse();
    }

    /**
     * @see com.belnovio.common.swing.action.DefaultAction#checkEnabled()
     */
    @Override
    protected boolean checkEnabled()
    {
        // Exactly one row is needed because only that single selected DTO is inspected.
        boolean enabled = false;
        if(this.owner.getSession().isActive()
        && this.owner.getTable() != null
        && this.owner.getTable().getSelectedRowCount() == 1)
        {
            IngresoDto dto = this.owner.getSelectedDto();
            // The match is exact and case-sensitive. A null status leaves the action disabled.
            enabled = ("Cancelado".equals(dto.getStatus())
            || "En Proceso".equals(dto.getStatus()));
        }
        return enabled;
    }
}

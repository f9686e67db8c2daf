/*
 * Button action for an IsrAdjustmentDialog. Running it calls the dialog's distributeEqually. It is
 * enabled only while the dialog's period table has a selection in which no adjustment is
 * calculated.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.dto.empresa.nominas.support.PeriodoNominaAjusteDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class AutoDistributeAction
    extends DefaultAction
{
    final IsrAdjustmentDialog panel;

    AutoDistributeAction(IsrAdjustmentDialog panel)
    {
        super();
        this.panel = panel;
    }

    @Override
    public void init()
    {
        this.setEnabled(this.checkEnabled());
        this.putValue(NAME, "Distribuir Automáticamente");
        this.putValue(SHORT_DESCRIPTION, "Distribuir en automático el monto a Cargo");
        this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/brick_go.png"));
        // Registers an EnabledUpdateListener on the period table's selection model, so later
        // selection changes reach this action after its initial state is set above.
        this.panel.periodTable.getSelectionModel().addListSelectionListener(new EnabledUpdateListener(this));
    }

    @Override
    protected boolean checkEnabled()
    {
        // Examples: two selected rows, both with isCalculado false, give true. One calculated row
        // among them gives false at the first hit. No selection gives false.
        if (this.panel.periodTable.getSelectedRowCount() > 0)
        {
            for (PeriodoNominaAjusteDto ajuste : this.panel.periodTable.getSelectedPojos())
            {
                if (ajuste.isCalculado())
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    protected void doAction(ActionEvent event)
    {
        this.panel.distributeEqually();
    }
}

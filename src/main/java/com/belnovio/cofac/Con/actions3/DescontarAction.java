/*
 * Toolbar action on the received-vouchers panel that calls panel.descontar() to apply a credit
 * note's payable against other payables. It is built with the license from the panel's session.
 * initialize() sets the label and icon, computes the first enabled state, then subscribes twice:
 * once as an Observer of the panel, and once through a DescontarSelectionListener on
 * TABLE_ROW_SELECTION. Both paths re-run isEnabledAfterAction(), so the button follows both panel
 * notifications and row selection.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class DescontarAction extends LicensedAction implements Observer
{
    final ComprobantesRecibidosPanel panel;

    DescontarAction(ComprobantesRecibidosPanel comprobantesRecibidosPanel1)
    {
        super(comprobantesRecibidosPanel1.getSession().getLicense());
        panel = comprobantesRecibidosPanel1;
    }

    @Override
    public void initialize()
    {
        putValue("Name", "Descontar");
        putValue("ShortDescription", "Descontar la cuenta por pagar de una nota de cr\351dito a una o varias cuentas por pagar");
        putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/money_delete.png"));
        setEnabled(isEnabledAfterAction());
        panel.registerObserver(this);
        panel.addListener("TABLE_ROW_SELECTION", new DescontarSelectionListener(this));
    }

    @Override
    protected void perform(ActionEvent actionevent)
    {
        panel.descontar();
    }

    @Override
    protected boolean isEnabledAfterAction()
    {
        // Exactly one selected row is required before getSelectedDto() is read. With zero or
        // several rows selected, or without edit permission, the action is disabled.
        if (panel.getPermissions().isEditable() && panel.getTable() != null && panel.getTable().getSelectedRowCount() == 1)
        {
            EgresoDto egresodto = panel.getSelectedDto();
            // Enabled only when the status is not "Cancelado", the bank status is null or the
            // status is not "Descontada", the total is not zero per NumericUtils.eqZero, and the
            // voucher type is "egreso". For example, an "egreso" row with total 0 stays disabled.
            return !"Cancelado".equals(egresodto.getStatus()) && (egresodto.getStatusBanco() == null || !"Descontada".equals(egresodto.getStatus())) && !NumericUtils.eqZero(egresodto.getTotal()) && "egreso".equals(egresodto.getTipoComprobante());
        } else
        {
            return false;
        }
    }

    @Override
    public void update(Observable observable, Object obj)
    {
        setEnabled(isEnabledAfterAction());
    }
}

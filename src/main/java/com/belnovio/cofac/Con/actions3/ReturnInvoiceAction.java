package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Action for returning an invoice.
 */
public final class ReturnInvoiceAction extends DefaultAction implements Observer
{
    final IngresosEmitidosPanel owner;

    /**
     * Owner is assigned before super() so init() can use it if the base constructor calls it.
     */
    protected ReturnInvoiceAction(IngresosEmitidosPanel owner)
    {
        this.owner = owner;
        super();
    }

    /**
     * @see com.belnovio.common.swing.action.DefaultAction#init()
     */
    public void init()
    {
        this.setEnabled(checkEnabled());
        // Register to get notified when the data changes.
        this.owner.registerObserver(this);
        // Set it's properties.
        this.putValue(Action.NAME, "Devolver");
        this.putValue(Action.SHORT_DESCRIPTION, "Genera un movimiento de devolución del CFDI seleccionado");
        this.putValue(Action.SMALL_ICON, ResourceUtils
                .getImage("com/famfamfam/silk/tab_go.png"));
        // Add listeners.
        this.owner.addListener("TABLE_ROW_SELECTION", new ReportEnabledListener(this));
    }

    /**
     * @see com.belnovio.common.swing.action.DefaultAction#doAction(ActionEvent)
     */
    protected void doAction(ActionEvent e)
    {
        this.owner.devolverPagos();
    }

    @Override
    protected boolean checkEnabled()
    {
        boolean enabled = false;
        // Every selected row must be an egreso that is not cancelled, has no bank status, has a
        // non-zero total and is not payroll. The first row that fails disables it.
        if(this.owner.getSession().isActive() && this.owner.getTable() != null && this.owner.getTable().getSelectedRowCount() > 0)
        {
            enabled = true;
            for(IngresoDto dto : this.owner.getSelectedDtos())
            {
                if("Cancelado".equals(dto.getStatus())
                || dto.getStatusBanco() != null
                || NumericUtils.eqZero(dto.getTotal())
                || "Nómina".equals(dto.getCategoria())
                || !"egreso".equals(dto.getTipoComprobante()))
                {
                    enabled = false;
                    break;
                }
            }
        }
        return enabled;
    }

    /**
     * @see Observer#update(Observable, Object)
     */
    @Override
    public void update(Observable o, Object arg)
    {
        this.setEnabled(this.checkEnabled());
    }
}

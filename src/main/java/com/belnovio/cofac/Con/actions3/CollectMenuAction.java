package com.belnovio.cofac.Con.actions3;

import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Contains actions for collecting invoices.
 */
public final class CollectMenuAction extends ShowDropDownMenuAction implements Observer
{
    final IngresosEmitidosPanel owner;

    CollectMenuAction(final IngresosEmitidosPanel owner, final LicenciaDto flag)
    {
        this.owner = owner;
        // The submenu order is fixed here; a null entry is passed through to the base class.
        super(new ChargeCfdiAction(owner, flag),
                new SingleCollectAction(owner, flag),
                new MultiChargeAction(owner, flag),
                null,
                new CollectBulkAction(owner, flag));
    }

    /**
     * @see com.belnovio.common.swing.action.DefaultAction#init()
     */
    public void init()
    {
        this.setEnabled(this.checkEnabled());
        // Register to get notified when the data changes.
        this.owner.registerObserver(this);
        // Set it's properties.
        this.putValue(Action.NAME, "Cobrar");
        this.putValue(Action.SHORT_DESCRIPTION, "Crear movimiento/s de cobro/s directo sobre el CFDI (sin pasar por una CxC)");
        this.putValue(Action.SMALL_ICON, ResourceUtils
                .getImage("com/famfamfam/silk/money_add.png"));
        // Add listeners.
        this.owner.addListener("TABLE_ROW_SELECTION", new ImportEnabledListener(this));
    }

    /**
     * The first selected row's type picks which rule set applies to the whole selection.
     */
    protected boolean checkEnabled()
    {
        boolean enabled = false;
        if(this.owner.getSession().isActive() && this.owner.getTable() != null &&
        this.owner.getTable().getSelectedRowCount() > 0)
        {
            List<IngresoDto> dtos = this.owner.getSelectedDtos();
            // Determine what kind of payments we're dealing with.
            if("pago".equals(dtos.get(0).getTipoComprobante()))
            {
                enabled = true;
                for(IngresoDto dto : dtos)
                {
                    if("Cancelado".equals(dto.getStatus())
                    || dto.getStatusBanco() != null
                    || !"pago".equals(dto.getTipoComprobante()))
                    {
                        enabled = false;
                        break;
                    }
                }
            }
            else
            {
                enabled = true;
                for(IngresoDto dto : dtos)
                {
                    // && binds tighter than ||, so a bank status blocks a row unless it is
                    // "Abonada". Zero totals, payroll, egreso and deferred-payment rows also
                    // block. getMetodoPago() must not be null.
                    if("Cancelado".equals(dto.getStatus())
                    || dto.getStatusBanco() != null && !"Abonada".equals(dto.getStatusBanco())
                    || NumericUtils.eqZero(dto.getTotal())
                    || "Nómina".equals(dto.getCategoria())
                    || "egreso".equals(dto.getTipoComprobante())
                    || dto.getMetodoPago().startsWith(PaymentCatalog.DEFERRED_PAYMENT.getName()))
                    {
                        enabled = false;
                        break;
                    }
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

/*
 * Drop-down "Pagar" button for the issued-income panel. It holds three licensed entries, all built
 * with the same panel and license: a payment per CFDI, SinglePaymentAction2 and BulkPaymentAction.
 * Its own enabled state is recomputed in init(), on each panel Observer notification, and on row
 * selection through a PropertyEnableListener3b.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public final class PagarDropDownAction extends ShowDropDownMenuAction implements Observer
{
    final IngresosEmitidosPanel panel;

    PagarDropDownAction(IngresosEmitidosPanel ingresosEmitidosPanel1, LicenciaDto licenciadto)
    {
        // The array is handed to ShowDropDownMenuAction in this order, with null in the third
        // slot.
        super(new Action[]
        {
            new PagarCfdiAction(ingresosEmitidosPanel1, licenciadto), new SinglePaymentAction2(ingresosEmitidosPanel1, licenciadto), null, new BulkPaymentAction(ingresosEmitidosPanel1, licenciadto)
        });
        panel = ingresosEmitidosPanel1;
    }

    public void init()
    {
        setEnabled(checkEnabled());
        panel.registerObserver(this);
        putValue("Name", "Pagar");
        putValue("ShortDescription", "Crear movimiento/s de pago/s directo/s sobre cada CFDI (sin pasar por una CxP)");
        putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/money.png"));
        panel.addListener("TABLE_ROW_SELECTION", new PropertyEnableListener3b(this));
    }

    protected boolean checkEnabled()
    {
        if (!panel.getPermissions().isEditable())
            return false;
        // A missing table or an empty selection gives false before any DTO is read.
        if (panel.getTable() == null || panel.getTable().getSelectedRowCount() <= 0)
            return false;
        IngresoDto dto;
        // Every selected row must be not "Cancelado", have no bank status, and have category
        // "Nómina". For example, selecting one payroll row and one row of another category
        // disables the button.
        for (Iterator iterator = panel.getSelectedDtos().iterator(); iterator.hasNext(); )
        {
            dto = (IngresoDto) iterator.next();
            if ("Cancelado".equals(dto.getStatus()) || dto.getStatusBanco() != null || !"Nómina".equals(dto.getCategoria()))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void update(Observable observable, Object obj)
    {
        setEnabled(checkEnabled());
    }
}

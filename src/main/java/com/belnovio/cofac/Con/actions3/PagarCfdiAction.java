/*
 * Licensed menu entry on the issued-income panel that calls panel.pagarNomina(true) to create a
 * payment for each selected CFDI. PagarDropDownAction builds it as the first entry of its menu.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

public final class PagarCfdiAction extends LicensedAction
{
    final IngresosEmitidosPanel panel;

    PagarCfdiAction(IngresosEmitidosPanel ingresosEmitidosPanel1, LicenciaDto licenciadto)
    {
        super(licenciadto);
        panel = ingresosEmitidosPanel1;
    }

    @Override
    public void initialize()
    {
        putValue("Name", "Realizar Pago por CFDI");
        putValue("ShortDescription", "Realizar pago por cada CFDI seleccionado");
    }

    @Override
    protected void perform(ActionEvent actionevent)
    {
        // SinglePaymentAction2 and BulkPaymentAction sit beside this entry in the same menu.
        panel.pagarNomina(true);
    }
}

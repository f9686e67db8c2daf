/*
 * Menu action on the issued-income panel that removes the selected CFDI's addenda by calling
 * panel.eliminarAddenda(). It sets no enabled state.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class RemoverAddendaAction extends DefaultAction
{
    final IngresosEmitidosPanel panel;

    RemoverAddendaAction(IngresosEmitidosPanel ingresosEmitidosPanel1)
    {
        panel = ingresosEmitidosPanel1;
    }

    public void init()
    {
        putValue("Name", "Remover Addenda");
        putValue("ShortDescription", "Remueve la addenda del CFDI seleccionado");
    }

    protected void doAction(ActionEvent actionevent)
    {
        panel.eliminarAddenda();
    }
}

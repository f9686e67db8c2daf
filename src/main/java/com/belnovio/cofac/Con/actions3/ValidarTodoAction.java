/*
 * Menu action on the issued-income panel that calls panel.validarComprobantes(false). Its label
 * says this validates every CFDI matched by the upper filter rather than the selection. It sets no
 * enabled state.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class ValidarTodoAction extends DefaultAction
{
    final IngresosEmitidosPanel panel;

    ValidarTodoAction(IngresosEmitidosPanel ingresosEmitidosPanel1)
    {
        panel = ingresosEmitidosPanel1;
    }

    public void init()
    {
        putValue("Name", "Validar Todo Utilizando el Filtro Superior");
        putValue("ShortDescription", "Validar los CFDI's que se encuentren en sistema seg\372n en el filtro superior");
    }

    protected void doAction(ActionEvent actionevent)
    {
        panel.validarComprobantes(false);
    }
}

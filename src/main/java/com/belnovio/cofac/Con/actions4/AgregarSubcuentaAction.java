/*
 * Toolbar and popup action on the closing screen's account tree. It creates an account as a child
 * of the single selected node by calling agregarCuenta with sameLevel true.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.JTree;

class AgregarSubcuentaAction extends DefaultAction
{
    final JTree arbol;
    final CierreEjercicioPanel panel;

    AgregarSubcuentaAction(final CierreEjercicioPanel panel, final JTree arbol)
    {
        // Assigned before super() because the parent constructor runs init()
        this.panel = panel;
        this.arbol = arbol;
        super();
    }

    @Override
    public void init()
    {
        this.setEnabled(this.checkEnabled());
        this.putValue("Name", "Agregar Subcuenta");
        this.putValue("ShortDescription", "Agregar nueva cuenta contable como subcuenta de la seleccionada");
        this.putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/application_form_add.png"));
        // This registers the action with the tree so selection changes can reach it. checkEnabled
        // asks for exactly one selected node, which agregarCuenta needs because it reads the
        // selection path.
        this.arbol.addTreeSelectionListener(new TreeSelectionEnabler(this));
    }

    @Override
    protected void doAction(final ActionEvent e)
    {
        panel.agregarCuenta(arbol, true);
    }

    @Override
    protected boolean checkEnabled()
    {
        return arbol.getSelectionCount() == 1;
    }
}

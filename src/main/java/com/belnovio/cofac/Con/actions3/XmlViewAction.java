/*
 * Action that shows the XML of the selected CFDI through the panel's exportarXmlDebug, enabled
 * only while the session is connected and exactly one row is selected. It refreshes on Observer
 * notifications and on the TABLE_ROW_SELECTION event through a RowSelectionListener.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class XmlViewAction extends DefaultAction implements Observer {
    XmlViewAction(IngresosEmitidosPanel owner1) {
        super();
        this.owner = owner1;
    }

    @Override
    public void init() {
        this.setEnabled(this.checkEnabled());
        this.owner.registerObserver(this);
        this.putValue(NAME, "XML");
        this.putValue(SHORT_DESCRIPTION, "Mostrar archivo XML");
        this.putValue(SMALL_ICON, ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/xml_icon.png"));
        this.owner.addListener("TABLE_ROW_SELECTION",new RowSelectionListener(this));
    }

    @Override
    protected void doAction(ActionEvent event) {
        // The Ctrl and Alt modifier states are read as two independent flags, so all four
        // combinations reach exportarXmlDebug.
        final boolean ctrl = (event.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK;
        final boolean alt = (event.getModifiers() & ActionEvent.ALT_MASK) == ActionEvent.ALT_MASK;
        this.owner.exportarXmlDebug(ctrl, alt);
    }

    @Override
    protected boolean checkEnabled() {
        // Exactly one row is required; selecting two or more rows disables the action.
        return this.owner.getSession().isConnected() && this.owner.getTable() != null && this.owner.getTable().getSelectedRowCount() == 1;
    }

    @Override
    public void update(Observable o, Object arg) {
        this.setEnabled(this.checkEnabled());
    }

    final IngresosEmitidosPanel owner;
}

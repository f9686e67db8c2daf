/*
 * Button action that opens the selected stored constancia PDF through ConstanciaPanel.openPdf,
 * enabled only while exactly one table row is selected and rechecked after each settled selection
 * change.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class OpenConstanciaAction extends DefaultAction {
    final ConstanciaPanel owner;

    OpenConstanciaAction(ConstanciaPanel constanciaPanel) {
        // owner is assigned ahead of super() so an init call made from the superclass constructor
        // would already find the panel set.
        owner = constanciaPanel;
        super();
    }

    public void init() {
        putValue("Name", "Abrir");
        putValue("ShortDescription", "Abrir Constancia");
        putValue("SmallIcon", ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/pdf_icon.png"));
        setEnabled(checkEnabled());
        owner.table.getSelectionModel().addListSelectionListener(listSelectionEvent -> {
            if (!listSelectionEvent.getValueIsAdjusting())
                setEnabled(checkEnabled());
        });
    }

    protected void doAction(ActionEvent actionEvent) {
        owner.openPdf();
    }

    @Override
    protected boolean checkEnabled() {
        return owner.table.getSelectedRowCount() == 1;
    }
}

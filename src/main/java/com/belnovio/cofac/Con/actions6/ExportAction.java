/*
 * Swing action that calls the owner's exportFiles. It is enabled only when the owner's context is
 * editable and exactly one row of the owner's table is selected. init computes the starting state,
 * registers the action as an observer of the owner so updates recheck it, and attaches a
 * TableSelectionListener to the table's selection model.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class ExportAction extends DefaultAction implements Observer{

    final CertificatesPanel owner;

    ExportAction(CertificatesPanel owner){
        super();
        this.owner  =  owner;
    }

    @Override
    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Exportar");
        putValue(SHORT_DESCRIPTION, "Exporta el archivo cer y el archivo key al equipo local");
        putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
        owner.table.getSelectionModel().addListSelectionListener(new TableSelectionListener(this));
    }

    @Override
    protected void doAction(ActionEvent actionEvent) {
        owner.exportFiles();
    }

    @Override
    protected boolean checkEnabled() {
        // With no rows or several rows selected this is false, so exportFiles is only reached with
        // a single row selected.
        return owner.getContext().isEditable() && owner.table.getSelectedRowCount()  == 1;
    }

    @Override
    public void update(Observable observable, Object o) {
        setEnabled(checkEnabled());
    }
}

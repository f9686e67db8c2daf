/*
 * Action that shows the perceptions of the selected CFDIs in the duplicates panel by calling
 * mostrarPercepciones. It is enabled while the session is active and at least one table row is
 * selected, and it re-evaluates that state each time the panel notifies its observers.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class PercepcionesAction extends DefaultAction
    implements Observer {
    final CfdiDuplicatesPanel panel;

    PercepcionesAction(CfdiDuplicatesPanel panel) {
        this.panel = panel;
        super();
    }

    public void init() {
        setEnabled(checkEnabled());
        panel.registerObserver(this);
        putValue(NAME, "Percepciones");
        putValue(SHORT_DESCRIPTION, "Mostrar las percepciones de los CFDIs seleccionados");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_row_insert.png"));
        panel.table.getSelectionModel().addListSelectionListener(new PercepcionesSelectionListener(PercepcionesAction.this));
    }

    protected void doAction(ActionEvent e) {
        panel.mostrarPercepciones();
    }

    @Override
    protected boolean checkEnabled() {
        // Any selected count above zero enables it, and no per-row content is checked, unlike the
        // single-row actions.
        return panel.getSession().isActive() && panel.table.getSelectedRowCount() > 0;
    }

    @Override
    public void update(Observable observable, Object obj) {
        setEnabled(checkEnabled());
    }
}

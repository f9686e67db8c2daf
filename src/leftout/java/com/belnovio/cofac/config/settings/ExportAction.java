/*
 * Action that exports the selected certificate's cer and key files through the panel. It is
 * enabled only when editing is allowed and exactly one certificate row is selected.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ExportAction extends DefaultAction implements Observer {
    final CertificadosPanel  panel;
    ExportAction(CertificadosPanel panel) {
        super();
        this.panel = panel;
    }

    public void init() {
        setEnabled(checkEnabled());
        panel.addObserver(this);
        putValue(Action.NAME, "Exportar");
        putValue(Action.SHORT_DESCRIPTION, "Exporta el archivo cer y el archivo key al equipo local");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
        // Two paths re-check the enabled state: selection changes reach it through
        // ExportSelectionListener, and panel notifications reach it through update.
        panel.certificatesTable.getSelectionModel().addListSelectionListener(new ExportSelectionListener(this));
    }

    protected void doAction(ActionEvent ev) {
        panel.exportFiles();
    }

    protected boolean checkEnabled() {
        // A count of zero or of two or more disables the action. For example, two selected rows
        // give a count of 2, which fails the test.
        return panel.getConfigContext().canEdit() && panel.certificatesTable.getSelectedRowCount() == 1;
    }

    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}

/*
 * DefaultAction that starts an Excel import of payroll-assimilated records through the owning
 * catalog. It needs no selection and is enabled purely by write access. Because init registers the
 * action as an observer of the catalog, the check is repeated on every notification.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ImportPayrollAction extends DefaultAction implements Observer {
    final AsimiladosCatalog owner;

    ImportPayrollAction(AsimiladosCatalog owner) {
        this.owner = owner;
    }

    protected void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "Importar");
        putValue(Action.SHORT_DESCRIPTION,
                "Realiza la importación de asimilados a salarios a partir de un archivo de excel");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_excel.png"));
    }

    /**
     * Write permission is the only condition, so the action stays enabled whether or not any row
     * is selected.
     */
    protected boolean checkEnabled() {
        return owner.getAccessControl().isWritable();
    }

    protected void doAction(ActionEvent evt) {
        owner.importFromExcel();
    }

    public void update(Observable o, Object obj) {
        setEnabled(checkEnabled());
    }
}

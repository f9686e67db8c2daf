/*
 * Toolbar action that starts an Excel import of salaried employees for an EmployeeCatalog. It is
 * enabled only while the catalog's permissions are editable, and it checks this again whenever the
 * catalog notifies its observers.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class ImportEmployeesAction extends DefaultAction
        implements Observer {
    final EmployeeCatalog owner;

    /**
     * owner is set ahead of the super() call, so it already holds the catalog if the superclass
     * constructor reaches init or checkEnabled.
     */
    ImportEmployeesAction(EmployeeCatalog owner) {
        this.owner = owner;
        super();
    }

    protected void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue("Name", "Importar");
        putValue("ShortDescription", "Realiza la importación de empleados asalariados a partir de un archivo de excel");
        putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/page_excel.png"));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getPermissions().isEditable();
    }

    protected void doAction(ActionEvent event) {
        owner.importFromExcel();
    }

    @Override
    public void update(Observable arg0, Object arg1) {
        setEnabled(checkEnabled());
    }
}

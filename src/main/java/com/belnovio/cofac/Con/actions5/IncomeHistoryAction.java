/*
 * Action that opens an AsimiladosCatalog's salary history. It is enabled only for editable
 * permissions with exactly one selected row whose status is not En Proceso. It checks this again
 * on catalog notifications and on table row selection changes.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class IncomeHistoryAction extends DefaultAction
        implements Observer {
    final AsimiladosCatalog owner;

    IncomeHistoryAction(AsimiladosCatalog owner) {
        this.owner = owner;
        super();
    }

    protected void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue("Name", "Ingresos");
        putValue("ShortDescription", "Muestra el histórico de los cambios de ingreso");
        putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/pictures.png"));
        owner.addListener("TABLE_ROW_SELECTION", new PropertyEnablerListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // The table is tested for null before any use of it. Because the literal comes first, a
        // null status counts as not En Proceso. Selecting zero rows or two or more rows disables
        // the action.
        return owner.getPermissions().isEditable()
                && owner.getTable() != null
                && owner.getTable().getSelectedRowCount() == 1 && !"En Proceso"
                .equals(owner.getTable().getSelectedPojo().getStatus());
    }

    protected void doAction(ActionEvent event) {
        owner.showSalaryHistory();
    }

    @Override
    public void update(Observable arg0, Object arg1) {
        setEnabled(checkEnabled());
    }
}

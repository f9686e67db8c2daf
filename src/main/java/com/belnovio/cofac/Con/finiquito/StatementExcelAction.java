/*
 * Swing action that has its PrestamosPanel export an account statement, labelled as an Excel
 * statement. Its enabled state is recomputed by checkEnabled on each finished selection change and
 * on each Observer update call. The action starts disabled.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

//Estado de cuenta
class StatementExcelAction extends DefaultAction implements Observer {
    final PrestamosPanel owner;

    StatementExcelAction(PrestamosPanel owner) {
        this.owner = owner;
    }

    protected void init() {
        putValue(Action.NAME, "Estado de Cuenta");
        putValue(Action.SHORT_DESCRIPTION, "Genera en excel un estado de cuenta");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_excel.png"));
        setEnabled(false);

        owner.getTable().getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting()) {
                setEnabled(checkEnabled());
            }
        });
    }

    @Override
    public boolean checkEnabled() {
        // The action needs exactly one selected row, unlike PauseLoanAction, which accepts any
        // number above zero. It also requires edit permission.
        return owner.getPermissions().canEdit() && owner.getTable().getSelectedRowCount() == 1;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }

    public void doAction(ActionEvent e) {
        owner.exportStatement();
    }
}

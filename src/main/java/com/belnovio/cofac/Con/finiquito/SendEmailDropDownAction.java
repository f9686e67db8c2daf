/*
 * Send-by-mail drop-down for IndemnizacionView whose menu holds a SendToEmployeesAction2 and a
 * SendToCompanyAction2 bound to the panel. The button is enabled while a company is selected and
 * one or more table rows are selected, recomputed both on panel observer notifications and via the
 * TABLE_ROW_SELECTION listener attached in init().
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

// Acciones siguientes depende de la selección del usuario
final class SendEmailDropDownAction extends ShowDropDownMenuAction implements Observer {
    final IndemnizacionView panel;

    protected SendEmailDropDownAction(IndemnizacionView panel) {
        this.panel = panel;
        super(new Action[]{
           new SendToEmployeesAction2(panel),
           new SendToCompanyAction2(panel)
        });
    }

    protected void init() {
        setEnabled(checkEnabled());
        panel.registerObserver(this);

        putValue(Action.NAME, "Enviar");
        putValue(Action.SHORT_DESCRIPTION, "Enviar por correo los CFDI's seleccionados");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/email_go.png"));

        panel.addListener("TABLE_ROW_SELECTION", new EnabledOnChangeListener3(this));
    }

    protected boolean checkEnabled() {
        // Needs a non-null table with a selected row count above zero, e.g. 1 or 5 rows enable it,
        // 0 rows disable it.
        return this.panel.getCalculoModel().isEmpresaSelected() && this.panel.getTable() != null && this.panel.getTable().getSelectedRowCount() > 0;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}

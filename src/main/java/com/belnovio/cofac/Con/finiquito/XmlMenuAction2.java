/*
 * Groups opening and saving the XML of severance calculations into one drop-down on a
 * FiniquitoNominaView. It is enabled only when the view's calculation model has a company selected
 * and at least one table row is selected. Both observer updates and TABLE_ROW_SELECTION events
 * rerun that check.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Drop-down grouping show and save for the XML files of the severance calculations.
 */
final class XmlMenuAction2 extends ShowDropDownMenuAction implements Observer {
    final FiniquitoNominaView panel;

    XmlMenuAction2(FiniquitoNominaView panel) {
        // The field is set before super(), which builds the child actions from the same view.
        this.panel = panel;
        super(new Action[] {
           new OpenXmlAction(panel),
           new SaveXmlAction2(panel)
        });
    }

    public void init() {
        setEnabled(checkEnabled());
        panel.registerObserver(this);
        putValue(Action.NAME, "XML");
        putValue(Action.SHORT_DESCRIPTION,"Acciones con los archivos XML");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/xml_icon.png"));
        panel.addListener("TABLE_ROW_SELECTION", evt -> setEnabled(checkEnabled()));
    }

    protected boolean checkEnabled() {
        return this.panel.getCalculoModel().isEmpresaSelected() && this.panel.getTable() != null && this.panel.getTable().getSelectedRowCount() > 0;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}

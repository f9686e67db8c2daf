/*
 * Drop-down toolbar entry labelled "XML" that groups two sub-actions built from the controller,
 * one of them SaveXmlAction. It observes the controller and listens for "TABLE_ROW_SELECTION", and
 * both paths recompute its enabled state from edit permission and the selection.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class XmlActionsMenu extends ShowDropDownMenuAction implements Observer {
    final SeveranceView controller;

    public XmlActionsMenu(SeveranceView controller) {
        super(new Action[]{
                new ShowXmlAction(controller),
                new SaveXmlAction(controller)
        });
        this.controller = controller;
    }

    public void init() {
        setEnabled(checkEnabled());
        controller.addObserver(this);
        putValue(Action.NAME, "XML");
        putValue(Action.SHORT_DESCRIPTION, "Acciones con los archivos XML");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/xml_icon.png"));
        controller.addListener("TABLE_ROW_SELECTION", new XmlRowSelectionListener(this));
    }

    protected boolean checkEnabled() {
        // Requires edit permission and a non-null table with at least one selected row; the table
        // is checked for null before its selection is read.
        return controller.getPermissions().canEdit() &&
                controller.getTable() != null &&
                controller.getTable().getSelectedRowCount() > 0;
    }

    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}

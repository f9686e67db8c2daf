/*
 * Excel export action for CustomerAgingPanel that calls exportExcel. It is enabled only when
 * access is granted and the panel is not dirty. It rechecks this when the panel notifies its
 * observers and when the panel's dirty property changes.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ExcelAction extends DefaultAction implements Observer {
    final CustomerAgingPanel owner;

    ExcelAction(CustomerAgingPanel owner) {
        // owner is assigned before super() runs, so the field is already set if the superclass
        // constructor calls init.
        this.owner = owner;
        super();
    }

    @Override
    public void init() {
        this.setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "Excel");
        putValue(Action.SHORT_DESCRIPTION, "Exportar a excel la antigüedad de saldos");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_excel.png"));
        // Without this listener, a change of the dirty flag would leave the button state stale
        // until the next observer notification.
        owner.addListener("dirty", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                setEnabled(checkEnabled());
            }
        });
    }

    protected void doAction(ActionEvent e) {
        owner.exportExcel();
    }

    protected boolean checkEnabled() {
        return owner.getAccessControl().hasAccess() && !owner.isDirty();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}

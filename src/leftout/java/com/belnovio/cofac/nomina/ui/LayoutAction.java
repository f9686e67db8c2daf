/*
 * Action that has the CFDI duplicates panel export its Excel layout template. It is enabled only
 * while the panel's context is active. init sets that state and registers the action as an
 * observer, so update recomputes it on each panel notification.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class LayoutAction extends BaseAction implements Observer {
	final CfdiDuplicatesPanel panel;
	LayoutAction(CfdiDuplicatesPanel parent) {
		panel = parent;
		super(parent.getWorkspace().getActionContext());
	}
    @Override
    public void init() {
        setEnabled(checkEnabled());
        panel.registerObserver(this);
        putValue(Action.NAME, "Layout");
        putValue(Action.SHORT_DESCRIPTION, "Genera el layout en excel utilizaro para cargar los CFDI's timbrados en otro sistema de nómina");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/layout.png"));
    }
    @Override
    protected void perform(ActionEvent event) {
        panel.exportTemplate();
    }
    @Override
    protected boolean checkEnabled() {
        return panel.getContext().isActive();
    }
    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}

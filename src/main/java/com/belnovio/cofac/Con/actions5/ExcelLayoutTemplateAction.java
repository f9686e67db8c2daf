/*
 * Action that has EmployeeCatalog build an Excel template for importing. It is enabled whenever a
 * company is open, whatever the table selection, and as an observer of the panel it checks this
 * again on each notification.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ExcelLayoutTemplateAction extends DefaultAction implements Observer {
	final EmployeeCatalog panel;
	@Override
	public void init() {
		setEnabled(checkEnabled());
		panel.registerObserver(this);
		putValue(Action.NAME, "Layout");
		putValue(Action.SHORT_DESCRIPTION, "Genera una plantilla en excel para la importación");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/layout.png") );
	}
	@Override 
	protected void doAction(ActionEvent e) {
		panel.createImportTemplate();
	}
	@Override
	protected boolean checkEnabled() {
		return panel.getCompanyContext().hasCompany();
	}
	ExcelLayoutTemplateAction(EmployeeCatalog panel) {
		// Assigned before super() so init() can use the panel if the base constructor calls it.
		this.panel=panel;
		super();
	}
	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
	
	
}

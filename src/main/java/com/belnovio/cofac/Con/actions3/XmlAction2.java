/*
 * Action that opens the XML file of the selected payroll CFDI through the host panel. It needs
 * edit rights and exactly one selected row. init adds an XmlSelectionListener to the table's
 * selection model and registers with the panel's observers, so either source re-runs checkEnabled.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class XmlAction2 extends DefaultAction implements Observer {
	final PayrollImportPanel host;

	XmlAction2(PayrollImportPanel pt) {
		this.host = pt;
		super();
	}

	public void init() {
		setEnabled(checkEnabled());
		host.registerObserver(this);
		putValue(NAME, "XML");
		putValue(SHORT_DESCRIPTION, "Mostrar archivo XML");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/xml_icon.png"));
		host.getTable().getSelectionModel().addListSelectionListener(new XmlSelectionListener(this));
	}

	protected void doAction(ActionEvent e) {
		host.openXml();
	}

	protected boolean checkEnabled() {
		// Example: with two rows selected the count is 2, not 1, so the action stays disabled.
		return host.getAccessControl().canEdit() && host.getTable().getSelectedRowCount() == 1;
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}

}

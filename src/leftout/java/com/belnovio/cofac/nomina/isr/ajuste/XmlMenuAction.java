/*
 * Drop-down menu action grouping the show and save actions for the XML files of the payroll CFDI
 * dialog. Like the PDF menu, it is enabled when the table of the active tab has any selected row:
 * vigentes on tab 0, cancelados on tab 1.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import javax.swing.Action;

final class XmlMenuAction extends ShowDropDownMenuAction {
	public XmlMenuAction(PayrollCfdiDialog owner) {
		super(new Action[] { new ShowXmlAction(owner), new SaveXmlAction(owner) });
		this.owner = owner;
	}

	final PayrollCfdiDialog owner;

	public void init() {
		setEnabled(checkEnabled());
		putValue(NAME, "XML");
		putValue(SHORT_DESCRIPTION, "Acciones con los archivos XML");
		putValue(SMALL_ICON, ResourceUtils
				.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/xml_icon.png"));
		// Listeners on the tab pane and on both tables receive this action, matching the three
		// components that checkEnabled reads.
		owner.getTabs().addChangeListener(new HabilitadorCambioListener(this));
		owner.getVigentesTable().getSelectionModel().addListSelectionListener(
				new ActionEnableSelectionListener(this));
		owner.getCanceladosTable().getSelectionModel().addListSelectionListener(
				new XmlCanceladosListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// A tab index other than 0 or 1, including -1 when no tab is selected, leaves the menu
		// disabled.
		if (owner.getTabs().getSelectedIndex() == 0) {
			return owner.getVigentesTable().getSelectedRowCount() > 0;
		} else if (owner.getTabs().getSelectedIndex() == 1) {
			return owner.getCanceladosTable().getSelectedRowCount() > 0;
		}
		return false;
	}
}

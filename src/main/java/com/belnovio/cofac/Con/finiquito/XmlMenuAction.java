/*
 * Groups the show and save XML actions of an IndemnizacionView into one drop-down. It is enabled
 * only when the view's session context is enabled and the view's table has a selected row.
 * Observer notifications rerun that check, and a listener is also registered for the view's
 * TABLE_ROW_SELECTION events.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Drop-down grouping show and save for the XML files of the indemnizations.
 */
final class XmlMenuAction extends ShowDropDownMenuAction implements Observer {

	final IndemnizacionView panel;

	public XmlMenuAction(final IndemnizacionView panel) {
		// Both child actions are built from the same view before this.panel is assigned.
		super(new Action[] { new ShowXmlAction(panel), new SaveXmlAction(panel) });
		this.panel = panel;
	}

	@Override
	public void init() {
		this.setEnabled(checkEnabled());
		this.panel.registerObserver(this);

		this.putValue(NAME, "XML");
		this.putValue(SHORT_DESCRIPTION, "Acciones con los archivos XML");
		this.putValue(SMALL_ICON, ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/xml_icon.png"));

		this.panel.addRowSelectionListener("TABLE_ROW_SELECTION", new EnableOnPropertyChange(this));
	}

	protected boolean checkEnabled() {
		return this.panel.getSessionContext().isEnabled() && this.panel.getTable() != null && this.panel.getTable().getSelectedRowCount() > 0;
	}

	@Override
	public void update(final Observable o, final Object arg) {
		this.setEnabled(checkEnabled());
	}
}

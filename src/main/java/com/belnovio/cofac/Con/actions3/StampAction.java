/*
 * Menu action that calls the panel's timbrar. It is enabled only while the user can edit and at
 * least one row is selected. It checks this again both on panel observer notifications and on each
 * row-selection event.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class StampAction extends DefaultAction implements Observer {
	final IngresosEmitidosPanel host;

	StampAction(IngresosEmitidosPanel panel) {
		super();
		host=panel;
	}

	@Override
	public void init() {
		setEnabled(checkEnabled());
		host.registerObserver(this);
		putValue(Action.NAME,"Timbrar");
		putValue(Action.SHORT_DESCRIPTION,"Realizar el timbrado de los comprobantes seleccionados");
		putValue(Action.SMALL_ICON,ResourceUtils.getImage("com/famfamfam/silk/award_star_gold_1.png"));
		host.addListener("TABLE_ROW_SELECTION", new SelectionStateListener(this));
	}

	@Override
	protected void doAction(ActionEvent evt) {
		host.timbrar();
	}

	@Override
	protected boolean checkEnabled() {
		// Any nonzero selection count enables stamping, not just a single row, unlike
		// DeletePdfAction2, which requires exactly one.
		return host.permissions().canEdit() && host.getTable()!=null && host.getTable().getSelectedRowCount()>0;
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
}

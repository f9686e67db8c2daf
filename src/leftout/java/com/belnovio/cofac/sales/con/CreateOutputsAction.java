/*
 * A toolbar action on the sold-products page that runs the page's output-movement creation. It is
 * enabled only while the page permissions allow editing and at least one table row is selected. It
 * rechecks that rule when it is set up, after each settled selection change, and on every Observer
 * update.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.accountpicker.BaseAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class CreateOutputsAction extends BaseAction implements Observer {
	final SoldProductsQuery page;

	CreateOutputsAction(SoldProductsQuery page) {
		super(page.getContext().getAction());
		this.page = page;
	}

	@Override
	protected void initialize() {
		setEnabled(isActionEnabled());
		// Registers with the page. The same enabling rule is then re-evaluated whenever the page
		// notifies this action through update.
		page.registerAction(this);
		putValue(Action.NAME, "Crear Salidas");
		putValue(Action.SHORT_DESCRIPTION,
				"Crear movimientos de salida para la venta del producto que no se realizaron");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/bug_edit.png"));
		page.getPojoTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent lse) {
				// Drag selections send a stream of adjusting events, so the enabled state is
				// recomputed only once the selection settles.
				if (lse.getValueIsAdjusting()) {
					return;
				}
				setEnabled(isActionEnabled());
			}
		});
	}

	@Override
	protected boolean isActionEnabled() {
		return page.getPermissions().isEditable() && page.getPojoTable().getSelectedRowCount() > 0;
	}

	@Override
	public void performAction(ActionEvent ae) {
		// The page asks for confirmation before doing anything.
		page.createMovements();
	}

	@Override
	public void update(Observable o, Object o1) {
		setEnabled(isActionEnabled());
	}
}

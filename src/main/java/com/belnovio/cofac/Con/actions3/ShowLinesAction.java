/*
 * Action that shows the line items of the selected quotations through the panel's viewDetails. It
 * is enabled while the session is connected and at least one row is selected, so several selected
 * rows keep it enabled. Its state is recomputed when the panel notifies it as an Observer and when
 * the TABLE_ROW_SELECTION property changes.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Acción para mostrar las partidas.
 */
final class ShowLinesAction extends DefaultAction implements Observer {
	/**
	 * Controlador para esta acción.
	 */
	final QuotationPanel controller;

	/**
	 * Constructor.
	 *
	 * @param owner Controlador de esta acción.
	 */
	ShowLinesAction(final QuotationPanel owner)  {
		super();
		controller = owner;
	}

	/**
	 * Inicialización de esta acción.
	 */
	public void init() {
		setEnabled(checkEnabled());
		controller.registerObserver(this);
		putValue(Action.NAME, "Partidas");
		putValue(Action.SHORT_DESCRIPTION, "Mostrar Partidas");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_view_columns.png"));
		controller.addListener("TABLE_ROW_SELECTION", new RefreshEnabledListener(this));
	}

	@Override
	protected void doAction(final ActionEvent e) {
		controller.viewDetails();
	}

	@Override
	protected boolean checkEnabled() {
		final var s = controller.getSession();
		// The table is checked for null before its selected rows are counted, so a panel without a
		// table leaves the action disabled.
		return s.isConnected() && (controller.getTable() != null && controller.getTable().getSelectedRowCount() > 0);
	}

	@Override
	public void update(final Observable o, final Object arg) {
		setEnabled(checkEnabled());
	}
}

package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Acción para buscar los archivos de excel para la importación.
 */
final class LoadExcelAction extends DefaultAction implements Observer {
	/**
	 * Panel para la importación de excel.
	 */
	final PayrollImportPanel controller;

	/**
	 * Constructor.
	 *
	 * @param owner Panel para la importación de excel.
	 */
	LoadExcelAction(final PayrollImportPanel owner) {
		super();
		controller = owner;
	}

	/**
	 * Inicializa esta acción.
	 */
	public void init() {
		// The state is computed before observer registration, so the action is right before the
		// first session notification arrives.
		setEnabled(checkEnabled());
		controller.registerObserver(this);
		this.putValue(Action.NAME, "Cargar");
		this.putValue(Action.SHORT_DESCRIPTION, "Buscar archivos de excel para la importación");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_excel.png"));
	}

	@Override
	protected void doAction(final ActionEvent e) {
		controller.importExcel();
	}

	@Override
	protected boolean checkEnabled() {
		// Depends only on the connection; there is no selection listener, because no row needs to
		// be selected to load files.
		return controller.getSession().isConnected();
	}

	@Override
	public void update(final Observable o, final Object arg) {
		this.setEnabled(this.checkEnabled());
	}
}

/*
 * Action that opens a preview of an unstamped payroll CFDI, or the PDF of a stamped one, through
 * the host panel. It is enabled only for editors with exactly one selected row. init adds a
 * PdfSelectionListener to the table's selection model and registers with the panel's observers, so
 * both sources re-run checkEnabled.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class PdfAction extends DefaultAction implements Observer {
	final PayrollImportPanel host;

	PdfAction(PayrollImportPanel pt) {
		this.host = pt;
		super();
	}

	public void init() {
		setEnabled(checkEnabled());
		host.registerObserver(this);
		putValue(NAME, "PDF");
		putValue(SHORT_DESCRIPTION,
				"Mostrar una previsualización del CFDI si no ha sido timbrado o mostrar el archivo PDF del CFDI");
		putValue(SMALL_ICON,
				ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/pdf_icon.png"));
		// getTable is called without a null check here, so init needs the table to exist already.
		host.getTable().getSelectionModel().addListSelectionListener(new PdfSelectionListener(this));
	}

	protected void doAction(ActionEvent e) {
		host.openRepresentation();
	}

	protected boolean checkEnabled() {
		return host.getAccessControl().canEdit() && host.getTable().getSelectedRowCount() == 1;
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}

}

/*
 * Drop-down menu action that groups showing a CFDI PDF, printing lines and deleting the PDF for
 * the received-CFDI panel. Its enabled state follows permissions and row selection, refreshed both
 * by the panel's Observable updates and by a TABLE_ROW_SELECTION listener.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class PdfMenuAction4 extends ShowDropDownMenuAction
		implements Observer {

	public PdfMenuAction4(ComprobantesRecibidosPanel paramComprobantesRecibidosPanel) {
		owner = paramComprobantesRecibidosPanel;
		super(new Action[] { new ShowCfdiPdfAction(paramComprobantesRecibidosPanel),
				new PrintLinesAction(paramComprobantesRecibidosPanel), null,
				new EliminarPdfAction(paramComprobantesRecibidosPanel) });
	}

	public void init() {
		// Set once here so the state is correct before either notification path fires.
		setEnabled(checkEnabled());
		owner.registerObserver(this);
		putValue("Name", "PDF");
		putValue("ShortDescription", "Acciones con los archivos PDF");
		putValue("SmallIcon",
				ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/pdf_icon.png"));
		owner.addListener("TABLE_ROW_SELECTION", new PdfMenuEnabledListener(this));
	}

	protected boolean checkEnabled() {
		return (owner.getPermissions().isAllowed()) && (owner.getTable() != null)
				&& (owner.getTable().getSelectedRowCount() > 0);
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
	final ComprobantesRecibidosPanel owner;
}

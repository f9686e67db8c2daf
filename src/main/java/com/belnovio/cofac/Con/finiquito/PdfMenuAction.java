/*
 * Drop-down "PDF" action that groups the show, save and print actions for the selected rows' PDFs.
 * It is enabled while the session is enabled and at least one row is selected. The flag is
 * rechecked on both panel observer notifications and the panel's row selection notifications.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class PdfMenuAction extends ShowDropDownMenuAction implements Observer {

	final IndemnizacionView panel;

	public PdfMenuAction(final IndemnizacionView panel) {
		// The three sub-actions are created here, each bound to the same panel, before init runs.
		super(new Action[] { new OpenPdfAction(panel), new SaveAction(panel), new PrintAction2(panel) });
		this.panel = panel;
	}

	@Override
	public void init() {
		this.setEnabled(checkEnabled());
		// Registering as an observer means update is called on panel notifications, in addition to
		// the selection listener below.
		this.panel.registerObserver(this);

		this.putValue(NAME, "PDF");
		this.putValue(SHORT_DESCRIPTION, "Acciones con los archivos PDF");
		this.putValue(SMALL_ICON, ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/pdf_icon.png"));

		this.panel.addRowSelectionListener("TABLE_ROW_SELECTION", new ActionEnabledListener3(this));
	}

	protected boolean checkEnabled() {
		// The threshold is more than zero, whereas the nested "Mostrar" requires exactly one row.
		// With two rows selected, the menu opens but that entry stays disabled.
		return this.panel.getSessionContext().isEnabled() && this.panel.getTable() != null && this.panel.getTable().getSelectedRowCount() > 0;
	}

	@Override
	public void update(final Observable o, final Object arg) {
		this.setEnabled(checkEnabled());
	}
}

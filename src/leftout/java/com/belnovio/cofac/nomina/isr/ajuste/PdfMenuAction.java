/*
 * Drop-down menu action for the PDF operations of the payroll CFDI dialog, built from four actions
 * with a null entry before the last one. Its enabled state depends on the tab that is showing and
 * on whether that tab's table has a selection, so init registers listeners on the tab pane and on
 * both tables.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import javax.swing.Action;

final class PdfMenuAction extends ShowDropDownMenuAction {
	public PdfMenuAction(PayrollCfdiDialog owner) {
		super(new Action[] { new ShowPdfAction(owner), new SaveAction(owner),
				new PrintAction(owner), null, new SelectionDependentAction(owner) });
		this.owner = owner;
	}

	final PayrollCfdiDialog owner;

	public void init() {
		setEnabled(checkEnabled());
		putValue(NAME, "PDF");
		putValue(SHORT_DESCRIPTION, "Acciones con los archivos PDF");
		putValue(SMALL_ICON, ResourceUtils
				.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/pdf_icon.png"));
		owner.getTabs().addChangeListener(new EnabledStateListener(this));
		owner.getVigentesTable().getSelectionModel().addListSelectionListener(
				new PdfVigentesListener(this));
		owner.getCanceladosTable().getSelectionModel().addListSelectionListener(
				new SelectionEnabledListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Tab 0 checks the vigentes table and tab 1 the cancelados table; any other index,
		// including -1 when no tab is selected, disables the menu.
		if (owner.getTabs().getSelectedIndex() == 0) {
			return owner.getVigentesTable().getSelectedRowCount() > 0;
		} else if (owner.getTabs().getSelectedIndex() == 1) {
			return owner.getCanceladosTable().getSelectedRowCount() > 0;
		}
		return false;
	}
}

/*
 * A plain DefaultAction, not a licensed one. It shows an Excel icon and, when fired, has the
 * IndemnizacionView open its report file.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Calls openReportFile on the panel. No enabled check is set up here.
 */
class ShowInExcelAction extends DefaultAction {
	final IndemnizacionView panel;

	ShowInExcelAction(final IndemnizacionView panel) {
		this.panel = panel;
	}

	/**
	 * Only the label, tooltip and icon are set. This class never changes the enabled state.
	 */
	@Override
	protected void init() {
		this.putValue(NAME, "Mostrar en Excel");
		this.putValue(SHORT_DESCRIPTION, "Muestra el cálculo exportado a excel");
		this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_excel.png"));
	}

	@Override
	protected void doAction(final ActionEvent e) {
		this.panel.openReportFile();
	}
}

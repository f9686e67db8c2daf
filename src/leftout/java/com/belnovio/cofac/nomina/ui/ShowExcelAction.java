/*
 * Action that opens the view's exported Excel report through openReportFile. It sets only its
 * label, tooltip and icon and never touches its enabled flag, so no view state gates it.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class ShowExcelAction extends DefaultAction {
    final SeveranceView owner;
	
	ShowExcelAction(SeveranceView owner) {
		this.owner = owner;
	}
	
	protected void init() {
		this.putValue(Action.NAME, "Mostrar en Excel");
		this.putValue(Action.SHORT_DESCRIPTION, "Muestra el c\u00e1lculo exportado a excel");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_excel.png"));
	}

	@Override
	protected void doAction(ActionEvent e) {
		this.owner.openReportFile();
	}

}

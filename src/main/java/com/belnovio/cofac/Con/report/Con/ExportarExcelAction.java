/*
 * Wraps an AttendanceReportPanel call in a Swing action labelled for Excel export and keeps its
 * enabled flag in step with that owner by acting as an Observer of it.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Calls owner.openReport. It is enabled only while the owner's controller is editable.
 */
final class ExportarExcelAction extends 
								DefaultAction implements Observer {
	final AttendanceReportPanel owner;		
	ExportarExcelAction(final AttendanceReportPanel owner) {
		super();
		this.owner = owner;
	}
	/**
	 * Run once after construction to set the name, description, icon and first enabled state and
	 * to subscribe to the owner; update then repeats the same editability check on each
	 * notification.
	 */
	public void init() {
		setEnabled(checkEnabled());
		owner.addObserver(this);
		putValue(Action.NAME, "Exportar");
		putValue(Action.SHORT_DESCRIPTION, "Exportar a Excel");
		putValue(Action.SMALL_ICON, 
				ResourceUtils.getImage("com/famfamfam/silk/page_white_excel.png"));
	}
	
	protected void doAction(final ActionEvent e) {
		owner.openReport();
	}

	@Override
	protected boolean checkEnabled() {
		return owner.getController().isEditable();
	}
	
	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}	
}

/*
 * Toolbar action that asks its attendance report panel to load attendance data, and is enabled
 * only while the panel's access control reports availability. After init registers it with the
 * panel, each update notification re-evaluates that availability.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

@SuppressWarnings("serial")
final class AttendanceInfoAction extends DefaultAction implements Observer{
	final AttendanceReportPanel owner;
	AttendanceInfoAction(final AttendanceReportPanel owner){
		super();
		this.owner=owner;
	}
	/**
	 * Sets the starting enabled state before registering, so the button is correct even if no
	 * notification ever arrives.
	 */
	public void init() {
		setEnabled(checkEnabled());
		owner.registerObserver(this);
		putValue(Action.NAME, "Generar");
		putValue(Action.SHORT_DESCRIPTION, "Mostrar información de la asistencia");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/asterisk_orange.png"));
	}
	protected void doAction(ActionEvent actionEvent) {
		owner.loadAttendance();
	}
	@Override
	protected boolean checkEnabled() {
		return this.owner.getAccessControl().isAvailable();
	}

	@Override
	public void update(final Observable o, final Object arg) {
		this.setEnabled(this.checkEnabled());
	}
}

/*
 * Action behind the Probar button that hands the test to SqlServerConnectionDialog.testConnection;
 * init only sets its label and tooltip and adds no enabling rule of its own.
 */
package com.belnovio.cofac.Con.dialogs2;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * "Probar" button of the SqlServerConnectionDialog: tries the connection with the captured data.
 */
class TestConnectionAction extends DefaultAction {

	final SqlServerConnectionDialog owner;

	TestConnectionAction(SqlServerConnectionDialog owner) {
		this.owner = owner;
	}

	protected void init() {
		putValue(Action.NAME, "Probar");
		putValue(Action.SHORT_DESCRIPTION, "Probar la conexión a la base de datos");
	}

	protected void doAction(ActionEvent e) {
		owner.testConnection();
	}
}

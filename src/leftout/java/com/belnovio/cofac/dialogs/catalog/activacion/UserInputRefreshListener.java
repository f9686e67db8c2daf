/*
 * Calls recalcularSalarios on the given EmpleadoAltaDialog each time a watched component reports
 * user input; which component changed is not passed on.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import com.belnovio.common.swing.action.UserInputListener;

import javax.swing.JComponent;

class UserInputRefreshListener implements UserInputListener {

	final EmpleadoAltaDialog target;

	UserInputRefreshListener(EmpleadoAltaDialog target) {
		this.target = target;
	}

	@Override
	public void update(JComponent comp) {
		target.recalcularSalarios();
	}

} // UserInputRefreshListener

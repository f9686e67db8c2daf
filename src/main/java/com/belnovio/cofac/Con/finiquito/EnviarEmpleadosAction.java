/*
 * Action that mails each generated CFDI to its employee by delegating to enviarCfdisPorCorreo.
 * Unlike the calculation actions, it sets no enabled state of its own in initialize.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

class EnviarEmpleadosAction extends LicensedAction
{
	final PayrollCalculationPanel t;

	EnviarEmpleadosAction(PayrollCalculationPanel t) {
		super(t.getLicensedContext().getLicense());
		this.t = t;
	}

	@Override
	protected void initialize() {
		this.putValue("Name", "Enviar a Empleados");
		this.putValue("ShortDescription", "Enviar el CFDI generado a cada empleado");
		this.putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/group.png"));
	}

	@Override
	protected void perform(ActionEvent actionevent) {
		this.t.enviarCfdisPorCorreo();
	}
}

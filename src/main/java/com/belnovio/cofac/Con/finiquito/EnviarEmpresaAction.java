/*
 * Action that mails the exported Excel calculation to the company by calling sendExcelByEmail with
 * false. Like the employee mailing action, it sets only a name, tooltip and icon, and it adds no
 * enablement rule of its own.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

class EnviarEmpresaAction extends LicensedAction {
	final PayrollCalculationPanel t;

	EnviarEmpresaAction(PayrollCalculationPanel t) {
		super(t.getLicensedContext().getLicense());
		this.t = t;
	}

	@Override
	protected void initialize() {
		this.putValue("Name", "Enviar a la Empresa");
		this.putValue("ShortDescription", "Envia por correo el cálculo exportado en excel (se incluyen finiquitos en cálculo regular)");
		this.putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/building.png"));
	}

	@Override
	protected void perform(ActionEvent actionevent) {
		this.t.sendExcelByEmail(false);
	}
}

/*
 * Drop-down action whose menu holds an IsrDesgloseAction and an InsertarDesgloseAction, both built
 * with the same PolizaFormPanel. This class itself only sets the button's label, tooltip and icon.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import javax.swing.Action;

/**
 * Drop-down with the tools that insert the per-employee breakdowns of the provisional calculation.
 */
final class HerramientasAction extends ShowDropDownMenuAction {

	HerramientasAction(PolizaFormPanel owner) {
		super(new Action[]{
			new IsrDesgloseAction(owner),
			new InsertarDesgloseAction(owner)
		});
	}

	@Override
	protected void init() {
		putValue(Action.NAME, "Herramientas");
		putValue(Action.SHORT_DESCRIPTION, "Herramientas para insertar desgloses por empleado");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cog.png"));
	}
}

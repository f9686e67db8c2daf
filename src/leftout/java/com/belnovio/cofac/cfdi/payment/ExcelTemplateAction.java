/*
 * Swing action labeled "Layout" whose doAction asks the owning ingreso dialog to generateTemplate.
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class ExcelTemplateAction extends DefaultAction
{
	final IngresoDialogBase owner;

	ExcelTemplateAction(IngresoDialogBase owner)
	{
		this.owner = owner;
	}

	/**
	 * The tooltip describes the output as an Excel template for import. init never changes the
	 * enabled state.
	 */
	public void init()
	{
		putValue(NAME, "Layout");
		putValue(SHORT_DESCRIPTION, "Genera una plantilla en excel para la importación");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/layout.png"));
	}

	protected void doAction(ActionEvent actionEvent)
	{
		owner.generateTemplate();
	}
}

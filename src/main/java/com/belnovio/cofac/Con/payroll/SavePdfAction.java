/*
 * Swing action that saves the PDF files selected in the payroll CFDI dialog; init sets its label
 * and tooltip, and performing it delegates to the dialog's save method.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class SavePdfAction
	extends DefaultAction
{
	final PayrollCfdiDialog controller;

	SavePdfAction(PayrollCfdiDialog controller)
	{
		this.controller = controller;
	}

	public void init()
	{
		this.putValue(Action.NAME, "Guardar");
		this.putValue(Action.SHORT_DESCRIPTION, "Guardar los archivos PDF seleccionados");
	} 

	@Override
	protected void doAction(ActionEvent e)
	{
		controller.savePdfFiles();
	}
}

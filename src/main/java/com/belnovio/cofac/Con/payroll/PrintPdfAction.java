/*
 * Swing action that prints the PDF files selected in the payroll CFDI dialog; init sets its label
 * and tooltip, and performing it hands the work to the dialog.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class PrintPdfAction
	extends DefaultAction
{
	final PayrollCfdiDialog controller;

	PrintPdfAction(PayrollCfdiDialog controller)
	{
		this.controller = controller;
	}

	public void init()
	{
		this.putValue(Action.NAME, "Imprimir");
		this.putValue(Action.SHORT_DESCRIPTION, "Manda a imprimir los archivos PDF seleccionados");
	} 

	@Override
	protected void doAction(ActionEvent e)
	{
		controller.printSelectedPdfs();
	}
}

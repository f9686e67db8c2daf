/*
 * Moves a payroll record from the current-receipts table to the cancelled-receipts table, both
 * reached through the dialog that owns the cancel task.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.dto.empresa.nominas.CfdiCanceladoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;

class ReplaceNominaPojoTask
	implements Runnable
{
	final CfdiNominaDto nominaDto;
	final CfdiCanceladoNominaDto canceledNominaDto;
	final CancelPayrollTask dialog;

	ReplaceNominaPojoTask(CancelPayrollTask dialog, CfdiNominaDto nominaDto, CfdiCanceladoNominaDto canceledNominaDto)
	{
		this.dialog = dialog;
		this.nominaDto = nominaDto;
		this.canceledNominaDto = canceledNominaDto;

	}

	public void run()
	{
		// The record is always removed from the current table, but the cancelled counterpart is
		// inserted only when one was supplied, so a null leaves the record only deleted.
		dialog.owner.getVigentesTable().getPojoModel().deletePojo(nominaDto);
		if (canceledNominaDto != null)
			dialog.owner.getCanceladosTable().getPojoModel().insertPojo(canceledNominaDto);
	}
}

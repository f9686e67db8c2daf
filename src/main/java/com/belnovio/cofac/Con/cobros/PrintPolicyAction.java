/*
 * Licensed action that prints the policies of the selected receivables through the panel's
 * printPolizas. The individual flag chooses the label and is passed on to that call. The
 * constructor calls initialize itself after storing panel and flag, because initialize reads both.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Iterator;

public class PrintPolicyAction extends LicensedAction {
	final ReceivablesPanel panel;
	boolean individual;

	PrintPolicyAction(ReceivablesPanel panel, boolean individual) {
		super(panel.getContext().getLicense(), false);
		this.panel = panel;
		this.individual = individual;
		initialize();
	}

	@Override
	protected void initialize() {
		if (individual)
			putValue(NAME, "Imprimir Individuales (impresión directa)");
		else
			putValue(NAME, "Imprimir");

		putValue(SHORT_DESCRIPTION, "Imprimir pólizas");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));

		this.setEnabled(isEnabledAfterAction());
		panel.getTable().getSelectionModel().addListSelectionListener(new AdjustingAuxListener2(this));
	}

	@Override
	protected boolean isEnabledAfterAction() {
		// Requires at least one selected row, and every selected receivable must have a nonzero
		// liability policy id. Ids 7 and 0 disable it, and so does an empty selection.
		if (panel.getTable().getSelectedRowCount() > 0) {
			for (Iterator iterator = panel.getSelectedDtos().iterator(); iterator.hasNext();) {
				CuentaPorCobrarDto item = (CuentaPorCobrarDto) iterator.next();
				if (item.getPolizaPasivoId() == 0) {
					return false;
				}
			}
			return true;

		}
		return false;
	}

	@Override
	public void perform(ActionEvent e) {
		panel.printPolizas(individual);
	}
}

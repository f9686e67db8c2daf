/*
 * Keeps a header label showing the total importe of the rows selected in the partidas table of a
 * PolizaDetailPanel. On each finished selection change it reads the selected CfdiPartidaDto
 * objects and adds their amounts with NumericUtils.bgAdd. It then writes the formatted total to
 * the label.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.cofac.dto.empresa.support.CfdiPartidaDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ImporteSumListener implements ListSelectionListener
{
	final TableHeaderLabel totalLabel;
	final PolizaDetailPanel owner;

	ImporteSumListener(PolizaDetailPanel detailPanel, TableHeaderLabel label)
	{
		owner=detailPanel;
		totalLabel=label;
	}

	@Override
	public void valueChanged(final ListSelectionEvent e)
	{
		// Skips intermediate events, so a drag-selection recomputes the sum once, when it ends.
		if (e.getValueIsAdjusting())
			return;
		List<CfdiPartidaDto> selectedRegs= owner.partidasTable.getSelectedPojos();
		// With an empty selection the loop never runs and the label shows zero. For two selected
		// partidas of 100.50 and 20, the sum is 120.50.
		BigDecimal sum=NumericUtils.ZERO;
		for(CfdiPartidaDto dto:selectedRegs)
		{
			sum=NumericUtils.bgAdd(sum,dto.getImporte());
		}
		totalLabel.update(String.format("Importe=%s", FormatUtils.MillionFormatSixDigits.format(sum)));
	}
}

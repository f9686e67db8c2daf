/*
 * Shows a form dialog that asks for a direction and a count from 1 to 100 for shifting a set of
 * pólizas, given by id. createContent builds the two combo boxes, and getShiftAmount reads them as
 * a signed integer. onConfirm passes the ids and that amount to RecordService.updateEstatusPorIds.
 * getShiftAmount depends on the combos, so it works only after createContent has run.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.Window;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ShiftPolizasDialog extends FormDialog {
	RecordService polizaService;
	List<Integer> ids;
	JComboBox typeCombo;
	JComboBox countCombo;
	public ShiftPolizasDialog(Window parent,RecordService polizaService,List<Integer> ids) {
		super(parent);
		this.polizaService=polizaService;
		this.ids=ids;
		this.setTitle("Recorrer Pólizas");
		this.setFormTitle("Recorrer P\u00f3lizas");
		this.setFormDescription("Indique el tipo de corrimiento");
	}

	@Override
	protected JComponent createContent() {
		typeCombo=GuiUtils.createComboBox();
		countCombo=GuiUtils.createComboBox();
		// The NamedObject ids 1 and 2 are what getShiftAmount tests, so they must stay in step
		// with that check.
		typeCombo.addItem(new NamedObject(1,"Incremento (arriba)"));
		typeCombo.addItem(new NamedObject(2,"Decremento (abajo)"));
		typeCombo.setSelectedIndex(0);
		// The count combo holds Integer values 1 through 100, and index 0 selects 1 by default.
		for(int i=1;i<=100;i++) {
			countCombo.addItem(Integer.valueOf(i));			
		}
		countCombo.setSelectedIndex(0);
		GuiUtils.makeAutocompletionComboBox(countCombo);
		final JPanel panel = new JPanel(new MigLayout("insets 10","[]5[50!]0[120!][50!]"));
		panel.add(GuiUtils.createBoldLabel("Tipo"),"al r");
		panel.add(typeCombo,"span, growx, wrap");
		panel.add(GuiUtils.createBoldLabel("Cantidad"),"al r");
		panel.add(countCombo,"growx, wrap 15");
		panel.add(createAcceptCancelPanel(),"span, al c");		
		return panel;
	}

	/**
	 * Returns the count, negated when Decremento (id 2) is selected. Incremento with 3 gives 3,
	 * and Decremento with 3 gives -3.
	 */
	public int getShiftAmount()
	{
		NamedObject typeItem=(NamedObject)typeCombo.getSelectedItem();
		// The cast assumes the autocompletion combo still holds an Integer item, never typed text.
		int count=((Integer)countCombo.getSelectedItem()).intValue();
		if(2==typeItem.getId()) //Decremento, backward
			count*=(-1);
		return count;
	}
	@Override
	protected void onConfirm() {
		polizaService.updateEstatusPorIds(ids, getShiftAmount());
	}
}

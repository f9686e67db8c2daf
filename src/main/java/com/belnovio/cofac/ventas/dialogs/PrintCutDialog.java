/*
 * Asks how much detail a cut or pre-cut printout should include and turns the answer into an
 * options map, using the pre-cut wording when precorteId is positive. Three radio buttons set the
 * mode. All detail ticks every section box, no detail clears them, and custom detail unlocks them
 * for manual choice; syncCheckboxes applies that rule. buildOptions then reports both ids and the
 * state of every box under fixed keys.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class PrintCutDialog extends com.belnovio.cofac.Con.base.FormDialog {

	com.belnovio.cofac.jobs.JasperReportService corte;
	int precorteId;
	int ventaCajaId;
	ButtonGroup detailGroup;
	JRadioButton allDetail;
	JRadioButton noDetail;
	JRadioButton customDetail;
	JCheckBox precortes;
	JCheckBox cashBreakdown;
	JCheckBox checks;
	JCheckBox transfers;
	JCheckBox cardCredit;
	JCheckBox cardDebit;
	JCheckBox credit;
	JCheckBox canceledSales;
	JCheckBox canceledMoves;
	JCheckBox productStock;
	JCheckBox pendingDelivery;

	public PrintCutDialog(Window w, com.belnovio.cofac.jobs.JasperReportService corte, int precorteId, int ventaCajaId) {
		super(w);
		this.corte = corte;
		this.precorteId = precorteId;
		this.ventaCajaId = ventaCajaId;
		this.setTitle("Imprimir " + (precorteId > 0 ? "Precorte" : "Corte"));
		this.setFormTitle("Imprimir " + (precorteId > 0 ? "Precorte" : "Corte") + " de Venta");
		this.setFormDescription("Indique el nivel de detalle que desea imprimir");
	}

	@Override
	protected JComponent createContent() {

		this.detailGroup = new ButtonGroup();
		this.allDetail = GuiUtils.createRadioButton("Todo el detalle");
		this.noDetail = GuiUtils.createRadioButton("Nada de detalle");
		this.customDetail = GuiUtils.createRadioButton("Detalle personalizado");
		this.precortes = GuiUtils.createCheckBox("Precortes");
		this.cashBreakdown = GuiUtils.createCheckBox("Desglose de caja");
		this.checks = GuiUtils.createCheckBox("Listado de pagos con cheque");
		this.transfers = GuiUtils.createCheckBox("Listado de pagos con transferencia");
		this.cardCredit = GuiUtils.createCheckBox("Listado de pagos con tarjeta de crédito");
		this.cardDebit = GuiUtils.createCheckBox("Listado de pagos con tarjeta de débito");
		this.credit = GuiUtils.createCheckBox("Entradas/Salidas en crédito");
		this.canceledSales = GuiUtils.createCheckBox("Ventas canceladas");
		this.canceledMoves = GuiUtils.createCheckBox("Entradas/Salildas varias canceladas");
		this.productStock = GuiUtils.createCheckBox("Existencia de producto");
		this.pendingDelivery = GuiUtils.createCheckBox("Producto por Entregar");
		this.detailGroup.add(this.allDetail);
		this.detailGroup.add(this.noDetail);
		this.detailGroup.add(this.customDetail);
		JPanel panel = new JPanel(new MigLayout("insets 10 50 10 50, wrap 1", "[]"));
		panel.add(this.allDetail);
		panel.add(this.noDetail);
		panel.add(this.customDetail);
		// The pre-cut list box is shown only when precorteId is exactly zero, yet it is still
		// synced by the radio mode and still appears in buildOptions.
		if (this.precorteId == 0) { panel.add(this.precortes); }
		panel.add(this.cashBreakdown);
		panel.add(this.checks);
		panel.add(this.transfers);
		panel.add(this.cardCredit);
		panel.add(this.cardDebit);
		panel.add(this.credit);
		panel.add(this.canceledSales);
		panel.add(this.canceledMoves);
		panel.add(this.productStock);
		panel.add(this.pendingDelivery, "wrap 15");
		panel.add(this.createAcceptCancelPanel(), "al c");

		// No detail is selected before the listeners are attached and before the first sync, so
		// the dialog opens with every section unticked and locked.
		RadioListener rl = new RadioListener(this);
		this.noDetail.setSelected(true);
		this.allDetail.addActionListener(rl);
		this.noDetail.addActionListener(rl);
		this.customDetail.addActionListener(rl);

		this.syncCheckboxes();
		return panel;
	}

	/**
	 * Synchronizes the checkboxes.
	 */
	final void syncCheckboxes() {
		// The fixed modes overwrite the boxes, true for all detail and false for no detail; in
		// custom mode the current ticks are left as they are.
		if (this.allDetail.isSelected() || this.noDetail.isSelected()) {
			boolean b = this.allDetail.isSelected();
			this.precortes.setSelected(b);
			this.cashBreakdown.setSelected(b);
			this.checks.setSelected(b);
			this.transfers.setSelected(b);
			this.cardCredit.setSelected(b);
			this.cardDebit.setSelected(b);
			this.credit.setSelected(b);
			this.canceledSales.setSelected(b);
			this.canceledMoves.setSelected(b);
			this.productStock.setSelected(b);
			this.pendingDelivery.setSelected(b);
		}

		// Boxes are editable only in custom mode, so the values set by a fixed mode cannot be
		// changed by hand.
		boolean b2 = this.customDetail.isSelected();

		this.precortes.setEnabled(b2);
		this.cashBreakdown.setEnabled(b2);
		this.checks.setEnabled(b2);
		this.transfers.setEnabled(b2);
		this.cardCredit.setEnabled(b2);
		this.cardDebit.setEnabled(b2);
		this.credit.setEnabled(b2);
		this.canceledSales.setEnabled(b2);
		this.canceledMoves.setEnabled(b2);
		this.productStock.setEnabled(b2);
		this.pendingDelivery.setEnabled(b2);
	}

	/**
	 * Reads the boxes as they stand at call time; pendingDelivery is reported under movsVirtuales.
	 */
	public Map<String, Object> buildOptions() {
		Map<String, Object> map = new HashMap<>();
		map.put("precorteId", this.precorteId);
		map.put("ventaCajaId", this.ventaCajaId);
		map.put("precortes", this.precortes.isSelected());
		map.put("desgloseCaja", this.cashBreakdown.isSelected());
		map.put("cheques", this.checks.isSelected());
		map.put("transferencias", this.transfers.isSelected());
		map.put("tarjetasCredito", this.cardCredit.isSelected());
		map.put("tarjetasDebito", this.cardDebit.isSelected());
		map.put("credito", this.credit.isSelected());
		map.put("ventasCanceladas", this.canceledSales.isSelected());
		map.put("movsCancelados", this.canceledMoves.isSelected());
		map.put("existenciaProducto", this.productStock.isSelected());
		map.put("movsVirtuales", this.pendingDelivery.isSelected());
		return map;
	}
}

/*
 * Shows a modal form for the concept, date and comments of an account receivable, with its CFDI
 * total, currency and MXN total shown read-only. load builds the layout, fills the widgets from a
 * CuentaPorCobrarDto, focuses the concept field and shows the dialog. On accept, onConfirm checks
 * the required fields and passes them to RecordService, picking the call by which of the three ids
 * are set. Afterwards getId returns the id that was loaded or the one returned by the service
 * call.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;

public class AccountReceivableDialog extends FormDialog {
	/**
	 * Copied from the loaded record; onConfirm reads them to choose the service call, and id is
	 * replaced by the value a save or sale update returns.
	 */
	int ingresoId, ventaId, id;
	JTextField concepto;
	JXDatePicker fecha;
	JTextArea comentarios;
	BigDecimalTextField totalCfdi;
	JTextField moneda;
	BigDecimalTextField montoField, totalMxn;
	RecordService service;

	public AccountReceivableDialog(final Window parent, final RecordService service) {
		super(parent);
		this.service = service;
		this.setTitle("Cuenta por Cobrar");
		this.setFormDescription("Los campos con asterisco (*) son obligatorios");
	}

	@Override
	protected JComponent createContent() {
		concepto = GuiUtils.createTextField();
		fecha = GuiUtils.createDatePicker();
		comentarios = GuiUtils.createTextArea();
		totalCfdi = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		moneda = GuiUtils.createTextField();
		totalMxn = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[80!]2[320!]"));
		panel.add(GuiUtils.createBoldLabel("Concepto (*)"), "al r");
		panel.add(concepto, "span, growx, wrap");
		panel.add(GuiUtils.createBoldLabel("Fecha (*)"), "al r");
		panel.add(fecha, "growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Comentarios"), "al r");
		panel.add(new JScrollPane(comentarios), "span, h 53!, grow, wrap");
		panel.add(GuiUtils.createSimpleLabel("Total en el CFDI"), "al r");
		panel.add(GuiUtils.setReadOnly(totalCfdi), "growx");
		panel.add(GuiUtils.setReadOnly(moneda), "w 50!, wrap");
		panel.add(GuiUtils.createSimpleLabel("Total en MXN"), "al r");
		panel.add(GuiUtils.setReadOnly(totalMxn), "growx, wrap 15");
		panel.add(createAcceptCancelPanel(), "span, al c");
		return panel;
	}

	/**
	 * The widgets only exist once createContent has run, so the layout is built before any of them
	 * is filled; the result is whatever showDialog reports.
	 */
	public boolean load(final CuentaPorCobrarDto registro) {
		this.buildLayout();
		id = registro.getId();
		ingresoId = registro.getIngresoId();
		ventaId = registro.getVentaId();
		concepto.setText(registro.getConcepto());
		fecha.setDate(registro.getFecha());
		comentarios.setText(registro.getComentarios());
		totalCfdi.setValue(registro.getTotal());
		moneda.setText(registro.getMoneda());
		totalMxn.setValue(registro.getTotalMxn());
		concepto.requestFocus();
		return this.showDialog();
	}

	public int getId() {
		return id;
	}

	@Override
	protected void onConfirm() {
		// trimToNull turns blank or whitespace-only text into null, so such input fails the
		// required check, while empty comments are simply passed on as null.
		String concepto = StringUtils.trimToNull(this.concepto.getText());
		if (concepto == null)
			throw new RuntimeException("El concepto es requerido");
		final Date fecha = this.fecha.getDate();
		if (fecha == null)
			throw new RuntimeException("La fecha es requerida");
		final String comentarios = StringUtils.trimToNull(this.comentarios.getText());
		// With no id yet, an income id above zero wins over a sale id: for id 0, ingresoId 5 and
		// ventaId 9, saveMovimientoFecha is called with 5. Any other case, including id 0 with
		// both other ids at zero, updates the receivable by id.
		if (id == 0 && ingresoId > 0) {
			id = service.saveMovimientoFecha(ingresoId, fecha, concepto, comentarios);
		} else if (id == 0 && ventaId > 0) {
			id = service.updateMovimientoFecha(ventaId, fecha, concepto, comentarios);
		} else
			service.updateCuentaPorCobrar(id, fecha, concepto, comentarios);
	}
}

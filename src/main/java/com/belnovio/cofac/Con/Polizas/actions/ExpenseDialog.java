/*
 * Shows a modal form for capturing a fiscal-depreciation expense payment. loadPago must run first:
 * it builds the layout, stores the expense type, context and payment id, fills the widgets from a
 * PagoRealizadoDto and then shows the dialog. On confirm, onConfirm validates the widgets and
 * builds a fresh DTO. A new record (id 0) goes to one of three RecordService methods chosen by the
 * expense type; an existing id goes to cancelPago.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;
import org.json.JSONObject;

public class ExpenseDialog extends FormDialog {
	RecordService pagoService;
	List<String> aplicaParaOptions;
	JTextField conceptoField;
	JComboBox aplicaParaCombo;
	JComboBox deducibleCombo;
	JXDatePicker fechaPicker;
	JComboBox formaPagoCombo;
	JTextField monedaField;
	BigDecimalTextField montoField;
	JTextField comentariosField;

	/**
	 * Set only by loadPago; onConfirm switches on it, so confirming before loadPago would switch
	 * on null and throw a NullPointerException.
	 */
	DepreciationType egresoTipo;
	int contextId;
	/**
	 * Zero marks a new record; after a save through the switch it holds the id the service
	 * returned, which getPagoId exposes.
	 */
	int pagoId;

	/**
	 * Only stores collaborators and titles; the widgets themselves are created later in
	 * createContent.
	 */
	public ExpenseDialog(Window owner
			,RecordService pagoService, List<String> aplicaParaOptions) {
		super(owner);
		this.pagoService = pagoService;
		this.aplicaParaOptions = aplicaParaOptions;

		setTitle("Capturar Egreso");
		setFormTitle("Nuevo Egreso por Depreciación Fiscal");
		setFormDescription("Los campos con asterisco (*) son obligatorios");
	}

	@Override
	protected JComponent createContent() {
		this.conceptoField = GuiUtils.createTextField();
		this.aplicaParaCombo = GuiUtils.createAutocompletionComboBox();
		this.deducibleCombo = GuiUtils.createAutocompletionComboBox();
		this.fechaPicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
		this.formaPagoCombo = GuiUtils.createComboBox();
		this.monedaField = GuiUtils.createTextField();
		this.montoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		this.comentariosField = GuiUtils.createTextField();

		// The blank first entry stands for "not set": trimToNull in onConfirm turns it into null.
		this.aplicaParaCombo.addItem("");
		for(String opt : aplicaParaOptions) {
			this.aplicaParaCombo.addItem(opt);
		}
		this.aplicaParaCombo.setSelectedIndex(0);

		// A null first item plays the same role here, and trimToNull passes null straight through.
		this.deducibleCombo.addItem(null);
		this.deducibleCombo.addItem("Construcciones");
		this.deducibleCombo.addItem("Maquinaria y Equipo");
		this.deducibleCombo.addItem("Mobiliario y Equipo de Oficina");
		this.deducibleCombo.addItem("Equipo de Transporte Automóviles");
		this.deducibleCombo.addItem("Equipo de Transporte Otros");
		this.deducibleCombo.addItem("Otras Inversiones en Activos Fijos");
		this.deducibleCombo.addItem("No Deducible");

		// Items are catalog keys, so loadPago can only select a stored forma de pago whose value
		// equals one of these keys.
		PaymentFormCatalog.listPaymentForms().forEach(fp -> this.formaPagoCombo.addItem(DescriptionCatalog.toKey(fp)));

		new ComboBoxAutoCompletion(this.formaPagoCombo);

		// Fixed column widths of 120, 120 and 200 let the span 2, 3 and 4 fields line up on a
		// shared grid.
		JPanel p = new JPanel(new MigLayout("insets 10", "[]5[120!]10[]5[120!]0[200!]"
				, "[][][][][][][][][fill,grow]15[]"));

		p.add(GuiUtils.createBoldLabel("Concepto (*)"), "right");
		p.add(this.conceptoField, "span 4, growx, wrap");
		p.add(GuiUtils.createSimpleLabel("Aplica Para"), "right");
		p.add(this.aplicaParaCombo, "span 2, growx, wrap");
		p.add(GuiUtils.createSimpleLabel("Deducible Por"), "right");
		p.add(this.deducibleCombo, "span 3, growx, wrap");
		p.add(GuiUtils.createBoldLabel("Fecha (*)"), "right");
		p.add(this.fechaPicker, "growx, wrap");
		p.add(GuiUtils.createBoldLabel("Forma de Pago (*)"), "right");
		p.add(this.formaPagoCombo, "span 3, growx, wrap");
		p.add(GuiUtils.createBoldLabel("Monto Total"), "right");
		p.add(this.montoField, "growx");
		p.add(GuiUtils.createBoldLabel("Moneda (*)"), "right");
		p.add(GuiUtils.setReadOnly(this.monedaField), "growx, wrap");
		p.add(GuiUtils.createSimpleLabel("Comentarios"), "right");
		p.add(this.comentariosField, "span, growx, wrap 15");
		p.add(createAcceptCancelPanel(), "span, center");

		addWindowListener(new WindowActivatedListener(this));

		// Enter moves focus along the form in visual order; for combo boxes the binding sits on
		// the editor component, the text field that receives the key press.
		bindEnterNavigation(this.conceptoField, this.aplicaParaCombo);
		bindEnterNavigation((JComponent)this.aplicaParaCombo.getEditor().getEditorComponent(), this.deducibleCombo);
		bindEnterNavigation((JComponent)this.deducibleCombo.getEditor().getEditorComponent(), this.fechaPicker);
		bindEnterNavigation(this.fechaPicker.getEditor(), this.formaPagoCombo);
		bindEnterNavigation((JComponent)this.formaPagoCombo.getEditor().getEditorComponent(), this.montoField);
		bindEnterNavigation(this.montoField, this.comentariosField);
		bindEnterNavigation(this.comentariosField, getAcceptButton());

		// Both widgets are disabled, so the date and payment form keep whatever loadPago placed in
		// them.
		this.fechaPicker.setEnabled(false);
		this.formaPagoCombo.setEnabled(false);

		return p;
	}

	final void focusConcepto() {
		this.conceptoField.requestFocus();
	}

	/**
	 * Returns the result of showDialog.
	 */
	public boolean loadPago(DepreciationType egresoTipo, int contextId, PagoRealizadoDto pagoDto) {
		buildLayout();

		this.egresoTipo = egresoTipo;
		this.contextId = contextId;
		this.pagoId = pagoDto.getId();

		conceptoField.setText(pagoDto.getConcepto());
		aplicaParaCombo.setSelectedItem(pagoDto.getAplicaPara());
		deducibleCombo.setSelectedItem(pagoDto.getDeducible());
		fechaPicker.setDate(pagoDto.getFechaPago());
		formaPagoCombo.setSelectedItem(pagoDto.getFormaPago());
		// A stored payment form that matches no catalog key leaves the index at -1, so the first
		// catalog entry is selected instead of leaving the combo empty.
		if(formaPagoCombo.getSelectedIndex() == -1) {
			formaPagoCombo.setSelectedIndex(0);
		}
		monedaField.setText(pagoDto.getMoneda());
		montoField.setValue(pagoDto.getMonto());
		comentariosField.setText(pagoDto.getComentarios());

		return showDialog();
	}

	public int getPagoId() {
		return pagoId;
	}

	/**
	 * Each failed check throws a RuntimeException carrying a Spanish message and builds no DTO.
	 */
	@Override
	public void onConfirm() {
		String concepto = StringUtils.trimToNull(conceptoField.getText());
		if(concepto == null) {
			throw new RuntimeException("El concepto es requerido");
		}

		String aplicaPara = StringUtils.trimToNull((String)aplicaParaCombo.getSelectedItem());
		String deducible = StringUtils.trimToNull((String)deducibleCombo.getSelectedItem());
		Date fecha = fechaPicker.getDate();
		if(fecha == null) {
			throw new RuntimeException("La fecha es requerida");
		}

		String formaPago = (String)formaPagoCombo.getSelectedItem();
		if(formaPago == null) {
			throw new RuntimeException("La forma de pago es requerida");
		}

		String moneda = monedaField.getText();

		// safeBg is applied before the lteZero check; a value of 0 or any negative amount is
		// rejected.
		BigDecimal monto = NumericUtils.safeBg(montoField.getValue());
		if(NumericUtils.lteZero(monto)) {
			throw new RuntimeException("El monto es requerido");
		}

		PagoRealizadoDto pagoDto = new PagoRealizadoDto();
		pagoDto.setId(this.pagoId);
		// Beneficiary, account ids, exchange rate and operation number are fixed defaults for this
		// kind of expense.
		pagoDto.setBeneficiarioId(0);
		pagoDto.setConcepto(concepto);
		pagoDto.setAplicaPara(aplicaPara);
		pagoDto.setDeducible(deducible);
		pagoDto.setFechaPago(fecha);
		pagoDto.setFormaPago(formaPago);
		pagoDto.setMoneda(moneda);
		pagoDto.setTipoCambio(null);
		pagoDto.setNumeroOperacion("");
		pagoDto.setMonto(monto);
		pagoDto.setCuentaEmisorId(0);
		pagoDto.setCuentaReceptorId(0);
		pagoDto.setComentarios(StringUtils.stripToNull(comentariosField.getText()));
		// With no exchange rate set, the peso amount is simply the entered amount.
		pagoDto.setMontoMxn(monto);
		// Yields a single tax entry keyed "0" whose "imp" value is the whole amount, i.e.
		// {"0":{"imp":monto}}.
		pagoDto.setImpuestosMxn(new JSONObject().put("0", new JSONObject().put("imp", monto)).toString());

		// The three cases map Depreciacion to savePagoEjercicio, DeduccionInmediata to
		// updatePagoEjercicio and DeduccionInmediataActualizacion to applyPagoEjercicio; each
		// stores the returned id.
		if(pagoDto.getId() == 0) {
			switch (this.egresoTipo) {
			case Depreciacion:
				this.pagoId = this.pagoService.savePagoEjercicio(this.contextId, pagoDto);
				break;
			case DeduccionInmediata:
				this.pagoId = this.pagoService.updatePagoEjercicio(this.contextId, pagoDto);
				break;
			case DeduccionInmediataActualizacion:
				this.pagoId = this.pagoService.applyPagoEjercicio(this.contextId, pagoDto);
				break;
			}
		} else {
			// For a nonzero id the rebuilt DTO goes to cancelPago and pagoId is left as loaded.
			this.pagoService.cancelPago(pagoDto);
		}
	}
}

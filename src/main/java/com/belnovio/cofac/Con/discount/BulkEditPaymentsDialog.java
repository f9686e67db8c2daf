/*
 * Changes chosen fields on many income records (cobros) or expense records (pagos) in one step.
 * The mode depends only on whether cobros is null: titles, labels, tax option lookups and the
 * setters used in onConfirm all follow that test, so pagos must be non-null when cobros is null.
 * Each field has a "Modificar" check box that enables its input, and only checked fields are
 * written. createContent builds and wires the inputs. onConfirm validates every checked field
 * before writing anything, then updates each record and passes it to paymentService.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.DateTimePanel2;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.Window;
import java.util.Date;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class BulkEditPaymentsDialog extends FormDialog {

	RecordService paymentService;
	CatalogoDao catalogService;
	List<CobroRealizadoDto> cobros;
	List<PagoRealizadoDto> pagos;
	/**
	 * Passed to TaxUtils together with the chosen aplicaPara to fill the acumulable or deducible
	 * options.
	 */
	String clave;
	/**
	 * Listed in the "Aplica Para" combo after a leading blank entry.
	 */
	List<String> cuentaOpciones;
	JCheckBox modifyAplicaParaCheck;
	ActionEventDisableableComboBox aplicaParaCombo;
	/**
	 * Holds "Acumulable Por" options for cobros or "Deducible Por" options for pagos. Its items
	 * are rebuilt whenever the aplicaPara selection changes.
	 */
	JComboBox acumulableCombo;
	JCheckBox modifyFechaPagoCheck;
	DateTimePanel2 fechaPagoPanel;
	JCheckBox modifyFormaPagoCheck;
	JComboBox formaPagoCombo;
	JCheckBox modifyCuentaCheck;
	JComboBox cuentaCombo;
	JCheckBox modifyComentariosCheck;
	JTextField comentariosField;

	public BulkEditPaymentsDialog(Window source, RecordService paymentService, CatalogoDao catalogService,
			List<CobroRealizadoDto> cobros, List<PagoRealizadoDto> pagos, String clave, List<String> cuentaOpciones) {
		super(source);
		this.paymentService = paymentService;
		this.catalogService = catalogService;
		this.cobros = cobros;
		this.pagos = pagos;
		this.clave = clave;
		this.cuentaOpciones = cuentaOpciones;
		// The form title shows the size of the active list, e.g. three cobros give "Modificar 3
		// ingresos".
		if (cobros != null) {
			setTitle("Modificar Ingresos");
			setFormTitle("Modificar " + cobros.size() + " ingresos");
		} else {
			setTitle("Modificar Egresos");
			setFormTitle("Modificar " + pagos.size() + " egresos");
		}
		setFormDescription("Todos los campos son opcionales");
	}

	/**
	 * Creates the inputs, loads their options and lays them out in a three-column grid. The bank
	 * accounts come from catalogService, restricted to rows whose e.persona_id is null and sorted
	 * by e.cuenta ascending.
	 */
	@Override
	protected JComponent createContent() {
		// cuentas
		List<CuentaBancariaDto> cuentas = catalogService.findCuentasBancarias(
				CollectionUtils.toList(FilterFactory.isNull("e.persona_id")),
				CollectionUtils.toList(Order.asc("e.cuenta")), -1, -1);

		this.aplicaParaCombo = new ActionEventDisableableComboBox(false);
		GuiUtils.makeAutocompletionComboBox(aplicaParaCombo);
		this.modifyAplicaParaCheck = GuiUtils
				.createCheckBox("Modificar " + (cobros != null ? "Acumulable Por" : "Deducible Por"));
		this.acumulableCombo = GuiUtils.createAutocompletionComboBox();
		this.modifyFechaPagoCheck = GuiUtils.createCheckBox("Modificar Fecha de Pago");
		this.fechaPagoPanel = new DateTimePanel2();
		this.modifyFormaPagoCheck = GuiUtils.createCheckBox("Modificar Forma de Pago");
		this.formaPagoCombo = GuiUtils.createComboBox();
		this.modifyCuentaCheck = GuiUtils.createCheckBox(cobros != null ? "Modificar Cuenta Receptora" : "Modifircar Cuenta Emisora");
		this.cuentaCombo = GuiUtils.createComboBox();
		this.modifyComentariosCheck = GuiUtils.createCheckBox("Modificar Comentarios");
		this.comentariosField = GuiUtils.createTextField();
		
		// The blank first entry lets the user clear aplicaPara, because onConfirm turns "" into
		// null with trimToNull.
		aplicaParaCombo.addItem("");
		for(String cuenta : cuentaOpciones) {
			aplicaParaCombo.addItem(cuenta);
		}
		aplicaParaCombo.setSelectedIndex(0);
		
		// The combo holds the keys produced by DescriptionCatalog.toKey, and onConfirm writes the
		// selected key string unchanged.
		PaymentFormCatalog.listPaymentForms().forEach(description -> formaPagoCombo.addItem(DescriptionCatalog.toKey(description)));
		new ComboBoxAutoCompletion(formaPagoCombo);

		// Index 0 is a NamedObject with id 0 and empty text. Confirming with the cuenta box
		// checked and this entry chosen passes the null check and writes account id 0.
		cuentaCombo.addItem(new NamedObject(0, ""));
		for (CuentaBancariaDto cuenta : cuentas) {
			// Each account is shown as bank name/account number and keyed by its id, which
			// onConfirm writes as the receiving or issuing account id.
			cuentaCombo.addItem(new NamedObject(cuenta.getId(), cuenta.getBancoNombre() + "/" + cuenta.getCuenta(), cuenta));
		}

		JPanel mainPanel = new JPanel(new MigLayout("insets 10", "[]5[200!]5[200!]"));
		mainPanel.add(modifyAplicaParaCheck, "skip 1, wrap");
		mainPanel.add(GuiUtils.createSimpleLabel("Aplica Para"), "right");
		mainPanel.add(aplicaParaCombo, "growx, wrap");
		mainPanel.add(GuiUtils.createSimpleLabel(cobros != null ? "Acumulable Por" : "Deducible Por"), "right");
		mainPanel.add(acumulableCombo, "span, growx, wrap");
		mainPanel.add(modifyFechaPagoCheck, "skip 1, wrap");
		mainPanel.add(GuiUtils.createSimpleLabel("Fecha de Pago"), "right");
		mainPanel.add(fechaPagoPanel, "growx, wrap");
		mainPanel.add(modifyFormaPagoCheck, "skip 1, wrap");
		mainPanel.add(GuiUtils.createSimpleLabel("Forma de Pago"), "right");
		mainPanel.add(formaPagoCombo, "growx, wrap");
		mainPanel.add(modifyCuentaCheck, "skip 1, wrap");
		mainPanel.add(GuiUtils.createSimpleLabel(cobros != null ? "Cuenta Receptora" : "Cuenta Emisora"), "right");
		mainPanel.add(cuentaCombo, "growx, wrap");
		mainPanel.add(modifyComentariosCheck, "skip 1, wrap");
		mainPanel.add(GuiUtils.createSimpleLabel("Comentarios"), "right");
		mainPanel.add(comentariosField, "span, growx, wrap");
		mainPanel.add(createAcceptCancelPanel(), "span, center");

		addWindowListener(new WindowActivatedReloadAdapter(this));

		bindEnterNavigation(modifyAplicaParaCheck, modifyFechaPagoCheck);
		bindEnterNavigation(modifyFechaPagoCheck, modifyFormaPagoCheck);
		bindEnterNavigation(modifyFormaPagoCheck, modifyCuentaCheck);
		bindEnterNavigation(modifyCuentaCheck, modifyComentariosCheck);
		bindEnterNavigation(modifyComentariosCheck, getAcceptButton());

		// Brings each input's enabled state in line with its check box once, before the listeners
		// below are attached.
		refreshAplicaParaFields();
		toggleFechaPagoEnabled();
		toggleFormaPagoEnabled();
		toggleCuentaEnabled();
		toggleComentariosEnabled();
		modifyAplicaParaCheck.addActionListener(e -> refreshAplicaParaFields());
		aplicaParaCombo.addActionListener(e -> reloadAcumulableOptions());
		modifyFechaPagoCheck.addActionListener(e -> toggleFechaPagoEnabled());
		modifyFormaPagoCheck.addActionListener(e -> toggleFormaPagoEnabled());
		modifyCuentaCheck.addActionListener(e -> toggleCuentaEnabled());
		modifyComentariosCheck.addActionListener(e -> toggleComentariosEnabled());

		return mainPanel;
	}

	/**
	 * When the box is checked, enables both tax combos and preloads them from the first record of
	 * the active list, so that list must not be empty. When unchecked, clears both selections with
	 * index -1. setEventEnabled is turned off before these programmatic selection changes and
	 * turned back on at the end.
	 */
	private void refreshAplicaParaFields() {
		boolean selected = modifyAplicaParaCheck.isSelected();
		aplicaParaCombo.setEventEnabled(false);
		aplicaParaCombo.setEnabled(selected);
		acumulableCombo.setEnabled(selected);
		if (selected) {
			if(cobros!=null) {
				aplicaParaCombo.setSelectedItem(cobros.get(0).getAplicaPara());
				// The options must be rebuilt for the new aplicaPara before selecting the record's
				// acumulable value. Otherwise that value would be looked up among the previous
				// options.
				reloadAcumulableOptions();
				acumulableCombo.setSelectedItem(cobros.get(0).getAcumulable());
			}else {
				aplicaParaCombo.setSelectedItem(pagos.get(0).getAplicaPara());
				reloadAcumulableOptions();
				acumulableCombo.setSelectedItem(pagos.get(0).getDeducible());				
			}
		} else {
			aplicaParaCombo.setSelectedIndex(-1);
			acumulableCombo.setSelectedIndex(-1);
		}
		aplicaParaCombo.setEventEnabled(true);
	}

	/**
	 * Always starts with a blank item. Only a non-blank aplicaPara makes TaxUtils add income types
	 * (cobros) or deduction types (pagos) for clave and that value. For example, a whitespace-only
	 * aplicaPara strips to null and leaves just the blank item.
	 */
	private void reloadAcumulableOptions() {
		acumulableCombo.removeAllItems();
		acumulableCombo.addItem("");
		String aplicaPara = StringUtils.stripToNull((String)aplicaParaCombo.getSelectedItem());
		if(aplicaPara!=null) {
			if(cobros!=null) {
				TaxUtils.fillIncomeTypeItems(clave, aplicaPara, acumulableCombo);
			}else {
				TaxUtils.fillDeductionTypeItems(clave, aplicaPara, acumulableCombo);
			}
		}
	}

	private void toggleFechaPagoEnabled() {
		this.fechaPagoPanel.setEnabled(modifyFechaPagoCheck.isSelected());
	}

	private void toggleFormaPagoEnabled() {
		this.formaPagoCombo.setEnabled(modifyFormaPagoCheck.isSelected());
	}

	private void toggleCuentaEnabled() {
		this.cuentaCombo.setEnabled(modifyCuentaCheck.isSelected());
	}

	private void toggleComentariosEnabled() {
		this.comentariosField.setEnabled(modifyComentariosCheck.isSelected());
	}

	final void focusFirstField() {
		aplicaParaCombo.requestFocus();
	}

	/**
	 * All validation runs before either loop, so a failing check throws before any record is
	 * changed.
	 */
	@Override
	public void onConfirm() {
		boolean aplicaParaSelected = modifyAplicaParaCheck.isSelected();
		boolean fechaPagoSelected = modifyFechaPagoCheck.isSelected();
		boolean formaPagoSelected = modifyFormaPagoCheck.isSelected();
		boolean cuentaSelected = modifyCuentaCheck.isSelected();
		boolean comentariosSelected = modifyComentariosCheck.isSelected();
		// At least one box must be checked; otherwise confirm throws a RuntimeException.
		if (!aplicaParaSelected && !fechaPagoSelected && !formaPagoSelected && !cuentaSelected
				&& !comentariosSelected) {
			throw new RuntimeException("Ningún campo fue seleccionado para modificar");
		}
		// trimToNull maps the blank entries to null. So checking "Modificar Acumulable Por" with
		// both combos blank clears aplicaPara and acumulable on every record.
		String aplicaPara = StringUtils.trimToNull((String)aplicaParaCombo.getSelectedItem());
		String acumulable = StringUtils.trimToNull((String)acumulableCombo.getSelectedItem());
		Date fechaPago = this.fechaPagoPanel.getDateTime();
		// Values of unchecked fields are read but never used. Only a checked field whose value is
		// null is rejected.
		if (fechaPagoSelected && fechaPago == null) {
			throw new RuntimeException("La fecha de pago es requerida");
		}
		String formaPago = (String) formaPagoCombo.getSelectedItem();
		if (formaPagoSelected && formaPago == null) {
			throw new RuntimeException("La forma de pago es requerida");
		}
		NamedObject cuentaSeleccionada = (NamedObject) cuentaCombo.getSelectedItem();
		if (cuentaSelected && cuentaSeleccionada == null) {
			throw new RuntimeException("La cuenta receptora es requerida");
		}
		String comentarios = StringUtils.trimToNull(comentariosField.getText());
		if(this.cobros!=null) {
			for (CobroRealizadoDto payment : cobros) {
				// One check box controls both values, so checking it always overwrites aplicaPara
				// and the acumulable/deducible field together.
				if (aplicaParaSelected) {
					payment.setAplicaPara(aplicaPara);
					payment.setAcumulable(acumulable);
				}
				if (fechaPagoSelected) {
					payment.setFechaPago(fechaPago);
				}
				if (formaPagoSelected) {
					payment.setFormaPago(formaPago);
				}
				if (cuentaSelected) {
					payment.setCuentaReceptorId(cuentaSeleccionada.getId());
				}
				if (comentariosSelected) {
					payment.setComentarios(comentarios);
				}
				// Called once per record, right after that record's setters have run.
				paymentService.cancelCobroRealizado(payment);
			}
		}else {
			for (PagoRealizadoDto payment : pagos) {
				if (aplicaParaSelected) {
					payment.setAplicaPara(aplicaPara);
					payment.setDeducible(acumulable);
				}
				if (fechaPagoSelected) {
					payment.setFechaPago(fechaPago);
				}
				if (formaPagoSelected) {
					payment.setFormaPago(formaPago);
				}
				if (cuentaSelected) {
					payment.setCuentaEmisorId(cuentaSeleccionada.getId());
				}
				if (comentariosSelected) {
					payment.setComentarios(comentarios);
				}
				paymentService.cancelPago(payment);
			}			
		}
	}
}

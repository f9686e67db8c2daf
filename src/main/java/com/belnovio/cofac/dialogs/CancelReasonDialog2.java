/*
 * Asks why an issued CFDI is being cancelled, offering four catalogued reasons as grouped radio
 * buttons and, for the substitution reason, a picker for the replacing CFDI. Each constructor
 * copies the client id, document id, UUID and document type from either an income record or a
 * collected payment. createContent builds the form and makes every radio refresh the picker, so
 * the picker is enabled only for substitution and is cleared otherwise. Callers show the dialog
 * through isAccepted and then read getReasonCode and getSubstituteUuid, while onConfirm rejects a
 * missing reason or substitute and can keep the dialog open.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.aux.catalog.CancelReasonCatalog;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.util.ArrayList;

import javax.swing.JComponent;

public class CancelReasonDialog2 extends FormDialog {
	com.belnovio.cofac.report.CatalogoDao app;
	/**
	 * personaId and comprobanteId feed the selector filters in selectSubstitution, and
	 * tipoComprobante is compared with the substitute's type in onConfirm.
	 */
	int personaId, comprobanteId;
	String uuid;
	String tipoComprobante;
	javax.swing.ButtonGroup reasonGroup;
	javax.swing.JRadioButton substitutionRadio;
	com.belnovio.cofac.ui.ValueSelectorPanel<IngresoDto> substitutionPicker;
	javax.swing.JRadioButton withoutRelationRadio;
	javax.swing.JRadioButton notPerformedRadio;
	javax.swing.JRadioButton globalInvoiceRadio;
	CfdiEmitidoSelectorDialog cfdiSelectDialog;

	public CancelReasonDialog2(Window parent, com.belnovio.cofac.report.CatalogoDao app, IngresoDto data) {
		super(parent);
		this.app = app;
		personaId = data.getPersonaId();
		comprobanteId = data.getId();
		uuid = data.getUuid();
		tipoComprobante = data.getTipoComprobante();
		setTitle("Motivo de Cancelación");
		setFormTitle("Cancelación para CFDI: " +
			com.belnovio.cofac.util2.CfdiReportUtils.ingresoLabel(data));
		setFormDescription("Cliente: " + data.getPersonaNombre());
	}

	public CancelReasonDialog2(Window parent, com.belnovio.cofac.report.CatalogoDao app, CobroRealizadoDto data) {
		super(parent);
		this.app = app;
		personaId = data.getClienteId();
		comprobanteId = data.getEmitidoId();
		uuid = data.getEmitidoUuid();
		// A payment carries no document type of its own, so "pago" is the value compared against a
		// substitute's type.
		tipoComprobante = "pago";
		setTitle("Motivo de Cancelación");
		setFormTitle("Cancelación para CFDI: " +
			data.getEmitidoSerieFolio());
		setFormDescription("Cliente: " + data.getClienteNombre());
	}

	@Override
	protected JComponent createContent() {
		javax.swing.JPanel panel;
		reasonGroup = new javax.swing.ButtonGroup();

		reasonGroup.add(substitutionRadio = GuiUtils.createRadioButton(
			DescriptionCatalog.toKey(CancelReasonCatalog.ISSUED_WITH_ERRORS_RELATED)));
		// The picker shows the chosen IngresoDto by its UUID, and its search callback opens
		// selectSubstitution, whose null result means nothing was picked.
		substitutionPicker = new com.belnovio.cofac.ui.ValueSelectorPanel<IngresoDto>(
			data -> data.getUuid(), () -> selectSubstitution());

		reasonGroup.add(withoutRelationRadio = GuiUtils.createRadioButton(
			DescriptionCatalog.toKey(CancelReasonCatalog.ISSUED_WITH_ERRORS_UNRELATED)));
		reasonGroup.add(notPerformedRadio = GuiUtils.createRadioButton(
			DescriptionCatalog.toKey(CancelReasonCatalog.OPERATION_NOT_CARRIED_OUT)));

		reasonGroup.add(globalInvoiceRadio = GuiUtils.createRadioButton(
			DescriptionCatalog.toKey(CancelReasonCatalog.NOMINATIVE_GLOBAL_INVOICE)));

		// The first column holds only the "Folio Sustitución" label, so each radio uses "skip 1"
		// to line up with the picker in the second column.
		panel = new javax.swing.JPanel(new net.miginfocom.swing.MigLayout("insets 10", "[]5[]"));
		panel.add(substitutionRadio, "skip 1, wrap");
		panel.add(GuiUtils.createSimpleLabel("Folio Sustitución"), "al r");
		panel.add(substitutionPicker, "growx, wrap");
		panel.add(withoutRelationRadio, "skip 1, wrap");
		panel.add(notPerformedRadio, "skip 1, wrap");
		panel.add(globalInvoiceRadio, "skip 1, wrap 15");
		panel.add(createAcceptCancelPanel(), "span, growx 0, al c");

		// focus order between the form components
		bindEnterNavigation(substitutionRadio, substitutionPicker.getTextField());
		bindEnterNavigation(substitutionPicker.getTextField(), withoutRelationRadio);
		bindEnterNavigation(withoutRelationRadio, notPerformedRadio);
		bindEnterNavigation(notPerformedRadio, globalInvoiceRadio);
		// Enter on the last reason moves focus to the Accept button, which ends the chain started
		// at the substitution radio.
		bindEnterNavigation(globalInvoiceRadio, getAcceptButton());

		// Each radio, not just the substitution one, must call refreshPicker, or choosing another
		// reason would leave an old substitute in place.
		substitutionRadio.addActionListener(ev -> refreshPicker());
		withoutRelationRadio.addActionListener(ev -> refreshPicker());
		notPerformedRadio.addActionListener(ev -> refreshPicker());
		globalInvoiceRadio.addActionListener(ev -> refreshPicker());
		return panel;
	}

	private void refreshPicker() {
		// Clearing matters because getSubstituteUuid and the type check in onConfirm read the
		// picker value whichever radio is selected.
		if (!substitutionRadio.isSelected()) {
			substitutionPicker.setValue(null);
		}
		substitutionPicker.setEnabled(substitutionRadio.isSelected());
	}

	/**
	 * The selector dialog is built once on first use and reused afterwards, so its filters reflect
	 * the client and document loaded by the constructor.
	 */
	private IngresoDto selectSubstitution() {
		java.util.List filters;

		if (cfdiSelectDialog == null) {
			filters = new ArrayList<>();
			// Candidates are limited to the same client's documents, and the document being
			// cancelled is excluded so it cannot replace itself.
			filters.add(com.belnovio.common.querier.FilterFactory.eq("e.persona_id", personaId));
			filters.add(com.belnovio.common.querier.FilterFactory.notEq("e.id", comprobanteId));
			cfdiSelectDialog = new CfdiEmitidoSelectorDialog(this, app, filters, true);
			cfdiSelectDialog.setFormTitle("Seleccionar CFDI de Sustitución");
			cfdiSelectDialog.setFormDescription("Seleccione un solo CFDI");
		}

		// A false result from search counts as no choice, and the picker then receives null.
		return cfdiSelectDialog.search() ? cfdiSelectDialog.getSelectedCfdi() : null;
	}

	/**
	 * The getters read the radio and picker state directly, so their values are meaningful once
	 * this call has returned true.
	 */
	public boolean isAccepted() {
		return showDialog();
	}

	/**
	 * Any case not matched falls through to the global invoice code, so with no radio selected
	 * this would still return that code, and only onConfirm's first check rules that case out. For
	 * example, with withoutRelationRadio selected the second branch returns
	 * ISSUED_WITH_ERRORS_UNRELATED's name.
	 */
	public String getReasonCode() {
		return substitutionRadio.isSelected() ? CancelReasonCatalog.ISSUED_WITH_ERRORS_RELATED.getName()
			: withoutRelationRadio.isSelected() ? CancelReasonCatalog.ISSUED_WITH_ERRORS_UNRELATED.getName()
				: notPerformedRadio.isSelected() ? CancelReasonCatalog.OPERATION_NOT_CARRIED_OUT.getName()
					: CancelReasonCatalog.NOMINATIVE_GLOBAL_INVOICE.getName();
	}

	/**
	 * Returns an empty string rather than null when no substitute is set, for instance for every
	 * reason other than substitution.
	 */
	public String getSubstituteUuid() {
		return substitutionPicker.getValue() != null ? substitutionPicker.getValue().getUuid() : "";
	}

	@Override
	public void onConfirm() {
		// A ButtonGroup starts with no button selected, so the user may confirm without having
		// chosen a reason.
		if (!substitutionRadio.isSelected() && !withoutRelationRadio.isSelected() && !notPerformedRadio.isSelected() && !globalInvoiceRadio.isSelected()) {
			throw new RuntimeException("El motivo es requerido");
		}

		if (substitutionRadio.isSelected() && substitutionPicker.getValue() == null) {
			throw new RuntimeException("El folio de sustitución es requerido");
		}

		// The warning appears only when a substitute is set and its type differs from the
		// cancelled document's. For example, cancelling a payment ("pago") with a substitute of
		// another type asks for confirmation, and any answer other than OK, closing the prompt
		// included, keeps this dialog open.
		if (substitutionPicker.getValue() != null
			&& !tipoComprobante.equals(substitutionPicker.getValue().getTipoComprobante())
			&& javax.swing.JOptionPane.showConfirmDialog(this,
				"El tipo de comprobante es distinto, ¿Desea continuar?", "Confirmación",
				javax.swing.JOptionPane.OK_CANCEL_OPTION, javax.swing.JOptionPane.WARNING_MESSAGE) != javax.swing.JOptionPane.OK_OPTION) {
			setKeepOpen(true);
		}
	}
}

/*
 * Form that asks why a payment CFDI is being cancelled, offering three cancellation reasons from
 * CancelReasonCatalog. The constructor copies identifiers and display text from the
 * CobroRealizadoDto and sets the titles. createContent, overridden from FormDialog, builds the
 * radio panel. Callers show the form with isAccepted and then read the chosen reason key with
 * getMotivoClave. onConfirm rejects confirmation while no reason is selected.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.aux.catalog.CancelReasonCatalog;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class RegimeWindowListener extends FormDialog {

	CatalogoDao catalogo;
	int clienteId;
	int emitidoId;
    String emitidoUuid;
	String tipoDocumento;

	/**
	 * Holds the three radios so that selecting one clears the others, since a Swing ButtonGroup
	 * allows at most one selected button.
	 */
	ButtonGroup grupo;
	JRadioButton relacionadoRadio, noRelacionadoRadio, noRealizadaRadio;

	public RegimeWindowListener(Window owner, CatalogoDao catalogo, CobroRealizadoDto cobroRealizado) {
		super(owner);
		this.catalogo = catalogo;

		this.clienteId = cobroRealizado.getClienteId();
		this.emitidoId = cobroRealizado.getEmitidoId();
		this.emitidoUuid = cobroRealizado.getEmitidoUuid();
		// The document type is fixed for this form rather than read from the DTO.
		this.tipoDocumento = "pago";
		
		setTitle("Motivo de Cancelación");
		setFormTitle("Cancelación para CFDI: " + cobroRealizado.getEmitidoSerieFolio());
		setFormDescription("Cliente: " + cobroRealizado.getClienteNombre());		
	}

	@Override
	protected JComponent createContent() {
		// Each radio is assigned to its field inside the add call, so the fields exist before
		// layout and before getMotivoClave or onConfirm read them.
		this.grupo = new ButtonGroup();
		this.grupo.add(
				this.relacionadoRadio = GuiUtils.createRadioButton(DescriptionCatalog.toKey(CancelReasonCatalog.ISSUED_WITH_ERRORS_RELATED)));
		this.grupo.add(
				this.noRelacionadoRadio = GuiUtils.createRadioButton(DescriptionCatalog.toKey(CancelReasonCatalog.ISSUED_WITH_ERRORS_UNRELATED)));
		this.grupo.add(
				this.noRealizadaRadio = GuiUtils.createRadioButton(DescriptionCatalog.toKey(CancelReasonCatalog.OPERATION_NOT_CARRIED_OUT)));

		JPanel radiosPanel = new JPanel(new MigLayout("insets 10", "[]"));
		radiosPanel.add(this.relacionadoRadio, "wrap");
		// Four indented labels under the first radio explain its follow-up steps, and the last one
		// ends with wrap 10 to space it from the next option.
		radiosPanel.add(GuiUtils.createSimpleLabel(
				"(Esto desvinculará el ingreso realizado del cfdi de pago para que se pueda modificar."),
				"gapleft 30, wrap");
		radiosPanel.add(GuiUtils.createSimpleLabel(
				"Posteriormente modifica el ingreso, crea el cfdi de pago, lo timbra e ingresa a "),
				"gapleft 30, wrap");
		radiosPanel.add(GuiUtils.createSimpleLabel(
				"comprobantes emitidos para cancelar el cfdi de pago indicando como sustitución el nuevo creado."),
				"gapleft 30, wrap");
		radiosPanel.add(GuiUtils.createSimpleLabel(
				"No olvidar agregar como cfdi relacionado con tipo 04-Sustitución el cfdi que vamos a cancelar)"),
				"gapleft 30, wrap 10");
		radiosPanel.add(this.noRelacionadoRadio, "wrap 10");
		radiosPanel.add(this.noRealizadaRadio, "wrap 15");
		radiosPanel.add(createAcceptCancelPanel(), "span, growx 0, al c");

		// Enter moves focus down the options in order, and from the last option to the accept
		// button.
		bindEnterNavigation(this.relacionadoRadio, this.noRelacionadoRadio);
		bindEnterNavigation(this.noRelacionadoRadio, this.noRealizadaRadio);
		bindEnterNavigation(this.noRealizadaRadio, getAcceptButton());

		return radiosPanel;
	}

	/**
	 * Displays the form and returns showDialog's result, so call it before reading getMotivoClave.
	 */
	public boolean isAccepted() {
		return showDialog();
	}

	/**
	 * Tests the first two radios in order and otherwise falls back to the third name. For example,
	 * with only noRelacionadoRadio selected it returns ISSUED_WITH_ERRORS_UNRELATED's name. With
	 * nothing selected it also yields OPERATION_NOT_CARRIED_OUT, so it relies on onConfirm having
	 * required a choice.
	 */
	public String getMotivoClave() {
		return relacionadoRadio.isSelected() ? CancelReasonCatalog.ISSUED_WITH_ERRORS_RELATED.getName()
				: (noRelacionadoRadio.isSelected() ? CancelReasonCatalog.ISSUED_WITH_ERRORS_UNRELATED.getName() : CancelReasonCatalog.OPERATION_NOT_CARRIED_OUT.getName());
	}

	@Override
	public void onConfirm() {
		// Returns normally when any of the three radios is selected, and otherwise throws a
		// RuntimeException carrying the required-reason message.
		if (relacionadoRadio.isSelected() || noRelacionadoRadio.isSelected() || noRealizadaRadio.isSelected());			
		else {			
			throw new RuntimeException("El motivo es requerido");			
		}		
	}
}

/*
 * Collects a licence owner's RFC, name, address and contact data in a two-column form.
 * fillFormAndShow builds the layout, optionally preloads an existing owner and returns
 * showDialog's result. onConfirm checks the RFC format and the name and throws a RuntimeException
 * with a Spanish message on the first failure. readForm copies the trimmed field values into a new
 * PropietarioDtoSupport, so the fields must already exist from createContent.
 */
package com.belnovio.cofac.Con.dialogs2;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.global.support.PropietarioDtoSupport;
import com.belnovio.cofac.util2.RfcValidator;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class OwnerRegistrationDialog extends FormDialog {

	/**
	 * All text fields are created in createContent, and fillFormAndShow calls buildLayout before
	 * it sets any of them.
	 */
	JTextField nameField;
	JTextField rfcField;
	JTextField streetField;
	JTextField exteriorField;
	JTextField interiorField;
	JTextField neighborhoodField;
	JTextField localityField;
	JTextField referenceField;
	JTextField municipalityField;
	JTextField stateField;
	JTextField postalCodeField;
	JTextField contactField;
	JTextField phoneField;
	JTextField emailField;

	public OwnerRegistrationDialog(Window padre) {
		super(padre);
		setTitle("Registro de Propietario");
		setFormTitle("Registro de Propietario de la Licencia CoFac");
		setFormDescription("Indique la información solicitada para el registro. Los campos con * son obligatorios");
	}

	@Override
	protected JComponent createContent() {
		nameField = GuiUtils.createTextField();
		rfcField = GuiUtils.createTextField();
		streetField = GuiUtils.createTextField();
		exteriorField = GuiUtils.createTextField();
		interiorField = GuiUtils.createTextField();
		neighborhoodField = GuiUtils.createTextField();
		localityField = GuiUtils.createTextField();
		referenceField = GuiUtils.createTextField();
		municipalityField = GuiUtils.createTextField();
		stateField = GuiUtils.createTextField();
		postalCodeField = GuiUtils.createTextField();
		contactField = GuiUtils.createTextField();
		phoneField = GuiUtils.createTextField();
		emailField = GuiUtils.createTextField();

		// There are four columns: label, fixed 230-pixel field, label, fixed 230-pixel field. A
		// 5-pixel gap separates each label from its field, and a 20-pixel gap separates the two
		// pairs.
		JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[230!]20[]5[230!]"));
		panel.add(GuiUtils.createBoldLabel("RFC (*)"), "al r");
		panel.add(rfcField, "growx, wrap");
		panel.add(GuiUtils.createBoldLabel("Nombre (*)"), "al r");
		// The name spans the rest of the row instead of sharing it like the RFC field. "wrap 10"
		// leaves a 10-pixel gap before the address section.
		panel.add(nameField, "span, growx, wrap 10");

		panel.add(DefaultComponentFactory.getInstance().createSeparator("Domicilio"), "span, growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Calle"), "al r");
		panel.add(streetField, "span, growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("No. Ext"), "al r");
		panel.add(exteriorField, "growx");
		panel.add(GuiUtils.createSimpleLabel("No. Int"), "al r");
		panel.add(interiorField, "growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Colonia"), "al r");
		panel.add(neighborhoodField, "growx");
		panel.add(GuiUtils.createSimpleLabel("Localidad"), "al r");
		panel.add(localityField, "growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Municipio"), "al r");
		panel.add(municipalityField, "growx");
		panel.add(GuiUtils.createSimpleLabel("Estado"), "al r");
		panel.add(stateField, "growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("C.P."), "al r");
		panel.add(postalCodeField, "growx, wrap 10");

		panel.add(DefaultComponentFactory.getInstance().createSeparator("Datos de Contacto"), "span, growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Contacto"), "al r");
		panel.add(contactField, "growx");
		panel.add(GuiUtils.createSimpleLabel("Teléfono"), "al r");
		panel.add(phoneField, "growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Correo"), "al r");
		panel.add(emailField, "growx, wrap 15");

		// "growx 0" keeps the button panel from stretching across the spanned row, so "al c" can
		// centre it.
		panel.add(createAcceptCancelPanel(), "growx 0, span, al c");
		return panel;
	}

	/**
	 * A null owner leaves every field empty, as for a new registration. Otherwise each field gets
	 * the matching owner value, and the method returns whatever showDialog returns.
	 */
	public boolean fillFormAndShow(PropietarioDtoSupport owner) {
		buildLayout();
		if (owner != null) {
			nameField.setText(owner.getNombre());
			rfcField.setText(owner.getRfc());
			streetField.setText(owner.getCalle());
			exteriorField.setText(owner.getExterior());
			interiorField.setText(owner.getInterior());
			neighborhoodField.setText(owner.getColonia());
			localityField.setText(owner.getLocalidad());
			referenceField.setText(owner.getReferencia());
			municipalityField.setText(owner.getMunicipio());
			stateField.setText(owner.getEstado());
			postalCodeField.setText(owner.getCodigoPostal());
			contactField.setText(owner.getContacto());
			phoneField.setText(owner.getTelefono());
			emailField.setText(owner.getCorreo());
		}
		// The RFC field gets the initial focus because it is the first field of the first row and
		// is required.
		rfcField.requestFocus();
		return showDialog();
	}

	/**
	 * Required values use trimToNull and optional ones use trimToEmpty. For example, an RFC of "
	 * " becomes null, a street of "  " becomes "", and " 12 " becomes "12".
	 */
	public PropietarioDtoSupport readForm() {
		PropietarioDtoSupport owner = new PropietarioDtoSupport();
		owner.setRfc(StringUtils.trimToNull(rfcField.getText()));
		owner.setNombre(StringUtils.trimToNull(nameField.getText()));
		owner.setCalle(StringUtils.trimToEmpty(streetField.getText()));
		owner.setExterior(StringUtils.trimToEmpty(exteriorField.getText()));
		owner.setInterior(StringUtils.trimToEmpty(interiorField.getText()));
		owner.setColonia(StringUtils.trimToEmpty(neighborhoodField.getText()));
		owner.setLocalidad(StringUtils.trimToEmpty(localityField.getText()));
		owner.setReferencia(StringUtils.trimToEmpty(referenceField.getText()));
		owner.setMunicipio(StringUtils.trimToEmpty(municipalityField.getText()));
		owner.setEstado(StringUtils.trimToEmpty(stateField.getText()));
		owner.setCodigoPostal(StringUtils.trimToEmpty(postalCodeField.getText()));
		owner.setContacto(StringUtils.trimToEmpty(contactField.getText()));
		owner.setTelefono(StringUtils.trimToEmpty(phoneField.getText()));
		owner.setCorreo(StringUtils.trimToEmpty(emailField.getText()));
		return owner;
	}

	/**
	 * The checks run in order: RFC format first, then name. The first failure throws, so any later
	 * checks are skipped.
	 */
	@Override
	protected void onConfirm() {
		String rfc = rfcField.getText().trim();
		if (rfc == null) {
			throw new RuntimeException("El rfc es requerido");
		}
		// Format checking is left to RfcValidator, and the value has already been trimmed, so "
		// ABC " is checked as "ABC".
		if (!RfcValidator.isValid(rfc)) {
			throw new RuntimeException("El RFC tiene formato inválido");
		}
		// isBlank treats null, empty and whitespace-only text the same, so a name made only of
		// spaces is refused.
		if (StringUtils.isBlank(nameField.getText())) {
			throw new RuntimeException("El nombre es requerido");
		}
	}
}

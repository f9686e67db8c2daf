/*
 * Modal editor for a general tax record. loadTax copies an existing ImpuestoDto into the form,
 * keeps a reference to it and shows the dialog. While the user edits, updatePreview proposes a
 * unique name from the type, abbreviation and rate. validateFields checks each field in order and
 * stops at the first failure with a RuntimeException carrying its message; only when every check
 * passes does it write the values back into the same ImpuestoDto, mark it local and hand it to the
 * CrudFacade to save. Because validateFields writes into the loaded tax, loadTax must run before
 * validation.
 */
package com.belnovio.cofac.config.dialogs;

import com.belnovio.cofac.AppHelpers;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.main.base.BaseDialog;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.swing.action.SoloMayusculasKeyListener;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class TaxDialog extends BaseDialog {

    /**
     * Receives the edited tax once it has passed validation.
     */
    CrudFacade callback;
    JComboBox typeCombo;
    JTextField abbreviationField;
    JTextField descriptionField;
    BigDecimalTextField rateField;
    JTextField uniqueNameField;
    JTextField positionField;
    JCheckBox physicalPersonCheckBox;
    JCheckBox moralPersonCheckBox;
    JCheckBox defaultCheckBox;
    /**
     * Set by loadTax and updated in place by validateFields, so the object passed to loadTax
     * carries the edits.
     */
    ImpuestoDto tax;

    public TaxDialog(Window parent, CrudFacade callback) {
        super(parent);
        this.callback = callback;

        setTitle("Impuesto");
        setNoteText("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent buildContent() {
        typeCombo = GuiUtils.createComboBox(Arrays.asList("Traslado", "Retension"));
        abbreviationField = GuiUtils.createTextField();
        descriptionField = GuiUtils.createTextField();
        rateField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        uniqueNameField = GuiUtils.createTextField();
        positionField = GuiUtils.createTextField();
        physicalPersonCheckBox = GuiUtils.createCheckBox("Aplica en Personas Físicas");
        moralPersonCheckBox = GuiUtils.createCheckBox("Aplica en Personas Morales");
        defaultCheckBox = GuiUtils.createCheckBox("Es predeterminado en las partidas");

        final JPanel panel = new JPanel(new MigLayout("insets 10", "[][100!][100!][200!]"));
        panel.add(GuiUtils.createBoldLabel("Tipo (*)"), "r");
        panel.add(typeCombo, "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Siglas (*)"), "r");
        panel.add(abbreviationField, "span 2, growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Descripción (*)"), "r");
        panel.add(descriptionField, "span, growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Tasa Porcentual (*)"), "r");
        panel.add(rateField, "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Nombre Único (*)"), "r");
        panel.add(uniqueNameField, "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Posición (*)"), "r");
        panel.add(positionField, "growx, wrap");
        panel.add(physicalPersonCheckBox, "skip 1, wrap");
        panel.add(moralPersonCheckBox, "skip 1, wrap");
        panel.add(defaultCheckBox, "skip 1, wrap");
        panel.add(buildButtonPanel(), "span, align center");

        associate(typeCombo, abbreviationField);
        associate(abbreviationField, descriptionField);
        associate(descriptionField, rateField);
        associate(rateField, uniqueNameField);
        associate(uniqueNameField, positionField);
        associate(positionField, physicalPersonCheckBox);
        associate(physicalPersonCheckBox, moralPersonCheckBox);
        associate(moralPersonCheckBox, defaultCheckBox);
        associate(defaultCheckBox, getStatusLabel());

        // A single upper-casing listener instance is shared by the abbreviation field, the type
        // combo and the description field.
        final SoloMayusculasKeyListener toUpperCase = new SoloMayusculasKeyListener();
        abbreviationField.addKeyListener(toUpperCase);
        typeCombo.addKeyListener(toUpperCase);
        descriptionField.addKeyListener(toUpperCase);
        positionField.addKeyListener(new SoloNumerosKeyListener());

        // The unique-name suggestion is refreshed on type changes here and on user edits of the
        // rate below; a KeyReleaseHandler bound to this dialog is also attached to the
        // abbreviation field.
        typeCombo.addActionListener(e -> updatePreview());

        abbreviationField.addKeyListener(new KeyReleaseHandler(this));
        rateField.addUserInputListener((value) -> {
            updatePreview();
        });

        return panel;
    }

    // Suggests a unique name from the type, abbreviation and rate
    final void updatePreview() {
        final String type = StringUtils.trimToNull((String) typeCombo.getSelectedItem());
        final String abbr = abbreviationField.getText().trim();
        final BigDecimal rate = NumericUtils.safeBg((BigDecimal) rateField.getValue());

        // Suggests a name only when a type is chosen, the abbreviation is non-blank and the rate
        // is above zero; otherwise the field keeps its text, so a zero rate never replaces a name
        // typed by hand. When all three conditions hold, any hand-typed name is overwritten.
        if (type != null && abbr.length() > 0 && NumericUtils.gtZero(rate)) {
            uniqueNameField.setText(AppHelpers.buildUniqueName(type, abbr, rate));
        }
    }

    public boolean loadTax(ImpuestoDto tax) {
        // resetFields runs before the fields are filled, so it cannot overwrite the loaded values.
        resetFields();

        this.tax = tax;
        typeCombo.setSelectedItem(tax.getTipo());
        abbreviationField.setText(tax.getSiglas());
        descriptionField.setText(tax.getDescripcion());
        // Position is shown as plain digits so that Integer.parseInt can read it back during
        // validation.
        positionField.setText(Integer.toString(tax.getPosicion()));
        rateField.setValue(tax.getPorcentaje());
        uniqueNameField.setText(tax.getNombreUnico());
        physicalPersonCheckBox.setSelected(tax.isAplicaFisica());
        moralPersonCheckBox.setSelected(tax.isAplicaMoral());
        defaultCheckBox.setSelected(tax.isPredeterminadoEnPartidas());

        return showDialog();
    }

    @Override
    protected void validateFields() {
        final String type = StringUtils.trimToNull((String) typeCombo.getSelectedItem());
        if (null == type) {
            throw new RuntimeException("El tipo es inválido");
        }

        final String abbreviation = StringUtils.trimToEmpty(abbreviationField.getText());
        if (abbreviation.length() == 0) {
            throw new RuntimeException("Las siglas son requeridas");
        }

        // Only letters, the period and the space are allowed, so an abbreviation such as "I.S.H"
        // passes while "ISH2" or "ISH-1" fails on the digit or the hyphen.
        for (final char c : abbreviation.toCharArray()) {
            if (!Character.isLetter(c) && c != '.' && c != ' ') {
                throw new RuntimeException("Las siglas solo deben contener caracteres alfabéticos, el espacio y el punto");
            }
        }

        if (!CofacUtils.validateTaxName(abbreviation, type)) {
            throw new RuntimeException("No se permite agregar ISR, IVa o IEPS como impuesto local");
        }

        final String description = StringUtils.trimToNull(descriptionField.getText());
        if (description == null) {
            throw new RuntimeException("La descripción es inválida");
        }

        // Zero is accepted here, even though updatePreview makes no suggestion for a zero rate.
        final BigDecimal rate = NumericUtils.safeBg((BigDecimal) rateField.getValue());
        if (NumericUtils.ltZero(rate)) {
            throw new RuntimeException("El porcentaje es inválido");
        }

        final String uniqueName = StringUtils.trimToNull(uniqueNameField.getText());
        if (uniqueName == null) {
            throw new RuntimeException("El nombre único es requerido");
        }

        // Blank or non-numeric text makes parseInt throw NumberFormatException, which is itself a
        // RuntimeException, so it ends validation like the explicit checks but with its own
        // message.
        final int position = Integer.parseInt(positionField.getText());
        if (position <= 0) {
            throw new RuntimeException("La posición debe ser mayor que 0");
        }

        // At least one person type must be ticked; both may be.
        if (!physicalPersonCheckBox.isSelected() && !moralPersonCheckBox.isSelected()) {
            throw new RuntimeException("El impuesto debe aplicar a personas físicas, morales o ambas");
        }

        // The loaded tax is written only after every check has passed, so a rejected form leaves
        // it unchanged.
        tax.setSiglas(abbreviation);
        tax.setTipo(type);
        tax.setDescripcion(description);
        tax.setNombreUnico(uniqueName);
        tax.setPosicion(position);
        tax.setPorcentaje(rate);
        tax.setAplicaFisica(physicalPersonCheckBox.isSelected());
        tax.setAplicaMoral(moralPersonCheckBox.isSelected());
        // Taxes edited here are stored as local and independent of any other tax.
        tax.setLocal(true);
        tax.setDependeDe(null);
        tax.setPredeterminadoEnPartidas(defaultCheckBox.isSelected());

        // Saving inside validation means the facade is reached only with a fully checked tax; any
        // exception it throws leaves validateFields just as a failed check does.
        callback.saveImpuesto(tax);
    }
}

/*
 * Edit form for an existing ImpuestoDto. loadTax copies the tax into the fields and keeps both the
 * DTO and its original unique name. onConfirm validates the fields, writes them back onto that
 * same DTO and passes it with the original name to setImpuestoConfig. Type and siglas are
 * read-only, and the unique name is recomputed from type, siglas and rate as the rate is edited.
 * For taxes that are not local, description, rate and unique name are also locked.
 */
package com.belnovio.cofac.Con.config.forms;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.swing.action.SoloMayusculasKeyListener;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class TaxFormDialog extends FormDialog {
    RecordService callback;
    JTextField typeField;
    JTextField siglasField;
    JTextField descriptionField;
    BigDecimalTextField rateField;
    JTextField uniqueNameField;
    JTextField positionField;
    JCheckBox physicalPersonCheck;
    JCheckBox moralPersonCheck;
    JCheckBox defaultInEntriesCheck;
    /**
     * Unique name as loaded, kept apart from the field so the callback still receives it after the
     * user changes the field.
     */
    String uniqueName;
    ImpuestoDto currentTax;

    public TaxFormDialog(final Window parent, final RecordService callback) {
        super(parent);
        this.callback = callback;
        this.setTitle("Impuesto");
        this.setFormDescription("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        this.typeField = GuiUtils.createTextField();
        this.siglasField = GuiUtils.createTextField();
        this.descriptionField = GuiUtils.createTextField();
        this.rateField =
                GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.uniqueNameField = GuiUtils.createTextField();
        this.positionField = GuiUtils.createTextField();
        this.physicalPersonCheck = GuiUtils.createCheckBox("Aplica en Personas Físicas");
        this.moralPersonCheck = GuiUtils.createCheckBox("Aplica en Personas Morales");
        this.defaultInEntriesCheck =
                GuiUtils.createCheckBox("Es predeterminado en las partidas");

        JPanel panel = new JPanel(new MigLayout("insets 10", "[][100!][100!][200!]"));
        panel.add(GuiUtils.createBoldLabel("Tipo (*)"), "r");
        panel.add(GuiUtils.setReadOnly(typeField), "growx, wrap");

        panel.add(GuiUtils.createBoldLabel("Siglas (*)"), "r");
        panel.add(GuiUtils.setReadOnly(siglasField), "span 2, growx, wrap");

        panel.add(GuiUtils.createBoldLabel("Descripción (*)"), "r");
        panel.add(this.descriptionField, "span, growx, wrap");

        panel.add(GuiUtils.createBoldLabel("Tasa Porcentual(*)"), "r");
        panel.add(this.rateField, "growx, wrap");

        panel.add(GuiUtils.createBoldLabel("Nombre Único (*)"), "r");
        panel.add(this.uniqueNameField, "growx, wrap");

        panel.add(GuiUtils.createBoldLabel("Posición (*)"), "r");
        panel.add(this.positionField, "growx, wrap");
        panel.add(this.physicalPersonCheck, "skip 1, wrap");
        panel.add(this.moralPersonCheck, "skip 1, wrap");
        panel.add(this.defaultInEntriesCheck, "skip 1, wrap");
        panel.add(createAcceptCancelPanel(), "span, align center");

        bindEnterNavigation(this.typeField, this.siglasField);
        bindEnterNavigation(this.siglasField, this.descriptionField);
        bindEnterNavigation(this.descriptionField, this.rateField);
        bindEnterNavigation(this.rateField, this.uniqueNameField);
        bindEnterNavigation(this.uniqueNameField, this.positionField);
        bindEnterNavigation(this.positionField, this.physicalPersonCheck);
        bindEnterNavigation(this.physicalPersonCheck, this.moralPersonCheck);
        bindEnterNavigation(this.moralPersonCheck, this.defaultInEntriesCheck);
        bindEnterNavigation(this.defaultInEntriesCheck, this.getAcceptButton());

        this.descriptionField.addKeyListener(new SoloMayusculasKeyListener());
        this.positionField.addKeyListener(new SoloNumerosKeyListener());
        this.rateField.addUserInputListener((tf) -> updateUniqueName());
        return panel;
    }

    /**
     * Regenerates the name with taxDisplayName only when type and siglas are non-empty and the
     * rate passes gtZero. Otherwise the field keeps its text, so a zero rate leaves a hand-typed
     * name untouched.
     */
    private void updateUniqueName() {
        String tp = this.typeField.getText();
        String siglas = this.siglasField.getText();
        BigDecimal pct = NumericUtils.safeBg(this.rateField.getValue());
        if (tp.length() > 0 && siglas.length() > 0 && NumericUtils.gtZero(pct)) {
            this.uniqueNameField.setText(CfdiReportUtils.taxDisplayName(tp, siglas, pct));
        }
    }

    /**
     * impuesto must not be null, because its getters are called without a check.
     */
    public boolean loadTax(final ImpuestoDto impuesto) {
        buildLayout();
        this.uniqueName = impuesto.getNombreUnico();
        this.currentTax = impuesto;
        this.typeField.setText(impuesto.getTipo());
        this.siglasField.setText(impuesto.getSiglas());
        this.descriptionField.setText(impuesto.getDescripcion());
        this.rateField.setValue(impuesto.getPorcentaje());
        this.uniqueNameField.setText(impuesto.getNombreUnico());
        this.positionField.setText(Integer.toString(impuesto.getPosicion()));
        this.physicalPersonCheck.setSelected(impuesto.isAplicaFisica());
        this.moralPersonCheck.setSelected(impuesto.isAplicaMoral());
        this.defaultInEntriesCheck.setSelected(impuesto.isPredeterminadoEnPartidas());
        // For non-local taxes only position, the two applicability boxes and the default flag
        // remain editable.
        if (!impuesto.isLocal()) {
            this.descriptionField.setEditable(false);
            this.rateField.setEditable(false);
            this.uniqueNameField.setEditable(false);
        }
        return this.showDialog();
    }

    @Override
    protected void onConfirm() {
        String str = StringUtils.trimToNull(this.descriptionField.getText());
        if (str == null) {
            throw new RuntimeException("La descripción es inválida");
        }
        BigDecimal bg = NumericUtils.safeBg(this.rateField.getValue());
        if (NumericUtils.ltZero(bg)) {
            throw new RuntimeException("El porcentaje es inválido");
        }
        String nameStr = StringUtils.trimToNull(this.uniqueNameField.getText());
        if (nameStr == null) {
            throw new RuntimeException("El nombre único es requerido");
        }
        // Parsed without trimming, so an empty field or surrounding spaces throw
        // NumberFormatException instead of the message below.
        int i = Integer.parseInt(this.positionField.getText());
        if (i <= 0) {
            throw new RuntimeException("La posición debe ser mayor que 0");
        }
        // At least one of the two person types must be ticked.
        if (!(this.physicalPersonCheck.isSelected() || this.moralPersonCheck.isSelected())) {
            throw new RuntimeException("El impuesto debe aplicar a personas físicas, morales o ambas");
        }

        // Edits the DTO given to loadTax in place, so the caller's object carries the changes.
        // dependeDe is always cleared.
        this.currentTax.setDescripcion(str);
        this.currentTax.setNombreUnico(nameStr);
        this.currentTax.setPosicion(i);
        this.currentTax.setPorcentaje(bg);
        this.currentTax.setAplicaFisica(this.physicalPersonCheck.isSelected());
        this.currentTax.setAplicaMoral(this.moralPersonCheck.isSelected());
        this.currentTax.setDependeDe(null);
        this.currentTax.setPredeterminadoEnPartidas(this.defaultInEntriesCheck.isSelected());
        this.callback.setImpuestoConfig(this.uniqueName, this.currentTax);
    }
}

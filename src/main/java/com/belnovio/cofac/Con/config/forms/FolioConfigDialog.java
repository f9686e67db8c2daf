/*
 * Swing form for a FolioConfig, the pattern of a folio: an optional fixed alphabetic prefix, a
 * four- or two-digit year, the month, and a counter zero-padded to a chosen width. createContent
 * builds the fields and attaches listeners that call back into syncYearCheckBoxes and
 * updateExample, so the example label follows each edit. loadConfig copies a config into the
 * fields and shows the dialog, and getConfig reads the fields back into a new FolioConfig.
 * updateExample and onConfirm both run validateInput, which throws RuntimeException on bad input.
 */
package com.belnovio.cofac.Con.config.forms;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.ventas.support.FolioConfig;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXTitledSeparator;

public class FolioConfigDialog extends FormDialog {
    JTextField fixedTextField;
    JCheckBox fourDigitYearCheck;
    JCheckBox twoDigitYearCheck;
    JCheckBox monthCheck;
    JTextField positionsField;
    JLabel exampleLabel;

    public FolioConfigDialog(final Window parent) {
        super(parent);
        this.setTitle("Configurar Folio");
        this.setFormTitle("displayName");
        this.setFormDescription("Indique la configuración");
    }

    @Override
    protected JComponent createContent() {
        this.fixedTextField = GuiUtils.createTextField();
        this.fourDigitYearCheck = GuiUtils.createCheckBox(
                "Agregar año a 4 dígitos");
        this.twoDigitYearCheck = GuiUtils.createCheckBox(
                "Agregar año a 2 dígitos");
        this.monthCheck = GuiUtils.createCheckBox(
                "Agregar mes a 2 dígitos");
        this.positionsField = GuiUtils.createTextField();
        this.exampleLabel = GuiUtils.createSimpleLabel("_folio_");

        JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[80!]"));

        panel.add(new JXTitledSeparator("Valor Alfabético Fijo al Inicio"), "span, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Cadena Alfabética Fija"), "r");
        panel.add(this.fixedTextField, "growx, wrap");

        panel.add(new JXTitledSeparator("Incluir el Año"), "span, growx, wrap");
        panel.add(this.fourDigitYearCheck, "growx, wrap");
        panel.add(this.twoDigitYearCheck, "growx, wrap");
        panel.add(new JXTitledSeparator("Incluir el Mes"), "span, growx, wrap");

        panel.add(this.monthCheck, "growx, wrap");
        panel.add(new JXTitledSeparator("Número de Caracteres para el Folio"), "span, growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("No. de Posiciones"), "r");
        panel.add(this.positionsField, "growx, wrap 10");
        panel.add(new JXTitledSeparator("Ejemplo"), "span, growx, wrap");

        panel.add(this.exampleLabel, "span, al l, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, al c");

        // Both year boxes share one FolioConfigActionListener, which re-syncs their enabled states
        // before refreshing the example. The positions field uses FolioPositionKeyListener, which
        // calls updateExample on each key release.
        this.fixedTextField.addKeyListener(new RefreshKeyListener(this));
        FolioConfigActionListener actionListener2 = new FolioConfigActionListener(this);
        this.fourDigitYearCheck.addActionListener(actionListener2);
        this.twoDigitYearCheck.addActionListener(actionListener2);
        RefreshActionListener actionListener = new RefreshActionListener(this);
        this.monthCheck.addActionListener(actionListener);
        this.positionsField.addKeyListener(new FolioPositionKeyListener(this));
        return panel;
    }

    /**
     * Keeps the two year options mutually exclusive. Ticking the four-digit box disables the
     * two-digit box, and ticking the two-digit box disables the four-digit one. With neither
     * ticked, both stay enabled.
     */
    final void syncYearCheckBoxes() {
        this.fourDigitYearCheck.setEnabled(!this.twoDigitYearCheck.isSelected());
        this.twoDigitYearCheck.setEnabled(!this.fourDigitYearCheck.isSelected());
    }

    /**
     * When cfg is null, the fields keep what they already hold. The year boxes are synced and the
     * example is rendered before the dialog is shown. If the loaded values fail validateInput, for
     * example a stored 0 positions, updateExample throws and the dialog is never shown.
     */
    public boolean loadConfig(final FolioConfig cfg) {
        buildLayout();
        if (cfg != null) {
            this.fixedTextField.setText(cfg.getFijo());
            this.fourDigitYearCheck.setSelected(cfg.isAnioCuatro());
            this.twoDigitYearCheck.setSelected(cfg.isAnioDos());
            this.monthCheck.setSelected(cfg.isMes());
            this.positionsField.setText(Integer.toString(cfg.getPosiciones()));
        }
        syncYearCheckBoxes();
        updateExample();
        this.fixedTextField.requestFocus();
        return showDialog();
    }

    /**
     * All separator flags are set to false, because the form has no controls for them. Positions
     * is parsed with Integer.parseInt, so an empty field throws NumberFormatException; call this
     * only after onConfirm has passed.
     */
    public FolioConfig getConfig() {
        FolioConfig config = new FolioConfig();
        config.setFijo(this.fixedTextField.getText().trim());
        config.setFijoSep(false);
        config.setAnioCuatro(this.fourDigitYearCheck.isSelected());
        config.setAnioDos(this.twoDigitYearCheck.isSelected());
        config.setAnioSep(false);
        config.setMes(this.monthCheck.isSelected());
        config.setMesSep(false);
        config.setPosiciones(Integer.parseInt(this.positionsField.getText().trim()));
        return config;
    }

    /**
     * Renders a sample folio with counter 1 from today's date: fixed text, then year, then month,
     * then the counter left-padded with zeros. Example: "AB" with two-digit year and month ticked
     * and 4 positions gives AB, the year's last two digits, the month, then 0001. Validation runs
     * first, so invalid input throws before the label changes.
     */
    final void updateExample() {
        this.validateInput();
        Calendar cal = DateUtils.getCalendar();
        cal.setTime(new Date());
        String year = Integer.toString(cal.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, hence the +1.
        String month = FormatUtils.TwoDigitsFormat.format(cal.get(Calendar.MONTH) + 1);
        String fixed = StringUtils.trimToEmpty(this.fixedTextField.getText());
        // An empty positions field gives width 0. leftPad then leaves "1" unpadded, so the preview
        // still renders while the user is typing.
        int posiciones = this.positionsField.getText().trim().length() == 0 ? 0
                : Integer.parseInt(this.positionsField.getText().trim());
        String tempFolio = Integer.toString(1);

        StringBuilder result = new StringBuilder();
        result.append(fixed);
        if (this.fourDigitYearCheck.isSelected()) {
            result.append(year);
        }
        if (this.twoDigitYearCheck.isSelected()) {
            // A substring from index 2 keeps the last two digits of a four-digit year.
            result.append(StringUtils.substring(year, 2));
        }
        if (this.monthCheck.isSelected()) {
            result.append(month);
        }
        result.append(StringUtils.leftPad(tempFolio, posiciones, '0'));

        this.exampleLabel.setText(result.toString());
    }

    /**
     * validateInput validates the user's input.
     *
     * <p>
     * Ensures the fixed string has only alphabetic characters and doesn't
     * contain an 'R', which is reserved for remisiones, and ensures the number
     * of positions is numeric and between 1 and 10.
     * <p>
     */
    private void validateInput() {
        // Character.isAlphabetic accepts letters of any script, accented ones included. It rejects
        // digits, punctuation and inner spaces; outer whitespace is trimmed first.
        String tempStr = StringUtils.trimToEmpty(this.fixedTextField.getText());
        if (tempStr.length() > 0) {
            for (char ch : tempStr.toCharArray()) {
                if (!Character.isAlphabetic(ch)) {
                    throw new RuntimeException("El valor fijo solo permite caracteres alfabéticos");
                }
                if (ch == 'R' || ch == 'r') {
                    throw new RuntimeException("El valor fijo no permite el caracter 'R' (esta destinado para las Remisiones)");
                }
            }
        }

        tempStr = StringUtils.trimToEmpty(this.positionsField.getText());
        // An empty positions value passes here so the preview can refresh mid-edit; onConfirm
        // enforces its presence separately.
        if (tempStr.length() > 0) {
            for (char ch : tempStr.toCharArray()) {
                if (!FormUtils.isNumericKey(ch)) {
                    throw new RuntimeException("El valor posiciones solo permite caracteres numéricos");
                }
            }
            int temp = Integer.parseInt(tempStr);
            if (temp <= 0 || temp > 10) {
                throw new RuntimeException("El valor posiciones debe ser entre 1 y 10");
            }
        }

    }

    @Override
    public void onConfirm() {
        this.validateInput();
        String tempStr = StringUtils.trimToEmpty(this.positionsField.getText());
        if (tempStr.length() == 0) {
            throw new RuntimeException("El valor posiciones es requerido");
        }
    }
}

package com.belnovio.cofac.config.dialogs;

import com.belnovio.cofac.main.base.BaseDialog;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;
import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.text.MaskFormatter;

import org.apache.commons.lang3.StringUtils;

/**
 * A modal dialog to select masks.
 */
public class MaskFormatDialog extends BaseDialog {

    JTextField maskField;
    String prefix;
    int accountCount;

    public MaskFormatDialog(Window parent) {
        super(parent);

        setTitle("Formato o Máscara");
        setHeaderText("Formato o Máscara");
        setNoteText("Solo ceros y guiones medios permitidos");
    }

    @Override
    protected JComponent buildContent() {
        maskField = GuiUtils.createTextField();
        maskField.setHorizontalAlignment(JTextField.CENTER);

        final FormLayout layout = new FormLayout("150dlu", "p, 10dlu, p");
        final PanelBuilder builder = new PanelBuilder(layout);
        final CellConstraints cc = new CellConstraints();
        builder.setDefaultDialogBorder();

        builder.add(maskField, cc.xy(1, 1));
        builder.add(buildButtonPanel(), cc.xy(1, 3, CellConstraints.CENTER, CellConstraints.CENTER));
        maskField.addKeyListener(new NumericKeyFilter(this));

        return builder.getPanel();
    }

    /**
     * Shows the dialog to manage a format.
     * @param format The suggested format; when accounts exist, the new format must start with it.
     * @param accountCount The number of accounts in the chart.
     */
    public boolean showFormat(String format, int accountCount) {
        // Stored before resetFields and read later by validateFields to enforce the prefix.
        this.prefix = format;
        this.accountCount = accountCount;

        resetFields();

        maskField.setText(format);
        // Selecting the suggested text lets the first keystroke replace it.
        maskField.selectAll();
        maskField.requestFocus();

        return showDialog();
    }

    /**
     * The format or mask entered by the user.
     * @return The trimmed text entered by the user, or <code>null</code> if it is blank.
     */
    public String getFormat() {
        return StringUtils.trimToNull(maskField.getText());
    }

    @Override
    protected void validateFields() {
        final String format = getFormat();
        if (format == null) {
            throw new RuntimeException("El formato o máscara es inválido");
        }

        // With no accounts, any valid mask is accepted. A null prefix trims to empty, and every
        // format starts with the empty string.
        if (this.accountCount > 0) {
            final String prefijo = StringUtils.trimToEmpty(this.prefix);
            if (!format.startsWith(prefijo)) {
                throw new RuntimeException("Ya existen cuentas en el catálogo, por lo que forzosamente el formato debe iniciar con: " + prefijo);
            }
        }

        // Zeros stand for digit positions in the mask
        final String mask = StringUtils.replaceChars(format, '0', '#');
        try {
            // Built only to check the mask syntax; the instance is then discarded.
            new MaskFormatter(mask);
        } catch (ParseException ex) {
            throw new RuntimeException("El formato o máscara no es válido");
        }
    }
}

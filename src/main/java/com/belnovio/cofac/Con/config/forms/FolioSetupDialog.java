/*
 * Edits the three invoice series settings: cash sales to clients, credit sales to clients, and
 * cash sales to the public. load copies an optional SerieConfig into the fields and shows the
 * dialog. The getters then return the trimmed text, which the caller writes back. Enter moves
 * through the fields from client cash to client credit to public and then to the accept button.
 */
package com.belnovio.cofac.Con.config.forms;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.ventas.support.SerieConfig;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class FolioSetupDialog extends FormDialog {
    JTextField contadoCfdiField;
    JTextField publicoField;
    JTextField creditoField;

    public FolioSetupDialog(Window owner) {
        super(owner);
        setTitle("Configurar Folio");
        setFormTitle("displayName");
        setFormDescription("Indique la configuración");
    }
    
    @Override
    protected JComponent createContent() {
        contadoCfdiField  = GuiUtils.createTextField();
        publicoField = GuiUtils.createTextField();
        creditoField = GuiUtils.createTextField();
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[70!]3[70!]"));
        // The first row holds only column headers, skipping the label column. The client row fills
        // both the cash and credit columns, while the public row fills only the cash column.
        panel.add(GuiUtils.createSimpleLabel("Contado"), "skip 1, al c");
        panel.add(GuiUtils.createSimpleLabel("Crédito"), "al c, wrap");
        panel.add(GuiUtils.createSimpleLabel("Serie para CFDI's a Clientes"), "r");
        panel.add(contadoCfdiField, "growx");
        panel.add(creditoField, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Serie para CFDI's al Público"), "r");
        panel.add(publicoField, "growx, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, al c");
        bindEnterNavigation(contadoCfdiField, creditoField);
        bindEnterNavigation(creditoField, publicoField);
        bindEnterNavigation(publicoField, getAcceptButton());
        return panel;
    }
    
    /**
     * Trimming means a field holding only spaces yields an empty string.
     */
    public String getSerieClientes() {
        return contadoCfdiField.getText().trim();
    }
    
    public String getSeriePublico() {
        return publicoField.getText().trim();
    }
    
    public String getSerieCredito() {
        return creditoField.getText().trim();
    }
    
    public boolean load(SerieConfig config) {
        buildLayout();
        // With a null config the fields keep whatever text they already hold.
        if (config!=null) {
            contadoCfdiField.setText(config.getSerieClientesContado());
            publicoField.setText(config.getSeriePublicoContado());
            creditoField.setText(config.getSerieClientesCredito());
        }
        return showDialog();
    }
}

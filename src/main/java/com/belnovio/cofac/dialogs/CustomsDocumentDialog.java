/*
 * Form for capturing one customs document. editDocument builds the layout, preloads an existing
 * document or an empty selection, and shows the dialog, returning showDialog's result. The
 * selected document type decides which inputs are usable: updateFieldsEditable wipes all three
 * text inputs, then unlocks either the pedimento number plus importer RFC (imports of the
 * Pedimento type) or the identifier (every other case). onConfirm turns the same split into
 * validation rules. Callers read the result through getters that return null for blank input.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.catalog.CustomsDocumentTypes;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte30.CartaPorte30DocumentoAduaneroExtra;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class CustomsDocumentDialog extends FormDialog {

    /**
     * Fixed at construction. When true, the Pedimento type unlocks the pedimento and importer RFC
     * inputs; when false, onConfirm rejects that type.
     */
    boolean isImport;
    AutoCompletePanel<NamedDescription> documentTypeSelector;
    JFormattedTextField pedimentoField;
    JTextField rfcImportadorField;
    JTextField identifierField;

    public CustomsDocumentDialog(Window parent, boolean isImport) {
        super(parent);
        this.isImport = isImport;
        setTitle("Documentación Aduanera");
        setFormTitle("Registrar Documentación Aduanera");
        setFormDescription("Los campos con asterisco (*) son requeridos");
    }

    @Override
    protected JComponent createContent() {
        MaskFormatter pedMask;
        try {
            // Digit slots separated by literal double spaces, with '_' shown in unfilled slots.
            // The pattern is constant, so the ParseException branch only fires for a malformed
            // pattern and is rethrown unchecked.
            pedMask = new MaskFormatter("##  ##  ####  #######");
            pedMask.setPlaceholderCharacter('_');
        } catch (ParseException ex) {
            throw new RuntimeException(ex);
        }
        documentTypeSelector = new AutoCompletePanel<>(NamedDescription.class
            , CustomsDocumentTypes.listTwo.getEntries()
            , new PojoColumn[]{
            new DefaultPojoColumn("name", "Clave").setSize("50"),
            new DefaultPojoColumn("description", "Descripción").setSize("500")
        }
            , (NamedDescription doc) -> doc.getName() + " - " + doc.getDescription());
        pedimentoField = new JFormattedTextField(pedMask);
        // With COMMIT, leaving the field commits the text to the value only if it fits the mask.
        // An incomplete number leaves the previous value in place, and that value is what
        // getPedimento reads.
        pedimentoField.setFocusLostBehavior(JFormattedTextField.COMMIT);
        identifierField = GuiUtils.createTextField();
        rfcImportadorField = GuiUtils.createTextField();
        JPanel mainPanel = new JPanel(new MigLayout("insets 10", "[]5[500!]"));
        mainPanel.add(GuiUtils.createBoldLabel("Tipo de Documentto (*)"), "right");
        mainPanel.add(documentTypeSelector, "growx, wrap");
        mainPanel.add(GuiUtils.createSimpleLabel("Número de Pedimento"), "al r");
        mainPanel.add(pedimentoField, "w 200!, wrap");
        mainPanel.add(GuiUtils.createSimpleLabel("RFC del Importador"), "al r");
        mainPanel.add(rfcImportadorField, "w 200!, wrap");
        mainPanel.add(GuiUtils.createSimpleLabel("Identificador o Folio"), "al r");
        mainPanel.add(identifierField, "growx, wrap 15");
        mainPanel.add(createAcceptCancelPanel(), "span, growx 0, al c");
        this.bindEnterNavigation(documentTypeSelector.getSearchField(), pedimentoField);
        this.bindEnterNavigation(pedimentoField, rfcImportadorField);
        this.bindEnterNavigation(rfcImportadorField, identifierField);
        this.bindEnterNavigation(identifierField, getAcceptButton());
        return mainPanel;
    }

    /**
     * Clearing happens on every call, so any type change discards what was typed, and with no type
     * selected all three inputs stay read-only. Example: an export dialog with type Pedimento
     * unlocks only the identifier, and onConfirm then rejects that type anyway.
     */
    private void updateFieldsEditable() {
        String documentType = this.getDocumentTypeName();
        pedimentoField.setText(null);
        pedimentoField.setEditable(false);
        rfcImportadorField.setText(null);
        rfcImportadorField.setEditable(false);
        identifierField.setText(null);
        identifierField.setEditable(false);
        if (documentType == null) {
            return;
        }
        if (this.isImport && CustomsDocumentTypes.Pedimento.getName().equals(documentType)) {
            pedimentoField.setEditable(true);
            rfcImportadorField.setEditable(true);
        } else {
            identifierField.setEditable(true);
        }
    }

    public boolean editDocument(CartaPorte30DocumentoAduaneroExtra document) {
        this.buildLayout();
        if (document != null) {
            // The stored type code is looked up by name in CustomsDocumentTypes.listOne.
            // updateFieldsEditable runs before the values are loaded because it clears all three
            // inputs and would otherwise wipe them.
            documentTypeSelector.select(CustomsDocumentTypes.listOne.findByName(document.getTipoDocumento()));
            updateFieldsEditable();
            pedimentoField.setValue(document.getNumeroPedimento());
            identifierField.setText(document.getIdentificador());
            rfcImportadorField.setText(document.getRfcImportador());
        } else {
            this.documentTypeSelector.select((NamedDescription) null);
            updateFieldsEditable();
        }
        // From here on, each change of the selector's 'elemento' property re-runs
        // updateFieldsEditable and clears the inputs. It is registered after the preload, so the
        // loaded values survive.
        this.documentTypeSelector.addPropertyChangeListener("elemento", evt -> {
            updateFieldsEditable();
        });
        return this.showDialog();
    }

    public String getDocumentTypeName() {
        return documentTypeSelector.getValue() != null ? documentTypeSelector.getValue().getName() : null;
    }

    public String getPedimento() {
        // Reads the committed value, not the visible text. MaskFormatter keeps literal characters
        // in its value by default, so trimming strips only outer whitespace and the inner spaces
        // remain.
        return StringUtils.trimToNull((String) pedimentoField.getValue());
    }

    public String getIdentifier() {
        return StringUtils.trimToNull(identifierField.getText());
    }

    public String getRfcImportador() {
        return StringUtils.trimToNull(rfcImportadorField.getText());
    }

    @Override
    protected void onConfirm() {
        // Checks run in order and each failure throws with the message to show: a type must be
        // chosen, no Pedimento on exports, pedimento number and RFC for an imported Pedimento, and
        // an identifier otherwise.
        String documentType = this.getDocumentTypeName();
        if (documentType == null) {
            throw new RuntimeException("El tipo de documento es inválido");
        }
//No puede ser del tipo 01- pedimento
        if (!this.isImport && CustomsDocumentTypes.Pedimento.getName().equals(documentType)) {
            throw new RuntimeException("El tipo de documento no puede ser 01 cuando es una Salida");
        }
        if (this.isImport && CustomsDocumentTypes.Pedimento.getName().equals(documentType)) {
            if (this.getPedimento() == null) {
                throw new RuntimeException("El número de pedimento es requerido");
            }
            if (this.getRfcImportador() == null) {
                throw new RuntimeException("El rfc del importador es requerido");
            }
        }
        // Pedimento is already rejected for exports, so every export needs an identifier; only an
        // imported Pedimento is exempt.
        if (!CustomsDocumentTypes.Pedimento.getName().equals(documentType) && this.getIdentifier() == null) {
            throw new RuntimeException("El identificador o folio es requerido");
        }
    }

} // class

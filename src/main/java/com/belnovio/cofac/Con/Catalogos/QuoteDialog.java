/*
 * Edits one quoter record: name, email, phone, a disabled flag and an optional signature image.
 * loadQuote fills the form from a CotizadorDto, or clears it, and then shows the dialog. onConfirm
 * validates the trimmed fields and reads any newly chosen signature file into bytes. It then saves
 * or updates through RecordService, choosing by quoteId, which is the state shared between
 * loading, saving and getQuoteId.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.dto.empresa.cotizacion.CotizadorDto;
import com.belnovio.cofac.report.file.FileService;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.ImageUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class QuoteDialog extends FormDialog {
    CatalogoDao facade;
    RecordService quoteService;
    AppContext appContext;
    JTextField nameField;
    JTextField emailField;
    JTextField phoneField;
    JCheckBox disabledCheckBox;
    /**
     * Pixel edge used three ways: as both scaling limits for the signature preview, as the fixed
     * size of imagePanel, and as the fixed image-row height and sizeLabel width in the layout.
     */
    static final int MAX_IMAGE_SIZE = 250;
    JPanel imagePanel;
    JLabel imageLabel;
    JLabel sizeLabel;
    /**
     * Assigned only when the user picks an existing file; loadQuote previews a stored signature
     * without setting it, so onConfirm sends signature name and bytes only for a file chosen
     * through the chooser.
     */
    File signatureFile;
    int quoteId;

    public QuoteDialog(Window owner, CatalogoDao facade,
                       RecordService quoteService, AppContext appContext) {
        super(owner);
        this.facade = facade;
        this.quoteService = quoteService;
        this.appContext = appContext;
        this.setTitle("Cotizador");
        this.setFormTitle("displayName");
        this.setFormDescription("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        nameField = GuiUtils.createTextField();
        emailField = GuiUtils.createTextField();
        phoneField = GuiUtils.createTextField();
        disabledCheckBox = GuiUtils.createCheckBox("Deshabilitar el uso del cotizador");
        imagePanel = new JPanel();
        imageLabel = GuiUtils.createSimpleLabel("");
        sizeLabel = GuiUtils.createSimpleLabel("Tamaño Real...");
        sizeLabel.setHorizontalAlignment(SwingConstants.CENTER);
        imageLabel.setToolTipText("Clic para seleccionar el archivo");
        imagePanel.setBackground(Color.WHITE);
        imagePanel.add(imageLabel);
        imagePanel.setMaximumSize(new Dimension(MAX_IMAGE_SIZE, MAX_IMAGE_SIZE));
        imagePanel.setMinimumSize(new Dimension(MAX_IMAGE_SIZE, MAX_IMAGE_SIZE));
        imagePanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // A label column and a field column fixed at 300 pixels; the fifth row, holding
        // imagePanel, is fixed at MAX_IMAGE_SIZE high, with 15 pixels before the button row.
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[300!]", "[]3[]3[]3[]3[" + MAX_IMAGE_SIZE + "!]3[]15[]"));
        panel.add(GuiUtils.createBoldLabel("Nombre (*)"), "r");
        panel.add(nameField, "span, growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Correo (*)"), "r");
        panel.add(emailField, "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Teléfono (*)"), "r");
        panel.add(phoneField, "growx, wrap");
        // skip 1 leaves the label column empty so the checkbox, image and size label line up under
        // the text fields.
        panel.add(this.disabledCheckBox, "skip 1, growx, wrap");
        panel.add(this.imagePanel, "skip 1, grow, wrap");
        panel.add(this.sizeLabel, "skip 1, w " + MAX_IMAGE_SIZE + "!, wrap");
        panel.add(this.createAcceptCancelPanel(), "span, align center");
        this.bindEnterNavigation(this.nameField, this.emailField);
        this.bindEnterNavigation(this.emailField, this.phoneField);
        this.bindEnterNavigation(this.phoneField, this.disabledCheckBox);
        this.bindEnterNavigation(this.disabledCheckBox, this.getAcceptButton());
        // One listener, built with this dialog, gets clicks on both the panel and the label, so
        // the image and the white space around it reach the same handler.
        RowClickListener mouseListener = new RowClickListener(this);
        this.imagePanel.addMouseListener(mouseListener);
        this.imageLabel.addMouseListener(mouseListener);
        return panel;
    }


    /**
     * A cancelled chooser returns null and keeps the current signature. The preview is shown
     * before signatureFile is assigned, so if reading or scaling throws, the earlier choice stays
     * in place.
     */
    final void chooseSignatureFile(JLabel signatureFileLabel, JLabel imageHrefLabel) {
        File file = FileChooserHelper.chooseImage(this);
        if (file == null) {
            return;
        }
        if (file.exists()) {
            this.showSignature(file);
            this.signatureFile = file;
        } else {
            throw new RuntimeException("El archivo seleccionado no existe");
        }
    }

    /**
     * The size label shows the file's real dimensions, e.g. a 1000 x 500 file reads "Tamaño Real
     * (1000 x 500)"; null restores the selection prompt and the placeholder.
     */
    private void showSignature(File file) {
        if (file != null) {
            ImageUtils.Scaled scaled = ImageUtils.readAndScaleIfNeededWithOriginalSize(file.toPath(), MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
            ImageIcon icon = new ImageIcon(scaled.getImage());
            this.imageLabel.setIcon(icon);
            this.imageLabel.setText("");
            this.sizeLabel.setText(String.format("Tamaño Real (%s x %s)", scaled.getOriginalWidth(), scaled.getOriginalHeight()));
        } else {
            this.imageLabel.setIcon(null);
            this.imageLabel.setText("Seleccionar Opcionalmente una Firma");
            this.sizeLabel.setText("Tamaño Real...");
        }
    }

    /**
     * buildLayout runs before any field is touched. A stored signature (firmaId above zero) is
     * written to a cache file from the DTO's bytes and previewed; the cast requires facade to also
     * be a FileService.
     */
    public boolean loadQuote(CotizadorDto quote) {
        this.buildLayout();
        if (quote != null) {
            this.quoteId = quote.getId();
            this.nameField.setText(quote.getNombre());
            this.emailField.setText(quote.getCorreo());
            this.phoneField.setText(quote.getTelefono());
            this.disabledCheckBox.setSelected(quote.isDeshabilitado());
            if (quote.getFirmaId() > 0) {
                File file = ReportCache.cachedFileFromBytes((FileService) facade, this.appContext.getEmpresaId(), quote.getFirmaId(), quote.getFirma());
                this.showSignature(file);
            }
        } else {
            this.showSignature((File) null);
        }
        this.nameField.requestFocus();
        return this.showDialog();
    }

    public int getQuoteId() {
        return this.quoteId;
    }

    @Override
    public void onConfirm() {
        // trimToNull makes whitespace-only input count as missing, so "   " as a name fails below;
        // name, email and phone are checked in that order.
        String name = StringUtils.trimToNull(this.nameField.getText());
        String email = StringUtils.trimToNull(this.emailField.getText());
        String phone = StringUtils.trimToNull(this.phoneField.getText());
        String signatureName = null;
        byte[] signatureBytes = null;
        if (name == null) {
            throw new RuntimeException("El nombre es requerido");
        }
        if (email == null) {
            throw new RuntimeException("El correo es requerido");
        }
        if (phone == null) {
            throw new RuntimeException("El telefono es requerido");
        }
        if (this.signatureFile != null) {
            signatureName = this.signatureFile.getName();
            try {
                // An IOException is printed and rethrown unchecked before the DTO is built, so
                // nothing is saved.
                signatureBytes = FileUtils.readFileToByteArray(this.signatureFile);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        CotizadorDto quote = new CotizadorDto();
        quote.setId(this.quoteId);
        quote.setNombre(name);
        quote.setCorreo(email);
        quote.setTelefono(phone);
        quote.setDeshabilitado(this.disabledCheckBox.isSelected());
        // A new quoter has no id yet
        if (quote.getId() == 0) {
            // Keeping the returned id makes a later confirm on this dialog update the record
            // instead of creating another one, and getQuoteId reports it.
            this.quoteId = this.quoteService.saveCotizador(quote, signatureName, signatureBytes);
        } else {
            this.quoteService.updateCotizador(quote, signatureName, signatureBytes);
        }
    }
}

/*
 * Form for one range of folios within a category: series, first and last folio, and the last folio
 * used. loadFolio either fills the fields from an existing FoliosCfdiDto or prefills defaults for
 * a new range, then shows the dialog; the getters parse the fields back. onConfirm validates the
 * range, builds a FoliosCfdiDto and hands it to the RecordService callback. It asks for
 * confirmation when the last-used folio of an existing range was edited. folioId tells the cases
 * apart, with 0 meaning a new range.
 */
package com.belnovio.cofac.Con.config.forms;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.FoliosCfdiDto;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.util.GuiUtils;
import com.jidesoft.dialog.JideOptionPane;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class FolioRangeDialog extends FormDialog {
    RecordService callback;
    String category;
    int folioId;
    /**
     * Last-used value as loaded, compared in onConfirm with the edited field to detect a change.
     */
    int lastUsedFolio;
    JTextField serieField;
    JTextField initialFolioField;
    JTextField finalFolioField;
    JTextField lastUsedField;

    public FolioRangeDialog(final Window parent, final RecordService callback, final String category) {
        super(parent);
        this.callback = callback;
        this.category = category;
        this.setTitle("Rango de Folios");
    }

    @Override
    protected JComponent createContent() {
        this.serieField = GuiUtils.createTextField();
        this.initialFolioField = GuiUtils.createTextField();
        this.finalFolioField = GuiUtils.createTextField();
        this.lastUsedField = GuiUtils.createTextField();

        JPanel panel = new JPanel(new MigLayout("insets 10, wrap 2", "[]5[100!]"));
        panel.add(GuiUtils.createSimpleLabel("Serie"));
        panel.add(this.serieField, "grow");

        panel.add(GuiUtils.createSimpleLabel("Folio Inicial"));
        panel.add(this.initialFolioField, "grow");

        panel.add(GuiUtils.createSimpleLabel("Folio Final"));
        panel.add(this.finalFolioField, "grow");

        panel.add(GuiUtils.createSimpleLabel("Último Utilizado"));
        panel.add(this.lastUsedField, "grow");
        panel.add(createAcceptCancelPanel(), "span, align center");

        // Only the three numeric fields filter keystrokes; the series is free text.
        SoloNumerosKeyListener keyListener = new SoloNumerosKeyListener();
        this.initialFolioField.addKeyListener(keyListener);
        this.finalFolioField.addKeyListener(keyListener);
        this.lastUsedField.addKeyListener(keyListener);

        bindEnterNavigation(this.serieField, this.initialFolioField);
        bindEnterNavigation(this.initialFolioField, this.finalFolioField);
        bindEnterNavigation(this.finalFolioField, this.lastUsedField);
        bindEnterNavigation(this.lastUsedField, this.getAcceptButton());
        return panel;
    }

    public boolean loadFolio(final FoliosCfdiDto folio) {
        buildLayout();
        // A null folio means a new range, recorded as id 0, which onConfirm sends to
        // saveFoliosCfdi.
        this.folioId = folio != null ? folio.getId() : 0;
        if (folio != null) {
            this.serieField.setText(folio.getSerie());
            this.initialFolioField.setText(Integer.toString(folio.getFolioInicial()));
            this.finalFolioField.setText(Integer.toString(folio.getFolioFinal()));
            this.lastUsedField.setText(Integer.toString(folio.getUltimoFolioUsado()));
            // Once any folio of the range has been used, series and first folio are locked, so
            // only the end and the last-used value can change.
            if (folio.getUltimoFolioUsado() > 0) {
                this.serieField.setEditable(false);
                this.initialFolioField.setEditable(false);
            }
            this.finalFolioField.requestFocus();
            this.lastUsedFolio = folio.getUltimoFolioUsado();
        } else {
            // Defaults for a new range: folios 1 to 1000000 with none used. Last-used is read-only
            // here.
            this.serieField.setText(null);
            this.initialFolioField.setText(Integer.toString(1));
            this.finalFolioField.setText(Integer.toString(1000000));
            this.lastUsedField.setText(Integer.toString(0));
            this.lastUsedField.setEditable(false);
            this.serieField.requestFocus();
            this.lastUsedFolio = 0;
        }
        return showDialog();
    }

    public int getFolioId() {
        return this.folioId;
    }

    public String getSerie() {
        return StringUtils.trimToEmpty(this.serieField.getText());
    }

    public int getInitialFolio() {
        // Integer.parseInt after trim throws NumberFormatException for an empty or non-numeric
        // field, and onConfirm calls these getters.
        return Integer.parseInt(this.initialFolioField.getText().trim());
    }

    public int getFinalFolio() {
        return Integer.parseInt(this.finalFolioField.getText().trim());
    }

    public int getLastUsedFolio() {
        return Integer.parseInt(this.lastUsedField.getText().trim());
    }

    @Override
    protected void onConfirm() {
        String serie = this.getSerie();
        int fol1 = this.getInitialFolio();
        int fol2 = this.getFinalFolio();
        int lastUsed = this.getLastUsedFolio();

        // Range checks come before any confirmation or callback. Example: first 10 and final 5
        // passes the first two checks and fails the third.
        if (fol1 < 1) {
            throw new RuntimeException("El folio inicial debe ser mayor que 0");
        }
        if (fol2 < 1) {
            throw new RuntimeException("El folio final debe ser mayor que 0");
        }
        if (fol1 > fol2) {
            throw new RuntimeException("El folio inicial debe ser menor o igual que el folio final");
        }

        FoliosCfdiDto dto = new FoliosCfdiDto();
        dto.setId(this.folioId);
        dto.setCategoria(this.category);
        dto.setSerie(serie);
        dto.setFolioInicial(fol1);
        dto.setFolioFinal(fol2);
        dto.setUltimoFolioUsado(lastUsed);

        if (dto.getId() > 0) {
            // On cancel, setKeepOpen(true) is set and the method returns before the callback is
            // reached.
            if (this.lastUsedFolio != lastUsed
                    && (JideOptionPane.showConfirmDialog(this, "Modificar el último folio utilizado ["
                            + Integer.toString(this.lastUsedFolio)
                            + "=>" + Integer.toString(lastUsed) + "] puede ocasionar pérdida de folios consecutivos "
                            + "o impedir la creación de nuevos comprobantes si se duplica, ¿Desea continuar?",
                    "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)
                    != JideOptionPane.OK_OPTION)) {
                this.setKeepOpen(true);
                return;
            }
            // Last-used must be 0 or within the range. For 1 to 100, the values 0 and 50 pass and
            // 150 throws.
            if (lastUsed > 0 && (lastUsed < fol1 || lastUsed > fol2)) {
                throw new RuntimeException("El nuevo último folio usado (" + lastUsed
                        + ") debe estar entre el folio inicial y final, o ser cero");
            }
            this.callback.deleteFoliosCfdi(dto);
        } else {
            // The id returned by saveFoliosCfdi is kept, so getFolioId reports it after the dialog
            // closes.
            this.folioId = this.callback.saveFoliosCfdi(dto);
        }
    }
}

/*
 * Shows and edits the per-company naming formats for the folder and the file of exported CFDIs.
 * createComponent builds the widgets and a map of sample values, one for each advertised variable.
 * reloadData loads the override flag and both formats from the catalogue and renders read-only
 * examples through updatePreview. The checkbox and the format fields feed listener objects that
 * hold this panel, and the two buttons wrap action objects built on it. The format fields are
 * editable only while a company is selected and the override box is checked, a rule that
 * saveOverrideFlag re-applies.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.cofac.Con.actions.SessionAwarePanel;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Panel para visualizar y modificar los formatos de exportación de un CFDI deseados.
*/
public class ExportFormatPanel extends SessionAwarePanel {
    /**
     * Its selection is stored under __065__ and decides whether the two format fields can be
     * edited.
     */
    JCheckBox overrideGlobalBox;
    JTextField directoryFormatField;
    JTextField directoryExampleField;
    JTextField fileFormatField;
    JTextField fileExampleField;
    /**
     * Holds one sample value for each token shown in the blue help label, used only to render the
     * example fields. Each key includes the ${ } wrapper exactly as shown to the user.
     */
    Map<String,Object> variables;
    @Override
    public String getTitle() {
        return StringUtils.EMPTY;
    }
    @Override
    public String getDescription() {
        return StringUtils.EMPTY;
    }
    @Override
    protected JComponent createComponent() {
        this.overrideGlobalBox = GuiUtils.createCheckBox("Sobreescribir el formato Global");
        this.directoryFormatField = GuiUtils.createTextField();
        this.directoryExampleField = GuiUtils.createTextField();
        this.fileFormatField = GuiUtils.createTextField();
        this.fileExampleField = GuiUtils.createTextField();
        // The map is rebuilt on every createComponent call. Keep it in step with the token list in
        // the label below, so that every advertised variable has a sample value.
        this.variables = new HashMap<>();
        this.variables.put("${TIPO}","EMITIDO");
        this.variables.put("${EMP_ALIAS}","EmpresaEjemplo");
        this.variables.put("${EMP_RFC}","XEXX010101AB1");
        this.variables.put("${EMP_RZ}","FULANO DE TAL EJEMPLO");
        this.variables.put("${CONT_RFC}","MAPS990801T45");
        this.variables.put("${CONT_NOMBRE}","SUTANITO MANGANO PEREZ");
        this.variables.put("${CONT_NUM}","1000");
        this.variables.put("${MODALIDAD}","CFDI");
        this.variables.put("${ANIO}","2015");
        this.variables.put("${MES}","01");
        this.variables.put("${DIA}","15");
        this.variables.put("${SERIE}","SLP");
        this.variables.put("${FOLIO}","34274");
        this.variables.put("${UUID}","BF800FE3-1694-4AC1-9A9F-991E7EA22D00");

        //------------------------------------------- construye componentes con formato
        JPanel panel = new JPanel(new MigLayout("insets 10", "[][120!][400!][grow]"));
        panel.add(DefaultComponentFactory.getInstance().createSeparator("Formato para la Exportación de CFDI's Emitidos y Recibidos"), "span, grow, wrap");
        panel.add(this.overrideGlobalBox, "span 2, align l, wrap 15");
        panel.add(GuiUtils.createSimpleLabel("Los siguientes valores pueden ser utilizados como variables para la generación del nombre de la carpeta y del archivo"), "span, wrap");
        panel.add(GuiUtils.createColoredBoldLabel("${TIPO}, ${EMP_ALIAS}, ${EMP_RFC}, ${EMP_RZ}, ${CONT_RFC}, ${CONT_NOMBRE}, ${CONT_NUM}, ${MODALIDAD}, ${ANIO}, ${MES}, ${DIA}, ${SERIE}, ${FOLIO}, ${UUID}", Color.blue), "span, wrap 15");
        panel.add(GuiUtils.createSimpleLabel("(indique el caracter '/' para separar entre directorios)"), "skip 1, span, wrap");
        panel.add(GuiUtils.createSimpleLabel("Formato del directorio:"));
        panel.add(this.directoryFormatField, "span 2, growx");
        // The button spans two rows, so it sits beside both its format field and the example below
        // it.
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CopyGlobalFormatAction(this))), "gapleft 20, align l, span 1 2, wrap");
        panel.add(GuiUtils.createSimpleLabel("Ejemplo:"), "align right");
        // The example fields are read-only and cannot take focus, so tabbing moves only between
        // editable controls.
        panel.add(GuiUtils.setNotFocusable(GuiUtils.setReadOnly(this.directoryExampleField)), "span 2, growx, wrap 15");
        panel.add(GuiUtils.createSimpleLabel("Formato del archivo:"));
        panel.add(this.fileFormatField, "span 2, grow");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveFormatAction(this))), "gapleft 20, align l, span 1 2, wrap");
        panel.add(GuiUtils.createSimpleLabel("Ejemplo:"), "align right");
        panel.add(GuiUtils.setNotFocusable(GuiUtils.setReadOnly(this.fileExampleField)), "span 2, growx");

        //------------------------------------------- inicia listeners necesarios
        this.overrideGlobalBox.addActionListener(new RefreshListener(this));
        // One listener instance serves both fields. updatePreview, which receives the field
        // itself, tells them apart by reference.
        final KeyReleaseListener krl = new KeyReleaseListener(this);
        this.directoryFormatField.addKeyListener(krl);
        this.fileFormatField.addKeyListener(krl);

        //------------------------------------------- retorna panel
        return panel;
    }
    @Override
    protected void reloadData() {
        this.overrideGlobalBox.setEnabled(this.getSession().isCompanySelected());
        // Both format fields start out disabled. The saveOverrideFlag(false) call below re-enables
        // them only if the loaded flag is set.
        this.directoryFormatField.setEnabled(false);
        this.fileFormatField.setEnabled(false);
        if(this.getSession().isCompanySelected()) {
            // The flag counts as true when the key exists in the catalogue, while both formats are
            // read as names.
            final boolean choice = getCatalogoDao().existePorClave("__065__");
            final String customDir = getCatalogoDao().nombrePorClave("__066__");
            final String customFile = getCatalogoDao().nombrePorClave("__067__");
            this.overrideGlobalBox.setSelected(choice);
            this.directoryFormatField.setText(customDir);
            this.fileFormatField.setText(customFile);
            this.updatePreview(this.directoryFormatField);
            this.updatePreview(this.fileFormatField);
            // Passing false only syncs field enablement with the checkbox just loaded, without
            // writing the value that was just read back to the database.
            this.saveOverrideFlag(false);

        } else {
            // With no company selected, all four fields are emptied and the format fields stay
            // disabled from the lines above.
            this.directoryFormatField.setText(null);
            this.fileFormatField.setText(null);
            this.directoryExampleField.setText(null);
            this.fileExampleField.setText(null);
        }
    }
    /**
     * When updateDB is true, it persists the checkbox under __065__. In every case, it then
     * enables both format fields only if a company is selected and the box is checked. reloadData
     * calls it with false, so loading never writes.
     */
    final void saveOverrideFlag(boolean updateDB) {
        if(updateDB) {
            getRecordService().setConfiguracionBoolean("__065__", this.overrideGlobalBox.isSelected());
        }
        this.directoryFormatField.setEnabled(this.getSession().isCompanySelected() && this.overrideGlobalBox.isSelected());
        this.fileFormatField.setEnabled(this.getSession().isCompanySelected() && this.overrideGlobalBox.isSelected());
    }
    /**
     * The trimmed text and the sample map go to FormUtils.replacePlaceholders. Any field other
     * than directoryFormatField is treated as the file field.
     */
    final void updatePreview(JTextField field) {
        if(field==this.directoryFormatField) {
            final String preview = FormUtils.replacePlaceholders(field.getText().trim(), this.variables);
            this.directoryExampleField.setText(preview);
        } else {
            final String preview = FormUtils.replacePlaceholders(field.getText().trim(), this.variables);
            // An .xml suffix is added only to a non-empty result. For example, a result of abc
            // shows as abc.xml, while an empty format shows nothing rather than a bare .xml.
            if(preview.length()==0) {
                this.fileExampleField.setText(preview);
            } else {
                this.fileExampleField.setText(preview + ".xml");
            }
        }
    }
    /**
     * Copies the global formats into the fields for further editing but does not store them;
     * saveFormats persists them. Each failure throws a RuntimeException before any field changes.
     */
    final void copyGlobalFormat() {
        if(!this.overrideGlobalBox.isSelected()) {
            throw new RuntimeException("No se ha habiiltado la sobreescritura del formato global");
        }
        final String globalDirectory = this.getCompanyService().findNameToken("__1112__");
        final String globalFile = this.getCompanyService().findNameToken("__1113__");
        // It fails only when both global values are null or blank. If just one exists, both are
        // still copied, so the other field receives the blank or null value.
        if(StringUtils.trimToNull(globalDirectory)==null && StringUtils.trimToNull(globalFile)==null) {
            throw new RuntimeException("No existe formato global");
        }
        this.directoryFormatField.setText(globalDirectory);
        this.fileFormatField.setText(globalFile);
        this.updatePreview(this.directoryFormatField);
        this.updatePreview(this.fileFormatField);
        JOptionPane.showMessageDialog(this.getWindow(), "El formato global ha sido copiado", "Información", JOptionPane.INFORMATION_MESSAGE);
    }
    /**
     * Stores the untrimmed text of both fields under __066__ and __067__. The override flag is
     * written only by saveOverrideFlag(true), not here.
     */
    final void saveFormats() {
        getRecordService().setConfiguracionTexto("__066__", this.directoryFormatField.getText());
        getRecordService().setConfiguracionTexto("__067__", this.fileFormatField.getText());
        JOptionPane.showMessageDialog(this.getWindow(), "Los formatos han sido guardados", "Información", JOptionPane.INFORMATION_MESSAGE);
    }
}

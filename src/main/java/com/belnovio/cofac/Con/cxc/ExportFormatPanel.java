/*
 * Builds the settings screen for exporting comprobante XML files. createComponent reads six stored
 * values from the company service by key and loads them into the controls. It then lays out a
 * naming-format section and an automatic-export section, and wires listeners and actions that
 * receive this panel. The folder and file formats are previewed by passing their text through
 * FormUtils.replacePlaceholders with a fixed sample map. Two separate saves write values back:
 * saveFormats stores only the two format keys, and saveSettings stores the other four and then
 * notifies the TaskListener. Every other method reads fields that only createComponent assigns, so
 * it must run first.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.cofac.Con.actions.AbstractController;
import com.belnovio.cofac.facade2.TaskListener;
import com.belnovio.cofac.facade2.TaskType;
import com.belnovio.cofac.ui.CronPanel;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class ExportFormatPanel extends AbstractController {

  JCheckBox autoExportCheck;
  JComboBox daysBackCombo;
  JTextField directoryField;
  JTextField folderFormatField;
  JTextField folderExampleField;
  JTextField fileFormatField;
  JTextField fileExampleField;
  CronPanel scheduleWidget;
  /**
   * Sample values for the preview. The keys include the ${...} wrapper, in the same form as the
   * variable list shown to the user. The map is filled once in createComponent and afterwards only
   * read by updateExample.
   */
  Map<String, Object> previewVariables;

  @Override
  public String getTitle() {
    return null;
  }

  @Override
  public String getDescription() {
    return null;
  }

  @Override
  protected JComponent createComponent() {
    autoExportCheck = GuiUtils.createCheckBox("Habilitar exportación de XML de los comprobantes");
    // The items are the Integers 0 to 7. setSelectedItem(daysBack) below autoboxes the stored int,
    // so it matches an item by equals, and saveSettings reads the selection back through Number.
    daysBackCombo = GuiUtils.createComboBox(CollectionUtils.toList(0, 1, 2, 3, 4, 5, 6, 7));
    directoryField = GuiUtils.createTextField();
    folderFormatField = GuiUtils.createTextField();
    folderExampleField = GuiUtils.createTextField();
    fileFormatField = GuiUtils.createTextField();
    fileExampleField = GuiUtils.createTextField();
    scheduleWidget = new CronPanel();
    // These keys are the ones written back later: the two format keys by saveFormats, and the
    // flag, day count, directory and schedule pattern by saveSettings.
    boolean exportEnabled = getCompanyService().existsByName("__1110__");
    int daysBack = getCompanyService().countByName("__1115__");
    String directory = getCompanyService().findNameToken("__1111__");
    String folderFormat = getCompanyService().findNameToken("__1112__");
    String fileFormat = getCompanyService().findNameToken("__1113__");
    String pattern = getCompanyService().findNameToken("__1114__");
    autoExportCheck.setSelected(exportEnabled);
    daysBackCombo.setSelectedItem(daysBack);
    directoryField.setText(directory);
    folderFormatField.setText(folderFormat);
    fileFormatField.setText(fileFormat);
    scheduleWidget.setPattern(pattern);
    // Sample values used to preview the folder and file name formats
    previewVariables = new HashMap<String, Object>();
    previewVariables.put("${TIPO}", "EMITIDO");
    previewVariables.put("${EMP_ALIAS}", "EmpresaDemo");
    previewVariables.put("${EMP_RFC}", "XAXX010101000");
    previewVariables.put("${EMP_RZ}", "EMPRESA DEMO SA DE CV");
    previewVariables.put("${CONT_RFC}", "MAPS990801T45");
    previewVariables.put("${CONT_NOMBRE}", "SUTANITO MANGANO PEREZ");
    previewVariables.put("${CONT_NUM}", "1000");
    previewVariables.put("${MODALIDAD}", "CFDI");
    previewVariables.put("${ANIO}", "2015");
    previewVariables.put("${MES}", "01");
    previewVariables.put("${DIA}", "15");
    previewVariables.put("${SERIE}", "SLP");
    previewVariables.put("${FOLIO}", "34274");
    previewVariables.put("${UUID}", "BF800FE3-1694-4AC1-9A9F-991E7EA22D00");
    // The columns are a label column, two fixed widths of 120 and 400, and then a growing column.
    // The format and example fields span the two fixed columns.
    JPanel panel = new JPanel(new MigLayout("insets 10", "[][120!][400!][grow]"));
    panel.add(DefaultComponentFactory.getInstance().createSeparator("Formato Global para la Exportación de CFDI's Emitidos y Recibidos"), "span, grow, wrap");
    panel.add(GuiUtils.createSimpleLabel("Los siguientes valores pueden ser utilizados como variables para la generación del nombre de la carpeta y del archivo"), "span, wrap");
    panel.add(GuiUtils.createColoredBoldLabel("${TIPO}, ${EMP_ALIAS}, ${EMP_RFC}, ${EMP_RZ}, ${CONT_RFC}, ${CONT_NOMBRE}, ${CONT_NUM}, ${MODALIDAD}, ${ANIO}, ${MES}, ${DIA}, ${SERIE}, ${FOLIO}, ${UUID}", Color.blue), "span, wrap 15");
    panel.add(GuiUtils.createSimpleLabel("(indique el caracter '/' para separar entre directorios)"), "skip 1, span, wrap");
    panel.add(GuiUtils.createSimpleLabel("Formato del directorio:"));
    panel.add(folderFormatField, "span 2, growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Ejemplo:"), "align right");
    panel.add(GuiUtils.setNotFocusable(GuiUtils.setReadOnly(folderExampleField)), "span 2, growx");
    // span 1 2 makes the save-format button cover one column across two rows, beside the folder
    // example row and the file format row.
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveExportFormatAction(this))), "gapleft 20, align l, span 1 2, wrap 15");
    panel.add(GuiUtils.createSimpleLabel("Formato del archivo:"));
    panel.add(fileFormatField, "span 2, grow, wrap");
    panel.add(GuiUtils.createSimpleLabel("Ejemplo:"), "align right");
    panel.add(GuiUtils.setNotFocusable(GuiUtils.setReadOnly(fileExampleField)), "span 2, growx, wrap 15");
    panel.add(DefaultComponentFactory.getInstance().createSeparator("Exportación Automática"), "span, growx, wrap");
    panel.add(autoExportCheck, "span 3, wrap");
    panel.add(GuiUtils.createSimpleLabel("Días hacia atrás:"));
    panel.add(daysBackCombo, "align l, wrap");
    panel.add(GuiUtils.createSimpleLabel("Directorio principal:"));
    // The field is read-only, so the directory text changes only through chooseDirectory.
    panel.add(GuiUtils.setReadOnly(directoryField), "span 2, growx");
    panel.add(GuiUtils.createButton(new SelectDirectoryAction2(this)), "align l, wrap 20");
    panel.add(DefaultComponentFactory.getInstance().createTitle("Configurar la hora de la exportación"), "span 2, align l, wrap");
    panel.add(scheduleWidget, "span 2");
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveExportAction(this))), "align l");
    autoExportCheck.addActionListener(new ReglaAccionListener(this));
    // Runs once here so the loaded checkbox state already enables or disables its dependent
    // controls before the first click.
    updateExportState();
    TextFieldKeyListener keyListener = new TextFieldKeyListener(this);
    folderFormatField.addKeyListener(keyListener);
    fileFormatField.addKeyListener(keyListener);
    // Fills both examples from the stored formats at build time, before any key is typed.
    updateExample(folderFormatField);
    updateExample(fileFormatField);
    return SwingHelper.createScrollPaneDefault(panel);
  }

  /**
   * Enables the day count, directory and schedule only while the export checkbox is ticked.
   * Clearing the checkbox keeps their values, and saveSettings still writes them.
   */
  final void updateExportState() {
    daysBackCombo.setEnabled(autoExportCheck.isSelected());
    directoryField.setEnabled(autoExportCheck.isSelected());
    scheduleWidget.setEnabled(autoExportCheck.isSelected());
  }

  /**
   * Any field other than folderFormatField is treated as the file format. Both inputs are trimmed
   * before substitution. Only the file example gets the .xml suffix, and an empty result is shown
   * as empty rather than a bare ".xml".
   */
  final void updateExample(JTextField field) {
    if (field == folderFormatField) {
      final String result = FormUtils.replacePlaceholders(field.getText().trim(), previewVariables);
      folderExampleField.setText(result);
    } else {
      final String result = FormUtils.replacePlaceholders(field.getText().trim(), previewVariables);
      if (result.length() == 0) {
        fileExampleField.setText(result);
      } else {
        fileExampleField.setText(result + ".xml");
      }
    }
  }

  /**
   * Writes the untrimmed text, while the preview trims it, so leading or trailing spaces are
   * stored as typed. Only the two format keys change here.
   */
  final void saveFormats() {
    getCompanyService().setText("__1112__", folderFormatField.getText());
    getCompanyService().setText("__1113__", fileFormatField.getText());
    JOptionPane.showMessageDialog(getWindow(), "Los formatos han sido guardados", "Información", JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Does nothing while automatic export is off or when the chooser returns null. A missing or
   * non-writable directory throws before the field is set, so the previous path stays.
   */
  final void chooseDirectory() {
    if (!autoExportCheck.isSelected()) {
      return;
    }
    final File file = FileChooserHelper.chooseDirectory(getWindow(), "ExportacionGlobalConfigView");
    if (file == null) {
      return;
    }
    if (!file.exists()) {
      throw new RuntimeException("El directorio no existe");
    }
    if (!file.canWrite()) {
      throw new RuntimeException("El directorio no tiene permisos de escritura");
    }
    directoryField.setText(file.getAbsolutePath());
  }

  final void saveSettings() {
    // Validation runs before any write, so a rejected save stores nothing. With export turned off,
    // an empty directory is accepted.
    if (autoExportCheck.isSelected() && directoryField.getText().length() == 0) {
      throw new RuntimeException("Seleccione el directorio principal de almacenamiento");
    }
    String pattern = scheduleWidget.getPattern();
    getCompanyService().setFlag("__1110__", autoExportCheck.isSelected());
    // The combo items are Integers, so going through Number gives the chosen day count; for
    // example, item 3 stores 3.
    getCompanyService().setInt("__1115__", ((Number) daysBackCombo.getSelectedItem()).intValue());
    getCompanyService().setText("__1111__", directoryField.getText());
    getCompanyService().setText("__1114__", pattern);
    // Called only after all four setter calls return, and before the confirmation dialog is shown.
    getBean(TaskListener.class).onTask(TaskType.EXPORTACION_COMPROBANTES);
    JOptionPane.showMessageDialog(getWindow(), "La información ha sido guardada", "Información", JOptionPane.INFORMATION_MESSAGE);
  }
}

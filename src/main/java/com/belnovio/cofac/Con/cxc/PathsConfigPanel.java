/*
 * Edits six company settings: four file or directory paths, a download retry count and a web
 * address for CFDI validation. createComponent reads each setting once from the company service
 * into a text field or the retry combo, then builds a two-column MigLayout form that ends with a
 * save button. savePaths, reached through SavePathsAction, writes every value back under the same
 * key and then confirms with a dialog.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.cofac.Con.actions.AbstractController;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Configuración de las rutas de catálogos y certificados, y del número de
 * intentos para descargar los certificados.
 */
public class PathsConfigPanel extends AbstractController {

    JTextField zipPathField;
    JTextField cdsPathField;
    JTextField foliosPathField;
    JTextField certDirField;
    JComboBox retryCountCombo;
    JTextField cfdiUrlField;
    boolean modified;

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
        zipPathField = GuiUtils.createTextField();
        cdsPathField = GuiUtils.createTextField();
        foliosPathField = GuiUtils.createTextField();
        certDirField = GuiUtils.createTextField();
        retryCountCombo = GuiUtils.createComboBox();
        cfdiUrlField = GuiUtils.createTextField();

        // The retry combo offers the Integer values 0 through 10.
        for (int i = 0; i <= 10; i++) {
            retryCountCombo.addItem(i);
        }

        // Each field is filled from the same key that savePaths later writes it to, so the keys in
        // the two methods must match pairwise.
        zipPathField.setText(getCompanyService().findNameToken("__001__"));
        cdsPathField.setText(getCompanyService().findNameToken("__002__"));
        foliosPathField.setText(getCompanyService().findNameToken("__003__"));
        certDirField.setText(getCompanyService().findNameToken("__004__"));
        // The stored count is selected only if it equals one of the Integer items. On an
        // uneditable JComboBox, an unmatched value leaves the current selection unchanged.
        retryCountCombo.setSelectedItem(getCompanyService().countByName("__007__"));
        cfdiUrlField.setText(getCompanyService().findNameToken("__006__"));

        // Labels go in column 0 and inputs in column 1, with the inputs fixed at 550 pixels or 70
        // pixels for the combo. The separator in row 0 spans both columns.
        JPanel form = new JPanel(new MigLayout("insets 0", "", ""));
        form.add(DefaultComponentFactory.getInstance().createSeparator("Introduzca las Rutas para la Información Solicitada"), "span 2, wrap");
        form.add(new JLabel("Archivo ZIP Certificados Raíz"));
        form.add(zipPathField, "w 550!, wrap");
        form.add(new JLabel("Archivo TXT que contiene los CSD Emitidos"));
        form.add(cdsPathField, "w 550!, wrap");
        form.add(new JLabel("Archivo TXT que contiene los FOLIOS CFD Emitidos"));
        form.add(foliosPathField, "w 550!, wrap");
        form.add(new JLabel("Directorio Raíz que contiene todos los Certificados"));
        form.add(certDirField, "w 550!, wrap");
        form.add(new JLabel("Número de veces para intentar descargar los certificados"));
        form.add(retryCountCombo, "w 70!, wrap");
        form.add(new JLabel("Página Web para realizar las Validaciones sobre CFDI"));
        form.add(cfdiUrlField, "w 550!, wrap");
        // The constraint cell 1 8 places the button in the input column at row 8, which leaves row
        // 7 empty below the last field in row 6.
        form.add(GuiUtils.reporteForm(GuiUtils.createButton(new SavePathsAction(this))), "cell 1 8");
        form.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        return form;
    }

    final void savePaths() {
        // Text values are trimmed before they are stored, so leading or trailing spaces typed into
        // the fields are dropped.
        getCompanyService().setText("__001__", zipPathField.getText().trim());
        getCompanyService().setText("__002__", cdsPathField.getText().trim());
        getCompanyService().setText("__003__", foliosPathField.getText().trim());
        getCompanyService().setText("__004__", certDirField.getText().trim());
        // The retry count is stored as its text form; for example, selecting 3 writes "3".
        getCompanyService().setText("__007__", (retryCountCombo.getSelectedItem().toString()));
        getCompanyService().setText("__006__", cfdiUrlField.getText().trim());
        JOptionPane.showMessageDialog(getWindow(), "Las configuraciones se han sido guardadas", "Información", JOptionPane.INFORMATION_MESSAGE);
    }
}

/*
 * Builds the settings screen for scheduled imports. It has a SAT CFDI download section, shown only
 * when the license reports contabilidad, and a point-of-sale sales import section, shown only when
 * it reports pdv. createComponent loads each section's stored values from the company service,
 * lays them out and attaches listeners and save buttons. The two save methods write the same keys
 * back, then notify the TaskListener bean with the matching task type. The widget fields are
 * shared between building and saving, and they stay null for a section whose license check fails.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.cofac.Con.actions.AbstractController;
import com.belnovio.cofac.facade2.TaskListener;
import com.belnovio.cofac.facade2.TaskType;
import com.belnovio.cofac.ui.CronPanel;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXTitledSeparator;

public class ImportSettingsPanel extends AbstractController {

    /**
     * Created in createComponent only when the license has contabilidad; these four stay null
     * otherwise.
     */
    JCheckBox autoImportCheck;
    JComboBox daysBackCombo;
    JComboBox downloadTypeCombo;
    CronPanel timeConfig;
    /**
     * Created only when the license has pdv; both stay null otherwise.
     */
    JCheckBox pdvImportCheck;
    CronPanel pdvTimeConfig;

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
        if (getContext().getLicense().isContabilidad()) {
            autoImportCheck = GuiUtils.createCheckBox("Habilitar importación de CFDI's desde la página del SAT");
            // Offers 0 to 10 days. The stored count is boxed to an Integer and matched by
            // equality, so a stored 7 selects the eighth entry.
            daysBackCombo = GuiUtils.createComboBox(CollectionUtils.toList(new Integer[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}));
            downloadTypeCombo = GuiUtils.createComboBox();
            timeConfig = new CronPanel();

            boolean autoImportEnabled = getCompanyService().existsByName("__1105__");
            int daysBack = getCompanyService().countByName("__1106__");
            String downloadType = getCompanyService().findNameToken("__1107__");
            String timePattern = getCompanyService().findNameToken("__1108__");

            downloadTypeCombo.addItem("TODO");
            downloadTypeCombo.addItem("Emitidos");
            downloadTypeCombo.addItem("Recibidos");

            // trimToNull turns a blank stored value into null, so a never-saved type leaves
            // nothing selected. The save side writes a null selection back as an empty string
            // through trimToEmpty.
            downloadTypeCombo.setSelectedItem(StringUtils.trimToNull(downloadType));
            autoImportCheck.setSelected(autoImportEnabled);
            daysBackCombo.setSelectedItem(daysBack);
            timeConfig.setPattern(timePattern);
        }

        if (getContext().getLicense().isPdv()) {
            pdvImportCheck = GuiUtils.createCheckBox("Habilitar importación de Ventas desde otro PDV");
            pdvTimeConfig = new CronPanel();
            boolean pdvImportEnabled = getCompanyService().existsByName("__1120__");
            String pdvPattern = getCompanyService().findNameToken("__1121__");
            pdvImportCheck.setSelected(pdvImportEnabled);
            pdvTimeConfig.setPattern(pdvPattern);
        }

        // Column 1 is fixed at 180 px for labels and column 2 at 80 px for the combos, so each
        // label and combo pair shares a row and the "span 2" items cover both columns.
        JPanel panel = new JPanel(new MigLayout("insets 10", "[180!]3[80!]30[]0[fill,grow]"));

        // The widgets added here were created above under the same license check, so none of them
        // is null at this point.
        if (getContext().getLicense().isContabilidad()) {
            panel.add(new JXTitledSeparator("Importación Automática"), "span, growx, wrap 5");
            panel.add(autoImportCheck, "span, wrap");
            panel.add(GuiUtils.createSimpleLabel("Días hacia atrás para consultar"));
            panel.add(daysBackCombo, "growx, wrap");
            panel.add(GuiUtils.createSimpleLabel("Tipo de Descarga"));
            panel.add(downloadTypeCombo, "growx, wrap");
            panel.add(GuiUtils.createBoldLabel("Configurar la hora"), "span 2, wrap");
            panel.add(timeConfig, "span 2, grow, wrap 5");
            panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportSaveAction(this))), "span 2, wrap 20");
        }

        if (getContext().getLicense().isPdv()) {
            panel.add(pdvImportCheck, "span 2, wrap");
            panel.add(GuiUtils.createBoldLabel("Configurar la hora"), "span 2, wrap");
            panel.add(pdvTimeConfig, "span 2, grow, wrap 5");
            panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveImportAction(this))), "span 2, wrap 20");
        }

        // Listeners are attached only after the stored values are loaded. The explicit
        // updateAutoImportState call then sets the starting enabled state of the dependent
        // controls from the loaded flag.
        if (getContext().getLicense().isContabilidad()) {
            autoImportCheck.addActionListener(new SaveActionListener(this));
            updateAutoImportState();
        }

        if (getContext().getLicense().isPdv()) {
            pdvImportCheck.addActionListener(new ActionForwarder(this));
            updatePdvImportState();
        }

        return SwingHelper.createScrollPane(panel);
    }

    final void updateAutoImportState() {
        daysBackCombo.setEnabled(autoImportCheck.isSelected());
        downloadTypeCombo.setEnabled(autoImportCheck.isSelected());
        timeConfig.setEnabled(autoImportCheck.isSelected());
    }

    final void updatePdvImportState() {
        pdvTimeConfig.setEnabled(pdvImportCheck.isSelected());
    }

    /**
     * Writes the same keys that createComponent reads.
     */
    final void saveAutoImportSettings() {
        final String pattern = timeConfig.getPattern();

        // Writes the enabled flag, then the days back (the combo holds Integers, hence the cast),
        // then the download type, then the schedule pattern.
        getCompanyService().setFlag("__1105__", autoImportCheck.isSelected());
        getCompanyService().setInt("__1106__", (Integer) daysBackCombo.getSelectedItem());
        getCompanyService().setText("__1107__", StringUtils.trimToEmpty((String) downloadTypeCombo.getSelectedItem()));
        getCompanyService().setText("__1108__", pattern);

        // The TaskListener bean is notified only after all four values are written, and the
        // confirmation dialog comes last.
        getBean(TaskListener.class).onTask(TaskType.IMPORTACION_SAT);
        JOptionPane.showMessageDialog(getWindow(), "La información ha sido guardada", "Información", JOptionPane.INFORMATION_MESSAGE);
    }

    final void savePdvImportSettings() {
        final String pattern = pdvTimeConfig.getPattern();

        // Uses the same two keys that createComponent reads for the point-of-sale section.
        getCompanyService().setFlag("__1120__", pdvImportCheck.isSelected());
        getCompanyService().setText("__1121__", pattern);

        // Follows the same order as the SAT save, but uses the point-of-sale task type.
        getBean(TaskListener.class).onTask(TaskType.IMPORTACION_VENTAS_OTRO_PDV);
        JOptionPane.showMessageDialog(getWindow(), "La información ha sido guardada", "Información", JOptionPane.INFORMATION_MESSAGE);
    }
}

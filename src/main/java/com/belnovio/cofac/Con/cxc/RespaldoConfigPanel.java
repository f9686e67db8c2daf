/*
 * Builds a backup settings screen with two checkboxes, a read-only directory field filled by a
 * chooser, and a schedule panel, each loaded from a company setting. guardarConfiguracion checks
 * the directory when automatic backup is on, writes the two flags and two text values, then calls
 * the TaskListener bean with TaskType.RESPALDO. createComponent must run before chooseDirectory or
 * guardarConfiguracion, because both use the fields it assigns.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.cofac.ui.CronPanel;
import com.belnovio.cofac.Con.actions.AbstractController;
import com.belnovio.cofac.facade2.TaskListener;
import com.belnovio.cofac.facade2.TaskType;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Edits the automatic-backup settings and notifies the backup task when they are saved.
 */
public class RespaldoConfigPanel extends AbstractController {

    JCheckBox deshabilitarValidacionRespaldo;
    JCheckBox habilitarRespaldoAutomatico;
    JTextField directorioRespaldo;
    /**
     * Holds the schedule as a pattern string: setPattern on load and getPattern on save, with the
     * string stored as text under its own key.
     */
    CronPanel horaRespaldo;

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
        deshabilitarValidacionRespaldo = GuiUtils.createCheckBox("Deshabilitar Validación de Respaldo Automático Activado.");
        habilitarRespaldoAutomatico = GuiUtils.createCheckBox("Habilitar Respaldo Automático. ");
        directorioRespaldo = GuiUtils.createTextField();
        horaRespaldo = new CronPanel();


        // These keys must match the ones written in guardarConfiguracion.
        boolean deshabilitarValidacionRespaldoValue = getCompanyService().existsByName("__1103__");
        // The flags are read by presence through existsByName, while the directory and the
        // schedule are read as text with findNameToken.
        boolean habilitarRespaldoAutomaticoValue = getCompanyService().existsByName("__1100__");
        String directorioRespaldoValue = getCompanyService().findNameToken("__1101__");
        String horaRespaldoValue = getCompanyService().findNameToken("__1102__");


        deshabilitarValidacionRespaldo.setSelected(deshabilitarValidacionRespaldoValue);
        habilitarRespaldoAutomatico.setSelected(habilitarRespaldoAutomaticoValue);

        directorioRespaldo.setToolTipText("Directorio donde se guardara el respaldo");
        directorioRespaldo.setText(directorioRespaldoValue);

        // The text saved from getPattern in guardarConfiguracion is handed back to CronPanel
        // unchanged.
        horaRespaldo.setPattern(horaRespaldoValue);


        // Three columns with 3 px gaps. The first, fixed at 400 px, holds the directory field and
        // the second holds the select button, while label rows use span.
        JPanel panel = new JPanel(new MigLayout("insets 10", "[400!] 3 [] 3 [grow]"));
        panel.add(DefaultComponentFactory.getInstance().createSeparator("Respaldo"), "span, growx, wrap 15");

        panel.add(GuiUtils.createBoldLabel("NOTA: Se recomienda conectar un dispositivo externo como una Memoria Flash (Memoria USB) o Disco Duro Externo para hacer los respaldos"), "span, wrap");
        panel.add(GuiUtils.createBoldLabel("Hacerlos en el mismo disco duro puede ocasionar que no se recupere la información."), "span, wrap");
        panel.add(GuiUtils.createColoredSimpleLabel("NO CONFIGURAR UN RESPALDO Y DESHABILITAR SU NOTIFICACIÓN PUEDE CAUSAR PÉRDIDA DE TODA LA INFORMACIÓN", Color.RED), "span, wrap");
        panel.add(new JSeparator(SwingConstants.HORIZONTAL), "span, growx, wrap 10");


        panel.add(deshabilitarValidacionRespaldo, "span, wrap");
        panel.add(habilitarRespaldoAutomatico, "span, wrap 10");

        panel.add(GuiUtils.createBoldLabel("Seleccione el Directorio Destino"), "wrap");
        // The field is read-only, so its text changes only from code, such as chooseDirectory.
        panel.add(GuiUtils.setReadOnly(directorioRespaldo), "growx");
        panel.add(GuiUtils.createButton(new SelectDirectoryAction(this)), "wrap 10");
        panel.add(GuiUtils.createBoldLabel("Configure la Hora del Respaldo"), "wrap");
        panel.add(horaRespaldo, "span, wrap 10");

        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ReportSaveAction(this))));

        return panel;
    }

    /**
     * If the chooser returns null, the current directory is left unchanged.
     */
    final void chooseDirectory() {
        File dir = FileChooserHelper.chooseDirectory(getWindow(), "RespaldoGlobalConfigView");
        if (dir == null) {
            return;
        }
        directorioRespaldo.setText(dir.getAbsolutePath());
    }

    final void guardarConfiguracion() {
        // An empty directory is rejected only when automatic backup is enabled. The exception is
        // thrown before any value is written, so nothing is partly saved.
        if (habilitarRespaldoAutomatico.isSelected()) {
            // Only the length is checked, so a path made of blanks passes. With automatic backup
            // off, an empty path is accepted and stored as empty text.
            if (directorioRespaldo.getText().length() == 0) {
                throw new RuntimeException("Seleccione una carpeta para el almacenamiento del respaldo");
            }
        }

        // The pattern is read before any write, so if getPattern throws, none of the four settings
        // change.
        String pattern = horaRespaldo.getPattern();

        getCompanyService().setFlag("__1103__", deshabilitarValidacionRespaldo.isSelected());
        getCompanyService().setFlag("__1100__", habilitarRespaldoAutomatico.isSelected());
        getCompanyService().setText("__1101__", directorioRespaldo.getText());
        getCompanyService().setText("__1102__", pattern);

        // The listener is called after all four values are written, so it works with the new
        // settings.
        getBean(TaskListener.class).onTask(TaskType.RESPALDO);

        // Shown only after onTask returns. If onTask throws, the settings are already stored but
        // this message is not shown.
        JOptionPane.showMessageDialog(getWindow(), "La información ha sido guardada", "Información", JOptionPane.INFORMATION_MESSAGE);
    }
}

/*
 * Settings panel for automatic backups. buildPanel() creates two checkboxes, a directory field and
 * a time field, loads them from four settings keys and lays them out under warning labels. The
 * browse and save buttons reach back into this panel through BrowseBackupDirectoryAction and
 * SaveBackupAction. browseBackupDirectory() fills the read-only directory field.
 * saveBackupSettings() validates the fields, writes the same four keys back, reschedules the
 * backup job and confirms to the user. buildPanel() must run before either callback, because it
 * creates the fields those methods read.
 */
package com.belnovio.cofac.settings.panels;

import com.belnovio.cofac.accountpicker.ScheduleTimeField;
import com.belnovio.cofac.accounting2.FileChooserUtils;
import com.belnovio.cofac.jobs.BackgroundJobs;
import com.belnovio.cofac.jobs.JobType;
import com.belnovio.cofac.empresa.ui.BaseEmpresasPanel;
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

public class BackupConfigPanel extends BaseEmpresasPanel {

	/**
	 * The four input fields are created in buildPanel() and are read again by the save and browse
	 * callbacks, so they stay null until the panel has been built.
	 */
	JCheckBox disableBackupBox;
	JCheckBox enableBackupBox;
	JTextField backupDirField;
	ScheduleTimeField scheduleField;

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	protected JComponent buildPanel() {
		disableBackupBox = GuiUtils.createCheckBox("Deshabilitar Validación de Respaldo Automático Activado.");
		enableBackupBox = GuiUtils.createCheckBox("Habilitar Respaldo Automático. ");
		backupDirField = GuiUtils.createTextField();
		scheduleField = new ScheduleTimeField();

		// == FIRST LOAD
		boolean disableBackup = getSettings().getBoolean("__1103__");
		boolean enableBackup = getSettings().getBoolean("__1100__");
		String backupDir = getSettings().getString("__1101__");
		String schedule = getSettings().getString("__1102__");

		disableBackupBox.setSelected(disableBackup);
		enableBackupBox.setSelected(enableBackup);
		backupDirField.setToolTipText("Directorio donde se guardara el respaldo");
		backupDirField.setText(backupDir);
		scheduleField.setTimeText(schedule);

		// The first column is fixed at 400 px with 3 px gaps, which sets the width of the
		// read-only directory field placed in it.
		JPanel p = new JPanel(new MigLayout("insets 10", "[400!] 3 [] 3 [grow]"));
		DefaultComponentFactory fact = DefaultComponentFactory.getInstance();
		p.add(fact.createSeparator("Respaldo"), "span, growx, wrap 15");
		p.add(GuiUtils.createBoldLabel(
				"NOTA: Se recomienda conectar un dispositivo externo como una Memoria Flash (Memoria USB) o Disco Duro Externo para hacer los respaldos"),
				"span, wrap");
		p.add(GuiUtils.createBoldLabel(
				"Hacerlos en el mismo disco duro puede ocasionar que no se recupere la información."),
				"span, wrap");
		p.add(GuiUtils.createColoredSimpleLabel(
				"NO CONFIGURAR UN RESPALDO Y DESHABILITAR SU NOTIFICACIÓN PUEDE CAUSAR PÉRDIDA DE TODA LA INFORMACIÓN",
				Color.RED),
				"span, wrap");
		p.add(new JSeparator(SwingConstants.HORIZONTAL), "span, growx, wrap 10");

		p.add(disableBackupBox, "span, wrap");
		p.add(enableBackupBox, "span, wrap 10");
		p.add(GuiUtils.createBoldLabel("Seleccione el Directorio Destino"), "wrap");
		// The directory field is read-only, so from this panel the path can only change through
		// the browse button next to it.
		p.add(GuiUtils.setReadOnly(backupDirField), "growx");
		p.add(GuiUtils.createButton(new BrowseBackupDirectoryAction(this)), "wrap 10");
		p.add(GuiUtils.createBoldLabel("Configure la Hora del Respaldo"), "wrap");
		p.add(scheduleField, "span, wrap 10");
		p.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveBackupAction(this))));
		return p;
	}

	/**
	 * Lets the user pick a directory and shows its absolute path. The result is kept only in the
	 * text field until saveBackupSettings() runs.
	 */
	final void browseBackupDirectory() {
		File file = FileChooserUtils.selectDirectory(getParentWindow(), "RespaldoGlobalConfigView");
		// A null result means no directory was chosen. The field then keeps its previous text.
		if (file == null) {
			return;
		}

		backupDirField.setText(file.getAbsolutePath());
	}

	final void saveBackupSettings() {
		// Validation happens before any setting is written, so an enabled backup with no directory
		// leaves every stored value untouched. The message of the RuntimeException is the text
		// meant for the user.
		if (enableBackupBox.isSelected() && backupDirField.getText().length() == 0) {
			throw new RuntimeException("Seleccione una carpeta para el almacenamiento del respaldo");
		}
		String schedule = scheduleField.getTimeText();

		// These are the same four keys buildPanel() reads, so reopening the panel shows what was
		// saved here.
		getSettings().put("__1103__", disableBackupBox.isSelected());
		getSettings().put("__1100__", enableBackupBox.isSelected());
		getSettings().put("__1101__", backupDirField.getText());
		getSettings().put("__1102__", schedule);
		// The backup job is rescheduled after the new time and directory are stored, so that the
		// job runs with the values just saved instead of the old ones.
		lookup(BackgroundJobs.class).reschedule(JobType.RESPALDO);
		JOptionPane.showMessageDialog(getParentWindow(), "La información ha sido guardada", "Información",
				JOptionPane.INFORMATION_MESSAGE);
	}

}

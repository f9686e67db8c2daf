/*
 * Report panel that writes text files of rehires, modifications and terminations for a chosen date
 * and registro patronal. buildContent creates the date picker, the registro patronal combo and
 * three buttons, whose actions call generateAltas, generateModificaciones and generateBajas.
 * refreshState fills the combo from a session catalog. Each generate method hands a DispMag
 * service call to generateFile, which checks the inputs, builds the lines, asks for a destination
 * and writes the file.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accounting2.FileChooserUtils;
import com.belnovio.cofac.empresa.ui.ReportPanelBase;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.jdesktop.swingx.JXDatePicker;
import org.json.JSONObject;

public class DispMagBatchPanel extends ReportPanelBase {

	JXDatePicker	datePicker;
	JComboBox		registroPatronalCombo;

	public DispMagBatchPanel() {
	}

	@Override
	public String getTitle() {
		return "Nómina » Carga Batch DispMag/IDSE";
	}

	@Override
	public String getDescription() {
		return "Genera los formatos de reingresos, modificaciones y bajas para Dispositivos Magnéticos y su carga batch en el IDSE";
	}

	@Override
	protected JComponent buildContent() {
		this.datePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
		this.registroPatronalCombo = GuiUtils.createAutocompletionComboBox();
		// Columns are the label, a fixed 120-pixel input column and three button columns. Each
		// button spans both rows, so the date and the registro patronal inputs stack beside them.
		final JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[120!]10[]5[]5[]"));
		panel.add(GuiUtils.createSimpleLabel("Fecha"), "al r");
		panel.add(this.datePicker, "growx");
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ReentryAction(this))), "spany 2");
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ModificationsFormAction(this))), "spany 2");
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new BajasAction(this))), "spany 2, wrap");
		panel.add(GuiUtils.createSimpleLabel("Registro Patronal"), "al r");
		panel.add(this.registroPatronalCombo, "growx, wrap");
		return panel;
	}

	@Override
	protected void refreshState() {
		// Both inputs follow the connection state. The combo is emptied on every refresh, so items
		// never pile up across refreshes, and it stays empty while disconnected.
		this.datePicker.setEnabled(this.getContext().isConnected());
		this.registroPatronalCombo.setEnabled(this.getContext().isConnected());
		this.registroPatronalCombo.removeAllItems();
		if(this.getContext().isConnected()) {
			final JSONObject catalog = getSession().getCatalog("__070__");
			final List<String> strings = new ArrayList<String>();
			// The raw double cast lets the JSON key set be iterated as strings; only the keys are
			// used, and they are added in sorted order.
			for(final String key : (Set<String>) (Set) catalog.keySet()) {
				strings.add(key);
			}
			strings.stream().sorted().forEach((str) -> {
				this.registroPatronalCombo.addItem(str);
			});
			// Selects the first sorted key, or no item when the catalog has no keys; generateFile
			// then rejects the null selection.
			this.registroPatronalCombo.setSelectedIndex(strings.size() > 0 ? 0 : -1);
		}
	}

	/**
	 * The generator receives the picked date and registro patronal and returns the file's lines; a
	 * missing value of either raises a RuntimeException before anything is generated.
	 */
	private void generateFile(final BiFunction<Date, String, List<String>> generator, final String shortName) {
		final Date date = this.datePicker.getDate();
		final String rp = (String) this.registroPatronalCombo.getSelectedItem();
		if(date == null) { throw new RuntimeException("La fecha es requerida"); }
		if(rp == null) { throw new RuntimeException("El registro patronal es requerido"); }
		// The lines are built before the destination is chosen, so cancelling the chooser discards
		// them.
		final List<String> lines = generator.apply(date, rp);
		// The suggested name is shortName, the registro patronal and the formatted date joined by
		// hyphens, plus ".txt". A null result ends the method without writing.
		final File FILE = FileChooserUtils.chooseDestination(getWindow(), new File(shortName + "-" + rp + "-" + FormatUtils.SimpleDateFormatGuion.format(date) + ".txt"), "dispmag");
		if(FILE == null) { return; }
		// An existing file is replaced only after the user confirms with OK; any other answer
		// aborts.
		if(FILE.exists()) {
			if(JOptionPane.showConfirmDialog(this.getOwnerComponent(), "El archivo ya existe, ¿Desea reemplazarlo?", "Archivo Existente", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) { return; }
		}
		try {
			// Writes in Cp1252 with the system line separator, and append=false replaces any
			// earlier content.
			FileUtils.writeLines(FILE, "Cp1252", lines, false);
			JOptionPane.showMessageDialog(this.getOwnerComponent(), "Archivo Generado", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
		} catch(final IOException e2) {
			// An I/O failure is printed and rethrown unchecked, so the success message never
			// appears.
			e2.printStackTrace();
			throw new RuntimeException(e2);
		}
	}

	final void generateAltas() {
		this.generateFile((fecha, rp) -> this.getDispMagService().buildAltas(fecha, rp), "Altas");
	}

	final void generateModificaciones() {
		this.generateFile((fecha, rp) -> this.getDispMagService().buildModificaciones(fecha, rp), "Modificaciones");
	}

	final void generateBajas() {
		this.generateFile((fecha, rp) -> this.getDispMagService().buildBajas(fecha, rp), "Bajas");
	}
}

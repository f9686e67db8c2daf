/*
 * Form panel that writes text files of reentries, modifications and terminations for a chosen date
 * and employer registration. reloadData fills the registration combo from the keys of a catalog
 * JSON object. Each export method passes exportFile a line builder from the report service and a
 * file prefix. exportFile checks the inputs, builds the lines, asks where to save them and writes
 * them.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.ui.dates.DatePickerField;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class DispMagBatchPanel extends AbstractFormPanel {
	DatePickerField fechaField;
	JComboBox registroPatronalCombo;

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
	protected JComponent createFormContent() {
		fechaField = new DatePickerField(LocalDate.now());
		registroPatronalCombo = GuiUtils.createAutocompletionComboBox();
		// Column layout: a label, a date field fixed at 120 pixels, then the three buttons. Each
		// button spans both rows, so the registration combo sits under the date field.
		JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[120!]10[]5[]5[]"));
		panel.add(GuiUtils.createSimpleLabel("Fecha"), "al r");
		panel.add(fechaField, "growx");
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new GenerarReingresosAction(this))), "spany 2");
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ModificacionesAction(this))), "spany 2");
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new GenerarBajasAction(this))), "spany 2, wrap");
		panel.add(GuiUtils.createSimpleLabel("Registro Patronal"), "al r");
		panel.add(registroPatronalCombo, "growx, wrap");
		return panel;
	}

	@Override
	protected void reloadData() {
		// Without a license, both inputs are disabled and the combo is left empty, so any export
		// fails the registration check.
		fechaField.setEnabled(getLicenseChecker().isLicensed());
		registroPatronalCombo.setEnabled(getLicenseChecker().isLicensed());
		registroPatronalCombo.removeAllItems();
		if (getLicenseChecker().isLicensed()) {
			JSONObject json = getCatalogoDao().jsonObjetoPorClave("__070__");
			ArrayList list = new ArrayList();
			for(String key:(Set<String>) (Set) json.keySet()){
				list.add(key);
			}
			// Keys are added in sorted order and the first one is selected. An empty catalog
			// object selects index -1.
			list.stream().sorted().forEach(pair -> registroPatronalCombo.addItem(pair));
			registroPatronalCombo.setSelectedIndex(list.size() > 0 ? 0 : -1);
		}
	}

	private void exportFile(BiFunction<LocalDate, String, List<String>> lineBuilder, String prefix) {
		LocalDate fecha = fechaField.getLocalDate();
		String registroPatronal =  (String) registroPatronalCombo.getSelectedItem();
		if (fecha == null) {
			throw new RuntimeException("La fecha es requerida");
		} else if (registroPatronal == null) {
			throw new RuntimeException("El registro patronal es requerido");
		} else {
			// The lines are built before the save dialog opens, so a failing report call stops the
			// export before any file is asked for.
			List lines = (List) lineBuilder.apply(fecha, registroPatronal);
			// The suggested name joins the prefix, registration and date with hyphens, e.g.
			// Bajas-<registration>-<date>.txt.
			File file = FileChooserHelper.chooseSaveFile(getWindow(), new File(prefix + "-" + registroPatronal + "-" + fecha.format(LocalDateUtils.SimpleDateFormatGuion) + ".txt"), "dispmag");
			// Choosing no file, or declining the overwrite prompt, returns without writing
			// anything.
			if (file == null) {
				return;
			} else if (file.exists() && JOptionPane.showConfirmDialog(getWindow(), "El archivo ya existe, ¿Desea reemplazarlo?", "Archivo Existente", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
				return;
			} else {
				try {
					// Writes in Cp1252 and replaces any existing content, since append is false.
					// An I/O failure is printed and then rethrown as an unchecked exception.
					FileUtils.writeLines(file, "Cp1252", lines, false);
					JOptionPane.showMessageDialog(getWindow(), "Archivo Generado", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
				} catch (IOException ex) {
					ex.printStackTrace();
					throw new RuntimeException(ex);
				}
			}
		}
	}

	final void exportAltas() {
		exportFile((fecha, registroPatronal) -> getReportService().getFechasPorTexto(fecha, registroPatronal), "Altas");
	}

	final void exportModificaciones() {
		exportFile((fecha, registroPatronal) -> getReportService().getListaCadenas(fecha, registroPatronal), "Modificaciones");
	}

	final void exportBajas() {
	    exportFile((fecha, registroPatronal) -> getReportService().getListaRegistros(fecha, registroPatronal), "Bajas");
	}
}

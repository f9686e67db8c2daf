/*
 * Lists, imports and downloads the issued CFD folio records through a paged catalog table with
 * text filters, backed by the service's count and find calls. The toolbar actions call
 * startDownload and startImport, which hand the work to background threads sharing one lazily
 * built ProgressDialog. importFile parses a pipe-separated text file from the line after the last
 * one imported, so repeated imports only send newly appended rows to the service. The index of the
 * next unread line is stored back as an int setting once the import finishes, and closing the
 * progress dialog acts as a cancel.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.catalog.filter.FilterEntry;
import com.belnovio.cofac.dto.global.FoliosCfdEmitidoDto;
import com.belnovio.cofac.empresa.ui.AbstractCatalogPanel;
import com.belnovio.cofac.empresa.ui.ActionButtonAction;
import com.belnovio.cofac.empresa.ui.SplitToggleAction;
import com.belnovio.cofac.empresa.ui.progress.ProgressDialog;
import com.belnovio.cofac.helpers.ErrorUtils;
import com.belnovio.cofac.accounting2.FileChooserUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

/**
 * Implementa la funcionalidad de manejo de los Folios CFD emitidos por el SAT.
 */
public class FoliosCfdEmitidosPanel extends AbstractCatalogPanel<FoliosCfdEmitidoDto> {

	/**
	 * Created on the first download or import and reused by both afterwards; its visibility
	 * doubles as the cancel flag checked in importFile.
	 */
	ProgressDialog progressDialog;

	public FoliosCfdEmitidosPanel() {
		super(true);
	}

	@Override
	public String getTitle() {
		return "Global » Folios CFD Emitidos";
	}

	@Override
	public String getDescription() {
		return "Maneja el Listado de los Folios CFD Emitidos por el SAT";
	}

	@Override
	protected JPanel buildPanel(JPanel panel) {
		// A panel passed in is extended in place; only a null argument gets a fresh MigLayout
		// panel.
		if (panel == null)
			panel = new JPanel(new MigLayout("insets 0"));

		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DownloadAction(this))));
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportAction3(this))));
		panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ActionButtonAction(this))));

		// The empty label takes the full remaining width, pushing the split toggle to the right
		// edge.
		panel.add(new JLabel(), "width 100%");

		final JToggleButton toggleBtn = new JToggleButton(new SplitToggleAction(this,
				(JSplitPane) getSplitPane(), getTableComponent(), getFilterComponent()));
		panel.add(GuiUtils.reporteForm(toggleBtn));
		return panel;
	}

	@Override
	protected PojoTable createTable() {
		// Each column's first argument is the DTO property it reads, so renaming a DTO field
		// requires changing it here too.
		PojoColumn[] cols = new PojoColumn[] {
				new DefaultPojoColumn("rfc", "RFC", "Registro Federal de Contribuyente"),
				new DefaultPojoColumn("noAprobacion", "Número", "Número de Aprobación"),
				new DefaultPojoColumn("anoAprobacion", "Año", "Año de Aprobación"),
				new DefaultPojoColumn("serie", "Serie"),
				new DefaultPojoColumn("folioInicial", "Folio Inicial"),
				new DefaultPojoColumn("folioFinal", "Folio Final"),
		};

		return new PojoTable(FoliosCfdEmitidoDto.class, cols, false, true);
	}

	@Override
	protected List<FilterEntry> createFilters() {
		final List<FilterEntry> items = new ArrayList<>();
		// Each text filter targets a property path with the "e." prefix, which the service
		// receives inside the filter list.
		items.add(new FilterEntry("RFC", new TextFilterProperty("e.rfc", this)));
		items.add(new FilterEntry("Serie", new TextFilterProperty("e.serie", this)));
		items.add(new FilterEntry("No. de Aprobación", new TextFilterProperty("e.noAprobacion", this)));
		return items;
	}

	@Override
	protected int countRecords(final List<Filter> filters) {
		return getService().countFoliosCfdEmitidos(filters);
	}

	@Override
	protected List<FoliosCfdEmitidoDto> fetchRecords(final List<Filter> filters, final List<Order> orders, final int first, final int pageSize) {
		return getService().findFoliosCfdEmitidos(filters, orders, pageSize, first);
	}

	final void startDownload() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(getParentWindow());
		}
		final ProgressDialog progress = progressDialog;
		final String downloadURL = getService().getStringSetting("__003__");
		// A missing or blank URL setting throws an IllegalArgumentException here, before any
		// thread or dialog is started.
		Assert.hasText(downloadURL, "No se ha definido la configuracion de la ruta " +
				"para el archivo .txt de los Folios CFD emitidos por el SAT");
		Thread t = new Thread(new FileDownloadTask(this, downloadURL, progress));
		t.setName("DownloaderThread");
		t.start();
		progressDialog.showProgress("Descargando", downloadURL);
	}

	final void startImport() {
		// A null file means the chooser was cancelled, so nothing is started and no dialog is
		// built.
		final File inputFile = FileChooserUtils.chooseFile(getParentWindow());
		if (inputFile == null)
			return;
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(getParentWindow());
		}
		final ProgressDialog progress = progressDialog;
		// The shared dialog may still hold values from a previous run, so it is reset to 0 of 100
		// before the task starts.
		progress.setValue(0);
		progress.setMaximum(100);
		Thread t = new Thread(new ZoneImportTask(this, inputFile, progress));
		t.setName("ImporterThread");
		t.start();
		progressDialog.showProgress("Importando", "");
	}

	/**
	 * Returns true only after records were sent to the service and the resume index was saved;
	 * cancellation, an empty delta or nothing new returns false, and parse or read errors are
	 * thrown as RuntimeException.
	 */
	private boolean importFile(final File inputFile, final ProgressDialog progress) {
		final String tk = "__1001__";
		// Holds the index of the next line to read; 0 means nothing was imported yet.
		int latestLineRead = getService().getIntSetting(tk);
		final List<FoliosCfdEmitidoDto> dtos = new ArrayList<>();
		progress.setProgressVisible(false);
		progress.setMessage("Leyendo archivo...");
		List<String> lines = null;
		try {
			lines = FileUtils.readLines(inputFile);
		} catch (IOException ex) {
			throw new RuntimeException("Ocurrió un error al leer el archivo: " + ErrorUtils.describeError(ex));
		}
		// A dialog closed by the user while the file was being read is treated as a cancel.
		if (!progress.isVisible()) return false;
		System.out.println("Lines: " + lines.size());
		// Index 0 is a header, so a file with one line or none has no data.
		if (lines.size() <= 1) {
			throw new RuntimeException("El archivo no contiene informacion");
		}
		progress.setMessage("Buscando registros nuevos...");
		// resume after the last imported line; line 0 is the header
		int lineStart = latestLineRead == 0 ? 1 : latestLineRead;
		int i;
		for (i = lineStart; i < lines.size(); ++i) {
			String line = lines.get(i);
			// String.split drops trailing empty fields, so "X|1|2|S|1|" yields 5 parts and is
			// rejected, while a trailing pipe after six filled fields still yields 6.
			final String[] data = line.split("\\|");
			if (data.length != 6) {
				throw new RuntimeException("La linea " + (i + 1) + " tiene un formato incorrecto");
			}
			FoliosCfdEmitidoDto dto = new FoliosCfdEmitidoDto();
			dto.setRfc(StringUtils.trimToEmpty(data[0]));
			try {
				// Integer.parseInt does not trim, so a number with surrounding spaces fails here.
				dto.setNoAprobacion(Integer.parseInt(data[1]));
			} catch (NumberFormatException nfe) {
				throw new RuntimeException("El número de aprobacion está mal formado en la linea: " + (i + 1));
			}
			try {
				dto.setAnoAprobacion(Integer.parseInt(data[2]));
			} catch (NumberFormatException nfe) {
				throw new RuntimeException("El año de aprobacion está mal formado en la linea: " + (i + 1));
			}
			dto.setSerie(StringUtils.trimToEmpty(data[3]));
			try {
				dto.setFolioInicial(Integer.parseInt(data[4]));
			} catch (NumberFormatException nfe) {
				throw new RuntimeException("El folio inicial está mal formado en la linea: " + (i + 1));
			}
			try {
				dto.setFolioFinal(Integer.parseInt(data[5]));
			} catch (NumberFormatException nfe) {
				throw new RuntimeException("El folio final está mal formado en la linea: " + (i + 1));
			}
			//Validations:
			if (dto.getRfc().length() < 12 || dto.getRfc().length() > 13) {
				throw new RuntimeException("El rfc esta mal formado en la linea: " + (i + 1));
			}
			dtos.add(dto);
			if (!progress.isVisible()) break;
		}
		// If the loop broke on a cancel, nothing is sent and the resume index is not advanced.
		if (!progress.isVisible()) return false;
		System.out.println("Importando: " + dtos.size());
		// Happens when the saved index is already at or past the last line, for example a file
		// re-imported unchanged.
		if (dtos.size() == 0) {
			JOptionPane.showMessageDialog(getParentWindow(), "No se encontraron cambios en el archivo desde la última importación con un total de registros: " + lines.size(), "Sin Cambios", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		progress.setMessage("Importando " + dtos.size() + " registros...");
		progress.setIndeterminate(false);
		progress.setMaximum(dtos.size());
		progress.setValue(0);
		getService().importFoliosCfdEmitidos(dtos, new ImportProgressListener(this, progress));
		lines = null;
		System.gc();
		// After a full pass i equals lines.size(); with 101 lines, 101 is stored, and a later
		// 151-line file reads only indices 101 to 150, 50 records.
		getService().setIntSetting(tk, i);
		return true;
	}
}

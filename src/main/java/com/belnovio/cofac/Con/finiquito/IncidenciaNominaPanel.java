/*
 * Lists payroll incidences in a paged, filterable table and lets the user add, edit, delete,
 * import and export them. Pages are counted and loaded through the nomina service under the user's
 * filters. Add and edit share one cached PayrollIncidentDialog, built from employees in Alta and
 * from the capturable concepts of both services, and reloadData discards it. exportToExcel writes
 * a spreadsheet template that importFromExcel reads back, saving each non-zero cell as an
 * incidence for a period the user picks.
 */
package com.belnovio.cofac.Con.finiquito;

import static com.belnovio.cofac.util2.ExcelHelper.closeWorkbook;
import static com.belnovio.cofac.util2.ExcelHelper.getCellDecimal;
import static com.belnovio.cofac.util2.ExcelHelper.getOrCreateRow;
import static com.belnovio.cofac.util2.ExcelHelper.getSheetByIndex;
import static com.belnovio.cofac.util2.ExcelHelper.openWorkbookFile;
import static com.belnovio.cofac.util2.ExcelHelper.setCellString;
import static com.belnovio.cofac.util2.ExcelHelper.setCellValue;
import static com.belnovio.common.querier.FilterFactory.eq;
import static com.belnovio.common.util.CollectionUtils.toList;
import static com.belnovio.common.util.GuiUtils.createButton;
import static com.belnovio.common.util.GuiUtils.reporteForm;
import static org.apache.commons.lang3.StringUtils.substring;
import static org.apache.commons.lang3.StringUtils.trimToEmpty;

import com.belnovio.cofac.Con.actions.CompanyObservingAction;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.actions.SingleRowObservingAction;
import com.belnovio.cofac.Con.payroll.PayrollIncidentDialog;
import com.belnovio.cofac.Con.payroll.PeriodSelectionDialog;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaNominaDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.util2.DtoCopier;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class IncidenciaNominaPanel extends PojoPagedPanel<IncidenciaNominaDto> {

	/**
	 * Add/edit dialog, built on first use with its employee and concept lists and reused until
	 * reloadData clears it.
	 */
	PayrollIncidentDialog incidenciaForm;
	PeriodSelectionDialog periodoSelector;
	
	public IncidenciaNominaPanel() {
		super(false, true);
	}

	@Override
	public String getTitle() {
		return "Nóminas » Incidencias del Periodo";
	}

	@Override
	public String getDescription() {
		return "Administra las incidencias de los periodos que se aplicarán a los cálculos de nómina";
	}

	@Override
	protected JPanel createButtonPanel(JPanel panel) {
		// Buttons are appended to the caller's panel when one is given; otherwise a new borderless
		// MigLayout panel holds them.
		if(panel == null) panel = new JPanel(new MigLayout("insets 0"));
		panel.add(reporteForm(createButton(new ResetAction(this))));
		panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
		panel.add(reporteForm(createButton(new CompanyObservingAction(this))));
		panel.add(reporteForm(createButton(new SingleRowObservingAction(this))));
		panel.add(reporteForm(createButton(new DeleteIncidenciaAction(this))));
		panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
		panel.add(reporteForm(createButton(new ImportIncidenciasAction2(this))));
		panel.add(reporteForm(createButton(new LayoutAction(this))));
		panel.add(new JLabel(), "width 100%");
		// The content component is cast to JSplitPane, so it must be one or building the bar
		// throws ClassCastException.
		panel.add(reporteForm(new JToggleButton(new NavigatorFilterAction(this, (JSplitPane)getContentComponent(), this.getTablePanel(), getSearchPanel()))));
		return panel;
	}

	@Override
	protected PojoTable createTable() {
		return new PojoTable(IncidenciaNominaDto.class, new PojoColumn[] {
			new DefaultPojoColumn("creacion", "Creación", "Fecha de creación de la incidencia", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
			new ColumnBuilder("empleadoNumero", "No.", "Número de empleado").setExportFields("empl.numero"),
			new ColumnBuilder("personaNombre", "Empleado", "Nombre del empleado").setExportFields("p.nombre"),
			new ColumnBuilder("empleadoPeriodicidad", "Periodicidad", "Indica la periodicidad del empleado").setExportFields("empl.periodicidad"),
			new DefaultPojoColumn("concepto", "Concepto", "Clave del concepto al que aplicará la incidencia"),
			new DefaultPojoColumn("conceptoTipo", "Tipo", "Tipo del concepto al que aplicará la incidencia"),
			new DefaultPojoColumn("conceptoDescripcion", "Descripción", "Descripción del concepto al que aplicará la incidencia"),
			new DefaultPojoColumn("anio", "Año", "Año donde aplicará"),
			new DefaultPojoColumn("periodo", "Periodo", "Periodo al que aplicará"),
			new DefaultPojoColumn("valor", "Valor", "Valor de la incidencia que puede ser en importe, días o minutos", CellRendererFactory.of(FormatUtils.MillionFormat)),
			new DefaultPojoColumn("automatica", "Automatica"),
		}, false, true);
	}

	@Override
	protected List<FilterPropertyWrapper> createFilters() {
		// Each filter pairs a label with a query field; the periodicity combo offers only these
		// five values.
		List list = new ArrayList<>();
		list.add(new FilterPropertyWrapper("Periodicidad", new ComboFilterProperty("empl.periodicidad", this,
			new Object[] { "Semanal", "Decenal", "Catorcenal", "Quincenal", "Mensual" }
		)));		
		list.add(new FilterPropertyWrapper("No.", new IntegerFilterProperty("empl.numero",this)));
		list.add(new FilterPropertyWrapper("Empleado", new TextFilterProperty("p.nombre",this)));
		list.add(new FilterPropertyWrapper("Concepto", new TextFilterProperty("e.concepto",this)));
		list.add(new FilterPropertyWrapper("Descripción", new TextFilterProperty("e.conceptodescripcion",this)));
		list.add(new FilterPropertyWrapper("Año", new IntegerFilterProperty("e.anio",this)));
		list.add(new FilterPropertyWrapper("Periodo", new IntegerFilterProperty("e.periodo",this)));
		return list;
	}

	@Override
	protected void reloadData() {
		// Dropping the cached dialog makes the next add or edit fetch employees and concepts
		// again.
		super.reloadData();
		incidenciaForm = null;
	}

	@Override
	protected void onAdd() {
		// Lists are fetched only when no dialog is cached: employees in Alta ordered by number,
		// plus capturable concepts from both services.
		if(incidenciaForm == null) {
			List<EmpleadoNominaDto> empleados = getNominaService().findEmpleadosNomina(
				toList(eq("e.status", "Alta")),
				toList(Order.asc("e.numero")),
				-1, -1
			);
			// Conceptos capturables de ambos servicios
			List<ConceptoNominaDto> conceptos = getCompanyService().findConceptosNomina(
				toList(eq("e.capturable", Boolean.TRUE)),
				null, -1, -1
			);
			List<ConceptoNominaDto> conceptos2 = getNominaService().findConceptosNomina(
				toList(eq("e.capturable", Boolean.TRUE)),
				null, -1, -1
			);
			// Concepts from both services are merged, company ones first, then sorted by clave;
			// Collections.sort is stable, so equal claves keep that order.
			List<ConceptoNominaDto> concepts = new ArrayList<>();
			concepts.addAll(conceptos);
			concepts.addAll(conceptos2);
			Collections.sort(concepts, new CaptureClaveComparator(this)); 
			incidenciaForm = new PayrollIncidentDialog(getWindow(), getCompanyService(),
				getNominaService(), getRecordService(), empleados, concepts);
		}
		// editIncidencia(null) opens a blank incidence; only a true result inserts it into the
		// model and refreshes.
		if(incidenciaForm.editIncidencia(null)) {
			IncidenciaNominaDto incidencia = incidenciaForm.getIncidencia();
			getTable().getPojoModel().insertPojo(incidencia);
			refresh();
		}
	}

	@Override
	protected void onDoubleClick() {
		if(incidenciaForm == null) {
			List<EmpleadoNominaDto> empleados = getNominaService().findEmpleadosNomina(
				toList(eq("e.status", "Alta")),
				toList(Order.asc("e.numero")),
				-1, -1
			);
			// Conceptos capturables de ambos servicios
			List<ConceptoNominaDto> conceptos = getCompanyService().findConceptosNomina(
				toList(eq("e.capturable", Boolean.TRUE)),
				null, -1, -1
			);
			List<ConceptoNominaDto> conceptos2 = getNominaService().findConceptosNomina(
				toList(eq("e.capturable", Boolean.TRUE)),
				null, -1, -1
			);
			List<ConceptoNominaDto> concepts = new ArrayList<>();
			concepts.addAll(conceptos);
			concepts.addAll(conceptos2);
			Collections.sort(concepts, new EditClaveComparator(this)); 
			incidenciaForm = new PayrollIncidentDialog(getWindow(), getCompanyService(),
				getNominaService(), getRecordService(), empleados, concepts);
		}
		// The dialog edits what DtoCopier returns, not the selected row object; updatePojo runs
		// only when editing returns true.
		IncidenciaNominaDto incidencia = DtoCopier.copyIncidenciaNomina(getSelectedDto());
		if(incidenciaForm.editIncidencia(incidencia)) {
			incidencia = incidenciaForm.getIncidencia();
			getTable().getPojoModel().updatePojo(incidencia);
		}
	}

	@Override
	protected void deleteSelected() {
		int option = JOptionPane.showConfirmDialog(getWindow(),
			"¿Desea eliminar las incidencias seleccionadas?", 
			"Confirmación", JOptionPane.OK_CANCEL_OPTION, 
			JOptionPane.WARNING_MESSAGE);
		// Any answer other than OK, including closing the dialog, leaves the data untouched.
		if(option != JOptionPane.OK_OPTION) return;
		// Rows are cancelled and removed one at a time; if a cancel throws, the earlier rows are
		// already gone.
		for(IncidenciaNominaDto id : getSelectedDtos()) {
			getRecordService().cancelIncidenciaNomina(id.getId());
			getTable().getPojoModel().deletePojo(id);
		}
	}

	@Override
	protected int countPojos(List<Filter> filters) {
		return getNominaService().countIncidenciasNomina(filters);
	}

	@Override
	protected List<IncidenciaNominaDto> loadPojos(List<Filter> filters, List<Order> orders, int firstRow, int rows) {
		return getNominaService().findIncidenciasNomina(filters, orders, rows, firstRow);
	}
	
	/**
	 * Reads the first sheet in the layout exportToExcel writes: concept codes in row 0 from column
	 * 2, descriptions in row 1, then one employee per row. Header errors abort before any data is
	 * read, and a cancelled chooser does nothing.
	 */
	final void importFromExcel() {
		File file = FileChooserHelper.chooseExcel(getWindow());
		if(file == null) return;
		Workbook book = openWorkbookFile(file);
		// The finally block closes the workbook on every exit, including errors and a cancelled
		// period dialog.
		try {
			Sheet sheet = getSheetByIndex(book, 0);
			int lastRowNum = sheet.getLastRowNum();
			// getLastRowNum is zero-based, so a value below 1 means the sheet has at most its code
			// row.
			if(lastRowNum < 1) {
				throw new RuntimeException("El archivo está vacío");
			}
			List<ConceptoNominaDto> conceptos = getCompanyService().findConceptosNomina(
				toList(eq("e.capturable", Boolean.TRUE)), 
				null, -1, -1);
			List<ConceptoNominaDto> conceptos1 = getNominaService().findConceptosNomina(
				toList(eq("e.capturable", Boolean.TRUE)), 
				null, -1, -1);
			List<ConceptoNominaDto> conceptos3 = new ArrayList<>();
			conceptos3.addAll(conceptos);
			conceptos3.addAll(conceptos1);
			// Keys join tipo and clave, for example Percepcion::001; on a duplicate key the nomina
			// service entry overwrites the company one.
			Map<String, ConceptoNominaDto> conceptosMap = new HashMap<>();
			for(ConceptoNominaDto d : conceptos3) {
				conceptosMap.put(d.getTipo() + "::" + d.getClave(), d);
			}
			List<EmpleadoNominaDto> empleados = getNominaService().findEmpleadosNomina(
				toList(eq("e.status", "Alta")), 
				null, -1, -1);
			// Only employees in Alta are indexed, by number, so any other number fails the import
			// at its row.
			Map<Integer,EmpleadoNominaDto> empleadosMap = new HashMap<>();
			for(EmpleadoNominaDto d : empleados) {
				empleadosMap.put(d.getNumero(), d);
			}

			Row row = getOrCreateRow(sheet, 0);
			// getLastCellNum is one past the last cell index, so the loop visits column 2 through
			// the last header cell; columns 0 and 1 hold the number and the name.
			short lastCellNum = row.getLastCellNum();
			Map<Integer,String> clavesPorColumna = new HashMap<>();
			for(int i=2; i<lastCellNum; i++) {
				Cell cell = row.getCell(i);
				// Blank, non-text or whitespace-only header cells get no entry in
				// clavesPorColumna, and the data cells under them are skipped.
				if(cell == null || cell.getCellType() != CellType.STRING) continue;
				String nombre = trimToEmpty(cell.getStringCellValue());
				if(nombre.length() == 0) continue;
				// Averiguamos el tipo y la clave
				String tipo;
				String clave;
				// Example: header P-001 yields tipo Percepcion, clave 001 and key Percepcion::001;
				// a header without a P- or D- prefix aborts the import.
				if(nombre.startsWith("P-")) {
					tipo = "Percepcion";
					clave = substring(nombre, 2);
				} else if(nombre.startsWith("D-")) {
					tipo = "Deduccion";
					clave = substring(nombre, 2);
				} else {
					throw new RuntimeException("La clave del concepto no indica si es percepción o deducción");
				}
				if(clave.length() == 0) {
					throw new RuntimeException("La clave del concepto está vacía");
				}
				String clave2 = tipo + "::" + clave;
				// A concept may head only one column; a second P-001 anywhere in the header aborts
				// the import.
				if(clavesPorColumna.containsValue(clave2)) {
					throw new RuntimeException("Existe un nombre columna repetido: "+ nombre);
				}
				if(!conceptosMap.containsKey(clave2)) {
					throw new RuntimeException("El concepto '" + clave +"' de tipo '"+ tipo +"' no es capturable");
				}
				clavesPorColumna.put(i, clave2);
			}

			// Fila por fila
			List<IncidenciaNominaDto> incidencias   = new ArrayList<>();
			String periodicidad = null;
			// Data starts below the code and description rows; lastRowNum is zero-based, hence the
			// inclusive bound.
			int firstRow = 2;
			int rowIndex = 0;
			int colIndex = 0;
			try {
				for(rowIndex=firstRow; rowIndex<=lastRowNum; rowIndex++) {
					row = getOrCreateRow(sheet, rowIndex);
					colIndex = 0;
					// Column 0 is read as a decimal and truncated by intValue, so 15.9 becomes
					// employee 15.
					Integer numero = getCellDecimal(row, colIndex++).intValue();
					colIndex++; // Ignoramos el Nombre
					// A row whose number reads as zero ends the import; rows after it are ignored
					// even if they hold data.
					if(numero == 0) break;
					// Revisa que el empleado exista o si ya no está en alta
					EmpleadoNominaDto empleado = empleadosMap.get(numero);
					if(empleado == null) {
						throw new RuntimeException("El empleado '"+ numero +"' no existe o ya no está en Alta");
					}
					// Revisa que la periodicidad sea igual para todos
					if(periodicidad == null) {
						periodicidad = empleado.getPeriodicidad();
					} else if(!periodicidad.equals(empleado.getPeriodicidad())) {
						throw new RuntimeException("La periodicidad de todos los empleados no es la misma: '"+ periodicidad +"' y '"+ empleado.getPeriodicidad() +"'");
					}
					// colIndex starts at 2 like i and advances on every column, skipped or not, so
					// it stays equal to i.
					for(int i=2; i<lastCellNum; i++) {
						String clave = clavesPorColumna.get(i);
						ConceptoNominaDto c = conceptosMap.get(clave);
						// Columns whose header was skipped carry no concept and are ignored.
						if(c == null) {
							colIndex++;
							continue;
						}
						// Amounts that eqZero reports as zero are skipped; any other amount
						// becomes one incidence carrying the concept's clave, description, type
						// and virtual flag.
						BigDecimal importe = getCellDecimal(row, colIndex++);
						if(NumericUtils.eqZero(importe)) continue;
						IncidenciaNominaDto d = new IncidenciaNominaDto();
						d.setEmpleadoId(empleado.getId());
						d.setConcepto(c.getClave());
						d.setConceptoDescripcion(c.getDescripcion());
						d.setConceptoTipo(c.getTipo());
						d.setConceptoVirtual(c.isVirtual());
						d.setValor(importe);
						incidencias.add(d);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
				// Errors in the row loop, including the employee and periodicity checks, are
				// rewrapped with their position. Because colIndex++ runs before getCellDecimal,
				// colIndex is already 1-based: a failure at index 3 reports columna 4.
				throw new RuntimeException("Ocurrió un error al leer una celda, en la fila "+ (rowIndex+1) +" y columna "+ colIndex +": "+ e.getMessage());
			}
			if(periodoSelector == null) {
				periodoSelector = new PeriodSelectionDialog(getWindow(), getCompanyService(), getNominaService());
			}
			// The current year is only the dialog's starting value; the saved year and period come
			// from the user's choice.
			Calendar calendar = DateUtils.getCalendar();
			calendar.setTime(new Date());
			// periodicidad stays null when no data row was read; cancelling the dialog saves
			// nothing.
			if(periodoSelector.showPeriodDialog(periodicidad, calendar.get(Calendar.YEAR))) {
				int year = periodoSelector.getYear();
				int periodId = periodoSelector.getPeriodId();
				// All collected incidences are saved in one call for the chosen year and period
				// before the panel is reset.
				getRecordService().saveIncidenciasNomina(year, periodId, periodicidad, incidencias);
				reset();
			}
		} finally {
			closeWorkbook(book);
		}
	}
	
	/**
	 * Builds and opens the template importFromExcel reads: codes in row 0, descriptions in row 1,
	 * then one row per employee in Alta, ordered by number, with number and name and empty amount
	 * cells.
	 */
	final void exportToExcel() {
		List<ConceptoNominaDto> conceptos = getCompanyService().findConceptosNomina(
			toList(eq("e.capturable", Boolean.TRUE)), 
			toList(Order.desc("e.tipo"), Order.asc("e.clave")), 
			-1, -1);
		List<ConceptoNominaDto> conceptos1 = getNominaService().findConceptosNomina(
			toList(eq("e.capturable", Boolean.TRUE)), 
			toList(Order.desc("e.tipo"), Order.asc("e.clave")), 
			-1, -1);
		List<ConceptoNominaDto> conceptos3 = new ArrayList<>();
		conceptos3.addAll(conceptos);
		conceptos3.addAll(conceptos1);
		// The merged list is re-sorted by clave; because the sort is stable, ties keep service
		// order, with company concepts first.
		Collections.sort(conceptos3, new ExportClaveComparator(this));
		List<EmpleadoNominaDto> empleados = getNominaService().findEmpleadosNomina(
			toList(eq("e.status", "Alta")), 
			toList(Order.asc("e.numero")), -1, -1);
		try {
			// The template goes to a temporary .xlsx file that is removed when the JVM exits.
			File file = File.createTempFile("cofac", ".xlsx");
			file.deleteOnExit();
			Workbook book = ExcelHelper.createWorkbookForFile(file);
			Sheet sheet = ExcelHelper.createSheet(book, "Hoja 1");
			Font fontId = ExcelHelper.createFont(book, null, 10, true, false);
			CellStyle boldStyle = book.createCellStyle();
			boldStyle.setFont(fontId);
			int j = 0;
			// Encabezado
			Row cabeceraRow = getOrCreateRow(sheet, 0); 
			Row descRow = getOrCreateRow(sheet, 1); 
			// j advances only on the description call, so a code and its description share one
			// column.
			setCellString(cabeceraRow, j, "No.").setCellStyle(boldStyle);
			setCellString(descRow, j++, "Número de Empleado").setCellStyle(boldStyle);
			setCellString(cabeceraRow, j, "Nombre").setCellStyle(boldStyle);
			setCellString(descRow, j++, "Nombre del Empleado").setCellStyle(boldStyle);
			// Percepciones get columns first and deducciones come in a second pass; concepts of
			// any other tipo get no column.
			for(ConceptoNominaDto c : conceptos3) {
				if("Percepcion".equals(c.getTipo())) {
					setCellString(cabeceraRow, j, "P-"+ c.getClave()).setCellStyle(boldStyle);
					setCellString(descRow, j++, c.getDescripcion()).setCellStyle(boldStyle);
				}
			}
			for(ConceptoNominaDto c : conceptos3) {
				if("Deduccion".equals(c.getTipo())) {
					setCellString(cabeceraRow, j, "D-"+ c.getClave()).setCellStyle(boldStyle);
					setCellString(descRow, j++, c.getDescripcion()).setCellStyle(boldStyle);
				}
			}
			
			// Empleados
			int startRow = 2;
			for(EmpleadoNominaDto e : empleados) {
				Row row = getOrCreateRow(sheet, startRow++);
				setCellValue(row, 0, e.getNumero());
				setCellString(row, 1, e.getPersonaNombre());
			}
			// Grabar el archivo a disco
			FileOutputStream fileOut = null;
			// A failure to close the stream is ignored; a write failure becomes a
			// RuntimeException.
			try {
				fileOut = new FileOutputStream(file);
				book.write(fileOut);
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			} finally {
				if(fileOut != null) try{ fileOut.close(); } catch(IOException ex) {}
			}
			GuiUtils.openFile(file);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
}

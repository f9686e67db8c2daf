/*
 * Paged table panel for fixed payroll incidences: rows are counted and loaded through the payroll
 * service using the filters built here. Adding and editing go through one FixedIncidenceDialog.
 * The dialog is built lazily with the active employees and the capturable concepts, and it is
 * dropped on every reloadData so that the next open refetches them. exportToExcel writes a
 * template spreadsheet, one row per active employee and one column per concept. importFromExcel
 * reads that same layout back, asks for a period range, and saves every non-zero cell as an
 * incidence.
 */
package com.belnovio.cofac.Con.finiquito;

import static com.belnovio.cofac.util2.DtoCopier.copyIncidenciaFijaNomina;
import static com.belnovio.cofac.util2.ExcelHelper.closeWorkbook;
import static com.belnovio.cofac.util2.ExcelHelper.createFont;
import static com.belnovio.cofac.util2.ExcelHelper.createSheet;
import static com.belnovio.cofac.util2.ExcelHelper.createWorkbookForFile;
import static com.belnovio.cofac.util2.ExcelHelper.getCellDecimal;
import static com.belnovio.cofac.util2.ExcelHelper.getOrCreateRow;
import static com.belnovio.cofac.util2.ExcelHelper.getSheetByIndex;
import static com.belnovio.cofac.util2.ExcelHelper.openWorkbookFile;
import static com.belnovio.cofac.util2.ExcelHelper.setCellString;
import static com.belnovio.cofac.util2.ExcelHelper.setCellValue;
import static com.belnovio.common.querier.FilterFactory.eq;

import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaFijaNominaDto;
import com.belnovio.cofac.Con.actions.CompanyObservingAction;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.actions.SingleRowObservingAction;
import com.belnovio.cofac.Con.payroll.FixedIncidenceDialog;
import com.belnovio.cofac.Con.payroll.PeriodRangeDialog;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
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
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class FixedIncidenceWindow extends PojoPagedPanel<IncidenciaFijaNominaDto> {
	/**
	 * Shared add/edit dialog. onAdd or onDoubleClick creates it on first use, and reloadData
	 * clears it.
	 */
	FixedIncidenceDialog editor;
	/**
	 * Created on the first import and reused for every later import while the panel lives.
	 */
	PeriodRangeDialog periodRange;

	public FixedIncidenceWindow() {
		super(false, true);
	}

	@Override
	public String getTitle() {
		return "Nóminas » Incidencias Fijas";
	}

	@Override
	public String getDescription() {
		return "Administra las incidencias fijas que se aplicarán a uno o varios cálculos de nómina";
	}

	@Override
	protected JPanel createButtonPanel(JPanel buttonPanel) {
		// Reuses the given panel or builds one with no insets. The empty label at width 100%
		// pushes the filter toggle to the far right.
		if (buttonPanel == null)
			buttonPanel = new JPanel(new MigLayout("insets 0"));
		buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(FixedIncidenceWindow.this))));
		buttonPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
		buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CompanyObservingAction(FixedIncidenceWindow.this))));
		buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SingleRowObservingAction(FixedIncidenceWindow.this))));
		buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new TableRowSelectionAction(FixedIncidenceWindow.this))));
		buttonPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
		buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportIncidenciasAction(FixedIncidenceWindow.this))));
		buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new LayoutIncidenciasAction(FixedIncidenceWindow.this))));
		buttonPanel.add(new JLabel(), "width 100%");
		// Relies on getContentComponent returning a JSplitPane; any other component type throws
		// ClassCastException here.
		buttonPanel.add(GuiUtils.reporteForm(new JToggleButton(new NavigatorFilterAction(FixedIncidenceWindow.this, (JSplitPane) getContentComponent(), getTablePanel(), getSearchPanel()))));
		return buttonPanel;
	}

	@Override
	protected PojoTable createTable() {
		return new PojoTable(IncidenciaFijaNominaDto.class, new PojoColumn[] {
				new DefaultPojoColumn("creacion", "Creación", "Fecha de creación de la incidencia", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
				new ColumnBuilder("empleadoNumero", "No.", "Número de empleado").setExportFields("empl.numero"),
				new ColumnBuilder("personaNombre", "Empleado", "Nombre del empleado").setExportFields("p.nombre"),
				new ColumnBuilder("empleadoPeriodicidad", "Periodicidad", "Indica la periodicidad del empleado").setExportFields("empl.periodicidad"),
				new DefaultPojoColumn("concepto", "Concepto", "Clave del concepto al que aplicará la incidencia"),
				new DefaultPojoColumn("conceptoTipo", "Tipo", "Tipo del concepto al que aplicará la incidencia"),
				new DefaultPojoColumn("conceptoDescripcion", "Descripción", "Descripción del concepto al que aplicará la incidencia"),
				new DefaultPojoColumn("anio", "Año", "Año donde aplicará"),
				new DefaultPojoColumn("periodoInicial", "P. Inicial", "Periodo inicial al que aplicará"),
				new DefaultPojoColumn("periodoFinal", "P. Final", "Periodo final al que aplicará"),
				new DefaultPojoColumn("valor", "Valor", "Valor de la incidencia que puede ser en importe, días o minutos", CellRendererFactory.of(FormatUtils.MillionFormat)),
				new DefaultPojoColumn("deshabilitada", "Deshabilitada", "Si esta deshabilitada no se considerará para el cálculo de nómina"),
		},
				false,
				true);
	}

	@Override
	protected List<FilterPropertyWrapper> createFilters() {
		List<FilterPropertyWrapper> out = new ArrayList<>();
		// Filter keys use the same query field names as the export fields of the table columns,
		// such as empl.numero and p.nombre. Periodicity is limited to the five listed values.
		out.add(new FilterPropertyWrapper("Periodicidad", new ComboFilterProperty("empl.periodicidad", this, new Object[] {"Semanal", "Decenal", "Catorcenal", "Quincenal", "Mensual"})));
		out.add(new FilterPropertyWrapper("No.", new IntegerFilterProperty("empl.numero", this)));
		out.add(new FilterPropertyWrapper("Empleado", new TextFilterProperty("p.nombre", this)));
		out.add(new FilterPropertyWrapper("Concepto", new TextFilterProperty("e.concepto", this)));
		out.add(new FilterPropertyWrapper("Descripción", new TextFilterProperty("e.conceptodescripcion", this)));
		out.add(new FilterPropertyWrapper("Año", new TextFilterProperty("e.anio", this)));
		out.add(new FilterPropertyWrapper("P. Inicial", new IntegerFilterProperty("e.periodoInicial", this)));
		out.add(new FilterPropertyWrapper("P. Final", new IntegerFilterProperty("e.periodoFinal", this)));
		return out;
	}

	@Override
	protected void reloadData() {
		super.reloadData();
		// Dropping the editor makes the next add or edit rebuild it, so employees and concepts
		// changed since the last load are picked up.
		editor = null;
	}

	@Override
	protected void onAdd() {
		if (editor == null) {
			// Only employees with status "Alta" are offered, ordered by number. Capturable
			// concepts from the company and payroll services are concatenated and then sorted with
			// ConceptoClaveExtractor.
			List<EmpleadoNominaDto> employees = getNominaService().findEmpleadosNomina(CollectionUtils.toList(eq("e.status", "Alta")), CollectionUtils.toList(Order.asc("e.numero")), -1, -1);
			List<ConceptoNominaDto> companyConcepts = getCompanyService().findConceptosNomina(CollectionUtils.toList(eq("e.capturable", Boolean.TRUE)), null, -1, -1);
			List<ConceptoNominaDto> payrollConcepts = getNominaService().findConceptosNomina(CollectionUtils.toList(eq("e.capturable", Boolean.TRUE)), null, -1, -1);
			List<ConceptoNominaDto> concepts = new ArrayList<>();
			concepts.addAll(companyConcepts);
			concepts.addAll(payrollConcepts);
			Collections.sort(concepts, new ConceptoClaveExtractor(FixedIncidenceWindow.this));
			editor = new FixedIncidenceDialog(getWindow(), getCompanyService(), getNominaService(), getRecordService(), employees, concepts);
		}
		// A null argument opens the dialog for a new incidence. The table row is inserted and
		// refresh called only when loadIncidence returns true.
		if (editor.loadIncidence(null)) {
			IncidenciaFijaNominaDto dto = editor.getIncidence();
			getTable().getPojoModel().insertPojo(dto);
			refresh();
		}
	}

	@Override
	protected void onDoubleClick() {
		if (editor == null) {
			List<EmpleadoNominaDto> employees = getNominaService().findEmpleadosNomina(CollectionUtils.toList(eq("e.status", "Alta")), CollectionUtils.toList(Order.asc("e.numero")), -1, -1);
			List<ConceptoNominaDto> companyConcepts = getCompanyService().findConceptosNomina(CollectionUtils.toList(eq("e.capturable", Boolean.TRUE)), null, -1, -1);
			List<ConceptoNominaDto> payrollConcepts = getNominaService().findConceptosNomina(CollectionUtils.toList(eq("e.capturable", Boolean.TRUE)), null, -1, -1);
			List<ConceptoNominaDto> concepts = new ArrayList<>();
			concepts.addAll(companyConcepts);
			concepts.addAll(payrollConcepts);
			// This sorts with a different comparator than onAdd. Whichever of the two methods
			// builds the shared editor first fixes the concept order until reloadData clears it.
			Collections.sort(concepts, new ConceptoClaveExtractor2(FixedIncidenceWindow.this));
			editor = new FixedIncidenceDialog(getWindow(), getCompanyService(), getNominaService(), getRecordService(), employees, concepts);
		}
		IncidenciaFijaNominaDto dto = copyIncidenciaFijaNomina(getSelectedDto());
		// The dialog receives the copy made from the selected row. updatePojo runs only when
		// loadIncidence returns true.
		if (editor.loadIncidence(dto)) {
			IncidenciaFijaNominaDto modified = editor.getIncidence();
			getTable().getPojoModel().updatePojo(modified);
		}
	}

	@Override
	protected void deleteSelected() {
		// Any answer other than OK, including closing the dialog, leaves everything untouched.
		if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar las incidencias seleccionadas?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		// Rows are cancelled in the service and removed one at a time. If a cancel throws, the
		// rows already handled stay cancelled and removed, and the rest stay in the table.
		for (IncidenciaFijaNominaDto selected : getSelectedDtos()) {
			getRecordService().cancelIncidenciaFija(selected.getId());
			getTable().getPojoModel().deletePojo(selected);
		}
	}

	@Override
	protected int countPojos(List<Filter> list) {
		return getNominaService().countIncidenciasFijasNomina(list);
	}

	@Override
	protected List<IncidenciaFijaNominaDto> loadPojos(List<Filter> filters, List<Order> orders, int limit, int offset) {
		// The service takes offset before limit, the reverse of this method's parameter order.
		return getNominaService().findIncidenciasFijasNomina(filters, orders, offset, limit);
	}

	/**
	 * Imports fixed incidences from the first sheet of an Excel file laid out like the template
	 * from exportToExcel. Row 0 holds concept keys from column 2 on, row 1 their descriptions,
	 * and rows from 2 hold employees. Column 0 is the employee number and column 1 the name, which
	 * is not read.
	 */
	final void importFromExcel() {
		File selected = FileChooserHelper.chooseExcel(getWindow());
		// A cancelled file chooser ends the import with nothing read.
		if (selected == null) {
			return;
		}
		Workbook workbook = openWorkbookFile(selected);
		try {
			Sheet sheet = getSheetByIndex(workbook, 0);
			final int lastRow = sheet.getLastRowNum();
			// getLastRowNum is zero-based, so this rejects sheets with at most one row. A sheet
			// with only the two header rows passes and yields no incidences.
			if (lastRow < 1) {
				throw new RuntimeException("El archivo está vacío");
			}
			// Obtenemos todas las claves del catálogo de conceptos
			List<ConceptoNominaDto> listPco = getCompanyService().findConceptosNomina(CollectionUtils.toList(eq("e.capturable", Boolean.TRUE)), null, -1, -1);
			List<ConceptoNominaDto> listNom = getNominaService().findConceptosNomina(CollectionUtils.toList(eq("e.capturable", Boolean.TRUE)), null, -1, -1);
			List<ConceptoNominaDto> concepts = new ArrayList<>();
			concepts.addAll(listPco);
			concepts.addAll(listNom);
			Map<String, ConceptoNominaDto> cMap = new HashMap<>();
			for (ConceptoNominaDto dto : concepts) {
				// Keys combine type and key, so "P-001" in the sheet looks up "Percepcion::001". A
				// payroll concept with the same type and key as a company concept replaces it,
				// because it is added later.
				cMap.put(dto.getTipo() + "::" + dto.getClave(), dto);
			}
			// Obtenemos todos los empleados en Alta de la empresa
			List<EmpleadoNominaDto> employees = getNominaService().findEmpleadosNomina(CollectionUtils.toList(eq("e.status", "Alta")), null, -1, -1);
			Map<Integer, EmpleadoNominaDto> eMap = new HashMap<>();
			for (EmpleadoNominaDto dto : employees) {
				// Employees outside "Alta" are absent from this map, so their numbers fail the
				// lookup below.
				eMap.put(dto.getNumero(), dto);
			}
			// Obtiene la primera fila y se llena mapa de la clave
			Map<Integer, String> keysMap = new HashMap<>();
			Row row = getOrCreateRow(sheet, 0);
			// In POI, getLastCellNum is one past the last cell index, so i < lastCell visits every
			// header column.
			final short lastCell = row.getLastCellNum();
			for (int i = 2; i < lastCell; i++) {
				Cell cell = row.getCell(i);
				// Header cells that are not strings, or are blank, get no entry in keysMap; their
				// data columns are skipped when rows are read.
				if (cell != null && cell.getCellType() == CellType.STRING) {
					String columna = StringUtils.trimToEmpty(cell.getStringCellValue());
					if (columna.length() == 0) {
						continue; // debe ser una celda vacía
					}
					String tipo;
					String clave;
					// These prefixes must match the ones exportToExcel writes into the template
					// header.
					if (columna.startsWith("P-")) {
						tipo = "Percepcion";
						clave = StringUtils.substring(columna, 2);
					} else if (columna.startsWith("D-")) {
						tipo = "Deduccion";
						clave = StringUtils.substring(columna, 2);
					} else {
						throw new RuntimeException("La clave del concepto no indica si es percepción o deducción");
					}
					if (clave.length() == 0) {
						throw new RuntimeException("La clave del concepto está vacía");
					}
					String key = tipo + "::" + clave;
					// Two headers that resolve to the same type and key stop the import before any
					// row is read.
					if (keysMap.containsValue(key)) {
						throw new RuntimeException("Existe un nombre columna repetido: " + columna);
					}
					if (!cMap.containsKey(key)) {
						throw new RuntimeException("El concepto '" + clave + "' de tipo '" + tipo + "' no es capturable");
					}
					keysMap.put(i, key);
				}
			}
			// Empezamos a leer las incidencias del excel
			List<IncidenciaFijaNominaDto> incidences = new ArrayList<>();
			String periodicidad = null;
			// Kept outside the loop so the catch below can report where reading stopped.
			int curr_row = 0, curr_cell = 0;
			try {
				for (int curr_rown = 2; curr_rown <= lastRow; curr_rown++) {
					curr_row = curr_rown;
					Row curr_rowe = getOrCreateRow(sheet, curr_rown);
					curr_cell = 0;
					// Column 0 holds the employee number and is read as a decimal then truncated
					// to int. The next increment skips the name column, so curr_cell is 2 when the
					// concept loop starts.
					Integer numempl = getCellDecimal(curr_rowe, curr_cell++).intValue();
					curr_cell++;
					EmpleadoNominaDto empleado = eMap.get(numempl);
					if (empleado == null) {
						throw new RuntimeException("El empleado '" + numempl + "' no existe o ya no está en Alta");
					}
					// The first row fixes the periodicity; every later row must match it, since
					// one period range is chosen for the whole file.
					if (periodicidad == null) {
						periodicidad = empleado.getPeriodicidad();
					} else if (!periodicidad.equals(empleado.getPeriodicidad())) {
						throw new RuntimeException("La periodicidad de todos los empleados no es la misma: '" + periodicidad + "' y '" + empleado.getPeriodicidad() + "'");
					}
					// ahora leemos los valores de todos los conceptos
					for (int i = 2; i < lastCell; i++) {
						// For a column with no header key, keysMap.get returns null, and
						// HashMap.get(null) then yields null as well.
						ConceptoNominaDto cNomina = cMap.get(keysMap.get(i));
						// Columns whose header was skipped carry no concept and are ignored.
						if (cNomina == null) {
							curr_cell++;
							continue;
						}
						BigDecimal dato = getCellDecimal(curr_rowe, curr_cell++);
						// Zero cells create no incidence, so only filled-in amounts are saved.
						if (NumericUtils.eqZero(dato)) {
							continue;
						}
						IncidenciaFijaNominaDto incidencia = new IncidenciaFijaNominaDto();
						incidences.add(incidencia);
						incidencia.setEmpleadoId(empleado.getId());
						incidencia.setConcepto(cNomina.getClave());
						incidencia.setConceptoDescripcion(cNomina.getDescripcion());
						incidencia.setConceptoTipo(cNomina.getTipo());
						incidencia.setConceptoVirtual(cNomina.isVirtual());
						incidencia.setValor(dato);
					}
				}
			} catch (Exception ex) {
				// Any failure while reading rows ends the import with nothing saved. The row is
				// reported 1-based, and curr_cell has already been advanced past the failing cell.
				// For example, a bad value at row index 4 and column index 3 is reported as row 5,
				// column 4.
				throw new RuntimeException("Ocurrió un error al leer una celda, en la fila " + (curr_row + 1) + " y columna " + curr_cell + ": " + ex.getMessage());
			}
			// Ahora hay que pedir el periodo a importar
			if (periodRange == null) {
				periodRange = new PeriodRangeDialog(getWindow(), getCompanyService(), getNominaService());
			}
			// The current year is offered as the default year for the range dialog.
			Calendar calendar = DateUtils.getCalendar();
			calendar.setTime(new Date());
			// If the range dialog is not accepted, nothing is saved. With only header rows,
			// periodicidad is still null at this point and the list is empty.
			if (periodRange.openFor(periodicidad, calendar.get(Calendar.YEAR))) {
				int periodoI = periodRange.getPeriodoInicio();
				int periodoF = periodRange.getPeriodoFin();
				int year = periodRange.getAnio();
				// The chosen year and period range apply to every incidence read from the file;
				// reset then reloads the table.
				getRecordService().saveIncidenciasFijasNomina(year, periodoI, periodoF, periodicidad, incidences);
				reset();
			}
		} finally {
			// The workbook is closed whether the import succeeds, fails or is cancelled.
			closeWorkbook(workbook);
		}
	}

	final void exportToExcel() {
		// Each service returns its concepts by type descending and then key ascending; the merged
		// list is sorted again with ConceptoClaveExtractor3.
		List<ConceptoNominaDto> companyConcepts = getCompanyService().findConceptosNomina(CollectionUtils.toList(eq("e.capturable", Boolean.TRUE)), CollectionUtils.toList(Order.desc("e.tipo"), Order.asc("e.clave")), -1, -1);
		List<ConceptoNominaDto> payrollConcepts = getNominaService().findConceptosNomina(CollectionUtils.toList(eq("e.capturable", Boolean.TRUE)), CollectionUtils.toList(Order.desc("e.tipo"), Order.asc("e.clave")), -1, -1);
		List<ConceptoNominaDto> concepts = new ArrayList<>();
		concepts.addAll(companyConcepts);
		concepts.addAll(payrollConcepts);
		Collections.sort(concepts, new ConceptoClaveExtractor3(FixedIncidenceWindow.this));
		List<EmpleadoNominaDto> employees = getNominaService().findEmpleadosNomina(CollectionUtils.toList(eq("e.status", "Alta")), CollectionUtils.toList(Order.asc("e.numero")), -1, -1);
		try {
			// The template goes to a temporary file that is deleted when the JVM exits.
			File createTempFile = File.createTempFile("cofac", ".xlsx");
			createTempFile.deleteOnExit();
			Workbook workbook = createWorkbookForFile(createTempFile);
			Sheet sheet = createSheet(workbook, "Hoja 1");
			Font headerFont = createFont(workbook, null, 10, true, false);
			CellStyle headerStyle = workbook.createCellStyle();
			headerStyle.setFont(headerFont);
			// One column counter serves both header rows: two fixed columns, then one per concept.
			// Row 0 holds the key and row 1 the description.
			int col = 0;
			Row headar = getOrCreateRow(sheet, 0);
			Row headar2 = getOrCreateRow(sheet, 1);
			setCellString(headar, col, "No.").setCellStyle(headerStyle);
			setCellString(headar2, col++, "Número del Empleado").setCellStyle(headerStyle);
			setCellString(headar, col, "Nombre").setCellStyle(headerStyle);
			setCellString(headar2, col++, "Nombre del Empleado").setCellStyle(headerStyle);
			// Two passes put every Percepcion column before every Deduccion column; concepts of
			// any other type get no column.
			for (ConceptoNominaDto dto : concepts) {
				if ("Percepcion".equals(dto.getTipo())) {
					// The "P-" and "D-" prefixes are what importFromExcel uses to tell the
					// concept type when importing.
					setCellString(headar, col, "P-" + dto.getClave()).setCellStyle(headerStyle);
					setCellString(headar2, col++, dto.getDescripcion()).setCellStyle(headerStyle);
				}
			}
			for (ConceptoNominaDto dto : concepts) {
				if ("Deduccion".equals(dto.getTipo())) {
					setCellString(headar, col, "D-" + dto.getClave()).setCellStyle(headerStyle);
					setCellString(headar2, col++, dto.getDescripcion()).setCellStyle(headerStyle);
				}
			}
			// Employee rows start at 2, the same row importFromExcel starts reading from.
			int row = 2;
			for (EmpleadoNominaDto dto : employees) {
				Row row_ = getOrCreateRow(sheet, row++);
				// Only the number and name are filled in; the concept cells stay empty for the
				// user to enter amounts.
				setCellValue(row_, 0, dto.getNumero());
				setCellString(row_, 1, dto.getPersonaNombre());
			}
			FileOutputStream fo = null;
			try {
				fo = new FileOutputStream(createTempFile);
				workbook.write(fo);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				if (fo != null) {
					try {
						fo.close();
					} catch (IOException ex) {
						// A failure while closing the stream is ignored once the workbook has been
						// written.
						;
					}
				}
			}
			// The finished file is handed to GuiUtils.openFile.
			GuiUtils.openFile(createTempFile);
		} catch (Exception e) {
			// Every failure, including the RuntimeException thrown for a write error, is wrapped
			// again in a RuntimeException.
			throw new RuntimeException(e);
		}
	}
}

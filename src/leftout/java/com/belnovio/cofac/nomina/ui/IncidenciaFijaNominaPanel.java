/*
 * Report panel for fixed payroll incidences. The base class pages the table through contar and
 * consultar with the filters built here, and this class adds create, edit, delete, an Excel
 * capture template and an Excel import. Template and import share one layout: row 0 holds "P-" or
 * "D-" plus a concept clave, row 1 holds descriptions, and data starts at row 2 with the employee
 * number in column 0 and the name in column 1. The import checks columns against capturable
 * concepts and rows against employees in "Alta", and requires one shared periodicity. It then asks
 * for the year and period range, saves everything in one service call and reloads the table.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.AppHelpers.ExcelUtils;
import com.belnovio.cofac.AppHelpers.FileChooserUtils;
import com.belnovio.cofac.AppHelpers.PaymentMapper;
import com.belnovio.cofac.ui.filter.FilterEntry;
import com.belnovio.cofac.con.table.KeyedPojoColumn;
import com.belnovio.cofac.empresa.ui.AddAction2;
import com.belnovio.cofac.empresa.ui.AgregarAction;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.empresa.ui.EditAction2;
import com.belnovio.cofac.empresa.ui.SplitPaneToggleAction;
import com.belnovio.cofac.nomina.isr.ajuste.FixedIncidenceDialog;
import com.belnovio.cofac.nomina.isr.ajuste.PeriodoSelector;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaFijaNominaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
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

public class IncidenciaFijaNominaPanel extends BaseReportPanel<IncidenciaFijaNominaDto>{

	/**
	 * Built on the first agregar or editar with the employees and concepts loaded at that moment,
	 * and reused until clearEditor nulls it. Its concept order depends on which action built it:
	 * agregar sorts by clave, editar uses ConceptoTipoComparator.
	 */
	FixedIncidenceDialog editor;
	/**
	 * Created on the first import and kept for later imports.
	 */
	PeriodoSelector periodoSelector;
	
	public IncidenciaFijaNominaPanel() {
		super(false,true);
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
	protected JPanel buildToolbar(JPanel jp) {
		// A caller-supplied panel is reused as is; otherwise one with zero insets is created.
		if (jp == null) {
			jp = new JPanel(new MigLayout("insets 0"));
		}
		jp.add(GuiUtils.reporteForm(GuiUtils.createButton(new AgregarAction(this))));
		
		jp.add(new JSeparator(SwingConstants.VERTICAL),"growy");
		
		jp.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddAction2(this))));
		jp.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditAction2(this))));
		jp.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportarAction(this))));
		
		jp.add(new JSeparator(SwingConstants.VERTICAL),"growy");
		
		jp.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportarAction(this))));

		jp.add(GuiUtils.reporteForm(GuiUtils.createButton(new RefrescarAction(this))));
		
		// The empty label takes the spare width, so the split-pane toggle ends up at the far right
		// of the toolbar.
		jp.add(new JLabel(), "width 100%");
		
		jp.add(GuiUtils.reporteForm(new JToggleButton(new SplitPaneToggleAction(this, (JSplitPane)getSplitComponent(), getLeftComponent(), getRightComponent()))));

		return jp;
	}	



	@Override
	protected PojoTable createTable() {
		// The KeyedPojoColumn keys use the same query aliases as the filters below (empl.numero,
		// p.nombre).
		return new PojoTable(IncidenciaFijaNominaDto.class, new PojoColumn[]{
				new DefaultPojoColumn("creacion","Creación","Fecha de creación de la incidencia",FormatUtils.SimpleDateFormat),
				new KeyedPojoColumn("empleadoNumero","No.","Número de empleado").setKeys("empl.numero"),
				new KeyedPojoColumn("personaNombre","Empleado","Nombre del empleado").setKeys("p.nombre"),
				new KeyedPojoColumn("empleadoPeriodicidad","Periodicidad","Indica la periodicidad del empleado").setKeys("empl.periodicidad"),
				new DefaultPojoColumn("concepto","Concepto","Clave del concepto al que aplicará la incidencia"),
				new DefaultPojoColumn("conceptoTipo","Tipo","Tipo del concepto al que aplicará la incidencia"),
				new DefaultPojoColumn("conceptoDescripcion","Descripción","Descripción del concepto al que aplicará la incidencia"),
				new DefaultPojoColumn("anio","Año","Año donde aplicará"),
				new DefaultPojoColumn("periodoInicial","P. Inicial","Periodo inicial al que aplicará"),
				new DefaultPojoColumn("periodoFinal","P. Final","Periodo final al que aplicará"),
				new DefaultPojoColumn("valor","Valor","Valor de la incidencia que puede ser en importe, días o minutos",FormatUtils.MillionFormat),
		},false,true);
	}

	@Override
	protected List<FilterEntry> createFilters() {
		List<FilterEntry> res = new ArrayList<FilterEntry>();
		// Each property name is a query path sent to the consultas service inside the Filter list;
		// the periodicity combo offers only these five values.
		res.add(new FilterEntry("Periodicidad", new ComboFilterProperty("en.periodicidad",this,new Object[]{"Semanal","Decenal","Catorcenal","Quincenal","Mensual"})));
		res.add(new FilterEntry("No.", new IntegerFilterProperty("empl.numero",this)));
		res.add(new FilterEntry("Empleado", new TextFilterProperty("p.nombre", this)));
		res.add(new FilterEntry("Concepto", new TextFilterProperty("e.concepto", this)));
		res.add(new FilterEntry("Descripción", new TextFilterProperty("e.conceptodescripcion", this)));
		res.add(new FilterEntry("Año", new TextFilterProperty("e.anio", this)));
		res.add(new FilterEntry("P. Inicial", new IntegerFilterProperty("e.periodoInicial", this)));
		res.add(new FilterEntry("P. Final", new IntegerFilterProperty("e.periodoFinal", this)));
		return res;
	}
	
	@Override
	protected void clearEditor() {
		super.clearEditor();
		// Dropping the dialog makes the next agregar or editar rebuild it with freshly loaded
		// employees and concepts.
		this.editor = null;
	}

	@Override
	protected void agregar() {
		
		if (editor == null) {
			// Only employees in "Alta" are offered, ordered by number; concepts are the capturable
			// ones from both catalogs, merged and sorted by clave.
			List<EmpleadoNominaDto> empleados = getServicioConsultas().consultarEmpleados(FilterFactory.toList(FilterFactory.eq("e.status", "Alta")), Order.toList(Order.asc("e.numero")), -1, -1);
			List<ConceptoNominaDto> plantilla = getServicioCatalogos().consultarConceptosPlantilla(FilterFactory.toList(FilterFactory.eq("e.capturable", Boolean.TRUE)), null, -1, -1);
			List<ConceptoNominaDto> universal = getServicioConsultas().consultarConceptosUniversales(FilterFactory.toList(FilterFactory.eq("e.capturable", Boolean.TRUE)), null, -1, -1);
			List<ConceptoNominaDto> conceptos = new ArrayList<ConceptoNominaDto>();
			conceptos.addAll(plantilla);
			conceptos.addAll(universal);
			Collections.sort(conceptos, new ConceptoClaveComparator(this));
			editor = new FixedIncidenceDialog(getParentComponent(), getServicioCatalogos(), getServicioConsultas(), getServicioNomina(), empleados, conceptos);
		}
		
		// Passing null opens the dialog for a new incidence; on true the result is inserted into
		// the model directly, without a new query, and the count label is refreshed.
		if (editor.loadIncidence(null)) {
			IncidenciaFijaNominaDto dto = editor.getIncidence();
			getTable().getPojoModel().insertPojo(dto);
			updateCount();
		}
		
	}

	@Override
	protected void editar() {
		if (editor == null) {
			List<EmpleadoNominaDto> empleados = getServicioConsultas().consultarEmpleados(FilterFactory.toList(FilterFactory.eq("e.status", "Alta")), Order.toList(Order.asc("e.numero")), -1, -1);
			List<ConceptoNominaDto> plantilla = getServicioCatalogos().consultarConceptosPlantilla(FilterFactory.toList(FilterFactory.eq("e.capturable", Boolean.TRUE)), null, -1, -1);
			List<ConceptoNominaDto> universal = getServicioConsultas().consultarConceptosUniversales(FilterFactory.toList(FilterFactory.eq("e.capturable", Boolean.TRUE)), null, -1, -1);
			List<ConceptoNominaDto> conceptos = new ArrayList<ConceptoNominaDto>();
			conceptos.addAll(plantilla);
			conceptos.addAll(universal);
			Collections.sort(conceptos, new ConceptoTipoComparator(this));
			editor = new FixedIncidenceDialog(getParentComponent(), getServicioCatalogos(), getServicioConsultas(), getServicioNomina(), empleados, conceptos);
		}
		
		// The dialog gets the result of PaymentMapper.copy on the selected row; the model row is
		// replaced only when loadIncidence returns true, and the count is untouched because no row
		// is added.
		IncidenciaFijaNominaDto dto = PaymentMapper.copy(getSelected());
		if (editor.loadIncidence(dto)) {
			IncidenciaFijaNominaDto dto2 = editor.getIncidence();
			getTable().getPojoModel().updatePojo(dto2);
		}
		
	}	
	
	@Override
	protected void eliminar() {
		int option2= JOptionPane.showConfirmDialog(getParentComponent(), "¿Desea eliminar las incidencias seleccionadas?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		// OK_CANCEL_OPTION returns OK_OPTION, which has the same value (0) as YES_OPTION, so OK
		// proceeds and Cancel or closing the dialog returns.
		if (option2 != JOptionPane.YES_OPTION) {
			return;
		}
		
		// Each incidence is deleted in the service and then removed from the model one at a time,
		// so an exception partway leaves the earlier deletions in place.
		for (IncidenciaFijaNominaDto dto : getSelectedList()) {
			getServicioNomina().eliminarIncidenciaFija(dto.getId());
			getTable().getPojoModel().deletePojo(dto);
		}
		
	}
	
	@Override
	protected int contar(List<Filter> filtros) {
		return getServicioConsultas().contarIncidenciasFijas(filtros);
	}

	@Override
	protected List<IncidenciaFijaNominaDto> consultar(List<Filter> filtros, List<Order> ordenamientos, int tamanoPagina,
			int indicePagina) {
		return getServicioConsultas().consultarIncidenciasFijas(filtros, ordenamientos, indicePagina, tamanoPagina);
	}
	
	/**
	 * Returns quietly when no file is chosen or the period selection is cancelled. Validation
	 * problems surface as RuntimeException messages, and the workbook is closed in finally on
	 * every path.
	 */
	final void importarExcel() {
		File file = FileChooserUtils.chooseFile(getParentComponent());
		if (file == null) {
			return;
		}		
		
		Workbook wb = ExcelUtils.openWorkbook(file);
		try {
			int rowIndex = 0;		
			int colIndex = 0;		
			
			Sheet shet = ExcelUtils.getSheet(wb, 0);
			int firstRow = 0;
			int lastRow = shet.getLastRowNum();
			// getLastRowNum is zero-based, so a sheet holding only row 0 gives lastRow 0 and is
			// rejected. A sheet with rows 0 and 1 and no data passes and yields no incidences.
			if (lastRow < (firstRow + 1)) {
				throw new RuntimeException("El archivo está vacío");
			}
			
			List<ConceptoNominaDto> plantilla = getServicioCatalogos().consultarConceptosPlantilla(FilterFactory.toList(FilterFactory.eq("e.capturable", Boolean.TRUE)), null, -1, -1);
			List<ConceptoNominaDto> universal = getServicioConsultas().consultarConceptosUniversales(FilterFactory.toList(FilterFactory.eq("e.capturable", Boolean.TRUE)), null, -1, -1);
			List<ConceptoNominaDto> conceptos = new ArrayList<ConceptoNominaDto>();
			conceptos.addAll(plantilla);
			conceptos.addAll(universal);
			Map<String,ConceptoNominaDto> conceptosMapa = new HashMap<>();
			for (ConceptoNominaDto dto : conceptos) {
				// Keys join tipo and clave, so the same clave as a percepción and as a deducción
				// stays distinct, e.g. "Percepcion::001" and "Deduccion::001". On equal keys the
				// universal concept, added last, wins.
				conceptosMapa.put(dto.getTipo()+"::"+dto.getClave(), dto);
			}
			
			List<EmpleadoNominaDto> empleados = getServicioConsultas().consultarEmpleados(FilterFactory.toList(FilterFactory.eq("e.status", "Alta")), null, -1, -1);

			Map<Integer,EmpleadoNominaDto> empleadosMapa = new HashMap<>();
			for (EmpleadoNominaDto dto : empleados) {
				// Employees are looked up by number; if two share a number, the later one in the
				// list is kept.
				empleadosMapa.put(dto.getNumero(), dto);
			}
			
			// La fila 0 trae las claves de los conceptos (P-/D-); los datos inician en la fila 2
			Row colsRow = ExcelUtils.getRow(shet, 0);
			short lastCol = colsRow.getLastCellNum();
			Map<Integer,String> columnas = new HashMap<>();
			
			// Columns 0 and 1 hold number and name. Blank or non-text headers get no entry in
			// columnas and are skipped later. For example, "D-045" maps to "Deduccion::045".
			for (int k = 2; k < lastCol; k++) {
				
				Cell cell = colsRow.getCell(k);
				if (cell == null || cell.getCellType() != CellType.STRING) {
					continue;
				}
				String col = StringUtils.trimToEmpty(cell.getStringCellValue());
				if (col.length() == 0) {
					continue;
				}
				String tipoConcepto;
				String claveConcepto;
				
				if (col.startsWith("P-")) {
					tipoConcepto = "Percepcion";
					claveConcepto = StringUtils.substring(col, 2);
				} else if (col.startsWith("D-")) {
					tipoConcepto = "Deduccion";
					claveConcepto = StringUtils.substring(col, 2);
				} else {
					throw new RuntimeException("La clave del concepto no indica si es percepción o deducción");
				}
				
				if (claveConcepto.length() == 0) {
					throw new RuntimeException("La clave del concepto está vacía");
				}
				
				String key = tipoConcepto+"::"+claveConcepto;
				// containsValue rejects a second column that resolves to the same tipo and clave,
				// such as "P-001" written twice.
				if (columnas.containsValue(key)) {
					throw new RuntimeException("Existe un nombre columna repetido: "+col);
				}
				
				ConceptoNominaDto concepto = conceptosMapa.get(key);
				if (concepto == null) {
					throw new RuntimeException("El concepto '"+claveConcepto+"' de tipo '"+tipoConcepto+"' no es capturable");
				}
						
				columnas.put(k, key);
			}
			
			List<IncidenciaFijaNominaDto> incidencias = new ArrayList<>();
			EmpleadoNominaDto empleado;
			String periodicidad = null;
			try {
				// Any exception in this loop, including the validation errors thrown inside it, is
				// rewrapped with its row and column. colIndex++ is evaluated before getDecimal
				// runs, so a failing read at index 3 is reported as column 4 and row index 5 as
				// row 6, which matches the sheet's 1-based numbering.
				for (rowIndex = 2; rowIndex <= lastRow; rowIndex++) {
					Row row = ExcelUtils.getRow(shet, rowIndex);
					colIndex = 0;
					// The number cell is read as a decimal and truncated by intValue, so 12.0
					// becomes employee 12.
					Integer empleadoNumero = ExcelUtils.getDecimal(row, colIndex++).intValue();
					colIndex++; //Se brinca el nombre del empleado
					empleado = empleadosMapa.get(empleadoNumero);
					if (empleado == null) {
						throw new RuntimeException("El empleado '"+empleadoNumero+"' no existe o ya no está en Alta");
					}
					// The first data row fixes the periodicity, and every later row must match it.
					if (periodicidad == null) {
						periodicidad = empleado.getPeriodicidad();
					} else {
						if (!periodicidad.equals(empleado.getPeriodicidad())) {
							throw new RuntimeException("La periodicidad de todos los empleados no es la misma: '"+periodicidad+"' y '"+empleado.getPeriodicidad()+"'");
						}
					}
					
					// colIndex starts at 2 here and advances once per k, even on skipped columns,
					// so it always points at the same cell as the header that k describes.
					for (int k = 2; k < lastCol; k++) {
						ConceptoNominaDto concepto = conceptosMapa.get(columnas.get(k));
						// Columns whose header was skipped carry no concept and are ignored.
						if (concepto == null) {
							colIndex++;
							continue;
						}
						BigDecimal valor = ExcelUtils.getDecimal(row, colIndex++);
						// Zero values create no incidence, so only captured amounts are saved.
						if (NumericUtils.eqZero(valor)) {
							continue;
						}
						
						// Only the employee and concept fields are set; year and period range go
						// to the service separately in agregarIncidenciasFijas.
						IncidenciaFijaNominaDto dto = new IncidenciaFijaNominaDto();
						dto.setEmpleadoId(empleado.getId());
						dto.setConcepto(concepto.getClave());
						dto.setConceptoDescripcion(concepto.getDescripcion());
						dto.setConceptoTipo(concepto.getTipo());
						dto.setConceptoVirtual(concepto.isVirtual());
						dto.setValor(valor);
						incidencias.add(dto);
						
					}
					
					
				}
				
			} catch (Exception e) {
				throw new RuntimeException("Ocurrión un error al leer una celda, en la fila "+(rowIndex+1)+" y columna "+colIndex+": "+e.getMessage());
			}
			
			// If the sheet has no data rows, periodicidad is still null when it reaches the
			// selector.
			if (periodoSelector == null) {
				periodoSelector = new PeriodoSelector(getParentComponent(), getServicioCatalogos(), getServicioConsultas());
			}
			// The selector is offered the current calendar year as its starting year.
			Calendar calen = DateUtils.getCalendar();
			calen.setTime(new Date());
			

			boolean ok = periodoSelector.seleccionar(periodicidad,calen.get(Calendar.YEAR));
			if (!ok) {
				return;
			}
			
			int anio = periodoSelector.getAnio();
			int inicial = periodoSelector.getPeriodoInicial();
			int cantidad = periodoSelector.getCantidadPeriodos();
			
			// All incidences are saved in one call for the chosen year, starting period and number
			// of periods, and reset then reloads the table from the service.
			getServicioNomina().agregarIncidenciasFijas(anio, inicial,cantidad,periodicidad,incidencias);
			reset();
		
		} finally {
			ExcelUtils.close(wb);
		}
	}
	
	/**
	 * Builds the capture template that importarExcel reads: headers in rows 0 and 1, one row per
	 * active employee from row 2, and concept cells left blank. It writes this to a temporary
	 * .xlsx and opens it. Any failure is wrapped in a RuntimeException.
	 */
	final void exportarExcel() {

		List<ConceptoNominaDto> plantilla = getServicioCatalogos().consultarConceptosPlantilla(FilterFactory.toList(FilterFactory.eq("e.capturable", Boolean.TRUE)), Order.toList(Order.desc("e.tipo"),Order.asc("e.clave")), -1, -1);
		List<ConceptoNominaDto> universal = getServicioConsultas().consultarConceptosUniversales(FilterFactory.toList(FilterFactory.eq("e.capturable", Boolean.TRUE)), Order.toList(Order.desc("e.tipo"),Order.asc("e.clave")), -1, -1);
		List<ConceptoNominaDto> conceptos = new ArrayList<ConceptoNominaDto>();
		conceptos.addAll(plantilla);
		conceptos.addAll(universal);
		Collections.sort(conceptos, new ConceptoTipoClaveComparator(this));
		
		List<EmpleadoNominaDto> empleados = getServicioConsultas().consultarEmpleados(FilterFactory.toList(FilterFactory.eq("e.status", "Alta")), Order.toList(Order.asc("e.numero")), -1, -1);
		

		
		try {
			File file = File.createTempFile("cofac", ".xlsx");
			// The temporary file is removed when the JVM exits, not when the opened file is
			// closed.
			file.deleteOnExit();
		
			Workbook wb = ExcelUtils.createWorkbook(file);
		
			Sheet shet = ExcelUtils.createSheet(wb, "Hoja 1");
			Font font = ExcelUtils.createFont(wb, null, 10, true, false);
			CellStyle hs = wb.createCellStyle();
			hs.setFont(font);
			
			int colIndex,rowIndex;
			
			colIndex = 0;
			Row row0 = ExcelUtils.getRow(shet, 0);
			Row row1 = ExcelUtils.getRow(shet, 1);
			Cell cell = ExcelUtils.createCell(row0, colIndex, "No.");
			cell.setCellStyle(hs);
			cell = ExcelUtils.createCell(row1, colIndex++, "Número del Empleado");
			cell.setCellStyle(hs);
			
			cell = ExcelUtils.createCell(row0, colIndex, "Nombre");
			cell.setCellStyle(hs);
			cell = ExcelUtils.createCell(row1, colIndex++, "Nombre del Empleado");
			cell.setCellStyle(hs);
			
			// Two passes put every percepción column before every deducción column whatever the
			// sort gave; concepts of any other tipo get no column.
			for (ConceptoNominaDto dto : conceptos) {
				if ("Percepcion".equals(dto.getTipo())) {
					cell = ExcelUtils.createCell(row0, colIndex, "P-"+dto.getClave());
					cell.setCellStyle(hs);
					cell = ExcelUtils.createCell(row1, colIndex++, dto.getDescripcion());
					cell.setCellStyle(hs);
				}
			}
			for (ConceptoNominaDto dto : conceptos) {
				if ("Deduccion".equals(dto.getTipo())) {
					cell = ExcelUtils.createCell(row0, colIndex, "D-"+dto.getClave());
					cell.setCellStyle(hs);
					cell = ExcelUtils.createCell(row1, colIndex++, dto.getDescripcion());
					cell.setCellStyle(hs);
				}
			}
			
			rowIndex = 2;
			
			// Each employee gets number and name only, in columns 0 and 1, matching what the
			// import reads before the concept columns.
			for (EmpleadoNominaDto dto : empleados) {
				colIndex = 0;
				Row row = ExcelUtils.getRow(shet, rowIndex++);
				cell = ExcelUtils.createCell(row, colIndex++, dto.getNumero());
				cell = ExcelUtils.createCell(row, colIndex++, dto.getPersonaNombre());
			}
			
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				wb.write(fos);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}
		
			GuiUtils.openFile(file);		
		
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}	

	
	
}

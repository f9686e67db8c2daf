/*
 * Builds a Swing form panel that exports an annual wages return for one year, either as a styled
 * Excel workbook opened on screen or as a pipe-delimited text file the user saves. The panel owns
 * four controls: the year box drives the date pickers through setFullYearRange, and the check box
 * decides whether the pickers may be edited or stay locked to the full year. Each export reads the
 * selected year and the picker dates and fetches the records from the report service. It then
 * walks every record and its four nested groups in one fixed order, so the position of a value is
 * its field number. Absent optional groups are padded with blank cells or empty fields, so later
 * values never shift.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.dto.empresa.nominas.support.AnualSueldosSalariosAsimiladosDto;
import com.belnovio.cofac.dto.empresa.nominas.support.AnualSueldosSalariosDto;
import com.belnovio.cofac.dto.empresa.nominas.support.AnualSueldosSalariosIsrResumenDto;
import com.belnovio.cofac.dto.empresa.nominas.support.AnualSueldosSalariosPagosDelPatronDto;
import com.belnovio.cofac.dto.empresa.nominas.support.AnualSueldosSalariosPagosPorSeparacionDto;
import com.belnovio.cofac.ui.dates.DatePickerField;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.GuiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Export panel for the annual wages and salaries return. It writes the same 134 numbered values
 * per employee either to an Excel workbook or to a pipe-delimited text file. Both exports take the
 * year from yearBox and the period from the two date pickers.
 */
public class AnnualSalaryExport extends AbstractFormPanel {
	/**
	 * Raw combo box whose items are the Integer years added in createFormContent. Every reader
	 * casts the selection to Integer or int, so any item added here must be an Integer, and a null
	 * selection would fail when unboxed.
	 */
	JComboBox yearBox;
	/**
	 * While unchecked, updateDateFields disables the pickers and puts the full selected year back
	 * into them. While checked and the context is active, the pickers are editable and their dates
	 * reach the query as the user set them.
	 */
	JCheckBox customRangeBox;
	/**
	 * Holds the start of the period. setFullYearRange puts midnight on January 1 of the selected
	 * year here, and both exports read it back as a LocalDate.
	 */
	DatePickerField startDatePicker;
	/**
	 * Holds the end of the period. setFullYearRange puts the last millisecond of the selected year
	 * here, and both exports read it back as a LocalDate.
	 */
	DatePickerField endDatePicker;
	
	@Override
	public String getTitle() {
		return "Impuestos » Declaración Anual de Sueldos y Salarios";
	}
	
	@Override
	public String getDescription() {
		return "Exportar la declaración anual de sueldos y salarios en excel o en formato texto para importar en la DIM";
	}
	
	/**
	 * Creates the controls, fills the year list, lays everything out and sets the starting range,
	 * and only then registers the listeners. setFullYearRange reads yearBox and writes both
	 * pickers, so all four controls must exist and the year box must hold a selection before it
	 * runs.
	 */
	@Override
	protected JComponent createFormContent() {
		yearBox = GuiUtils.createComboBox();
		customRangeBox = GuiUtils.createCheckBox("Personalizar Rango");
		startDatePicker = new DatePickerField();
		endDatePicker = new DatePickerField();
		
		// The range end is exclusive, so the current year itself is never offered. For example, in
		// 2025 the box holds 2024 down to 2010, newest first, because the stream is sorted in
		// reverse before each value is added.
		IntStream.range(2010, YearMonth.now().getYear())
			.boxed()
			.sorted(Comparator.reverseOrder())
			.forEach(integer -> yearBox.addItem(integer));
		// Index 0 is the newest year offered, so the form opens on the year before the current
		// one.
		yearBox.setSelectedIndex(0);
		
		// Column constraints: the labels go in the first column, the year box is fixed at 91
		// pixels, and the two export buttons follow after a 20 pixel gap.
		var pb = new JPanel(new MigLayout("insets 0", "[][91!]20[][]"));
		// The "r" constraint right-aligns each label inside the first grid column, next to the
		// control it names.
		pb.add(GuiUtils.createSimpleLabel("Año"), "r");
		pb.add(yearBox, "growx");
		// Each export button gets an action object built with this panel. The Excel button comes
		// first in the row and the text button second, and "wrap" after the second ends the first
		// grid row.
		pb.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExcelExportAction2(this))));
		pb.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportarTextoAction(this))), "wrap");
		// "span 2" lets the check box take both the label column and the year column of its row.
		pb.add(customRangeBox, "span 2, left");
		pb.add(GuiUtils.createSimpleLabel("(se tomará la fecha de pago del complemento de nómina)"), "span, wrap");
		// Two add calls share this line. "wrap" after the start picker moves the Hasta label and
		// the end picker to the next row, so the two pickers line up in the second column.
		pb.add(GuiUtils.createSimpleLabel("Desde"), "r"); 		pb.add(startDatePicker, "growx, wrap");
		pb.add(GuiUtils.createSimpleLabel("Hasta"), "r"); 		pb.add(endDatePicker, "growx");
		
		// The box starts unchecked so the pickers begin locked to the whole selected year.
		customRangeBox.setSelected(false);
		// Registered after the items were added and index 0 selected, so the events from filling
		// the box do not reach this listener.
		yearBox.addActionListener(new RelayActionListener(this));
		// The check box was just cleared, so the pickers start on the full year of the default
		// selection. This call is made directly, not through a listener.
		setFullYearRange();
		// Added last, after the box state and the starting range are already in place.
		customRangeBox.addActionListener(new ActionRefreshListener(this));
		
		return pb;
	}
	
	// sets the date range to the whole selected year
	final void setFullYearRange() {
		// The calendar comes from DateUtils. Every field below the year is overwritten, so
		// whatever time the calendar starts with does not carry into the range.
		var cal = DateUtils.getCalendar();
		// Unboxes the selection. The combo box holds only Integer items, and the cast relies on
		// that.
		cal.set(Calendar.YEAR, (Integer) yearBox.getSelectedItem());
		// Day 1 of the year is January 1, whatever month the calendar held before.
		cal.set(Calendar.DAY_OF_YEAR, 1);
		// Clearing the hour, minute, second and millisecond makes the start exactly midnight.
		// Without these four calls the start would keep the time of day the calendar already held.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		// getTime returns a new Date, so the start value stays fixed while the same calendar is
		// moved forward below.
		var startDate = cal.getTime();
		// Moving to the next January 1 and stepping back one millisecond gives the last instant of
		// the year, whatever the year's length. For example, 2024 yields 2024-12-31 23:59:59.999.
		cal.add(Calendar.YEAR, 1);
		cal.add(Calendar.MILLISECOND, -1);
		var endDate = cal.getTime();
		
		// Both pickers are overwritten together, so any custom dates are lost whenever this method
		// runs.
		startDatePicker.setDate(startDate);
		endDatePicker.setDate(endDate);
	}
	
	/**
	 * The pickers are editable only while the context is active and a custom range is chosen.
	 * Unchecking the box throws away any custom dates and restores the full selected year.
	 */
	final void updateDateFields() {
		// The test is evaluated on every call, so a context that becomes inactive locks the
		// pickers even while the box stays checked.
		startDatePicker.setEnabled(getContext().isActive() && customRangeBox.isSelected());
		endDatePicker.setEnabled(getContext().isActive() && customRangeBox.isSelected());
		// reloadData also calls this method, so a reload with the box unchecked restores the full
		// year as well.
		if (!customRangeBox.isSelected()) { setFullYearRange(); }
	}
	
	/**
	 * Copies the context state onto the year box and check box, then leaves the pickers to
	 * updateDateFields, which combines the same state with the check box.
	 */
	@Override
	protected void reloadData() {
		yearBox.setEnabled(getContext().isActive());
		customRangeBox.setEnabled(getContext().isActive());
		updateDateFields();
	}
	
	/**
	 * Builds a workbook with two header rows and one data row per record, saves it to a temporary
	 * file and opens it. Any failure is rethrown as a RuntimeException.
	 */
	final void exportExcel() {
		// Unboxing to int means a null selection throws a NullPointerException here, before any
		// query runs.
		int year = (int) yearBox.getSelectedItem();
		LocalDate startDate = startDatePicker.getLocalDate();
		LocalDate endDate = endDatePicker.getLocalDate();
		
		// The year and both picker dates are passed through as they stand. When the custom range
		// is off, the dates are the full year set by setFullYearRange.
		List<AnualSueldosSalariosDto> dtos = getReportService().getSueldosAnuales(year, startDate, endDate);
		
		// 29 labels, one for each column from 0 to 28. Their order must match the order in which
		// the data loop writes fields _1 to _29, because headers and values are placed by position
		// alone.
		List<String> fields_identificacion = new ArrayList<>();
		fields_identificacion.add("Mes inicial");
		fields_identificacion.add("Mes final");
		fields_identificacion.add("Registro federal de contribuyentes");
		fields_identificacion.add("Clave única de registro de población");
		fields_identificacion.add("Apellido Paterno");
		fields_identificacion.add("Apellido Materno");
		fields_identificacion.add("Nombre(s)");
		fields_identificacion.add("Área geográfica del salario mínimo");
		fields_identificacion.add("Indique si el patrón realizó cálculo anual");
		fields_identificacion.add("Tarifa utilizada: del ejercicio que declara");
		fields_identificacion.add("Tarifa utilizada: 1991 actualizada");
		fields_identificacion.add("Proporción del subsidio aplicada");
		fields_identificacion.add("Indique si el trabajador es sindicalizado");
		fields_identificacion.add("Si es asimilado a salarios, señale la clave correspondiente");
		fields_identificacion.add("Clave de la Entidad Federativa donde prestó sus servicios");
		fields_identificacion.add("En caso de que el trabajador haya tenido más de un patrón en el ejercicio, señale el RFC num 1 del otro patrón");
		fields_identificacion.add("En caso de que el trabajador haya tenido más de un patrón en el ejercicio, señale el RFC num 2 del otro patrón");
		fields_identificacion.add("En caso de que el trabajador haya tenido más de un patrón en el ejercicio, señale el RFC num 3 del otro patrón");
		fields_identificacion.add("En caso de que el trabajador haya tenido más de un patrón en el ejercicio, señale el RFC num 4 del otro patrón");
		fields_identificacion.add("En caso de que el trabajador haya tenido más de un patrón en el ejercicio, señale el RFC num 5 del otro patrón");
		fields_identificacion.add("En caso de que el trabajador haya tenido más de un patrón en el ejercicio, señale el RFC num 6 del otro patrón");
		fields_identificacion.add("En caso de que el trabajador haya tenido más de un patrón en el ejercicio, señale el RFC num 7 del otro patrón");
		fields_identificacion.add("En caso de que el trabajador haya tenido más de un patrón en el ejercicio, señale el RFC num 8 del otro patrón");
		fields_identificacion.add("En caso de que el trabajador haya tenido más de un patrón en el ejercicio, señale el RFC num 9 del otro patrón");
		fields_identificacion.add("En caso de que el trabajador haya tenido más de un patrón en el ejercicio, señale el RFC num 10 del otro patrón");
		fields_identificacion.add("Monto de las aportaciones voluntarias efectuadas");
		fields_identificacion.add("Indique si el patrón aplicó el monto de las aportaciones voluntarias en el cálculo del impuesto");
		fields_identificacion.add("Monto de las aportaciones voluntarias deducibles para trabajadores que realizarán su declaración");
		fields_identificacion.add("Monto de las aportaciones voluntarias deducibles aplicadas por el patrón");
		
		// Three labels for the topic selection flags _30 to _32, in columns 29 to 31.
		List<String> fields_seleccion = new ArrayList<>();
		fields_seleccion.add("Pagos por separación");
		fields_seleccion.add("Asimilados a salarios (excepto fracción I del Art. 110 de la LISR)");
		fields_seleccion.add("Pagos del patrón efectuados a sus trabajadores (incluyendo fracción I del Art. 110 de la LISR)");
		
		// 18 labels for fields _33 to _50, in columns 32 to 49. Some labels repeat within the
		// list, so a label cannot serve as a key for finding a column.
		List<String> fields_pagosporseparacion = new ArrayList<>();
		fields_pagosporseparacion.add("Ingresos totales por pago en parcialidades");
		fields_pagosporseparacion.add("Monto diario percibido por jubilaciones, pensiones o haberes de retiro en parcialidades");
		fields_pagosporseparacion.add("Cantidad que se hubiera percibido en el periodo de no haber pago único por jubilaciones, pensiones o haberes de retiro en una sola exhibición");
		fields_pagosporseparacion.add("Monto total del pago en una sola exhibición");
		fields_pagosporseparacion.add("Número de días");
		fields_pagosporseparacion.add("Ingresos exentos");
		fields_pagosporseparacion.add("Ingresos gravables");
		fields_pagosporseparacion.add("Ingresos acumulables");
		fields_pagosporseparacion.add("Ingresos no acumulables");
		fields_pagosporseparacion.add("Impuesto retenido");
		fields_pagosporseparacion.add("Monto total pagado de otros pagos por separación");
		fields_pagosporseparacion.add("Número de años de servicio del trabajador");
		fields_pagosporseparacion.add("Ingresos exentos");
		fields_pagosporseparacion.add("Ingresos gravados");
		fields_pagosporseparacion.add("Ingresos acumulables (último sueldo mensual ordinario)");
		fields_pagosporseparacion.add("Impuesto correspondiente al último sueldo mensual ordinario");
		fields_pagosporseparacion.add("Ingresos no acumulables");
		fields_pagosporseparacion.add("Impuesto retenido");
		
		// Seven labels for fields _51 to _57, in columns 50 to 56.
		List<String> fields_asimilados = new ArrayList<>();
		fields_asimilados.add("Ingresos asimilados a salarios");
		fields_asimilados.add("Impuesto retenido durante el ejercicio");
		fields_asimilados.add("Indique si ejerció la opción otorgada por el empleador para adquirir acciones o títulos valor");
		fields_asimilados.add("Valor de mercado de las acciones o títulos valor al ejercer la opción");
		fields_asimilados.add("Precio establecido al otorgarse la opción de ingresos en acciones o títulos valor");
		fields_asimilados.add("Ingreso Acumulable");
		fields_asimilados.add("Impuesto retenido durante el ejercicio");
		
		// 69 labels for fields _58 to _126, in columns 57 to 125. The size of this list is the 69
		// in the last group title's offset below.
		List<String> fields_sueldospatron = new ArrayList<>();
		fields_sueldospatron.add("Sueldos, salarios, rayas y jornales gravado");
		fields_sueldospatron.add("Sueldos, salarios, rayas y jornales exento");
		fields_sueldospatron.add("Gratificación anual gravado");
		fields_sueldospatron.add("Gratificación anual exento");
		fields_sueldospatron.add("Viáticos y gastos de viaje gravado");
		fields_sueldospatron.add("Viáticos y gastos de viaje exento");
		fields_sueldospatron.add("Tiempo extraordinario gravado");
		fields_sueldospatron.add("Tiempo extraordinario exento");
		fields_sueldospatron.add("Prima vacacional gravado");
		fields_sueldospatron.add("Prima vacacional exento");
		fields_sueldospatron.add("Prima dominical gravado");
		fields_sueldospatron.add("Prima dominical exento");
		fields_sueldospatron.add("Participación de los trabajadores en las utilidades (PTU) gravado");
		fields_sueldospatron.add("Participación de los trabajadores en las utilidades (PTU) exento");
		fields_sueldospatron.add("Reembolso de gastos médicos, dentales y hospitalarios gravado");
		fields_sueldospatron.add("Reembolso de gastos médicos, dentales y hospitalarios exento");
		fields_sueldospatron.add("Fondo de ahorro gravado");
		fields_sueldospatron.add("Fondo de ahorro exento");
		fields_sueldospatron.add("Caja de ahorro gravado");
		fields_sueldospatron.add("Caja de ahorro exento");
		fields_sueldospatron.add("Vales para despensa gravado");
		fields_sueldospatron.add("Vales para despensa exento");
		fields_sueldospatron.add("Ayuda para gastos de funeral gravado");
		fields_sueldospatron.add("Ayuda para gastos de funeral exento");
		fields_sueldospatron.add("Contribuciones a cargo del trabajador pagadas por el patrón gravado");
		fields_sueldospatron.add("Contribuciones a cargo del trabajador pagadas por el patrón exento");
		fields_sueldospatron.add("Premios por puntualidad gravado");
		fields_sueldospatron.add("Premios por puntualidad exento");
		fields_sueldospatron.add("Prima de seguro de vida gravado");
		fields_sueldospatron.add("Prima de seguro de vida exento");
		fields_sueldospatron.add("Seguro de gastos médicos mayores gravado");
		fields_sueldospatron.add("Seguro de gastos médicos mayores exento");
		fields_sueldospatron.add("Vales para restaurante gravado");
		fields_sueldospatron.add("Vales para restaurante exento");
		fields_sueldospatron.add("Vales para gasolina gravado");
		fields_sueldospatron.add("Vales para gasolina exento");
		fields_sueldospatron.add("Vales para ropa gravado");
		fields_sueldospatron.add("Vales para ropa exento");
		fields_sueldospatron.add("Ayuda para renta gravado");
		fields_sueldospatron.add("Ayuda para renta exento");
		fields_sueldospatron.add("Ayuda para artículos escolares gravado");
		fields_sueldospatron.add("Ayuda para artículos escolares exento");
		fields_sueldospatron.add("Dotación o ayuda para anteojos gravado");
		fields_sueldospatron.add("Dotación o ayuda para anteojos exento");
		fields_sueldospatron.add("Ayuda para transporte gravado");
		fields_sueldospatron.add("Ayuda para transporte exento");
		fields_sueldospatron.add("Cuotas sindicales pagadas por el patrón gravado");
		fields_sueldospatron.add("Cuotas sindicales pagadas por el patrón exento");
		fields_sueldospatron.add("Subsidios por incapacidad gravado");
		fields_sueldospatron.add("Subsidios por incapacidad exento");
		fields_sueldospatron.add("Becas para trabajadores y/o sus hijos gravado");
		fields_sueldospatron.add("Becas para trabajadores y/o sus hijos exento");
		fields_sueldospatron.add("Pagos efectuados por otros empleadores (sólo si el patrón que declara realizó cálculo anual) gravado");
		fields_sueldospatron.add("Pagos efectuados por otros empleadores (sólo si el patrón que declara realizó cálculo anual) exento");
		fields_sueldospatron.add("Otros ingresos por salarios gravado");
		fields_sueldospatron.add("Otros ingresos por salarios exento");
		fields_sueldospatron.add("Suma del ingreso GRAVADO por sueldos y salarios");
		fields_sueldospatron.add("Suma del ingreso EXENTO por sueldos y salarios");
		fields_sueldospatron.add("Impuesto retenido durante el ejercicio que declara");
		fields_sueldospatron.add("Impuesto retenido por otro(s) patrón(es) durante el ejercicio que declara");
		fields_sueldospatron.add("Saldo a favor determinado en el ejercicio que declara, que el patrón compensará durante el siguiente ejercicio o solicitará su devolución");
		fields_sueldospatron.add("Saldo a favor del ejercicio anterior no compensado durante el ejercicio que declara");
		fields_sueldospatron.add("Suma de las cantidades que por concepto de crédito al salario le correspondió al trabajador");
		fields_sueldospatron.add("Crédito al salario entregado en efectivo al trabajador durante el ejercicio que declara");
		fields_sueldospatron.add("Monto total de ingresos obtenidos por concepto de prestaciones de previsión social");
		fields_sueldospatron.add("Suma de ingresos exentos por concepto de prestaciones de previsión social");
		fields_sueldospatron.add("Suma de ingresos por sueldos y salarios");
		fields_sueldospatron.add("Monto del impuesto local a los ingresos por sueldos, salarios y en general por la prestación de un servicio personal subordinado retenido");
		fields_sueldospatron.add("Monto del subsidio para el empleo entregado en efectivo al trabajador durante el ejercicio que declara");
		
		// Eight labels for fields _127 to _134, in columns 126 to 133. Together with the lists
		// above they total 29+3+18+7+69+8 = 134 columns.
		List<String> fields_isr = new ArrayList<>();
		fields_isr.add("Total de las aportaciones voluntarias deducibles");
		fields_isr.add("ISR conforme a la tarifa anual");
		fields_isr.add("Subsidio acreditable");
		fields_isr.add("Subsidio no acreditable");
		fields_isr.add("Impuesto sobre ingresos acumulables");
		fields_isr.add("Impuesto sobre ingresos no acumulables");
		fields_isr.add("Impuesto local a los ingresos por sueldos, salarios y en general por la prestación de un servicio personal subordinado");
		fields_isr.add("Monto del subsidio para el empleo que le correspondió al trabajador durante el ejercicio");
		
		try {
			// crear hoja excel
			File file = File.createTempFile("cofac_dass", ".xlsx"); file.deleteOnExit();
			// The workbook and its single sheet "Hoja 1" come from ExcelHelper, and every header
			// and data row below goes into that sheet.
			Workbook book = ExcelHelper.createWorkbookForFile(file);
			Sheet sheet = ExcelHelper.createSheet(book, "Hoja 1");
			
			// crear estilos y fuentes
			Font smallfont = ExcelHelper.createFont(book, null, 10, true, false);
			Font smallfont2 = ExcelHelper.createFont(book, null, 10, false, false);
			// One style per group, cs1 to cs6 in group order. Each pairs the same font and
			// centring with its own solid fill colour. A group's title row and column-name row
			// share the style, so the group reads as one coloured block.
			CellStyle cs1 = book.createCellStyle(); { cs1.setFont(smallfont); cs1.setAlignment(HorizontalAlignment.CENTER); cs1.setFillForegroundColor(HSSFColor.HSSFColorPredefined.LIME.getIndex()); cs1.setFillPattern(FillPatternType.SOLID_FOREGROUND); }
			CellStyle cs2 = book.createCellStyle(); { cs2.setFont(smallfont); cs2.setAlignment(HorizontalAlignment.CENTER); cs2.setFillForegroundColor(HSSFColor.HSSFColorPredefined.SKY_BLUE.getIndex()); cs2.setFillPattern(FillPatternType.SOLID_FOREGROUND); }
			CellStyle cs3 = book.createCellStyle(); { cs3.setFont(smallfont); cs3.setAlignment(HorizontalAlignment.CENTER); cs3.setFillForegroundColor(HSSFColor.HSSFColorPredefined.CORAL.getIndex()); cs3.setFillPattern(FillPatternType.SOLID_FOREGROUND); }
			CellStyle cs4 = book.createCellStyle(); { cs4.setFont(smallfont); cs4.setAlignment(HorizontalAlignment.CENTER); cs4.setFillForegroundColor(HSSFColor.HSSFColorPredefined.AQUA.getIndex()); cs4.setFillPattern(FillPatternType.SOLID_FOREGROUND); }
			CellStyle cs5 = book.createCellStyle(); { cs5.setFont(smallfont); cs5.setAlignment(HorizontalAlignment.CENTER); cs5.setFillForegroundColor(HSSFColor.HSSFColorPredefined.TURQUOISE.getIndex()); cs5.setFillPattern(FillPatternType.SOLID_FOREGROUND); }
			CellStyle cs6 = book.createCellStyle(); { cs6.setFont(smallfont); cs6.setAlignment(HorizontalAlignment.CENTER); cs6.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GOLD.getIndex()); cs6.setFillPattern(FillPatternType.SOLID_FOREGROUND); }
			// Built-in format 2 is "0.00". Because values are truncated to whole numbers, they
			// show as, for example, 1234.00.
			CellStyle cNum = book.createCellStyle(); { cNum.setFont(smallfont2); cNum.setDataFormat((short) 2); }
			
			// crear regiones
			CellRangeAddress cra1 = CellRangeAddress.valueOf("A1:AC1");
			CellRangeAddress cra2 = CellRangeAddress.valueOf("AD1:AF1");
			CellRangeAddress cra3 = CellRangeAddress.valueOf("AG1:AX1");
			CellRangeAddress cra4 = CellRangeAddress.valueOf("AY1:BE1");
			CellRangeAddress cra5 = CellRangeAddress.valueOf("BF1:DV1");
			CellRangeAddress cra6 = CellRangeAddress.valueOf("DW1:ED1");
			
			// Merging affects the first row only. A merged cell shows the value of its first
			// column, which is why each title is written there.
			sheet.addMergedRegion(cra1);
			sheet.addMergedRegion(cra2);
			sheet.addMergedRegion(cra3);
			sheet.addMergedRegion(cra4);
			sheet.addMergedRegion(cra5);
			sheet.addMergedRegion(cra6);
			
			// crear columnas agrupadas
			Row header = ExcelHelper.getOrCreateRow(sheet, 0);
			// Each group title goes in the first column of its merged range. The offsets are
			// running sums of the list sizes: 29, then 32, 32+18=50, 50+7=57, and 57+69=126.
			ExcelHelper.setCellString(header, 0, "IDENTIFICACIÓN DEL TRABAJADOR").setCellStyle(cs1);
			// Offset 29 is the size of the identification list. The later offsets are written as
			// sums, so each term matches one list size.
			ExcelHelper.setCellString(header, 29, "SELECCION DE TEMAS").setCellStyle(cs2);
			ExcelHelper.setCellString(header, 32, "PAGOS POR SEPARACIÓN").setCellStyle(cs3);
			ExcelHelper.setCellString(header, 32+18, "INGRESOS ASIMILADOS A SALARIOS").setCellStyle(cs4);
			ExcelHelper.setCellString(header, 32+18+7, "PAGOS DEL PATRÓN EFECTUADOS A SUS TRABAJADORES").setCellStyle(cs5);
			ExcelHelper.setCellString(header, 32+18+7+69, "IMPUESTO SOBRE LA RENTA (RESUMEN)").setCellStyle(cs6);
			
			// cabecera de la tabla
			Row cRow = ExcelHelper.getOrCreateRow(sheet, 1);
			// Column indexes run continuously across all six lists, so the second header row ends
			// at column 133.
			int currentHeader = 0;
			for (String item : fields_identificacion) ExcelHelper.setCellString(cRow, currentHeader++, item).setCellStyle(cs1);
			for (String item : fields_seleccion) ExcelHelper.setCellString(cRow, currentHeader++, item).setCellStyle(cs2);
			for (String item : fields_pagosporseparacion) ExcelHelper.setCellString(cRow, currentHeader++, item).setCellStyle(cs3);
			for (String item : fields_asimilados) ExcelHelper.setCellString(cRow, currentHeader++, item).setCellStyle(cs4);
			for (String item : fields_sueldospatron) ExcelHelper.setCellString(cRow, currentHeader++, item).setCellStyle(cs5);
			for (String item : fields_isr) ExcelHelper.setCellString(cRow, currentHeader++, item).setCellStyle(cs6);
			
			// escribir fields
			int rowIndex = 2;
			for (int i = 0; i < dtos.size(); i++) {
				AnualSueldosSalariosDto dto = dtos.get(i);
				
				// The cell index is shared by all groups, so dto field _n always lands in column
				// n-1. For example, _1 goes in column 0, _58 in column 57 and _134 in column 133.
				int currentCellIndex = 0;
				// rowIndex advances once per record, so record i lands in row i+2.
				Row dataRow = ExcelHelper.getOrCreateRow(sheet, rowIndex++);
				// Fields _1 to _8 are written as text exactly as stored. Unlike the text export,
				// _8 is not mapped to "01" or "02" here.
				ExcelHelper.setCellString(dataRow, currentCellIndex++, dto.get_1());
				ExcelHelper.setCellString(dataRow, currentCellIndex++, dto.get_2());
				ExcelHelper.setCellString(dataRow, currentCellIndex++, dto.get_3());
				ExcelHelper.setCellString(dataRow, currentCellIndex++, dto.get_4());
				ExcelHelper.setCellString(dataRow, currentCellIndex++, dto.get_5());
				ExcelHelper.setCellString(dataRow, currentCellIndex++, dto.get_6());
				ExcelHelper.setCellString(dataRow, currentCellIndex++, dto.get_7());
				ExcelHelper.setCellString(dataRow, currentCellIndex++, dto.get_8());
				// Flags are written as the words SI or NO here, while the text export writes them
				// as 1 or 2.
				ExcelHelper.setCellString(dataRow, currentCellIndex++, dto.is_9()?"SI":"NO");
				ExcelHelper.setCellString(dataRow, currentCellIndex++, dto.is_10()?"SI":"NO");
				ExcelHelper.setCellString(dataRow, currentCellIndex++, dto.is_11()?"SI":"NO");
				// _12 goes through writeDecimalCell, so it lands as a whole number or stays blank
				// when null.
				writeDecimalCell(dataRow, currentCellIndex++, dto.get_12());
				ExcelHelper.setCellString(dataRow, currentCellIndex++, dto.is_13()?"SI":"NO");
				// _14 is converted by mapRegimenCode, so an unmapped or null code appears as "0".
				ExcelHelper.setCellString(dataRow, currentCellIndex++, mapRegimenCode(dto.get_14()));
				ExcelHelper.setCellString(dataRow, currentCellIndex++, dto.get_15());
				// From here on, writeDecimalCell handles each amount. A null value leaves its cell
				// blank, and the index still moves past it.
				writeDecimalCell(dataRow, currentCellIndex++, dto.get_16());
				writeDecimalCell(dataRow, currentCellIndex++, dto.get_17());
				writeDecimalCell(dataRow, currentCellIndex++, dto.get_18());
				writeDecimalCell(dataRow, currentCellIndex++, dto.get_19());
				writeDecimalCell(dataRow, currentCellIndex++, dto.get_20());
				writeDecimalCell(dataRow, currentCellIndex++, dto.get_21());
				writeDecimalCell(dataRow, currentCellIndex++, dto.get_22());
				writeDecimalCell(dataRow, currentCellIndex++, dto.get_23());
				writeDecimalCell(dataRow, currentCellIndex++, dto.get_24());
				writeDecimalCell(dataRow, currentCellIndex++, dto.get_25());
				writeDecimalCell(dataRow, currentCellIndex++, dto.get_26());
				ExcelHelper.setCellString(dataRow, currentCellIndex++, dto.is_27()?"SI":"NO");
				writeDecimalCell(dataRow, currentCellIndex++, dto.get_28());
				writeDecimalCell(dataRow, currentCellIndex++, dto.get_29());
				ExcelHelper.setCellString(dataRow, currentCellIndex++, dto.is_30()?"SI":"NO");
				ExcelHelper.setCellString(dataRow, currentCellIndex++, dto.is_31()?"SI":"NO");
				ExcelHelper.setCellString(dataRow, currentCellIndex++, dto.is_32()?"SI":"NO");
				// Both branches leave the index at 50, the first column of the second group after
				// the selection flags.
				AnualSueldosSalariosPagosPorSeparacionDto pagosPorSeparacion = dto.getPagosPorSeparacion();
				// When the record has no separation group, its 18 columns are skipped and left
				// empty rather than written.
				if (pagosPorSeparacion != null) {
					writeDecimalCell(dataRow, currentCellIndex++, pagosPorSeparacion.get_33());
					writeDecimalCell(dataRow, currentCellIndex++, pagosPorSeparacion.get_34());
					writeDecimalCell(dataRow, currentCellIndex++, pagosPorSeparacion.get_35());
					writeDecimalCell(dataRow, currentCellIndex++, pagosPorSeparacion.get_36());
					writeDecimalCell(dataRow, currentCellIndex++, pagosPorSeparacion.get_37());
					writeDecimalCell(dataRow, currentCellIndex++, pagosPorSeparacion.get_38());
					writeDecimalCell(dataRow, currentCellIndex++, pagosPorSeparacion.get_39());
					writeDecimalCell(dataRow, currentCellIndex++, pagosPorSeparacion.get_40());
					writeDecimalCell(dataRow, currentCellIndex++, pagosPorSeparacion.get_41());
					writeDecimalCell(dataRow, currentCellIndex++, pagosPorSeparacion.get_42());
					writeDecimalCell(dataRow, currentCellIndex++, pagosPorSeparacion.get_43());
					writeDecimalCell(dataRow, currentCellIndex++, pagosPorSeparacion.get_44());
					writeDecimalCell(dataRow, currentCellIndex++, pagosPorSeparacion.get_45());
					writeDecimalCell(dataRow, currentCellIndex++, pagosPorSeparacion.get_46());
					writeDecimalCell(dataRow, currentCellIndex++, pagosPorSeparacion.get_47());
					writeDecimalCell(dataRow, currentCellIndex++, pagosPorSeparacion.get_48());
					writeDecimalCell(dataRow, currentCellIndex++, pagosPorSeparacion.get_49());
					writeDecimalCell(dataRow, currentCellIndex++, pagosPorSeparacion.get_50());
				} else currentCellIndex+=18;
				// Both branches leave the index at 57, the first column of the employer-payments
				// group, so that group's columns stay aligned whether or not this group is
				// present.
				if (dto.getAsimialdos() != null) {
					// _53 is the only flag in this group and uses the same SI/NO words as the
					// flags above.
					AnualSueldosSalariosAsimiladosDto asimialdos = dto.getAsimialdos();
					writeDecimalCell(dataRow, currentCellIndex++, asimialdos.get_51());
					writeDecimalCell(dataRow, currentCellIndex++, asimialdos.get_52());
					ExcelHelper.setCellString(dataRow, currentCellIndex++, asimialdos.is_53()?"SI":"NO");
					writeDecimalCell(dataRow, currentCellIndex++, asimialdos.get_54());
					writeDecimalCell(dataRow, currentCellIndex++, asimialdos.get_55());
					writeDecimalCell(dataRow, currentCellIndex++, asimialdos.get_56());
					writeDecimalCell(dataRow, currentCellIndex++, asimialdos.get_57());
				} else currentCellIndex+=7;
				// Unlike the two groups above, this group is read without a null check, so each
				// record must carry it. A missing group raises an exception that the outer catch
				// wraps, and no file is opened.
				AnualSueldosSalariosPagosDelPatronDto pagosDelPatron = dto.getPagosDelPatron();
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_58());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_59());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_60());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_61());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_62());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_63());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_64());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_65());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_66());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_67());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_68());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_69());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_70());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_71());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_72());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_73());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_74());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_75());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_76());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_77());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_78());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_79());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_80());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_81());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_82());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_83());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_84());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_85());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_86());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_87());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_88());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_89());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_90());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_91());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_92());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_93());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_94());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_95());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_96());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_97());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_98());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_99());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_100());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_101());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_102());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_103());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_104());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_105());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_106());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_107());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_108());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_109());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_110());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_111());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_112());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_113());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_114());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_115());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_116());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_117());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_118());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_119());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_120());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_121());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_122());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_123());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_124());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_125());
				writeDecimalCell(dataRow, currentCellIndex++, pagosDelPatron.get_126());
				// This group is also read without a null check, so each record must carry it too.
				// _134 is the last value and lands in column 133.
				AnualSueldosSalariosIsrResumenDto isrResumen = dto.getIsrResumen();
				writeDecimalCell(dataRow, currentCellIndex++, isrResumen.get_127());
				writeDecimalCell(dataRow, currentCellIndex++, isrResumen.get_128());
				writeDecimalCell(dataRow, currentCellIndex++, isrResumen.get_129());
				writeDecimalCell(dataRow, currentCellIndex++, isrResumen.get_130());
				writeDecimalCell(dataRow, currentCellIndex++, isrResumen.get_131());
				writeDecimalCell(dataRow, currentCellIndex++, isrResumen.get_132());
				writeDecimalCell(dataRow, currentCellIndex++, isrResumen.get_133());
				writeDecimalCell(dataRow, currentCellIndex++, isrResumen.get_134());
			}
			
			// escribir archivo
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(file);
				// Serialises the whole in-memory workbook into the temp file in one call.
				book.write(fileOutputStream);
			} catch (IOException e) {
				// The write error is wrapped here and then wrapped again by the outer catch, so
				// callers find the IOException as the cause of a cause.
				throw new RuntimeException(e);
			} finally {
				if (fileOutputStream != null)
				try {
					fileOutputStream.close();
				} catch (IOException ex) {
					// ignored
				}
			}

			// Reached only after the stream has been closed, so the complete file is on disk when
			// it is handed to GuiUtils.openFile.
			GuiUtils.openFile(file);
		} catch (Exception e) {
			// Catches every Exception from the whole block, including RuntimeExceptions raised
			// inside it, and rethrows each one wrapped in a new RuntimeException.
			throw new RuntimeException(e);
		}
	}

	/**
	 * A null amount leaves the cell blank rather than writing zero. intValue() drops the fraction
	 * toward zero, so 1234.99 becomes 1234 and -5.70 becomes -5.
	 */
	private void writeDecimalCell(Row dataRow, int currentCellIndex, BigDecimal decimal) {
		// The int from intValue is passed to setCellDouble, so every written cell holds a whole
		// number stored as a double. A null amount skips the call entirely.
		if (decimal != null)
			ExcelHelper.setCellDouble(dataRow, currentCellIndex, decimal.intValue());
	}
	
	/**
	 * Writes one line per record: fields separated by "|", no leading separator, and a closing "|"
	 * at the end of each line. The file is written in ISO-8859-1.
	 */
	final void exportTxt() {
		// Same unboxing as in the Excel export: a null selection throws before the query runs.
		int year = (int) yearBox.getSelectedItem();
		LocalDate startDate = startDatePicker.getLocalDate();
		LocalDate endDate = endDatePicker.getLocalDate();
		
		// The query runs before the file chooser, so it still runs when the user cancels the
		// dialog.
		List<AnualSueldosSalariosDto> dtos = getReportService().getSueldosAnuales(year, startDate, endDate);
		
		File file = FileChooserHelper.chooseText(getWindow());
		// A cancelled chooser ends the export without writing anything.
		if (file == null) return;
		// Appends ".txt" unless the name already ends with it in any letter case. For example,
		// "dim" becomes "dim.txt", while "DIM.TXT" is kept as is.
		if (!file.getName().toLowerCase().endsWith(".txt"))
			file = new File(file.getAbsolutePath() + ".txt");
		
		// An existing file is replaced only after the user confirms. Declining returns without
		// writing, and a failed delete stops the export with an exception before anything is
		// written.
		if (file.exists()) {
			// OK_CANCEL_OPTION yields OK, Cancel, or CLOSED_OPTION when the dialog is shut. Any
			// result except OK_OPTION stops the export and leaves the old file in place.
			int r = JOptionPane.showConfirmDialog(getWindow(), "El archivo ya existe, ¿Desea reemplazarlo?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if (r != JOptionPane.OK_OPTION) return;
			// The old file is deleted before any record is processed, so a later failure in the
			// loop leaves neither the old file nor a new one.
			if (!file.delete()) throw new RuntimeException("Ocurrió un problema al reemplazar el archivo");
		}
		
		// Lines are collected in memory and written only after every record has been turned into
		// text.
		List<String> lines = new ArrayList<>();
		for (AnualSueldosSalariosDto dto : dtos) {
			// A fresh builder per record. Each line starts with _1, with no separator in front of
			// it.
			StringBuilder sb = new StringBuilder();
			// StringBuilder writes a null String as the text "null", and appendField does the same
			// for its field.
			sb.append(dto.get_1());
			sb = appendField(sb, dto.get_2());
			sb = appendField(sb, dto.get_3());
			sb = appendField(sb, dto.get_4());
			sb = appendField(sb, dto.get_5());
			sb = appendField(sb, dto.get_6());
			sb = appendField(sb, dto.get_7());
			// Only the exact value "A" maps to "01". Any other value, including null, maps to
			// "02".
			sb = appendField(sb, "A".equals(dto.get_8())?"01":"02");
			// Flags are written as "1" for true and "2" for false.
			sb = appendField(sb, dto.is_9()?"1":"2");
			sb = appendField(sb, dto.is_10()?"1":"2");
			sb = appendField(sb, dto.is_11()?"1":"2");
			// _12 is a decimal, so it is truncated to whole units. For example, 0.99 is written as
			// "0".
			sb = appendDecimalField(sb, dto.get_12());
			sb = appendField(sb, dto.is_13()?"1":"2");
			// Same regime mapping as the Excel export, so this field holds one of the letters A to
			// E or G, or "0".
			sb = appendField(sb, mapRegimenCode(dto.get_14()));
			// The state value goes through stateCode here. The Excel export writes it unmapped.
			sb = appendField(sb, CatalogConstants.stateCode(dto.get_15()));
			// _16 to _26 are written as whole-number amounts and are empty when null, which keeps
			// every line at the same field count.
			sb = appendDecimalField(sb, dto.get_16());
			sb = appendDecimalField(sb, dto.get_17());
			sb = appendDecimalField(sb, dto.get_18());
			sb = appendDecimalField(sb, dto.get_19());
			sb = appendDecimalField(sb, dto.get_20());
			sb = appendDecimalField(sb, dto.get_21());
			sb = appendDecimalField(sb, dto.get_22());
			sb = appendDecimalField(sb, dto.get_23());
			sb = appendDecimalField(sb, dto.get_24());
			sb = appendDecimalField(sb, dto.get_25());
			sb = appendDecimalField(sb, dto.get_26());
			// _27 sits among the amounts and uses the same "1" or "2" flag coding.
			sb = appendField(sb, dto.is_27()?"1":"2");
			sb = appendDecimalField(sb, dto.get_28());
			sb = appendDecimalField(sb, dto.get_29());
			// Flags _30 to _32 are written as stored, whether or not the matching groups below are
			// present.
			sb = appendField(sb, dto.is_30()?"1":"2");
			sb = appendField(sb, dto.is_31()?"1":"2");
			sb = appendField(sb, dto.is_32()?"1":"2");
			AnualSueldosSalariosPagosPorSeparacionDto pagosporseparacion = dto.getPagosPorSeparacion();
			// With the group present, its 18 amounts follow in field order from _33 to _50.
			if (pagosporseparacion != null) {
				sb = appendDecimalField(sb, pagosporseparacion.get_33());
				sb = appendDecimalField(sb, pagosporseparacion.get_34());
				sb = appendDecimalField(sb, pagosporseparacion.get_35());
				sb = appendDecimalField(sb, pagosporseparacion.get_36());
				sb = appendDecimalField(sb, pagosporseparacion.get_37());
				sb = appendDecimalField(sb, pagosporseparacion.get_38());
				sb = appendDecimalField(sb, pagosporseparacion.get_39());
				sb = appendDecimalField(sb, pagosporseparacion.get_40());
				sb = appendDecimalField(sb, pagosporseparacion.get_41());
				sb = appendDecimalField(sb, pagosporseparacion.get_42());
				sb = appendDecimalField(sb, pagosporseparacion.get_43());
				sb = appendDecimalField(sb, pagosporseparacion.get_44());
				sb = appendDecimalField(sb, pagosporseparacion.get_45());
				sb = appendDecimalField(sb, pagosporseparacion.get_46());
				sb = appendDecimalField(sb, pagosporseparacion.get_47());
				sb = appendDecimalField(sb, pagosporseparacion.get_48());
				sb = appendDecimalField(sb, pagosporseparacion.get_49());
				sb = appendDecimalField(sb, pagosporseparacion.get_50());
			} else {
				// Eighteen empty fields take the place of the missing group, so the next value is
				// still the 51st field on the line: _1 plus the 49 appended fields _2 to _50 make
				// 50 fields before it.
				for (int k = 0; k < 18; k++) sb = appendField(sb, "");
			}
			AnualSueldosSalariosAsimiladosDto asimilados = dto.getAsimialdos();
			if (asimilados != null) {
				sb = appendDecimalField(sb, asimilados.get_51());
				sb = appendDecimalField(sb, asimilados.get_52());
				// _53 is the only flag in this group and, like the others, is written as "1" for
				// true and "2" for false.
				sb = appendField(sb, asimilados.is_53()?"1":"2");
				sb = appendDecimalField(sb, asimilados.get_54());
				sb = appendDecimalField(sb, asimilados.get_55());
				sb = appendDecimalField(sb, asimilados.get_56());
				sb = appendDecimalField(sb, asimilados.get_57());
			} else {
				// Seven empty fields keep _58 at position 58 when this group is missing.
				for (int k = 0; k < 7; k++) sb = appendField(sb, "");
			}
			// Read without a null check, so each record must carry this group. A missing group
			// throws before any line reaches the file, and the exception leaves exportTxt as it
			// is, not wrapped.
			AnualSueldosSalariosPagosDelPatronDto pagosdelpatron = dto.getPagosDelPatron();
			sb = appendDecimalField(sb, pagosdelpatron.get_58());
			sb = appendDecimalField(sb, pagosdelpatron.get_59());
			sb = appendDecimalField(sb, pagosdelpatron.get_60());
			sb = appendDecimalField(sb, pagosdelpatron.get_61());
			sb = appendDecimalField(sb, pagosdelpatron.get_62());
			sb = appendDecimalField(sb, pagosdelpatron.get_63());
			sb = appendDecimalField(sb, pagosdelpatron.get_64());
			sb = appendDecimalField(sb, pagosdelpatron.get_65());
			sb = appendDecimalField(sb, pagosdelpatron.get_66());
			sb = appendDecimalField(sb, pagosdelpatron.get_67());
			sb = appendDecimalField(sb, pagosdelpatron.get_68());
			sb = appendDecimalField(sb, pagosdelpatron.get_69());
			sb = appendDecimalField(sb, pagosdelpatron.get_70());
			sb = appendDecimalField(sb, pagosdelpatron.get_71());
			sb = appendDecimalField(sb, pagosdelpatron.get_72());
			sb = appendDecimalField(sb, pagosdelpatron.get_73());
			sb = appendDecimalField(sb, pagosdelpatron.get_74());
			sb = appendDecimalField(sb, pagosdelpatron.get_75());
			sb = appendDecimalField(sb, pagosdelpatron.get_76());
			sb = appendDecimalField(sb, pagosdelpatron.get_77());
			sb = appendDecimalField(sb, pagosdelpatron.get_78());
			sb = appendDecimalField(sb, pagosdelpatron.get_79());
			sb = appendDecimalField(sb, pagosdelpatron.get_80());
			sb = appendDecimalField(sb, pagosdelpatron.get_81());
			sb = appendDecimalField(sb, pagosdelpatron.get_82());
			sb = appendDecimalField(sb, pagosdelpatron.get_83());
			sb = appendDecimalField(sb, pagosdelpatron.get_84());
			sb = appendDecimalField(sb, pagosdelpatron.get_85());
			sb = appendDecimalField(sb, pagosdelpatron.get_86());
			sb = appendDecimalField(sb, pagosdelpatron.get_87());
			sb = appendDecimalField(sb, pagosdelpatron.get_88());
			sb = appendDecimalField(sb, pagosdelpatron.get_89());
			sb = appendDecimalField(sb, pagosdelpatron.get_90());
			sb = appendDecimalField(sb, pagosdelpatron.get_91());
			sb = appendDecimalField(sb, pagosdelpatron.get_92());
			sb = appendDecimalField(sb, pagosdelpatron.get_93());
			sb = appendDecimalField(sb, pagosdelpatron.get_94());
			sb = appendDecimalField(sb, pagosdelpatron.get_95());
			sb = appendDecimalField(sb, pagosdelpatron.get_96());
			sb = appendDecimalField(sb, pagosdelpatron.get_97());
			sb = appendDecimalField(sb, pagosdelpatron.get_98());
			sb = appendDecimalField(sb, pagosdelpatron.get_99());
			sb = appendDecimalField(sb, pagosdelpatron.get_100());
			sb = appendDecimalField(sb, pagosdelpatron.get_101());
			sb = appendDecimalField(sb, pagosdelpatron.get_102());
			sb = appendDecimalField(sb, pagosdelpatron.get_103());
			sb = appendDecimalField(sb, pagosdelpatron.get_104());
			sb = appendDecimalField(sb, pagosdelpatron.get_105());
			sb = appendDecimalField(sb, pagosdelpatron.get_106());
			sb = appendDecimalField(sb, pagosdelpatron.get_107());
			sb = appendDecimalField(sb, pagosdelpatron.get_108());
			sb = appendDecimalField(sb, pagosdelpatron.get_109());
			sb = appendDecimalField(sb, pagosdelpatron.get_110());
			sb = appendDecimalField(sb, pagosdelpatron.get_111());
			sb = appendDecimalField(sb, pagosdelpatron.get_112());
			sb = appendDecimalField(sb, pagosdelpatron.get_113());
			sb = appendDecimalField(sb, pagosdelpatron.get_114());
			sb = appendDecimalField(sb, pagosdelpatron.get_115());
			sb = appendDecimalField(sb, pagosdelpatron.get_116());
			sb = appendDecimalField(sb, pagosdelpatron.get_117());
			sb = appendDecimalField(sb, pagosdelpatron.get_118());
			sb = appendDecimalField(sb, pagosdelpatron.get_119());
			sb = appendDecimalField(sb, pagosdelpatron.get_120());
			sb = appendDecimalField(sb, pagosdelpatron.get_121());
			sb = appendDecimalField(sb, pagosdelpatron.get_122());
			sb = appendDecimalField(sb, pagosdelpatron.get_123());
			sb = appendDecimalField(sb, pagosdelpatron.get_124());
			sb = appendDecimalField(sb, pagosdelpatron.get_125());
			sb = appendDecimalField(sb, pagosdelpatron.get_126());
			// Also read without a null check. Its eight amounts are the last fields on the line,
			// _127 to _134.
			AnualSueldosSalariosIsrResumenDto isrResumen = dto.getIsrResumen();
			sb = appendDecimalField(sb, isrResumen.get_127());
			sb = appendDecimalField(sb, isrResumen.get_128());
			sb = appendDecimalField(sb, isrResumen.get_129());
			sb = appendDecimalField(sb, isrResumen.get_130());
			sb = appendDecimalField(sb, isrResumen.get_131());
			sb = appendDecimalField(sb, isrResumen.get_132());
			sb = appendDecimalField(sb, isrResumen.get_133());
			sb = appendDecimalField(sb, isrResumen.get_134());
			// The trailing separator closes the last field, so every line ends in "|".
			sb.append("|");
			
			// Each complete line has 134 separators: 133 come from the appends for _2 to _134 and
			// one from the closing append.
			lines.add(sb.toString());
		}
		try {
			// The whole list is written in one call after all lines are built, so an exception in
			// the loop leaves no file behind. writeLines without a separator argument ends each
			// line with the platform's line separator. Characters that ISO-8859-1 cannot represent
			// do not survive the encoding.
			FileUtils.writeLines(file, "ISO-8859-1", lines);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// The confirmation appears only after the write succeeds. An IOException is rethrown
		// instead.
		JOptionPane.showMessageDialog(getWindow(), "El archivo ha sido generado", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Maps the numeric regime codes "5" to "9" to the letters "A" to "E", and "10" to "G". Any
	 * other value, including null, yields "0". Both exports use this mapping, so a change here
	 * affects the Excel and text output alike.
	 */
	private String mapRegimenCode(String _14) {
		// The literal comes first in each comparison, so a null code fails every test and reaches
		// the final return.
		if ("5".equals(_14)) return "A";
		if ("6".equals(_14)) return "B";
		if ("7".equals(_14)) return "C";
		if ("8".equals(_14)) return "D";
		if ("9".equals(_14)) return "E";
		if ("10".equals(_14)) return "G";
		return "0";
	}

	/**
	 * The separator goes before the value, which is why the first value on each line is appended
	 * directly. The method returns the builder it was given, so the reassignments at the call
	 * sites keep working on the same object.
	 */
	private StringBuilder appendField(StringBuilder sb, String field) {
		sb.append("|");
		sb.append(field);
		return sb;
	}
	
	/**
	 * A null amount becomes an empty field, so the field count per line does not change. Non-null
	 * amounts are truncated toward zero, so 1500.75 is written as "1500" and -0.40 as "0".
	 */
	private StringBuilder appendDecimalField(StringBuilder sb, BigDecimal decimal) {
		// Integer.toString writes a minus sign for a negative whole part, so -12.50 becomes "-12".
		// No decimal point or digit grouping ever appears in the field.
		return appendField(sb, decimal != null ? Integer.toString(decimal.intValue()) : "");
	}
}

/*
 * Builds a screen for entering overtime hours per employee and per day of a payroll period, saving
 * each change through the payroll update service. Changing the periodicity or the year reloads the
 * period combo, then rebuilds the grid; changing only the period rebuilds the grid. The grid
 * builder fills four lookup maps that the row checkboxes, the bulk-assign action and ENTER-key
 * focus movement all read, so they describe only the grid currently shown and are cleared before
 * every rebuild. Employee rows are cached between rebuilds and fetched again only after
 * employeeRows is reset to null.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.AppHelpers;
import com.belnovio.cofac.app.ErrorHelper;
import com.belnovio.cofac.app.ScrollHelper;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.TiempoExtraDto;
import com.belnovio.cofac.accountpicker.PeriodoNominaRenderer;
import com.belnovio.cofac.support.periodos.PeriodoItem;
import com.belnovio.cofac.empresa.ui.ReportPanelBase;
import com.belnovio.cofac.ui.empresa.dialogs.MontoCapturaDialog;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.LinkLabel;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class OvertimeHoursPanel extends ReportPanelBase implements ItemListener {
	
	/**
	 * Periodicity names are the selectable items here; the chosen one filters periods,
	 * calculations and employees alike.
	 */
	JComboBox						periodicityCombo;
	JComboBox						yearCombo;
	JComboBox						payrollPeriodCombo;
	/**
	 * Cached active employees of the current periodicity; null means the next grid build must
	 * query them again.
	 */
	List<EmployeeRow2>				employeeRows;
	JPanel							detailPanel;
	/**
	 * Employee id to that employee's day editors, in date order, rebuilt with every grid.
	 */
	Map<Integer, List<HorasEditorPanel>>	rowsByEmployeeId;
	Map<JCheckBox, Integer>			employeeIdByCheckBox;
	Map<BigDecimalTextField, HorasEditorPanel> hoursFieldRows;
	/**
	 * Chains each hours field to the next one in reading order, running across the days of a row
	 * and then on to the next employee's first day; the last field has no entry.
	 */
	Map<JComponent, JComponent >	nextHoursField;

	@Override
	public String getTitle() {
		return "Nóminas » Tiempo Extra";
	}

	@Override
	public String getDescription() {
		return "Proporcionar el tiempo extra de cada empleado";
	}

	@Override
	protected JComponent buildContentPanel() {
		rowsByEmployeeId = new HashMap<Integer, List<HorasEditorPanel>>();
		employeeIdByCheckBox = new HashMap<JCheckBox, Integer>();
		hoursFieldRows = new HashMap<BigDecimalTextField, HorasEditorPanel>();
		nextHoursField = new HashMap<>();
		//ComboBox para la periodicidad, el año y el periodo
		periodicityCombo = GuiUtils.createAutocompletionComboBox();
		yearCombo = GuiUtils.createAutocompletionComboBox();
		payrollPeriodCombo = GuiUtils.createAutocompletionComboBox();
		payrollPeriodCombo.setRenderer(new PeriodoNominaRenderer());
		//Llenamos el ComboBox con las periodicidades
		periodicityCombo.addItem("Semanal");
		periodicityCombo.addItem("Decenal");
		periodicityCombo.addItem("Catorcenal");
		periodicityCombo.addItem("Quincenal");
		periodicityCombo.addItem("Mensual");
		//Seleccionar Semanal
		periodicityCombo.setSelectedIndex(0);
		//Desde 2014 hasta el año siguiente al actual
		for (int i = 2014; i <= AnioConfig.anioActual+1; i++) {
			yearCombo.addItem(i);
		}
		// Years run from a fixed first year to one past the current year, and the current one
		// starts selected.
		yearCombo.setSelectedItem(AnioConfig.anioActual);
		LinkLabel rullingLabel = GuiUtils.createLinkLabel("Resolución 2a./J. 107/2018 (10a.). LOS MINUTOS O FRACCIONES DE HORA SÓLO SON PAGABLES SI EN EL PERIODO DE UNA SEMANA FORMAN HORAS COMPLETAS", Color.blue); 
		//Creamos Layout
		JPanel rootPanel = new JPanel(new MigLayout("insets 0", "[100!]15[80!]15[240!]10[][fill,grow]", "[]5[]5[]10[fill,grow]"));
		//Separador y ComboBoxes
		rootPanel.add(DefaultComponentFactory.getInstance().createSeparator("Seleccione un periodo para proporcionar la asistencia"), "span, growx, wrap");
		rootPanel.add(this.periodicityCombo, "growx");
		rootPanel.add(this.yearCombo, "growx");
		rootPanel.add(this.payrollPeriodCombo, "growx");
		rootPanel.add(GuiUtils.createButton(new AssignHoursAction(this)));
		rootPanel.add(GuiUtils.createSimpleLabel("(presionar ENTER para guardar el cambio de horas)"), "wrap");
		rootPanel.add(rullingLabel, "span, wrap 10");
		detailPanel = new JPanel(new BorderLayout());
		rootPanel.add(detailPanel, "span, grow");
		//Agregamos el listener
		periodicityCombo.addItemListener(this);
		yearCombo.addItemListener(this);
		payrollPeriodCombo.addItemListener(this);
		rullingLabel.addMouseListener(new RulingLinkListener(this));
		
		return rootPanel;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// Combos fire a DESELECTED event and then a SELECTED event for one change; reacting only
		// to SELECTED keeps it to one reload.
		if(e.getStateChange()==ItemEvent.SELECTED) {
			try {
				//Si cambia algún ComboBox
				if (e.getSource()==periodicityCombo || e.getSource()==yearCombo) {
					reloadPeriods();
				} else {
					refreshDetail();
				}
			} catch (Exception ex) {
				// Failures from the service calls are shown in a dialog instead of escaping the
				// listener.
				ex.printStackTrace();
				JOptionPane.showMessageDialog(getParentWindow(), ErrorHelper.getMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	private void reloadPeriods() {
		//Obtener combobox periodicidad
		String periodicidad = (String) periodicityCombo.getSelectedItem();
		//Ejercicio (year)
		Number ejercicio = (Number)yearCombo.getSelectedItem();
		//Limpiar el combo de los periodos
		payrollPeriodCombo.removeItemListener(this);
		payrollPeriodCombo.removeAllItems();
		//Obtener los periodos solo con la actual periodicidad
		@SuppressWarnings("unchecked")
		List<PeriodoNominaDto> periodos = (List<PeriodoNominaDto>) getNominaService().findPeriodos(
				FilterFactory.toList(FilterFactory.eq("e.periodicidad",periodicidad), 
						FilterFactory.eq("e.anio", ejercicio)), 
				Order.toList(Order.asc("e.periodo")), -1, -1);
		//Si no existen periodos, se buscan con el servicio de catálogo
		if (periodos.size() == 0) {
			periodos = (List<PeriodoNominaDto>) getCatalogService().findPeriodos(
					FilterFactory.toList(FilterFactory.eq("e.periodicidad",periodicidad), 
							FilterFactory.eq("e.anio", ejercicio)), 
					Order.toList(Order.asc("e.periodo")), 
					-1, -1);
		}
		@SuppressWarnings("unchecked")
		List<CalculoNominaDto> calculos = (List<CalculoNominaDto>) 
				getNominaService().findCalculos(FilterFactory.toList(
						FilterFactory.eq("e.periodicidad", periodicidad), 
						FilterFactory.eq("e.anio", ejercicio)), 
						Order.toList(Order.asc("e.periodo")), 
						-1, -1);
		// Calculations are keyed by period number, so each period item can carry its calculation,
		// or null when none exists yet.
		Map<Integer,CalculoNominaDto> calculosMap = new HashMap<Integer, CalculoNominaDto>();
		for (CalculoNominaDto calculo : calculos) {
			calculosMap.put(calculo.getPeriodo(), calculo);
		}
		for (PeriodoNominaDto periodo : periodos) {
			PeriodoItem item = new PeriodoItem(calculosMap.get(periodo.getPeriodo()), periodo);
			payrollPeriodCombo.addItem(item);
		} 
		// Preselects the first period without a calculation when calculations are fewer than
		// periods, otherwise the last period. Example: 3 calculations and 24 periods select index
		// 3; 24 and 24 select index 23; with no periods at all it becomes -1, which leaves nothing
		// selected and makes the grid show the "not created" message.
		int index = calculosMap.size()<periodos.size()?calculosMap.size():periodos.size()-1;
		payrollPeriodCombo.setSelectedIndex(index);
		payrollPeriodCombo.addItemListener(this);
		// A new periodicity can mean other employees, so the cache is dropped before the rebuild.
		employeeRows = null;
		refreshDetail();
	}

	@Override
	protected void refresh() {
		// With no open session the combos are disabled and the detail area is left empty.
		periodicityCombo.setEnabled(getSession().isOpen());
		yearCombo.setEnabled(getSession().isOpen());
		payrollPeriodCombo.setEnabled(getSession().isOpen());
		employeeRows = null;;
		if (getSession().isOpen()) {
			reloadPeriods();
		} else {
			refreshDetail();
		}
	}

	private void refreshDetail() {
		// The lookup maps are cleared together with the components because they point at editors
		// that this rebuild discards.
		detailPanel.removeAll();
		detailPanel.setLayout(new BorderLayout());
		rowsByEmployeeId.clear();
		employeeIdByCheckBox.clear();
		hoursFieldRows.clear();
		nextHoursField.clear();
		if (getSession().isOpen()) {
			JComponent content = getDetailComponent();
			detailPanel.add(content, BorderLayout.CENTER);
		}
		// Forces the container to lay out and repaint its new content.
		detailPanel.updateUI();
	}
	
	private JComponent getDetailComponent() {
		if (payrollPeriodCombo.getSelectedItem()!=null) {
			return buildAttendanceGrid();
		} else {
			JPanel panel = new JPanel(new MigLayout());
			panel.add(
					GuiUtils.createBoldSizedLabel(
							"El periodo no ha sido creado, vaya a Global -> Periodos y Fórmulas de Nómina para crearlo", 24),
					"gapleft 50, gaptop 50");
			return panel;
		}
	}

	@SuppressWarnings("unchecked")
	private JComponent buildAttendanceGrid() {
		String periodicidad = (String)periodicityCombo.getSelectedItem();
		PeriodoItem selectedPeriod = (PeriodoItem) payrollPeriodCombo.getSelectedItem();
		// Employees are fetched only when the cache is empty; switching between periods of the
		// same periodicity reuses the same rows and their checkboxes.
		if (employeeRows==null) {
			List<EmpleadoNominaDto> employees = (List<EmpleadoNominaDto>)
					getNominaService().findEmpleados(FilterFactory.toList(
									FilterFactory.eq("e.status", "Alta"),
									FilterFactory.eq("e.periodicidad", periodicidad)), 
								Order.toList(
									Order.asc("e.nombre"),
									Order.asc("e.paterno"),
									Order.asc("e.materno")), 
							-1, -1);
		    employeeRows = new ArrayList<>();
		    for (EmpleadoNominaDto employee : employees) {
		    	employeeRows.add(new EmployeeRow2(this, employee));
		    }
		}
		
		List<TiempoExtraDto> tiemposExtra = (List<TiempoExtraDto>) getNominaService().findTiemposExtra(
				FilterFactory.toList(
						FilterFactory.between("e.fecha", selectedPeriod.getFechaInicio(), selectedPeriod.getFechaFin()),
						FilterFactory.eq("empl.periodicidad", periodicidad)), null, -1, -1);
		// Existing overtime records are indexed by employee id plus the formatted date, built the
		// same way as the per-cell lookup key below, so each cell finds its record; if two records
		// share a key, the later one wins.
		Map<String, TiempoExtraDto> tiemposExtraByEmployeeFecha = new HashMap<String, TiempoExtraDto>();
		for (TiempoExtraDto extra : tiemposExtra) {
			String key = Integer.toString(extra.getEmpleadoId())+"_"+FormatUtils.SimpleDateFormat.format(extra.getFecha());
			tiemposExtraByEmployeeFecha.put(key, extra);
		}
		//Creamos una instancia de Calendar 
		Calendar calendar = DateUtils.getCalendar();
		JPanel gridPanel = new JPanel(new MigLayout("insets 0", "[]2[]10[60!]"));
		//Primera columna
		gridPanel.add(GuiUtils.createBoldLabel("Empleado"), "al c");
		gridPanel.add(GuiUtils.createBoldLabel("Todo"), "al c");
		// Walks from the start date to the end date inclusive, one header per day. A day whose
		// name is "Lunes" on the 5th becomes "lun/05".
		for (calendar.setTime(selectedPeriod.getFechaInicio());DateUtils.lte(calendar.getTime(), selectedPeriod.getFechaFin());calendar.add(Calendar.DAY_OF_YEAR, 1)) {
			String day = AppHelpers.getDayName(calendar.get(Calendar.DAY_OF_WEEK));
			day = StringUtils.substring(day, 0, 3).toLowerCase() + "/" + FormatUtils.TwoDigitsFormat.format(calendar.get(Calendar.DAY_OF_MONTH));
			gridPanel.add(GuiUtils.createBoldLabel(day), "al c");
		}
		KeyStroke keyEnter = KeyStroke.getKeyStroke("pressed ENTER");
		HorasFieldAction saveAction = new HorasFieldAction(this);
		// Kept across employee rows on purpose, so the focus chain runs from one employee's last
		// day to the next employee's first day.
		BigDecimalTextField lastHoursField = null;
	    for (EmployeeRow2 row : employeeRows) {
			//Separador de linea
			gridPanel.add(new JSeparator(), "newline, span, growx, wrap");
			//Nombre del empleado
			gridPanel.add(GuiUtils.createSimpleLabel("(" + row.employee.getNumero() + ") " + row.employee.getNombre() + " " + row.employee.getPaterno()+ " " + row.employee.getMaterno()));
			//Checkbox Empleado seleccionado
			gridPanel.add(row.selectCheckBox, "al c");
			employeeIdByCheckBox.put(row.selectCheckBox, row.employee.getId());
			//Editores de horas del empleado
			List<HorasEditorPanel> employeeEditors = new ArrayList<>();
			//Ahora registramos un componente por cada día de ese periodo
	    	for (calendar.setTime(selectedPeriod.getFechaInicio());DateUtils.lte(calendar.getTime(), selectedPeriod.getFechaFin());calendar.add(Calendar.DAY_OF_YEAR, 1)) {
	    		String key = Integer.toString(row.employee.getId())+"_"+FormatUtils.SimpleDateFormat.format(calendar.getTime());
	    		TiempoExtraDto tiempoExtra = tiemposExtraByEmployeeFecha.get(key);
	    		// Days without a stored record get a fresh unsaved record with null hours, so
	    		// saving later creates it.
	    		if (tiempoExtra==null) {
	    			tiempoExtra = new TiempoExtraDto();
	    			tiempoExtra.setEmpleadoId(row.employee.getId());
	    			tiempoExtra.setFecha(calendar.getTime());
	    			tiempoExtra.setHoras(null);
	    		}
	    		HorasEditorPanel asistenciaPanel = new HorasEditorPanel(this, tiempoExtra);
	    		gridPanel.add(asistenciaPanel, "al c");
	    		employeeEditors.add(asistenciaPanel);
	    		//Registramos la acción de guardar con ENTER
	    		asistenciaPanel.horasField.getInputMap().put(keyEnter, "guardar");
	    		asistenciaPanel.horasField.getActionMap().put("guardar", saveAction);
	    		employeeIdByCheckBox.put(asistenciaPanel.checkBox, row.employee.getId());
	    		hoursFieldRows.put(asistenciaPanel.horasField, asistenciaPanel);
	    		if (lastHoursField!=null) {
	    			nextHoursField.put(lastHoursField, asistenciaPanel.horasField);
	    		}
	    		lastHoursField = asistenciaPanel.horasField;
	    	}
	    	rowsByEmployeeId.put(row.employee.getId(), employeeEditors);
	    }
		//Scroll
	    return ScrollHelper.wrapInNoBorderScroll(gridPanel);
	}
	
	final void assignExtraHours() {
	    // Gathers the ticked day editors in grid order; this needs a grid to have been built,
	    // because it reads employeeRows and rowsByEmployeeId.
	    List<HorasEditorPanel> selectedEditors = new ArrayList<>();
	    for (EmployeeRow2 row : this.employeeRows) {
	    	List<HorasEditorPanel> empleadoRows = rowsByEmployeeId.get(row.employee.getId());
	    	for (HorasEditorPanel asistenciaRow : empleadoRows) {
				AppHelpers.addIf(selectedEditors, asistenciaRow.checkBox.isSelected(), asistenciaRow);
	    	}
	    }
	    if (selectedEditors.size()==0) {
	    	// Stops before opening the dialog when no day cell is ticked.
	    	throw new RuntimeException("No existen asistencias seleccionadas");
	    }
		MontoCapturaDialog montosDialog = new MontoCapturaDialog(getParentWindow(), 
				"Horas Extra", 
				2, 2, 
				FormatUtils.TwoDigitsTwoDecimalsFormat, 
				false, 
				true);
		montosDialog.setTitle("Indicar Horas Extras");
		montosDialog.setHeader("Indicar Horas Extras");
		montosDialog.setPrompt("Indique una cantidad");
		// The dialog starts at zero; nothing changes if it is cancelled.
		if (montosDialog.showDialog(NumericUtils.ZERO)) {
			BigDecimal horas = montosDialog.getMonto();
			for (HorasEditorPanel selectedEditor : selectedEditors) {
				// Each selected cell gets the value on screen first, because saveHours reads the
				// value back from the field; a zero deletes the stored records.
				selectedEditor.horasField.setValue(horas);
				saveHours(selectedEditor);
		    }
		}
	}

	private void saveHours(HorasEditorPanel editor) {
	    // The field value passes through NumericUtils.safeBg before it is compared.
	    BigDecimal horas = NumericUtils.safeBg((BigDecimal)editor.horasField.getValue());
	    // Negative input is rejected with a message, and the stored record stays as it was.
	    if (NumericUtils.ltZero(horas)) {
	    	JOptionPane.showMessageDialog(getParentWindow(), "No se permiten horas extras negativas", "Error", JOptionPane.ERROR_MESSAGE);
	    	return;
	    }
	    // Equal old and new values skip the service call.
	    if (NumericUtils.eq(NumericUtils.safeBg(editor.tiempoExtra.getHoras()), horas)) {
	    	//No se ha cambiado
	    	return;
	    }
	    // Zero deletes the stored record and resets the editor to an unsaved state: id 0, null
	    // hours and a blank field. Example: a stored 2 changed to 0 is deleted, and a later 1.5 is
	    // then saved as a new record.
	    if (NumericUtils.eqZero(horas)) {
	    	//Eliminar tiempo extra
	    	getNominaUpdateService().deleteTiempoExtra(editor.tiempoExtra.getId());
	    	editor.tiempoExtra.setHoras(null);
	    	editor.tiempoExtra.setId(0);
	    	editor.horasField.setValue(null);
	    } else {
	    	//Salvar los cambios en la horas
	    	editor.tiempoExtra.setHoras(horas);
	    	// The returned id is kept so that later edits of this cell go to the same record.
	    	int idAsistencia = getNominaUpdateService().saveTiempoExtra(editor.tiempoExtra);
	    	editor.tiempoExtra.setId(idAsistencia);
	    }
	}
	
	/**
	 * Moves focus along the nextHoursField chain, skipping disabled fields by recursing; it stops
	 * quietly after the last field, and because the chain is linear the recursion ends.
	 */
	protected void focusNext(JComponent field) {
	    JComponent nextField = nextHoursField.get(field);
	    if (nextField!=null) {
		    	if (nextField.isEnabled()) {
		    		nextField.requestFocus();
		    	} else { 
		    		focusNext(nextField);
		    	}
	    }
	}
	
}

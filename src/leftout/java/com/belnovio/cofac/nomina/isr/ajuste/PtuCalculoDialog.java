/*
 * Lets the user choose a data year, build and edit the list of employees who receive profit
 * sharing (PTU) for that year, and start the calculation. aceptar runs inicializar, loads the
 * selected year's identification rows into the table and shows the dialog. Every add, edit, delete
 * or import changes the table and then calls recalcularTotales, which sums the receiving rows and
 * passes the sums to recalcularFactores. validarDatos checks the rows, the factors and the payment
 * date. In pre-calculation mode it starts a CalculoPtuRunnable on its own thread, shows the
 * non-modal progress dialog and keeps this dialog open.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.gui.base.BaseDialog;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.IdentificacionPtuDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Window;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

public class PtuCalculoDialog extends BaseDialog {
    DataService servicio;
    /**
     * Used for the calls that change stored identifications: deleting by year, identifying
     * employees, cancelling by id, and passed to PtuIdentificacionDialog; reads go through
     * servicio.
     */
    CrudFacade servicioPtu;
    EmpresaDto empresa;
    ActionEventDisableableComboBox anioCombo;
    PojoTable tablaEmpleados;
    JCheckBox preCalculoCheck;
    BigDecimalTextField totalDiasField;
    BigDecimalTextField totalSalariosField;
    BigDecimalTextField utilidadField;
    BigDecimalTextField factorDiasField;
    BigDecimalTextField factorSalariosField;
    JXDatePicker fechaPagoPicker;
    JComboBox isrComboBox;
    /**
     * Cache of payroll employees; cargarEmpleadosNomina fills it on first use and keeps it for the
     * life of the dialog.
     */
    List<EmpleadoNominaDto> empleados;
    /**
     * Built once in createContentPanel and reused by every pre-calculation; ejecutarPreCalculo
     * clears its earlier results before each run.
     */
    CalculoNominaDialog progresoDialog;

    public PtuCalculoDialog(Window padre,
                            DataService servicio,
                            CrudFacade servicioPtu,
                            EmpresaDto empresa) {
        super(padre);
        this.servicio = servicio;
        this.servicioPtu = servicioPtu;
        this.empresa = empresa;
        setTitle("Ejecutar Cálculo de PTU");
        setEncabezado("Ejecutar Cálculo de PTU");
        setDescripcion("Indique las opciónes para el cálculo de ptu");
    }

    @Override
    protected JComponent createContentPanel() {
        progresoDialog = new CalculoNominaDialog(this, servicio);
        progresoDialog.setTitle("Cálculo de PTU");
        progresoDialog.setModal(false);
        progresoDialog.setEmpresa(empresa);
        progresoDialog.inicializar();
        // The flag given here is switched with setEventEnabled(true) only at the end of
        // createContentPanel, after the years, the default year and AnioComboListener are in
        // place.
        anioCombo = new ActionEventDisableableComboBox(false);
        // Each column key must match a property of IdentificacionPtuDto, the type of every row;
        // recalcularTotales and validarDatos cast rows to that type.
        tablaEmpleados = new PojoTable(IdentificacionPtuDto.class, new PojoColumn[]{
                new DefaultPojoColumn("empleadoNumero", "Número", "Número del empleado"),
                new DefaultPojoColumn("empleado", "Empleado", "Nombre del empleado"),
                new DefaultPojoColumn("empleadoPeriodicidad", "Periodicidad"),
                new DefaultPojoColumn("dias", "Días", "Total de días trabajados en el año"),
                new DefaultPojoColumn("salarios", "Salarios", "Total de salarios devengados en el año", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("recibe", "Recibe", "Indica si el empelado recibe o no PTU"),
                new DefaultPojoColumn("ultimoSd", "Último SD", "El último salario diario que recibió en el año", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("ultimoSdi", "Último SDI", "El último salario diario integrado que recibió en el año", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("salarioMensual", "Mensual", "Salario mensual promedio (SD x 30.4)", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("ptuPagadaUltimoAnio", "PTU Año-1", "PTU Pagada el último año al actual (desde 2022)", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("ptuPagadaPenultimoAnio", "PTU Año-2", "PTU Pagada el penúltimo año al actual (desde 2022)", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("ptuPagadaAntepenultimoAnio", "PTU Año-3", "PTU Pagada el antepenúltimo año al actual (desde 2022)", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("topePtuPromedioAnual", "Promedio", "Tope de PTU promedio de los 3 últimos años al actual (desde 2022)", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("topePtuTresMeses", "3 Meses", "Tope de PTU de 3 meses de salario (desde 2022)", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("comentarios", "Cometarios")
        }, false, true);
        tablaEmpleados.getPreferredScrollableViewportSize().setSize(50, 50);
        var red = new Color(0xFF9999);
        var lightGreen = new Color(0xCCFFCC);
        var green = new Color(0x66FF66);
        tablaEmpleados.setCellColorer(new PtuRowColorer(this, red, lightGreen, green));
        preCalculoCheck = GuiUtils.createCheckBox("Ejecutar PRE-CÁLCULO");
        totalDiasField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        totalSalariosField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        utilidadField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        factorDiasField = GuiUtils.createBigDecimal(10, 10, FormatUtils.ExcelFormat);
        factorSalariosField = GuiUtils.createBigDecimal(10, 10, FormatUtils.ExcelFormat);
        fechaPagoPicker = new JXDatePicker();
        fechaPagoPicker.setFormats(new DateFormat[]{FormatUtils.SimpleDateFormat});
        isrComboBox = GuiUtils.createComboBox();
        isrComboBox.addItem("Artículo 96 de la LISR");
        isrComboBox.addItem("Artículo 142 del RLISR");
        isrComboBox.addItem("No Calcular");
        isrComboBox.setSelectedIndex(0);
        // Offers every year from 2014 through one past AnioConfig.anio; with anio 2024 the list
        // runs from 2014 to 2025.
        for (int i = 2014; i <= AnioConfig.anio + 1; i++) {
            anioCombo.addItem(i);
        }
        // Defaults to the previous year but never below 2014: anio 2024 selects 2023, anio 2014
        // would give 2013 and is raised to 2014.
        anioCombo.setSelectedItem(AnioConfig.anio - 1 < 2014 ? 2014 : AnioConfig.anio - 1);
        JPanel principal = new JPanel(new MigLayout("insets 10",
                "[]10[]10[]10[]10[]20[]5[120!][350,fill,grow]",
                "[]2[]10[]2[]10[250,fill,grow]10[]10[]"));
        principal.add(GuiUtils.createBoldLabel("NOTA* Primero debe realizar la identificación de empleados que recibirán PTU y posteriormente calcularlo."), "span, wrap");
        principal.add(GuiUtils.createBoldLabel("CoFac realiza la identificación basándose en los CFDI's, pero puede modificar la información como considere que es correcto."), "span, wrap");
        principal.add(GuiUtils.createSimpleLabel("Seleccione el Año de Datos"));
        principal.add(GuiUtils.reporteForm(GuiUtils.createButton(new IdentifyAction(this))), "spany 2");
        principal.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddEmployeeAction(this))), "spany 2");
        principal.add(GuiUtils.reporteForm(GuiUtils.createButton(new ModifyPtuAction(this))), "spany 2");
        principal.add(GuiUtils.reporteForm(GuiUtils.createButton(new EliminarEmpleadosAction(this))), "spany 2");
        principal.add(GuiUtils.createSimpleLabel("Total Días"));
        principal.add(GuiUtils.setReadOnly(totalDiasField), "growx, wrap");
        principal.add(anioCombo, "w 80!");
        principal.add(GuiUtils.createSimpleLabel("Total Salarios"));
        principal.add(GuiUtils.setReadOnly(totalSalariosField), "growx, wrap");
        JScrollPane scroll = new JScrollPane(tablaEmpleados);
        // After the JScrollPane wraps the table, the table's parent is the viewport, so this
        // colors the empty space below the rows; it has to come after the scroll pane is built.
        tablaEmpleados.getParent().setBackground(Color.white);
        principal.add(scroll, "span, grow, wrap");
        JPanel parametros = new JPanel(new MigLayout("insets 0", "[150!]2[100!]2[100!]2[100!]15[100!]3[197!]"));
        parametros.add(GuiUtils.createSimpleLabel("Calcular ISR con el:"), "al c");
        parametros.add(GuiUtils.createSimpleLabel("Utilidad"), "al c");
        parametros.add(GuiUtils.createSimpleLabel("Factor Dias"), "al c");
        parametros.add(GuiUtils.createSimpleLabel("Factor Salarios"), "al c");
        parametros.add(preCalculoCheck, "span, growx, wrap");
        parametros.add(isrComboBox, "growx");
        parametros.add(utilidadField, "growx");
        parametros.add(GuiUtils.setReadOnly(factorDiasField), "growx");
        parametros.add(GuiUtils.setReadOnly(factorSalariosField), "growx");
        parametros.add(GuiUtils.createSimpleLabel("Fecha de Pago"), "align r");
        parametros.add(fechaPagoPicker, "w 100!");
        principal.add(parametros, "span, grow, wrap");
        principal.add(crearPanelBotones(), "span, align center");
        // Listeners are attached only after every component is built and the default year is set,
        // so filling the form does not trigger them.
        anioCombo.addActionListener(new AnioComboListener(this));
        anioCombo.setEventEnabled(true);
        utilidadField.addUserInputListener(new RefreshListener(this));
        preCalculoCheck.addActionListener(new RefreshActionListener(this));
        return principal;
    }

    final PojoTable getTabla() {
        return tablaEmpleados;
    }

    /**
     * Loads all payroll employees ordered by number, with null filters, once; later calls return
     * the cached list.
     */
    private List<EmpleadoNominaDto> cargarEmpleadosNomina(){
        if(empleados == null){
            empleados = servicio.findEmpleadosNomina(null, Order.toList(Order.asc("e.numero")), -1, -1);
        }
        return empleados;
    }

    /**
     * Changes the date picker only when it is editable; in pre-calculation it is disabled because
     * getFechaPago then returns the current date.
     */
    final void actualizarFechaPago(){
        if(fechaPagoPicker.isEditable()) fechaPagoPicker.setEnabled(!preCalculoCheck.isSelected());
    }

    public boolean aceptar() {
        inicializar();
        cargarEmpleadosPorAnio();
        return mostrarDialogo();
    }

    /**
     * The cast and unboxing throw NullPointerException if no year is selected.
     */
    public int getAnio(){
        return (Integer)anioCombo.getSelectedItem();
    }

    /**
     * In pre-calculation mode this returns the current time, so the picker may be empty; otherwise
     * it returns the picker date, which can be null until validarDatos rejects it.
     */
    public Date getFechaPago(){
        return !preCalculoCheck.isSelected()? fechaPagoPicker.getDate() : new Date();
    }

    /**
     * Reads the read-only field that recalcularFactores fills; getFactorSalarios works the same
     * way.
     */
    public BigDecimal getFactorDias(){
        return NumericUtils.safeBg((BigDecimal) factorDiasField.getValue());
    }

    public BigDecimal getFactorSalarios(){
        return NumericUtils.safeBg((BigDecimal) factorSalariosField.getValue());
    }

    /** null = no calcular ISR, TRUE = artículo 96 LISR, FALSE = artículo 142 RLISR. */
    public Boolean getModoIsr(){
        // The mapping depends on the order in which the three items were added: index 0 gives
        // TRUE, 1 gives FALSE and 2 gives null, so reordering those items changes the mode. An
        // index of -1 also gives FALSE.
        return isrComboBox.getSelectedIndex()==2? null : isrComboBox.getSelectedIndex() == 0? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Checks run in order and stop at the first RuntimeException, whose message names the problem.
     * Only when every check passes and pre-calculation is selected does the calculation start
     * here.
     */
    @Override
    public void validarDatos() {
        for (int i = 0; i < getTabla().getRowCount(); i++) {
            var identificacion = (IdentificacionPtuDto) getTabla().getPojoModel().getPojo(i);
            // A receiving row must have a monthly salary above zero; a row that does not receive
            // PTU is skipped whatever its salary.
            if(identificacion.isRecibe() && NumericUtils.lteZero(identificacion.getSalarioMensual())){
                throw new RuntimeException("El empleado "
                        + identificacion.getEmpleadoNumero()
                        + " no tiene indicado el salario mensual y recibe PTU");
            }
        }
        // Zero factors come from recalcularFactores when there is no profit or when no receiving
        // row has days or salaries, so this check also catches an empty identification list.
        if(NumericUtils.lteZero(getFactorDias())){
            throw new RuntimeException("El factor de días debe ser mayor que cero");
        }
        if(NumericUtils.lteZero(getFactorSalarios())){
            throw new RuntimeException("El factor de salarios debe ser mayor que cero");
        }
        // The payment date is required only for the final calculation.
        if(!preCalculoCheck.isSelected() && fechaPagoPicker.getDate() == null){
            throw new RuntimeException("Indique una fecha de pago");
        }
        if(preCalculoCheck.isSelected()) {
            ejecutarPreCalculo();
            // Pre-calculation keeps this dialog open so the user can adjust the data and run it
            // again.
            setMantenerAbierto(true);
        }
    }

    private void ejecutarPreCalculo(){
        // Clears the previous run's calculation, per-employee results and messages so they are not
        // shown with the new run. The casts choose the overloads that take these types.
        progresoDialog.setCalculo((CalculoNominaDto) null);
        progresoDialog.setCalculosEmpleado((List) null);
        progresoDialog.setMensajes((List) null);
        CalculoPtuRunnable runnable;
        var anio = getAnio();
        var fechaPago = getFechaPago();
        BigDecimal factorDias = getFactorDias();
        BigDecimal factorSalarios = getFactorSalarios();
        Boolean isrAccumMode = getModoIsr();
        // The heading shows the year after the data year, so data year 2023 gives "Cálculo de PTU
        // para el 2024".
        progresoDialog.setEncabezado("Cálculo de PTU para el " + (anio + 1));
        progresoDialog.setDescripcion("Con fecha de pago el día: " + "PRE-CALCULO");
        // The year, date, factors and ISR mode are read here on the calling thread, and the worker
        // gets these fixed values rather than reading the components.
        runnable = new CalculoPtuRunnable(this, anio, fechaPago, factorDias, factorSalarios, isrAccumMode);
        var t = new Thread(runnable);
        t.setName("CalculoPtuThread");
        t.start();
        progresoDialog.mostrar(null, true);
    }

    /**
     * Replaces the table contents with the stored identifications whose year equals the selected
     * year, ordered by employee number, then recomputes totals and factors.
     */
    final void cargarEmpleadosPorAnio(){
        Number anio = (Number)anioCombo.getSelectedItem();
        List<Filter> filtros = FilterFactory.toList(FilterFactory.eq("e.anio", anio.intValue()));
        List<Order> orden = Order.toList(Order.asc("empl.numero"));
        List<IdentificacionPtuDto> identificaciones = servicio.findIdentificacionesPtu(filtros, orden, -1, -1);
        tablaEmpleados.getPojoModel().setDataSource(new LocalListPojoDataSource(identificaciones));
        recalcularTotales();
    }

    /**
     * Only rows marked as receiving count. For example, rows with 365 and 200 days and salaries of
     * 100000 and 50000 give 565 days and 150000 in salaries; rows that do not receive add nothing.
     */
    private void  recalcularTotales(){
        int dias = 0;
        BigDecimal salarios = NumericUtils.ZERO;
        for (int i = 0; i < tablaEmpleados.getRowCount(); i++) {
            IdentificacionPtuDto identificacion = (IdentificacionPtuDto) getTabla().getPojoModel().getPojo(i);
            if(identificacion.isRecibe()) {
                dias += identificacion.getDias();
                salarios = NumericUtils.bgAdd(salarios, identificacion.getSalarios());
            }
        }
        totalDiasField.setValue(NumericUtils.newBg(dias));
        totalSalariosField.setValue(salarios);
        recalcularFactores();
    }

    /**
     * Reads the current field values, so it must run after recalcularTotales whenever rows change,
     * or after the profit is edited.
     */
    final void recalcularFactores(){
        BigDecimal dias = NumericUtils.safeBg((BigDecimal) totalDiasField.getValue());
        BigDecimal salarios = NumericUtils.safeBg((BigDecimal) totalSalariosField.getValue());
        BigDecimal utilidad = NumericUtils.safeBg((BigDecimal) utilidadField.getValue());
        // la mitad de la utilidad se reparte por días y la otra mitad por salarios
        utilidad = NumericUtils.bgDivide(utilidad, 2);
        // Half the profit is divided by the total days and the other half by the total salaries.
        // With a profit of 100000, each half is 50000, giving about 88.4956 per day over 565 days
        // and about 0.333333 per peso over 150000. A zero total gives a zero factor rather than a
        // division by zero.
        BigDecimal factorDias = NumericUtils.gtZero(dias)? NumericUtils.bgDivide(utilidad, dias) : NumericUtils.ZERO;
        BigDecimal factorSalarios = NumericUtils.gtZero(salarios)? NumericUtils.bgDivide(utilidad, salarios) : NumericUtils.ZERO;
        factorDiasField.setValue(factorDias);
        factorSalariosField.setValue(factorSalarios);
    }

    /**
     * The confirmation appears only when the table already has rows. Cancelling leaves both the
     * table and the stored data unchanged. Accepting deletes the stored identifications for the
     * year before the service identifies the employees again.
     */
    final void importarEmpleados(){
        var anio = (Number) anioCombo.getSelectedItem();
        if(getTabla().getRowCount() > 0){
            int resp = JOptionPane.showConfirmDialog(this, "Ya existen empleados identificados, si continua se van a eliminar, ¿Continuar?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if(resp != JOptionPane.OK_OPTION) return;
            servicioPtu.deleteIdentificacionesPtuByAnio(anio.intValue());
        }
        List<IdentificacionPtuDto> identificaciones = servicioPtu.identificarEmpleadosPtu(anio.intValue());
        getTabla().getPojoModel().setDataSource(new LocalListPojoDataSource(identificaciones));
        recalcularTotales();
    }

    /**
     * After the dialog saves, the new identification is fetched again by its id so the table gets
     * the complete row; if the dialog is cancelled nothing changes.
     */
    final void agregarEmpleado(){
        var anio = (Number) anioCombo.getSelectedItem();
        var dialogo = new PtuIdentificacionDialog(this, servicioPtu, cargarEmpleadosNomina());
        dialogo.setEncabezado("Agregar Empleado");
        if(dialogo.load(anio.intValue(), null)){
            int id = dialogo.getIdentificacionId();
            IdentificacionPtuDto identificacion = servicio.findIdentificacionPtu(FilterFactory.toList(FilterFactory.eq("e.id", id)));
            getTabla().getPojoModel().insertPojo(identificacion);
            recalcularTotales();
        }
    }

    /**
     * Needs a selected row, since getAnio is called on it. ModifyPtuAction is the action whose
     * enabled state SeleccionHabilitadorListener refreshes on each completed selection change. The
     * row's own year is used, not the year in the combo.
     */
    final void modificarEmpleado(){
        IdentificacionPtuDto identificacion = (IdentificacionPtuDto) getTabla().getSelectedPojo();
        var dialogo = new PtuIdentificacionDialog(this, servicioPtu, cargarEmpleadosNomina());
        dialogo.setEncabezado("Modificar Empleado");
        if(dialogo. load(identificacion.getAnio(), identificacion)){
            int id = dialogo.getIdentificacionId();
            IdentificacionPtuDto identificacionActualizada = servicio.findIdentificacionPtu(FilterFactory.toList(FilterFactory.eq("e.id", id)));
            getTabla().getPojoModel().updatePojo(identificacionActualizada);
            recalcularTotales();
        }
    }

    /**
     * The selection is captured before the confirmation. Each row is cancelled on the service and
     * then removed from the table, one at a time. With nothing selected the loop does nothing, but
     * the totals are still recomputed.
     */
    final void eliminarEmpleados(){
        List<IdentificacionPtuDto> identificacionPtuDtos = getTabla().getSelectedPojos();
        int resp = JOptionPane.showConfirmDialog(this, "¿Desea eliminar los empleados seleccionados?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if(resp != JOptionPane.OK_OPTION) return;
        for (IdentificacionPtuDto identificacionPtuDto : identificacionPtuDtos){
            servicioPtu.cancelIdentificacionPtuByIdAlt(identificacionPtuDto.getId());
            getTabla().getPojoModel().deletePojo(identificacionPtuDto);
        }
        recalcularTotales();
        // The selection is cleared after the rows are removed so it does not point at deleted
        // rows.
        getTabla().clearSelection();
    }
}

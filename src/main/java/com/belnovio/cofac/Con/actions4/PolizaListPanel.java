/*
 * Lists accounting polizas in a paged, filterable table and launches the dialogs that create,
 * clone, edit, renumber, retype, delete, view, print and export them. Rows are counted and loaded
 * through the catalog DAO with filters combined from the search form and the year, period and type
 * combos built in createButtonPanel, so that method must run before any load. Changes go through
 * the record service returned by getContabilidadWriter; after most confirmed dialogs the affected
 * row is refetched or patched in the table model instead of the page being reloaded. The
 * consecutive-numbering setting is cached in consecutiveType and cleared on each reloadData.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.actions.SingleRowObservingAction;
import com.belnovio.cofac.Con.Polizas.actions.PolizaDetailPanel;
import com.belnovio.cofac.Con.Polizas.actions.PolizaFormPanel;
import com.belnovio.cofac.Con.Polizas.actions.PolizaTipoDialog;
import com.belnovio.cofac.Con.Polizas.actions.ResetearNumeracionDialog;
import com.belnovio.cofac.Con.Polizas.actions.ShiftPolizasDialog;
import com.belnovio.cofac.Con.Polizas.actions.TipoPoliza;
import com.belnovio.cofac.Con.Polizas.actions.TraspasarDialog;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.facade.reports.ComprobanteReportData;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.DtoCopier;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.PolizaPrinter;
import com.belnovio.common.dto.AbstractDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.time.Month;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

public class PolizaListPanel extends PojoPagedPanel implements PropertyChangeListener {

    public PolizaListPanel() {
        super(false, true);
    }

    @Override
    public String getTitle() {
        return "Contabilidad » Pólizas";
    }

    @Override
    public String getDescription() {
        return "Administración de las pólizas de contabilidad";
    }

    @Override
    protected String getAddDescription() {
        return "Agregar nueva póliza";
    }
    @Override
    public String getEditDescription() {
        return "Modificar información de la póliza seleccionada";
    }
    @Override
    public String getDeleteDescription() {
        return "Eliminar la póliza seleccionada";
    }

    /**
     * Returns null, so newDto, which delegates here, yields no blank dto; new polizas are built in
     * addPoliza instead.
     */
    protected PolizaDto createEmptyDto() {
        return null;
    }
    
    /**
     * Identity pass-through; the AbstractDto overload below casts to PolizaDto and lands here.
     */
    protected PolizaDto prepareDto(PolizaDto dto) {
        return dto;
    }
    
    // The polizas are read through the query facade and written through the business facade.

    RecordService getContabilidadWriter() {
        // Every save, renumbering, type change, cancellation and setting write in this panel goes
        // through this record service.
        return getRecordService();
    }

    /**
     * The three filter combos are created in createButtonPanel and stay null until it runs;
     * getFilters and resetNumeracion read the ids of their selected NamedObject items.
     */
    JComboBox yearCombo;
    JComboBox periodCombo;
    JComboBox typeCombo;
    /**
     * Cached consecutive-numbering setting for resetNumeracion; null means it has not been read
     * yet, and reloadData clears it so a changed setting is picked up.
     */
    String consecutiveType;
    
    @Override
    protected JPanel createButtonPanel(JPanel actionPanel) {
        //
        //  Modify search form
        //
        yearCombo = GuiUtils.createAutocompletionComboBox();
        periodCombo = GuiUtils.createAutocompletionComboBox();
        typeCombo = GuiUtils.createAutocompletionComboBox();

        FormUtils.fillYears(yearCombo, true);
        FormUtils.fillMonthPeriods(periodCombo, true);
        // Type id -1 means no type filter, as getFilters and resetNumeracion treat it; 3, 1 and 2
        // are the values matched against e.tipo, and AddEgresoAction passes 2.
        typeCombo.addItem(new NamedObject(-1, "Todos"));
        typeCombo.addItem(new NamedObject(3, "Diario"));
        typeCombo.addItem(new NamedObject(1, "Ingreso"));
        typeCombo.addItem(new NamedObject(2, "Egreso"));

        JPanel filtersP = new JPanel(new MigLayout("insets 0"));
        filtersP.add(GuiUtils.createBoldLabel("Año"));
        filtersP.add(GuiUtils.createBoldLabel("Periodo"));
        filtersP.add(GuiUtils.createBoldLabel("Tipo"), "wrap");
        filtersP.add(yearCombo);
        filtersP.add(periodCombo);
        filtersP.add(typeCombo);
        //
        //  Edit action panel
        //
        JPanel buttonsP = new JPanel(new MigLayout("insets 0"));
        buttonsP.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
        buttonsP.add(new JSeparator(JSeparator.VERTICAL), "growy");
        buttonsP.add(filtersP);
        buttonsP.add(new JSeparator(JSeparator.VERTICAL), "growy");
        buttonsP.add(GuiUtils.reporteForm(GuiUtils.createButton(new ConDropDownAction(this))));
        buttonsP.add(GuiUtils.reporteForm(GuiUtils.createButton(new ClonarPolizaAction(this))));
        buttonsP.add(GuiUtils.reporteForm(GuiUtils.createButton(new SingleRowObservingAction(this))));
        buttonsP.add(GuiUtils.reporteForm(GuiUtils.createButton(new AdjustmentsMenuAction(this))));
        buttonsP.add(GuiUtils.reporteForm(GuiUtils.createButton(new SelectionEnabledAction(this))));
        buttonsP.add(new JSeparator(JSeparator.VERTICAL), "gapleft 5, gapright 5, growy");
        buttonsP.add(GuiUtils.reporteForm(GuiUtils.createButton(new ViewPolizaAction(this))));
        buttonsP.add(GuiUtils.reporteForm(GuiUtils.createButton(new PrintPolizasMenuAction(this))));
        buttonsP.add(GuiUtils.reporteForm(GuiUtils.createButton(new TransferAction(this))));
        buttonsP.add(new JSeparator(JSeparator.VERTICAL), "gapleft 5, gapright 5, growy");
        buttonsP.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportarAction(this))));
        // An empty label taking the full remaining width pushes the navigator toggle to the right
        // edge of the row.
        buttonsP.add(new JLabel(), "width 100%");
        // The cast requires the base panel's content component to be a JSplitPane; anything else
        // throws ClassCastException while the panel is being built.
        buttonsP.add(GuiUtils.reporteForm(new JToggleButton(
                new NavigatorFilterAction(this, (JSplitPane) getContentComponent(), getTablePanel(), getSearchPanel()))));
        //
        //  Listen for changes to combo
        //
        ResetOnSelectItemListener listener = new ResetOnSelectItemListener(this);
        // One shared listener instance serves all three combos, so a change in any of them is
        // handled the same way.
        yearCombo.addItemListener(listener);
        periodCombo.addItemListener(listener);
        typeCombo.addItemListener(listener);
        return buttonsP;
    }

    @Override
    protected PojoTable<PolizaDto> createTable() {
        // Column order matters, because the sort calls below refer to columns by position.
        List<PojoColumn> cols = new ArrayList<>();
        cols.add(new DefaultPojoColumn("ejercicio", "Ejercicio", "Año de la póliza"));
        cols.add(new DefaultPojoColumn("periodo", "Periodo", "Mes de la póliza"));
        cols.add(new DefaultPojoColumn("fecha", "Fecha", "Fecha de la póliza", CellRendererFactory.of(FormatUtils.SimpleDateFormat)));
        // Displays the tipoString text while naming e.tipo as its export field.
        cols.add(new ColumnBuilder("tipoString", "Tipo", "Indica si es póliza de diario, ingresos o egresos")
                .setExportFields("e.tipo"));
        cols.add(new DefaultPojoColumn("numero", "Número", "Número de póliza"));
        cols.add(new DefaultPojoColumn("concepto", "Concepto", "Concepto de la póliza"));
        cols.add(new DefaultPojoColumn("totalCargo", "Total Cargo", "Monto total de cargo", CellRendererFactory.of(FormatUtils.MillionFormat)));
        cols.add(new DefaultPojoColumn("totalAbono", "Total Abono", "Monto total de abono", CellRendererFactory.of(FormatUtils.MillionFormat)));
        cols.add(new DefaultPojoColumn("descripcionMetodo", "Método", "Método de pago"));
        cols.add(new DefaultPojoColumn("codigoMoneda", "Moneda", "Código de moneda"));
        cols.add(new DefaultPojoColumn("tipoCambio", "T. Cambio", "Tipo de cambio cuando la moneda no es el peso mexicano", CellRendererFactory.of(FormatUtils.MillionFormat)));
        PojoTable<PolizaDto> table = new PojoTable<>(PolizaDto.class, cols.toArray(new PojoColumn[cols.size()]), false, true);
        // Positions 2 and 4 are the Fecha and Número columns, added as sort keys in that order.
        table.getPojoModel().addSort(2);
        table.getPojoModel().addSort(4);
        return table;
    }

    @Override
    protected List<FilterPropertyWrapper> createFilters() {
        List<FilterPropertyWrapper> filters = new ArrayList<>();
        // Each filter property is given this panel, whose propertyChange resets the list.
        filters.add(new FilterPropertyWrapper("Numero", new IntegerFilterProperty("e.numero", this)));
        filters.add(new FilterPropertyWrapper("Concepto", new TextFilterProperty("e.concepto", this)));
        return filters;
    }

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        // Any property change, whatever its name or value, triggers a full reset.
        reset();
    }
    
    @Override
    protected List<Filter> getFilters() {
        // The base filters may be null, in which case a fresh list is started so the combo filters
        // can still be appended.
        List<Filter> filtros = super.getFilters();
        if (filtros == null) {
            filtros = new ArrayList<>();
        }
        // The year and period combos are turned into a filter on e.fecha, which is passed to
        // addIfNotNull.
        CfdiReportUtils.addIfNotNull(filtros, FormUtils.buildFilter(yearCombo, periodCombo, "e.fecha"));
        NamedObject no = (NamedObject) typeCombo.getSelectedItem();
        if (no.getId() > -1) {
            filtros.add(FilterFactory.eq("e.tipo", no.getId()));
        }
        return filtros;
    }

    @Override
    public void reloadData() {
        super.reloadData();
        // Clearing the cache forces resetNumeracion to read the setting again after each reload.
        consecutiveType = null;
    }

    /**
     * tipo is a type id from the type combo's set, such as 2 for Egreso; the new dto starts with
     * that type and its display name, today's date, number 0, an empty concept and zero totals.
     */
    void addPoliza(int tipo) {
        // Unlike onDoubleClick, this path does not default a blank setting: a non-null value other
        // than Ejercicio or Periodo makes Assert.isTrue throw IllegalArgumentException with the
        // configuration message before any dialog opens.
        String tipoConsecutivo = getCatalogoDao().nombrePorClave("__031__");
        Assert.isTrue(tipoConsecutivo.equals("Ejercicio")
                || tipoConsecutivo.equals("Periodo"),
                "La configuración del tipo consecutivo para los números de póliza no ha sido asignada");
        // The form receives the poliza keys in natural order and only the active accounts,
        // selected by e.inactiva = false and sorted with AccountCodeExtractor.
        List nuevasCuentas = getCatalogoDao().listClavesPoliza();
        List cuentas = getCatalogoDao().findCuentasContables(
                CollectionUtils.toList(FilterFactory.eq("e.inactiva", Boolean.FALSE)),
                null, -1, -1);
        Collections.sort(nuevasCuentas, new NaturalOrderComparator());
        Collections.sort(cuentas, new AccountCodeExtractor(this));
        PolizaFormPanel modalPanel = new PolizaFormPanel(getWindow(), getCompanyService(),
                getCatalogoDao(), getContabilidadWriter(), getSessionContext(), tipoConsecutivo, nuevasCuentas,
                cuentas, getAccountingItems(), null);
        modalPanel.setTitle("Creación de Póliza");
        modalPanel.setFormTitle("Captura de Póliza Contable");
        modalPanel.setFormDescription("Capture la información de la póliza así como la relación de movimientos");
//
//        Create new polizaAction
//
        PolizaDto dto;
        dto = new PolizaDto();
        dto.setFecha(new Date());
        dto.setTipo(tipo);
        dto.setTipoString(FormUtils.movementTypeName(dto.getTipo()));
        dto.setNumero(0);
        dto.setConcepto("");
        dto.setTotalCargo(NumericUtils.ZERO);
        dto.setTotalAbono(NumericUtils.ZERO);
        // When loadPoliza returns true, the poliza is refetched from the DAO by the dto's id,
        // inserted as a new row and the view refreshed; on false the table is left as it was.
        if (modalPanel.loadPoliza(TipoPoliza.Simple, null, dto, new ArrayList<>())) {
            PolizaDto mu = getCatalogoDao().findPoliza(FilterBuilders.byId(dto.getId()));
            getTable().getPojoModel().insertPojo(mu);
            refresh();
        }
    }

    final void clonePoliza() {
        //
        //  Get current selected dto
        //
        PolizaDto selectedDto = (PolizaDto) getSelectedDto();
        // Requires a selected row. The copy is reset to id 0, today's date and number 0, and its
        // modification date, payment method and currency fields are cleared before it is handed to
        // the form.
        PolizaDto copied = DtoCopier.copyPoliza(selectedDto);
        copied.setId(0);
        copied.setFecha(new Date());
        copied.setNumero(0);
        copied.setFechaModificacion(null);
        copied.setClaveMetodo(null);
        copied.setDescripcionMetodo(null);
        copied.setCodigoMoneda(null);
        copied.setDescripcionMoneda(null);
        copied.setTipoCambio(null);
        //
        //  Clone all movimientos
        //
        List<PolizaMovimientoDto> pmoDtos = getCatalogoDao().listMovimientosPoliza(selectedDto.getId());
        for (PolizaMovimientoDto mov : pmoDtos) {
            mov.setId(0);
            mov.setPolizaId(0);
            mov.setContabilidad(null);
        }
        // Same configuration check as addPoliza; it runs after the DAO reads above but still fails
        // before the form opens.
        String tipoConsecutivo = getCatalogoDao().nombrePorClave("__031__");
        Assert.isTrue(tipoConsecutivo.equals("Ejercicio")
                || tipoConsecutivo.equals("Periodo"),
                "La configuración del tipo consecutivo para los números de póliza no ha sido asignada");

        List nuevasCuentas = getCatalogoDao().listClavesPoliza();
        List cuentas = getCatalogoDao().findCuentasContables(
                CollectionUtils.toList(FilterFactory.eq("e.inactiva", Boolean.FALSE)),
                null, -1, -1);
        Collections.sort(nuevasCuentas, new NaturalOrderComparator());
        Collections.sort(cuentas, new AccountCodeExtractor(this));
        PolizaFormPanel modalPanel = new PolizaFormPanel(getWindow(), getCompanyService(),
                getCatalogoDao(), getContabilidadWriter(), getSessionContext(), tipoConsecutivo, nuevasCuentas,
                cuentas, getAccountingItems(), null);
        modalPanel.setTitle("Creación de Póliza");
        modalPanel.setFormTitle("Captura de Póliza Contable");
        modalPanel.setFormDescription("Capture la información de la póliza así como la relación de movimientos");
//
//      Create new polizaAction
//
        if (modalPanel.loadPoliza(TipoPoliza.Simple, null, copied, pmoDtos)) {
            PolizaDto mu = getCatalogoDao().findPoliza(FilterBuilders.byId(copied.getId()));
            getTable().getPojoModel().insertPojo(mu);
            refresh();
        }
    }

    @Override
    protected void onDoubleClick() {
        // A blank setting is replaced by Periodo and written back through the writer, so later
        // reads, including the assertion in addPoliza, see a valid value.
        String tipoConsecutivo = getCatalogoDao().nombrePorClave("__031__");
        if (StringUtils.isBlank(tipoConsecutivo)) {
            tipoConsecutivo = "Periodo";
            getContabilidadWriter().setConfiguracionTexto("__031__", tipoConsecutivo);
        }
        PolizaDto polizaDto = (PolizaDto) getTable().getSelectedPojo();
        // Editing is refused for a poliza whose year and period the DAO reports as closed; the
        // RuntimeException aborts before any account list or dialog is built.
        if (getCatalogoDao().validarRangoPoliza(polizaDto.getEjercicio(), polizaDto.getPeriodo())) {
            throw new RuntimeException("El periodo ha sido cerrado");
        }
        List nuevasCuentas = getCatalogoDao().listClavesPoliza();
        List cuentas = getCatalogoDao().findCuentasContables(
                CollectionUtils.toList(FilterFactory.eq("e.inactiva", Boolean.FALSE)),
                null, -1, -1);
        Collections.sort(nuevasCuentas, new NaturalOrderComparator());
        Collections.sort(cuentas, new AccountCodeExtractor(this));
        List<PolizaMovimientoDto> pmoDtos = getCatalogoDao().listMovimientosPoliza(polizaDto.getId());
        // Collectors.toMap throws IllegalStateException on a repeated key. Example: two movements
        // both numbered 3 both map to key "3", so the catch branch runs; the map itself is
        // discarded.
        try {
            // Se marcan todos los número de los movimientos para detectar si hay duplicados
            pmoDtos.stream()
                    .collect(Collectors.toMap(pmo -> Integer.toString(pmo.getNumero()), pmo -> pmo));
        } catch (IllegalStateException ise) {
            // Hay movimientos con números duplicados, reacomodar y recuperar los dtos
            getContabilidadWriter().closeStatusEjercicio(polizaDto.getId());
            // After closeStatusEjercicio is called for this poliza, the movements are read again,
            // and those fresh rows are what the form receives.
            pmoDtos = getCatalogoDao().listMovimientosPoliza(polizaDto.getId());
        }
        PolizaFormPanel modalPanel = new PolizaFormPanel(getWindow(), getCompanyService(),
                getCatalogoDao(), getContabilidadWriter(), getSessionContext(), tipoConsecutivo, nuevasCuentas,
                cuentas, getAccountingItems(), null);
        modalPanel.setTitle("Edición de Póliza");
        modalPanel.setFormTitle("Edición de Póliza Contable");
        modalPanel.setFormDescription("Capture la información de la póliza así como la relación de movimientos");
        // On confirmation the row is refetched by e.id and replaced in place; unlike addPoliza, no
        // refresh follows.
        if (modalPanel.loadPoliza(TipoPoliza.Simple, null, polizaDto, pmoDtos)) {
            PolizaDto mu = getCatalogoDao().findPoliza(CollectionUtils.toList(FilterFactory.eq("e.id", polizaDto.getId())));
            getTable().getPojoModel().updatePojo(mu);
        }
    }

    final void resetNumeracion() {
        // Lazy read: a blank or missing setting becomes Periodo, for example "  " trims to null
        // and falls back, but unlike onDoubleClick it is not written back.
        if (consecutiveType == null) {
            consecutiveType = getCatalogoDao().nombrePorClave("__031__");
            consecutiveType = ObjectUtils.firstNonNull(
                    StringUtils.trimToNull(consecutiveType),
                    "Periodo");
        }
        NamedObject yearNo = (NamedObject) yearCombo.getSelectedItem();
        NamedObject periodNo = (NamedObject) periodCombo.getSelectedItem();
        NamedObject typeNo = (NamedObject) typeCombo.getSelectedItem();
        int ejercicio = yearNo.getId();
        // An id of -1 is sent to the dialog as 0.
        if (ejercicio == -1) {
            ejercicio = 0;
        }
        // Period ids are shifted by one into month numbers: id 0 gives 1, id 11 gives 12, and any
        // id of 12 or more, as well as -1, gives 0.
        int periodo = periodNo.getId() + 1;
        if (periodo > Month.DECEMBER.getValue()) {
            periodo = 0;
        }
        int tipo = typeNo.getId();
        if (tipo == -1) {
            tipo = 0;
        }
        ResetearNumeracionDialog d = new ResetearNumeracionDialog(getWindow(), getContabilidadWriter(), consecutiveType, tipo, ejercicio, periodo);
        // The list is refreshed only when the dialog is confirmed.
        if (d.openDialog()) {
            reset();
        }
    }

    final void shiftPolizaNumbers() {
        // The dialog receives the selected ids and the writer; on confirmation the same amount is
        // added to each in-memory row, so number 5 with amount 3 becomes 8, and the table matches
        // without reloading.
        List<PolizaDto> dtos = getSelectedDtos();
        List<Integer> ids = CollectionUtils.getIds(dtos);
        ShiftPolizasDialog d = new ShiftPolizasDialog(getWindow(), getContabilidadWriter(), ids);
        if (d.showDialog()) {
            int amount = d.getShiftAmount();
            for (PolizaDto dto : dtos) {
                dto.setNumero(dto.getNumero() + amount);
                getTable().getPojoModel().updatePojo(dto);
            }
        }
    }

    final void changePolizaType() {
        // The dialog gets the selected dto and the writer; on confirmation the row is patched with
        // the chosen type, its display name and the number entered in the dialog.
        PolizaDto dto = (PolizaDto) getSelectedDto();
        PolizaTipoDialog d = new PolizaTipoDialog(getWindow(), getContabilidadWriter(), dto);
        if (d.showDialog()) {
            dto.setTipo(d.getTipoSeleccionado());
            dto.setTipoString(FormUtils.movementTypeName(dto.getTipo()));
            dto.setNumero(d.getNumeroIngresado());
            getTable().getPojoModel().updatePojo(dto);
        }
    }

    @Override
    protected void deleteSelected() {
        String msg = getDeleteConfirmMessage();
        // 0 is JOptionPane.OK_OPTION; cancelling or closing the dialog returns without touching
        // anything.
        int x = JOptionPane.showConfirmDialog(getWindow(), msg, "Eliminar",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (x != 0) {
            return;
        }
        List<PolizaDto> models = (List<PolizaDto>) getTable().getSelectedPojos();
        // The selection is taken once before the loop; each selected poliza is then cancelled
        // through the writer, removed from the model and followed by refreshData, one at a time.
        for (PolizaDto m : models) {
            getContabilidadWriter().cancelStatusEjercicio(m.getId());
            getTable().getPojoModel().deletePojo(m);
            refreshData();
        }
    }

    @Override
    protected int countPojos(List filtros) {
        return getCatalogoDao().countPolizas(filtros);
    }

    @Override
    protected List loadPojos(List filtros, List orders, int firstResult, int maxResults) {
        // The arguments are passed as maxResults and then firstResult, the reverse of this
        // method's own parameter order.
        return getCatalogoDao().findPolizas(filtros, orders, maxResults, firstResult);
    }

    final void viewPoliza() {
        PolizaDto dto = (PolizaDto) getTable().getSelectedPojo();
        PolizaDetailPanel modalPanel = new PolizaDetailPanel(getWindow(), getCatalogoDao(), getContabilidadWriter());
        modalPanel.setTitle("Ver Póliza");
        modalPanel.setFormTitle("Ver Póliza Contable");
        // Periods of 12 or below get the plain period description; anything above 12 shows a red
        // notice that the poliza belongs to the fiscal year.
        if (dto.getPeriodo() <= 12) {
            modalPanel.setFormDescription("Póliza del periodo");
        } else {
            modalPanel.setFormDescription("<html><font color=\"red\">LA PÓLIZA ES DEL EJERCICIO</font></html>");
        }
        modalPanel.loadPoliza(dto);
    }

    final void transferDialog() {
        // No table update follows this dialog; the list stays as loaded until it is reset.
        TraspasarDialog td = new TraspasarDialog(getWindow(), getCatalogoDao(), getContabilidadWriter());
        td.showDialog();
    }

    void runPolizaReport(boolean export, boolean conFirmas) {
        List<PolizaDto> polizaDtos = getSelectedDtos();
        // An empty selection throws a RuntimeException before any report work. With export true
        // the ids go to PolizaPrinter; otherwise a parameter map holding opcion 1, the ids and the
        // conFirmas flag is shown through JasperReportService.
        if (polizaDtos.size() == 0) {
            throw new RuntimeException("No hay pólizas seleccionadas en la tabla");
        }
        List<Integer> ids = polizaDtos
                .stream()
                .map(pa -> pa.getId())
                .collect(Collectors.toList());
        if (export) {
            PolizaPrinter.printPolizas(getWindow(), getBean(JasperReportService.class), ids, conFirmas);
        } else {
            Map data = new HashMap();
            data.put("opcion", 1);
            data.put("ids", ids);
            data.put("conFirmas", conFirmas);
            getBean(JasperReportService.class).showAwt(ComprobanteReportData.class, data);
        }
    }

    final void exportPolizas() {
        List<PolizaDto> polizaDtos = getSelectedDtos();
        // Same empty-selection rule as runPolizaReport; a cancelled directory chooser returns
        // without starting anything.
        if (polizaDtos.size() == 0) {
            throw new RuntimeException("No hay pólizas seleccionadas en la tabla");
        }
        File file = FileChooserHelper.chooseDirectory(getWindow(), "Polizas-Exportar");
        if (file == null) {
            return;
        }
        ProgressDialog progress = new ProgressDialog(getWindow());
        // The export runs on a named background thread given the dtos, the progress dialog and the
        // directory; the dialog's title and messages are set only after the thread starts, so the
        // task may begin before they appear.
        Thread thread = new Thread(new ExportPolizasTask(this, polizaDtos, progress, file));
        thread.setName("ExportarPolizasThread");
        thread.start();
        progress.updateTitleAndMessages("Exportación de Pólizas", "Formato PDF");
    }

    // <editor-fold defaultstate="collapsed" desc="Delegated Code">
    @Override
    protected AbstractDto prepareDto(AbstractDto dto) {
        // Casts to PolizaDto, so any other AbstractDto fails with ClassCastException.
        return prepareDto((PolizaDto) dto);
    }

    @Override
    protected AbstractDto newDto() {
        // Yields null, because createEmptyDto does.
        return createEmptyDto();
    }
    // </editor-fold>
}

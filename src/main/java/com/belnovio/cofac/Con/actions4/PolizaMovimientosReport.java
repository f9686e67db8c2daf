/*
 * Paged, filterable query screen that lists every poliza movement together with its poliza's
 * header fields. createButtonPanel builds year, period and type combos, the buttons, and a shared
 * item listener. createTable defines the columns and a cargo/abono totals header. getFilters
 * merges the search-panel filters with the combo selections, and countPojos and loadPojos use them
 * to query the service. A double-click opens the movement's poliza in an editable form, refusing
 * closed periods. showPoliza and showTransferDialog open a read-only view and the transfer dialog.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.Polizas.actions.PolizaDetailPanel;
import com.belnovio.cofac.Con.Polizas.actions.PolizaFormPanel;
import com.belnovio.cofac.Con.Polizas.actions.TipoPoliza;
import com.belnovio.cofac.Con.Polizas.actions.TraspasarDialog;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoConsultaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.dto.AbstractDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class PolizaMovimientosReport extends PojoPagedPanel implements PropertyChangeListener
{
	/**
	 * These combos are created in createButtonPanel and read in getFilters, so getFilters must not
	 * run before the button panel is built.
	 */
	JComboBox cbAnio;
	JComboBox cbPeriodo;
	JComboBox cbTipo;
	JFileChooser fileChooser;
	
	public PolizaMovimientosReport()
	{
		super(false, true);
	}

	// The movements are written through the business facade under this name.

	@Override
	public String getTitle() {
		return "Contabilidad \u00bb Movimientos (Consulta)";
	}

	@Override
	public String getDescription() {
		return "Muestra el listado de todos los movimientos de todas las p\u00f3liza";
	}

	@Override
	public String getEditDescription() {
		return "Modificar informaci\u00f3n de la p\u00f3liza del movimiento seleccionado";
	}

	/**
	 * Returns null, and newDto passes this null on unchanged.
	 */
	protected PolizaMovimientoConsultaDto createEmptyDto()
	{
		return null;
	}
	
	/**
	 * Identity copy: the same instance that was passed in is returned, not a new object.
	 */
	protected PolizaMovimientoConsultaDto prepareDto(PolizaMovimientoConsultaDto dto)
	{
		return(dto);
	}

	@Override
	protected JPanel createButtonPanel(JPanel p)
	{
		cbAnio = com.belnovio.common.util.GuiUtils.createAutocompletionComboBox();
		cbPeriodo = com.belnovio.common.util.GuiUtils.createAutocompletionComboBox();
		cbTipo = com.belnovio.common.util.GuiUtils.createAutocompletionComboBox();
		
		// getFilters later combines the year and period selections into a single date filter on
		// p.fecha.
		FormUtils.fillYears(cbAnio, true);
		FormUtils.fillMonthPeriods(cbPeriodo, true);
		// These ids are the p.tipo values used in getFilters, and -1 means no type filter. For
		// example, choosing Ingreso filters on p.tipo = 1.
		cbTipo.addItem(new NamedObject(-1, "Todos"));
		cbTipo.addItem(new NamedObject(3, "Diario"));
		cbTipo.addItem(new NamedObject(1, "Ingreso"));
		cbTipo.addItem(new NamedObject(2, "Egreso"));
		
		JPanel filterPanel = new JPanel(new MigLayout("insets 0"));
		filterPanel.add(com.belnovio.common.util.GuiUtils.createBoldLabel("A\u00f1o"));
		filterPanel.add(com.belnovio.common.util.GuiUtils.createBoldLabel("Periodo"));
		filterPanel.add(com.belnovio.common.util.GuiUtils.createBoldLabel("Tipo"), "wrap");
		filterPanel.add(cbAnio);
		filterPanel.add(cbPeriodo);
		filterPanel.add(cbTipo);
		
		JPanel botoneraPanel = new JPanel(new MigLayout("insets 0"));
		
		botoneraPanel.add(com.belnovio.common.util.GuiUtils.reporteForm(com.belnovio.common.util.GuiUtils.createButton(new com.belnovio.cofac.Con.actions.ResetAction(this))));
		botoneraPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
		botoneraPanel.add(filterPanel);
		
		botoneraPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
		
		botoneraPanel.add(com.belnovio.common.util.GuiUtils.reporteForm(com.belnovio.common.util.GuiUtils.createButton(new com.belnovio.cofac.Con.actions.SingleRowObservingAction(this))));
		botoneraPanel.add(com.belnovio.common.util.GuiUtils.reporteForm(com.belnovio.common.util.GuiUtils.createButton(new com.belnovio.cofac.Con.actions4.VerPolizaAction(this) )));
		botoneraPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
		botoneraPanel.add(com.belnovio.common.util.GuiUtils.reporteForm(com.belnovio.common.util.GuiUtils.createButton(new com.belnovio.cofac.Con.actions4.TransferAction2(this) )));
		// An empty label that takes the full width pushes the filter toggle to the right edge of
		// the bar.
		botoneraPanel.add(new JLabel(), "width 100%");
		// Precondition: the content component must be a JSplitPane here, or this cast throws
		// ClassCastException.
		botoneraPanel.add(com.belnovio.common.util.GuiUtils.reporteForm(new JToggleButton(new NavigatorFilterAction(this, (JSplitPane)getContentComponent(), getTablePanel(), getSearchPanel()))));
		
		// One listener instance is shared by all three combos.
		ConItemResetListener listener = new ConItemResetListener(this);
		
		// The listeners are attached only after the combos are filled, so the item events fired
		// while adding the first items reach no listener.
		cbAnio.addItemListener(listener);
		cbPeriodo.addItemListener(listener);
		cbTipo.addItemListener(listener);
		
		return(botoneraPanel);
	}

	@Override
	protected PojoTable createTable()
	{
		// Each column maps a DTO property to a header and tooltip. setExportFields names the query
		// field behind the column, using the same aliases as createFilters: p for the poliza, e
		// for the movement, and cc for the account.
		List pojoColumns = new ArrayList();
		//Poliza
		pojoColumns.add(new com.belnovio.cofac.partidas.table.ColumnBuilder("polizaTipoString", "Pol Tipo", "Indica si es p\u00f3liza de diario, ingresos o egresos").setExportFields("p.tipo"));
		pojoColumns.add(new com.belnovio.cofac.partidas.table.ColumnBuilder("polizaFecha", "Pol Fecha", "Fecha de la p\u00f3liza", CellRendererFactory.of(FormatUtils.SimpleDateFormat)).setExportFields("p.fecha"));
		pojoColumns.add(new com.belnovio.cofac.partidas.table.ColumnBuilder("polizaEjercicio", "Pol A\u00f1o", "A\u00f1o de la p\u00f3liza").setExportFields("p.ejercicio"));
		pojoColumns.add(new com.belnovio.cofac.partidas.table.ColumnBuilder("polizaPeriodo", "Pol Mes", "Mes de la p\u00f3liza").setExportFields("p.periodo"));
		pojoColumns.add(new com.belnovio.cofac.partidas.table.ColumnBuilder("polizaNumero", "Pol No", "N\u00famero de la p\u00f3liza").setExportFields("p.numero"));
		pojoColumns.add(new com.belnovio.cofac.partidas.table.ColumnBuilder("polizaConcepto", "Pol Con", "Concepto de la p\u00f3liza").setExportFields("p.concepto"));
		//Movimiento
		pojoColumns.add(new com.belnovio.cofac.partidas.table.ColumnBuilder("numero", "N\u00famero", "N\u00famero de movimiento").setExportFields("e.numero"));
		pojoColumns.add(new com.belnovio.cofac.partidas.table.ColumnBuilder("cuentaContable", "Cuenta", "Clave de la cuenta contable").setExportFields("cc.cuenta"));
		pojoColumns.add(new com.belnovio.cofac.partidas.table.ColumnBuilder("cuentaContableNombre", "Nombre", "Nombre de la cuenta contable").setExportFields("cc.nombre"));
		pojoColumns.add(new com.belnovio.cofac.partidas.table.ColumnBuilder("cuentaContableNaturaleza", "Naturaleza", "Naturaleza de la cuenta contable").setExportFields("cc.naturaleza"));
		pojoColumns.add(new com.belnovio.cofac.partidas.table.ColumnBuilder("cargo", "Cargo", "Monto del cargo", CellRendererFactory.of(FormatUtils.MillionFormat)).setExportFields("e.cargo"));
		pojoColumns.add(new com.belnovio.cofac.partidas.table.ColumnBuilder("abono", "Abono", "Monto del abono", CellRendererFactory.of(FormatUtils.MillionFormat)).setExportFields("e.abono"));
		pojoColumns.add(new com.belnovio.cofac.partidas.table.ColumnBuilder("referencia", "Referencia", "Referencia del movimiento").setExportFields("e.referencia"));
		pojoColumns.add(new com.belnovio.cofac.partidas.table.ColumnBuilder("concepto", "Concepto", "Concepto del movimiento").setExportFields("e.concepto"));
		
		// The cast succeeds because toArray is given a PojoColumn array of the list's exact size.
		PojoTable t= new PojoTable(PolizaMovimientoConsultaDto.class, (PojoColumn[])pojoColumns.toArray(new PojoColumn[pojoColumns.size()]), false, true);
		// The label starts with zero totals and is handed to the selection listener registered
		// below.
		LabelWithValueHeaderLabel cadena=new LabelWithValueHeaderLabel("", "Total Cargo=0, Total Abono=0");
		t.addHeaderLabel(cadena);
		t.getSelectionModel().addListSelectionListener(new MovementTotalsListener(this, cadena));
		
		return(t);
	}
	
	@Override
	protected List<FilterPropertyWrapper> createFilters()
	{
		// This panel is passed to every filter property, and its propertyChange resets the listing
		// on any event it receives.
		List filters=new ArrayList();
		
		filters.add(new FilterPropertyWrapper("Pol Numero", new IntegerFilterProperty("p.numero", this)));
		filters.add(new FilterPropertyWrapper("Pol Concepto", new TextFilterProperty("p.concepto", this)));
		filters.add(new FilterPropertyWrapper("N\u00famero", new IntegerFilterProperty("e.numero", this)));
		filters.add(new FilterPropertyWrapper("Cuenta", new TextFilterProperty("cc.cuenta", this)));
		filters.add(new FilterPropertyWrapper("Nombre", new TextFilterProperty("cc.nombre", this)));
		filters.add(new FilterPropertyWrapper("Referencia", new TextFilterProperty("e.referencia", this)));
		filters.add(new FilterPropertyWrapper("Concepto", new TextFilterProperty("e.concepto", this)));
		
		return(filters);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Every property change triggers a full reset, whatever its name or value.
		reset();
	}
	
	@Override
	protected List<Filter> getFilters() {
		// super.getFilters may return null; in that case a fresh list is used so the combo filters
		// can still be appended.
		List filters=super.getFilters();
		
		if(filters==null)
		{
			filters=new ArrayList<Filter>();
		}
		
		CfdiReportUtils.addIfNotNull(filters, FormUtils.buildFilter(cbAnio, cbPeriodo, "p.fecha"));
		// Requires a selection in cbTipo. createButtonPanel fills it with four items, and a null
		// item would throw at getId.
		NamedObject item=(NamedObject)cbTipo.getSelectedItem();
		if(item.getId()>-1)
		{
			filters.add(FilterFactory.eq("p.tipo", item.getId()));
		}
		
		return(filters);
	}

	@Override
	protected void onDoubleClick() {
		// Reads the edit mode stored under this configuration key. A blank value is replaced by
		// "Periodo" and saved, so later double-clicks find the stored value.
		String modo = getQueryService().nombrePorClave("__031__");
		
		if(StringUtils.isBlank(modo))
		{
			modo="Periodo";
			getRecordService().setConfiguracionTexto("__031__", modo);
		}
		
		// Requires a selected row: fpm is used below without a null check.
		PolizaMovimientoConsultaDto fpm=(PolizaMovimientoConsultaDto)getTable().getSelectedPojo();
		
		// When the service reports the poliza's year and period as closed, the edit stops with a
		// RuntimeException before any list is loaded.
		if(getQueryService().validarRangoPoliza(fpm.getPolizaEjercicio(), fpm.getPolizaPeriodo()))
		{
			throw new RuntimeException("El periodo ha sido cerrado");
		}
		
		// Only active accounts are requested for the auxiliaries (inactiva equal to false).
		List cuentas = getQueryService().listClavesPoliza();
		List auxiliares = getQueryService().findCuentasContables(CollectionUtils.toList(FilterFactory.eq("e.inactiva", Boolean.FALSE)), null, -1, -1);
		
		// Natural ordering compares digit runs by value, so a key ending in 2 sorts before one
		// ending in 10.
		Collections.sort(cuentas, new com.belnovio.cofac.util.sort.NaturalOrderComparator());
		Collections.sort(auxiliares, new CuentaCodigoProvider(this));
		
		// The full poliza is fetched again by id, because the table row only carries the flattened
		// fields of the query.
		PolizaDto p=getQueryService().findPoliza(CollectionUtils.toList(FilterFactory.eq("e.id", fpm.getPolizaId())));
		
		List<PolizaMovimientoDto> movimientos=getQueryService().listMovimientosPoliza(p.getId());
		
		// Duplicate movement numbers make toMap fail; renumber and reload them
		try
		{
			// The resulting map is thrown away; the call is made only so that a duplicate key
			// raises the exception caught below.
			movimientos.stream().collect(Collectors.toMap(mp -> Integer.toString(mp.getNumero()), mp -> mp));
		}
		catch(IllegalStateException e)
		{
			getRecordService().closeStatusEjercicio(p.getId());
			movimientos=getQueryService().listMovimientosPoliza(p.getId());
		}
		
		// The form is built only after the closed-period and duplicate checks, so it receives the
		// movement list as reloaded when needed.
		PolizaFormPanel polizaForm=new PolizaFormPanel
		(
			getWindow(),
			getCompanyService(),
			getQueryService(),
			getRecordService(),
			getAccessControl(),
			modo,
			cuentas,
			auxiliares,
			getAccountingItems(),
			null
		);		
		
		polizaForm.setTitle("Edici\u00f3n de P\u00f3liza");
		polizaForm.setFormTitle("Edici\u00f3n de P\u00f3liza Contable");
		polizaForm.setFormDescription("Capture la informaci\u00f3n de la p\u00f3liza as\u00ed como la relaci\u00f3n de movimientos");
		
		// A true result refreshes the listing; false leaves the table as it is.
		if(polizaForm.loadPoliza(TipoPoliza.Simple,  null, p, movimientos))
		{
			reset();
		}
	}
	
	@Override
	protected int countPojos(List filters) {
		return(getQueryService().countMovimientosPolizaConsulta(filters));
	}

	@Override
	protected List loadPojos(List filters, List navigationWrappers, int pagina, int elementosXPagina) {
		// The argument order differs here: the service takes the page size before the page number.
		return(getQueryService().findMovimientosPolizaConsulta(filters, navigationWrappers, elementosXPagina, pagina));
	}

	final void showPoliza()
	{
		// Opens the selected movement's whole poliza read-only; like onDoubleClick, it requires a
		// selected row.
		PolizaMovimientoConsultaDto fpm=(PolizaMovimientoConsultaDto)getTable().getSelectedPojo();
		PolizaDto p=getQueryService().findPoliza(CollectionUtils.toList(FilterFactory.eq("e.id", fpm.getPolizaId())));
		PolizaDetailPanel polizaForm=new PolizaDetailPanel(getWindow(), getQueryService(), getRecordService());
		
		polizaForm.setTitle("Ver P\u00f3liza");
		polizaForm.setFormTitle("Ver P\u00f3liza Contable");
		// Periods 1 to 12 get the plain description. Any higher period, such as 13, gets the red
		// warning that the poliza belongs to the fiscal year.
		if(p.getPeriodo() <= 12)
		{
			polizaForm.setFormDescription("P\u00f3liza del periodo");
		}
		else
		{
			polizaForm.setFormDescription("<html><font color=\"red\">LA P\u00d3LIZA ES DEL EJERCICIO</font></html>");
		}
		polizaForm.loadPoliza(p);
	}

	final void showTransferDialog()
	{
		// The dialog does not depend on the selection; it only needs the window and the two
		// services.
		new TraspasarDialog(getWindow(), getQueryService(), getRecordService()).showDialog();
	}

	@Override
	protected AbstractDto copyDto(AbstractDto dto) {
		// Because prepareDto returns its argument, the "copy" is the same object, so changes to it
		// also change the row's DTO.
		return(prepareDto((PolizaMovimientoConsultaDto)dto));
	}

	@Override
	protected AbstractDto newDto() 
	{
		return(createEmptyDto());
	}
}

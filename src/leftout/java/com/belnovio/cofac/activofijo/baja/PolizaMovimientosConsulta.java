/*
 * Paged report panel that lists accounting movements of all polizas, filtered by year, period and
 * poliza type from three toolbar combos plus per-column filter entries. The base panel builds the
 * toolbar, table and filters, then calls getFilters, countRecords and fetchRecords, which query
 * the poliza service. A FilterChangeListener is shared by the combos, and any property change
 * resets the panel. Editing loads the parent poliza of the selected movement, renumbers its
 * movements when numbers repeat, and after a successful edit pushes the refreshed poliza back into
 * the table model.
 */
package com.belnovio.cofac.activofijo.baja;

import com.belnovio.cofac.empresa.ui.AgregarAction;
import com.belnovio.cofac.empresa.ui.SplitPaneToggleAction;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.empresa.ui.EditAction2;
import com.belnovio.cofac.assetdisposal.dialog.PolizaPanel;
import com.belnovio.cofac.assetdisposal.dialog.PolizaViewDialog;
import com.belnovio.cofac.assetdisposal.dialog.TransferMovementsDialog;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoConsultaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.gui.filter.FilterEntry;
import com.belnovio.cofac.con.table.KeyedPojoColumn;
import com.belnovio.cofac.helpers.FilterHelper;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.cofac.util.sort.AbstractCodeTextProvider;
import com.belnovio.common.dto.AbstractDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.PojoTable;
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
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.springframework.util.Assert;

public class PolizaMovimientosConsulta extends BaseReportPanel implements PropertyChangeListener {
	/**
	 * getFilters reads anioCombo, periodoCombo and tipoCombo, so buildToolbar must have run before
	 * any query.
	 */
	JComboBox anioCombo;
	JComboBox periodoCombo;
	JComboBox tipoCombo;
	JFileChooser fileChooser;

	public PolizaMovimientosConsulta() {
		super(false, true);
	}

	@Override
	public String getPageTitle() {
		return "Contabilidad » Movimientos (Consulta)";
	}

	@Override
	public String getPageDescription() {
		return "Muestra el listado de todos los movimientos de todas las póliza";
	}

	@Override
	protected String getEditLabel() {
		return "Modificar información de la póliza del movimiento seleccionado";
	}

	protected PolizaMovimientoConsultaDto createDto() {
		return null;
	}

	protected PolizaMovimientoConsultaDto prepareDto(PolizaMovimientoConsultaDto oldDto) {
		return oldDto;
	}

	@Override
	protected JPanel buildToolbar(JPanel panel) {
		anioCombo = GuiUtils.createAutocompletionComboBox();
		periodoCombo = GuiUtils.createAutocompletionComboBox();
		tipoCombo = GuiUtils.createAutocompletionComboBox();

		CofacUtils.fillYearCombo(anioCombo, true);
		CofacUtils.fillPeriodCombo(periodoCombo, true);
		tipoCombo.addItem(new NamedObject(-1, "Todos"));
		tipoCombo.addItem(new NamedObject(3, "Diario"));
		tipoCombo.addItem(new NamedObject(1, "Ingreso"));
		tipoCombo.addItem(new NamedObject(2, "Egreso"));

		final JPanel tempPanel = new JPanel(new MigLayout("insets 0"));
		tempPanel.add(GuiUtils.createBoldLabel("Año"));
		tempPanel.add(GuiUtils.createBoldLabel("Periodo"));
		tempPanel.add(GuiUtils.createBoldLabel("Tipo"), "wrap");
		tempPanel.add(anioCombo);
		tempPanel.add(periodoCombo);
		tempPanel.add(tipoCombo);

		panel = new JPanel(new MigLayout("insets 0"));
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AgregarAction(this))));
		panel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
		panel.add(tempPanel);
		panel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditAction2(this))));
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DownloadXmlAction(this))));
		panel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportarAction(this))));
		panel.add(new JLabel(), "width 100%");
		// The toggle receives the split pane, table panel and filter panel, so those must already
		// exist when the toolbar is built.
		panel.add(GuiUtils.reporteForm(new JToggleButton(new SplitPaneToggleAction(this, (JSplitPane) getSplitPane(), getTablePanel(), getFilterPanel()))));

		// One listener instance is shared by all three combos, so a change in any of them goes
		// through the same handler.
		final FilterChangeListener filterChangeListener = new FilterChangeListener(this);
		anioCombo.addItemListener(filterChangeListener);
		periodoCombo.addItemListener(filterChangeListener);
		tipoCombo.addItemListener(filterChangeListener);

		return panel;
	}

	@Override
	protected PojoTable createTable() {
		final List<PojoColumn> columns = new ArrayList<>();
		// Each column pairs a DTO property with a query key; the p., e. and cc. prefixes are the
		// same ones used by createFilters and getFilters.
		columns.add(new KeyedPojoColumn("polizaTipoString", "Pol Tipo", "Indica si es póliza de diario, ingresos o egresos").setKeys("p.tipo"));
		columns.add(new KeyedPojoColumn("polizaFecha", "Pol Fecha", "Fecha de la póliza", FormatUtils.SimpleDateFormat).setKeys("p.fecha"));
		columns.add(new KeyedPojoColumn("polizaEjercicio", "Pol Año", "Año de la póliza").setKeys("p.ejercicio"));
		columns.add(new KeyedPojoColumn("polizaPeriodo", "Pol Mes", "Mes de la póliza").setKeys("p.periodo"));
		columns.add(new KeyedPojoColumn("polizaNumero", "Pol No", "Número de la póliza").setKeys("p.numero"));
		columns.add(new KeyedPojoColumn("polizaConcepto", "Pol Con", "Concepto de la póliza").setKeys("p.concepto"));
		columns.add(new KeyedPojoColumn("numero", "Número", "Número de movimiento").setKeys("e.numero"));
		columns.add(new KeyedPojoColumn("cuentaContable", "Cuenta", "Clave de la cuenta contable").setKeys("cc.cuenta"));
		columns.add(new KeyedPojoColumn("cuentaContableNombre", "Nombre", "Nombre de la cuenta contable").setKeys("cc.nombre"));
		columns.add(new KeyedPojoColumn("cuentaContableNaturaleza", "Naturaleza", "Naturaleza de la cuenta contable").setKeys("cc.naturaleza"));
		columns.add(new KeyedPojoColumn("cargo", "Cargo", "Monto del cargo", FormatUtils.MillionFormat).setKeys("e.cargo"));
		columns.add(new KeyedPojoColumn("abono", "Abono", "Monto del abono", FormatUtils.MillionFormat).setKeys("e.abono"));
		columns.add(new KeyedPojoColumn("referencia", "Referencia", "Referencia del movimiento").setKeys("e.referencia"));
		columns.add(new KeyedPojoColumn("concepto", "Concepto", "Concepto del movimiento").setKeys("e.concepto"));

		final PojoTable table = new PojoTable(PolizaMovimientoConsultaDto.class, columns.toArray(new PojoColumn[columns.size()]), false, true);
		// The header label starts with zero totals and is handed to TotalesListener, which
		// receives every selection change of the table.
		final LabelWithValueHeaderLabel headerLabel = new LabelWithValueHeaderLabel("", "Total Cargo=0, Total Abono=0");
		table.addHeaderLabel(headerLabel);
		table.getSelectionModel().addListSelectionListener(new TotalesListener(this, headerLabel));

		return table;
	}

	@Override
	protected List<FilterEntry> createFilters() {
		final List<FilterEntry> filters = new ArrayList<>();
		filters.add(new FilterEntry("Pol Numero", new IntegerFilterProperty("p.numero", this)));
		filters.add(new FilterEntry("Pol Concepto", new TextFilterProperty("p.concepto", this)));
		filters.add(new FilterEntry("Número", new IntegerFilterProperty("e.numero", this)));
		filters.add(new FilterEntry("Cuenta", new TextFilterProperty("cc.cuenta", this)));
		filters.add(new FilterEntry("Nombre", new TextFilterProperty("cc.nombre", this)));
		filters.add(new FilterEntry("Referencia", new TextFilterProperty("e.referencia", this)));
		filters.add(new FilterEntry("Concepto", new TextFilterProperty("e.concepto", this)));

		return filters;
	}

	@Override
	public void afterInsert() {
		super.afterInsert();
		// The panel becomes a session observer after an insert; afterUpdate removes it again.
		getSesion().addObserver(this);
	}

	@Override
	public void afterUpdate() {
		super.afterUpdate();
		getSesion().removeObserver(this);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Any property change resets the panel, whatever property it reports.
		reset();
	}

	@Override
	protected List<Filter> getFilters() {
		List<Filter> filters = super.getFilters();

		// The base filters may be null, so a new list is started to hold the date and type filters
		// added below.
		if (filters == null) {
			filters = new ArrayList<>();
		}

		// The year and period combos are turned into one filter on p.fecha, which FilterHelper
		// adds to the list.
		final Filter rangoFechas = CofacUtils.buildFilter(anioCombo, periodoCombo, "p.fecha");
		FilterHelper.addFilter(filters, rangoFechas);

		final NamedObject tipo = (NamedObject) tipoCombo.getSelectedItem();

		if (tipo.getId() > -1) {
			filters.add(FilterFactory.eq("p.tipo", Integer.valueOf(tipo.getId())));
		}

		return filters;
	}

	@Override
	protected void editPoliza() {
		final String tipoConsecutivo = getPolizaService().getConfig("__031__");
		// The poliza numbering mode must be exactly "Ejercicio" or "Periodo"; any other value
		// makes Spring's Assert throw IllegalArgumentException before anything is loaded.
		Assert.isTrue(tipoConsecutivo.equals("Ejercicio") || tipoConsecutivo.equals("Periodo"), "La configuración del tipo consecutivo para los números de póliza no ha sido asignada");

		final PolizaMovimientoConsultaDto movimiento = (PolizaMovimientoConsultaDto) getTable().getSelectedPojo();

		// The closed-period check uses the year and period carried on the selected movement, so a
		// poliza in a closed period is never opened for editing.
		if (getPolizaService().isPeriodoCerrado(movimiento.getPolizaEjercicio(), movimiento.getPolizaPeriodo())) {
			throw new RuntimeException("El periodo ha sido cerrado");
		}

		final List acumulables = getPolizaService().findCuentas();
		final List all = getPolizaService().searchCuentas(FilterFactory.toList(FilterFactory.eq("e.inactiva", Boolean.FALSE)), null, -1, -1);

		// The editor receives two account lists: the findCuentas result, sorted with
		// AbstractCodeTextProvider, and every account with e.inactiva = false, sorted with
		// CuentaComparator.
		Collections.sort(acumulables, new AbstractCodeTextProvider());
		Collections.sort(all, new CuentaComparator(this));

		// The full poliza and its movements are loaded by the movement's poliza id, not taken from
		// the table row.
		PolizaDto poliza = getPolizaService().findPoliza(FilterFactory.toList(FilterFactory.eq("e.id", movimiento.getPolizaId())));
		List<PolizaMovimientoDto> movimientos = getPolizaService().findMovimientos(poliza.getId());

		// Collectors.toMap throws IllegalStateException on a duplicate key, so two movements with
		// the same number, e.g. 1, 2, 2 colliding on key "2", send control to the renumbering
		// branch.
		try {
			// Verificar si hay números de movimiento repetidos
			movimientos.stream().collect(Collectors.toMap(m -> Integer.toString(m.getNumero()), m -> m));
		} catch (IllegalStateException e) {
			// Hay números repetidos: se renumeran los movimientos
			getNumeracionService().renumber(poliza.getId());
			// Movements are reloaded after renumbering so the editor gets the new numbers.
			movimientos = getPolizaService().findMovimientos(poliza.getId());
		}

		final PolizaPanel panel = new PolizaPanel(getParentFrame(), getCatalogoService(), getPolizaService(), getNumeracionService(), getSesion(), tipoConsecutivo, acumulables, all, poliza.getTipo(), false);
		panel.setTitle("Edición de Póliza");
		panel.setHeaderTitle("Edición de Póliza Contable");
		panel.setHeaderDescription("Capture la información de la póliza así como la relación de movimientos");

		// When loadPoliza returns true the poliza is fetched again and updated in the table model;
		// false leaves the table untouched.
		if (panel.loadPoliza(poliza, movimientos)) {
			final PolizaDto actualizada = getPolizaService().findPoliza(FilterFactory.toList(FilterFactory.eq("e.id", poliza.getId())));
			getTable().getPojoModel().updatePojo(actualizada);
		}
	}

	@Override
	protected int countRecords(List filters) {
		return getPolizaService().countMovimientos(filters);
	}

	@Override
	protected List fetchRecords(List filters, List sorters, int start, int interval) {
		// The service receives the page size before the start offset.
		return getPolizaService().fetchMovimientos(filters, sorters, interval, start);
	}

	final void viewPoliza() {
		final PolizaMovimientoConsultaDto movimiento = (PolizaMovimientoConsultaDto) getTable().getSelectedPojo();
		final PolizaDto poliza = getPolizaService().findPoliza(FilterFactory.toList(FilterFactory.eq("e.id", movimiento.getPolizaId())));

		final PolizaViewDialog dialog = new PolizaViewDialog(getParentFrame(), getPolizaService(), getNumeracionService());
		dialog.setTitle("Ver Póliza");
		dialog.setHeaderTitle("Ver Póliza Contable");

		// Periods up to 12 get the plain header; any higher value, e.g. 13, gets the red warning
		// that the poliza belongs to the fiscal year.
		if (poliza.getPeriodo() <= 12) {
			dialog.setHeaderDescription("Póliza del periodo");
		} else {
			dialog.setHeaderDescription("<html><font color=\"red\">LA PÓLIZA ES DEL EJERCICIO</font></html>");
		}

		dialog.load(poliza);
	}

	final void printPoliza() {
		// Opens a TransferMovementsDialog with the poliza and numbering services; it reads no
		// selected row.
		new TransferMovementsDialog(getParentFrame(), getPolizaService(), getNumeracionService()).display();
	}

	@Override
	protected AbstractDto prepareDtoForEdit(AbstractDto dto) {
		// Edit preparation goes through prepareDto, which returns the same DTO unchanged.
		return prepareDto((PolizaMovimientoConsultaDto) dto);
	}

	@Override
	protected AbstractDto createNewDto() {
		// New records come from createDto, which returns null.
		return createDto();
	}
}

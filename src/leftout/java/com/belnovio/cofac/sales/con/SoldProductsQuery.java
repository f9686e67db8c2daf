/*
 * Report page over sold product lines, one per sale and product, including inventory and virtual
 * movement quantities. Rows are narrowed by text and status filters plus either a single day or a
 * year and period choice. Any change to the radios, date picker or combos calls refreshData, which
 * resets the panel and shows an error dialog on failure. showId is set only in createTable from a
 * service feature flag. buildContent reads it to decide whether the create-outputs button is
 * added. Selection drives a totals header label, and row colours follow the sale status.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.AppHelpers;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.app.FilterUtils;
import com.belnovio.cofac.empresa.ui.AgregarAction;
import com.belnovio.cofac.empresa.ui.SplitPaneToggleAction;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaConsultaDto;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.cofac.con.table.KeyedPojoColumn;
import com.belnovio.cofac.base.filter.FilterEntry;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel.SORT_DIR;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

public class SoldProductsQuery extends BaseReportPanel<ProductoVentaConsultaDto> implements ActionListener, ItemListener, PropertyChangeListener {
	/**
	 * True when the service reports the feature checked in createTable. It adds the Id and PadreId
	 * columns and the create-outputs button.
	 */
	boolean showId;
	/**
	 * Makes day and period filtering mutually exclusive.
	 */
	ButtonGroup filterGroup;
	JRadioButton dayRadio;
	JXDatePicker datePicker;
	JRadioButton periodRadio;
	JComboBox periodCombo;
	JComboBox periodDetailCombo;

	public SoldProductsQuery() {
		super(false, true);
	}

	@Override
	public String getTitle() {
		return "Punto de Venta » Productos Vendidos (Consulta)";
	}

	@Override
	public String getDescription() {
		return "Muestra todos los registros de productos vendidos para consulta";
	}

	protected ProductoVentaConsultaDto newDto() {
		return null;
	}

	@Override
	protected ProductoVentaConsultaDto prepareDto(ProductoVentaConsultaDto dto) {
		return dto;
	}

	@Override
	protected JPanel buildContent(JPanel _x) {
		filterGroup = new ButtonGroup();
		dayRadio = GuiUtils.createRadioButton("Filtrar por Día");
		datePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
		periodRadio = GuiUtils.createRadioButton("Filtrar por Periodo");
		periodCombo = GuiUtils.createComboBox();
		periodDetailCombo = GuiUtils.createComboBox();

		CofacUtils.fillYearCombo(periodCombo, true);
		CofacUtils.fillPeriodCombo(periodDetailCombo, true);

		// The first row holds the two radios, with the period radio spanning both combo columns.
		// The second row holds the picker and the two combos at fixed widths of 60 and 150.
		JPanel fp = new JPanel(new MigLayout("insets 0", "[]5[60!]2[150!]"));
		fp.add(dayRadio);
		fp.add(periodRadio, "span 2, wrap");
		fp.add(datePicker, "growx");
		fp.add(periodCombo, "growx");
		fp.add(periodDetailCombo, "growx");

		JPanel _panel = new JPanel(new MigLayout("insets 0"));
		_panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AgregarAction(this))));
		_panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
		_panel.add(fp);

		// The create-outputs button appears only when showId is already true at this point.
		if (showId) {
			_panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
			_panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CreateOutputsAction(this))), "growx");
		}
		// The split-pane toggle is pushed to the right edge of the toolbar.
		_panel.add(GuiUtils.reporteForm(new JToggleButton(new SplitPaneToggleAction(this,
				(JSplitPane) getSplitPane(), getLeftComponent(), getRightComponent()))), "push, r");

		filterGroup.add(dayRadio);
		filterGroup.add(periodRadio);
		// Period filtering is the default, and the inputs are enabled to match before any listener
		// exists.
		periodRadio.setSelected(true);
		updateFilterEnabled();
		datePicker.addPropertyChangeListener("date", this);
		dayRadio.addActionListener(this);
		periodRadio.addActionListener(this);
		// Listeners are attached only after the combos are filled and the defaults are set, so
		// building the panel fires no queries.
		periodCombo.addItemListener(this);
		periodDetailCombo.addItemListener(this);
		return _panel;
	}

	@Override
	public void propertyChange(PropertyChangeEvent pce) {
		// Registered only for the picker's "date" property, so each new date re-queries.
		refreshData();
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// Switches which inputs are usable first, then re-queries using the newly selected mode.
		updateFilterEnabled();
		refreshData();
	}

	private void updateFilterEnabled() {
		if (dayRadio.isSelected()) {
			datePicker.setEnabled(true);
			periodCombo.setEnabled(false);
			periodDetailCombo.setEnabled(false);
		} else {
			datePicker.setEnabled(false);
			periodCombo.setEnabled(true);
			periodDetailCombo.setEnabled(true);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent ie) {
		// A combo change fires both a deselect and a select event. Handling only SELECTED queries
		// once per change.
		if (ie.getStateChange() == ItemEvent.SELECTED) {
			if (ie.getSource() == periodCombo) {
				// the first entry of the year combo disables the period combo
				if (periodCombo.getSelectedIndex() == 0) {
					// The listener is removed around the reset so that forcing index 0 does not
					// fire a second refresh. Only the single refreshData below runs.
					periodDetailCombo.removeItemListener(this);
					periodDetailCombo.setSelectedIndex(0);
					periodDetailCombo.setEnabled(false);
					periodDetailCombo.addItemListener(this);
				} else if (!periodDetailCombo.isEnabled()) {
					periodDetailCombo.setEnabled(true);
				}
			}
			refreshData();
		}
	}

	private void refreshData() {
		try {
			// Exceptions from reset are printed and shown in an error dialog instead of escaping
			// the Swing listener.
			reset();
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(getFrame(), AppHelpers.errorMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	@Override
	protected PojoTable createTable() {
		// The feature flag is read each time the table is built, and everything else that depends
		// on showId follows from it.
		showId = getService().hasFeature("__832__");
		List<PojoColumn> columns = new ArrayList<>();
		if (showId) {
			columns.add(new KeyedPojoColumn("id", "Id").setKeys("e.id"));
		}
		columns.add(new KeyedPojoColumn("ventaFolio", "Venta", "Número de ticket de la venta")
				.setKeys("v.folio"));
		columns.add(new KeyedPojoColumn("ventaFecha", "Fecha", "Fecha de la venta",
				FormatUtils.FullDateTimeFormat).setKeys("v.fecha"));
		columns.add(new KeyedPojoColumn("ventaRemision", "Remisión", "Indica si la venta es de remisión")
				.setKeys("v.remision"));
		columns.add(new KeyedPojoColumn("ventaStatus", "Status", "Status de la venta").setKeys("status"));
		columns.add(new KeyedPojoColumn("productoCodigo", "Código", "Código de identificación o código de barras")
				.setKeys("p.codigo"));
		columns.add(new KeyedPojoColumn("productoCodigoInterno", "Interno", "Código interno de identificación")
				.setKeys("p.codigointerno"));
		columns.add(new KeyedPojoColumn("productoUnidad", "Unidad", "Unidad de medida").setKeys("p.unidad"));
		columns.add(new KeyedPojoColumn("descripcion", "Descripción").setKeys("p.descripcion"));
		columns.add(new KeyedPojoColumn("entidadDescripcion", "Atributos").setKeys("ent.descripcion"));
		columns.add(new DefaultPojoColumn("cantidad", "Cantidad", FormatUtils.MillionFormatSixDigits));
		columns.add(new DefaultPojoColumn("precio", "Precio", "Precio unitario", FormatUtils.MillionFormatSixDigits));
		columns.add(new DefaultPojoColumn("importe", "Importe", FormatUtils.MillionFormatSixDigits));
		columns.add(new DefaultPojoColumn("descuento", "Descuento", FormatUtils.MillionFormatSixDigits));
		columns.add(new DefaultPojoColumn("impuestos", "Impuestos", "Suma de todos los impuestos trasladados en el producto",
				FormatUtils.MillionFormatSixDigits));
		columns.add(new DefaultPojoColumn("total", "Total", "Total cobrado en el producto",
				FormatUtils.MillionFormatSixDigits));
		columns.add(new KeyedPojoColumn("movimientoCantidad", "Mov. Inventario", "Cantidad movida en inventario",
				FormatUtils.MillionFormatSixDigits).setKeys("pm.cantidad"));
		columns.add(new KeyedPojoColumn("virtualCantidad", "Mov. Virtual", "Cantidad movida virtualmente",
				FormatUtils.MillionFormatSixDigits).setKeys("vm.cantidad"));
		if (showId) {
			columns.add(new KeyedPojoColumn("padreId", "PadreId").setKeys("e.padre_id"));
		}

		PojoTable table = new PojoTable(ProductoVentaConsultaDto.class,
				columns.stream().toArray(x -> new PojoColumn[x]),
				false, true);
		// Sorts by the date column descending, then by the folio column ascending. The indexes
		// shift by one when Id is column 0: with showId, Fecha is 2 and Venta is 1; without it,
		// they are 1 and 0.
		table.getPojoModel().addSort(showId ? 2 : 1, SORT_DIR.DESC);
		table.getPojoModel().addSort(showId ? 1 : 0, SORT_DIR.ASC);
		final Color pendingColor = new Color(0xFFFF99);
		final Color pendingAltColor = new Color(0xFF9999);
		final Color evenRowColor = new Color(0xCCFFCC);
		final Color oddRowColor = new Color(0x66FF66);

		table.setCellColorer(new SaleRowColorer2(this, pendingColor, pendingAltColor, evenRowColor, oddRowColor));
		// The initial text matches the format that SelectionTotalsListener writes, before any
		// selection exists.
		LabelWithValueHeaderLabel totalsLabel = new LabelWithValueHeaderLabel("Totales:",
				"Importe=0, Descuento=0, Impuestos=0, Total=0");
		table.addHeaderLabel(totalsLabel);
		table.getSelectionModel().addListSelectionListener(new SelectionTotalsListener(this, totalsLabel));
		return table;
	}

	@Override
	protected List<FilterEntry> createFilters() {
		List<FilterEntry> _e = new ArrayList<>();
		_e.add(new FilterEntry("Venta", new TextFilterProperty("v.folio", this)));
		_e.add(new FilterEntry("Código", new TextFilterProperty("p.codigo", this)));
		_e.add(new FilterEntry("Descripción", new TextFilterProperty("p.descripcion", this)));
		ComboFilterProperty statusCombo = new ComboFilterProperty("v.status", this,
				new Object[] { "Vigente", "Pendiente", "Cancelada" });
		// The status filter starts at "Vigente", so the first query shows only rows with that
		// status.
		statusCombo.setValue("Vigente");
		_e.add(new FilterEntry("Status", statusCombo));
		return _e;
	}

	@Override
	public List<Filter> buildFilters() {
		// The base filters may come back null, so they are replaced by an empty list before the
		// date filter is added.
		List<Filter> filters = super.buildFilters();
		if (filters == null) {
			filters = new ArrayList<>();
		}
		if (dayRadio.isSelected()) {
			Date date = datePicker.getDate();
			// A cleared picker falls back to the current date. That date is written back with the
			// listener detached, so setDate does not start another refresh while filters are being
			// built.
			if (date == null) {
				date = new Date();
				datePicker.removePropertyChangeListener("date", this);
				datePicker.setDate(date);
				datePicker.addPropertyChangeListener("date", this);
			}
			// Covers the whole chosen day: a pick of 15:30 yields the range from
			// DateUtils.trimDate to DateUtils.dateEndDay of that date.
			filters.add(FilterFactory.between("v.fecha", DateUtils.trimDate(date), DateUtils.dateEndDay(date)));
		} else {
			// Builds the year and period condition on "v.fecha" from both combos.
			CurrencyUtils.addFilter(filters, CofacUtils.buildFilter(periodCombo, periodDetailCombo, "v.fecha"));
		}
		return filters;
	}

	@Override
	protected int count(List<Filter> filters) {
		return getService().countProductosVendidos(filters);
	}

	@Override
	protected List<ProductoVentaConsultaDto> query(List<Filter> filters, List<Order> sorters, int maxRows, int startRow) {
		return getService().queryProductosVendidos(filters, sorters, startRow, maxRows);
	}

	final void createMovements() {
		// Any answer other than OK cancels, and nothing is created.
		if (JOptionPane.showConfirmDialog(getFrame(), "¿Desea continuar con la creación de movimientos?", "Confirmación",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		// Works through every DTO returned by getDtos, sorted so the oldest sale date is processed
		// first.
		List<ProductoVentaConsultaDto> dtos = getDtos().stream().sorted((o1, o2) -> {
			return o1.getVentaFecha().compareTo(o2.getVentaFecha());
		}).collect(Collectors.toList());
		for (ProductoVentaConsultaDto dto : dtos) {
			// After the repository creates the movements for one row, that row is re-queried by
			// id. Its model entry is then replaced, so the movement columns show the new
			// quantities.
			getRepository().createOutputMovements(dto.getId());
			ProductoVentaConsultaDto resultado = (ProductoVentaConsultaDto) getService()
					.queryProductosVendidos(FilterUtils.filterById(dto.getId()), null, -1, -1).get(0);
			getPojoTable().getPojoModel().updatePojo(resultado);
		}
	}

	@Override
	protected ProductoVentaConsultaDto createEmptyDto() {
		return newDto();
	}
}

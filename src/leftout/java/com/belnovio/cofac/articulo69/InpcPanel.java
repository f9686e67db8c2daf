/*
 * Shows the INPC catalog in a paged table limited to the year picked in a combo box, newest period
 * first. Changing the year resets the table, and getFilters adds the year condition to every
 * query. startDownload either runs a full background import when the catalog is empty, or
 * downloads a single chosen year synchronously through the service. The read-only token field
 * shows a stored string setting and is refreshed only when the token dialog confirms a new value.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.catalog.filter.FilterEntry;
import com.belnovio.cofac.dto.global.fiscal.InpcDto;
import com.belnovio.cofac.dialogs.YearSelectorDialog;
import com.belnovio.cofac.empresa.ui.AbstractCatalogPanel;
import com.belnovio.cofac.empresa.ui.ActionButtonAction;
import com.belnovio.cofac.empresa.ui.SplitToggleAction;
import com.belnovio.cofac.settings.dialogs.TokenDialog;
import com.belnovio.cofac.empresa.ui.progress.ProgressDialog;
import com.belnovio.cofac.helpers.FilterUtils;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

public class InpcPanel extends AbstractCatalogPanel<InpcDto> {

	JComboBox yearComboBox;
	JTextField tokenField;

	public InpcPanel() {
		super(true);
	}

	@Override
	public String getTitle() {
		return "Global » INPC's";
	}

	@Override
	public String getDescription() {
		return "Listado de todos los INPC's";
	}

	@Override
	protected String getAddLabel() {
		return "Agregar nuevo INPC";
	}

	@Override
	protected String getEditLabel() {
		return "Modificar el INPC seleccionado";
	}

	@Override
	protected String getDeleteLabel() {
		return "Eliminar el INPC seleccionado";
	}

	@Override
	protected JPanel buildPanel(JPanel panel) {
		// The stored token is read before the field exists and copied into it below.
		String tk = getService().getStringSetting("__321__");

		yearComboBox = GuiUtils.createAutocompletionComboBox();
		tokenField = GuiUtils.createTextField();

		CofacUtils.fillYearCombo(yearComboBox, 2014, true, true);
		// Selected before the action listener is attached, so building the panel does not trigger
		// a reset.
		yearComboBox.setSelectedIndex(0);

		JPanel yearPanel = new JPanel(new MigLayout("insets 0"));
		yearPanel.add(GuiUtils.createBoldLabel("Año"), "wrap");
		yearPanel.add(yearComboBox);

		tokenField.setText(tk);
		
		JPanel tokenPanel = new JPanel(new MigLayout("insets 0"));
		tokenPanel.add(GuiUtils.createSimpleLabel("Token Banxico (requerido para la descarga)"), "wrap");
		tokenPanel.add(GuiUtils.setReadOnly(tokenField));

		// The panel argument is ignored here; a new panel is always built and returned.
		panel = new JPanel(new MigLayout("insets 0"));
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ActionButtonAction(this))));

		panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
		panel.add(yearPanel);
		panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
		panel.add(tokenPanel);

		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new GenerateBanxicoTokenAction(this))));
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new TokenAction(this))));
		final JToggleButton toggleBtn = new JToggleButton(new SplitToggleAction(this,
				(JSplitPane) getSplitPane(), getTableComponent(), getFilterComponent()));
		// "push, align r" moves the split toggle to the right end of the toolbar.
		panel.add(GuiUtils.reporteForm(toggleBtn), "push, align r");

		// Any year change reloads the table, since getFilters reads the combo's current selection.
		yearComboBox.addActionListener((event) -> {
			reset();
		});

		return panel;
	}

	@Override
	protected PojoTable createTable() {
		PojoColumn[] cols = new PojoColumn[] {
				new DefaultPojoColumn("desde", "Desde", FormatUtils.SimpleDateFormat),
				new DefaultPojoColumn("hasta", "Hasta", FormatUtils.SimpleDateFormat),
				new DefaultPojoColumn("inpc", "INPC", "Índice Nacional de Precios al Consumidor", FormatUtils.MillionFormatSixDigits)
		};

		final PojoTable table = new PojoTable(InpcDto.class, cols, false, true);
		// Column 0 is the "desde" date, so rows open in descending order by period start.
		table.getPojoModel().addSort(0, PojoTableModel.SORT_DIR.DESC);

		return table;
	}

	@Override
	protected List<Filter> getFilters() {
		// The base filters may be null, so a new list is created before the year filter on
		// "e.desde" is added.
		List<Filter> filters = super.getFilters();
		if (filters == null) {
			filters = new ArrayList<>();
		}
		FilterUtils.addFilter(filters, CofacUtils.buildFilter((NamedObject) yearComboBox.getSelectedItem(), null, "e.desde"));
		return filters;
	}
	
	@Override
	protected List<FilterEntry> createFilters() {
		final List<FilterEntry> items = new ArrayList<>();
		items.add(new FilterEntry("Mes", new TextFilterProperty("e.desde", this)));
		return items;
	}

	@Override
	protected int countRecords(final List<Filter> filters) {
		return getService().countInpcs(filters);
	}

	@Override
	protected List<InpcDto> fetchRecords(final List<Filter> filters, final List<Order> orders, final int first, final int pageSize) {
		return getService().findInpcs(filters, orders, pageSize, first);
	}

	final void startDownload() {
		// Counting with null filters gives the whole catalog size, which decides between the full
		// import and a single-year download.
		int total = getService().countInpcs(null);
		if (total == 0) {
			int r = JOptionPane.showConfirmDialog(getParentWindow(), "El catálogo está vacío, ¿Desea importar todos los INPC's de Banxico (puede tardar algunos minutos)?", "Descarga Total", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (r != JOptionPane.OK_OPTION) return;
			// Unlike the folio panel, each full import builds its own dialog instead of reusing a
			// field.
			ProgressDialog progressDialog = new ProgressDialog(getParentWindow());
			Thread t = new Thread(new InpcImportTask(this, progressDialog));
			t.setName("InpcBanxicoThread");
			t.start();
			progressDialog.showProgress("Descargando...", "Importanción inicial INPC's");
		} else {
			YearSelectorDialog dialog = new YearSelectorDialog(getParentWindow());
			dialog.setMessage("Seleccione un mes para la descarga");
			if (!dialog.chooseYear())
				return;
			// The chosen year is turned into a start and end date pair that bounds the service
			// download, which runs on the calling thread.
			final Date[] dates = CofacUtils.getDateRange(dialog.getSelectedYear(), -1);
			int nr = getService().downloadInpcs(dates[0], dates[1]);
			// The table is reloaded only when records changed, but the count message is shown even
			// when it is zero.
			if (nr > 0) reset();
			JOptionPane.showMessageDialog(getParentWindow(), "Se crearon o actualizaron " + Integer.toString(nr) + " registros", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	final void openTokenDialog() {
		final TokenDialog dialog = new TokenDialog(getParentWindow(), getService());
		// A cancelled dialog leaves the field's current token untouched.
		if (dialog.open()) {
			tokenField.setText(dialog.getToken());
		}
	}
}

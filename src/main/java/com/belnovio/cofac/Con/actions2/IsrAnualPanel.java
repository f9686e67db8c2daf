/*
 * A pageable table panel for annual ISR rate rows. countPojos and fetchPojos answer from the
 * company service, using the filter list from buildFilters, which adds a year condition taken from
 * the toolbar combo box. Changing the year triggers reset. Add and edit open IsrAnualDialog, then
 * reread the saved row from the company service by id before placing it in the table model.
 * Deletion removes each selected row from the service and then from the model. downloadIsrTable
 * starts UpdateHolidaysTask on its own thread for a year picked in YearSelectorDialog, with a
 * ProgressDialog attached.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.DtoCopier;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.dto.global.fiscal.IsrAnualDto;
import com.belnovio.cofac.Con.dialogs.YearSelectorDialog;
import com.belnovio.cofac.Con.actions.ExportAction;
import com.belnovio.cofac.Con.actions.MultiRowAction;
import com.belnovio.cofac.Con.actions.PageableTablePanel;
import com.belnovio.cofac.Con.actions.RegistrationAction;
import com.belnovio.cofac.Con.actions.SingleRowAction;
import com.belnovio.cofac.Con.addenda.attribute.IsrAnualDialog;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class IsrAnualPanel extends PageableTablePanel {

	/**
	 * Assigned in createToolbar, so buildFilters must not run before the toolbar is built. Its
	 * items are NamedObjects, and each id is used as the year filter value.
	 */
	JComboBox yearComboBox;

	public IsrAnualPanel() {
		super(true);
	}

	@Override
	public String getTitle() {
		return "Global » Tablas de ISR Anuales";
	}

	@Override
	public String getDescription() {
		return "Maneja las tarifas de ISR para cálculos anuales";
	}

	@Override
	protected String getAddTooltip() {
		return "Agregar nueva entrada en la tabla de ISR";
	}

	@Override
	protected String getEditTooltip() {
		return "Modificar la entrada seleccionada";
	}

	@Override
	protected String getDeleteTooltip() {
		return "Eliminar la entrada seleccionada";
	}

	@Override
	protected JPanel createToolbar(JPanel panel) {

		yearComboBox = GuiUtils.createAutocompletionComboBox();
		FormUtils.fillYears(yearComboBox,2014, true, true);
		// The first entry starts out selected, so it decides the initial year filter.
		yearComboBox.setSelectedIndex(0);

		JPanel yearPanel = new JPanel(new MigLayout("insets 0"));
		yearPanel.add(GuiUtils.createBoldLabel("Año"), "wrap");
		yearPanel.add(yearComboBox);

		JPanel form = new JPanel(new MigLayout("insets 0"));
		// The toolbar reads left to right: export, the year selector, three row actions bound to
		// this panel, and the download action, with vertical separators between the groups.
		form.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportAction(this))));
		form.add(new JSeparator(SwingUtilities.VERTICAL), "growy");
		form.add(yearPanel);
		form.add(new JSeparator(SwingUtilities.VERTICAL), "growy");
		form.add(GuiUtils.reporteForm(GuiUtils.createButton(new RegistrationAction(this))));
		form.add(GuiUtils.reporteForm(GuiUtils.createButton(new SingleRowAction(this))));
		form.add(GuiUtils.reporteForm(GuiUtils.createButton(new MultiRowAction(this))));
		form.add(new JSeparator(SwingUtilities.VERTICAL), "growy");
		form.add(GuiUtils.reporteForm(GuiUtils.createButton(new DownloadIsrAction(this))));

		// The listener is registered after the initial selection, so filling and preselecting the
		// combo does not trigger reset. Every later selection does.
		yearComboBox.addActionListener(e -> reset());

		return form;
	}

	/**
	 * Template for new rows, used through createPojo: year 0 and all four amounts set to
	 * NumericUtils.ZERO.
	 */
	protected IsrAnualDto createEmptyDto() {
		IsrAnualDto dto = new IsrAnualDto();
		dto.setAnio(0);
		dto.setLimiteInferior(NumericUtils.ZERO);
		dto.setLimiteSuperior(NumericUtils.ZERO);
		dto.setCuotaFija(NumericUtils.ZERO);
		dto.setPorcentajeExcedente(NumericUtils.ZERO);
		return dto;
	}

	/**
	 * Used through preparePojo, which first casts the incoming row to IsrAnualDto, so any other
	 * type throws ClassCastException.
	 */
	protected IsrAnualDto processDto(IsrAnualDto dto) {
		return DtoCopier.copyIsrAnual(dto);
	}

	@Override
	protected PojoTable createTable() {

		PojoColumn[] columns = {
				new DefaultPojoColumn("anio", "Año"),
				new DefaultPojoColumn("limiteInferior", "Límite Inferior", CellRendererFactory.of(FormatUtils.MillionFormat)),
				new DefaultPojoColumn("limiteSuperior", "Límite Superior", CellRendererFactory.of(FormatUtils.MillionFormat)),
				new DefaultPojoColumn("cuotaFija", "Cuota Fija", CellRendererFactory.of(FormatUtils.MillionFormat)),
				new DefaultPojoColumn("porcentajeExcedente", "Porcentaje Excedente", CellRendererFactory.of(FormatUtils.MillionFormat)),
		};

		PojoTable table = new PojoTable(IsrAnualDto.class, columns, false, true);
		// Rows open sorted by column 0, the year, newest first.
		table.getPojoModel().addSort(0, PojoTableModel.SORT_DIR.DESC);

		return table;
	}

	@Override
	protected List<Filter> buildFilters() {
		List<Filter> filters = super.buildFilters();
		// The base filters may be null; in that case a fresh list is used so the year condition
		// can still be added.
		if (filters == null) {
			filters = new ArrayList<Filter>();
		}
		final NamedObject yearObject = (NamedObject) yearComboBox.getSelectedItem();
		// An id of 0 or less adds no year condition, so every year is listed. An item with id 2020
		// adds e.anio = 2020.
		if (yearObject.getId() > 0) {
			filters.add(FilterFactory.eq("e.anio", yearObject.getId()));
		}
		return filters;
	}

	@Override
	protected void onAdd() {
		IsrAnualDialog dialog = new IsrAnualDialog(getWindow(), getCompanyService());
		dialog.setFormTitle("Agregar ISR");
		// loadDto(null) opens the form with no existing row. When it returns false, the table is
		// left unchanged.
		if (!dialog.loadDto(null)) {
			return;
		}
		final int rowId = dialog.getId();
		// The saved row is reread from the service by the dialog's id, so the table shows the
		// stored values rather than the form's copy.
		final IsrAnualDto dto = getCompanyService().findIsrAnual(FilterBuilders.byId(rowId));
		getTable().getPojoModel().insertPojo(dto);
	}

	@Override
	protected void onEdit() {
		IsrAnualDto pojo = (IsrAnualDto) getSelectedPojo();
		IsrAnualDialog dialog = new IsrAnualDialog(getWindow(), getCompanyService());
		dialog.setFormTitle("Modificar ISR");
		if (!dialog.loadDto(pojo)) {
			return;
		}
		// Reloads by the selected row's own id and replaces that row in the model.
		final IsrAnualDto dto = getCompanyService().findIsrAnual(FilterBuilders.byId(pojo.getId()));
		getTable().getPojoModel().updatePojo(dto);
	}

	@Override
	protected void deleteSelected() {
		// YES_OPTION has the same value as OK_OPTION in Swing, so only OK continues. Cancel or
		// closing the dialog returns without deleting.
		if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar las entradas de ISR seleccionadas?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
			return;
		}
		List<IsrAnualDto> selectedPojos = getSelectedPojos();
		// Each row is deleted in the service before it leaves the model. If a delete throws, rows
		// already handled stay removed and the rest remain.
		for (IsrAnualDto dto : selectedPojos) {
			getCompanyService().deleteIsrAnual(dto.getId());
			getTable().getPojoModel().deletePojo(dto);
		}
	}

	@Override
	protected int countPojos(List filters) {
		return getCompanyService().countIsrAnuales(filters);
	}

	@Override
	protected List fetchPojos(List filters, List sorters, int pageSize, int pageIndex) {
		return getCompanyService().findIsrAnuales(filters, sorters, pageIndex, pageSize);
	}

	final void downloadIsrTable() {
		YearSelectorDialog dialog = new YearSelectorDialog(getWindow());
		// Dismissing the year selector returns before any thread or dialog is created.
		if (!dialog.showYearSelector()) {
			return;
		}
		int year = dialog.getSelectedYear();

		ProgressDialog progressDialog = new ProgressDialog(getWindow(), false);
		// The task runs on a named background thread with the chosen year and the progress dialog.
		// The title and message are set after start, so the task may already be running when they
		// appear.
		Thread thread1 = new Thread(new UpdateHolidaysTask(this, year, progressDialog));
		thread1.setName("DownloadTablaIsrThread");
		thread1.start();

		progressDialog.updateTitleAndMessages("Actualizando Tabla de ISR", "Actualizando Tabla de ISR para el año " + year);
	}

	@Override
	protected Object preparePojo(Object object) {
		// Hook for the base class: every row it hands over is passed through
		// DtoCopier.copyIsrAnual.
		return processDto((IsrAnualDto) object);
	}

	@Override
	protected Object createPojo() {
		// Hook for the base class that supplies the zeroed template from createEmptyDto.
		return createEmptyDto();
	}

}

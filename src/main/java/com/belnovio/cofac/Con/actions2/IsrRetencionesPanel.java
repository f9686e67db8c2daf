/*
 * A pageable table panel for ISR withholding rate rows, filtered by both year and periodicity.
 * countPojos and fetchPojos answer from the company service with the list that buildFilters
 * assembles from the two toolbar combo boxes. A change to either combo triggers reset. Add and
 * edit go through IsrDialog2 and then reread the saved row by id before updating the table model.
 * Deletion confirms first, then removes each selected row from the service and the model in turn.
 * downloadIsrTable asks for a year and starts SyncHolidaysTask on a background thread with a
 * ProgressDialog.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.DtoCopier;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.dto.global.fiscal.IsrRetencionesDto;
import com.belnovio.cofac.Con.dialogs.YearSelectorDialog;
import com.belnovio.cofac.Con.actions.ExportAction;
import com.belnovio.cofac.Con.actions.MultiRowAction;
import com.belnovio.cofac.Con.actions.PageableTablePanel;
import com.belnovio.cofac.Con.actions.RegistrationAction;
import com.belnovio.cofac.Con.actions.SingleRowAction;
import com.belnovio.cofac.Con.addenda.attribute.IsrDialog2;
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

public class IsrRetencionesPanel extends PageableTablePanel {

	/**
	 * Both combos are assigned in createToolbar and read by buildFilters, so the toolbar must
	 * exist before any query runs.
	 */
	JComboBox yearComboBox, periodicityComboBox;

	public IsrRetencionesPanel() {
		super(true);
	}

	@Override
	public String getTitle() {
		return "Global » Tablas de ISR para Retenciones";
	}

	@Override
	public String getDescription() {
		return "Maneja las tarifas de ISR aplicables a retenciones";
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
		periodicityComboBox = GuiUtils.createAutocompletionComboBox();
		// The order matters. Index 0, Todas, is treated by buildFilters as no periodicity
		// condition. The other entries are the literal strings compared against e.periodicidad.
		periodicityComboBox.addItem("Todas");
		periodicityComboBox.addItem("Diaria");
		periodicityComboBox.addItem("Semanal");
		periodicityComboBox.addItem("Decenal");
		periodicityComboBox.addItem("Quincenal");
		periodicityComboBox.addItem("Mensual");
		FormUtils.fillYears(yearComboBox,2014, true, true);
		// The first entry of each combo starts out selected, so the initial query uses whatever
		// year sits first and no periodicity condition.
		yearComboBox.setSelectedIndex(0);
		periodicityComboBox.setSelectedIndex(0);

		JPanel yearPanel = new JPanel(new MigLayout("insets 0"));
		// The labels share the first row and the combos sit beneath them, aligned column by column
		// by MigLayout.
		yearPanel.add(GuiUtils.createBoldLabel("Año"));
		yearPanel.add(GuiUtils.createBoldLabel("Periodicidad"), "wrap");
		yearPanel.add(yearComboBox);
		yearPanel.add(periodicityComboBox);

		JPanel form = new JPanel(new MigLayout("insets 0"));
		form.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportAction(this))));
		form.add(new JSeparator(SwingUtilities.VERTICAL), "growy");
		form.add(yearPanel);
		form.add(new JSeparator(SwingUtilities.VERTICAL), "growy");
		form.add(GuiUtils.reporteForm(GuiUtils.createButton(new RegistrationAction(this))));
		form.add(GuiUtils.reporteForm(GuiUtils.createButton(new SingleRowAction(this))));
		form.add(GuiUtils.reporteForm(GuiUtils.createButton(new MultiRowAction(this))));
		form.add(new JSeparator(SwingUtilities.VERTICAL), "growy");
		// The last toolbar button is bound to this panel through DownloadIsrRetryAction.
		form.add(GuiUtils.reporteForm(GuiUtils.createButton(new DownloadIsrRetryAction(this))));

		// Both listeners are added after the initial selections, so setup does not trigger reset.
		// Each later change in either combo does.
		yearComboBox.addActionListener(e -> reset());
		periodicityComboBox.addActionListener(e -> reset());

		return form;
	}

	/**
	 * Template for new rows, used through createPojo. Unlike the zeroed year and amounts,
	 * periodicity starts as null.
	 */
	protected IsrRetencionesDto createEmptyDto() {
		IsrRetencionesDto dto = new IsrRetencionesDto();
		dto.setPeriodicidad(null);
		dto.setAnio(0);
		dto.setLimiteInferior(NumericUtils.ZERO);
		dto.setLimiteSuperior(NumericUtils.ZERO);
		dto.setCuotaFija(NumericUtils.ZERO);
		dto.setPorcentajeExcedente(NumericUtils.ZERO);
		return dto;
	}

	/**
	 * Reached through preparePojo after a cast to IsrRetencionesDto. Rows of another type throw
	 * ClassCastException there.
	 */
	protected IsrRetencionesDto processDto(IsrRetencionesDto dto) {
		return DtoCopier.copyIsrRetenciones(dto);
	}

	@Override
	protected PojoTable createTable() {

		PojoColumn[] columns = {
				new DefaultPojoColumn("periodicidad", "Periodicidad"),
				new DefaultPojoColumn("anio", "Año"),
				new DefaultPojoColumn("limiteInferior", "Límite Inferior", CellRendererFactory.of(FormatUtils.MillionFormat)),
				new DefaultPojoColumn("limiteSuperior", "Límite Superior", CellRendererFactory.of(FormatUtils.MillionFormat)),
				new DefaultPojoColumn("cuotaFija", "Cuota Fija", CellRendererFactory.of(FormatUtils.MillionFormat)),
				new DefaultPojoColumn("porcentajeExcedente", "Porcentaje Excedente", CellRendererFactory.of(FormatUtils.MillionFormat)),
		};

		PojoTable table = new PojoTable(IsrRetencionesDto.class, columns, false, true);
		// Sorts by the year (column 1), newest first, then adds periodicity (column 0) as a
		// further sort key.
		table.getPojoModel().addSort(1, PojoTableModel.SORT_DIR.DESC);
		table.getPojoModel().addSort(0);

		return table;
	}

	@Override
	protected List<Filter> buildFilters() {
		List<Filter> filters = super.buildFilters();
		// The base filters may be null; a new list then takes the year and periodicity conditions.
		if (filters == null) {
			filters = new ArrayList<Filter>();
		}
		final NamedObject yearObject = (NamedObject) yearComboBox.getSelectedItem();

		// An id of 0 or less skips the year condition. An item with id 2021 adds e.anio = 2021.
		if (yearObject.getId() > 0) {
			filters.add(FilterFactory.eq("e.anio", yearObject.getId()));
		}

		// Choosing Quincenal (index 4) adds e.periodicidad = "Quincenal". Todas (index 0) adds
		// nothing. Year and periodicity conditions combine when both are set.
		if (periodicityComboBox.getSelectedIndex() > 0) {
			filters.add(FilterFactory.eq("e.periodicidad", periodicityComboBox.getSelectedItem()));
		}

		return filters;
	}

	@Override
	protected void onAdd() {
		IsrDialog2 dialog = new IsrDialog2(getWindow(), getCompanyService());
		dialog.setFormTitle("Agregar ISR");
		// loadIsr(null) opens the form with no existing row. A false result leaves the table
		// untouched.
		if (!dialog.loadIsr(null)) {
			return;
		}
		final int rowId = dialog.getId();
		// The stored row is read back by the id the dialog reports, so the model holds what the
		// service persisted.
		final IsrRetencionesDto dto = getCompanyService().findIsrRetencion(FilterBuilders.byId(rowId));
		getTable().getPojoModel().insertPojo(dto);
	}

	@Override
	protected void onEdit() {
		IsrRetencionesDto pojo = (IsrRetencionesDto) getSelectedPojo();
		IsrDialog2 dialog = new IsrDialog2(getWindow(), getCompanyService());
		dialog.setFormTitle("Modificar ISR");
		if (!dialog.loadIsr(pojo)) {
			return;
		}
		// Rereads by the edited row's id and swaps the fresh copy into the model.
		final IsrRetencionesDto dto = getCompanyService().findIsrRetencion(FilterBuilders.byId(pojo.getId()));
		getTable().getPojoModel().updatePojo(dto);
	}

	@Override
	protected void deleteSelected() {
		// YES_OPTION equals OK_OPTION, so only OK proceeds. Cancel and closing the dialog both
		// return here.
		if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar las entradas de ISR seleccionadas?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
			return;
		}
		List<IsrRetencionesDto> selectedPojos = getSelectedPojos();
		// Service delete comes before model removal for each row. An exception partway leaves
		// earlier rows gone and later rows still listed.
		for (IsrRetencionesDto dto : selectedPojos) {
			getCompanyService().deleteIsrRetencion(dto.getId());
			getTable().getPojoModel().deletePojo(dto);
		}
	}

	@Override
	protected int countPojos(List filters) {
		return getCompanyService().countIsrRetenciones(filters);
	}

	@Override
	protected List fetchPojos(List filters, List sorters, int pageSize, int pageIndex) {
		return getCompanyService().findIsrRetenciones(filters, sorters, pageIndex, pageSize);
	}

	final void downloadIsrTable() {
		YearSelectorDialog dialog = new YearSelectorDialog(getWindow());
		// If the year selector is dismissed, nothing is started.
		if (!dialog.showYearSelector()) {
			return;
		}
		int year = dialog.getSelectedYear();

		ProgressDialog progressDialog = new ProgressDialog(getWindow(), false);
		// The thread starts before the dialog's title and message are set, so the task can begin
		// updating the dialog first.
		Thread thread1 = new Thread(new SyncHolidaysTask(this, year, progressDialog));
		thread1.setName("DownloadTablaIsrThread");
		thread1.start();

		progressDialog.updateTitleAndMessages("Actualizando Tabla de ISR", "Actualizando Tabla de ISR para el año " + year);
	}

	@Override
	protected Object preparePojo(Object object) {
		// Hook for the base class: the cast fails for anything other than IsrRetencionesDto, and
		// the result comes from DtoCopier.copyIsrRetenciones.
		return processDto((IsrRetencionesDto) object);
	}

	@Override
	protected Object createPojo() {
		// Hook for the base class that supplies the template from createEmptyDto, including the
		// null periodicity.
		return createEmptyDto();
	}

}

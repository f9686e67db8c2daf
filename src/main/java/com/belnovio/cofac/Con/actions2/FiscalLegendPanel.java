/*
 * Shows fiscal legends in a pageable table with a toolbar for export, add, edit and delete, and
 * keeps the table in step with the company service. Add and edit open LeyendaFiscalDialog. Only
 * when its load returns true is the record re-read from the service by id and then inserted or
 * updated in the table model, so the row shows the stored data. Delete asks for confirmation,
 * removes the record through the service, then drops the row. Counting and page fetches go to the
 * service with the current filters.
 */
package com.belnovio.cofac.Con.actions2;

import static com.belnovio.cofac.util2.FilterBuilders.byId;

import com.belnovio.cofac.dto.global.LeyendaFiscalDto;
import com.belnovio.cofac.Con.actions.MultiRowAction;
import com.belnovio.cofac.Con.actions.PageableTablePanel;
import com.belnovio.cofac.Con.actions.RegistrationAction;
import com.belnovio.cofac.Con.actions.SingleRowAction;
import com.belnovio.cofac.Con.addenda.attribute.LeyendaFiscalDialog;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

public class FiscalLegendPanel extends PageableTablePanel<LeyendaFiscalDto>
{
	public FiscalLegendPanel()
	{
		super(false);
	}

	@Override
	public String getTitle()
	{
		return "Global » Leyendas Fiscales";
	}

	@Override
	public String getDescription()
	{
		return "Listado de leyendas fiscales a utilizar durante la creación de CFDIs";
	}

	@Override
	protected String getAddTooltip()
	{
		return "Agregar nueva leyenda fiscal";
	}

	@Override
	protected String getEditTooltip()
	{
		return "Modificar la leyenda fiscal seleccionada";
	}

	@Override
	protected String getDeleteTooltip()
	{
		return "Eliminar la leyenda fiscal seleccionada";
	}

	@Override
	protected JPanel createToolbar(JPanel toolbarPanel)
	{
		// Zero insets keep the button row free of extra padding.
		var panel = new JPanel(new MigLayout("insets 0"));
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new com.belnovio.cofac.Con.actions.ExportAction(this))));
		// growy stretches the vertical separator to the row height, setting the export button
		// apart from the row actions.
		panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RegistrationAction(this))));
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SingleRowAction(this))));
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new MultiRowAction(this))));
		return panel;
	}

	@Override
	protected PojoTable createTable()
	{
		return new PojoTable(LeyendaFiscalDto.class,
			new PojoColumn[] {
				new DefaultPojoColumn("disposicionFiscal", "Disposición Fiscal"),
				new DefaultPojoColumn("norma", "Norma"),
				new DefaultPojoColumn("textoLeyenda", "Texto Leyenda"),
			}, false, true);
	}

	@Override
	protected void onAdd()
	{
		var dialog = new LeyendaFiscalDialog(getWindow(), getCompanyService());
		dialog.setFormTitle("Agregar Leyenda Fiscal");
		// No row exists yet, so null is passed; a false result leaves the table untouched.
		if (dialog.load(null) == false) {
			return;
		}
		// The id reported by the dialog is used to re-read the saved legend, so the inserted row
		// reflects what the service stored.
		var company = getCompanyService()
			.findLeyenda(byId(dialog.getId()));
		getTable().getPojoModel().insertPojo(company);
	}

	@Override
	protected void onEdit()
	{
		// A selected row is expected here; its id is read below to re-fetch the record after the
		// dialog returns true.
		var pojo = getSelectedPojo();
		var dialog = new LeyendaFiscalDialog(getWindow(), getCompanyService());
		dialog.setFormTitle("Modificar Leyenda Fiscal");
		if (dialog.load(pojo) == false) {
			return;
		}
		var company = getCompanyService()
			.findLeyenda(byId(pojo.getId()));
		getTable().getPojoModel().updatePojo(company);
	}

	@Override
	protected void deleteSelected()
	{
		var pojo = getSelectedPojo();
		var option = JOptionPane.showConfirmDialog(
				getWindow(),
				"¿Desea eliminar la Leyenda Fiscal seleccionada?",
				"Confirmación",
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE);
		// Cancelling or closing the dialog keeps the row.
		if (option != JOptionPane.OK_OPTION) {
			return;
		}
		// The service delete runs first, so if it throws, the exception propagates and the row
		// stays in the table.
		getCompanyService().deleteLeyenda(
			pojo.getId());
		getTable().getPojoModel().deletePojo(pojo);
	}

	@Override
	protected int countPojos(List<Filter> filters)
	{
		return getCompanyService().countLeyendas(filters);
	}

	@Override
	protected List<LeyendaFiscalDto> fetchPojos(List<Filter> filters, List<Order> order, int pageIndex, int pageSize)
	{
		// The service takes pageSize before pageIndex, the reverse of this method's parameters;
		// page 2 of size 50 becomes findLeyendas(filters, order, 50, 2).
		return getCompanyService().findLeyendas(filters, order, pageSize, pageIndex);
	}
}

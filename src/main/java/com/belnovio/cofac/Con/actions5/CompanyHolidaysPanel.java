/*
 * Shows the current company's holidays in a paged table sorted by date descending, narrowed by the
 * year picked in a combo and by a text filter on the reason. createButtonPanel builds the toolbar
 * and the year combo, and any later change of year calls reset. getFilters always adds the company
 * id, and adds a date filter when the year yields one. Adding builds the row from the dialog's
 * values, editing writes them back into the selected dto, and deleting removes the holiday through
 * the company service after confirmation.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.Con.actions.CompanyObservingAction;
import com.belnovio.cofac.Con.actions.DeleteAction;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.actions.SingleRowObservingAction;
import com.belnovio.cofac.Con.addenda.attribute.HolidayDialog;
import com.belnovio.cofac.dto.global.fiscal.DiaFestivoDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;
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
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class CompanyHolidaysPanel extends PojoPagedPanel<DiaFestivoDto> {
	public CompanyHolidaysPanel() {
		super(false,true);
	}

	public String getTitle() {
		return "Empresa » Dias Festivos";
	}

	public String getDescription() {
		return "Listado de dias festivos que aplican especificamente a la empresa";
	}

	protected String getAddDescription() {
		return "Agregar nuevo dia festivo";
	}

	public String getEditDescription() {
		return "Modificar el dia festivo seleccionado";
	}

	public String getDeleteDescription() {
		return "Eliminar el dia festivo seleccionado";
	}

	protected JPanel createButtonPanel(JPanel nav) {
		yearCombo=GuiUtils.createAutocompletionComboBox();
		FormUtils.fillYears(yearCombo, 2014,true,true);
		// Years are filled from 2014 and index 0 is selected before the action listener is
		// attached below, so this first selection does not trigger reset.
		yearCombo.setSelectedIndex(0);
		
		JPanel pan=new JPanel(new MigLayout("insets 0"));
		pan.add(GuiUtils.createBoldLabel("Año"),"wrap");
		pan.add(yearCombo);
		
		JPanel subPanel=new JPanel(new MigLayout("insets 0"));
		subPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
		subPanel.add(new JSeparator(SwingConstants.VERTICAL),"growy");
		subPanel.add(pan);
		subPanel.add(new JSeparator(SwingConstants.VERTICAL),"growy");
		subPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CompanyObservingAction(this))));
		subPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SingleRowObservingAction(this))));
		subPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteAction(this))));
		// The cast needs the content component to be a JSplitPane; any other type throws
		// ClassCastException here.
		subPanel.add(GuiUtils.reporteForm(new JToggleButton(new NavigatorFilterAction(this,(JSplitPane)getContentComponent(),getTablePanel(), getSearchPanel()))), "push, align r");		
		
		yearCombo.addActionListener(event -> reset());
		
		return subPanel;
	}

	protected PojoTable createTable() {
		PojoTable table = new PojoTable(DiaFestivoDto.class, new PojoColumn[] {
				new DefaultPojoColumn("fecha","Fecha",CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
				new DefaultPojoColumn("motivo","Motivo")
				 },false,true);
		// Column 0 is the date, so the newest holidays are listed first.
		table.getPojoModel().addSort(0, PojoTableModel.SORT_DIR.DESC);
		return table;
	}
	
	protected void reloadData() {
		// Needs yearCombo to exist, so createButtonPanel must have run first; the combo is
		// disabled while no company is selected.
		yearCombo.setEnabled(getCompanyContext().hasCompany());
		super.reloadData();
	}
	
	protected List<FilterPropertyWrapper> createFilters() {
		List<FilterPropertyWrapper> list = new ArrayList<FilterPropertyWrapper>();
		list.add(new FilterPropertyWrapper("Motivo", new TextFilterProperty("e.motivo", this)));
		return list;
	}
	
	protected List<Filter> getFilters(){
		List<Filter> filters=super.getFilters();
		// The base list can be null; a fresh list is used then so the company filter can still be
		// added.
		if(filters==null)
			filters=new ArrayList<>();
		filters.add(FilterFactory.eq("e.empresaid", getCompanyContext().getCompanyId()) );
		// The year filter on e.fecha is built from the selected item and passed to addIfNotNull,
		// so a null result adds nothing; the cast requires every combo item to be a NamedObject.
		CfdiReportUtils.addIfNotNull(filters,FormUtils.buildFilter((NamedObject)yearCombo.getSelectedItem(), null, "e.fecha"));
		return filters;
	}

	protected void onAdd() {
		HolidayDialog dialog = new HolidayDialog(getWindow(),getCompanyService(), getCompanyContext().getCompanyId());
		dialog.setFormTitle("Agregar Dia Festivo");
		// The row is built from the dialog's id, date and reason plus the context's company id
		// instead of being read back from the service, so the table shows exactly what was
		// entered.
		if(dialog.fillForm(null)) {
			DiaFestivoDto dto=new DiaFestivoDto();
			dto.setId(dialog.getId());
			dto.setFecha(dialog.getDate());
			dto.setMotivo(dialog.getReason());
			dto.setEmpresaId(getCompanyContext().getCompanyId());
			getTable().getPojoModel().insertPojo(dto);
			refresh();
		}			
	}

	protected void onDoubleClick() {
		DiaFestivoDto dto=getSelectedDto();
		// The dialog gets the holiday's own company id rather than the one from the context.
		HolidayDialog dialog=new HolidayDialog(getWindow(),getCompanyService(), dto.getEmpresaId());
		dialog.setFormTitle("Modificar Dia Festivo");
		if(dialog.fillForm(dto)) {
			// The selected dto is changed in place and updatePojo then redraws its row; its
			// company id is left as it was.
			dto.setFecha(dialog.getDate());
			dto.setMotivo(dialog.getReason());
			getTable().getPojoModel().updatePojo(dto);
		}
	}

	protected void deleteSelected() {
		DiaFestivoDto dto=getSelectedDto();
		if(JOptionPane.showConfirmDialog(getWindow(),"¿Desea eliminar el dia festivo seleccionado?", "Confirmación", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE)!=JOptionPane.OK_OPTION)
		return;
		// The service delete runs first, so a failure leaves the row in the table; refreshData
		// runs only after the row is gone.
		getCompanyService().deleteDiaFestivo(dto.getId());
		getTable().getPojoModel().deletePojo(dto);
		refreshData();
	}
	protected int countPojos(List<Filter> filters) {
		return getCompanyService().countDiasFestivos(filters);
	}

	protected List<DiaFestivoDto> loadPojos(List<Filter> filters, List<Order> orders, int start, int limit) {
		// Passes limit before start, the reverse of this method's parameter order.
		return getCompanyService().findDiasFestivos(filters, orders, limit, start);
	}	
	/**
	 * Created in createButtonPanel; reloadData and getFilters dereference it, so they depend on
	 * that method having run.
	 */
	JComboBox yearCombo;
}

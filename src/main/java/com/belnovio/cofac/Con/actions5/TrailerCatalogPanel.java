/*
 * A Swing panel for paging and editing a transport catalog, always limited to trailers and
 * semitrailers by a type filter added in getFilters. The owner and trailer-subtype lists needed by
 * TrailerDialog are loaded lazily, kept in fields, and dropped on reloadData, so dialogs opened
 * between reloads share one fetch. After a successful add or edit, the row is read back by id from
 * the catalog DAO and put into the table model. Deleting asks for confirmation and then cancels
 * each selected record through the record service.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.Con.Catalogos.TrailerDialog;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.RefreshAction;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.actions.RowObservingAction;
import com.belnovio.cofac.Con.actions.RowSelectionAction;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cfdi.cartaporte.TransporteDto;
import com.belnovio.cofac.dto.global.cfdi.SubtipoRemolqueSatDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

public class TrailerCatalogPanel extends PojoPagedPanel<TransporteDto> {

	public TrailerCatalogPanel() {
		super(false, true);
	}

	@Override
	public String getTitle() {
		return "Empresa » Catálogo de Remolques y Semirremolques";
	}

	@Override
	public String getDescription() {
		return "Administra el listado de remolques y semorremolques";
	}

	@Override
	protected JPanel createButtonPanel(final JPanel searchPanel) {
		final JPanel panel = new JPanel(new MigLayout("insets 0"));
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
		panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RefreshAction(this))));
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RowObservingAction(this))));
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RowSelectionAction(this))));
		panel.add(new JLabel(), "width 100%");
		panel.add(GuiUtils
				.reporteForm(new JToggleButton(new NavigatorFilterAction(this, (JSplitPane) getContentComponent(), getTablePanel(), getSearchPanel()))));
		return panel;
	}

	@Override
	protected PojoTable createTable() {
		final PojoTable table = new PojoTable(TransporteDto.class, new PojoColumn[] { new DefaultPojoColumn("propietario", "Propietario",
				"Nombre del propietario, vacio cuando es la misma empresa"), new DefaultPojoColumn("nombre", "Nombre"), new DefaultPojoColumn("tipo", "Tipo"),
				new DefaultPojoColumn("subtipo", "Subtipo"), new DefaultPojoColumn("placa", "Placa", "Número de placa"),
				new DefaultPojoColumn("ejes", "Ejes", "Número de ejes"), new DefaultPojoColumn("llantas", "Llantas", "Número de llantas totales"),
				new DefaultPojoColumn("rentado", "Rentado", "Indica si existe un contrato de arrendamiento por el uso del transporte") }, false, true);
		// The initial ascending sort refers to column index 1 of the array above, so reordering
		// the columns changes which column is sorted.
		table.getPojoModel().addSort(1, PojoTableModel.SORT_DIR.ASC);
		return table;
	}

	@Override
	protected List<FilterPropertyWrapper> createFilters() {
		final List<FilterPropertyWrapper> filters = new ArrayList<>();
		filters.add(new FilterPropertyWrapper("Nombre", new TextFilterProperty("e.nombre", this)));
		filters.add(new FilterPropertyWrapper("Tipo", new TextFilterProperty("e.tipo", this)));
		return filters;
	}

	@Override
	protected List<Filter> getFilters() {
		List<Filter> filters = super.getFilters();
		// A null base list is replaced with a new list so the type restriction applies even when
		// the user has set no filters.
		if (filters == null) {
			filters = new ArrayList<>();
		}
		// only trailers and semitrailers are listed here
		filters.add(FilterFactory.in("e.tipo", CollectionUtils.toList("Remolque", "Semirremolque")));
		return filters;
	}

	/**
	 * A value of null means not yet loaded. The list is filled the first time a dialog needs it
	 * and reused until reloadData clears it.
	 */
	List<PersonaDto> personas;

	/**
	 * Cached like personas, with the same lifetime.
	 */
	List<SubtipoRemolqueSatDto> subtipos;

	@Override
	public void reloadData() {
		// The caches are cleared after the base reload, so the next dialog fetches fresh owner and
		// subtype lists.
		super.reloadData();
		this.personas = null;
		this.subtipos = null;
	}

	private List<PersonaDto> getPersonas() {
		if (this.personas == null) {
			// Fetches all personas sorted by name, with -1 for both paging arguments.
			this.personas = this.getCatalogoDao().findPersonas(null, CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);
		}
		return this.personas;
	}

	private List<SubtipoRemolqueSatDto> getSubtipos() {
		if (this.subtipos == null) {
			// The subtypes come from the company service, sorted by name, with the same -1 paging
			// arguments.
			this.subtipos = this.getCompanyService().findSubtiposRemolque(null, CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);
		}
		return this.subtipos;
	}

	@Override
	protected void onAdd() {
		TrailerDialog dialog = new TrailerDialog(this.getWindow(), this.getCompanyService(), this.getQueryService(), this.getRecordService(), this.getPersonas(),
				this.getSubtipos());
		dialog.setFormTitle("Agregar Remolque/Semirremolque");
		// Passing null opens the dialog for a new trailer. A true result means it was saved, and
		// the new row is then fetched by the dialog's id.
		if (dialog.loadTransporte(null)) {
			TransporteDto dto = this.getCatalogoDao().findTransporte(CollectionUtils.toList(FilterFactory.eq("e.id", dialog.getTransporteId())));
			this.getTable().getPojoModel().insertPojo(dto);
			this.refresh();
		}
	}

	@Override
	protected void onDoubleClick() {
		TransporteDto dto = this.getSelectedDto();
		TrailerDialog dialog = new TrailerDialog(this.getWindow(), this.getCompanyService(), this.getQueryService(), this.getRecordService(), this.getPersonas(),
				this.getSubtipos());
		dialog.setFormTitle("Modificar Remolque/Semirremolque");
		// The cached lists are reused here. After a save, the row is re-read by its unchanged id
		// and replaces the old one without a refresh.
		if (dialog.loadTransporte(dto)) {
			dto = this.getCatalogoDao().findTransporte(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getId())));
			this.getTable().getPojoModel().updatePojo(dto);
		}
	}

	@Override
	protected void deleteSelected() {
		// The confirmation comes before the selection is read. Any answer other than YES_OPTION
		// leaves every row in place.
		if (JOptionPane.showConfirmDialog(this.getWindow(), "¿Desea eliminar los remolques/semirremolques seleccionados?", "Confirmación",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
			return;
		}
		List<TransporteDto> dtos = this.getSelectedDtos();
		// Each selected id is cancelled through the record service and removed from the model, and
		// refreshData runs after each one. An empty selection does nothing.
		for (TransporteDto dto : dtos) {
			this.getRecordService().cancelTransporte(dto.getId());
			this.getTable().getPojoModel().deletePojo(dto);
			this.refreshData();
		}
	}

	@Override
	protected int countPojos(List<Filter> filters) {
		// Counts with the same filters that loadPojos uses, including the type restriction.
		return this.getCatalogoDao().countTransportes(filters);
	}

	@Override
	protected List<TransporteDto> loadPojos(List<Filter> filters, List<Order> orders, int page, int pageSize) {
		// The DAO takes pageSize before page, the reverse of this method's parameter order.
		return this.getCatalogoDao().findTransportes(filters, orders, pageSize, page);
	}

}

/*
 * Shows a paged, filterable table of carta porte locations and lets the user add, edit and delete
 * them through CartaPorteLocationDialog. The base paged panel fills each page by calling
 * countPojos and loadPojos with the current filters and orders, and createTable, createFilters and
 * createButtonPanel build the view. The personas field caches the person list that every dialog
 * receives. getPersonas loads it on first use and reloadData clears it. After a dialog reports
 * success, the affected row is read again by id and inserted into, or replaced in, the table
 * model.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.RefreshAction;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.actions.RowObservingAction;
import com.belnovio.cofac.Con.actions.RowSelectionAction;
import com.belnovio.cofac.Con.Catalogos.CartaPorteLocationDialog;
import com.belnovio.cofac.dto.empresa.DomicilioCartaPorteDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel.SORT_DIR;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * A panel for managing the catalog of locations used as origin and destination of goods.
 *
 */
public class LocationCatalogPanel extends PojoPagedPanel<DomicilioCartaPorteDto> {

	/**
	 * Cached list of persons, loaded on first use.
	 */
	List<PersonaDto> personas;

	/**
	 * Default constructor.
	 */
	public LocationCatalogPanel() {
		super(false, true);
	}

	@Override
	public String getTitle() {
		return "Empresa » Catálogo de Ubicaciones";
	}

	@Override
	public String getDescription() {
		return "Administra el listado de ubicaciones para origen y destino de los bienes y mercancías";
	}

	@Override
	protected JPanel createButtonPanel(JPanel contentComponent) {

		JPanel panel = new JPanel(new MigLayout("insets 0"));
		panel.add(GuiUtils.reporteForm(GuiUtils
				.createButton(new ResetAction(this))));
		panel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
		panel.add(GuiUtils
				.reporteForm(GuiUtils.createButton(new RefreshAction(this))));
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(
				new RowObservingAction(this))));
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(
				new RowSelectionAction(this))));
		// The empty label takes all the spare width, which pushes the filter toggle to the right
		// end of the toolbar.
		panel.add(new JLabel(), "width 100%");
		// The cast requires getContentComponent to return a JSplitPane. Any other component would
		// throw a ClassCastException while the toolbar is built.
		panel.add(GuiUtils.reporteForm(new JToggleButton(
				new NavigatorFilterAction(this, (JSplitPane) getContentComponent(),
						getTablePanel(), getSearchPanel()))));
		return panel;
	}

	@Override
	protected PojoTable createTable() {
		// The Poseedor column declares p.nombre as its export field, which is the same path the
		// Persona filter queries.
		PojoTable table = new PojoTable(DomicilioCartaPorteDto.class,
				new PojoColumn[] {
			new ColumnBuilder("persona", "Poseedor",
			"Nombre de la persona que utiliza esta ubicación como origen o destino").setExportFields("p.nombre"),
			new DefaultPojoColumn("rfc", "RFC", "RFC del poseedor"),
			new DefaultPojoColumn("numero", "Identificador",
			"Número de identificación de esta ubicación"),
			new DefaultPojoColumn("paisResidencia", "P. Residencia",
			"País de residencia de la persona que administra la ubicación"),
			new DefaultPojoColumn("identificacionFiscal", "Id Fiscal",
			"Número de identificación fiscal de la persona que administra la ubicación"), 
			new DefaultPojoColumn("calle", "Calle"),
			new DefaultPojoColumn("exterior", "No. Ext"),
			new DefaultPojoColumn("interior", "No. Int"),
			new DefaultPojoColumn("colonia", "Colonia"),
			new DefaultPojoColumn("localidad", "Localidad"),
			new DefaultPojoColumn("referencia", "Referencia"),
			new DefaultPojoColumn("municipio", "Municipio"),
			new DefaultPojoColumn("estado", "Estado"),
			new DefaultPojoColumn("pais", "País"),
			new DefaultPojoColumn("codigoPostal", "C.P.", "Código Postal"),
		}, false, true);
		// Rows start out sorted ascending on column 0, the Poseedor (persona) column.
		table.getPojoModel().addSort(0, SORT_DIR.ASC);
		return table;
	}

	@Override
	protected List<FilterPropertyWrapper> createFilters() {

		List<FilterPropertyWrapper> filters = new ArrayList<>();

		// The filter paths are query aliases: p.nombre is the owning person's name and e.calle is
		// the location's street.
		filters.add(new FilterPropertyWrapper("Persona", 
				new TextFilterProperty("p.nombre", this)));
		filters.add(new FilterPropertyWrapper("Calle", 
				new TextFilterProperty("e.calle", this)));

		return (filters);
	}

	@Override
	public void reloadData() {
		// The base reload runs first, and then the cache is cleared so the next add or edit dialog
		// loads the person list again and sees any changes.
		super.reloadData();
		// Force reloading of the persons list.
		personas = null;
	}

	/**
	 * Returns the list of persons, loading it on first use.
	 * 
	 * @return The list of persons ordered by name.
	 */
	private List<PersonaDto> getPersonas() {

		// The list is loaded once and ordered by e.nombre ascending. Later calls return the same
		// list until reloadData sets it back to null.
		if (personas == null) {
			personas = getCatalogoDao().findPersonas(null,
					CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);
		}
		return personas;
	}

	@Override
	protected void onAdd() {

		// The dialog gets the services and the cached persons. populateFrom(null) opens an empty
		// form, and if it returns false nothing else happens.
		CartaPorteLocationDialog dlg = new CartaPorteLocationDialog(
				getWindow(), getCompanyService(), getQueryService(), getRecordService(), getPersonas());
		dlg.setFormTitle("Agregar Ubicación");
		if (dlg.populateFrom(null)) {
			// The dialog only reports the new id, so the full row is fetched with an e.id equality
			// filter before it is inserted and the table is refreshed.
			final DomicilioCartaPorteDto dto = getQueryService().findDomicilioCartaPorte(
					CollectionUtils.<Filter>toList(FilterFactory.eq("e.id", dlg.getDomicilioId())));
			getTable().getPojoModel().insertPojo(dto);
			refresh();
		}
	}

	@Override
	protected void onDoubleClick() {

		// Edits the selected location in place. After a successful save the row is read again by
		// its unchanged id and replaced through updatePojo, and no refresh() call is made.
		DomicilioCartaPorteDto dto = getSelectedDto();
		CartaPorteLocationDialog dlg = new CartaPorteLocationDialog(
				getWindow(), getCompanyService(), getQueryService(), getRecordService(), getPersonas());
		dlg.setFormTitle("Modificar Ubicación");
		if (dlg.populateFrom(dto)) {
			final DomicilioCartaPorteDto tmpDto = getQueryService().findDomicilioCartaPorte(
					CollectionUtils.<Filter>toList(FilterFactory.eq("e.id", dto.getId())));
			getTable().getPojoModel().updatePojo(tmpDto);
		}
	}

	@Override
	protected void deleteSelected() {

		// JOptionPane.YES_OPTION and OK_OPTION are both 0, so comparing against YES_OPTION lets
		// only OK continue. Cancel, or closing the dialog, returns without deleting anything.
		if (JOptionPane.showConfirmDialog(
				getWindow(),
				"¿Desea eliminar las ubicaciones seleccionadas?",
				"Confirmación", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
			return;
		}

		List<DomicilioCartaPorteDto> dtoList = this.getSelectedDtos();
		// For each selected location, the id is passed to the record service's printDomicilio, the
		// row is removed from the model, and refreshData runs. All three happen on each pass, not
		// once after the loop.
		for (DomicilioCartaPorteDto dto : dtoList) {
			getRecordService().printDomicilio(dto.getId());
			getTable().getPojoModel().deletePojo(dto);
			refreshData();
		}
	}

	@Override
	protected int countPojos(List<Filter> filters) {
		// The count uses the same filters as loadPojos, so the pager's total matches the rows it
		// can load.
		return getQueryService().countDomiciliosCartaPorte(filters);
	}

	@Override
	protected List<DomicilioCartaPorteDto> loadPojos(List<Filter> filters, List<Order> orders,
			int maxResults, int startFrom) {
		// The service takes startFrom before maxResults, which is the reverse of this method's
		// parameters. For example, a page of 50 rows starting at row 100 calls the service with
		// 100 and then 50.
		return getQueryService().findDomiciliosCartaPorteLista(filters, orders, startFrom, maxResults);
	}
}

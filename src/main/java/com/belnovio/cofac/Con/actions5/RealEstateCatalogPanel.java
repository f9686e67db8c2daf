/*
 * Shows a paged, filterable table of rental properties (InmuebleDto) and lets the user add, edit
 * and delete them through InmuebleDialog. The base paged panel fills pages by calling countPojos
 * and loadPojos, both backed by the catalog DAO, and the create methods build the table, the
 * filters and the toolbar. After the dialog reports a save, the row is read again from the query
 * service by id and then inserted into, or replaced in, the table model.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.RefreshAction;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.actions.RowObservingAction;
import com.belnovio.cofac.Con.actions.RowSelectionAction;
import com.belnovio.cofac.Con.Catalogos.InmuebleDialog;
import com.belnovio.cofac.dto.empresa.cfdi.arrendamiento.InmuebleDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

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
 * A panel for managing the catalog of real estate for lease.
 * 
 */
public class RealEstateCatalogPanel extends
		PojoPagedPanel<InmuebleDto> {

	/**
	 * Default constructor.
	 */
	public RealEstateCatalogPanel() {
		super(false, true);
	}

	@Override
	public String getTitle() {
		return "Empresa » Catálogo de Inmuebles";
	}

	@Override
	public String getDescription() {
		return "Administra el listado de los inmuebles por arrendar";
	}

	@Override
	protected JPanel createButtonPanel(JPanel contentComponent) {
		JPanel panel = new JPanel(new MigLayout("insets 0"));
		panel.add(GuiUtils.reporteForm(GuiUtils
				.createButton(new ResetAction(this))));
		// The vertical separator has 5-pixel gaps on both sides and grows to the toolbar's height.
		panel.add(new JSeparator(SwingConstants.VERTICAL),
				"gapleft 5, gapright 5, growy");
		panel.add(GuiUtils
				.reporteForm(GuiUtils.createButton(new RefreshAction(this))));
		panel.add(GuiUtils.reporteForm(GuiUtils
				.createButton(new RowObservingAction(this))));
		panel.add(GuiUtils.reporteForm(GuiUtils
				.createButton(new RowSelectionAction(this))));
		// The empty label takes all the spare width, which pushes the filter toggle to the right
		// edge.
		panel.add(new JLabel(), "width 100%");
		panel.add(GuiUtils.reporteForm(new JToggleButton(
				new NavigatorFilterAction(this,
						(JSplitPane) getContentComponent(),
						getTablePanel(), getSearchPanel()))));
		return panel;
	}

	@Override
	protected PojoTable createTable() {
		// The renta column is drawn with a renderer built from FormatUtils.MillionFormatSixDigits.
		// No initial sort is added to the model.
		return new PojoTable(
				InmuebleDto.class, new PojoColumn[] {
						new DefaultPojoColumn("domicilio", "Domicilio"),
						new DefaultPojoColumn("ciudad", "Ciudad"),
						new DefaultPojoColumn("estado", "Estado"),
						new DefaultPojoColumn("codigoPostal", "Código Postal"),
						new DefaultPojoColumn("predial", "Predial"),
						new DefaultPojoColumn("renta", "Renta", "Precio unitario de la renta antes de impuestos", 
								CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
						new DefaultPojoColumn("deshabilitado", "Deshabilitado"),
						}, true, true);
	}

	@Override
	protected List<FilterPropertyWrapper> createFilters() {

		List<FilterPropertyWrapper> filters = new ArrayList<>();

		// e.domicilio and e.predial are the query paths for the address and predial fields. Each
		// TextFilterProperty is bound to this panel.
		filters.add(new FilterPropertyWrapper("Domicilio", 
				new TextFilterProperty("e.domicilio", this)));
		filters.add(new FilterPropertyWrapper("Predial", 
				new TextFilterProperty("e.predial", this)));

		return (filters);
	}

	@Override
	public void onAdd() {

		// A new DTO with id 0 is passed to the dialog. When load returns true, the dialog's getId
		// supplies the id of the stored record, which is used to fetch the full row.
		InmuebleDto dto = new InmuebleDto();
		dto.setId(0);
		InmuebleDialog dlg = new InmuebleDialog(
				getWindow(), getQueryService(), getRecordService());
		dlg.setFormTitle("Agregar Inmueble");
		if (dlg.load(dto)) {

			int id = dlg.getId();
			InmuebleDto dto2 = getQueryService().findInmueble(id);
			getTable().getPojoModel().insertPojo(dto2);
			refresh();
		}
	}

	@Override
	protected void onDoubleClick() {
		// Editing works on the selected DTO. After a save, the stored copy is fetched by the same
		// id and replaces the row, and no refresh() call follows.
		InmuebleDto dto = getSelectedDto();
		InmuebleDialog dlg = new InmuebleDialog(
				getWindow(), getQueryService(), getRecordService());
		dlg.setFormTitle("Modificar Inmueble");
		if (dlg.load(dto)) {
			InmuebleDto dto2 = getQueryService()
					.findInmueble(dto.getId());
			getTable().getPojoModel().updatePojo(dto2);
		}
	}

	@Override
	protected void deleteSelected() {

		// Only the DTO from getSelectedDto is deleted, and it is read before the confirmation
		// dialog opens.
		InmuebleDto dto = getSelectedDto();

		// YES_OPTION and OK_OPTION are both 0, so pressing OK confirms. Cancel, or closing the
		// dialog, leaves everything unchanged.
		if (JOptionPane.showConfirmDialog(getWindow(),
				"Desea eliminar el inmueble seleccionado",
				"Confirmación", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
			// The service call runs before the model is changed. If it throws, deletePojo and
			// refreshData never run, so the row stays in the table.
			getRecordService().cancelArrendamiento(dto.getId());
			getTable().getPojoModel().deletePojo(dto);
			refreshData();
		}
	}

	@Override
	protected int countPojos(List<Filter> filters) {
		return getCatalogoDao().countInmuebles(filters);
	}

	@Override
	protected List<InmuebleDto> loadPojos(
			List<Filter> filters,
			List<Order> orders, int maxResults, int startFrom) {
		// The DAO takes startFrom before maxResults, which is the reverse of this method's
		// parameters. For example, a page of 25 rows from row 50 calls the DAO with 50 and then
		// 25.
		return getCatalogoDao().findInmuebles(filters,
				orders, startFrom, maxResults);
	}
}

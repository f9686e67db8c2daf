/*
 * Admin page for service order types, built on the base report panel. It defines the table columns
 * and a name filter, and passes counting and paged querying to the service. Adding and editing
 * open ServiceOrderTypeDialog, then refetch the saved record by id and put it into the table
 * model, so the row shows stored values rather than dialog input. Deleting asks for confirmation,
 * removes the record through the repository, and then drops it from the model.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.cOn.auX.con.returns.ServiceOrderTypeDialog;
import com.belnovio.cofac.base.filter.FilterEntry;
import com.belnovio.cofac.dto.empresa.ventas.TipoOrdenServicioDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class ServiceOrderTypePage extends BaseReportPanel<TipoOrdenServicioDto> {

	public ServiceOrderTypePage() {
		super(false, true);
	}

	@Override
	public String getTitle() {
		return "Punto de Venta » Tipos de Servicios";
	}

	@Override
	public String getDescription() {
		return "Administrar lo diferentes tipos para las órdenes de servicio";
	}

	@Override
	protected String getAddTooltip() {
		return "Agregar nuevo tipo";
	}

	@Override
	protected String getEditTooltip() {
		return "Modificar información del tipo seleccionado";
	}

	@Override
	protected String getDeleteTooltip() {
		return "Eliminar el tipo seleccionado";
	}

	@Override
	protected PojoTable createTable() {
		// The order in which columns are added here is their display order. Each entry carries a
		// header text and a tooltip.
		List<PojoColumn> _columnas = new ArrayList<>();
		_columnas.add(new DefaultPojoColumn("nombre", "Nombre", "Nombre"));
		_columnas.add(new DefaultPojoColumn("serie", "Serie", "Serie"));
		_columnas.add(new DefaultPojoColumn("descripcion", "Descripción", "Descripción predeterminada para la orden de servicio"));
		_columnas.add(new DefaultPojoColumn("reparacion", "Reparación",
				"Indica que será una reparación y se deberá captura reporte del cliente y diagnóstico del responsable"));
		_columnas.add(new DefaultPojoColumn("desglosarServicio", "D. Servicio",
				"Indica que al convertirse en venta/factura, se mostrará el concepto de servicio y se tendrá que capturar el precio"));
		_columnas.add(new DefaultPojoColumn("desglosarMaterial", "D. Material",
				"Indica que a convertirse en venta/factura, se mostrarán los materiales con su precio según el catálogo"));
		_columnas.add(
				new DefaultPojoColumn("deshabilitado", "Deshabilitado", "Indica que el tipo no podrá seleccionarse al crear nuevas ordenes"));

		// PojoTable takes the columns as an array, so the list is converted.
		PojoColumn[] columnas = _columnas.stream().toArray(x -> new PojoColumn[x]);
		return new PojoTable(TipoOrdenServicioDto.class, columnas, false, true);
	}

	@Override
	protected List<FilterEntry> createFilters() {
		List<FilterEntry> _e = new ArrayList<>();
		// Filters on the "e.nombre" path, the same "e." prefix the id lookups below use.
		_e.add(new FilterEntry("Nombre", new TextFilterProperty("e.nombre", this)));
		return _e;
	}

	@Override
	protected void onAdd() {
		ServiceOrderTypeDialog typeDialog = new ServiceOrderTypeDialog(getFrame(), getRepository());
		typeDialog.setDialogTitle("Agregar Tipo de Orden de Servicio");
		// Passing null opens the dialog with no existing type. A true result is followed by
		// reading the saved id.
		if (typeDialog.showDialog(null)) {
			int id = typeDialog.getSavedId();
			// Looks up the single type whose id equals the saved one, so the inserted row holds
			// what was stored.
			TipoOrdenServicioDto tipo = getService()
					.findTipoOrdenServicio(FilterFactory.toList(FilterFactory.eq("e.id", id)));
			getPojoTable().getPojoModel().insertPojo(tipo);
			reload();
		}
	}

	@Override
	protected void onEdit() {
		// The id is taken from the selected DTO before the dialog opens. It is reused afterwards
		// to refetch the updated record.
		TipoOrdenServicioDto tipo = getSelectedDto();
		ServiceOrderTypeDialog typeDialog = new ServiceOrderTypeDialog(getFrame(), getRepository());
		typeDialog.setDialogTitle("Modificar Tipo de Orden de Servicio");
		if (typeDialog.showDialog(tipo)) {
			TipoOrdenServicioDto resultado = getService()
					.findTipoOrdenServicio(FilterFactory.toList(FilterFactory.eq("e.id", tipo.getId())));
			getPojoTable().getPojoModel().updatePojo(resultado);
		}
	}

	@Override
	protected void onDelete() {
		TipoOrdenServicioDto tipo = getSelectedDto();
		// Any answer other than OK, including closing the dialog, cancels the deletion.
		if (JOptionPane.showConfirmDialog(getFrame(), "Desea eliminar el tipo seleccionado", "Confirmación", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		// The repository delete runs before the model change, so if it throws, the row stays in
		// the table.
		getRepository().deleteTipoOrdenServicio(tipo.getId());
		getPojoTable().getPojoModel().deletePojo(tipo);
		refresh();
	}

	@Override
	protected int count(List<Filter> filters) {
		return getService().countTiposOrdenServicio(filters);
	}

	@Override
	protected List<TipoOrdenServicioDto> query(List<Filter> filters, List<Order> sorters, int maxRows, int startRow) {
		// The service takes the start row before the maximum row count, the reverse of this
		// method's parameter order.
		return getService().queryTiposOrdenServicio(filters, sorters, startRow, maxRows);
	}
}

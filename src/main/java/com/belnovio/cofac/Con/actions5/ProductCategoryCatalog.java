/*
 * Paged catalog panel for product categories: it defines the table columns and text filters, loads
 * pages and counts through the catalog DAO, and handles add, edit and delete. Add and edit open a
 * CategoryDialog and, when it returns true, re-read the affected row by id so the table shows
 * stored values. Delete asks for confirmation, removes the record through the record service,
 * drops it from the model and reloads.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.dto.empresa.inventarios.CategoriaProductoDto;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.Catalogos.CategoryDialog;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class ProductCategoryCatalog extends PojoPagedPanel<CategoriaProductoDto> {
	public ProductCategoryCatalog() {
		super(false, true);
	}
	
	@Override
	public String getTitle() {
		return "Empresa » Catálogo de Categorias";
	}
	
	@Override
	public String getDescription() {
		return "Administra las categorias que pueden ser asignadas a los productos";
	}
	
	@Override
	protected String getAddDescription() {
		return "Agregar nueva categoría";
	}
	
	@Override
	public String getEditDescription() {
		return "Modificar información de la categoría seleccionada";
	}
	
	@Override
	public String getDeleteDescription() {
		return "Eliminar la categoría seleccionada";
	}
	
	@Override
	protected PojoTable createTable() {
		
		// Export fields use the alias pa for the parent category and e for the category itself,
		// matching the filter columns.
		return new PojoTable(CategoriaProductoDto.class, new PojoColumn[] {
				new DefaultPojoColumn("nombre", "Clave", "Clave del almacén"),
				new DefaultPojoColumn("descripcion", "Descripción"),
				new DefaultPojoColumn("posicion", "Posicion"),
				new ColumnBuilder("padreNombre", "Superior", "Categoria superior").setExportFields("pa.nombre"),
				new DefaultPojoColumn("deshabilitado", "Deshabilitada", "Indica que no se mostrará durante la venta"), 
				new ColumnBuilder("tieneImagen", "Con Imagen", "Indica que la categoria tiene una imagen asignada").setExportFields("e.imagen_id")
		},false, true);
	}

	@Override
	protected List<FilterPropertyWrapper> createFilters() {
		List<FilterPropertyWrapper> list;
		list = new ArrayList<>();
		// Each filter binds a label to a column by alias; e.nombre and e.descripcion are the
		// category's own fields, pa.nombre the parent's name.
		list.add(new FilterPropertyWrapper("Nombre", new TextFilterProperty("e.nombre", this)));
		list.add(new FilterPropertyWrapper("Descripción", new TextFilterProperty("e.descripcion", this)));
		list.add(new FilterPropertyWrapper("Cat. Superior", new TextFilterProperty("pa.nombre", this)));
		return list;
	}
	
	@Override
	protected void onAdd() {
		CategoryDialog dialog;
		int recordId;
		CategoriaProductoDto dto;
		
		dialog =  new CategoryDialog(getWindow(), getCatalogoDao(), getRecordService(), getPermissions());
		dialog.setFormTitle("Agregar Categoria");
		// The dialog is loaded with null here; on a true result the row is fetched by the dialog's
		// id, inserted and the page refreshed, while false changes nothing.
		if(dialog.loadCategoria(null)) {
			recordId = dialog.getId();
			dto = getCatalogoDao().findCategoriaProducto(CollectionUtils.toList(FilterFactory.eq("e.id", recordId)));
			getTable().getPojoModel().insertPojo(dto);
			refresh();
		}
	}
	
	@Override
	protected void onDoubleClick() {
		CategoriaProductoDto dto;
		CategoryDialog dialog;
		
		dto = this.getSelectedDto();
		dialog =  new CategoryDialog(getWindow(), getCatalogoDao(), getRecordService(), getPermissions());
		dialog.setFormTitle("Modificar Categoria");
		if(dialog.loadCategoria(dto)) {
			// The row is re-read by the same id and replaced in the model in place, without a
			// reload.
			dto = getCatalogoDao().findCategoriaProducto(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getId())));
			getTable().getPojoModel().updatePojo(dto);
		}
	}
	
	@Override
	protected void deleteSelected() {
		CategoriaProductoDto dto;
		
		dto = this.getSelectedDto();
		// Any answer other than OK, including closing the dialog, leaves the category in place.
		if(JOptionPane.showConfirmDialog(
				this.getContentComponent(), 
				"Desea eliminar la categoria seleccionada",
				"Confirmación",
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		// The record is deleted first, then removed from the model before the whole page is
		// reloaded.
		getRecordService().deleteCategoriaProducto(dto.getId());
		this.getTable().getPojoModel().deletePojo(dto);
		this.reloadData();
	}

	@Override
	protected int countPojos(List<Filter> filters) {
		return getCatalogoDao().countCategoriasProducto(filters);
	}

	@Override
	protected List<CategoriaProductoDto> loadPojos(List<Filter> filters, List<Order> order, int pageSize,
			int pageIndex) {
		return getCatalogoDao().findCategoriasProducto(filters, order, pageIndex, pageSize);
	}
}

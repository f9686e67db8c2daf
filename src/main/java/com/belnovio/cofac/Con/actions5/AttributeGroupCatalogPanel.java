/*
 * Lists attribute groups in a paged table with name and attribute-list columns, filters them by
 * name, and handles add, edit and delete through AttributeGroupDialog, the catalog DAO and the
 * record service. The paging base class asks countPojos and loadPojos for the current page. After
 * an add or an edit, the saved group is read again from the DAO by id, so the row shows stored
 * values. A delete asks for confirmation before calling the record service and removing the row.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.Catalogos.AttributeGroupDialog;
import com.belnovio.cofac.dto.empresa.inventarios.GrupoAtributoProductoDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class AttributeGroupCatalogPanel extends PojoPagedPanel<GrupoAtributoProductoDto> {
	
	public AttributeGroupCatalogPanel() {
		super(false,true);
	}

	@Override
	public String getTitle() {
		return "Empresa » Catálogo de Grupos de Atributos";
	}

	@Override
	public String getDescription() {
		return "Administra grupos de atributos para asignación a los productos";
	}

	@Override
	protected String getAddDescription() {
		return "Agregar nuevo grupo de atributos";
	}

	@Override
	public String getEditDescription() {
		return "Modificar información del grupo de atributos seleccionado";
	}

	@Override
	public String getDeleteDescription() {
		return "Eliminar el grupo de atributos seleccionado";
	}

	@Override
	protected PojoTable createTable() {
		PojoTable table = new PojoTable(GrupoAtributoProductoDto.class, new PojoColumn[] {
				new DefaultPojoColumn("nombre","Nombre","Nombre del grupo de atributos"),
				new DefaultPojoColumn("cache","Atributos","Listado separado por coma de los atributos del grupo")
				},false,true);
		return table;
	}

	@Override
	protected List<FilterPropertyWrapper> createFilters() {
		List<FilterPropertyWrapper> list=new ArrayList<>();
		list.add(new FilterPropertyWrapper("Nombre", new TextFilterProperty("e.nombre", this)));
		return list;
	}

	@Override
	protected void onAdd() {
		AttributeGroupDialog dlg = new AttributeGroupDialog(getWindow(),getCatalogoDao(), getRecordService());
		dlg.setFormTitle("Agregar Grupo de Atributos");
		// Only when load returns true is the new id read, the group fetched again by that id,
		// inserted as a row and the page refreshed; otherwise the table is left as it was.
		if(dlg.load(null)) {
			int id=dlg.getId();
			GrupoAtributoProductoDto dto=getCatalogoDao().findGrupoAtributoProducto(FilterBuilders.byId(CfdiReportUtils.zeroToOne(id)));
			getTable().getPojoModel().insertPojo(dto);
			refresh();
		}
	}

	@Override
	protected void onDoubleClick() {
		GrupoAtributoProductoDto dto=getSelectedDto();
		AttributeGroupDialog dlg = new AttributeGroupDialog(getWindow(),getCatalogoDao(), getRecordService());
		dlg.setFormTitle("Modificar Grupo de Atributos");
		// After a successful edit the group is fetched again by its id and that copy replaces the
		// row, instead of the dto given to the dialog; no refresh follows, so the page's counts
		// and order stay as they were.
		if(dlg.load(dto)) {			
			GrupoAtributoProductoDto dtox=getCatalogoDao().findGrupoAtributoProducto(FilterBuilders.byId(CfdiReportUtils.zeroToOne(dto.getId())));
			getTable().getPojoModel().updatePojo(dtox);
		}
	}

	@Override
	protected void deleteSelected() {
		GrupoAtributoProductoDto dto=getSelectedDto();
		if(JOptionPane.showConfirmDialog(getWindow(),"Desea eliminar el grupo de atributos seleccionado" , "Confirmación", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE)!=JOptionPane.OK_OPTION)
		return;
		// The record service runs before the row is removed, so if it throws, the row stays in the
		// table.
		getRecordService().deactivateGrupoAtributoProducto(dto.getId());
		getTable().getPojoModel().deletePojo(dto);
		// Takes the removed row off the paging counts, as the other catalogs do after a delete.
		refreshData();
		
	}

	@Override
	protected int countPojos(List<Filter> filters) {
		return getCatalogoDao().countGruposAtributoProducto(filters);
	}

	@Override
	protected List<GrupoAtributoProductoDto> loadPojos(List<Filter> filters, List<Order> orders, int start, int limit) {
		// Arguments go to the DAO as limit then start, the reverse of this method's parameter
		// order.
		return getCatalogoDao().findGruposAtributoProducto(filters, orders, limit, start);
	}
}

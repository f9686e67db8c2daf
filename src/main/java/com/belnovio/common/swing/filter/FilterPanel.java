/*
 * Keeps a growing list of filter rows, each a FilterItem that supplies a delete button, a property
 * combo and a value panel, and lays them out in a grid under a single add button. Adding a row,
 * through the button's action or agregar(String), and removing one through the delete callback
 * both change the shared filters list and then redraw the whole panel with build().
 * filterPerformed events raised by rows reach this panel and are passed on to the outer listener,
 * if one was given. The static item() helper builds DtoProperty descriptors by reading a field's
 * type through reflection.
 */
package com.belnovio.common.swing.filter;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.ResourceUtils;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

public class FilterPanel extends JPanel implements FilterItem.DeleteListener,FilterListener{
	
	FilterListener         listener;
	DtoProperty[]          properties;
	JButton                  agregarAction;
	List<FilterItem> filters;
	
	public FilterPanel(FilterListener listener,DtoProperty...properties){
		this.listener=listener;
		this.properties=properties;
		this.filters=new ArrayList<FilterItem>();
		this.agregarAction=GuiUtils.createButton(new AgregarAction());
		build();
	}
	
	public List<FilterItem> getFilterItems(){
		return filters;
	}

	/**
	 * Called back by a row's delete button; the list is changed first so the rebuild leaves the
	 * row out.
	 */
	@Override
	public void delete(FilterItem item) {
		filters.remove(item);
		build();
	}

	@Override
	public void filterPerformed() {
		if(this.listener!=null){
			this.listener.filterPerformed();
		}
	}
	
	/**
	 * Rebuilds the layout from scratch: row 1 holds the add button and filter i sits on row 3+2i,
	 * with 3dlu gap rows between. For two filters the row spec is "p, 3dlu, p, 3dlu, p" and the
	 * filters land on rows 3 and 5. removeAll runs before the new layout is set so that no stale
	 * row components remain.
	 */
	private void build(){
		StringBuilder builder=new StringBuilder();
		builder.append("p");
		for(int i=0;i<filters.size();i++){
			builder.append(", 3dlu, p");
		}
		
		this.removeAll();
		this.setLayout(new FormLayout("p, 2dlu, p, 2dlu, p:grow",builder.toString()));
		CellConstraints cc=new CellConstraints();
		this.add(agregarAction, cc.xy(1, 1));
		for(int i=0;i<filters.size();i++){
			FilterItem item=filters.get(i);
			this.add(item.getDeleteButton(),cc.xy(1, 3+(i*2)));
			this.add(item.getPropertyCombo(),cc.xy(3, 3+(i*2)));
			this.add(item.getFilterPanel(),cc.xy(5, 3+(i*2),"f, f"));
		}
		// Forces the rebuilt panel to be laid out and repainted again.
		this.updateUI();
	}
	
	/**
	 * Adds a row with its property already chosen by name, unlike the add button, which adds a
	 * blank row.
	 */
	public void agregar(String propertyName){
		FilterItem item=new FilterItem(propertyName,this,this,this.properties);
		filters.add(item);
		build();
	}
	
	private void onAgregar(){
		FilterItem item=new FilterItem(this,this,this.properties);
		filters.add(item);
		build();
	}
	
	private class AgregarAction extends DefaultAction{
		@Override
		protected void init() {
			this.putValue(NAME,"");
			this.putValue(SHORT_DESCRIPTION,"Agregar Filtro");
			this.putValue(SMALL_ICON,ResourceUtils.getImage("com/belnovio/common/resources/images/16/add.png"));
		}
		
		public void doAction(ActionEvent evt){
			onAgregar();
		}
	}
	
	/**
	 * getField only finds public fields. A missing or inaccessible field is printed and rethrown
	 * unchecked, so a bad property name fails when the descriptor is built.
	 */
	public static DtoProperty item(Class dtoClass,String propertyName,String caption){
		Class type;
		try{
			type=dtoClass.getField(propertyName).getType();
		}catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return new DtoProperty(propertyName,caption,type);
	}

}

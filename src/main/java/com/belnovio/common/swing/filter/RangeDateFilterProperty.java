/*
 * Edits a date range filter on one property: a main enable checkbox, plus a "Desde" picker and a
 * "Hasta" picker that each have their own enable checkbox. Three listeners cascade the enabled
 * state: the main box controls both bound boxes, and each picker is enabled only when the main box
 * and its own box are both selected. getFilter reads the checkbox states and picker dates when
 * called and builds a between, a greater-or-equal or a less-or-equal Filter, depending on which
 * bounds are active. setRango loads a range from code and updates the same checkbox states.
 */
package com.belnovio.common.swing.filter;

import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jdesktop.swingx.JXDatePicker;

public class RangeDateFilterProperty implements FilterProperty{
	
	String      property;
	FilterListener listener;
	JPanel      component;
	JCheckBox   enableCheck;
	
	JXDatePicker desdePicker;
	JCheckBox       enableDesdeCheck;
	
	JXDatePicker    hastaPicker;
	JCheckBox       enableHastaCheck;
	
	/**
	 * Uses FormatUtils.SimpleDateFormat as the display and parse format for both pickers.
	 */
	public RangeDateFilterProperty(String property,FilterListener listener,int orientation){
		this(property,listener,orientation,FormatUtils.SimpleDateFormat);
	}
	
	public RangeDateFilterProperty(String property,FilterListener listener,int orientation,DateFormat format){
		super();
		if(property==null){
			throw new NullPointerException("property no debe ser nula");
		}
		this.property=property;
		this.listener=listener;
		
		this.enableCheck      =GuiUtils.createCheckBox("");
		this.desdePicker      =GuiUtils.createDatePicker();
		this.enableDesdeCheck =GuiUtils.createCheckBox("");
		this.hastaPicker      =GuiUtils.createDatePicker();
		this.enableHastaCheck =GuiUtils.createCheckBox("");
		
		this.desdePicker.setFormats(new DateFormat[]{format});
		this.hastaPicker.setFormats(new DateFormat[]{format});
		
		this.desdePicker.setDate(new Date());
		this.hastaPicker.setDate(new Date());
		
		this.enableCheck     .setToolTipText("Habilitar");
		this.desdePicker      .setToolTipText("Desde");
		this.enableDesdeCheck.setToolTipText("Habilitar Desde");
		this.hastaPicker      .setToolTipText("Hasta");
		this.enableHastaCheck.setToolTipText("Habilitar Hasta");
		
		// Orientation 0 puts everything on one row. Any other value stacks Desde and Hasta on rows
		// 1 and 3, with the main checkbox spanning both rows and centred.
		PanelBuilder builder=null;
		if(0==orientation){
			FormLayout layout=new FormLayout("p, 2dlu, p, 2dlu, 70dlu:grow, 2dlu, p, "+
		                                      "5dlu, p, 2dlu, 70dlu:grow, 2dlu, p","p");
			builder=new PanelBuilder(layout);
			CellConstraints cc=new CellConstraints();
			builder.add(enableCheck     ,cc.xy(1, 1));
			builder.addLabel("Desde",cc.xy(3, 1));
			builder.add(desdePicker     ,cc.xy(5, 1,"f, f"));
			builder.add(enableDesdeCheck,cc.xy(7, 1));
			builder.addLabel("Hasta",cc.xy(9, 1));
			builder.add(hastaPicker     ,cc.xy(11, 1,"f, f"));
			builder.add(enableHastaCheck,cc.xy(13, 1));
		}else{
			FormLayout layout=new FormLayout("p, 2dlu, p, 2dlu, 70dlu, 2dlu, p","p, 2dlu, p");
			builder=new PanelBuilder(layout);
			CellConstraints cc=new CellConstraints();
			builder.add(enableCheck       ,cc.xywh(1, 1,1,3,"c, c"));
			builder.addLabel("Desde",cc.xy(3, 1));
			builder.add(desdePicker       ,cc.xy(5, 1 ));
			builder.add(enableDesdeCheck  ,cc.xy(7, 1 ));
			builder.addLabel("Hasta",cc.xy(3, 3));
			builder.add(hastaPicker       ,cc.xy(5, 3 ));
			builder.add(enableHastaCheck  ,cc.xy(7, 3 ));
		}
		this.component=builder.getPanel();
		// Starts inactive but with both bounds ticked, so enabling the main box at once offers a
		// full range starting at today's date.
		enableCheck.setSelected(false);
		enableDesdeCheck.setSelected(true);
		enableHastaCheck.setSelected(true);
		
		enableCheck.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				onEnabledChanged();
			}
		});
		enableDesdeCheck.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				onEnableDesdeChanged();
			}
		});
		enableHastaCheck.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				onEnableHastaChanged();
			}
		});
		// Applies the initial checkbox states to the pickers, since setSelected does not fire the
		// action listeners.
		onEnabledChanged();
	}
	
	public void setEnabled(boolean enabled){
		if(enableCheck.isSelected()!=enabled){
			enableCheck.setSelected(enabled);
			onEnabledChanged();
		}
	}
	
	/**
	 * The main box is selected if either bound is given. A null bound keeps the picker's old date
	 * but unticks its box. For example, setRango(d, null) makes getFilter return a
	 * greater-or-equal filter from d only.
	 */
	public void setRango(Date desde,Date hasta){
		enableCheck.setSelected(desde!=null||hasta!=null);
		if(desde!=null){
			desdePicker.setDate(desde);
		}
		if(hasta!=null){
			hastaPicker.setDate(hasta);
		}
		enableDesdeCheck.setSelected(desde!=null);
		enableHastaCheck.setSelected(hasta!=null);
		onEnabledChanged();
	}
	
	/**
	 * Both picker handlers run here because each one also depends on the main checkbox.
	 */
	private void onEnabledChanged(){
		enableDesdeCheck.setEnabled(enableCheck.isSelected());
		enableHastaCheck.setEnabled(enableCheck.isSelected());
		onEnableDesdeChanged();
		onEnableHastaChanged();
	}
	
	private void onEnableDesdeChanged(){
		desdePicker.setEnabled(enableCheck.isSelected()&&enableDesdeCheck.isSelected());
	}
	
	private void onEnableHastaChanged(){
		hastaPicker.setEnabled(enableCheck.isSelected()&&enableHastaCheck.isSelected());
	}
	
	public String getProperty(){
		return this.property;
	}

	public JComponent getComponent() {
		return component;
	}

	/**
	 * Returns null when the filter or both bounds are switched off. Two dates give
	 * bw(trimDate(desde), dateEndDay(hasta)); one date gives gte or lte. A ticked bound whose
	 * picker has no date counts as absent, and if both dates are missing the result is still null.
	 */
	public Filter getFilter() {
		if(!enableCheck.isSelected()){
			return null;
		}else if(!enableDesdeCheck.isSelected()&&!enableHastaCheck.isSelected()){
			return null;
		}
		Date desde=enableDesdeCheck.isSelected()?desdePicker.getDate():null;
		Date hasta=enableHastaCheck.isSelected()?hastaPicker.getDate():null;
		
		Filter filter=null;
		if(desde!=null&&hasta!=null){
			filter=FilterFactory.bw(property,DateUtils.trimDate(desde),DateUtils.dateEndDay(hasta));
		}else if(desde!=null){
			filter=FilterFactory.gte(property,DateUtils.trimDate(desde));
		}else if(hasta!=null){
			filter=FilterFactory.lte(property,DateUtils.dateEndDay(hasta));
		}
		return filter;
	}

}

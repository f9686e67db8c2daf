/*
 * Edits an integer filter on one property as a single row with an enable checkbox, a condition
 * combo, a value field and a negate checkbox. The enable checkbox drives onEnabledChanged, which
 * turns the other three controls on or off together. getFilter reads the controls when called and
 * turns a comma-separated list of integers into one Filter, or an OR chain of them. When a
 * listener is given, pressing Enter in the value field notifies it.
 */
package com.belnovio.common.swing.filter;

import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class IntegerFilterProperty implements FilterProperty{
	
	String         property;
	FilterListener listener;
	JPanel         component;
	JCheckBox   enableCheck;
	JComboBox conditionsCombo;
	JTextField textField;
	JCheckBox invertedCheck;
	
	public IntegerFilterProperty(String property,FilterListener listener){
		this(property,listener,null);
	}
	
	/**
	 * A non-null value fills the field and selects the enable box, so the filter starts active. A
	 * null property is rejected at once.
	 */
	public IntegerFilterProperty(String property,FilterListener listener,String value){
		super();
		if(property==null){
			throw new NullPointerException("property no debe ser nula");
		}
		this.property=property;
		this.listener=listener;
		
		this.enableCheck=GuiUtils.createCheckBox("");
		this.conditionsCombo  =GuiUtils.createComboBox();
		this.textField        =GuiUtils.createTextField();
		this.invertedCheck    =GuiUtils.createCheckBox("");
		
		this.enableCheck   .setToolTipText("Habilitar");
		this.conditionsCombo.setToolTipText("Condición");
		this.textField       .setToolTipText("Valor");
		this.invertedCheck   .setToolTipText("Negar Filtro");
		
		// ids are Filter condition codes
		this.conditionsCombo.addItem(new NamedObject(0 ,"Igual"));
		this.conditionsCombo.addItem(new NamedObject(1 ,"Mayor que"));
		this.conditionsCombo.addItem(new NamedObject(2 ,"Mayor o igual que"));
		this.conditionsCombo.addItem(new NamedObject(3 ,"Menor que"));
		this.conditionsCombo.addItem(new NamedObject(4 ,"Menor o igual que"));
		this.conditionsCombo.setSelectedIndex(0);
		
		FormLayout layout=new FormLayout("p, 2dlu, p, 2dlu, 50dlu:grow, 2dlu, p","p");
		PanelBuilder builder=new PanelBuilder(layout);
		CellConstraints cc=new CellConstraints();
		builder.add(enableCheck         ,cc.xy(1, 1));
		builder.add(conditionsCombo     ,cc.xy(3, 1));
		builder.add(textField           ,cc.xy(5, 1,"f, f"));
		builder.add(invertedCheck       ,cc.xy(7, 1));
		this.component=builder.getPanel();
		// Enter only fires events when a listener exists; otherwise the field has no key handler.
		if(listener!=null){
			textField.addKeyListener(new KeyAdapter(){
				public void keyReleased(KeyEvent evt){
					if(evt.getKeyCode()==KeyEvent.VK_ENTER){
						fireEvent();
					}
				}
			});
		}
		enableCheck.setSelected(false);
		enableCheck.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				onEnabledChanged();
			}
		});
		if(value!=null){
			textField.setText(value);
			enableCheck.setSelected(true);
		}
		// Runs last so the control states match the final checkbox selection, including the one
		// set by a preset value.
		onEnabledChanged();
	}
	
	/**
	 * Only acts on a real change, so calling it with the current state does nothing.
	 */
	public void setEnabled(boolean enabled){
		if(enableCheck.isSelected()!=enabled){
			enableCheck.setSelected(enabled);
			onEnabledChanged();
		}
	}
	
	private void onEnabledChanged(){
		conditionsCombo.setEnabled(enableCheck.isSelected());
		textField.setEnabled(enableCheck.isSelected());
		invertedCheck.setEnabled(enableCheck.isSelected());
	}
	
	private void fireEvent(){
		if(listener!=null){
			listener.filterPerformed();
		}
	}
	
	public String getProperty(){
		return this.property;
	}

	public JComponent getComponent() {
		return component;
	}

	/**
	 * Returns null while disabled. Each comma-separated part is trimmed and parsed, and the parts
	 * are chained with FilterFactory.or, nesting to the left. For example, "3, 7" with "Mayor que"
	 * gives or(Filter(p,1,neg,3), Filter(p,1,neg,7)). Empty text splits to one empty string, which
	 * fails to parse, so any blank or non-integer part throws a RuntimeException instead of being
	 * skipped.
	 */
	public Filter getFilter() {
		if(!enableCheck.isSelected()){
			return null;
		}
		String[] values=textField.getText().split("\\,");
		Filter filter=null;
		for(String s:values){
			int n=0;
			try{
				n=Integer.parseInt(s.trim());
			}catch(NumberFormatException e){
				throw new RuntimeException("El valor no es un entero válido");
			}
			if(filter!=null){
				filter=FilterFactory.or(filter,
						new Filter(property,((NamedObject)conditionsCombo.getSelectedItem()).getId(),invertedCheck.isSelected(),n));
			}else{
				filter=new Filter(property,((NamedObject)conditionsCombo.getSelectedItem()).getId(),invertedCheck.isSelected(),n);
			}
		}
		return filter;
	}

	/**
	 * Changes whether the enable box can be clicked, not whether it is selected: null text locks
	 * the box in its current state. The following call then re-applies that selection to the other
	 * controls.
	 */
	public void setText(String text) {
		enableCheck.setEnabled(text!=null);
		textField.setText(text);
		onEnabledChanged();
	}

}

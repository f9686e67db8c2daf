/*
 * Edits a text filter on one property as a single row with an enable checkbox, a condition combo,
 * a value field and a negate checkbox. The enable checkbox turns the other controls on or off
 * together, and pressing Enter in the field notifies the listener, if one exists. getFilter reads
 * the controls when called: the text conditions build one Filter per non-blank comma-separated
 * value, and the optional "Con Datos"/"Sin Datos" conditions filter on a separate relation
 * property and ignore the text.
 */
package com.belnovio.common.swing.filter;

import com.belnovio.common.querier.Filter;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TextFilterProperty implements FilterProperty{
	
	String         property;
	FilterListener listener;
	String         relationProp;
	JPanel         component;
	JCheckBox enableCheck;
	JComboBox conditionsCombo;
	JTextField textField;
	JCheckBox invertedCheck;
	
	public TextFilterProperty(String property,FilterListener listener){
		this(property,listener,null);
	}
	
	/**
	 * A non-null relationProp adds the two data-presence conditions. Without it they never appear,
	 * so getFilter never meets codes 10 or 11 with a null relation.
	 */
	public TextFilterProperty(String property,FilterListener listener,String relationProp){
		super();
		if(property==null){
			throw new NullPointerException("property no debe ser nula");
		}
		this.property=property;
		this.listener=listener;
		this.relationProp=relationProp;
		
		this.enableCheck=GuiUtils.createCheckBox("");
		this.conditionsCombo  =GuiUtils.createComboBox();
		this.textField        =GuiUtils.createTextField();
		this.invertedCheck    =GuiUtils.createCheckBox("");
		
		this.enableCheck   .setToolTipText("Habilitar");
		this.conditionsCombo.setToolTipText("Condición");
		this.textField       .setToolTipText("Valor");
		this.invertedCheck   .setToolTipText("Negar Filtro");
		
		// ids are Filter condition codes
		this.conditionsCombo.addItem(new NamedObject(7  ,"Contiene"));
		this.conditionsCombo.addItem(new NamedObject(0  ,"Igual"));
		this.conditionsCombo.addItem(new NamedObject(5  ,"Inicia con"));
		this.conditionsCombo.addItem(new NamedObject(6  ,"Termina con"));
		if(relationProp!=null){
			this.conditionsCombo.addItem(new NamedObject(11 ,"Con Datos"));
			this.conditionsCombo.addItem(new NamedObject(10 ,"Sin Datos"));
		}
		// Index 0 is "Contiene" (code 7), so the default condition is contains, not equals.
		this.conditionsCombo.setSelectedIndex(0);
		
		FormLayout layout=new FormLayout("p, 2dlu, p, 2dlu, 50dlu:grow, 2dlu, p","p");
		PanelBuilder builder=new PanelBuilder(layout);
		CellConstraints cc=new CellConstraints();
		builder.add(enableCheck         ,cc.xy(1, 1));
		builder.add(conditionsCombo     ,cc.xy(3, 1));
		builder.add(textField           ,cc.xy(5, 1,"f, f"));
		builder.add(invertedCheck       ,cc.xy(7, 1));
		this.component=builder.getPanel();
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
			};
		});
		// Syncs the controls with the unselected enable box, since setSelected fired no listener.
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
	 * Returns null while disabled.
	 */
	public Filter getFilter() {
		if(!enableCheck.isSelected()){
			return null;
		}
		int type=((NamedObject)conditionsCombo.getSelectedItem()).getId();
		// 10 = "Sin Datos", 11 = "Con Datos": filter on the relation, no value
		if(type==10||type==11){
			return new Filter(relationProp,type,invertedCheck.isSelected(),null); 
		}else{
			// Blank parts are dropped after trimming. For example, "a, ,b" gives ["a","b"], and an
			// input of only commas or spaces gives an empty list, so the method returns null
			// rather than a filter on an empty value.
			List<String> values=Arrays.asList(textField.getText().split("\\,")).stream()
					                                                           .map(s->s.trim())
					                                                           .filter(s->s.length()>0)
					                                                           .collect(Collectors.toList());
			if(values.size()==0){
				return null;
			}else if(values.size()==1){
				return new Filter(property,type,invertedCheck.isSelected(),values.get(0));
			}else{
				// OR combines the per-value filters
				return new Filter(null,Filter.OR,values.stream().map(s->new Filter(property,type,invertedCheck.isSelected(),s)).collect(Collectors.toList()));
			}
		}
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

/*
 * Edits one boolean condition on a named property as a row made of an enable check box, a
 * condition combo with the single option "Igual" (id 0) and a Sí/No value combo. getFilter returns
 * null while the row is unchecked, and otherwise returns a Filter built from the condition id and
 * the chosen boolean. Only action events from the value combo notify the optional listener.
 * Toggling the check box enables or disables both combos.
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

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class BooleanFilterProperty implements  FilterProperty{
    
    String property;
    
    FilterListener listener;
    
    JPanel component;    
    JCheckBox enableCheck;
    
    JComboBox conditionsCombo;
    JComboBox valueCombo;
    
    public BooleanFilterProperty(String property)
    {
        this(property,null);
    }
    
    public BooleanFilterProperty(String property , FilterListener listener)
    {
        if(property == null)
            throw new NullPointerException("property no debe ser nula");
        
        this.property = property;
        this.listener = listener;
        
        this.enableCheck = GuiUtils.createCheckBox("");
        this.conditionsCombo = GuiUtils.createComboBox();
        this.valueCombo = GuiUtils.createComboBox();

        this.enableCheck.setToolTipText("Habilitar");
        this.conditionsCombo.setToolTipText("Condición");
        this.valueCombo.setToolTipText("Valor");
        
        
            
        
        // The only condition is "Igual" with id 0, so getFilter always passes condition id 0.
        this.conditionsCombo.addItem(new NamedObject(0, "Igual"));
        this.conditionsCombo.setSelectedIndex(0);
        
        // The order matters: index 0 is Sí (id 1) and index 1 is No (id 0), which setValue and
        // getFilter both rely on.
        this.valueCombo.addItem(new NamedObject(1, "Sí"));
        this.valueCombo.addItem(new NamedObject(0, "No"));
        this.valueCombo.setSelectedIndex(0);
        
        // The value combo sits in the growing fifth column and fills it, while the check box and
        // condition combo keep their preferred width.
        FormLayout layout = new FormLayout("p, 2dlu, p, 2dlu, p:grow", "p");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();
        
        builder.add(this.enableCheck, cc.xy(1,1));
        builder.add(this.conditionsCombo, cc.xy(3,1));
        builder.add(this.valueCombo, cc.xy(5,1,"f, f"));
        
        this.component = builder.getPanel();
        
        
        // Only value changes notify the listener; toggling the enable box does not.
        this.valueCombo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                fireEvent();
            }
        });
        
        this.enableCheck.setSelected(false);
        
        this.enableCheck.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                onEnabledChanged();
            }
        });
        // The row starts unchecked, so this leaves both combos disabled.
        onEnabledChanged();
        
    }
    
    @Override
    public void setEnabled(boolean enabled)
    {
        // Setting the check box from code fires no ActionListener, so onEnabledChanged is called
        // here directly; nothing happens if the state already matches.
        if(this.enableCheck.isSelected()!= enabled)
        {
            this.enableCheck.setSelected(enabled);
            onEnabledChanged();
        }
    }
    
    private void onEnabledChanged()
    {
        this.conditionsCombo.setEnabled(this.enableCheck.isSelected());
        this.valueCombo.setEnabled(this.enableCheck.isSelected());
    }
    
    private void fireEvent()
    {
        if(this.listener != null)
            this.listener.filterPerformed();
    }
    

    @Override
    public String getProperty() {
        return this.property;
    }

    @Override
    public JComponent getComponent() {
        return this.component;
    }

    @Override
    public Filter getFilter() {
        // An unchecked row contributes no filter.
        if(!this.enableCheck.isSelected())
            return null;
        // The third argument is fixed to false, whereas ComboFilterProperty passes its invert box
        // there; choosing Sí (id 1) yields true and No (id 0) yields false.
        return new Filter(this.property, ((NamedObject)this.conditionsCombo.getSelectedItem()).getId(), false, (((NamedObject)this.valueCombo.getSelectedItem()).getId() == 1? true: false));
    }

    public void setValue(Boolean value)
    {
        // null unchecks the row and leaves the value combo as it was; true selects index 0 and
        // false selects index 1.
        this.enableCheck.setSelected(value != null);
        if(value != null)
            valueCombo.setSelectedIndex(value.booleanValue() ? 0 : 1);
        onEnabledChanged();
    }
    
}

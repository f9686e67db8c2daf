/*
 * Edits an equality condition on a named property, choosing the value from a fixed list passed to
 * the constructor, with an extra check box that negates the filter. getFilter returns null while
 * the row is unchecked; otherwise it builds a Filter from condition id 0, the invert flag and the
 * selected value, unwrapping NamedObject entries to their inner object. Action events from the
 * value combo notify the optional listener. setValue turns the combo's event switch off while it
 * changes the selection, and the enable check box turns the other three controls on and off
 * together.
 */
package com.belnovio.common.swing.filter;

import com.belnovio.common.querier.Filter;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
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

public class ComboFilterProperty implements  FilterProperty{
    
    String property;
    
    FilterListener listener;
    
    JPanel component;    
    JCheckBox enableCheck;
    
    JComboBox conditionsCombo;
    ActionEventDisableableComboBox valueCombo;
    
    JCheckBox invertedCheck;
    
    public ComboFilterProperty(String property,Object ... values)
    {
        this(property,null,values);
    }
    
    public ComboFilterProperty(String property , FilterListener listener,Object ... values)
    {
        if(property == null)
            throw new NullPointerException("property no debe ser nula");
        
        this.property = property;
        this.listener = listener;
        
        this.enableCheck = GuiUtils.createCheckBox("");
        this.conditionsCombo = GuiUtils.createComboBox();
        this.valueCombo = new ActionEventDisableableComboBox(true);
        this.invertedCheck = GuiUtils.createCheckBox("");
        
        this.enableCheck.setToolTipText("Habilitar");
        this.conditionsCombo.setToolTipText("Condición");
        this.valueCombo.setToolTipText("Valor");
        this.invertedCheck.setToolTipText("Negar Filtro");
        
            
        
        
        this.conditionsCombo.addItem(new NamedObject(0, "Igual"));
        this.conditionsCombo.setSelectedIndex(0);
        
        // The values are added as given, so the combo shows whatever their toString returns.
        for(int i=0;i<values.length;i++)
        {
            this.valueCombo.addItem(values[i]);
        }
        // With no values the selection is -1, and getFilter then passes a null value.
        this.valueCombo.setSelectedIndex(values.length>0?0:-1);
        
        
        // Same layout as the boolean row, plus a seventh column for the invert check box.
        FormLayout layout = new FormLayout("p, 2dlu, p, 2dlu, p:grow, 2dlu, p", "p");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();
        
        builder.add(this.enableCheck, cc.xy(1,1));
        builder.add(this.conditionsCombo, cc.xy(3,1));
        builder.add(this.valueCombo, cc.xy(5,1,"f, f"));
        builder.add(this.invertedCheck, cc.xy(7,1));
        
        this.component = builder.getPanel();
        
        
        // Only value changes notify the listener; the enable and invert boxes don't.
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
        onEnabledChanged();
        
    }
    
    @Override
    public void setEnabled(boolean enabled)
    {
        // Calling setSelected from code fires no ActionListener, hence the explicit
        // onEnabledChanged; nothing happens when the state already matches.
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
        this.invertedCheck.setEnabled(this.enableCheck.isSelected());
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
        if(!this.enableCheck.isSelected())
            return null;
        
        Object val = this.valueCombo.getSelectedItem();
        
        // A NamedObject is replaced by its wrapped object, e.g. an entry wrapping X sends X to the
        // filter rather than the entry itself.
        if(val instanceof NamedObject)
        {
            val = ((NamedObject)val).getObject();
            return new Filter(this.property, ((NamedObject)this.conditionsCombo.getSelectedItem()).getId(), this.invertedCheck.isSelected(), val);
        }
            
        // Any other item, or null, is passed through unchanged.
        return new Filter(this.property, ((NamedObject)this.conditionsCombo.getSelectedItem()).getId(), this.invertedCheck.isSelected(), this.valueCombo.getSelectedItem());
    }

    public void setValue(Object value)
    {
        // null unchecks the row; setSelectedItem(null) then clears the selection.
        this.enableCheck.setSelected(value != null);
        // The combo's event switch is off only around the selection change and turned back on
        // right after it.
        this.valueCombo.setEventEnabled(false);
        this.valueCombo.setSelectedItem(value);
        this.valueCombo.setEventEnabled(true);
        onEnabledChanged();
    }
}

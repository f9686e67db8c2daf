/*
 * Represents one row of a filter list: a delete button, a combo of DtoProperty choices and a panel
 * holding an editor that matches the chosen property's type. Choosing a property runs
 * onPropertyChanged, which picks IntegerFilterProperty for Integer, Long, Short, Float and Double,
 * BooleanFilterProperty for Boolean, RangeDateFilterProperty for Date and TextFilterProperty for
 * anything else, and places that editor in the panel. getFilter and setEnabled forward to the
 * current editor and do nothing useful before a property is chosen. The delete button passes this
 * row to the DeleteListener.
 */
package com.belnovio.common.swing.filter;

import com.belnovio.common.querier.Filter;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.ResourceUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class FilterItem {

    public interface DeleteListener
    {
        void delete(FilterItem filterItem);
    }
    
    JButton deleteButton;
    JComboBox propertyCombo;
    JPanel filterPanel;
    
    FilterProperty filterProperty;

    DeleteListener deleteListener;
    FilterListener filterListener;
    
    public FilterItem(DeleteListener deleteListener, FilterListener filterListener, DtoProperty... baseGroup) {
        this(null,deleteListener,filterListener,baseGroup);
    }
    
    public FilterItem(String selectedProperty,DeleteListener deleteListener, FilterListener filterListener,DtoProperty... baseGroup)
    {
        this.deleteListener = deleteListener;
        this.filterListener = filterListener;
        
        this.propertyCombo = GuiUtils.createComboBox();
        this.filterPanel = new JPanel();
        
        this.filterPanel.setOpaque(false);
        
        // The delete button runs EliminarAction, which hands this row to the DeleteListener.
        this.deleteButton = GuiUtils.createButton(new EliminarAction());
        
        DtoProperty selected = null;
        // Every property is listed, but only the first one whose name equals selectedProperty gets
        // preselected.
        for(DtoProperty dp: baseGroup)
        {
            this.propertyCombo.addItem(dp);
            if(selectedProperty != null && selected == null && selectedProperty.equals(dp.getProperty()))
            {
                selected = dp;
            }
        }   
        
        // If nothing matched, or selectedProperty is null, this sets the selection to null.
        this.propertyCombo.setSelectedItem(selected);
        // The listener is added after the initial selection, so that selection doesn't trigger it;
        // the editor for it is built by the explicit call below.
        this.propertyCombo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                onPropertyChanged();
            }
        });
        if(selected != null)
            onPropertyChanged();
    }
    
    private void onPropertyChanged()
    {
        // The editor type depends only on the property's declared class, compared for exact
        // equality.
        DtoProperty dp = (DtoProperty)this.propertyCombo.getSelectedItem();
        FilterProperty fp = null;
        if (Integer.class.equals(dp.getType())) {
            fp = new IntegerFilterProperty(dp.getProperty(), this.filterListener);
        } else if (Long.class.equals(dp.getType())) {
            fp = new IntegerFilterProperty(dp.getProperty(), this.filterListener);
        } else if (Short.class.equals(dp.getType())) {
            fp = new IntegerFilterProperty(dp.getProperty(), this.filterListener);
        } else if (Float.class.equals(dp.getType())) {
            fp = new IntegerFilterProperty(dp.getProperty(), this.filterListener);
        } else if (Double.class.equals(dp.getType())) {
            fp = new IntegerFilterProperty(dp.getProperty(), this.filterListener);
        } else if (Boolean.class.equals(dp.getType())) {
            fp = new BooleanFilterProperty(dp.getProperty(), this.filterListener);
        } else if (Date.class.equals(dp.getType())) {
            fp = new RangeDateFilterProperty(dp.getProperty(), this.filterListener, 0);
        } else {
            fp = new TextFilterProperty(dp.getProperty(), this.filterListener);
        }
        
        // The panel is rebuilt only when the editor class or the property changes. Otherwise the
        // existing editor and its entered values stay.
        if(this.filterProperty == null || !this.filterProperty.getClass().equals(fp.getClass())
                || !Objects.equals(this.filterProperty.getProperty(), dp.getProperty()))
        {
            // Replacing the editor drops the old one together with its entered values.
            this.filterProperty = fp;
            this.filterPanel.removeAll();
            this.filterPanel.setLayout(new BorderLayout());
            this.filterPanel.add(this.filterProperty.getComponent(),BorderLayout.CENTER);
            // The rebuilt panel is refreshed so that the new editor becomes visible.
            this.filterPanel.updateUI();
        }
    }
    
    public void setEnabled(boolean enabled)
    {
        // Has no effect until a property has been chosen and an editor exists.
        if(this.filterProperty != null)
            this.filterProperty.setEnabled(enabled);
    }

    public JButton getDeleteButton() {
        return deleteButton;
    }

    public JComboBox getPropertyCombo() {
        return propertyCombo;
    }

    public JPanel getFilterPanel() {
        return filterPanel;
    }


    public Filter getFilter() {
        // Returns null before a property is chosen, or when the editor itself is disabled.
        if(this.filterProperty != null)
            return this.filterProperty.getFilter();
        
        return null;
    }
    

    private void onDelete()
    {
        // The listener receives this row, so it can remove its components.
        this.deleteListener.delete(this);
    }
    
    private class EliminarAction extends DefaultAction
    {

        @Override
        protected void init() 
        {
            putValue(Action.NAME, "");
            putValue(Action.SHORT_DESCRIPTION, "Eliminar Filtro");
            putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/belnovio/common/resources/images/16/delete.png"));
        }

        @Override
        public void doAction(ActionEvent e) 
        {
            onDelete();
        }
    }
    
   

    
}

/*
 * Builds a one-row filter panel whose value is picked from a combo of NamedObject choices, next to
 * an enable checkbox, a single-entry condition combo and a negate checkbox. The enable checkbox
 * drives updateEnabled through ObjectFilterToggleListener. Each action on the value combo reaches
 * the FilterListener through ObjectFilterChangeListener and notifyListener. getFilter builds a
 * filter that carries no value and picks its type from whether the selected choice's id is 0.
 */
package com.belnovio.cofac.filter.swing;

import com.belnovio.common.querier.Filter;
import com.belnovio.common.swing.filter.FilterListener;
import com.belnovio.common.swing.filter.FilterProperty;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Implementacion de {@link FilterProperty} que utiliza un JCombobox para el
 * valor del filter.
 * 
 */
public class ObjectFilterProperty implements FilterProperty {

    String property;
    FilterListener listener;
    JPanel panel;
    JCheckBox enabledBox;
    JComboBox conditionBox;
    JComboBox valueBox;
    JCheckBox negateBox;

    /**
     * With no listener, value changes notify nobody.
     */
    public ObjectFilterProperty(String property, NamedObject... values) {
        this(property, null, values);
    }

    public ObjectFilterProperty(String property, FilterListener listener, NamedObject... values) {
        if (property == null) throw new NullPointerException("property no debe ser nula");
        this.property = property;
        this.listener = listener;
        enabledBox = GuiUtils.createCheckBox("");
        conditionBox = GuiUtils.createComboBox();
        valueBox = GuiUtils.createComboBox();
        negateBox = GuiUtils.createCheckBox("");

        enabledBox.setToolTipText("Habilitar");
        conditionBox.setToolTipText("Condición");
        valueBox.setToolTipText("Valor");
        negateBox.setToolTipText("Negar Filtro");

        conditionBox.addItem(new NamedObject(0, "Igual"));
        conditionBox.setSelectedIndex(0); // == EQUAL

        for (int i = 0; i < values.length; i++) {
            valueBox.addItem(values[i]);
        }
        // With no values the selection is cleared to -1, so the combo has no selected item.
        valueBox.setSelectedIndex(values.length > 0 ? 0 : -1);

        FormLayout layout = new FormLayout("p, 2dlu, p, 2dlu, p:grow, 2dlu, p", "p");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();
        builder.add(enabledBox, cc.xy(1, 1));
        builder.add(conditionBox, cc.xy(3, 1));
        builder.add(valueBox, cc.xy(5, 1, "f, f"));
        builder.add(negateBox, cc.xy(7, 1));

        panel = builder.getPanel();

        // The change listener is added after the combo is filled and selected, so setup does not
        // notify the FilterListener.
        valueBox.addActionListener(new ObjectFilterChangeListener(this));
        enabledBox.setSelected(false);

        enabledBox.addActionListener(new ObjectFilterToggleListener(this));
        // setSelected fires no action event, so the toggle listener does not run here; this call
        // syncs the controls with the unchecked box.
        updateEnabled();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acts only on a real change, and calls updateEnabled directly because setSelected does
        // not reach the toggle listener.
        if (enabledBox.isSelected() != enabled) {
            enabledBox.setSelected(enabled);
            updateEnabled();
        }
    }

    final void updateEnabled() {
        conditionBox.setEnabled(enabledBox.isSelected());
        valueBox.setEnabled(enabledBox.isSelected());
        negateBox.setEnabled(enabledBox.isSelected());
    }

    /**
     * Does nothing when no FilterListener was given.
     */
    final void notifyListener() {
        if (listener != null) listener.filterPerformed();
    }

    @Override
    public String getProperty() {
        return property;
    }

    @Override
    public JComponent getComponent() {
        return panel;
    }

    @Override
    public Filter getFilter() {
        // Null means this property adds no condition to the query.
        if (!enabledBox.isSelected()) return null;
        NamedObject namedObject = (NamedObject) valueBox.getSelectedItem();
        // the selected value's id 0 maps to filter type 10, any other id to 11
        int filterType = namedObject.getId() == 0 ? 10 : 11;

        // No comparison value is sent: the chosen item only selects the filter type, and negation
        // comes from negateBox.
        return new Filter(property, filterType, negateBox.isSelected(), null);
    }
}

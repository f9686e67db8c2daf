/*
 * Builds a one-row filter panel for a decimal property: an enable checkbox, a comparison combo, a
 * numeric value field and a negate checkbox. The enable checkbox drives updateEnabled through
 * DecimalFilterToggleListener, which greys out the other three controls while the filter is off.
 * Releasing Enter in the value field reaches the FilterListener through DecimalFilterEnterListener
 * and notifyListener. getFilter reads the controls only when asked and returns null while the
 * filter is switched off.
 */
package com.belnovio.cofac.filter.swing;

import com.belnovio.common.querier.Filter;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.filter.FilterListener;
import com.belnovio.common.swing.filter.FilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.math.BigDecimal;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Implementacion de {@link FilterProperty} que proporciona un campo para una
 * propiedad tipo decimal.
 *
 */
public class DecimalFilterProperty implements FilterProperty {

    String property;

    FilterListener listener;

    JPanel panel;

    JCheckBox enabledBox;

    JComboBox conditionBox;

    BigDecimalTextField valueField;

    JCheckBox negateBox;

    public DecimalFilterProperty(String property, FilterListener listener) {
        this(property, listener, null);

    }

    public DecimalFilterProperty(String property, FilterListener listener, BigDecimal defaultValue) {
        if (property == null) throw new NullPointerException("property no debe ser nula");
        this.property = property;
        this.listener = listener;
        enabledBox = new JCheckBox();
        conditionBox = new JComboBox();
        valueField = GuiUtils.createBigDecimal(9, 4, FormatUtils.MillionFormat);
        negateBox = new JCheckBox();

        enabledBox.setToolTipText("Habilitar");
        conditionBox.setToolTipText("Condicion");
        valueField.setToolTipText("Valor");
        negateBox.setToolTipText("Inventir");

        // The id of each choice becomes the filter type in getFilter, so these ids and their order
        // define the comparison that is sent.
        conditionBox.addItem(new NamedObject(0, "Igual"));
        conditionBox.addItem(new NamedObject(1, "Mayor que"));
        conditionBox.addItem(new NamedObject(2, "Mayor igual que"));
        conditionBox.addItem(new NamedObject(3, "Menor que"));
        conditionBox.addItem(new NamedObject(4, "Menor igual que"));
        conditionBox.setSelectedIndex(0); // == EQUAL

        negateBox.setToolTipText("Inventir");

        FormLayout layout = new FormLayout("p, 2dlu, p, 2dlu, 50dlu, 2dlu, p", "p");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();
        builder.add(enabledBox, cc.xy(1, 1));
        builder.add(conditionBox, cc.xy(3, 1));
        builder.add(valueField, cc.xy(5, 1, "f, f"));
        builder.add(negateBox, cc.xy(7, 1));

        panel = builder.getPanel();

        // The Enter key listener is attached only when a listener exists.
        if (listener != null)
            valueField.addKeyListener(new DecimalFilterEnterListener(this));
        enabledBox.setSelected(false);

        enabledBox.addActionListener(new DecimalFilterToggleListener(this));
        // A non-null default value pre-fills the field and switches the filter on; without one the
        // filter starts off.
        if (defaultValue != null) {
            valueField.setValue(defaultValue);
            enabledBox.setSelected(true);
        }

        // setSelected fires no action event, so the toggle listener never runs during
        // construction; this call syncs the three controls with the checkbox by hand.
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
        valueField.setEnabled(enabledBox.isSelected());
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

        Number bd = valueField.getValue();
        // A null value from the field throws instead of returning null, so an empty field is never
        // read as a disabled filter.
        if (bd == null) throw new RuntimeException("El número es inválido");
        // The value passes through a double before NumericUtils.newBg builds the BigDecimal sent
        // in the filter.
        BigDecimal bigDecimal = NumericUtils.newBg(bd.doubleValue());

        NamedObject namedObject = (NamedObject) conditionBox.getSelectedItem();
        // The filter type is the selected entry's id, 0 to 4 in the order the choices were added.
        int filterType = namedObject.getId();
        return new Filter(property, filterType, negateBox.isSelected(), bigDecimal);

    }

}

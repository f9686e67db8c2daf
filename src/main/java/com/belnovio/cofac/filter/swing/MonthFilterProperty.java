/*
 * Builds a one-row month filter for a date property: an enable checkbox, a year combo and a month
 * combo, both set to the current year and month at construction. The checkbox drives updateEnabled
 * through DateFilterToggleListener to grey out both combos while the filter is off. getFilter
 * turns the chosen month into a between filter running from the first instant of that month to the
 * end of its last day, and returns null while switched off. The FilterListener is stored but no
 * method here calls it.
 */
package com.belnovio.cofac.filter.swing;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.swing.filter.FilterListener;
import com.belnovio.common.swing.filter.FilterProperty;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.util.Calendar;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Implementacion de {@link FilterProperty} que proporciona un JComboBox para
 * seleccionar un mes.
 * 
 */
public class MonthFilterProperty implements FilterProperty {

    String property;

    FilterListener listener;

    JPanel panel;

    JCheckBox enabledBox;

    JComboBox yearBox;

    JComboBox monthBox;

    public MonthFilterProperty(String property, FilterListener listener) {
        if (property == null) throw new NullPointerException("property no debe ser nula");

        this.property = property;
        this.listener = listener;
        enabledBox = GuiUtils.createCheckBox("");
        yearBox = GuiUtils.createComboBox();
        monthBox = GuiUtils.createComboBox();

        // Years are added as Integer objects from 2005 to 2050 inclusive.
        for (int i = 2005; i <= 2050; i++) {
            yearBox.addItem(i);
        }
        CatalogConstants.fillMonthComboFixed(monthBox);
        GuiUtils.makeAutocompletionComboBox(yearBox);
        GuiUtils.makeAutocompletionComboBox(monthBox);

        Calendar calendar = DateUtils.getCalendar();
        calendar.setTime(new Date());
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so March gives 2, and that number is used directly as the
        // month combo index.
        int month = calendar.get(Calendar.MONTH);

        // The int autoboxes to Integer, which matches the Integer items added above.
        yearBox.setSelectedItem(year);
        monthBox.setSelectedIndex(month);

        enabledBox.setToolTipText("Habilitar");
        yearBox.setToolTipText("Año");
        monthBox.setToolTipText("Mes");

        FormLayout layout = new FormLayout("p, 2dlu, 50dlu, 2dlu, 70dlu", "p");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();
        builder.add(enabledBox, cc.xy(1, 1));
        builder.add(yearBox, cc.xy(3, 1, "f, f"));
        builder.add(monthBox, cc.xy(5, 1));

        panel = builder.getPanel();
        enabledBox.setSelected(false);

        // The toggle listener only reacts to user clicks, since setSelected fires no action event,
        // so updateEnabled is called once here to sync the combos.
        enabledBox.addActionListener(new DateFilterToggleListener(this));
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
        yearBox.setEnabled(enabledBox.isSelected());
        monthBox.setEnabled(enabledBox.isSelected());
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
        if (!enabledBox.isSelected()) return null;

        int year = (Integer) yearBox.getSelectedItem();
        // The month item's id goes straight into Calendar.MONTH, so it has to be zero-based, like
        // the index chosen in the constructor.
        int month = ((NamedObject) monthBox.getSelectedItem()).getId();

        // Each field below the month is reset, so the start is exactly midnight on day 1 of the
        // chosen month.
        Calendar calendar = DateUtils.getCalendar();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Date startDate = calendar.getTime();

        // Adding one month lands on day 1 of the next month, and taking off one millisecond gives
        // 23:59:59.999 on the last day, for example the 30th of a 30-day month; February's length,
        // leap year or not, comes out of the calendar arithmetic.
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);

        Date endDate = calendar.getTime();

        return FilterFactory.bw(property, DateUtils.trimDate(startDate),
                DateUtils.dateEndDay(endDate));
    }
}

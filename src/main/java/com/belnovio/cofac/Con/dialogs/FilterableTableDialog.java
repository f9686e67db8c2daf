/*
 * Selection dialog that shows beans in a PojoTable, filtered live by the text typed in a field
 * above the table. The items sit in a Glazed Lists EventList wrapped by a FilterList, whose
 * matcher compares the field's text against the column properties. The table model reads that
 * filtered list, so refilling items in showWithItems updates the table. createContent creates
 * filterField and table, so both stay null until it runs; showWithItems calls buildLayout first.
 * onConfirm throws when nothing is selected, in single or multi mode.
 */
package com.belnovio.cofac.Con.dialogs;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.impl.beans.BeanTextFilterator;
import ca.odell.glazedlists.swing.TextComponentMatcherEditor;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.partidas.table.DataSourceTableModel;
import com.belnovio.cofac.partidas.table.EventListPojoDataSource;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

public class FilterableTableDialog<T> extends FormDialog {

    /**
     * Bean type used by both the text filterator and the table model.
     */
    Class<T> itemClass;
    /**
     * Column definitions. Their properties are the fields searched by the filter, and their sizes
     * set the column widths.
     */
    PojoColumn[] columns;
    /**
     * Chooses between single and multiple-interval selection, and between the two checks in
     * onConfirm.
     */
    boolean multiSelect;
    JTextField filterField;
    PojoTable table;
    /**
     * Backing event list. It is assigned only in the constructor and refilled in place by
     * showWithItems.
     */
    EventList items;

    public FilterableTableDialog(Window owner, List<T> items, Class<T> itemClass, PojoColumn[] columns) {
        this(owner, items, itemClass, columns, false);
    }

    public FilterableTableDialog(Window owner, List<T> items, Class<T> itemClass, PojoColumn[] columns, boolean multiSelect) {
        super(owner);
        this.itemClass = itemClass;
        this.columns = columns;
        // A null list becomes an empty one, so the filter and table always have a source.
        this.items = GlazedLists.eventList(items != null ? items : Collections.EMPTY_LIST);
        this.multiSelect = multiSelect;
    }

    public PojoTable getTable() {
        return table;
    }

    /**
     * Putting null removes the aceptarAction entry from the root pane's action map, so any key
     * bound to that name there finds no action.
     */
    @Override
    protected JRootPane createRootPane() {
        JRootPane pane = super.createRootPane();
        // Deshabilitar la accion de aceptar del panel raiz
        pane.getActionMap().put("aceptarAction", null);
        return pane;
    }

    @Override
    protected JComponent createContent() {
        filterField = GuiUtils.createTextField();
        String[] propertyNames = new String[columns.length];
        final int[] preferredSizes = new int[columns.length];
        // Collects each column's property for the filter and parses its size. A null size leaves 0
        // in preferredSizes, and a non-numeric size throws NumberFormatException.
        for (int i = 0; i < columns.length; i++) {
            PojoColumn pojoColumn = columns[i];
            propertyNames[i] = pojoColumn.getProperty();
            if (pojoColumn.getSize() != null) {
                preferredSizes[i] = Integer.parseInt(pojoColumn.getSize());
            }
        }
        BeanTextFilterator filterator = new BeanTextFilterator(itemClass, propertyNames);
        // Configurando filtro de texto
        FilterList filterList = new FilterList(items);
        // TextComponentMatcherEditor re-filters as the field's text changes, matching it against
        // the listed bean properties.
        filterList.setMatcherEditor(new TextComponentMatcherEditor(filterField, filterator));
        final DataSourceTableModel model = new DataSourceTableModel(itemClass, new EventListPojoDataSource(filterList), columns);
        table = new PojoTable(model, false, true);
        JScrollPane tableScroll = new JScrollPane(table);
        table.setSortingType(PojoTable.SORTING_DISABLED);
        // The table was just placed in the scroll pane, so getParent is its viewport. Painting the
        // viewport white fills the area below the last row.
        table.getParent().setBackground(Color.white);
        table.setSize(50, 50);
        table.setSelectionMode(multiSelect ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
        // These defaults of 300 by 150 stay in effect when any column has no size.
        int w = 300;
        int h = 150;
        long zeroSizeColumns = IntStream.of(preferredSizes).filter(value -> value == 0).count();
        // Fixed widths apply only when every column has a size. For sizes 80, 120 and 100, the
        // width becomes 80+120+100+20 = 320 and the table row's minimum height becomes 300.
        if (zeroSizeColumns == 0) {
            // Si no hay columnas de tamaño=0 establecer tamaño de columnas
            SwingHelper.setPreferredColumnWidths(table, preferredSizes);
            w = IntStream.of(preferredSizes).reduce((left, right) -> left + right).getAsInt() + 20;
            h = 300;
        }
        // One column of at least w pixels that can grow. The rows are the filter field, a 5-pixel
        // gap, the table at least h high and growing, a 15-pixel gap, and the centred buttons.
        JPanel panel = new JPanel(new MigLayout("insets 10", "[" + w + ",grow]", "[]5[" + h + ",grow]15[]"));
        panel.add(filterField, "growx, wrap");
        panel.add(tableScroll, "grow, wrap");
        panel.add(createAcceptCancelPanel(), "al c");
        table.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new RefreshOnChangeListener(this));

        // Enter no avanza de fila; al soltarlo se acepta la seleccion
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
        // Enter is handled on key release by EnterKeyListener, which calls acceptSingleSelection.
        table.addKeyListener(new EnterKeyListener(this));
        filterField.addKeyListener(new DownArrowKeyListener(this));
        return panel;
    }

    /** En caso de tener seleccionado un solo elemento se activa el boton Aceptar.
     */
    final void acceptSingleSelection() {
        // With zero rows or several rows selected, nothing happens. defaultButton is whatever
        // getAcceptButton last returned and is null until that override has run.
        if (table.getSelectedRowCount() == 1) {
            defaultButton.doClick();
        }
    }

    public T getSelectedPojo() {
        // The cast is unchecked, so a wrong element type surfaces only where the result is used.
        return (T) table.getSelectedPojo();
    }

    public List<T> getSelectedPojos() {
        return table.getSelectedPojos();
    }

    public boolean showWithoutData() {
        // Passing null keeps the current items and only resets the filter and selection.
        return showWithItems(null);
    }

    /**
     * @param dataSource Source de los registros a mostrar; si es null se conservan los actuales.
     * @return true si se acepto el dialogo.
     */
    public boolean showWithItems(List dataSource) {
        buildLayout();
        if (dataSource != null) {
            // Clearing and then adding fires list events, so the FilterList and table refresh to
            // the new rows.
            items.clear();
            items.addAll(dataSource);
        }
        // An empty filter text lets every row through again.
        filterField.setText(null);
        filterField.requestFocus();
        // Clearing the selection keeps a row picked on an earlier showing from being returned.
        table.clearSelection();
        return showDialog();
    }

    /**
     * Captured by getAcceptButton so that acceptSingleSelection can click the button
     * programmatically.
     */
    private JButton defaultButton;

    @Override
    protected JButton getAcceptButton() {
        defaultButton = super.getAcceptButton();
        return defaultButton;
    }

    @Override
    protected void onConfirm() {
        // Single mode requires a selected pojo, and multi mode requires a non-empty list.
        // Otherwise the method returns normally.
        if (!multiSelect) {
            if (getSelectedPojo() == null) {
                throw new RuntimeException("Seleccione una fila de la tabla");
            }
        } else {
            if (getSelectedPojos().size() == 0) {
                throw new RuntimeException("Seleccione una o varias filas de la tabla");
            }
        }
    }

}

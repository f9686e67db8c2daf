/*
 * A generic chooser in which typing in a text field filters a list of entities into a popup table,
 * and the user picks one by keyboard or double-click. Choice happens in two stages. The pending
 * entity is set through update while the popup is open and is shown in selectionLabel. The
 * selected entity is committed by Enter or a double-click through commitPending and announced as
 * an elemento property change. With allowFreeText, Enter may close the popup even when nothing
 * matches, leaving the typed text readable through getText. setNullText adds or removes this panel
 * as the field's focus listener, which shows a placeholder while the field is empty and unfocused.
 */
package com.belnovio.cofac.accountpicker;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.impl.beans.BeanTextFilterator;
import ca.odell.glazedlists.swing.TextComponentMatcherEditor;

import com.belnovio.cofac.partidas.table.EventListPojoDataSource;
import com.belnovio.cofac.partidas.table.DataSourceTableModel;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class EntityChooserPanel<T> extends JPanel implements TableHeaderLabel, FocusListener, PropertyChangeListener {
    JTextField searchField;
    JPopupMenu popup;
    PojoTable table;
    EventList<T> items;
    JLabel selectionLabel;
    /**
     * Kept so setEnabled can disable the lookup button through its action.
     */
    EntityChooserPanelHandler lookupButtonAction;
    /**
     * Placeholder text shown while nothing is selected and the field is unfocused.
     */
    String nullText;
    /**
     * Row shown in selectionLabel while browsing; setSelected resets it to null once a choice is
     * committed.
     */
    T pending;
    T selected;
    TextFormatter<T> textProvider;
    /**
     * When true, Enter with no match still closes the popup as long as some text was typed.
     */
    boolean allowFreeText;

    public EntityChooserPanel(Class<T> entityClass, List<T> entities, PojoColumn[] columns, TextFormatter<T> textFormatter) {
        this(entityClass, entities, columns, textFormatter, false);
    }

    public EntityChooserPanel(Class<T> entityClass, List<T> entities, PojoColumn[] columns, TextFormatter<T> textFormatter, boolean allowFreeText) {
        items = GlazedLists.eventList(entities);
        searchField = GuiUtils.createTextField();
        selectionLabel = GuiUtils.createSimpleLabel("Sin selección");
        textProvider = textFormatter;
        this.allowFreeText = allowFreeText;
        // Sums the widths of all columns, enabled or not, into the popup width; for example, sizes
        // 80 and 200 give 280. Each size must parse as an int, and an enabled column of width 0 is
        // rejected.
        int totalWidth = 0;
        String[] properties = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            PojoColumn column = columns[i];
            properties[i] = column.getProperty();
            int width = Integer.parseInt(column.getSize());
            if (column.isEnabled() && width == 0) {
                throw new RuntimeException("The column width is invalid");
            }
            totalWidth += width;
        }
        BeanTextFilterator textFilterator = new BeanTextFilterator(entityClass, properties);
        FilterList filteredList = new FilterList(items);
        filteredList.setMatcherEditor(new TextComponentMatcherEditor(searchField, textFilterator));
        table = new PojoTable(new DataSourceTableModel(entityClass, new EventListPojoDataSource(filteredList), columns), false, false);
        table.setSelectionMode(0);
        table.setSortingType(PojoTable.SORTING_DISABLED);
        table.getPreferredScrollableViewportSize().setSize(totalWidth, 200);
        // columnIndex advances only for enabled columns, so the widths go in order to the enabled
        // ones.
        int columnIndex = 0;
        for (int i = 0; i < columns.length; i++) {
            PojoColumn column = columns[i];
            if (column.isEnabled()) {
                table.getColumnModel().getColumn(columnIndex++).setPreferredWidth(Integer.parseInt(column.getSize()));
            }
        }
        table.addHeaderLabel(this);
        popup = new JPopupMenu();
        JScrollPane scrollPane = new JScrollPane(table);
        // Once the JScrollPane exists, the table's parent is its viewport, so the area below the
        // rows is painted white.
        table.getParent().setBackground(Color.white);
        popup.add(scrollPane);
        popup.setFocusable(false);
        popup.setPopupSize(table.getPreferredScrollableViewportSize().getSize());
        popup.setBorder(BorderFactory.createEmptyBorder());
        searchField.addKeyListener(new EntityKeyListener(this));
        table.getSelectionModel().addListSelectionListener(new EntitySelectionListener(this));
        table.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, this);
        JButton searchButton = GuiUtils.createButton(lookupButtonAction = new EntityChooserPanelHandler(this));
        searchButton.setFocusable(false);
        setLayout(new MigLayout("insets 0", "[fill,grow]1[]"));
        add(searchField);
        add(searchButton);
    }

    public PojoTable getTable() {
        return table;
    }

    public EventList<T> getItems() {
        return items;
    }

    /**
     * Enter while the popup is open commits, and the event is consumed if the popup stays open.
     * Enter while the popup is closed drops the selection when the field is blank or no longer
     * shows the selected entity's text. For example, a selection shown as ACME with the field
     * edited to ACM fires elemento with the new value null.
     */
    private void handleKey(KeyEvent keyEvent) {
        // Enter
        if (10 == keyEvent.getKeyCode()) {
            if (popup.isVisible()) {
                if (!commitPending()) {
                    keyEvent.consume();
                }
            } else {
                String value = StringUtils.trimToNull(searchField.getText());
                if (value == null || selected == null || !value.equals(textProvider.text(selected))) {
                    setPending(null);
                    T oldSelection = selected;
                    selected = null;
                    firePropertyChange("elemento", oldSelection, selected);
                }
            }
            return;
        }
        // Backspace
        if (8 == keyEvent.getKeyCode()) {
            if (selected != null) {
                setPending(null);
                T oldSelection = selected;
                selected = null;
                firePropertyChange("elemento", oldSelection, selected);
            }
            return;
        }
        // Down arrow
        if (40 == keyEvent.getKeyCode()) {
            if (!popup.isVisible()) {
                popup.show(keyEvent.getComponent(), 0, getHeight());
            } else if (popup.isVisible() && table.getRowCount() > 0) {
                int selectedRow = table.getSelectedRow() + 1;
                if (selectedRow < table.getRowCount()) {
                    table.setRowSelectionInterval(selectedRow, selectedRow);
                    table.scrollRectToVisible(table.getCellRect(selectedRow, 0, false));
                }
            }
            return;
        }
        // Up arrow
        if (38 == keyEvent.getKeyCode()) {
            if (popup.isVisible() && table.getRowCount() > 0) {
                int selectedRow = table.getSelectedRow();
                if (selectedRow == -1) {
                    table.setRowSelectionInterval(table.getRowCount() - 1, table.getRowCount() - 1);
                    table.scrollRectToVisible(table.getCellRect(table.getRowCount() - 1, 0, false));
                } else if (selectedRow > 0) {
                    table.setRowSelectionInterval(selectedRow - 1, selectedRow - 1);
                    table.scrollRectToVisible(table.getCellRect(selectedRow - 1, 0, false));
                }
            }
            return;
        }
        // Escape
        if (27 == keyEvent.getKeyCode() && popup.isVisible()) {
            popup.setVisible(false);
            keyEvent.consume();
        }
        if (!Character.isLetterOrDigit(keyEvent.getKeyChar())) {
            return;
        }
        if (!popup.isVisible()) {
            popup.show(keyEvent.getComponent(), 0, getHeight());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        searchField.setEditable(enabled);
        searchField.setFocusable(enabled);
        lookupButtonAction.setEnabled(enabled);
    }

    @Override
    public void update(Object adaptee) {
        if (popup.isVisible()) {
            setPending((T) adaptee);
        }
    }

    public JComponent getComponent() {
        return selectionLabel;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        commitPending();
    }

    @Override
    public void focusGained(FocusEvent e) {
        if (selected == null && nullText.equals(searchField.getText().trim())) {
            searchField.setText(null);
        }
    }

    @Override
    public void focusLost(FocusEvent e) {
        String text = searchField.getText().trim();
        if (selected != null) {
            if (text.length() > 0) {
                searchField.setText(textProvider.text(selected));
            } else {
                setSelected(null, true);
            }
        } else if (text.length() == 0) {
            searchField.setText(nullText);
        }
    }

    public JTextField getSearchField() {
        return searchField;
    }

    /**
     * Cases are tried in order: a pending row wins, then a filter left with exactly one row, so
     * typing down to one match and pressing Enter selects it. Otherwise it beeps, unless free text
     * is allowed and some is typed. Returns true when the popup ends up closed.
     */
    private boolean commitPending() {
        if (pending != null) {
            popup.setVisible(false);
            setSelected(pending, true);
        } else if (table.getRowCount() == 1) {
            popup.setVisible(false);
            setPending((T) table.getPojoModel().getPojo(0));
            setSelected(pending, true);
        } else if (!allowFreeText || getText().trim().length() <= 0) {
            Toolkit.getDefaultToolkit().beep();
        } else {
            popup.setVisible(false);
        }
        return !popup.isVisible();
    }

    private void setPending(T pojo) {
        pending = pojo;
        if (pending != null) {
            selectionLabel.setText(textProvider.text(pending));
        } else {
            selectionLabel.setText("Sin selección");
        }
    }

    private void setSelected(T pojo, boolean notify) {
        T oldSelection = selected;
        selected = pojo;
        // A null selection empties the field while it has focus and shows the placeholder
        // otherwise; caret 0 keeps the start of long text in view.
        searchField.setText(selected != null ? textProvider.text(selected) : (searchField.hasFocus() ? null : nullText));
        searchField.setCaretPosition(0);
        pending = null;
        // Fires only on a real change: from null to a value, from a value to null, or between two
        // values that are not equal.
        if (notify) {
            if (oldSelection == null && selected != null) {
                firePropertyChange("elemento", oldSelection, selected);
            } else if (oldSelection != null && selected == null) {
                firePropertyChange("elemento", oldSelection, selected);
            } else if (oldSelection != null && selected != null && !oldSelection.equals(selected)) {
                firePropertyChange("elemento", oldSelection, selected);
            }
        }
    }

    public void select(T pojo) {
        // Sets the selection without firing elemento, for filling the panel from code.
        setPending(pojo);
        setSelected(pojo, false);
    }

    public void select(T pojo, boolean notify) {
        setPending(pojo);
        setSelected(pojo, notify);
    }

    public T getSelected() {
        return selected;
    }

    public String getText() {
        return searchField.getText().trim();
    }

    public void setText(String text) {
        searchField.setText(text);
    }

    final void showPopup() {
        // Anchors the popup below the whole panel and returns focus to searchField so typing keeps
        // filtering.
        if (!popup.isVisible()) {
            popup.show(this, 0, getHeight());
            searchField.requestFocus();
        }
    }

    /**
     * Scans the listener array before adding, so the panel is registered at most once; null
     * removes it and turns placeholder handling off. In both cases nullText is written to the
     * field at once, replacing what it showed.
     */
    public void setNullText(String nullText) {
        this.nullText = nullText;
        if (nullText == null) {
            boolean hasFocusListener = false;
            FocusListener[] focusListeners = searchField.getFocusListeners();
            for (FocusListener focusListener : focusListeners) {
                if (focusListener == this) {
                    hasFocusListener = true;
                    break;
                }
            }
            if (hasFocusListener) {
                searchField.removeFocusListener(this);
            }
        } else {
            boolean hasFocusListener = false;
            FocusListener[] focusListeners = searchField.getFocusListeners();
            for (FocusListener focusListener : focusListeners) {
                if (focusListener == this) {
                    hasFocusListener = true;
                    break;
                }
            }
            if (!hasFocusListener) {
                searchField.addFocusListener(this);
            }
        }
        searchField.setText(nullText);
    }
}

/*
 * A combo-like picker made of a text field and a button, with a popup holding a single-selection
 * PojoTable over the given list. Keys typed in the field open the popup and move the table's row
 * selection. Enter, a double-click, or a table holding exactly one row commits an item as the
 * value and fires an "elemento" property change. Two states are kept apart: selected is the
 * highlighted item shown in the header label, and value is the committed item shown in the text
 * field. An optional empty text is shown while nothing is committed and the field lacks focus.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.LocalListPojoDataSource;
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
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class PojoComboPanel<T> extends JPanel implements TableHeaderLabel, FocusListener, PropertyChangeListener {

    /**
     * Backing list handed to the table's data source and returned by getItems.
     */
    List<T> items;
    JTextField textField;
    JPopupMenu popup;
    PojoTable table;
    /**
     * Shows the highlighted item's text or "Sin selección"; the table shows it as its header label
     * through getComponent.
     */
    JLabel selectionLabel;
    FindAccountAction2 selectButton;
    /**
     * Shown in the text field while nothing is committed and the field lacks focus; it is null
     * until setEmptyText is called.
     */
    String emptyText;
    /**
     * The current selection
     */
    T selected;
    /**
     * The committed value
     */
    T value;
    /**
     * Turns an item into the text shown in the label and the field, and into the text that Enter
     * compares against.
     */
    TextProvider<T> converter;
    /**
     * Whether to allow the user to input free text as well.
     */
    boolean allowFreeText;

    public PojoComboPanel(
            Class<T> tableType, List<T> values,
            PojoColumn[] columns, TextProvider<T> converter) {
        this(tableType, values, columns, converter, false);
    }

    public PojoComboPanel(
            Class<T> tableType, List<T> values,
            PojoColumn[] columns, TextProvider<T> converter, boolean allowFreeText) {
        this.items = values;

        textField = GuiUtils.createTextField();

        selectionLabel = GuiUtils.createSimpleLabel("Sin selección");

        this.converter = converter;
        this.allowFreeText = allowFreeText;

        int totalWidth = 0;
        String[] propertyNames = new String[columns.length];
        PojoColumn column;
        int sizeInt;
        for (int i = 0; i < columns.length; i++) {
            column = columns[i];
            propertyNames[i] = column.getProperty();
            // Sizes are strings parsed as ints, so a non-numeric size throws
            // NumberFormatException. An enabled column of width 0 is rejected, while disabled
            // columns still add their size to totalWidth; for example, sizes 100, 50 and a
            // disabled 30 give 180.
            sizeInt = Integer.parseInt(column.getSize());
            if (column.isEnabled() && sizeInt == 0) {
                throw new RuntimeException("The column width is invalid");
            }
            totalWidth += sizeInt;
        }
        table = new PojoTable(tableType, columns, false, false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        table.setSortingType(PojoTable.SORTING_DISABLED);

        // Changes the Dimension the table returns in place, making the viewport totalWidth wide
        // and 200 high; the popup below reuses that size.
        table.getPreferredScrollableViewportSize().setSize(totalWidth, 200);

        // Widths are applied by position among enabled columns only, so enabledIndex advances just
        // for enabled ones.
        int enabledIndex = 0;
        for (int i = 0; i < columns.length; i++) {
            column = columns[i];
            if (!column.isEnabled()) {
                continue;
            }

            table.getColumnModel().getColumn(enabledIndex++).setPreferredWidth(Integer.parseInt(column.getSize()));
        }
        table.addHeaderLabel(this);

        table.getPojoModel().setDataSource(new LocalListPojoDataSource(items));

        popup = new JPopupMenu();
        JScrollPane sp = new JScrollPane(table);
        // After wrapping, the table's parent is the scroll pane's viewport, which is painted
        // white.
        table.getParent().setBackground(Color.white);
        popup.add(sp);
        // A non-focusable popup leaves keyboard focus in the text field, so arrow keys keep
        // reaching handleKey.
        popup.setFocusable(false);
        popup.setPopupSize(table.getPreferredScrollableViewportSize().getSize());

        popup.setBorder(BorderFactory.createEmptyBorder());

        textField.addKeyListener(new ForwardingKeyAdapter(this));
        table.getSelectionModel().addListSelectionListener(new PojoTableSelectionForwarder(this));
        // A double-click in the table arrives at propertyChange and commits.
        table.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, this);

        JButton button;
        // The button's action is kept so that setEnabled can switch it along with the field.
        button = GuiUtils.createButton(selectButton = new FindAccountAction2(this));
        button.setFocusable(false);

        // The text field fills and grows, then comes a 1-pixel gap, then the button.
        setLayout(new MigLayout("insets 0", "[fill,grow]1[]"));
        add(textField);
        add(button);
    }

    public PojoTable getTable() {
        return table;
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * Drives the popup from the keyboard. Each handled key returns at once, so only the remaining
     * keys reach the final check that opens the popup on a letter or digit.
     */
    private void handleKey(KeyEvent e) {
        if (KeyEvent.VK_ENTER == e.getKeyCode()) {
            if (popup.isVisible() == true) {
                // A commit that leaves the popup open consumes Enter, so the event goes no
                // further.
                if (!commitSelection()) {
                    e.consume();
                }
            } else {
                // With the popup closed, Enter drops the committed value when the text no longer
                // matches it. For example, a value whose text is "Caja", edited to "Caj", is
                // cleared and "elemento" fires with the old value and null.
                String text = StringUtils.trimToNull(textField.getText());
                if (text == null || value == null || !text.equals(converter.text(value))) {
                    setSelected(null);
                    T oldValue = value;
                    value = null;
                    firePropertyChange("elemento", oldValue, value);
                }
            }
            return;
        }
        if (KeyEvent.VK_BACK_SPACE == e.getKeyCode()) {
            // Backspace only clears the committed value; the event is not consumed, so the field
            // also deletes a character.
            if (value != null) {
                setSelected(null);

                T oldValue = value;
                value = null;
                firePropertyChange("elemento", oldValue, value);
            }
            return;
        }
        if (KeyEvent.VK_DOWN == e.getKeyCode()) {
            if (popup.isVisible() == false) {
                // The first Down opens the popup under the text field. Later presses step down one
                // row, starting at row 0 when nothing is selected (-1 + 1) and stopping at the
                // last row.
                popup.show(e.getComponent(), 0, getHeight());
            } else {
                if (popup.isVisible() && table.getRowCount() > 0) {
                    int selectedRow = table.getSelectedRow() + 1;
                    if (selectedRow < table.getRowCount()) {
                        table.setRowSelectionInterval(selectedRow, selectedRow);
                        table.scrollRectToVisible(table.getCellRect(selectedRow, 0, false));
                    }
                }
            }
            return;
        }
        if (KeyEvent.VK_UP == e.getKeyCode()) {
            if (popup.isVisible() && table.getRowCount() > 0) {
                int selectedRow = table.getSelectedRow();
                // Up with no selection jumps to the last row; at row 0 the selection stays put.
                if (selectedRow == -1) {
                    table.setRowSelectionInterval(table.getRowCount() - 1,
                            table.getRowCount() - 1);
                    table.scrollRectToVisible(table.getCellRect(table.getRowCount() - 1, 0, false));
                } else if (selectedRow > 0) {
                    table.setRowSelectionInterval(selectedRow - 1, selectedRow - 1);
                    table.scrollRectToVisible(table.getCellRect(selectedRow - 1, 0, false));
                }
            }
            return;
        }
        if (KeyEvent.VK_ESCAPE == e.getKeyCode()) {
            // Escape is consumed only when it closes the popup; its key char is not a letter or
            // digit, so the check below returns.
            if (popup.isVisible() == true) {
                popup.setVisible(false);
                e.consume();
            }
        }
        // Letter or number
        if (!Character.isLetterOrDigit(e.getKeyChar())) {
            return;
        }
        // Typing a letter or digit opens the popup but leaves the table selection unchanged.
        if (popup.isVisible() == false) {
            popup.show(e.getComponent(), 0, getHeight());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling also makes the field read-only and unfocusable, and disables the button's
        // action.
        super.setEnabled(enabled);
        textField.setEditable(enabled);
        textField.setFocusable(enabled);
        selectButton.setEnabled(enabled);
    }

    @Override
    public void update(Object value) {
        // Calls made while the popup is closed change nothing.
        if (popup.isVisible()) {
            setSelected((T) value);
        }
    }

    public JComponent getComponent() {
        return selectionLabel;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Any DOUBLE_CLICK change from the table commits, with the same outcomes as Enter on an
        // open popup.
        commitSelection();
    }

    @Override
    public void focusGained(FocusEvent e) {
        // This listener is registered only while an empty text is set, so emptyText is non-null
        // here; the placeholder is cleared only when no value is committed.
        if (value == null && emptyText.equals(textField.getText().trim())) {
            textField.setText(null);
        }
    }

    @Override
    public void focusLost(FocusEvent e) {
        String s = textField.getText().trim();
        // With a committed value, leftover edits are replaced by the value's text, and an emptied
        // field clears the value and fires. With no value, an empty field shows the empty text
        // again.
        if (value != null) {
            if (s.length() > 0) {
                textField.setText(converter.text(value));
            } else {
                setValue(null, true);
            }
        } else {
            if (s.length() == 0) {
                textField.setText(emptyText);
            }
        }
    }

    public JTextField getTextField() {
        return textField;
    }

    /**
     * Uses the current selection as the value
     *
     * @return true when the popup is no longer visible
     */
    private boolean commitSelection() {
        // There are three outcomes. The highlighted item is committed; with nothing highlighted
        // but exactly one row, that row is committed; otherwise non-blank free text, when allowed,
        // just closes the popup, and anything else beeps and leaves the popup open.
        if (selected != null) {
            popup.setVisible(false);
            setValue(selected, true);
        } else if (table.getRowCount() == 1) {
            popup.setVisible(false);
            // selected must be set before setValue, which reads it and then resets it to null.
            setSelected((T) table.getPojoModel().getPojo(0));
            setValue(selected, true);
        } else {
            if (allowFreeText && getText().trim().length() > 0) {
                popup.setVisible(false);
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        }
        return !popup.isVisible();
    }

    /**
     * Only the highlight and the label change; the committed value and the text field stay as they
     * are.
     */
    private void setSelected(T newSelected) {
        selected = newSelected;
        if (selected != null) {
            selectionLabel.setText(converter.text(selected));
        } else {
            selectionLabel.setText("Sin selección");
        }
    }

    /**
     * Sets the selection as the current value
     */
    private void setValue(T newValue, boolean fire) {
        T oldValue = value;
        value = newValue;
        // A null value leaves the field blank while it has focus and shows emptyText otherwise.
        // Caret 0 keeps the start of a long text in view.
        textField.setText(value != null ? converter.text(value) : (textField.hasFocus() ? null : emptyText));
        textField.setCaretPosition(0);
        // The highlight ends, but the label keeps its last text.
        selected = null;
        if (fire) {
            // Fires only on a real change: null to an item, an item to null, or a switch to an
            // unequal item. Recommitting an equal item fires nothing.
            if (oldValue == null && value != null) {
                firePropertyChange("elemento", oldValue, value);
            } else if (oldValue != null && value == null) {
                firePropertyChange("elemento", oldValue, value);
            } else if (oldValue != null && value != null) {
                if (oldValue.equals(value) == false) {
                    firePropertyChange("elemento", oldValue, value);
                }
            }
        }
    }

    /**
     * Programatically select a value (won't be commited)
     */
    public void select(T account) {
        // This also sets value, just without firing "elemento"; selected ends up null again while
        // the label keeps the item's text.
        setSelected(account);
        setValue(account, false);
    }

    /**
     * Programatically select and commit a value, optionally firing the change.
     */
    public void selectFiring(T account, boolean fire) {
        // With fire true, an event still goes out only if the value actually changed.
        setSelected(account);
        setValue(account, fire);
    }

    public T getValue() {
        return value;
    }

    public String getText() {
        return textField.getText();
    }

    public void setText(String text) {
        textField.setText(text);
    }

    final void showPopup() {
        // Focus moves to the text field so the keys that follow reach handleKey; an already open
        // popup is left as it is.
        if (!popup.isVisible()) {
            popup.show(this, 0, getHeight());
            textField.requestFocus();
        }
    }

    public void setEmptyText(String text) {
        emptyText = text;
        // The scans keep this panel registered at most once as a focus listener; null detaches it
        // so the focus handlers stop touching the text.
        if (text == null) {
            boolean found = false;
            for (FocusListener fl : textField.getFocusListeners()) {
                if (fl == this) {
                    found = true;
                    break;
                }
            }
            if (found) {
                textField.removeFocusListener(this);
            }
        } else {
            boolean found = false;
            for (FocusListener fl : textField.getFocusListeners()) {
                if (fl == this) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                textField.addFocusListener(this);
            }
        }
        // The text is written even when a value is committed, replacing that value's text in the
        // field.
        textField.setText(text);
    }

    // Lets the key adapter reach the private key handler
    static void onKeyPressed(PojoComboPanel panel, KeyEvent e) {
        panel.handleKey(e);
    }
}

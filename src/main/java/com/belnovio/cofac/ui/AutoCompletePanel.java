/*
 * Text field with a find button that filters a list of beans as the user types and shows the
 * matches in a popup table, from which one match is committed as the panel's value. A matcher ties
 * the field's text to the listed bean properties, so the table always shows the filtered view of
 * items. Keys move through the popup rows, and Enter or a double click commits through
 * selectOrBeep. The highlighted row is kept in selectedElement and the committed one in value, and
 * changes of value are announced as the "elemento" property change. An optional empty text fills
 * the field while nothing is chosen and the field lacks focus.
 */
package com.belnovio.cofac.ui;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.impl.beans.BeanTextFilterator;
import ca.odell.glazedlists.swing.TextComponentMatcherEditor;

import com.belnovio.cofac.partidas.table.DataSourceTableModel;
import com.belnovio.cofac.partidas.table.EventListPojoDataSource;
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
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class AutoCompletePanel<T> extends JPanel
    implements TableHeaderLabel, FocusListener, PropertyChangeListener {

  /**
   * Its text drives the filter through the TextComponentMatcherEditor, and it shows the committed
   * value's text or the empty text.
   */
  JTextField searchField;

  JPopupMenu popup;

  PojoTable table;

  /**
   * Event list built from the constructor's list; the filtered view and so the popup table read
   * from it, and getItems exposes it.
   */
  EventList<T> items;

  JLabel      emptyLabel;

  FindRecordAction clearAction;

  /**
   * Placeholder text; focusGained and focusLost dereference it, and setEmptyText registers them
   * only while it is non-null.
   */
  String      emptyText;

  /**
   * Row highlighted in the popup but not yet committed; setValue resets it to null after every
   * commit.
   */
  T           selectedElement;

  /**
   * Committed element, or null when nothing is chosen; only this field is reported through
   * "elemento".
   */
  T           value;

  TextProvider<T> textProvider;

  /**
   * When true, Enter on non-blank text that matches no single row closes the popup instead of
   * beeping.
   */
  boolean     allowEmpty;

  public AutoCompletePanel(Class<T> beanType, List<T> items, PojoColumn[] columns,
    TextProvider<T> textProvider) {
    this(beanType, items, columns, textProvider, false);
  }

  public AutoCompletePanel(Class<T> beanType, List<T> items, PojoColumn[] columns,
    TextProvider<T> textProvider, boolean allowEmpty) {
    this.items = GlazedLists.eventList(items);
    this.searchField = GuiUtils.createTextField();
    this.emptyLabel = GuiUtils.createSimpleLabel("Sin selección");
    this.textProvider = textProvider;
    this.allowEmpty = allowEmpty;

    // Sums the parsed size of every column, enabled or not, into w for the popup width; an enabled
    // column of size 0 is rejected, and a non-numeric size makes parseInt throw. Example: sizes
    // "80" and "200" give w = 280 and a 280 by 200 popup.
    int w = 0;
    String[] props = new String[columns.length];
    for (int i = 0; i < columns.length; i++) {
      PojoColumn column = columns[i];
      props[i] = column.getProperty();
      int columnWidth = Integer.parseInt(column.getSize());
      if (column.isEnabled()) {
        if (columnWidth == 0) {
          throw new RuntimeException("The column width is invalid");
        }
      }
      w += columnWidth;
    }

    // Rows are kept when the search text matches the text of any of the listed properties of a
    // bean.
    BeanTextFilterator filterator = new BeanTextFilterator(beanType, props);
    FilterList<T> filteredItems = new FilterList<T>(this.items);
    TextComponentMatcherEditor matcherEditor =
      new TextComponentMatcherEditor(this.searchField, filterator);
    filteredItems.setMatcherEditor(matcherEditor);

    DataSourceTableModel model = new DataSourceTableModel(beanType,
      new EventListPojoDataSource<T>(filteredItems), columns);
    table = new PojoTable(model, false, false);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.setSortingType(PojoTable.SORTING_DISABLED);
    table.getPreferredScrollableViewportSize().setSize(w, 200);

    // jc advances only for enabled columns, so the widths go to consecutive table columns; with A
    // enabled, B disabled and C enabled, A's size goes to column 0 and C's to column 1.
    int jc = 0;
    for (int i = 0; i < columns.length; i++) {
      PojoColumn column = columns[i];
      if (column.isEnabled()) {
        table.getColumnModel().getColumn(jc++).setPreferredWidth(Integer.parseInt(column.getSize()));
      }
    }
    table.addHeaderLabel(this);

    this.popup = new JPopupMenu();
    JScrollPane comp = new JScrollPane(table);
    table.getParent().setBackground(Color.white);
    popup.add(comp);
    // A non-focusable popup leaves keyboard focus in the search field, so typing keeps filtering
    // while the table is shown.
    popup.setFocusable(false);
    popup.setPopupSize(table.getPreferredScrollableViewportSize().getSize());
    popup.setBorder(BorderFactory.createEmptyBorder());
    searchField.addKeyListener(new KeyPressAdapter(this));
    table.getSelectionModel().addListSelectionListener(new PojoSelectionListener(this));
    // A double click on a row reaches propertyChange and commits it like Enter.
    table.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, this);
    // The action is kept so setEnabled can toggle it; the button takes no focus so the field keeps
    // it.
    JButton browseButton = GuiUtils.createButton(clearAction = new FindRecordAction(this));
    browseButton.setFocusable(false);
    setLayout(new MigLayout("insets 0", "[fill,grow]1[]"));
    add(searchField);
    add(browseButton);
  }

  public PojoTable getTable() {
    return table;
  }

  public EventList<T> getItems() {
    return items;
  }

  /**
   * Enter with the popup open commits; if nothing could be committed the popup stays open and the
   * event is consumed. With the popup closed, the value is cleared when the trimmed text is blank
   * or differs from the value's text: for value text "Caja", typing "Caja " keeps it but "Caj"
   * clears it.
   */
  private void onKeyPressed(KeyEvent e) {
    if (KeyEvent.VK_ENTER == e.getKeyCode()) {
      if (popup.isVisible()) {
        if (!selectOrBeep()) {
          e.consume();
        }
      } else {
        String s = StringUtils.trimToNull(searchField.getText());
        if (s == null || this.value == null || !(s.equals(textProvider.text(value)))) {
          setSelectedElement(null);
          Object oldValue = this.value;
          this.value = null;
          firePropertyChange("elemento", oldValue, this.value);
        }
      }
      return;
    }

    // Backspace clears a committed value at once, before any character is removed, and fires only
    // if a value was set.
    if (KeyEvent.VK_BACK_SPACE == e.getKeyCode()) {
      if (this.value != null) {
        setSelectedElement(null);
        Object oldValue = this.value;
        this.value = null;
        firePropertyChange("elemento", oldValue, this.value);
      }
      return;
    }

    // Down opens the popup just below the panel; when it is already open it moves the highlight
    // one row down and stops at the last row, so from no selection (-1) it goes to row 0.
    if (KeyEvent.VK_DOWN == e.getKeyCode()) {
      if (!popup.isVisible()) {
        popup.show(e.getComponent(), 0, getHeight());
      } else if (popup.isVisible()) {
        if (table.getRowCount() > 0) {
          int index = table.getSelectedRow() + 1;
          if (index < table.getRowCount()) {
            table.setRowSelectionInterval(index, index);
            table.scrollRectToVisible(table.getCellRect(index, 0, false));
          }
        }
      }
      return;
    }

    // Up works only on an open popup: with no highlight it jumps to the last row, otherwise it
    // moves up one row and stops at row 0.
    if (KeyEvent.VK_UP == e.getKeyCode()) {
      if (popup.isVisible()) {
        if (table.getRowCount() > 0) {
          int index = table.getSelectedRow();
          if (index == -1) {
            table.setRowSelectionInterval(table.getRowCount() - 1, table.getRowCount() - 1);
            table.scrollRectToVisible(table.getCellRect(table.getRowCount() - 1, 0, false));
          } else {
            if (index > 0) {
              table.setRowSelectionInterval(index - 1, index - 1);
              table.scrollRectToVisible(table.getCellRect(index - 1, 0, false));
            }
          }
        }
      }
      return;
    }

    // Escape closes an open popup and consumes the key; it then falls through to the check below,
    // which returns because Escape is neither a letter nor a digit.
    if (KeyEvent.VK_ESCAPE == e.getKeyCode()) {
      if (popup.isVisible()) {
        popup.setVisible(false);
        e.consume();
      }
    }

    // Any other key opens the popup only when it types a letter or digit; keys such as Shift or
    // Tab leave it closed.
    if (!Character.isLetterOrDigit(e.getKeyChar())) return;

    if (!popup.isVisible()) {
      popup.show(e.getComponent(), 0, getHeight());
    }
  }

  /**
   * Besides the panel itself, this makes the field read-only and unfocusable and disables the find
   * button's action.
   */
  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    this.searchField.setEditable(enabled);
    this.searchField.setFocusable(enabled);
    this.clearAction.setEnabled(enabled);
  }

  /**
   * Sets the highlighted row only while the popup is visible; otherwise the call is ignored. The
   * argument is cast unchecked to T.
   */
  public void update(Object selected) {
    if (popup.isVisible()) {
      setSelectedElement((T) selected);
    }
  }

  /**
   * Supplies emptyLabel, which shows the highlighted element's text or "Sin selección".
   */
  public JComponent getComponent() {
    return this.emptyLabel;
  }

  /**
   * Registered only for the table's double-click property, so a double click commits the
   * highlighted row.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    selectOrBeep();
  }

  /**
   * Removes the placeholder when nothing is committed, so the user starts typing into an empty
   * field.
   */
  public void focusGained(FocusEvent e) {
    if (value == null && emptyText.equals(searchField.getText().trim())) {
      searchField.setText(null);
    }
  }

  /**
   * On leaving the field, a committed value with non-blank text gets its text back, dropping
   * partial edits; a committed value with blank text is cleared and announced; no value with blank
   * text shows the placeholder.
   */
  public void focusLost(FocusEvent e) {
    String s = searchField.getText().trim();
    if (value != null) {
      if (s.length() > 0) {
        searchField.setText(textProvider.text(value));
      } else {
        setValue(null, true);
      }
    } else {
      if (s.length() == 0) {
        searchField.setText(emptyText);
      }
    }
  }

  public JTextField getSearchField() {
    return searchField;
  }

  /**
   * Returns true when the popup ends up closed. A highlighted row is committed; otherwise a single
   * remaining filtered row is committed even without a highlight, say after typing narrows the
   * list to one. With allowEmpty and non-blank text the popup just closes; in every other case it
   * beeps and returns false.
   */
  private boolean selectOrBeep() {
    if (selectedElement != null) {
      popup.setVisible(false);
      setValue(selectedElement, true);
    } else {
      if (table.getRowCount() == 1) {
        popup.setVisible(false);
        setSelectedElement((T) table.getPojoModel().getPojo(0));
        setValue(selectedElement, true);
      } else {
        if (allowEmpty && getText().trim().length() > 0) {
          popup.setVisible(false);
        } else {
          Toolkit.getDefaultToolkit().beep();
        }
      }
    }
    return !popup.isVisible();
  }

  /**
   * Keeps the header label in step with the highlighted element.
   */
  private void setSelectedElement(T selectedElement) {
    this.selectedElement = selectedElement;
    if (this.selectedElement != null) {
      this.emptyLabel.setText(textProvider.text(this.selectedElement));
    } else {
      this.emptyLabel.setText("Sin selección");
    }
  }

  /**
   * A null value leaves the field empty while focused and shows the placeholder otherwise; the
   * caret goes to position 0 so the start of a long text is visible. When fire is true an event
   * goes out only if the value changes between null and non-null or to an unequal element, so
   * committing the same element twice fires once.
   */
  private void setValue(T element, boolean fire) {
    Object oldValue = this.value;
    this.value = element;
    if (this.value != null) {
      this.searchField.setText(textProvider.text(this.value));
    } else {
      this.searchField.setText(this.searchField.hasFocus() ? null : emptyText);
    }
    this.searchField.setCaretPosition(0);
    this.selectedElement = null;
    if (fire) {
      if (oldValue == null && value != null) {
        firePropertyChange("elemento", oldValue, this.value);
      } else if (oldValue != null && value == null) {
        firePropertyChange("elemento", oldValue, this.value);
      } else if (oldValue != null && value != null) {
        if (!oldValue.equals(value)) {
          firePropertyChange("elemento", oldValue, this.value);
        }
      }
    }
  }

  /**
   * Selects and commits an element in code without firing "elemento".
   */
  public void select(T selected) {
    setSelectedElement(selected);
    setValue(selected, false);
  }

  /**
   * Same as select(T), but fires "elemento" when fireEvent is true and the value changes.
   */
  public void select(T selected, boolean fireEvent) {
    setSelectedElement(selected);
    setValue(selected, fireEvent);
  }

  public T getValue() {
    return value;
  }

  /**
   * Trimmed field text, which can be the placeholder while nothing is committed.
   */
  public String getText() {
    return searchField.getText().trim();
  }

  public void setText(String text) {
    searchField.setText(text);
  }

  /**
   * Used by the find button; focus goes back to the field so typing keeps filtering the open
   * popup.
   */
  final void showPopup() {
    if (!popup.isVisible()) {
      popup.show(this, 0, getHeight());
      searchField.requestFocus();
    }
  }

  /**
   * Registers the panel as the field's focus listener at most once, checking the listener array by
   * identity, and removes it when the text becomes null. The field then shows the new text even if
   * a value is committed, and a null text empties the field.
   */
  public void setEmptyText(String emptyText) {
    this.emptyText = emptyText;
    if (emptyText == null) {
      boolean b = false;
      FocusListener[] listeners = searchField.getFocusListeners();
      for (FocusListener l : listeners) {
        if (l == this) {
          b = true;
          break;
        }
      }
      if (b) {
        searchField.removeFocusListener(this);
      }
    } else {
      boolean b = false;
      FocusListener[] listeners = searchField.getFocusListeners();
      for (FocusListener l : listeners) {
        if (l == this) {
          b = true;
          break;
        }
      }
      if (!b) {
        searchField.addFocusListener(this);
      }
    }
    searchField.setText(emptyText);
  }

  // Lets the key listener reach the private key handling
  static void handleKeyPressed(AutoCompletePanel panel, KeyEvent e) {
    panel.onKeyPressed(e);
  }

}

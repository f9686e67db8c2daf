/*
 * Generic dialog for picking one value of type T. Each item is wrapped in a ListItem labelled by
 * the optional labelFunction and kept in an EventList. That list is shown through a text-filtered
 * FilterList in a JList. Optional creator and editor callbacks add New and Modify buttons that
 * insert or replace entries. setItems, or reset, prepares the dialog, can replace its contents,
 * clears the filter and shows it. getSelectedItem then reads the choice from the
 * ListSelectionValidator registered as a dialog validator.
 */
package com.belnovio.cofac.dialogs;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.impl.filter.StringTextFilterator;
import ca.odell.glazedlists.swing.EventListModel;
import ca.odell.glazedlists.swing.TextComponentMatcherEditor;

import com.belnovio.cofac.dialogs.base.BaseDialog;
import com.belnovio.common.swing.validation.ListSelectionValidator;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

public class ListSelectionDialog<T> extends BaseDialog {

  public ListSelectionDialog(Window parent, List<T> items) {
    // Defaults: no label function, no New or Modify button, a 400-pixel field and a 250-pixel
    // list.
    this(parent, items, null, null, null, 400, 250);
  }

  public ListSelectionDialog(Window parent, List<T> items, Function<T, String> labelFunction) {
    this(parent, items, labelFunction, null, null, 400, 250);
  }

  public ListSelectionDialog(Window parent, List<T> items, Function<T, String> labelFunction,
      Supplier<T> creator) {
    this(parent, items, labelFunction, creator, null, 400, 250);
  }

  public ListSelectionDialog(Window parent, List<T> items, Function<T, String> labelFunction,
      Supplier<T> creator, Function<T, T> editor) {
    this(parent, items, labelFunction, creator, editor, 400, 250);
  }

  public ListSelectionDialog(Window parent, List<T> items, Function<T, String> labelFunction,
      Supplier<T> creator, Function<T, T> editor, int fieldWidth, int listHeight) {
    super(parent);

    this.labelFunction = labelFunction;
    this.creator = creator;
    this.editor = editor;
    this.fieldWidth = fieldWidth;
    this.listHeight = listHeight;

    List<ListItem> df = items != null
        ? items.stream().map(o -> new ListItem(this, o, labelFunction)).collect(
        Collectors.toList()) : null;

    this.items = GlazedLists.eventList(df);
    this.setResizable(false);
  }

  private JTextField filterField;
  JList list; /* visible for actions */
  EventList items;
  Function<T, String> labelFunction;
  Supplier<T> creator;
  Function<T, T> editor;
  int fieldWidth;
  int listHeight;
  /**
   * Created in createContentPanel; setItems and getSelectedItem use it, so the panel must be built
   * before they run.
   */
  ListSelectionValidator selectionValidator;

  @Override
  protected JComponent createContentPanel() {
    filterField = new JTextField();
    // The FilterList is kept only by the JList model, so list indices are filtered positions while
    // items holds every entry.
    FilterList filtered = new FilterList(items);
    filtered.setMatcherEditor(
        new TextComponentMatcherEditor(filterField, new StringTextFilterator()));
    filterField.addKeyListener(new NavigationKeyListener(this));

    list = new JList();
    list.setModel(new EventListModel(filtered));
    list.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.addMouseListener(new ListDoubleClickAdapter(this));
    selectionValidator = new ListSelectionValidator(list);
    this.addValidator(selectionValidator);

    // The field column is fixed at fieldWidth; New adds a 75-pixel column and Modify an 85-pixel
    // one. Rows are the filter, the list at listHeight, and the buttons. With the defaults and
    // both callbacks, the columns are "[400!]5[75!]5[85!]".
    JPanel panel = new JPanel(new MigLayout("insets 10",
        "[" + fieldWidth + "!]" + (creator != null ? "5[75!]" : "") + (editor != null ? "5[85!]" : ""),
        "[]5[" + listHeight + "!]15[]"));
    // Layouts: filter only, filter plus New, filter plus Modify, or filter plus New and Modify.
    if (creator == null && editor == null) {
      panel.add(filterField, "growx, wrap");
    } else {
      if (creator != null && editor == null) {
        panel.add(filterField, "growx");
        panel.add(GuiUtils.createButton(new NewRecordAction(this)), "growx, wrap");
      } else {
        panel.add(filterField, "growx");
        if (creator != null) {
          panel.add(GuiUtils.createButton(new NewRecordAction(this)), "growx");
        }
        panel.add(GuiUtils.createButton(new ModifyListAction(this)), "growx, wrap");
      }
    }
    // The list spans every column and grows to fill the fixed row.
    panel.add(new JScrollPane(list), "span, grow, wrap");
    panel.add(createButtonPanel(), "span, growx 0, al c");
    return panel;
  }

  public boolean reset() {
    // A null list keeps the current items, so reset only clears the filter and the remembered
    // choice, then shows the dialog again.
    return setItems((List) null);
  }

  public boolean setItems(List<T> items) {
    // Runs before filterField and selectionValidator, which createContentPanel sets, are used
    // below.
    prepareDialog();
    if (items != null) {
      // Contents are replaced in place rather than by swapping the list, so the FilterList and
      // JList model built over items stay attached.
      this.items.clear();
      this.items.addAll(
          items.stream().map(o -> new ListItem(this, o, labelFunction)).collect(Collectors.toList()));
    }
    filterField.setText(null);
    filterField.requestFocus();
    // Drops any choice remembered from an earlier showing.
    selectionValidator.setObject(null);
    return showDialog();
  }

  public T getSelectedItem() {
    // Requires a choice recorded in the validator; with none the cast yields null and reading
    // value throws.
    return (T) ((ListItem) selectionValidator.getObject()).value;
  }

  final void addNewItem() {
    // A null from creator leaves the list unchanged.
    T o = creator.get();
    if (o != null) {
      // The item is appended to items, then the last visible row is selected; that row is the new
      // item only if it passes the current filter.
      items.add(new ListItem(this, o, labelFunction));
      ((JList) selectionValidator.getComponent()).setSelectedIndex(
          ((JList) selectionValidator.getComponent()).getModel().getSize() - 1);
    }
  }

  final void editSelectedItem() {
    // Index into the filtered view; ModifyListAction enables this only while exactly one row is
    // selected.
    int selected = list.getSelectedIndex();
    ListItem df = (ListItem) list.getModel().getElementAt(selected);

    // A null from editor leaves the list unchanged.
    T newo = editor.apply((T) df.value);
    if (newo != null) {
      // Cleared first and restored by index afterwards, because the removal and insertion below
      // shift the rows the selection points at.
      list.clearSelection();
      for (int i = 0; i < items.size(); i++) {
        // Matched by identity against the ListItem taken from the filtered view, because positions
        // in items and in the filtered list can differ.
        if (items.get(i) == df) {
          items.remove(i);
          // The replacement keeps the old position in items; re-selecting at selected lands on it
          // only if it still matches the filter.
          items.add(i, new ListItem(this, newo, labelFunction));
          list.setSelectedIndex(selected);
          break;
        }
      }
    }
  }

}

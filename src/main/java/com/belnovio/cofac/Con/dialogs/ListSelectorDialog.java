package com.belnovio.cofac.Con.dialogs;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.impl.filter.StringTextFilterator;
import ca.odell.glazedlists.swing.EventListModel;
import ca.odell.glazedlists.swing.TextComponentMatcherEditor;

import com.belnovio.common.swing.validation.ListSelectionValidator;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.cofac.Con.base.FormDialog;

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

/**
 * This dialog has the following ideas:
 * - use a filter field with a list below
 * - optionally show buttons to add or edit items
 */
public class ListSelectorDialog<T> extends FormDialog {

    private JTextField filterField;
    JList list;
    EventList items;
    Function<T, String> labelFunction;
    Supplier<T> itemCreator;
    Function<T, T> itemEditor;
    int fieldWidth, listHeight;
    ListSelectionValidator selectionValidator;

    /**
     * Creates a selector dialog using the specified parent and items.
     */
    public ListSelectorDialog(Window parent, List<T> items) {
        this(parent, items, null, null, null, 400, 250);
    }

    /**
     * Creates a selector dialog using the specified parent, items, and item
     * label function.
     */
    public ListSelectorDialog(Window parent, List<T> items, Function<T, String> labelFunction) {
        this(parent, items, labelFunction, null, null, 400, 250);
    }

    /**
     * Creates a selector dialog using the specified parent, items, item label
     * function, and item creator supplier.
     */
    public ListSelectorDialog(Window parent, List<T> items,
            Function<T, String> labelFunction, Supplier<T> itemCreator) {
        this(parent, items, labelFunction, itemCreator, null, 400, 250);
    }

    /**
     * Creates a selector dialog using the specified parent, items, item label
     * function, item creator supplier, and item edition function.
     */
    public ListSelectorDialog(Window parent, List<T> items,
            Function<T, String> labelFunction, Supplier<T> itemCreator,
            Function<T, T> itemEditor) {
        this(parent, items, labelFunction, itemCreator, itemEditor, 400, 250);
    }

    /**
     * Creates a selector dialog using the specified parent, items, item label
     * function, item creator supplier, item edition function, and width and
     * height settings.
     */
    public ListSelectorDialog(Window parent, List<T> items,
            Function<T, String> labelFunction, Supplier<T> itemCreator,
            Function<T, T> itemEditor, int fieldWidth, int listHeight) {
        super(parent);
        this.labelFunction = labelFunction;
        this.itemCreator = itemCreator;
        this.itemEditor = itemEditor;
        this.fieldWidth = fieldWidth;
        this.listHeight = listHeight;
        // Each item is wrapped in a FunctionalItem that carries the label function, so the filter
        // and the list work on wrappers, and getSelected unwraps them.
        this.items = GlazedLists.eventList(items != null
                ? items.stream().map(i -> new FunctionalItem(this, i, labelFunction)).collect(Collectors.toList())
                : null);
        setResizable(false);
    }

    @Override
    protected JComponent createContent() {
        this.filterField = new JTextField();
        // The FilterList is a live view over items, so later clear, add, remove or insert on items
        // shows up in the list without rebuilding the model.
        FilterList<Object> filteredList = new FilterList(items);
        filteredList.setMatcherEditor(new TextComponentMatcherEditor(filterField, new StringTextFilterator()));
        filterField.addKeyListener(new NavigationKeyAdapter(this));

        list = new JList();
        list.setModel(new EventListModel(filteredList));
        // Single selection keeps one selected wrapper, which getSelected and editSelectedItem rely
        // on.
        list.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addMouseListener(new ListDoubleClickOpener(this));

        selectionValidator = new ListSelectionValidator(list);
        addValidator(selectionValidator);

        // The "!" suffix fixes min, preferred and max size in MigLayout. With creator and editor
        // the columns become "[400!]5[75!]5[85!]", and the rows are filter, list at fixed
        // listHeight, then the accept/cancel row.
        String mainFormat = fieldWidth + "!";
        String buttonFormat = "75!";
        JPanel panel = new JPanel(new MigLayout("insets 10",
                "[" + mainFormat + "]"
                + ((itemCreator != null) ? "5[" + buttonFormat + "]" : "")
                + ((itemEditor != null) ? "5[" + "85!" + "]" : ""),
                "[]5[" + listHeight + "!]15[]"
        ));

        if (itemCreator == null && itemEditor == null) {
            panel.add(filterField, "growx, wrap");
        } else if (itemCreator != null && itemEditor == null) {
            panel.add(filterField, "growx");
            panel.add(GuiUtils.createButton(new NewRecordAction(this)), "growx, wrap");
        } else {
            panel.add(filterField, "growx");
            if (itemCreator != null) {
                panel.add(GuiUtils.createButton(new NewRecordAction(this)), "growx");
            }
            panel.add(GuiUtils.createButton(new ModifyAction(this)), "growx, wrap");
        }

        // The list spans every column, so its width equals the filter field plus any buttons.
        panel.add(new JScrollPane(list), "span, grow, wrap");
        panel.add(createAcceptCancelPanel(), "span, growx 0, al c");
        return panel;
    }

    /**
     * Shows the dialog and returns true if the user accepted the dialog.
     */
    public boolean showSelector() {
        // Null keeps the items given to the constructor.
        return showWithItems(null);
    }

    /**
     * Shows the dialog with the given items and returns true if the user
     * accepted the dialog.
     */
    public boolean showWithItems(List<T> items) {
        // first build the gui        
        buildLayout();

        // load items
        if (items != null) {
            // Items are replaced in place so the FilterList and model built in createContent keep
            // tracking this same list.
            this.items.clear();
            this.items.addAll(items.stream().map(i -> new FunctionalItem(this, i, labelFunction)).collect(Collectors.toList()));
        }

        // clear the filter field
        filterField.setText(null);
        // Clearing the filter first makes every loaded item visible before the dialog opens.
        filterField.requestFocus();

        // clear the validated selection
        selectionValidator.setObject(null);

        // then show
        return showDialog();
    }

    String requiredMessage;

    /**
     * With a message set, accepting without a selected item shows the message and keeps the
     * dialog open.
     */
    public void setRequiredMessage(String requiredMessage) {
        this.requiredMessage = requiredMessage;
    }

    @Override
    protected void onConfirm() {
        if (requiredMessage != null && selectionValidator.getObject() == null) {
            throw new RuntimeException(requiredMessage);
        }
    }

    /**
     * Returns the selected item in the dialog.
     */
    public T getSelected() {
        // The validator holds the FunctionalItem wrapper, not the item itself.
        Object selected = selectionValidator.getObject();
        return selected != null ? (T) ((FunctionalItem) selected).item : null;
    }

    final void addNewItem() {
        // Null from the creator means nothing was created, and the list is left unchanged.
        T newItem = itemCreator.get();
        if (newItem != null) {
            // clear the filter so the new item is visible in the list
            filterField.setText(null);
            // first add the new value to the list
            items.add(new FunctionalItem(this, newItem, labelFunction));
            // select the newly created item
            selectionValidator.getComponent().setSelectedIndex(
                    selectionValidator.getComponent().getModel().getSize() - 1);
        }
    }

    final void editSelectedItem() {
        // get the selected item
        int selectedIndex = list.getSelectedIndex();
        // The selected index refers to the filtered model, so the wrapper is read from there and
        // then looked up in items.
        FunctionalItem fn = (FunctionalItem) list.getModel().getElementAt(selectedIndex);
        T modifiedItem = itemEditor.apply((T) fn.item);

        if (modifiedItem != null) {
            // first clear the selection
            list.clearSelection();
            // locate in the items list and change it
            for (int i = 0; i < items.size(); i++) {
                // Identity comparison works because the filtered view shows the same wrapper
                // instances held in items.
                if (items.get(i) == fn) {
                    // replace the item
                    items.remove(i);
                    // A new wrapper goes into the same source position, which keeps the order and
                    // recomputes the label from the edited item.
                    items.add(i, new FunctionalItem(this, modifiedItem, labelFunction));
                    // reselect the item
                    list.setSelectedIndex(selectedIndex);
                    break;
                }
            }
        }
    }

}

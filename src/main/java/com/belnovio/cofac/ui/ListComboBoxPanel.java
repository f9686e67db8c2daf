/*
 * Combo box with a search button; the button, or a keyboard shortcut that defaults to Ctrl+Enter
 * on release, opens a ListSelectorDialog for choosing an item. The kind of combo depends on the
 * editable and full-text search flags. The choice is read through getSelected and announced as the
 * "item" property change by fireItemChange, which stays silent while notifying is false. The
 * dialog is built on first use and reused afterwards.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.util.GuiUtils;
import com.belnovio.cofac.Con.dialogs.ListSelectorDialog;

import java.awt.Window;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class ListComboBoxPanel extends JPanel {

	JComboBox combo;

	ListSelectorDialog dialog;

	/**
	 * setSelected clears it while it changes the combo and, once it is restored, sends a single
	 * event itself.
	 */
	boolean notifying;

	List items;

	/**
	 * Window title, form title and form description for the dialog, applied when it is first
	 * built.
	 */
	String dialogTitle, dialogMessage, dialogHint;

	Window owner;

	public ListComboBoxPanel(Window owner, List items, String dialogTitle,
	    String dialogMessage, String dialogHint) {
		this(owner, "control released ENTER", items, dialogTitle, dialogMessage, dialogHint, true, true);
	}

	public ListComboBoxPanel(Window owner, List items, String dialogTitle,
	    String dialogMessage, String dialogHint, boolean editable,
	    boolean enableFullTextSearch) {
		this(owner, "control released ENTER", items, dialogTitle, dialogMessage, dialogHint,
		    editable, enableFullTextSearch);
	}

	public ListComboBoxPanel(Window owner, String shortcut, List items,
	    String dialogTitle, String dialogMessage, String dialogHint) {
		this(owner, shortcut, items, dialogTitle, dialogMessage, dialogHint, true, true);
	}

	public ListComboBoxPanel(Window owner, String shortcut, List items,
	    String dialogTitle, String dialogMessage, String dialogHint,
	    boolean editable, boolean enableFullTextSearch) {
		this.items = items;
		this.owner = owner;
		this.dialogTitle = dialogTitle;
		this.dialogMessage = dialogMessage;
		this.dialogHint = dialogHint;
		this.notifying = true;
		AccountSearchAction searchAction = new AccountSearchAction(this);
		if (enableFullTextSearch) {
			if (editable) {
				this.combo = GuiUtils.createEditableAutocompletableComboBox();
			} else {
				this.combo = GuiUtils.createAutocompletionComboBox();
			}
		} else {
			this.combo = GuiUtils.createComboBox();
			this.combo.setEditable(editable);
		}
		// Runs before any item exists, so the combo starts with no selection.
		setItems(items);
		setLayout(new MigLayout("insets 0", "[100%]0px[]"));
		add(combo, "growx");
		add(GuiUtils.createButton(searchAction));
		// The shortcut is bound on the combo's editor component and fires only while that
		// component has focus; a null shortcut binds nothing.
		if (shortcut != null) {
			KeyStroke t = KeyStroke.getKeyStroke(shortcut);
			JComponent c = getEditorComponent2();
			c.getInputMap(WHEN_FOCUSED).put(t, "select_option");
			c.getActionMap().put("select_option", searchAction);
		}
		addPropertyChangeListener("enabled", new PropertyForwarder(this));
		combo.addItemListener(new CheckStateListener(this));
	}

	public void setNotifying(boolean notifying) {
		this.notifying = notifying;
	}

	/**
	 * Keeps the previous selection if an equal item is in the new list, selecting the first such
	 * item; otherwise the selection becomes null, and a null list just empties the combo. Example:
	 * with "B" selected, [A, B] keeps B but [A, C] selects nothing.
	 */
	public void setItems(List items) {
		this.items = items;
		Object selected = getSelected();
		Object selectedItem = null;
		combo.removeAllItems();
		if (items != null) {
			for (Object item : items) {
				combo.addItem(item);
				if (selectedItem == null && item.equals(selected)) {
					selectedItem = item;
				}
			}
		}
		combo.setSelectedItem(selectedItem);
	}

	protected void addItem(Object item) {
		combo.addItem(item);
	}

	/**
	 * Copies the panel's enabled state to the combo.
	 */
	final void updateEnabled() {
		this.combo.setEnabled(isEnabled());
	}

	public JComponent getEditorComponent2() {
		return (JComponent) this.combo.getEditor().getEditorComponent();
	}

	/**
	 * If the combo still reports no selection after the attempt, the object is appended and
	 * selected again, so a value missing from the list can be shown.
	 */
	public void setSelected(Object object) {
		notifying = false;
		combo.setSelectedItem(object);
		if (object != null && combo.getSelectedItem() == null) {
			combo.addItem(object);
			combo.setSelectedItem(object);
		}
		notifying = true;
		fireItemChange();
	}

	/**
	 * The old value is always null, so listeners get an event even when the selection is
	 * unchanged.
	 */
	final void fireItemChange() {
		if (notifying) {
			firePropertyChange("item", null, getSelected());
		}
	}

	public Object getSelected() {
		return combo.getSelectedItem();
	}

	/**
	 * The dialog is shown with the current items each time, and the selection changes only when
	 * showWithItems returns true.
	 */
	protected void showDialog() {
		if (dialog == null) {
			dialog = new ListSelectorDialog<>(owner, (List) null);
			dialog.setTitle(dialogTitle);
			dialog.setFormTitle(dialogMessage);
			dialog.setFormDescription(dialogHint);
		}
		if (dialog.showWithItems(items)) {
			setSelected(dialog.getSelected());
		}
	}
}

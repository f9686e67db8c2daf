/*
 * Joins a masked code field, a search button and a name label into one account picker over a list
 * of NamedObjects, each holding a CuentaContableDto. A choice comes from typing the code, which
 * onTextEntered resolves, or from the list dialog. Both paths end in setSelected, which updates
 * the field and the label and calls onSelect. setItems must be fed first, or neither the typed
 * code nor the dialog can find anything.
 */
package com.belnovio.cofac.ui;

import com.belnovio.cofac.Con.dialogs.ListSelectorDialog;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.ResourceUtils;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Account chooser: the account code is typed in the (masked) field, or picked from the list
 * dialog with the search button. The items are NamedObjects holding a CuentaContableDto; the
 * chosen one's name shows beside the field, and the onSelect callback gets each new choice.
 */
public class AccountSelector extends JPanel {

	JFormattedTextField maskField;

	JButton searchButton;

	JLabel nameLabel;

	Window owner;

	String dialogTitle, dialogMessage, dialogHint;

	ListSelectorDialog<NamedObject> dialog;

	/**
	 * setItems and clear always put a list here, never null.
	 */
	List<NamedObject> items = new ArrayList<>();

	/**
	 * The current choice; null means no account is chosen.
	 */
	NamedObject selected;

	Consumer<NamedObject> onSelect;

	public AccountSelector(JFormattedTextField maskField, Window owner, String dialogTitle,
			String dialogMessage, String dialogHint) {
		this.maskField = maskField;
		this.owner = owner;
		this.dialogTitle = dialogTitle;
		this.dialogMessage = dialogMessage;
		this.dialogHint = dialogHint;
		this.searchButton = new JButton(ResourceUtils.getImage("com/famfamfam/silk/find.png"));
		this.searchButton.setToolTipText(dialogMessage);
		this.searchButton.setFocusable(false);
		this.searchButton.addActionListener(e -> showDialog());
		this.nameLabel = GuiUtils.createSimpleLabel();
		maskField.addFocusListener(new FocusLostAdapter(this));
		addPropertyChangeListener("enabled", new ValueChangeListener(this));
		// The column layout is a fixed 120 pixel field, a 1 pixel gap to the button, then a 5
		// pixel gap to the label, which takes the rest of the width.
		setLayout(new MigLayout("insets 0", "[120!]1[]5[grow,fill]"));
		add(maskField, "growx");
		add(searchButton);
		add(nameLabel);
	}

	public void setOnSelect(Consumer<NamedObject> onSelect) {
		this.onSelect = onSelect;
	}

	public List<NamedObject> getItems() {
		return items;
	}

	/**
	 * The choice is kept when the new list holds it, otherwise it is cleared.
	 */
	public void setItems(List<NamedObject> items) {
		// The list is copied, so later changes to the caller's list do not reach the selector;
		// null becomes an empty list.
		this.items = items != null ? new ArrayList<>(items) : new ArrayList<>();
		// contains uses NamedObject equality. A dropped choice goes through setSelected, so
		// onSelect is told of null.
		if (selected != null && !this.items.contains(selected)) {
			setSelected(null);
		}
	}

	public NamedObject getSelected() {
		return selected;
	}

	public void setSelected(NamedObject item) {
		this.selected = item;
		// The cast throws ClassCastException if an item holds anything other than a
		// CuentaContableDto.
		CuentaContableDto cuenta = item != null ? (CuentaContableDto) item.getObject() : null;
		maskField.setValue(cuenta != null ? cuenta.getCuenta() : null);
		nameLabel.setText(item != null ? item.getName() : null);
		// onSelect fires on every call, even when the item equals the current one.
		if (onSelect != null) {
			onSelect.accept(item);
		}
	}

	/**
	 * Drops the items and the choice.
	 */
	public void clear() {
		// Unlike setSelected(null), clear does not call onSelect.
		items = new ArrayList<>();
		selected = null;
		maskField.setValue(null);
		nameLabel.setText(null);
	}

	/**
	 * The typed code chooses the item of the same account code; an unknown code clears the
	 * choice.
	 */
	final void onTextEntered() {
		// trimToNull turns a blank text into null, which leaves found null and clears the choice.
		String code = StringUtils.trimToNull(maskField.getText());
		NamedObject found = null;
		if (code != null) {
			for (NamedObject item : items) {
				CuentaContableDto cuenta = (CuentaContableDto) item.getObject();
				// The trimmed text must match exactly, and the first matching item wins. For
				// example, typing 1050 with an item whose cuenta is 1050 selects it, while 105
				// matches nothing and clears the choice.
				if (cuenta != null && code.equals(cuenta.getCuenta())) {
					found = item;
					break;
				}
			}
		}
		// A reference comparison, so typing the same code again does not fire onSelect a second
		// time.
		if (found != selected) {
			setSelected(found);
		}
	}

	final void updateEnabled() {
		// Only the field and the button follow the panel; nameLabel is left enabled.
		maskField.setEnabled(isEnabled());
		searchButton.setEnabled(isEnabled());
	}

	/**
	 * The dialog is built once; the current items are passed on every show.
	 */
	void showDialog() {
		if (dialog == null) {
			// Built lazily on the first show, with the title and texts fixed by the constructor
			// arguments.
			dialog = new ListSelectorDialog<>(owner, null);
			dialog.setTitle(dialogTitle);
			dialog.setFormTitle(dialogMessage);
			dialog.setFormDescription(dialogHint);
		}
		// A false result leaves the current choice unchanged.
		if (dialog.showWithItems(items)) {
			setSelected(dialog.getSelected());
		}
	}
}

/*
 * Dialog with one auto-completing combo box for choosing a NamedObject. The layout is built in the
 * constructor, so setItems can replace the choices at once. Callers read the choice through
 * getSelected, and onConfirm refuses while nothing is selected.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.Window;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.ObjectUtils;

public class NamedObjectSelectorDialog
		extends FormDialog {

	JComboBox selector;
	List<NamedObject> items;

	public NamedObjectSelectorDialog (final Window owner, final List<NamedObject> items) {
		super(owner);
		this.items = items;
		// Building here assigns selector, which setItems and getSelected use directly.
		buildLayout();
	}

	@Override
	protected JComponent createContent () {
		// A null list gives an empty combo instead of failing.
		this.selector = GuiUtils.createComboBox(ObjectUtils.firstNonNull(this.items, Collections.emptyList()));
		new ComboBoxAutoCompletion(this.selector);
		JPanel panel = new JPanel(new MigLayout("insets 10", "[300!]"));
		panel.add(this.selector, "growx, wrap 15");
		panel.add(createAcceptCancelPanel(), "al c");
		return panel;
	}

	public void setItems (final List<NamedObject> items) {
		this.selector.removeAllItems();
		if (items != null) {
			for (NamedObject item : items) {
				this.selector.addItem(item);
			}
		}
		// The selection is cleared, so confirming fails until the user picks an item again.
		this.selector.setSelectedItem(null);
	}

	public NamedObject getSelected () {
		if (this.selector.getSelectedItem() != null) {
			return ( NamedObject )this.selector.getSelectedItem();
		} else {
			return null;
		}
	}

	@Override
	protected void onConfirm () {
		if (getSelected() == null) throw new RuntimeException("Selección inválida");
	}
}

/*
 * Dialog that wraps a caller-supplied JTree for picking a node. When a row evaluator is given, the
 * tree gets a DoubleClickListener and an Enter binding to a ForwardingAction, and
 * handleFilterResult accepts only when the evaluator returns Boolean true. Optional top actions
 * become a button row above the tree and popup actions a right-click menu; both arrays are read in
 * createContent, so set them before the layout is built. onConfirm rejects a missing selection
 * path.
 */
package com.belnovio.cofac.Con.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.function.Function;

import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

public class TreeSelectorDialog extends FormDialog {

	JTree tree;
	Function rowFilter;
	Action[] topActions;
	Action[] popupActions;
	JPopupMenu popupMenu;

	public TreeSelectorDialog(Window window, JTree jTree) {
		this(window, jTree, null);
	}

	public TreeSelectorDialog(Window window, JTree jTree, Function rowEvaluator) {
		super(window);
		tree = jTree;
		rowFilter = rowEvaluator;

		if (rowEvaluator != null) {
			tree.addMouseListener(new DoubleClickListener(this));

			// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets Enter reach this binding while the tree or a
			// component inside it has focus.
			InputMap inputMap = tree.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			KeyStroke key = KeyStroke.getKeyStroke("ENTER");
			inputMap.put(key, "ruleForSelected");
			tree.getActionMap().put("ruleForSelected", new ForwardingAction(this));
		}
	}

	public void setTopActions(Action... actions) {
		this.topActions = actions;
	}

	public void setPopupActions(Action... actions) {
		this.popupActions = actions;
	}

	// Accepts the dialog when the evaluator returns true for the item
	final void handleFilterResult(Object item) {
		Object output = rowFilter.apply(item);
		// A non-Boolean result, including null, is ignored, as is false.
		if (output instanceof Boolean) {
			if ((Boolean) output) {
				clickAccept();
			}
		}
	}

	@Override
	protected JComponent createContent() {
		String rows;
		// The extra "[]5" row holds the action buttons with a gap of 5 below; without top actions
		// the tree is the first row.
		rows = topActions != null ? "[]5" : "";

		JPanel upperPanel = new JPanel(new MigLayout("insets 10",
				"[500lp,fill,grow]", rows + "[350lp,fill,grow]15[]"));

		if (topActions != null) {
			JPanel actionPanel = new JPanel(new MigLayout("insets 0"));
			for (Action action : topActions) {
				actionPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(action)));
			}
			upperPanel.add(actionPanel, "al l, wrap");
		}

		upperPanel.add(new JScrollPane(tree), "grow, wrap");
		// Agregar acciones
		upperPanel.add(createAcceptCancelPanel(), "growx 0, al c");
		if (popupActions != null) {
			// The menu is built here, so popup actions set after the layout exists are not shown.
			popupMenu = new JPopupMenu();
			for (Action action : popupActions) {
				popupMenu.add(GuiUtils.createMenuItem(action));
			}
			tree.addMouseListener(new DoubleClickHandler(this));
		}

		return upperPanel;
	}

	final void showPopup(MouseEvent e) {
		if (SwingUtilities.isRightMouseButton(e)) {
			// Only the right button opens the menu, placed at the click point in tree coordinates.
			popupMenu.show(tree, e.getX(), e.getY());
		}
	}

	public boolean showWithTreeFocus() {
		// Focus goes to the tree before showing, so Enter and arrow keys reach it first.
		tree.requestFocus();
		return showDialog();
	}

	public DefaultMutableTreeNode getSelectedNode() {
		// Throws NullPointerException when nothing is selected; call it after a confirmation,
		// since onConfirm rejects a missing path.
		return (DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent();
	}

	@Override
	public void onConfirm() {
		TreePath path = tree.getSelectionPath();

		if (path == null) {
			throw new RuntimeException("No existe elemento seleccionado");
		}
	}
}

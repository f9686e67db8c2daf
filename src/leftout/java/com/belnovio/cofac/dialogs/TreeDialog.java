/*
 * Wraps a caller-supplied JTree in a dialog, optionally with a row of buttons above it and a
 * right-click popup menu. When a rule function is given, the constructor wires mouse handling and
 * an Enter binding that can accept a node directly: applyRule calls the function and accepts only
 * on Boolean true. setTopActions and setPopupActions must be called before the content panel is
 * built, because createContentPanel reads them. getSelectedNode assumes a selection, and
 * validateSelection enforces one.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.main.base.BaseDialog;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.function.Function;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import net.miginfocom.swing.MigLayout;

public class TreeDialog extends BaseDialog {

    JTree tree;
    Function ruleFunction;
    Action[] topActions;
    Action[] popupActions;
    JPopupMenu popupMenu;

    public TreeDialog(Window owner, JTree tree) {
        this(owner, tree, null);
    }

    public TreeDialog(Window owner, JTree tree, Function f) {
        super(owner);
        this.tree = tree;
        this.ruleFunction = f;
        //Registrar reglas
        if (f != null) {
            tree.addMouseListener(new TreeMouseAdapter(this));
            // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT fires while the tree or any component inside it
            // has focus.
            tree.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ruleForSelected");
            tree.getActionMap().put("ruleForSelected", new RuleForSelectedAction(this));
        }
    }

    public void setTopActions(Action... actions) {
        this.topActions = actions;
    }

    public void setPopupActions(Action... actions) {
        this.popupActions = actions;
    }
    
    private void applyRule(Object selected) {
        // A null result, any non-Boolean result and Boolean false all leave the dialog open.
        Object obj = ruleFunction.apply(selected);
        if( obj instanceof Boolean ) {
            Boolean isOk = (Boolean) obj;
            if( isOk ) {
                accept();
            }
        }
    }

    @Override
    protected JComponent createContentPanel() {
        // With top actions the rows are "p, 5dlu, 200dlu:grow, 5dlu, p", so the tree goes in row 3
        // and the buttons in row 5. Without them there are three rows, with the tree in row 1 and
        // the buttons in row 3.
        FormLayout layout = new FormLayout(
                "200dlu",
                (topActions != null ? "p, 5dlu, " : "")+ "200dlu:grow, 5dlu, p"
        );
        PanelBuilder builder = new PanelBuilder(layout);
        builder.setDefaultDialogBorder();
        CellConstraints cc = new CellConstraints();
        if (topActions != null) {
            JPanel topButtons = new JPanel(new MigLayout("insets 0"));
            for (Action action : topActions) {
                topButtons.add(GuiUtils.reporteForm(GuiUtils.createButton(action)));
            }
            builder.add(topButtons, cc.xy(1, 1, "l, c"));
        }
        builder.add(new JScrollPane(tree), cc.xy(1, topActions == null ? 1 : 3, "f, f"));
        builder.add(buildButtonBar(), cc.xy(1, topActions == null ? 3 : 5, "c, c"));
        add(builder.getPanel());
        pack();
        // popupMenu stays null without popup actions, and the PopupMouseAdapter is only registered
        // when they exist.
        if (popupActions != null) {
            popupMenu = new JPopupMenu();
            for (Action action : popupActions) {
                popupMenu.add(GuiUtils.createMenuItem(action));
            }
            tree.addMouseListener(new PopupMouseAdapter(this));
        }
        return builder.getPanel();
    }

    private void showPopup(MouseEvent evt) {
        // Only the right button opens the menu, placed at the click point in the tree's
        // coordinates.
        if (SwingUtilities.isRightMouseButton(evt)) {
            popupMenu.show(tree, evt.getX(), evt.getY());
        }
    }

    public boolean submit() {
        tree.requestFocus();
        return showDialog();
    }

    public DefaultMutableTreeNode getSelectedNode() {
        // getSelectionPath is null when nothing is selected, so this call needs a selection, which
        // validateSelection requires.
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent();
        return selectedNode;
    }

    @Override
    public void validateSelection() {
        if (tree.getSelectionPath() == null) {
            throw new RuntimeException("No existe elemento seleccionado");
        }
    }
}

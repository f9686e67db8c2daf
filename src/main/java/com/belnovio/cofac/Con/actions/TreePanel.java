/*
 * Shows a tree beside a card panel and switches the right side to a controller chosen by tree
 * selection. A selected node whose user object is a NamedObject supplies a controller class. On
 * first use, showPanel builds that controller with its no-argument constructor, gives it both
 * contexts, adds its component as a card named after the node id, runs onInit and caches it by
 * class. The previously shown controller is deactivated before the new one is activated, and
 * refreshAll refreshes every cached controller.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NamedObject;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.CardLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

public  abstract class TreePanel extends SessionAwarePanel implements TreeSelectionListener {

	JSplitPane splitPane;
	JTree tree;
	JPanel cardPanel;
	Map<Class<AbstractController>, AbstractController> panelsByClass = new HashMap<>();
	AbstractController shownPanel;

	@Override
	protected JComponent createComponent() {
		this.splitPane = new JSplitPane();

		this.tree = createTree();

		this.cardPanel = new JPanel(new CardLayout());
		// Added first, so CardLayout shows this blank card until a controller is chosen.
		this.cardPanel.add(new JPanel(), "empty");

		FormLayout layout = new FormLayout("p:grow", "default:grow");
		PanelBuilder builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();
		CellConstraints cc = new CellConstraints();
		builder.add(this.splitPane, cc.xy(1, 1, "fill, fill"));

		this.splitPane.setLeftComponent(com.belnovio.cofac.util2.SwingHelper.createScrollPaneWithIncrements(this.tree, 16, 0, null));
		this.splitPane.setRightComponent(this.cardPanel);
		this.splitPane.setOneTouchExpandable(false);
		// The tree column starts 180 pixels wide.
		this.splitPane.setDividerLocation(180);

		return builder.getPanel();

	}
	
	public void refreshAll() {
		for (AbstractController m : this.panelsByClass.values()) {
			m.refresh();
		}
	}

	@Override
	protected void reloadData() {

	}

	protected abstract JTree createTree();

	private void showPanel(NamedObject node) {
		Class<AbstractController> clazz = node == null ? null : (Class<AbstractController>) node.getObject();
		// A node without a class, or the null node passed for a NamedDescription, shows the blank
		// card and leaves the shown controller active.
		if (clazz == null) {
			((CardLayout) this.cardPanel.getLayout()).show(this.cardPanel, "empty");
			return;
		}

		AbstractController m = this.panelsByClass.get(clazz);
		if (m == null) {
			try {
				m = clazz.getConstructor().newInstance();
				m.setApplicationContext(getApplicationContext());
				m.setBusinessContext(getBusinessContext());
				this.cardPanel.add(m.getComponent(), Integer.toString(node.getId()));

				m.onInit();
				// Cached only after setup and onInit finish without exception; after a
				// failure the next selection tries construction again.
				this.panelsByClass.put(clazz, m);
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(getWindow(), CatalogConstants.errorMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
				// On failure, the visible card and shownPanel stay as they were.
				return;
			}
		}

		((CardLayout) this.cardPanel.getLayout()).show(this.cardPanel, Integer.toString(node.getId()));
		// Like the main window's tabs: the page shown loads what is stored and follows the session.
		if (this.shownPanel != null) {
			// Selecting the controller already shown deactivates and then reactivates it.
			this.shownPanel.onDeactivate();
		}
		this.shownPanel = m;
		m.onActivate();
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		if (e.getPath().getLastPathComponent() instanceof DefaultMutableTreeNode) {
			Object node = ((DefaultMutableTreeNode) e.getPath().getLastPathComponent()).getUserObject();
			// NamedDescription is tested first, so a user object matching both types shows the
			// blank card; other user objects are ignored.
			if (node instanceof NamedDescription) {
				showPanel((NamedObject) null);
			} else if (node instanceof NamedObject) {
				showPanel((NamedObject) node);
			}
		}

	}
}

package com.belnovio.cofac.Con.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnovio.common.util.NamedObject;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

/**
 * A settings tree (Empresa > Configuraciones): the page of the node selected is made once, and
 * each time it is shown it is activated, so it loads what is stored; the page left is deactivated.
 */
class TreePanelTest {

	static final List<String> events = new ArrayList<>();

	public static class Page extends AbstractController {
		protected JComponent createComponent() {
			return new JPanel();
		}

		public String getTitle() {
			return getClass().getSimpleName();
		}

		public String getDescription() {
			return getTitle();
		}

		public void onInit() {
			events.add("init " + getTitle());
		}

		public void onActivate() {
			events.add("activate " + getTitle());
		}

		public void onDeactivate() {
			events.add("deactivate " + getTitle());
		}
	}

	public static class Fiscal extends Page {
	}

	public static class Ventas extends Page {
	}

	@Test
	void activatesThePageShownAndDeactivatesThePageLeft() {
		TreePanel panel = new TreePanel() {
			protected JTree createTree() {
				DefaultMutableTreeNode root = new DefaultMutableTreeNode("Configuraciones");
				root.add(new DefaultMutableTreeNode(new NamedObject<>(1, "Datos Fiscales", Fiscal.class)));
				root.add(new DefaultMutableTreeNode(new NamedObject<>(2, "Ventas", Ventas.class)));
				JTree tree = new JTree(root);
				tree.addTreeSelectionListener(this);
				return tree;
			}

			public String getTitle() {
				return "Configuraciones";
			}

			public String getDescription() {
				return getTitle();
			}
		};
		panel.getComponent();
		panel.tree.setSelectionRow(1);
		panel.tree.setSelectionRow(2);
		panel.tree.setSelectionRow(1);
		assertEquals(List.of("init Fiscal", "activate Fiscal", "init Ventas", "deactivate Fiscal", "activate Ventas",
				"deactivate Ventas", "activate Fiscal"), events);
	}
}

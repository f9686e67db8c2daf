/*
 * Drives a TreePanel whose tree holds a root and two page nodes, recording each page's lifecycle
 * calls in a static events list. Selecting a node creates its page once, then activates it. The
 * page left is deactivated after the new page is initialized. The second test gives the panel a
 * Spring context, moves away from a session-aware page and back, and checks that its observer
 * still fires exactly once.
 */
package com.belnovio.cofac.Con.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnovio.common.util.NamedObject;

import java.util.ArrayList;
import java.util.List;

import com.belnovio.cofac.spring.context.AppContext;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * A settings tree (Empresa > Configuraciones): the page of the node selected is made once, and
 * each time it is shown it is activated, so it loads what is stored; the page left is deactivated.
 */
class TreePanelTest {

	/**
	 * Shared by all pages and both tests. The second test clears it when done.
	 */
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

	/** The tree of two pages: the one given, then Ventas. */
	static TreePanel settings(String name, Class<?> page) {
		return new TreePanel() {
			protected JTree createTree() {
				DefaultMutableTreeNode root = new DefaultMutableTreeNode("Configuraciones");
				// Row 0 is the root; row 1 holds the page class given and row 2 holds Ventas.
				root.add(new DefaultMutableTreeNode(new NamedObject<>(1, name, page)));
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
	}

	@Test
	void activatesThePageShownAndDeactivatesThePageLeft() {
		TreePanel panel = settings("Datos Fiscales", Fiscal.class);
		panel.getComponent();
		panel.tree.setSelectionRow(1);
		panel.tree.setSelectionRow(2);
		panel.tree.setSelectionRow(1);
		// First selection: init then activate. Moving to Ventas inits it before deactivating
		// Fiscal. Going back only deactivates Ventas and activates Fiscal, with no second init.
		assertEquals(List.of("init Fiscal", "activate Fiscal", "init Ventas", "deactivate Fiscal", "activate Ventas",
				"deactivate Ventas", "activate Fiscal"), events);
	}

	/** A settings page whose button follows the session, as the pages' actions register themselves. */
	public static class Sucursales extends SessionAwarePanel {
		protected JComponent createComponent() {
			return new JPanel();
		}

		public String getTitle() {
			return "Sucursales";
		}

		public String getDescription() {
			return getTitle();
		}

		protected void reloadData() {
		}

		public void onInit() {
			// Registered in onInit, which runs once per page, so one company change gives one
			// event.
			registerObserver((session, arg) -> events.add("session changed"));
		}
	}

	@Test
	void aPageShownAgainStillFollowsTheSession() throws Exception {
		AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
		spring.registerBean(AppContext.class);
		spring.refresh();
		TreePanel panel = settings("Sucursales", Sucursales.class);
		// The context holding AppContext is handed to the panel before its component is built.
		panel.setApplicationContext(spring);
		panel.getComponent();
		panel.tree.setSelectionRow(1);
		panel.tree.setSelectionRow(2);
		panel.tree.setSelectionRow(1);
		// Only events after the page was shown, left and shown again are kept.
		events.clear();
		// The company change runs on the Swing event thread, and the test waits for it to finish.
		SwingUtilities.invokeAndWait(() -> spring.getBean(AppContext.class).setCompanyId(7));
		spring.close();
		List<String> seen = new ArrayList<>(events);
		events.clear();
		// Exactly one entry: the observer survived deactivation and was not registered twice.
		assertEquals(List.of("session changed"), seen);
	}
}

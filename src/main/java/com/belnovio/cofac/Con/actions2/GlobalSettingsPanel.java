/*
 * Builds the settings navigator tree for the TreePanel base: a hidden root, two header nodes and
 * twelve leaves, each leaf carrying the panel class to show. The panel registers itself as the
 * tree's selection listener and passes itself to NamedTreeCellRenderer. Every row is expanded
 * before the tree is returned. Together with zero toggle clicks and no root handles, this leaves
 * the tree as a fixed, fully open list. getTitle and getDescription supply the fixed Spanish
 * header texts.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.Con.actions.NamedTreeCellRenderer;
import com.belnovio.cofac.Con.actions.TreePanel;
import com.belnovio.cofac.Con.cxc.ConectaServicesPanel;
import com.belnovio.cofac.Con.cxc.ExportFormatPanel;
import com.belnovio.cofac.Con.cxc.ImportSettingsPanel;
import com.belnovio.cofac.Con.cxc.LicenseTreePanel;
import com.belnovio.cofac.Con.cxc.MiscSettingsPanel;
import com.belnovio.cofac.Con.cxc.PathsConfigPanel;
import com.belnovio.cofac.Con.cxc.ReglasContabilidadPanel;
import com.belnovio.cofac.Con.cxc.RespaldoConfigPanel;
import com.belnovio.cofac.Con.cxc.ServerPasswordPanel;
import com.belnovio.cofac.Con.cxc.StampsPanel;
import com.belnovio.cofac.Con.cxc.TaxConfigPanel;
import com.belnovio.cofac.Con.cxc.ValidationConfigPanel;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NamedObject;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

/**
 * Global settings navigator. Each leaf is a NamedObject holding an id, a label and the panel class
 * shown for it, as in the company settings navigator.
 */
public class GlobalSettingsPanel extends TreePanel {
	@Override
	public String getTitle() {
		return "Global » Configuraciones Globales";
	}

	@Override
	public String getDescription() {
		return "Configuraciones globales del sistema";
	}

	@Override
	protected JTree createTree() {
		final DefaultMutableTreeNode root = new DefaultMutableTreeNode("Raíz");

		// Header nodes hold a NamedDescription with a null second value instead of a NamedObject,
		// so they carry no panel class.
		final DefaultMutableTreeNode header1 = new DefaultMutableTreeNode(new NamedDescription("Información General", null));
		// Leaf ids run from 1 to 12 across both headers with no repeats. Each id is paired with a
		// label and the panel class stored in the same NamedObject.
		header1.add(new DefaultMutableTreeNode(new NamedObject(1, "Licencias", LicenseTreePanel.class)));
		header1.add(new DefaultMutableTreeNode(new NamedObject(2, "Timbres", StampsPanel.class)));
		header1.add(new DefaultMutableTreeNode(new NamedObject(3, "CoFac Conecta", ConectaServicesPanel.class)));
		header1.add(new DefaultMutableTreeNode(new NamedObject(4, "Clave del Servidor", ServerPasswordPanel.class)));
		header1.add(new DefaultMutableTreeNode(new NamedObject(5, "Respaldo", RespaldoConfigPanel.class)));
		header1.add(new DefaultMutableTreeNode(new NamedObject(6, "Rutas", PathsConfigPanel.class)));
		header1.add(new DefaultMutableTreeNode(new NamedObject(7, "Misceláneo", MiscSettingsPanel.class)));

		final DefaultMutableTreeNode header2 = new DefaultMutableTreeNode(new NamedDescription("CFDI's", null));
		header2.add(new DefaultMutableTreeNode(new NamedObject(8, "Validaciones", ValidationConfigPanel.class)));
		header2.add(new DefaultMutableTreeNode(new NamedObject(9, "Importación", ImportSettingsPanel.class)));
		header2.add(new DefaultMutableTreeNode(new NamedObject(10, "Exportación", ExportFormatPanel.class)));
		header2.add(new DefaultMutableTreeNode(new NamedObject(11, "Impuestos", TaxConfigPanel.class)));
		header2.add(new DefaultMutableTreeNode(new NamedObject(12, "Contabilidad", ReglasContabilidadPanel.class)));

		root.add(header1);
		root.add(header2);

		// The whole node structure is built before the JTree wraps the root, so the expansion loop
		// below already sees both headers.
		JTree tree = new JTree(root);
		// No click expands or collapses a node; with the hidden handles the tree stays expanded.
		tree.setToggleClickCount(0);
		tree.setRootVisible(false);
		// With single selection, a click selects at most one leaf, so the listener gets at most
		// one panel class to show.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addTreeSelectionListener(this);
		tree.setCellRenderer(new NamedTreeCellRenderer(this));
		tree.setShowsRootHandles(false);

		// The loop re-reads getRowCount on every pass, and expanding a row adds rows below it. At
		// first the headers are rows 0 and 1. Expanding row 0 inserts its seven leaves, which
		// moves the second header to row 8, and the loop later reaches and expands it.
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}

		return tree;
	}

}

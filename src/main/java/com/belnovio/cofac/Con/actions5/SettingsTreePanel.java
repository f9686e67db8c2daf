/*
 * Builds the settings navigator as a fixed Swing tree of two header nodes with twelve leaves each.
 * Each leaf holds a NamedObject with an id, a label and a panel class. createTree wires the panel
 * itself in as the tree's selection listener and cell renderer, so selection events and rendering
 * go through this panel. It then expands every row before returning, so all 24 leaves are visible
 * from the start.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.Con.actions.NamedTreeCellRenderer;
import com.belnovio.cofac.Con.actions.TreePanel;
import com.belnovio.cofac.Con.actions6.BranchListPanel;
import com.belnovio.cofac.Con.actions6.CartaPorteSettingsPanel;
import com.belnovio.cofac.Con.actions6.CertificatesPanel;
import com.belnovio.cofac.Con.actions6.ConfiguracionImssPanel;
import com.belnovio.cofac.Con.actions6.ConfiguracionVentasPanel;
import com.belnovio.cofac.Con.actions6.CreditNoteConfigPanel;
import com.belnovio.cofac.Con.actions6.DonativosConfigPanel;
import com.belnovio.cofac.Con.actions6.AccountingSettingsPanel;
import com.belnovio.cofac.Con.actions6.BlacklistPanel;
import com.belnovio.cofac.Con.actions6.EducativosConfigPanel;
import com.belnovio.cofac.Con.actions6.PayrollSettingsPanel;
import com.belnovio.cofac.Con.actions6.ExportFormatPanel;
import com.belnovio.cofac.Con.actions6.FiscalDataPanel;
import com.belnovio.cofac.Con.actions6.HonorariosConfigPanel;
import com.belnovio.cofac.Con.actions6.InvoiceConfigPage;
import com.belnovio.cofac.Con.actions6.MiscConfigPanel;
import com.belnovio.cofac.Con.actions6.PaymentReceiptSettingsPanel;
import com.belnovio.cofac.Con.actions6.RentalReceiptsSettings;
import com.belnovio.cofac.Con.actions6.SalesSettingsPanel;
import com.belnovio.cofac.Con.actions6.SatAccessPanel;
import com.belnovio.cofac.Con.actions6.TaxRegimePanel;
import com.belnovio.cofac.Con.actions6.TemplateConfigPanel;
import com.belnovio.cofac.Con.actions6.TemplateSettingsPanel;
import com.belnovio.cofac.Con.actions6.TransferConfigPanel2;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NamedObject;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

/**
 * Settings navigator. Each leaf is a NamedObject holding an id, a label and the panel class shown
 * for it.
 */
public class SettingsTreePanel extends TreePanel {
	/**
	 * Title and description are constant strings and read no state.
	 */
	@Override
	public String getTitle() {
		return "Empresa » Configuraciones";
	}

	@Override
	public String getDescription() {
		return "Configuraciones de la empresa";
	}

	@Override
	protected JTree createTree() {
		// The root's label is never displayed, because setRootVisible(false) is applied below.
		// Only its children appear.
		final DefaultMutableTreeNode root = new DefaultMutableTreeNode("Raíz");

		// The header holds a NamedDescription rather than a NamedObject, so it carries a label and
		// a null second value instead of an id and a panel class.
		final DefaultMutableTreeNode header1 = new DefaultMutableTreeNode(new NamedDescription("Información General", null));
		// Leaves appear in the order they are added, not in id order. Here ids 1 to 12 happen to
		// match that order.
		header1.add(new DefaultMutableTreeNode(new NamedObject(1, "Datos Fiscales", FiscalDataPanel.class)));
		header1.add(new DefaultMutableTreeNode(new NamedObject(2, "Sucursales", BranchListPanel.class)));
		header1.add(new DefaultMutableTreeNode(new NamedObject(3, "Certificados (CSD)", CertificatesPanel.class)));
		header1.add(new DefaultMutableTreeNode(new NamedObject(4, "SAT", SatAccessPanel.class)));
		header1.add(new DefaultMutableTreeNode(new NamedObject(5, "Declaración de Impuestos", TaxRegimePanel.class)));
		header1.add(new DefaultMutableTreeNode(new NamedObject(6, "IMSS", ConfiguracionImssPanel.class)));
		header1.add(new DefaultMutableTreeNode(new NamedObject(7, "Contabilidad", AccountingSettingsPanel.class)));
		header1.add(new DefaultMutableTreeNode(new NamedObject(8, "Ventas", ConfiguracionVentasPanel.class)));
		header1.add(new DefaultMutableTreeNode(new NamedObject(9, "Ventas (Local)", SalesSettingsPanel.class)));
		header1.add(new DefaultMutableTreeNode(new NamedObject(10, "Misceláneo", MiscConfigPanel.class)));
		header1.add(new DefaultMutableTreeNode(new NamedObject(11, "Exportación", ExportFormatPanel.class)));
		header1.add(new DefaultMutableTreeNode(new NamedObject(12, "Lista Negra de Clientes", BlacklistPanel.class)));

		final DefaultMutableTreeNode header2 = new DefaultMutableTreeNode(new NamedDescription("Información General", null));
		header2.add(new DefaultMutableTreeNode(new NamedObject(13, "Plantilla de Correo", TemplateConfigPanel.class)));
		header2.add(new DefaultMutableTreeNode(new NamedObject(14, "Facturas", InvoiceConfigPage.class)));
		header2.add(new DefaultMutableTreeNode(new NamedObject(15, "Recibos de Honorarios", HonorariosConfigPanel.class)));
		header2.add(new DefaultMutableTreeNode(new NamedObject(16, "Recibos de Arrendamiento", RentalReceiptsSettings.class)));
		header2.add(new DefaultMutableTreeNode(new NamedObject(17, "Notas de Crédito", CreditNoteConfigPanel.class)));
		header2.add(new DefaultMutableTreeNode(new NamedObject(18, "Donativos", DonativosConfigPanel.class)));
		header2.add(new DefaultMutableTreeNode(new NamedObject(19, "Escuelas", EducativosConfigPanel.class)));
		// Id 24 is added between ids 19 and 20, so it shows above Cartas Porte. Ids are not sorted
		// or checked for gaps, and each one is written by hand.
		header2.add(new DefaultMutableTreeNode(new NamedObject(24, "Traslados", TransferConfigPanel2.class)));
		header2.add(new DefaultMutableTreeNode(new NamedObject(20, "Cartas Porte", CartaPorteSettingsPanel.class)));
		header2.add(new DefaultMutableTreeNode(new NamedObject(21, "Nóminas", PayrollSettingsPanel.class)));
		header2.add(new DefaultMutableTreeNode(new NamedObject(22, "Pagos", PaymentReceiptSettingsPanel.class)));
		header2.add(new DefaultMutableTreeNode(new NamedObject(23, "Plantillas PDF", TemplateSettingsPanel.class)));

		// Both headers are attached before the JTree exists, so the model built from root already
		// contains every node and no insert events are needed.
		root.add(header1);
		root.add(header2);

		// JTree(TreeNode) wraps root in a DefaultTreeModel. Nodes added to root directly after
		// this point would not notify the tree.
		JTree tree = new JTree(root);
		// A toggle click count of 0 means no click expands or collapses a node. With the hidden
		// handles below, the tree stays fully expanded.
		tree.setToggleClickCount(0);
		// Hiding the root leaves the two header nodes as the top-level rows.
		tree.setRootVisible(false);
		// Only one settings node can be selected at a time.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		// Passing this requires the panel to implement TreeSelectionListener. With single
		// selection, each change reports at most one selected leaf or header.
		tree.addTreeSelectionListener(this);
		// The renderer receives the panel, so cell labels are produced in the panel's context
		// rather than by the default renderer.
		tree.setCellRenderer(new NamedTreeCellRenderer(this));
		tree.setShowsRootHandles(false);

		// getRowCount grows as rows expand, so the loop reaches children made visible in earlier
		// passes. It starts with 2 rows. Expanding row 0 adds 12, which moves the second header to
		// row 13, where the loop still expands it.
		for (int i = 0; i < tree.getRowCount(); i++) {
			// expandRow has no effect on leaf rows. Traced through: row 0 expands and yields 14
			// rows, rows 1 to 12 are leaves, row 13 expands and yields 26 rows, and the loop ends
			// at i = 26.
			tree.expandRow(i);
		}

		// The tree is returned fully expanded with nothing selected.
		return tree;
	}

}

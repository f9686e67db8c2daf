/*
 * Edits a ledger account (CuentaContableDto) in a modal form. fillAccount builds the layout,
 * copies the DTO into the fields and shows the dialog, so it must run before onConfirm, which
 * reads the account it stored. onConfirm validates the inputs, writes them back into that same DTO
 * and passes it to accountService. The SAT grouping code is picked from a tree or a filterable
 * table, each built from groupingCodes on first use and cached. The choice is kept as text in a
 * read-only field and split back into code and name on confirm.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.cofac.Con.dialogs.TreeSelectorDialog;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.global.cfdi.CodigoAgrupadorSatDto;
import com.belnovio.common.swing.components.DateField;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.text.MaskFormatter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.lang3.StringUtils;

public class AccountDialog extends FormDialog
{

	/**
	 * Service that onConfirm uses to store the account.
	 */
	com.belnovio.cofac.report.RecordService accountService;
	/**
	 * Code template: each '0' marks a digit slot (see createContent), and fillAccount shows it
	 * unchanged when the account has no code yet.
	 */
	String mask;

	JTextField parentCodeField;
	JTextField parentNameField;
	JFormattedTextField codeField;
	JTextField nameField;
	DateField dateField;
	JCheckBox inactiveBox;
	JComboBox natureCombo;
	JComboBox typeCombo;
	JCheckBox majorBox;
	JTextField groupingCodeField;
	JTextField levelField;

	/**
	 * SAT grouping codes the selectors are built from; only the values are read, and entries with
	 * nivel 0 or less are left out of both selectors.
	 */
	Map<String, CodigoAgrupadorSatDto> groupingCodes;

	/**
	 * Built on first use and reused afterwards, so later changes to groupingCodes do not show up
	 * in a selector that already exists.
	 */
	TreeSelectorDialog groupingTreeDialog;
	FilterableTableDialog groupingTableDialog;

	//State
	CuentaContableDto account;
	/**
	 * Set by fillAccount and read in onConfirm to choose how an account with id 0 is stored.
	 */
	boolean sequential;
	
	public AccountDialog(Window owner, String mask,
		com.belnovio.cofac.report.RecordService accountService, Map<String, CodigoAgrupadorSatDto> groupingCodes)
	{
		super(owner);
		this.mask = mask;
		this.accountService = accountService;
		this.groupingCodes = groupingCodes;
	}

	@Override
	protected JComponent createContent()
	{
		parentCodeField = GuiUtils.createTextField();
		parentNameField = GuiUtils.createTextField();
		
		try
		{
			// Example: mask "000-000" becomes the MaskFormatter pattern "###-###", one digit per
			// slot with a literal hyphen; the '0' placeholder makes unfilled slots show as 0, so
			// the untouched field reads like the mask itself.
			MaskFormatter formatter = new MaskFormatter(StringUtils.replaceChars(mask, '0', '#'));
			formatter.setPlaceholderCharacter('0');
			codeField = new JFormattedTextField(formatter);
		}
		catch(ParseException ex)
		{
			// A mask that MaskFormatter cannot parse stops the dialog from being built.
			throw new RuntimeException("El formato o máscara no es válido");
		}
		
		nameField = GuiUtils.createTextField();
		dateField = GuiUtils.createDateField("dd-MM-yyyy");
		inactiveBox = GuiUtils.createCheckBox(null);
		natureCombo = GuiUtils.createComboBox();
		typeCombo = GuiUtils.createComboBox();
		majorBox = GuiUtils.createCheckBox(null);
		groupingCodeField = GuiUtils.createTextField();
		levelField = GuiUtils.createTextField();
		
		natureCombo.addItem("Deudora");
		natureCombo.addItem("Acreedora");
		
		typeCombo.addItem("Activo");
		typeCombo.addItem("Pasivo");
		typeCombo.addItem("Capital");
		typeCombo.addItem("Resultados");
		typeCombo.addItem("Orden");
		typeCombo.addItem("Complementaria");

		// The fixed strings above are the values onConfirm writes into naturaleza and tipo, and
		// the values fillAccount tries to select.
		GuiUtils.makeAutocompletionComboBox(natureCombo);
		GuiUtils.makeAutocompletionComboBox(typeCombo);

		// Labels sit in columns 1 and 5, fields in 3 and 7, and the three grouping-code buttons in
		// 10, 12 and 14; rows alternate content with 3dlu gaps, and the button bar on row 21
		// follows a wider 5dlu gap.
		FormLayout layout = new FormLayout(
			"p, 3dlu, 70dlu, 10dlu, p, 3dlu, 70dlu, 50dlu, 2dlu, p, 2dlu, p, 2dlu, p",
			"p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 5dlu, p");

		PanelBuilder builder = new PanelBuilder(layout);
		CellConstraints cc = new CellConstraints();
		builder.setDefaultDialogBorder();
		
		builder.addLabel("Subcuenta de", cc.xy(1, 1));
		// The parent account fields are display-only and are skipped by focus traversal.
		builder.add(GuiUtils.setNotFocusable(GuiUtils.setReadOnly(parentCodeField)), cc.xy(3, 1));
		builder.add(GuiUtils.setNotFocusable(GuiUtils.setReadOnly(parentNameField)), cc.xyw(3, 3, 6));
		
		builder.addSeparator("Información", cc.xyw(1, 5, 10, "f, f"));
		
		builder.addLabel("Cuenta", cc.xy(1, 7));
		builder.add(codeField, cc.xy(3, 7));
		
		builder.addLabel("Nombre", cc.xy(1, 9));
		builder.add(nameField, cc.xyw(3, 9, 6));
		
		builder.addLabel("Registro", cc.xy(1, 11));
		builder.add(dateField, cc.xy(3, 11));

		builder.addLabel("¿Esta Inactiva?", cc.xy(5, 11));
		builder.add(inactiveBox, cc.xy(7, 11));
		
		builder.addLabel("Naturaleza", cc.xy(1, 13));
		builder.add(natureCombo, cc.xy(3, 13));

		builder.addLabel("¿Es de Mayor?", cc.xy(5, 13));
		builder.add(majorBox, cc.xy(7, 13));
		
		builder.addLabel("Tipo", cc.xy(1, 15));
		builder.add(typeCombo, cc.xy(3, 15));
		
		Object openGroupingTreeAction = null;
		Object openGroupingTableAction = null;
		
		builder.addLabel("Código Agrupador", cc.xy(1, 17));
		// Read-only so the user cannot type into it; this class writes it as "code - name" in
		// fillAccount and showGroupingTable, with the tree node's text, or clears it.
		builder.add(GuiUtils.setReadOnly(groupingCodeField), cc.xyw(3, 17, 6));
		
		JButton findGroupingCodeButton;
		builder.add(findGroupingCodeButton = GuiUtils.createButton(new FindGroupingCodeAction(this)), cc.xy(10, 17));
		builder.add(GuiUtils.createButton(new SatCodeSearchAction(this)), cc.xy(12, 17));
		
		JButton quitarRelacionButton;
		builder.add(quitarRelacionButton = GuiUtils.createButton(new QuitarRelacionAction(this)), cc.xy(14, 17));
		
		builder.addLabel("Nivel", cc.xy(1, 19));
		builder.add(GuiUtils.setNotFocusable(GuiUtils.setReadOnly(levelField)), cc.xy(3, 19));
		
		builder.add(createAcceptCancelPanel(), cc.xyw(1, 21, 10, "c, c"));
		
		// Enter moves focus through code, name, date, inactive, nature, major and type, then to
		// the find button, and from there, or from the remove-relation button, to Accept.
		bindEnterNavigation(codeField, nameField);
		bindEnterNavigation(nameField, dateField);
		bindEnterNavigation(dateField, inactiveBox);
		bindEnterNavigation(inactiveBox, natureCombo);
		// For the combos the binding goes on the editor component rather than on the combo itself.
		bindEnterNavigation((JComponent)natureCombo.getEditor().getEditorComponent(), majorBox);
		bindEnterNavigation(majorBox, typeCombo);
		bindEnterNavigation((JComponent)typeCombo.getEditor().getEditorComponent(), findGroupingCodeButton);
				
		bindEnterNavigation(findGroupingCodeButton, getAcceptButton());
		bindEnterNavigation(quitarRelacionButton, getAcceptButton());
		
		return builder.getPanel();
	}

	public boolean fillAccount(CuentaContableDto s, boolean sequential)
	{
		// The fields are assigned only in createContent, so the layout must exist before any of
		// them is filled.
		buildLayout();
		
		this.account = s;
		this.sequential = sequential;

		parentCodeField.setText(s.getSubcuentaDeCuenta());
		parentNameField.setText(s.getSubcuentaDeNombre());

		// An account with no code starts from the mask, e.g. "000-000", which the user then types
		// over.
		codeField.setText(s.getCuenta() != null ? s.getCuenta() : mask );
		nameField.setText(s.getNombre());
		dateField.setDate(s.getRegistro());
		inactiveBox.setSelected(s.isInactiva());
		natureCombo.setSelectedItem(s.getNaturaleza());
		typeCombo.setSelectedItem(s.getTipo());
		majorBox.setSelected(s.isMayor());
		
		// trimToNull treats null, empty and blank codes alike, leaving the field empty.
		if (StringUtils.trimToNull(s.getCodigoAgrupador()) != null)
		{
			groupingCodeField.setText(s.getCodigoAgrupador() + " - " + s.getCodigoAgrupadorNombre());
		}
		else 
		{
			groupingCodeField.setText(null);
		}
		
		levelField.setText(Integer.toString(s.getNivel()));
		
		// Selecting the whole code lets the first keystrokes replace it.
		codeField.selectAll();
		codeField.requestFocus();

		// onConfirm writes into the same object passed in here, and getAccount returns that
		// object.
		return showDialog();
	}

	public CuentaContableDto getAccount()
	{
		return account;
	}
	
	@Override
	public void onConfirm()
	{
		// Blank or whitespace-only input becomes null and fails the checks below; nothing has been
		// written to the DTO before a check throws.
		String code = StringUtils.trimToNull(codeField.getText());
		String name = StringUtils.trimToNull(nameField.getText());
		Date date = dateField.getDate();
				
		if(code == null) throw new RuntimeException("El número de cuenta es inválido");
		if(name == null) throw new RuntimeException("El nombre de la cuenta es inválido");
		if(date == null) throw new RuntimeException("La fecha de registro es inválida");
		
		account.setCuenta(code);
		account.setNombre(name);
		account.setRegistro(date);
		account.setInactiva(inactiveBox.isSelected());
		account.setNaturaleza(natureCombo.getSelectedItem().toString());
		account.setTipo(typeCombo.getSelectedItem().toString());
		account.setMayor(majorBox.isSelected());
		account.setAfectable(true);
		// Derived key without hyphens, e.g. "101-002" becomes "101002".
		account.setCuentaSinGuiones(StringUtils.replace(account.getCuenta(), "-", ""));
		
		// An empty field sets both grouping properties to empty strings rather than null.
		String codigoAgrupador = StringUtils.trimToNull(groupingCodeField.getText());
		
		if (codigoAgrupador != null)
		{
			// the field holds "code - name"
			String[] parts = StringUtils.splitByWholeSeparator(codigoAgrupador, " - ");
			// Example: "101.01 - Caja" splits into "101.01" and "Caja"; the text needs the " - "
			// separator for parts[1] to exist.
			account.setCodigoAgrupador(StringUtils.trimToEmpty(parts[0]));
			account.setCodigoAgrupadorNombre(StringUtils.trimToEmpty(parts[1]));
		}
		else 
		{
			account.setCodigoAgrupador("");
			account.setCodigoAgrupadorNombre("");
		}
		
		if(account.getId() == 0 )
		{
			if(!sequential)
			{
				int id = accountService.saveCuentaContable(account);
				account.setId(id);
			}
			else
			{
				int id = accountService.deleteCuentaContable(account);
				account.setId(id);
			}
		}
		else
		{
			accountService.deactivateCuentaContable(account);
		}
	}
	
	final void showGroupingTree()
	{
		if (groupingTreeDialog == null)
		{
			// Fixed headings for the top-level groups and the short- and long-term splits; their
			// user objects are plain strings, so isDescriptionNode rejects them.
			DefaultMutableTreeNode root = new DefaultMutableTreeNode("Códigos Agrupadores");

			DefaultMutableTreeNode activo_node = new DefaultMutableTreeNode("Activo");
			DefaultMutableTreeNode activo_corto_plazo_node = new DefaultMutableTreeNode("Activo a corto plazo");
			DefaultMutableTreeNode activo_largo_plazo_node = new DefaultMutableTreeNode("Activo a largo plazo");

			DefaultMutableTreeNode pasivo_node = new DefaultMutableTreeNode("Pasivo");
			DefaultMutableTreeNode pasivo_corto_plazo_node = new DefaultMutableTreeNode("Pasivo a corto plazo");
			DefaultMutableTreeNode pasivo_largo_plazo_node = new DefaultMutableTreeNode("Pasivo a largo plazo");

			DefaultMutableTreeNode capital_node = new DefaultMutableTreeNode("Capital contable");
			DefaultMutableTreeNode ingresos_node = new DefaultMutableTreeNode("Ingresos");
			DefaultMutableTreeNode costos_node = new DefaultMutableTreeNode("Costos");
			DefaultMutableTreeNode gastos_node = new DefaultMutableTreeNode("Gastos");
			DefaultMutableTreeNode resultado_integral_node = new DefaultMutableTreeNode("Resultado integral de financiamiento");
			DefaultMutableTreeNode cuentas_orden_node = new DefaultMutableTreeNode("Cuentas de orden");

			List<CodigoAgrupadorSatDto> list = new ArrayList<CodigoAgrupadorSatDto>();
			// Maps a code to its node; the headings are seeded under their codes so that grouping
			// codes can hang beneath them.
			Map<String, DefaultMutableTreeNode> codeNodeMap = new HashMap<String, DefaultMutableTreeNode>();

			codeNodeMap.put("100", activo_node);
			codeNodeMap.put("100.01", activo_corto_plazo_node);
			codeNodeMap.put("100.02", activo_largo_plazo_node);
			codeNodeMap.put("200", pasivo_node);
			codeNodeMap.put("200.01", pasivo_corto_plazo_node);
			codeNodeMap.put("200.02", pasivo_largo_plazo_node);
			codeNodeMap.put("300", capital_node);
			codeNodeMap.put("400", ingresos_node);
			codeNodeMap.put("500", costos_node);
			codeNodeMap.put("600", gastos_node);
			codeNodeMap.put("700", resultado_integral_node);
			codeNodeMap.put("800", cuentas_orden_node);

			// This first pass creates a node for every code with nivel above 0, so every parent is
			// in the map before the second pass does any linking.
			for (CodigoAgrupadorSatDto code : groupingCodes.values())
			{
				if (code.getNivel() > 0)
				{
					list.add(code);
					codeNodeMap.put(code.getCuenta(), new DefaultMutableTreeNode(new NamedDescription(code.getCuenta(), code.getNombre())));
				}
			}

			// Sorting before linking makes children appear under each parent in sorted order,
			// because add appends.
			Collections.sort(list, new CodigoAgrupadorTextProvider(this));

			for (CodigoAgrupadorSatDto i : list)
			{
				DefaultMutableTreeNode node = codeNodeMap.get(i.getCuenta());
				// To be found here, a code's subcuentaDe must be a heading key or the code of
				// another entry with nivel above 0.
				codeNodeMap.get(i.getSubcuentaDe()).add(node);
			}

			root.add(activo_node);
				activo_node.add(activo_corto_plazo_node);
				activo_node.add(activo_largo_plazo_node);
			root.add(pasivo_node);
				pasivo_node.add(pasivo_corto_plazo_node);
				pasivo_node.add(pasivo_largo_plazo_node);
			root.add(capital_node);
			root.add(ingresos_node);
			root.add(costos_node);
			root.add(gastos_node);
			root.add(resultado_integral_node);
			root.add(cuentas_orden_node);

			// With false, a node counts as a leaf when it has no children, so a heading with no
			// codes under it renders as a leaf.
			DefaultTreeModel codeTreeModel = new DefaultTreeModel(root, false);

			JTree codeTree = new JTree(codeTreeModel);
			// Hiding the root while showing handles makes the headings appear as top-level
			// entries.
			codeTree.setRootVisible(false);
			codeTree.setShowsRootHandles(true);
			codeTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

			DefaultTreeCellRenderer r = new DefaultTreeCellRenderer();
			r.setLeafIcon(null);
			r.setOpenIcon(null);
			r.setClosedIcon(null);
			codeTree.setCellRenderer(r);

			// The lambda hands the tree to isDescriptionNode as the test for its current
			// selection.
			groupingTreeDialog = new TreeSelectorDialog(
				this,
				codeTree,
				codeTree1 -> isDescriptionNode((JTree) codeTree1));
			groupingTreeDialog.setTitle("Códigos de Agrupación");
			groupingTreeDialog.setFormTitle("Códigos de Agrupación");
			groupingTreeDialog.setFormDescription("Seleccione un código de agrupación");
		}

		if (groupingTreeDialog.showWithTreeFocus())
		{
			DefaultMutableTreeNode node = groupingTreeDialog.getSelectedNode();
			// Code nodes hold NamedDescription user objects, and this cast relies on that.
			NamedDescription desc = (NamedDescription) node.getUserObject();
			groupingCodeField.setText(desc.toString());
		}
	}

	// Only actual grouping codes are selectable, not the category headings.
	private boolean isDescriptionNode(JTree tree)
	{
		// No selection, or a heading node whose user object is a String, gives false.
		TreePath path = tree.getSelectionPath();
		if (path != null)
		{
			DefaultMutableTreeNode node2 = (DefaultMutableTreeNode) path.getLastPathComponent();
			Object obj = node2.getUserObject();
			if (obj instanceof NamedDescription)
			{
				return true;
			}
		}
		return false;
	}
	
	final void showGroupingTable()
	{
		if (groupingTableDialog == null)
		{
			// Same filter and sort order as the tree, but as a flat list whose rows show nivel,
			// cuenta and nombre.
			List list = new ArrayList(); 
		
			for (CodigoAgrupadorSatDto code : groupingCodes.values())
			{
				if (code.getNivel() > 0)
				{
					list.add(code);
				}
			}
			
			Collections.sort(list, new CodigoAgrupadorTextProvider(this));
		
			groupingTableDialog = new FilterableTableDialog<>(
				this, list, CodigoAgrupadorSatDto.class,
				new PojoColumn[] {
					new DefaultPojoColumn("nivel", "Nivel", "Nivel de la Cuenta"),
					new DefaultPojoColumn("cuenta", "Código", "Cuenta Agrupadora"),
					new DefaultPojoColumn("nombre", "Nombre", "Descripción de la cuenta agrupadora"),
				});
			groupingTableDialog.buildLayout();
			groupingTableDialog.setSize(600, 500);
			groupingTableDialog.setTitle("Códigos de Agrupación");
			groupingTableDialog.setFormTitle("Códigos de Agrupación");
			groupingTableDialog.setFormDescription("Seleccione un código de agrupación");
		}
		
		// A selection is written as "code - name", the form onConfirm splits.
		if (groupingTableDialog.showWithoutData())
		{
			CodigoAgrupadorSatDto code = (CodigoAgrupadorSatDto)groupingTableDialog.getSelectedPojo();
			groupingCodeField.setText(code.getCuenta() + " - " + code.getNombre());
		}
	}

	final void clearGroupingCode()
	{
		// An empty field makes onConfirm store an empty grouping code and name.
		groupingCodeField.setText(null);
	}
}

/*
 * Swing panel for maintaining a company's chart of accounts. reloadData fetches every account,
 * sorts it and rebuilds a JTree whose nodes wrap each CuentaContableDto in a NamedObject, and
 * selection changes fill the read-only detail fields. Adding, editing, deleting and SAT
 * grouping-code assignment act on the selected nodes, call the record service and then patch the
 * tree model in place instead of reloading it. Each import passes canImportCatalog and then runs a
 * named worker thread with a ProgressDialog. The SAT code map and the edit, movements and SAT
 * selector dialogs are built on first use and cached in fields.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.Con.Catalogos.AccountDialog;
import com.belnovio.cofac.Con.Catalogos.AuxiliaryMovementsDialog;
import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.Con.config.forms.FormatMaskDialog;
import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.cofac.Con.dialogs.TreeSelectorDialog;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.facade.reports.ComprobanteReportData;
import com.belnovio.cofac.facade.reports.DelegatingReportData;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.util2.CuentaContableExcel;
import com.belnovio.cofac.util2.DtoCopier;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.NamedObjectFactory;
import com.belnovio.cofac.util2.PolizaUtils;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.CuentaContableTreeDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.cfdi.CodigoAgrupadorSatDto;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.DateField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;
import net.sf.jasperreports.engine.JRPrintHyperlink;
import net.sf.jasperreports.engine.JRPrintHyperlinkParameter;
import net.sf.jasperreports.view.JRHyperlinkListener;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.eclipse.core.runtime.Assert;

public class AccountCatalogPanel extends AbstractFormPanel implements JRHyperlinkListener
{
	/**
	 * Root holds a plain String, and every node below it holds a NamedObject wrapping a
	 * CuentaContableDto; the handlers tell the two apart by level, isRoot or an instanceof test.
	 */
	JTree accountTree;
	JPopupMenu popupMenu;
	JTextField formatField;
	/**
	 * Raw combo holding the two item strings "Periodo" and "Ejercicio"; the selected text itself
	 * is what gets saved.
	 */
	JComboBox consecutiveCombo;
	JTextField parentAccountField;
	JTextField parentNameField;
	JTextField accountField;
	JTextField nameField;
	DateField registerDateField;
	JCheckBox inactiveCheckBox;
	JTextField natureField;
	JTextField typeField;
	JCheckBox majorCheckBox;
	JTextField satCodeField;
	JTextField levelField;
	
	/**
	 * Cached editor shared by addAccount and editAccount; it is built with the format mask and SAT
	 * map in force at that moment, and reloadData nulls it so the next use rebuilds it.
	 */
	AccountDialog accountEditDialog;
	
	/**
	 * Built once, with the account selected on the first showMovements call, and reused after
	 * that; later calls only change its description.
	 */
	AuxiliaryMovementsDialog movementsDialog;
	
	/**
	 * Lazily filled by getSatCodes and never cleared, so it stays the same across reloadData
	 * calls; keyed by each code's cuenta.
	 */
	Map<String, CodigoAgrupadorSatDto> satCodes;
	/**
	 * Tree selector over the SAT grouping codes, built on the first assignSatCode call and reused.
	 */
	TreeSelectorDialog satCodeDialog;
	/**
	 * Filterable table over the SAT codes with nivel above zero, built on the first
	 * assignSatCodeFromTable call and reused.
	 */
	FilterableTableDialog satCodeTable;
	
	@Override
	public String getTitle()
	{
		return "Empresa \u00bb Cat\u00e1logo de Cuentas Contables";
	}

	@Override
	public String getDescription()
	{
		return "Administra el cat\u00e1logo de cuentas contables";
	}
	
	@Override
	protected JComponent createFormContent()
	{
		// The root's user object is a String, not a NamedObject, so code below must never cast it
		// to an account.
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Cuentas Contables");
        DefaultTreeModel treeModel = new DefaultTreeModel(rootNode, false);
		
        accountTree = new JTree(treeModel);
        accountTree.setRootVisible(true);
        accountTree.setShowsRootHandles(false);
        // Discontiguous selection lets the SAT assignment methods apply one code to several
        // accounts at once; single-account handlers read only getSelectionPath.
        accountTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        
        DefaultTreeCellRenderer treeCellRenderer = new DefaultTreeCellRenderer();
        // Clearing all three icons leaves text only, whether a node is a leaf or a folder.
        treeCellRenderer.setLeafIcon(null);
        treeCellRenderer.setOpenIcon(null);
        treeCellRenderer.setClosedIcon(null);
        accountTree.setCellRenderer(treeCellRenderer);
		
        // The popup repeats the first five toolbar actions so they can be reached by
        // right-clicking a node.
        popupMenu = new JPopupMenu();
        popupMenu.add(new JMenuItem(new AddSameLevelAccountAction(this)));
        popupMenu.add(new JMenuItem(new AddSubAccountAction(this)));
        popupMenu.add(new JSeparator(JSeparator.HORIZONTAL));
        popupMenu.add(new JMenuItem(new EditAccountAction(this)));
        popupMenu.add(new JMenuItem(new DeleteAccountAction(this)));
        popupMenu.add(new JMenuItem(new PrintAuxMovementsAction(this)));
        
		formatField = GuiUtils.createTextField();
		consecutiveCombo = GuiUtils.createAutocompletionComboBox();
		parentAccountField = GuiUtils.createTextField();
		parentNameField = GuiUtils.createTextField();
		accountField = GuiUtils.createTextField();
		nameField = GuiUtils.createTextField();
		registerDateField = GuiUtils.createDateField("dd-MM-yyyy");
		inactiveCheckBox = GuiUtils.createCheckBox(null);
		inactiveCheckBox.setEnabled(false);
		natureField = GuiUtils.createTextField();
		typeField = GuiUtils.createTextField();
		majorCheckBox = GuiUtils.createCheckBox(null);
		majorCheckBox.setEnabled(false);
		satCodeField = GuiUtils.createTextField();
		levelField = GuiUtils.createTextField();
		
		// Only these two values are offered; saveConsecutiveNumber stores whichever text is
		// selected.
		consecutiveCombo.addItem("Periodo");
		consecutiveCombo.addItem("Ejercicio");
		
		// HTML so the multi-line note wraps inside a single JLabel placed at the bottom of the
		// form.
		StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        sb.append("<b>Nota:</b> <br/>Solo debe asignar el c\u00f3digo agrupador del SAT a cuentas de mayor y subcuentas de mayor de primer nivel.");
        sb.append("<br/>A las cuentas de mayor se les asigna los c\u00f3digos agrupadores de nivel 1 y a las subcuentas se les asigna los c\u00f3digos agrupadores de nivel 2.");
        sb.append("<br/>Si para esta empresa solo maneja cuentas de mayor (sin subcuentas) entonces los c\u00f3digos agrupadores que debe asignar son los del nivel 2.");
        sb.append("</html>");

        JPanel panel1 = new JPanel();
		panel1.setLayout(new MigLayout("insets 0"));
		panel1.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddSameLevelAccountAction(this))));
		panel1.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddSubAccountAction(this))));
		panel1.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditAccountAction(this))));
		panel1.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteAccountAction(this))));
		panel1.add(GuiUtils.reporteForm(GuiUtils.createButton(new PrintAuxMovementsAction(this))));
		
		panel1.add(new JSeparator(JSeparator.VERTICAL), "gapleft 5, gapright 5, growy");
		panel1.add(GuiUtils.reporteForm(GuiUtils.createButton(new SatAssignAction(this))));
		panel1.add(GuiUtils.reporteForm(GuiUtils.createButton(new SatGroupingCodeAction(this))));
		
		panel1.add(new JSeparator(JSeparator.VERTICAL), "gapleft 5, gapright 5, growy");
		panel1.add(GuiUtils.reporteForm(GuiUtils.createButton(new CatalogLayoutAction(this))));
		panel1.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportAccountsAction(this))));
		panel1.add(GuiUtils.reporteForm(GuiUtils.createButton(new AccountPrintAction(this))));
		
        // Eleven columns and twenty-seven rows; the tree alone fills column 1 over all rows, and
        // the form fields use the odd columns 3 to 9 and the odd rows.
        FormLayout layout = new FormLayout(
                "200dlu, 10dlu, p, 3dlu, 70dlu, 10dlu, p, 3dlu, 70dlu, 50dlu, p:grow",
                "p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 10dlu, p:grow");
        
        PanelBuilder builder = new PanelBuilder(layout);
        builder.setDefaultDialogBorder();
        CellConstraints cc = new CellConstraints();
		
        builder.add(new JScrollPane(accountTree), cc.xywh(1, 1, 1, 27, "f, f"));
        
        builder.addLabel("Formato o M\u00e1scara", cc.xy(3, 1));
        builder.add(GuiUtils.setReadOnly(formatField), cc.xy(5, 1));
        builder.add(GuiUtils.createButton(new ModificarAction(this)), cc.xy(7, 1));
        
        builder.addLabel("N\u00famero Consecutivo", cc.xy(3, 3));
        builder.add(consecutiveCombo, cc.xy(5, 3));
        builder.add(GuiUtils.createButton(new GuardarAction(this)), cc.xy(7, 3));
        
        // Toolbar panel spans columns 3 to 6, left aligned and vertically centred.
        builder.add(panel1, cc.xyw(3, 5, 4, "l, c"));
        
        builder.addLabel("Subcuenta de", cc.xy(3, 7));
        builder.add(GuiUtils.setReadOnly(parentAccountField), cc.xy(5, 7));
        builder.add(GuiUtils.setReadOnly(parentNameField), cc.xyw(5, 9, 6));
        
        builder.addSeparator("Informaci\u00f3n", cc.xyw(3, 11, 8, "f, f"));
        
        builder.addLabel("Cuenta", cc.xy(3, 13));
        builder.add(GuiUtils.setReadOnly(accountField), cc.xy(5, 13));
        builder.addLabel("Nombre", cc.xy(3, 15));
        builder.add(GuiUtils.setReadOnly(nameField), cc.xyw(5, 15, 6));
        builder.addLabel("Registro", cc.xy(3, 17));
        builder.add(GuiUtils.setReadOnly(registerDateField), cc.xy(5, 17));
        builder.addLabel("\u00bfEst\u00e1 Inactiva?", cc.xy(7, 17));
        builder.add(inactiveCheckBox, cc.xy(9, 17));
        builder.addLabel("Naturaleza", cc.xy(3, 19));
        builder.add(GuiUtils.setReadOnly(natureField), cc.xy(5, 19));
        builder.addLabel("\u00bfEs de Mayor?", cc.xy(7, 19));
        builder.add(majorCheckBox, cc.xy(9, 19));
        builder.addLabel("Tipo", cc.xy(3, 21));
        builder.add(GuiUtils.setReadOnly(typeField), cc.xy(5, 21));
        builder.addLabel("C\u00f3digo Agrupador", cc.xy(3, 23));
        builder.add(GuiUtils.setReadOnly(satCodeField), cc.xyw(5, 23, 6));
        builder.addLabel("Nivel", cc.xy(3, 25));
        builder.add(GuiUtils.setReadOnly(levelField), cc.xy(5, 25));
        
        builder.add(new JLabel(sb.toString()), cc.xyw(3, 27, 9, "l, t"));

        // Listeners are attached last, after every field they update has been created.
        accountTree.addMouseListener(new MouseClickRelay(this));
		accountTree.addTreeSelectionListener(new TreeSelectionRelay(this));
		
		return builder.getPanel();
	}

	/**
	 * Format as displayed, with '0' placeholders; trimmed and never null, so an empty field yields
	 * "".
	 */
	private String getFormatText() 
	{
		return StringUtils.trimToEmpty(formatField.getText());
	}
	
	/**
	 * Converts the displayed mask back to the '#' form the dialogs expect, for example
	 * "000-00-000" becomes "###-##-###".
	 */
	private String getFormatMask()
	{
		return StringUtils.replaceChars(getFormatText(), '0', '#');
	}
	
	
	/**
	 * Only single clicks that land on a node count; left clicks return early, so only other
	 * buttons select the closest row and open the popup. Setting the row replaces any multiple
	 * selection, so the popup actions always see one path.
	 */
	final void onMouseClick(MouseEvent evt)
	{
		if (evt.getClickCount() != 1)
			return;
		
		TreePath treePath = accountTree.getPathForLocation(evt.getX(), evt.getY());
		if (treePath == null)
			return;
		
		if (SwingUtilities.isLeftMouseButton(evt))
			return;
		
		int selectedRow = accountTree.getClosestRowForLocation(evt.getX(), evt.getY());
        accountTree.setSelectionRow(selectedRow);
		
		popupMenu.show(accountTree, evt.getX(), evt.getY());
	}
	
	/**
	 * Details are shown only when exactly one node is selected and it is not the root (level 0);
	 * any other state, including multiple selection or a cleared selection, blanks the fields.
	 */
	final void onTreeSelectionChanged(TreeSelectionEvent evt)
	{
		CuentaContableDto cuenta = null;
		
		if (accountTree.getSelectionCount() == 1 && evt.getNewLeadSelectionPath() != null)
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)evt.getNewLeadSelectionPath().getLastPathComponent();
			if (node.getLevel() > 0)
				cuenta = (CuentaContableDto)((NamedObject)node.getUserObject()).getObject();
		}
		
		showAccountDetails(cuenta);
	}
	
	/**
	 * The first call loads every grouping code ordered by cuenta and keys it by cuenta.
	 * Collectors.toMap throws IllegalStateException if two codes share the same cuenta.
	 */
	final Map<String, CodigoAgrupadorSatDto> getSatCodes()
	{
		if (satCodes == null)
			satCodes = getCompanyService().findCodigosAgrupador(null, CollectionUtils.<Order>toList(Order.asc("e.cuenta")), -1, -1).stream().collect(Collectors.toMap(dto -> dto.getCuenta(), dto -> dto));
		
		return satCodes;
	}
	
	/**
	 * A null account clears every field; otherwise the SAT field shows "code - name" only when the
	 * account's grouping code is in the SAT map, and stays empty if it is not.
	 */
	private void showAccountDetails(CuentaContableDto cuenta)
	{
		if (cuenta != null)
		{
			parentAccountField.setText(cuenta.getSubcuentaDeCuenta());
			parentNameField.setText(cuenta.getSubcuentaDeNombre());
			accountField.setText(cuenta.getCuenta());
			nameField.setText(cuenta.getNombre());
			registerDateField.setDate(cuenta.getRegistro());
			inactiveCheckBox.setSelected(cuenta.isInactiva());
			natureField.setText(cuenta.getNaturaleza());
			typeField.setText(cuenta.getTipo());
			majorCheckBox.setSelected(cuenta.isMayor());
			CodigoAgrupadorSatDto satCode = getSatCodes().get(cuenta.getCodigoAgrupador());
			satCodeField.setText(satCode != null ? satCode.getCuenta() + " - " + satCode.getNombre() : null);
			levelField.setText(Integer.toString(cuenta.getNivel()));
		}
		else
		{
			parentAccountField.setText(null);
			parentNameField.setText(null);
			accountField.setText(null);
			nameField.setText(null);
			registerDateField.setDate(null);
			inactiveCheckBox.setSelected(false);
			natureField.setText(null);
			typeField.setText(null);
			majorCheckBox.setSelected(false);
			satCodeField.setText(null);
			levelField.setText(null);
		}
	}

	@Override
	protected void reloadData()
	{
		// A non-editable session disables the widgets and skips the load, leaving the tree with
		// only its root.
		accountTree.setEnabled(getSession().isEditable());
		formatField.setEnabled(getSession().isEditable());
		consecutiveCombo.setEnabled(getSession().isEditable());
		
		// Forces the edit dialog to be rebuilt on its next use, so it picks up the format and SAT
		// codes current after the reload.
		accountEditDialog = null;
		
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)accountTree.getModel().getRoot();
		// Children are removed and the model reloaded before rebuilding, so old nodes never mix
		// with new ones.
		root.removeAllChildren();
		((DefaultTreeModel)accountTree.getModel()).reload();
		
		if (getSession().isEditable())
		{
			List<CuentaContableDto> cuentas = getCatalogoDao().findCuentasContables(null, null, -1, -1);
			
			String format = getCatalogoDao().nombrePorClave("__030__");
			String consecutivo = PolizaUtils.getPeriodo(getCatalogoDao(), getRecordService());
			
			// The sort decides the order of siblings under each parent, because nodes are appended
			// in list order below.
			Collections.sort(cuentas, new AccountLabelProvider(this));
			
			DefaultMutableTreeNode root1 = (DefaultMutableTreeNode)accountTree.getModel().getRoot();
			Map<Integer, DefaultMutableTreeNode> treeMap = new HashMap<>();
			
			// First pass creates a node for every account id, so the second pass can find any
			// parent no matter where it falls in the sorted list.
			for (CuentaContableDto cuenta : cuentas)
			{
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(NamedObjectFactory.cuentaNamedObject(cuenta));
				treeMap.put(cuenta.getId(), node);
			}
			
			final DefaultTreeModel model1 = (DefaultTreeModel)accountTree.getModel();
			
			for (CuentaContableDto cuenta : cuentas)
			{
				DefaultMutableTreeNode node = treeMap.get(cuenta.getId());
				// An id above zero means a parent account; that parent must be in the same result
				// or treeMap.get returns null and insertNodeInto fails. Zero or less puts the
				// account at the top level.
				if (cuenta.getSubcuentaDeId() > 0)
				{
					DefaultMutableTreeNode parent = treeMap.get(cuenta.getSubcuentaDeId());
					model1.insertNodeInto(node, parent, parent.getChildCount());
				}
				else
				{
					model1.insertNodeInto(node, root1, root1.getChildCount());
				}
			}
			
			// Row 0 is the root; expanding it shows the top-level accounts while deeper levels
			// stay collapsed.
			accountTree.expandRow(0);
			
			formatField.setText(StringUtils.replaceChars(format, '#', '0'));
			// trimToNull turns a blank stored value into null, which leaves no item selected.
			consecutiveCombo.setSelectedItem(StringUtils.trimToNull(consecutivo));
		}
		else
		{
			formatField.setText(null);
			consecutiveCombo.setSelectedIndex(-1);
		}
	}
	
	/**
	 * The dialog gets the current '0'-form format and the number of existing accounts, and returns
	 * true only when the user accepts a new mask.
	 */
	final void updateFormat()
	{
		FormatMaskDialog dialog = new FormatMaskDialog(getWindow());
		int count = getCatalogoDao().countCuentasContables(null);
		if (dialog.loadFormat(getFormatText(), count))
		{
			String mask = dialog.getMascara();
			
			String format = StringUtils.replaceChars(mask, '0', '#');
			// The new mask is handed to the record service in '#' form before the field is
			// updated, so the field shows the new value only once that call returns.
			getRecordService().findCuentaContableByCodigo(format);
			
			formatField.setText(mask);
			
			JOptionPane.showMessageDialog(getWindow(), "Formato actualizado. Recuerde que debe cerrar todas las pantallas que " +
					"trabajan con cuentas contables para que utilicen el nuevo valor", "Notificaci\u00f3n", JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	final void saveConsecutiveNumber()
	{
		// A null selection becomes "" through trimToEmpty, so an empty value is stored instead of
		// null.
		String value = StringUtils.trimToEmpty((String)consecutiveCombo.getSelectedItem());
		getRecordService().setConfiguracionTexto("__031__", value);
		JOptionPane.showMessageDialog(getWindow(), "Los cambios han sido guardados", "Informaci\u00f3n", JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Needs a selected node, or getSelectionPath returns null and the next line fails. The new
	 * account's level is the path count of the node it hangs from: the root has count 1, so
	 * same-level on a top-level account or subaccount on the root both give level 1.
	 */
	final void addAccount(boolean subaccount)
	{
		TreePath path = accountTree.getSelectionPath();
		int level = path.getPathCount();
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
		
		// A same-level account needs a parent above the selection, so on the root only the
		// subaccount form is allowed; otherwise Assert throws with this message.
		Assert.isTrue(subaccount || !node.isRoot(), "No se puede crear cuenta al mismo nivel del seleccionado");
		
		if (accountEditDialog == null)
		{
			String format = getFormatMask();
			if (format.length() == 0)
				throw new RuntimeException("No se ha asignado el formato o m\u00e1scara para las cuentas contables");
			
			accountEditDialog = new AccountDialog(getWindow(), format, getRecordService(), getSatCodes());
		}
		
		accountEditDialog.setTitle("Agregar Cuenta Contable");
		accountEditDialog.setFormTitle("Agregar Nueva " + (subaccount ? "Subcuenta" : "Cuenta en el Mismo Nivel"));
		accountEditDialog.setFormDescription("Rellene la informaci\u00f3n indicada");
		
		// For a same-level add, the target becomes the selection's parent, and path, level and
		// node are all recomputed from it.
		if (!subaccount)
		{
			path = path.getParentPath();
			level = path.getPathCount();
			node = (DefaultMutableTreeNode)path.getLastPathComponent();
		}
		
		String parentAccount = "";
		String lastChildAccount = "";
		
		// The parent code stays "" under the root, and the last-child code stays "" when the
		// target has no children; both feed nextFolio together with the '0'-form format.
		if (!node.isRoot())
		{
			CuentaContableDto parent = (CuentaContableDto)((NamedObject)node.getUserObject()).getObject();
			parentAccount = parent.getCuenta();
		}
		
		if (node.getChildCount() > 0)
		{
			// Takes the last child in tree order, which follows the sort at load time and the
			// natural-order inserts made below.
			DefaultMutableTreeNode lastChild = (DefaultMutableTreeNode)node.getLastChild();
			lastChildAccount = ((CuentaContableDto)((NamedObject)lastChild.getUserObject()).getObject()).getCuenta();
		}
		
		CuentaContableDto cuenta = new CuentaContableDto();
		cuenta.setId(0);
		cuenta.setCuenta(PolizaUtils.nextFolio(getFormatText(), parentAccount, lastChildAccount));
		cuenta.setNombre(null);
		cuenta.setRegistro(new Date());
		cuenta.setInactiva(false);
		cuenta.setNaturaleza("Deudora");
		cuenta.setTipo("Activo");
		cuenta.setMayor(false);
		cuenta.setCodigoAgrupador(null);
		cuenta.setNivel(level);
		cuenta.setAfectable(true);
		boolean esAfectada = false;
		
		// Level 1 means a top-level account with no parent. Deeper accounts copy the parent's id,
		// code and name, and inherit its nature and type over the defaults set above.
		if (level == 1)
		{
			cuenta.setSubcuentaDeId(0);
			cuenta.setSubcuentaDeCuenta(null);
			cuenta.setSubcuentaDeNombre(null);
		}
		else
		{
			CuentaContableDto parent = (CuentaContableDto)((NamedObject)node.getUserObject()).getObject();
			cuenta.setSubcuentaDeId(parent.getId());
			cuenta.setSubcuentaDeCuenta(parent.getCuenta());
			cuenta.setSubcuentaDeNombre(parent.getNombre());
			cuenta.setNaturaleza(parent.getNaturaleza());
			cuenta.setTipo(parent.getTipo());
			
			// Movement check runs only when the parent is still afectable; cancelling the warning
			// returns before the edit dialog opens, so nothing changes.
			if (parent.isAfectable())
				esAfectada = getCatalogoDao().validarIdCuentaContable(parent.getId());
			
			if (esAfectada)
			{
				int result = JOptionPane.showConfirmDialog(getWindow(), 
						"<html>La cuenta " + parent.getCuenta() + " es afectable y posee movimientos.<br>Se mover\u00e1n " +
						"todos los movimientos a la nueva cuenta creada.</html>", "Confirmaci\u00f3n", 
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
				
				if (result != JOptionPane.OK_OPTION)
					return;
			}
		}
		
		if (accountEditDialog.fillAccount(cuenta, esAfectada))
		{
			cuenta = accountEditDialog.getAccount();
			
			// In memory the parent stops being afectable once it gains a child; the root has a
			// String user object and is skipped.
			if (node.getUserObject() instanceof NamedObject)
			{
				CuentaContableDto parent1 = (CuentaContableDto)((NamedObject)node.getUserObject()).getObject();
				parent1.setAfectable(false);
			}
			
			DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(NamedObjectFactory.cuentaNamedObject(cuenta));
			int sibling = 0;
			
			// Insertion index is found by natural-order sorting the new code with the existing
			// siblings' codes. Example: siblings "101-01" and "101-03" with new "101-02" sort to
			// [101-01, 101-02, 101-03], so the index is 1; with a duplicate code indexOf returns
			// the first match.
			if (node.getChildCount() > 0)
			{
				List<String> children = new ArrayList<>();
				children.add(cuenta.getCuenta());
				
				for (int i = 0; i < node.getChildCount(); i++)
				{
					DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)node.getChildAt(i);
					CuentaContableDto child = (CuentaContableDto)((NamedObject)childNode.getUserObject()).getObject();
					children.add(child.getCuenta());
				}
				
				Collections.sort(children, new NaturalOrderComparator());
				
				sibling = children.indexOf(cuenta.getCuenta());
			}
			
			//add the newly created node to the account tree
			((DefaultTreeModel) accountTree.getModel()).insertNodeInto(newNode, node, sibling);
			// Index 0 covers a parent that had no children before, so the parent's path is
			// expanded to show the new node.
			if (sibling == 0)
				accountTree.expandPath(path);
		}
	}
	
	/**
	 * Builds the shared dialog the same way addAccount does, so it needs a non-empty format; it
	 * also needs exactly one selected account node, not the root.
	 */
	final void editAccount()
	{
		if (accountEditDialog == null)
		{
			String format = getFormatMask();
			if (format.length() == 0)
				throw new RuntimeException("No se ha asignado el formato o m\u00e1scara para las cuentas contables");
			
			accountEditDialog = new AccountDialog(getWindow(), format, getRecordService(), getSatCodes());
		}
		
		TreePath path = accountTree.getSelectionPath();
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
		CuentaContableDto cuenta = (CuentaContableDto)((NamedObject)node.getUserObject()).getObject();
		
		accountEditDialog.setTitle("Editar Cuenta Contable");
		accountEditDialog.setFormTitle("Editando Cuenta Contable: " + cuenta.getCuenta());
		accountEditDialog.setFormDescription("Rellene la informaci\u00f3n indicada");
		
		// The dialog works on the object returned by DtoCopier, and the node receives the dialog's
		// result only when the user accepts.
		cuenta = DtoCopier.copyCuentaContable(cuenta);
		
		if (accountEditDialog.fillAccount(cuenta, false))
		{
			cuenta = accountEditDialog.getAccount();
			// Replacing the user object and reloading that node redraws its label; the detail
			// fields are refreshed directly because no selection event fires here.
			node.setUserObject(NamedObjectFactory.cuentaNamedObject(cuenta));
			((DefaultTreeModel) accountTree.getModel()).reload(node);
			showAccountDetails(cuenta);
		}
	}
	
	/**
	 * Asks for confirmation, with different wording when subaccounts exist, then closes the
	 * account and every descendant through the record service before removing the node from the
	 * model.
	 */
	final void deleteAccount()
	{
		TreePath path = accountTree.getSelectionPath();
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
		CuentaContableDto cuenta = null;
		
		String msg;
		
		if (node.getChildCount() > 0)
		{
			msg = "La cuenta seleccionada contiene subcuentas, \u00bfDesea eliminar la cuenta y todas sus subcuentas?";
		}
		else
		{
			msg = "\u00bfDesea eliminar la cuenta seleccionada?";
		}
		
		if (JOptionPane.showConfirmDialog(getWindow(), msg, "Eliminar Cuenta Contable", 
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION)
		{
			return;
		}
		
		// Service calls come first; if one throws, the tree is left untouched even though the
		// accounts handled before the failure were already processed.
		deleteNodeRecursive(node);
		
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode)node.getParent();
		((DefaultTreeModel)accountTree.getModel()).removeNodeFromParent(node);
		
		// A parent left with no children becomes afectable again in memory, undoing what
		// addAccount set; the root is skipped by the instanceof test.
		if (parent.getChildCount() == 0)
		{
			if (parent.getUserObject() instanceof NamedObject)
			{
				cuenta = (CuentaContableDto)((NamedObject)parent.getUserObject()).getObject();
				cuenta.setAfectable(true);
			}
		}
	}
	
	/**
	 * Post-order walk: every descendant is handled before its own parent, and each node costs one
	 * closeCuentaContable call with its account id.
	 */
	private void deleteNodeRecursive(DefaultMutableTreeNode node)
	{
		for (int i = 0; i < node.getChildCount(); i++)
			deleteNodeRecursive((DefaultMutableTreeNode)node.getChildAt(i));
		
		CuentaContableDto cuenta = (CuentaContableDto)((NamedObject)node.getUserObject()).getObject();
		getRecordService().closeCuentaContable(cuenta.getId());
	}
	
	/**
	 * Needs one selected account node. When the dialog is accepted, its parameters are extended
	 * with this panel under "linkListener" (it implements JRHyperlinkListener), the report name
	 * and the selected account converted by CuentaContableTreeDto.toNormal.
	 */
	final void showMovements()
	{
		TreePath path = accountTree.getSelectionPath();
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
		CuentaContableDto cuenta = (CuentaContableDto)((NamedObject)node.getUserObject()).getObject();
		
		if (movementsDialog == null)
		{
			movementsDialog = new AuxiliaryMovementsDialog(getWindow(), cuenta);
		}
		
		movementsDialog.setFormDescription(cuenta.getCuenta() + " - " +cuenta.getNombre());
		
		if (movementsDialog.showDialog())
		{
			Map ctx = movementsDialog.buildParameters();
			ctx.put("linkListener", this);
			ctx.put("reporte", "MovimientosAuxiliares");
			ctx.put("cuentas", CollectionUtils.toList(CuentaContableTreeDto.toNormal(cuenta)));
			
			JasperReportService s = getBean(JasperReportService.class);
			s.showAwt(DelegatingReportData.class, ctx);
		}
	}

	/**
	 * Reads the first hyperlink parameter as an Integer id and opens ComprobanteReportData for
	 * that single id with opcion 1; a hyperlink with no parameters or a non-Integer value throws.
	 */
	@Override
	public void gotoHyperlink(JRPrintHyperlink h) 
	{
		JRPrintHyperlinkParameter param = h.getHyperlinkParameters().getParameters().get(0);
		Integer id = (Integer)param.getValue();
		
		List<Integer> ids = CollectionUtils.toList(id);
		
		Map ctx = new HashMap();
		ctx.put("opcion", new Integer(1));
		ctx.put("ids", ids);
		
		JasperReportService s = getBean(JasperReportService.class);
		s.showAwt(ComprobanteReportData.class, ctx);
	}
	
	/**
	 * On first use, builds a tree of SAT grouping codes under twelve fixed heading nodes keyed by
	 * their codes. Only codes with nivel above zero become selectable nodes.
	 */
	final void assignSatCode()
	{
		if (satCodeDialog == null)
		{
			DefaultMutableTreeNode rootLevel0 = new DefaultMutableTreeNode("Activo"); //100
			DefaultMutableTreeNode rootLevel1 = new DefaultMutableTreeNode("Activo a corto plazo"); //100.01
			DefaultMutableTreeNode rootLevel2 = new DefaultMutableTreeNode("Activo a largo plazo"); //100.02
			DefaultMutableTreeNode rootLevel3 = new DefaultMutableTreeNode("Pasivo"); //200
			DefaultMutableTreeNode rootLevel4 = new DefaultMutableTreeNode("Pasivo a corto plazo"); //200.01
			DefaultMutableTreeNode rootLevel5 = new DefaultMutableTreeNode("Pasivo a largo plazo"); //200.02
			DefaultMutableTreeNode rootLevel6 = new DefaultMutableTreeNode("Capital contable"); //300
			DefaultMutableTreeNode rootLevel7 = new DefaultMutableTreeNode("Ingresos"); //400
			DefaultMutableTreeNode rootLevel8 = new DefaultMutableTreeNode("Costos"); //500
			DefaultMutableTreeNode rootLevel9 = new DefaultMutableTreeNode("Gastos"); //600
			DefaultMutableTreeNode rootLevel10 = new DefaultMutableTreeNode("Resultado integral de financiamiento"); //700
			DefaultMutableTreeNode rootLevel11 = new DefaultMutableTreeNode("Cuentas de orden"); //800
			
			List<CodigoAgrupadorSatDto> list = new ArrayList<>();
			Map<String, DefaultMutableTreeNode> tree = new HashMap<>();
			tree.put("100", rootLevel0);
			tree.put("100.01", rootLevel1);
			tree.put("100.02", rootLevel2);
			tree.put("200", rootLevel3);
			tree.put("200.01", rootLevel4);
			tree.put("200.02", rootLevel5);
			tree.put("300", rootLevel6);
			tree.put("400", rootLevel7);
			tree.put("500", rootLevel8);
			tree.put("600", rootLevel9);
			tree.put("700", rootLevel10);
			tree.put("800", rootLevel11);
			
			// Each selectable code is keyed by its own cuenta, so codes can hang under other codes
			// as well as under the headings.
			for (CodigoAgrupadorSatDto node : getSatCodes().values())
			{
				if (node.getNivel() > 0)
				{
					list.add(node);
					tree.put(node.getCuenta(), new DefaultMutableTreeNode(new NamedDescription(node.getCuenta(), node.getNombre())));
				}
			}
			
			// Sorting before attaching fixes sibling order. Each code's subcuentaDe must be a
			// heading key or another loaded code, or tree.get returns null and add fails.
			Collections.sort(list, new SatAccountCodeProvider(this));
			
			for (CodigoAgrupadorSatDto item : list)
			{
				DefaultMutableTreeNode me = tree.get(item.getCuenta());
				DefaultMutableTreeNode parent = tree.get(item.getSubcuentaDe());
				parent.add(me);
			}
			
			// Headings are attached to the hidden root only after the codes are placed under them;
			// the two nested headings go under "100" and "200".
			DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("C\u00f3digos Agrupadores");
			rootNode.add(rootLevel0);
			rootLevel0.add(rootLevel1);
			rootLevel0.add(rootLevel2);
			rootNode.add(rootLevel3);
			rootLevel3.add(rootLevel4);
			rootLevel3.add(rootLevel5);
			rootNode.add(rootLevel6);
			rootNode.add(rootLevel7);
			rootNode.add(rootLevel8);
			rootNode.add(rootLevel9);
			rootNode.add(rootLevel10);
			rootNode.add(rootLevel11);
			
	        DefaultTreeModel treeModel = new DefaultTreeModel(rootNode, false);
			JTree tree1 = new JTree(treeModel);
	        tree1.setRootVisible(false);
	        tree1.setShowsRootHandles(true);
	        tree1.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
	        
	        DefaultTreeCellRenderer cellRenderer = new DefaultTreeCellRenderer();
	        cellRenderer.setLeafIcon(null);
	        cellRenderer.setOpenIcon(null);
	        cellRenderer.setClosedIcon(null);
	        tree1.setCellRenderer(cellRenderer);
	        
	        // The validator accepts only nodes whose user object is a NamedDescription, so a
	        // heading (a String) cannot be chosen.
	        satCodeDialog = new TreeSelectorDialog(getWindow(), tree1, 
	        		candidate -> isSatCodeSelected((JTree)candidate));
	        
	        satCodeDialog.setTitle("C\u00f3digos de Agrupaci\u00f3n");
			satCodeDialog.setFormTitle("C\u00f3digos de Agrupaci\u00f3n");
			satCodeDialog.setFormDescription("Seleccione un c\u00f3digo de agrupaci\u00f3n");
		}
		
		if (satCodeDialog.showWithTreeFocus())
		{
			DefaultMutableTreeNode node = satCodeDialog.getSelectedNode();
			
			NamedDescription desc = (NamedDescription)node.getUserObject();
			
			// Every selected node must be an account, not the root, and at least one must be
			// selected; the code and name are set on each dto, which is then passed to the record
			// service's deactivateCuentaContable.
			TreePath[] paths = accountTree.getSelectionPaths();
			for (TreePath path1 : paths)
			{
				DefaultMutableTreeNode node1 = (DefaultMutableTreeNode)path1.getLastPathComponent();
				CuentaContableDto cuenta = (CuentaContableDto)((NamedObject)node1.getUserObject()).getObject();
				cuenta.setCodigoAgrupador(desc.getName());
				cuenta.setCodigoAgrupadorNombre(desc.getDescription());
				getRecordService().deactivateCuentaContable(cuenta);
			}
			
			// With several nodes selected the detail fields are blank, so the SAT field is written
			// only for a single selection.
			if (paths.length == 1)
				satCodeField.setText(desc.toString());
		}
	}
	
	private boolean isSatCodeSelected(JTree tree)
	{
		TreePath p = tree.getSelectionPath();
		if (p != null && ((DefaultMutableTreeNode)p.getLastPathComponent()).getUserObject() instanceof NamedDescription)
			return true;
		
		return false;
	}
	
	/**
	 * Same flow as assignSatCode, but the user picks from a filterable table of the codes with
	 * nivel above zero, sorted by AccountCodeConverter2 and showing nivel, code and name.
	 */
	final void assignSatCodeFromTable()
	{
		if (satCodeTable == null)
		{
			List<CodigoAgrupadorSatDto> list = new ArrayList<>();
			
			for (CodigoAgrupadorSatDto node : getSatCodes().values())
			{
				if (node.getNivel() > 0)
					list.add(node);
			}
			
			Collections.sort(list, new AccountCodeConverter2(this));
			
			satCodeTable = new FilterableTableDialog<CodigoAgrupadorSatDto>(getWindow(), list, 
					CodigoAgrupadorSatDto.class, 
					new PojoColumn[] {					
					new DefaultPojoColumn("nivel", "Nivel", "Nivel de la Cuenta"), 
					new DefaultPojoColumn("cuenta", "C\u00f3digo", "Cuenta Agrupadora"), 
					new DefaultPojoColumn("nombre", "Nombre", "Descripci\u00f3n de la cuenta agrupadora")
			});
			
			satCodeTable.buildLayout();
			satCodeTable.setSize(600, 500);
			
			satCodeTable.setTitle("C\u00f3digos de Agrupaci\u00f3n");
			satCodeTable.setFormTitle("C\u00f3digos de Agrupaci\u00f3n");
			satCodeTable.setFormDescription("Seleccione un c\u00f3digo de agrupaci\u00f3n");
		}

		if (satCodeTable.showWithoutData())
		{
			CodigoAgrupadorSatDto satCode = (CodigoAgrupadorSatDto)satCodeTable.getSelectedPojo();
			
			TreePath[] paths = accountTree.getSelectionPaths();
			for (TreePath path1 : paths)
			{
				DefaultMutableTreeNode node1 = (DefaultMutableTreeNode)path1.getLastPathComponent();
				CuentaContableDto cuenta = (CuentaContableDto)((NamedObject)node1.getUserObject()).getObject();
				cuenta.setCodigoAgrupador(satCode.getCuenta());
				cuenta.setCodigoAgrupadorNombre(satCode.getNombre());
				getRecordService().deactivateCuentaContable(cuenta);
			}
			
			// Matches the "code - name" text that showAccountDetails builds, for a single
			// selection only.
			if (paths.length == 1)
				satCodeField.setText(satCode.getCuenta() + " - " + satCode.getNombre());
		}
	}
	
	/**
	 * Any existing póliza blocks an import with an exception. Existing accounts need the user's
	 * OK; true is returned when the catalog is empty or the user confirms.
	 */
	private boolean canImportCatalog()
	{
		int polizas = getCatalogoDao().countPolizas(null);
		
		if (polizas > 0)
			throw new RuntimeException("No puede realizar la importaci\u00f3n cuando ya existen p\u00f3lizas creadas");
		
		int accounts = getCatalogoDao().countCuentasContables(null);
		
		if (accounts > 0)
		{
			String msg = "Existen " + accounts + " cuentas en el cat\u00e1logo, se eliminaran todas. \u00bfContinuar?";
			
			if (JOptionPane.showConfirmDialog(getWindow(), msg, "Confirmar", JOptionPane.OK_CANCEL_OPTION, 
					JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION)
			{
				return false;
			}
		}
		
		return true;
	}
	
	final void exportTemplate()
	{
		// Option indexes: 0 exports the current accounts, 1 exports only the header row, and 2 or
		// closing the dialog aborts.
		String[] options = new String[] { "Con todas las cuentas actuales", "Solo layout", "Cancelar" };
		
		int result = JOptionPane.showOptionDialog(getWindow(), "Indique si desea generar la plantilla con todos " +
				"los productos actuales o con productos de ejemplo.", "Confirmaci\u00f3n", JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, "Solo layout");
		
		// Stays empty for option 1, so the loop below writes no data rows.
		List<CuentaContableTreeDto> accounts = Collections.emptyList();
		
		if (result == 0)
		{
			// Same two-pass build as reloadData: first every dto is wrapped by id, then each is
			// attached to its parent through agregarHijo, and only top-level accounts go into the
			// list.
			List<CuentaContableDto> cuentas = getCatalogoDao().findCuentasContables(null, null, -1, -1);
			
			Collections.sort(cuentas, new AccountCodeNameAdapter(this));
			
			Map<Integer, CuentaContableTreeDto> tree = new HashMap<>();
			
			for (CuentaContableDto cuenta : cuentas)
			{
				tree.put(cuenta.getId(), CuentaContableTreeDto.toNormal(cuenta));
			}

			accounts = new ArrayList<>();
			
			for (CuentaContableDto cuenta : cuentas)
			{
				CuentaContableTreeDto dto = tree.get(cuenta.getId());
				
				if (cuenta.getSubcuentaDeId() > 0)
				{
					CuentaContableTreeDto parent = tree.get(cuenta.getSubcuentaDeId());
					parent.agregarHijo(dto);
				}
				else
				{
					accounts.add(dto);
				}
			}
		}
		else if (result == 2 || result == JOptionPane.CLOSED_OPTION)
		{
			return;
		}
		
		try
		{
			// Written to a temporary .xlsx removed at JVM exit and then opened with
			// GuiUtils.openFile; any failure on the way is rethrown as a RuntimeException.
			File output = File.createTempFile("cofac", ".xlsx");
			output.deleteOnExit();
			
			Workbook workbook = ExcelHelper.openWorkbookFile(output);
			Sheet sheet = ExcelHelper.createSheet(workbook, "Hoja 1");
			Font headerFont = ExcelHelper.createFont(workbook, null, 10, true, false);
			CellStyle headerStyle = workbook.createCellStyle();
			headerStyle.setFont(headerFont);
			
			// The header row is row 0, with seven columns written left to right by
			// post-incrementing the column index.
			int rowIndex = 0;
			int columnIndex = 0;
			Row row = ExcelHelper.getOrCreateRow(sheet, rowIndex++);
			
			ExcelHelper.setCellString(row, columnIndex++, "Cuenta").setCellStyle(headerStyle);
			ExcelHelper.setCellString(row, columnIndex++, "Nombre").setCellStyle(headerStyle);
			ExcelHelper.setCellString(row, columnIndex++, "Naturaleza").setCellStyle(headerStyle);
			ExcelHelper.setCellString(row, columnIndex++, "Tipo").setCellStyle(headerStyle);
			ExcelHelper.setCellString(row, columnIndex++, "Mayor").setCellStyle(headerStyle);
			ExcelHelper.setCellString(row, columnIndex++, "Subcuenta De").setCellStyle(headerStyle);
			ExcelHelper.setCellString(row, columnIndex++, "C\u00f3digo SAT").setCellStyle(headerStyle);
			
			// One writeRow call is made for each top-level tree dto.
			for (CuentaContableTreeDto cuenta : accounts)
			{
				CuentaContableExcel.writeRow(sheet, cuenta);
			}

			FileOutputStream fos = null;
			
			try
			{
				fos = new FileOutputStream(output);
				workbook.write(fos);
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
			finally
			{
				// A failure while closing is swallowed so it cannot hide the result of the write.
				if (fos != null)
					try { fos.close(); }
					catch (IOException e) { }
			}
			
			GuiUtils.openFile(output);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Leaves id and parent id at their defaults and stores parentName as the parent account code,
	 * with the grouping-code number and name taken as given.
	 */
	final CuentaContableDto createAccountDto(String folio, String name, int level, 
			String nature, String accountType, boolean major, Date creationDate, 
			String parentName, String parentSatNumber, String parentSatName)
	{
		CuentaContableDto cuenta = new CuentaContableDto();
		cuenta.setCuenta(folio);
		cuenta.setNombre(name);
		cuenta.setNivel(level);
		cuenta.setNaturaleza(nature);
		cuenta.setTipo(accountType);
		cuenta.setMayor(major);
		cuenta.setRegistro(creationDate);
		cuenta.setInactiva(false);
		cuenta.setSubcuentaDeCuenta(parentName);
		cuenta.setCodigoAgrupador(parentSatNumber);
		cuenta.setCodigoAgrupadorNombre(parentSatName);
		return cuenta;
	}
	
	final void importFromSat()
	{
		if (!canImportCatalog())
			return;
		
		// property2 is the trimmed stored format and goes unchanged to the loader; format3 is only
		// the starting value shown in the mask dialog.
		String property = getCatalogoDao().nombrePorClave("__030__");
		String property2 = StringUtils.trimToEmpty(property);
		String format3 = property2;
		
		// A stored format that does not start with "###-##" is replaced by that minimal prefix
		// before it is offered.
		if (!format3.startsWith("###-##"))
			format3 = "###-##";
		
		FormatMaskDialog dialog = new FormatMaskDialog(getWindow());
		if (!dialog.loadFormat(StringUtils.replaceChars(format3, '#', '0'), 0))
			return;
		
		String format2 = StringUtils.replaceChars(dialog.getMascara(), '0', '#');
		// Mask must begin with three '#', a dash, then exactly two '#'. Examples: "###-##-###" and
		// "###-##" pass; "###-###-##" fails the second test; "####-##" fails the first.
		if (!(format2.startsWith("###-##") && !format2.startsWith("###-###")))
			throw new RuntimeException("La m\u00e1scara o formato de cuenta debe iniciar con 000-00 seg\u00fan la distinci\u00f3n del SAT");
		
		ProgressDialog dlg = new ProgressDialog(getWindow());
		// Import runs on its own named thread; the progress dialog is titled after the thread is
		// started.
		Thread thread = new Thread(new ChartOfAccountsLoader(this, dlg, format2, property2));
		thread.setName("ImportarCuentasThread");
		thread.start();
		
		dlg.updateTitleAndMessages("Importaci\u00f3n de Cuentas", "Cat\u00e1logo del SAT");
	}
	
	final void importFromFile()
	{
		if (!canImportCatalog())
			return;
		
		File dataFile = FileChooserHelper.chooseExcel(getWindow());
		if (dataFile == null)
			return;
		
		// Needs an existing, readable file; a cancelled chooser returns null and stops silently.
		if (!(dataFile.exists() && dataFile.canRead()))
			throw new RuntimeException("El archivo no existe o no se puede leer");
		
		ProgressDialog dlg = new ProgressDialog(getWindow());
		Thread thread = new Thread(new CuentasImportTask(this, dlg, dataFile));
		thread.setName("ImportarCuentasThread");
		thread.start();
		
		dlg.updateTitleAndMessages("Importaci\u00f3n de Cuentas", "Formato CoFac");
	}
	
	final void importFromOtherCompany()
	{
		if (!canImportCatalog())
			return;
		
		// Every company except the session's own is listed, so the catalog cannot be copied onto
		// itself.
		List<EmpresaDto> empresas = getCompanyService().listEmpresas();
		List<EmpresaDto> otrasEmpresas = new ArrayList<>();
		int empresaId = getSession().getEmpresaId();
		
		for (EmpresaDto empresa : empresas)
		{
			if (empresa.getId() != empresaId)
				otrasEmpresas.add(empresa);
		}

		FilterableTableDialog<EmpresaDto> table = new FilterableTableDialog<EmpresaDto>(getWindow(), otrasEmpresas, 
				EmpresaDto.class, 
				new PojoColumn[] {
				new DefaultPojoColumn("alias", "Alias"), 
				new DefaultPojoColumn("rfc", "RFC"), 
				new DefaultPojoColumn("nombre", "Raz\u00f3n Social")
		});
		
		table.setTitle("Selector de Empresa");
		table.setFormTitle("Selector de Empresa");
		table.setFormDescription("Indique la empresa para copiar su cat\u00e1logo de cuentas contables");
		table.buildLayout();
		table.setSize(700, 400);
		
		// Returns when the table dialog is not accepted; otherwise the selected company goes to
		// the importer thread.
		if (!table.showWithoutData())
			return;
		
		EmpresaDto empresa2 = table.getSelectedPojo();
		
		ProgressDialog dlg = new ProgressDialog(getWindow());
		Thread thread = new Thread(new ChartOfAccountsImporter(this, dlg, empresa2));
		thread.setName("ImportarCuentasThread");
		thread.start();
		
		dlg.updateTitleAndMessages("Importaci\u00f3n de Cuentas", "Desde Otra Empresa");
	}
	
	final void importFromContpaq()
	{
		if (!canImportCatalog())
			return;
		
		File dataFile = FileChooserHelper.chooseText(getWindow());
		if (dataFile == null)
			return;
		
		if (!(dataFile.exists() && dataFile.canRead()))
			throw new RuntimeException("El archivo no existe o no se puede leer");
			
		// The mask dialog starts from the stored format in '0' form; its result is passed in '0'
		// form together with the trimmed stored format.
		String cuentaFormat = StringUtils.trimToEmpty(getCatalogoDao().nombrePorClave("__030__"));
		
		FormatMaskDialog dialog = new FormatMaskDialog(getWindow());
		if (!dialog.loadFormat(StringUtils.replaceChars(cuentaFormat, '#', '0'), 0))
			return;
		
		String mask = dialog.getMascara();
		
		ProgressDialog dlg = new ProgressDialog(getWindow());
		Thread thread = new Thread(new AccountImportTask(this, dlg, mask, dataFile, cuentaFormat));
		thread.setName("ImportarCuentasThread");
		thread.start();
		
		dlg.updateTitleAndMessages("Importaci\u00f3n de Cuentas", "CONTPAQi (Texto, Excel)");
	}
	
	/**
	 * Depth-first save of an AccountNode tree. Each child is saved with parentId and parentLevel,
	 * and the id returned by saveCuentaContable becomes the parent id of its own children at
	 * parentLevel + 1. For example, a call with parentId 0 and level 1 saves the roots at level 1
	 * and their children at level 2.
	 */
	final void importAccountsRecursive(com.belnovio.cofac.report.RecordService service, ProgressDialog dlg, int accountCount, 
			List<AccountNode> accountList, int parentId, int parentLevel, List<AccountNode> children)
	{
		for (AccountNode child : children)
		{
			// accountList grows by one per saved account, so its size plus one is the running
			// position shown against accountCount.
			dlg.setSubtitle("Cargando cuentas " + (accountList.size() + 1) + "/" + accountCount);
			dlg.onCount(accountList.size() + 1);
			
			CuentaContableDto dto = new CuentaContableDto();
			dto.setId(0);
			dto.setCuenta(child.code);
			dto.setNombre(child.name);
			dto.setRegistro(child.creationDate);
			dto.setInactiva(child.isEditable);
			dto.setNaturaleza(child.nature);
			dto.setTipo(child.category);
			dto.setMayor(child.isDetail);
			dto.setSubcuentaDeId(parentId);
			dto.setCodigoAgrupador(child.parentName);
			// parentName must not be null; when it is non-empty it must be a key of the SAT map,
			// or get returns null and getNombre fails.
			dto.setCodigoAgrupadorNombre(child.parentName.length() > 0 ? getSatCodes().get(child.parentName).getNombre() : "");
			dto.setNivel(parentLevel);
			
			int newId = service.saveCuentaContable(dto);
			
			accountList.add(child);
			
			importAccountsRecursive(service, dlg, accountCount, accountList, newId, parentLevel + 1, child.children);
		}
	}
	
	/**
	 * Opens the "CatalogoCuentas" report, whose context holds only the report name, through the
	 * same JasperReportService path as the movements report.
	 */
	final void showCatalogReport()
	{
		Map ctx = new HashMap();
		ctx.put("reporte", "CatalogoCuentas");
		
		JasperReportService s = getBean(JasperReportService.class);
		s.showAwt(DelegatingReportData.class, ctx);
	}
}

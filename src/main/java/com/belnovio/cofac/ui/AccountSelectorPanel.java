/*
 * Provides a text field with a drop-down table for picking one accounting account from a list,
 * plus a tree dialog for creating new accounts. Typing filters the table through a Glazed Lists
 * text matcher over the column properties. Arrow keys move the table selection, and update()
 * records it as a pending account shown on the label. Enter, a double click or a single remaining
 * row turns the pending account into the selected one, and a change of selection is announced as a
 * "cuenta" property change. Accounts created through the tree dialog are inserted into the tree
 * and appended to both the event list and the caller's list.
 */
package com.belnovio.cofac.ui;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.impl.beans.BeanTextFilterator;
import ca.odell.glazedlists.swing.TextComponentMatcherEditor;

import com.belnovio.cofac.partidas.table.DataSourceTableModel;
import com.belnovio.cofac.partidas.table.EventListPojoDataSource;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.Con.Catalogos.AccountDialog;
import com.belnovio.cofac.Con.dialogs.TreeSelectorDialog;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.global.cfdi.CodigoAgrupadorSatDto;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;
import com.belnovio.cofac.util2.NamedObjectFactory;
import com.belnovio.cofac.util2.PolizaUtils;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.jdesktop.swingx.util.WindowUtils;

/**
 * 
 * Enlace entre un componente PojoTable y un combobox.
 *
 */
public class AccountSelectorPanel extends JPanel implements TableHeaderLabel,
	PropertyChangeListener {

    DataAccess dataAccess;
    CatalogoDao catalogo;

    RecordService recordService;
   
    /**
     * The caller's list; addAccount appends each new account to it as well as to eventList.
     */
    List<CuentaContableDto> accounts;
    /**
     * Loaded from the catalog on the first addAccount call and reused afterwards; an empty value
     * makes addAccount throw.
     */
    String mask;
    /**
     * Grouping codes keyed by their account, loaded on the first addAccount call and reused
     * afterwards.
     */
    Map<String,CodigoAgrupadorSatDto> groupingCodes;

    FindAccountAction findAction;
    JTextField searchField;
    JPopupMenu popup;
    PojoTable<CuentaContableDto> table;
    EventList<CuentaContableDto> eventList;

    JLabel label;

    /**
     * The account highlighted in the popup but not yet confirmed; the label mirrors it.
     */
    CuentaContableDto pendingAccount;
    /**
     * The confirmed account, shown in the search field and reported through "cuenta" events.
     */
    CuentaContableDto selected;

    /**
     * Shows the new-account button by default.
     */
    public AccountSelectorPanel(DataAccess dataAccess, CatalogoDao catalogo, RecordService recordService, List<CuentaContableDto> accounts){
	this(dataAccess, catalogo, recordService, accounts, true);
    }
    
    /**
     * When acceptNewAccounts is false, the third button and its layout column are left out.
     */
    public AccountSelectorPanel(DataAccess dataAccess, CatalogoDao catalogo, RecordService recordService, List<CuentaContableDto> accounts, boolean acceptNewAccounts){
	
	this.dataAccess = dataAccess;
	this.catalogo = catalogo;
	this.recordService = recordService;
	this.accounts = accounts;
	
	// addAccount adds each new account to both this list and accounts, so the popup can find it at
	// once.
	eventList = GlazedLists.eventList(accounts);

	searchField = GuiUtils.createTextField();
	label = GuiUtils.createSimpleLabel("Sin selección");

	PojoColumn columns[] = {
		new DefaultPojoColumn(false, "cuentaSinGuiones", "CSG", "Cuenta sin Guiones"),
		new DefaultPojoColumn("afectable", "A", "Afectable"),
		new DefaultPojoColumn("naturaleza", "N", "Naturaleza"),
		new DefaultPojoColumn("cuenta", "Cuenta"), 
		new DefaultPojoColumn("nombre", "Nombre"),
		new DefaultPojoColumn("subcuentaDeCuenta", "Subcuenta de"),
		new DefaultPojoColumn("subcuentaDeNombre", "Nombre") };

	// The column properties also serve as the bean properties the search text is matched against.
	String[] properties = new String[columns.length];
	for (int i = 0; i < columns.length; i++) {
	    properties[i] = columns[i].getProperty();
	}

	BeanTextFilterator textFilterator = new BeanTextFilterator(
		CuentaContableDto.class, properties);

	FilterList<CuentaContableDto> filterList = new FilterList<CuentaContableDto>(
		eventList);

	// Every edit of the search field re-filters filterList, so the table only shows accounts whose
	// listed properties match the typed text.
	TextComponentMatcherEditor<CuentaContableDto> editor = new TextComponentMatcherEditor<CuentaContableDto>(
		searchField, textFilterator);
	filterList.setMatcherEditor(editor);

	// The model reads the filtered list, so row indexes are positions in the filtered view, not in
	// accounts.
	table = new PojoTable<CuentaContableDto>(new DataSourceTableModel(CuentaContableDto.class, new EventListPojoDataSource<CuentaContableDto>(filterList), columns),false,false);
	table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	table.setSortingType(PojoTable.SORTING_DISABLED);
	table.getPreferredScrollableViewportSize().setSize(820, 200);

	table.getColumnModel().getColumn(0).setPreferredWidth(20);
	table.getColumnModel().getColumn(1).setPreferredWidth(70);
	table.getColumnModel().getColumn(2).setPreferredWidth(80);
	table.getColumnModel().getColumn(3).setPreferredWidth(420);
	table.getColumnModel().getColumn(4).setPreferredWidth(80);
	table.getColumnModel().getColumn(5).setPreferredWidth(220);

	table.addHeaderLabel(this);

	// The table lives in a non-focusable popup, so focus stays in the search field and
	// handleKeyPressed drives the table.
	popup = new JPopupMenu();
	popup.add(new JScrollPane(table));
	popup.setFocusable(false);
	popup.setPopupSize(table.getPreferredScrollableViewportSize().getSize());
	popup.setBorder(BorderFactory.createEmptyBorder());

	searchField.addKeyListener(new KeyPressListener(this) );
	table.getSelectionModel().addListSelectionListener( new ComboSelectionForwarder(this) );
	// A double click in the table reaches propertyChange, which confirms the pending account.
	table.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, this);
	JButton searchButton = GuiUtils.createButton(findAction = new FindAccountAction(this));
	searchButton.setFocusable(false);
	// The search field takes the spare width, and each button gets its own column with a 1-pixel
	// gap.
	setLayout(new MigLayout("insets 0", "[fill,grow]1[]"+(acceptNewAccounts? "1[]":"")));
	add(searchField);
	add(searchButton);
	if(acceptNewAccounts) {
	    JButton newAccount = GuiUtils.createButton(new LoanPanel(this));
	    newAccount.setFocusable(false);
	    add(newAccount);
	}
    }

    public PojoTable getTable() {
	return table;
    }

    public EventList<CuentaContableDto> getAccountList() {
	return eventList;
    }

    private String formatAccount(CuentaContableDto account) {
	return String.format("%s - %s", account.getCuenta(), account.getNombre());
    }

    /**
     * Each of Enter, Backspace, Down and Up returns early. Escape closes an open popup, and any
     * other letter or digit opens the popup so the filtered list appears while typing.
     */
    void handleKeyPressed(KeyEvent e) {

	if (KeyEvent.VK_ENTER == e.getKeyCode()) {
	    if (popup.isVisible()) {
		// The event is consumed when nothing could be confirmed and the popup stays open.
		if (! confirmSelection()) {
		    e.consume();
		}
	    } else {
	    	// With the popup closed, the selection survives only if the text still equals "cuenta
	    	// - nombre" of the selected account. For example, if the text "1101 - Caja" is edited
	    	// to "1101", the selection is dropped and "cuenta" fires with null.
	    	String manualInput = StringUtils.trimToNull(searchField.getText());
	    	if(manualInput==null || selected==null || ! manualInput.equals(formatAccount(selected))) {
		    setPendingAccount(null);
	    	    CuentaContableDto prev = selected;
	    	    selected=null;
	    	    firePropertyChange("cuenta", prev, selected);	    	    
	    	}
	    }
	    return;
	} else if (KeyEvent.VK_BACK_SPACE == e.getKeyCode()) {
	    // The selection is cleared as soon as any character is deleted, while the key still edits
	    // the text because it is not consumed.
	    if(selected!=null) {
		setPendingAccount(null);
		CuentaContableDto prev = selected;
		selected=null;
		firePropertyChange("cuenta", prev, selected);
	    }
	    return;
	} else if (KeyEvent.VK_DOWN == e.getKeyCode()) {
	    // The first Down press only opens the popup; later presses move the selection one row down
	    // and stop at the last row.
	    if (!popup.isVisible()) {
		popup.show(e.getComponent(), 0, this.getHeight());
	    } else if (popup.isVisible() && table.getRowCount()>0) {
		// getSelectedRow() is -1 with no selection, so the first Down press inside the popup
		// selects row 0.
		int annterior = table.getSelectedRow()+1;
		if(annterior<table.getRowCount()) {
		    table.setRowSelectionInterval(annterior, annterior);
		    table.scrollRectToVisible(table.getCellRect(annterior,0,false));
		}
	    }
	    return;
	} else if (KeyEvent.VK_UP == e.getKeyCode()) {
	    if (popup.isVisible() && table.getRowCount()>0) {
		int silguiente = table.getSelectedRow();
		// With no selection, Up jumps to the last row; at row 0 it stays put.
		if (silguiente==-1) {
		    table.setRowSelectionInterval(table.getRowCount()-1, table.getRowCount()-1);
		    table.scrollRectToVisible(table.getCellRect(table.getRowCount()-1,0,false));
		}else if (silguiente>0) {
		    silguiente=silguiente-1;
		    table.setRowSelectionInterval(silguiente, silguiente);
		    table.scrollRectToVisible(table.getCellRect(silguiente,0,false));
		} 
	    }
	    return;
	}
	if (KeyEvent.VK_ESCAPE == e.getKeyCode() && popup.isVisible()) {
	    popup.setVisible(false);
	    e.consume();
	}
	// Non-text keys such as Shift or Tab must not open the popup.
	if (! Character.isLetterOrDigit(e.getKeyChar())) {
	    return;
	}
	if (!popup.isVisible()) {
	    popup.show(e.getComponent(), 0, this.getHeight());
	}
    }

    @Override
    public void setEnabled(boolean enabled) {
	super.setEnabled(enabled);
	searchField.setEditable(enabled);
	searchField.setFocusable(enabled);
	findAction.setEnabled(enabled);
    }

    /**
     * Table selection changes are ignored while the popup is hidden, so only popup navigation sets
     * the pending account.
     */
    @Override
    public void update(Object value) {
	if (popup.isVisible()) {
	    setPendingAccount((CuentaContableDto) value);
	}
    }

    public JComponent getComponent() {
	return label;
    }

    /**
     * Only the table's DOUBLE_CLICK property is registered, so every call confirms the current
     * choice.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
	confirmSelection();
    }

    public JTextField getSearchField() {
	return searchField;
    }

    /**
     * Confirms the pending account if there is one. Otherwise it confirms the only row when the
     * filter leaves exactly one, or else beeps and leaves the popup as it is. Returns true when
     * the popup ends up hidden, which tells handleKeyPressed whether to consume Enter.
     */
    private boolean confirmSelection() {
	if (this.pendingAccount != null) {
	    popup.setVisible(false);
	    applySelection(this.pendingAccount, true);
	} else if(table.getRowCount()==1) {
	    popup.setVisible(false);
	    // The single row is staged as pending first, so typing until one account remains and
	    // pressing Enter picks it without using the arrows.
	    setPendingAccount( table.getPojoModel().getPojo(0));
	    applySelection(this.pendingAccount, true);
	}else{
	    Toolkit.getDefaultToolkit().beep();
	}
	return !popup.isVisible();
    }

    private void setPendingAccount(CuentaContableDto account) {
	this.pendingAccount = account;
	if (this.pendingAccount != null) {
	    label.setText(formatAccount(this.pendingAccount));
	} else {
	    label.setText("Sin selección");
	}
    }

    /**
     * Updates the selection, writes "cuenta - nombre" into the search field and clears the pending
     * account; the label is left as it was. Setting the text also re-filters the table. The caret
     * goes to position 0 so the start of a long text is visible.
     */
    private void applySelection(CuentaContableDto elemento, boolean notify) {
	CuentaContableDto prev = selected;
	this.selected = elemento;
	searchField.setText(selected != null ? formatAccount(selected) : null);
	searchField.setCaretPosition(0);
	this.pendingAccount = null;
	// A "cuenta" event fires only on a real change: null to account, account to null, or two
	// accounts that are not equal. Null to null and equal accounts fire nothing.
	if(notify) {
	    if (prev == null && selected != null) {
		firePropertyChange("cuenta", prev, selected);
	    } else  if (prev != null && selected == null) {
		firePropertyChange("cuenta", prev, selected);
	    } else if (prev != null && selected != null && ! prev.equals(selected)) {
		firePropertyChange("cuenta", prev, selected);
	    }
	}
    }

    /**
     * Sets the selection without firing "cuenta".
     */
    public void setAccount(CuentaContableDto account) {
	setPendingAccount(account);
	applySelection(account, false);
    }
    
    public void setAccountAndNotify(CuentaContableDto account, boolean notify) {
	setPendingAccount(account);
	applySelection(account, notify);
    }
    
    public CuentaContableDto getSelectedAccount() {
	return selected;
    }

    /**
     * The popup is anchored below the panel, and focus returns to the search field so keystrokes
     * keep driving the table.
     */
    final void showPopup() {
	if (!popup.isVisible()) {
	    popup.show(this, 0, this.getHeight());
	    searchField.requestFocus();
	}
    }
    
    /**
     * Builds the tree from every account in eventList, ignoring the current filter. The first pass
     * makes one node per id, and the second attaches each node to its parent's node, or to the
     * root when subcuentaDeId is 0 or less. Two passes let a parent appear after its children in
     * the list; for example, id 7 with subcuentaDeId 3 goes under node 3 wherever 3 is listed.
     * Children keep list order.
     */
    final void showAccountTreeDialog() {
	DefaultMutableTreeNode root = new DefaultMutableTreeNode("Cuentas Contables");
        
	Map<Integer,DefaultMutableTreeNode> nodes = new HashMap<Integer,DefaultMutableTreeNode>();
	for(CuentaContableDto dto : eventList) {
	    DefaultMutableTreeNode node = new DefaultMutableTreeNode(NamedObjectFactory.cuentaNamedObject(dto));
	    nodes.put(dto.getId(), node);
	}

	for(CuentaContableDto dto : eventList) {
	    DefaultMutableTreeNode node = nodes.get(dto.getId());
	    if(dto.getSubcuentaDeId()>0) {
		nodes.get(dto.getSubcuentaDeId()).add(node);
	    }else{
		root.add(node);
	    }
	}
	JTree tree = new JTree(new DefaultTreeModel(root, false));
	tree.expandRow(0);
	tree.setRootVisible(true);
	tree.setShowsRootHandles(false);
	tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
	DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
	renderer.setLeafIcon(null);
	renderer.setOpenIcon(null);
	renderer.setClosedIcon(null);
	tree.setCellRenderer(renderer);

	// The dialog can be accepted only while exactly one node is selected.
	TreeSelectorDialog dialog = new TreeSelectorDialog(WindowUtils.findWindow(this), tree, path -> tree.getSelectionCount()==1);
	
	dialog.setTitle("Crear Cuenta Contable");
	dialog.setFormTitle("Crear Cuenta Contable");
	dialog.setFormDescription("Seleccione la cuenta padre y presione Agregar");

	AccountLevelAction altaCuentaDeMismoNivel = new AccountLevelAction(this, tree, dialog);
	AddSubAccountAction altaSiguienteNivel = new AddSubAccountAction(this, tree, dialog);

	dialog.setTopActions(altaCuentaDeMismoNivel, altaSiguienteNivel);
	dialog.setPopupActions(altaCuentaDeMismoNivel,altaSiguienteNivel);

	// The root carries a plain String, so accepting the root selects nothing; account nodes hold a
	// NamedObject wrapping the account.
	if(dialog.showWithTreeFocus() && dialog.getSelectedNode().getUserObject() instanceof NamedObject) {
	    setAccount((CuentaContableDto) ((NamedObject)dialog.getSelectedNode().getUserObject()).getObject());
	}
    }

    @SuppressWarnings("unchecked")
    final void addAccount(JTree tree, Window window, boolean agregarSubcuenta) {

	TreePath treePath = tree.getSelectionPath();
	int profundidad = treePath.getPathCount();
	DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePath.getLastPathComponent();

	Assert.isTrue(agregarSubcuenta || ! node.isRoot() , "No se puede crear cuenta al mismo nivel del seleccionado");	
	
	if(mask==null) {
	    // The key is looked up once and the trimmed result is cached in mask; a missing value
	    // becomes "", which triggers the exception below.
	    mask = StringUtils.trimToEmpty(catalogo.nombrePorClave("__030__"));
	}
	if(mask.length()==0) {
	    throw new RuntimeException("No se ha asignado el formato o máscara para las cuentas contables");
	}
	if(groupingCodes==null) {
	    // Collectors.toMap throws IllegalStateException if two grouping codes share the same
	    // account.
	    groupingCodes = dataAccess.findCodigosAgrupador(null, CollectionUtils.toList(Order.asc("e.cuenta")), -1, -1).stream().collect(Collectors.toMap(CodigoAgrupadorSatDto::getCuenta, Function.identity()));
	}
	AccountDialog dialog = new AccountDialog(window, mask, recordService, groupingCodes);
	dialog.setTitle("Agregar Cuenta Contable");
	dialog.setFormTitle("Agregar Nueva "+ (agregarSubcuenta ? "Subcuenta" : "Cuenta en el Mismo Nivel"));
	dialog.setFormDescription("Rellene la información indicada");

	// From here on, node and treePath refer to the parent that receives the new account.
	if(! agregarSubcuenta ) {
	    treePath = treePath.getParentPath();
	    profundidad = treePath.getPathCount();
	    node = (DefaultMutableTreeNode) treePath.getLastPathComponent();
	}

	// Empty strings stand for no parent or no siblings. The last child is taken as the latest
	// sibling, and both values go to nextFolio together with the mask with every # replaced by 0.
	String cuentaPadre="";
	String cuentaHermana="";	

	if(!node.isRoot()) {
	    cuentaPadre = ((CuentaContableDto) ((NamedObject)node.getUserObject()).getObject()).getCuenta();
	}
	if(node.getChildCount()>0) {
	    cuentaHermana = ((CuentaContableDto) ((NamedObject)((DefaultMutableTreeNode)node.getLastChild()).getUserObject()).getObject()).getCuenta();
	}

	CuentaContableDto cuentaNueva = new CuentaContableDto();

	cuentaNueva.setId(0);
	cuentaNueva.setCuenta(PolizaUtils.nextFolio(StringUtils.replace(mask,"#","0"), cuentaPadre , cuentaHermana));
	cuentaNueva.setNombre(null);
	cuentaNueva.setRegistro(new Date());
	cuentaNueva.setInactiva(false);
	// These defaults apply only to top-level accounts; below the root they are overwritten with
	// the parent's values.
	cuentaNueva.setNaturaleza("Deudora"); // Valor por omisión
	cuentaNueva.setTipo("Activo"); // Valor por omisión
	cuentaNueva.setMayor(false);
	cuentaNueva.setCodigoAgrupador(null);
	cuentaNueva.setNivel(profundidad);
	cuentaNueva.setAfectable(true);

	boolean hayMovimientos = false;

	// A path count of 1 means the parent is the root, so the new account has no parent account.
	if( profundidad==1) {
	    cuentaNueva.setSubcuentaDeId(0);
	    cuentaNueva.setSubcuentaDeCuenta(null);
	    cuentaNueva.setSubcuentaDeNombre(null);
	} else {
	    CuentaContableDto padre = (CuentaContableDto) ((NamedObject)node.getUserObject()).getObject();
	    cuentaNueva.setSubcuentaDeId(padre.getId());
	    cuentaNueva.setSubcuentaDeCuenta(padre.getCuenta());
	    cuentaNueva.setSubcuentaDeNombre(padre.getNombre());
	    cuentaNueva.setNaturaleza(padre.getNaturaleza());
	    cuentaNueva.setTipo(padre.getTipo());

	    // Movements are checked only for a postable parent. If it has any, the user must accept
	    // the warning; cancelling returns before the account dialog opens.
	    if(padre.isAfectable()) {
		hayMovimientos = catalogo.validarIdCuentaContable(padre.getId());
	    }

	    if( hayMovimientos && JOptionPane.showConfirmDialog(window, "<html>La cuenta "+padre.getCuenta()+" es afectable y posee movimientos.<br>Se moverán todos los movimientos a la nueva cuenta creada.</html>", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
		return;
	    }
	}

	// Abrir la ventana de cuenta
	if(dialog.fillAccount(cuentaNueva, hayMovimientos)) {
	    CuentaContableDto newAccount = dialog.getAccount();
	    // La cuenta padre de la nueva NO es afectable
	    if( node.getUserObject() instanceof NamedObject) {
		CuentaContableDto parent = (CuentaContableDto) ((NamedObject)node.getUserObject()).getObject();
		parent.setAfectable(false);
	    }
	    // El nodo que representa la cuenta recién creada
	    DefaultMutableTreeNode cuentaNuevaNode = new DefaultMutableTreeNode(NamedObjectFactory.cuentaNamedObject(newAccount));
	    // indice donde se insertará el nuevo nodo
	    int indice = 0;
	    // Ordenamiento numérico con cuentas existentes del mismo nivel
	    if( node.getChildCount()>0 ) {
		// The insertion index is found by sorting the new code with the existing sibling codes in
		// natural order. For example, siblings "1-2" and "1-10" with the new code "1-9" sort as
		// [1-2, 1-9, 1-10], giving index 1. This keeps the siblings sorted only if they already
		// were.
		List<String> nums = new ArrayList<String>();
		nums.add(newAccount.getCuenta());
		for(int j=0;j<node.getChildCount();j++) {
		    CuentaContableDto cuent = (CuentaContableDto) ((NamedObject)((DefaultMutableTreeNode)node.getChildAt(j)).getUserObject()).getObject();
		    nums.add(cuent.getCuenta());
		}
		Collections.sort(nums, new NaturalOrderComparator());
		indice= nums.indexOf(newAccount.getCuenta());
	    }
	    ((DefaultTreeModel)tree.getModel()).insertNodeInto(cuentaNuevaNode, node, indice);	 
	    // A parent that had no children gets index 0, so expanding it makes the new node visible.
	    if(indice==0) {
		tree.expandPath(treePath);
	    }

	    eventList.add(newAccount);
	    accounts.add(newAccount);
	}	    
    }
}

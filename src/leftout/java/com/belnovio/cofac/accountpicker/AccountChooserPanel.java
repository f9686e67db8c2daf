/*
 * Provides an account picker in which typing in a text field filters an in-memory list of accounts
 * into a popup table, with a button that opens a tree for creating accounts and an optional add
 * button. Keystrokes from the field go to handleKey, which opens the popup and moves the selected
 * row. update records the account it receives in selectedAccount and selectionLabel while the
 * popup is open. Enter or a double-click then calls confirmSelection, which copies the label text
 * into the field. createAccount builds a parent/child tree from accountEventList and hands it to a
 * dialog. addAccount takes that tree and its selected parent node, creates the account through a
 * second dialog, and appends the result to both accountEventList and the caller's list.
 */
package com.belnovio.cofac.accountpicker;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.impl.beans.BeanTextFilterator;
import ca.odell.glazedlists.swing.TextComponentMatcherEditor;

import com.belnovio.cofac.accounting2.NamedObjectMapper;
import com.belnovio.cofac.partidas.table.EventListPojoDataSource;
import com.belnovio.cofac.partidas.table.DataSourceTableModel;
import com.belnovio.cofac.dialogs.TreeDialog;
import com.belnovio.cofac.dialogs.catalog.accounts.edit.AccountAddDialog;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.global.cfdi.CodigoAgrupadorSatDto;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.util.sorting.AccountCodeComparator;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.TableHeaderLabel;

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
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.util.WindowUtils;

public class AccountChooserPanel extends JPanel implements TableHeaderLabel, PropertyChangeListener {
    /**
     * Used only by addAccount, to load the grouping codes offered by the add dialog.
     */
    ConfigService accountQuerier;
    /**
     * Supplies the account mask parameter and tells addAccount whether a parent account has
     * entries.
     */
    DataService messages;
    CrudFacade accountService;
    /**
     * The caller's list; addAccount appends each created account here and to accountEventList,
     * keeping both in step.
     */
    List<CuentaContableDto> accounts;
    JTextField searchField;
    JPopupMenu popup;
    PojoTable accountTable;
    /**
     * Feeds both the filtered popup table and the account tree built in createAccount.
     */
    EventList<CuentaContableDto> accountEventList;
    JLabel selectionLabel;
    /**
     * Account last shown in selectionLabel; null means no choice, which makes confirmSelection do
     * nothing.
     */
    CuentaContableDto selectedAccount;

    public AccountChooserPanel(ConfigService accountQuerier, DataService messages, CrudFacade accountService, List<CuentaContableDto> accounts) {
        this(accountQuerier, messages, accountService, accounts, true);
    }

    public AccountChooserPanel(ConfigService accountQuerier, DataService messages, CrudFacade accountService, List<CuentaContableDto> accounts, boolean showAddButton) {
        this.accountQuerier = accountQuerier;
        this.messages = messages;
        this.accountService = accountService;
        this.accounts = accounts;
        accountEventList = GlazedLists.eventList(accounts);
        searchField = GuiUtils.createTextField();
        selectionLabel = GuiUtils.createSimpleLabel("Sin selección");
        PojoColumn[] columns = {
            new DefaultPojoColumn(false, "cuentaSinGuiones", "CSG", "Cuenta sin Guiones"),
            new DefaultPojoColumn("afectable", "A", "Afectable"),
            new DefaultPojoColumn("naturaleza", "N", "Naturaleza"),
            new DefaultPojoColumn("cuenta", "Cuenta"),
            new DefaultPojoColumn("nombre", "Nombre"),
            new DefaultPojoColumn("subcuentaDeCuenta", "Subcuenta de"),
            new DefaultPojoColumn("subcuentaDeNombre", "Nombre")
        };
        // Every column property is collected, so the text filter matches typed text against all
        // listed fields, including cuentaSinGuiones.
        String[] properties = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            properties[i] = columns[i].getProperty();
        }
        BeanTextFilterator textFilterator = new BeanTextFilterator(CuentaContableDto.class, properties);
        // The table reads the FilterList rather than accountEventList, so each edit of searchField
        // narrows the rows, and accounts later added to accountEventList pass through the filter
        // into the table.
        FilterList filteredList = new FilterList(accountEventList);
        filteredList.setMatcherEditor(new TextComponentMatcherEditor(searchField, textFilterator));
        accountTable = new PojoTable(new DataSourceTableModel(CuentaContableDto.class, new EventListPojoDataSource(filteredList), columns), false, false);
        // 0 is single selection in Swing's list selection model, so at most one row is chosen.
        accountTable.setSelectionMode(0);
        accountTable.setSortingType(PojoTable.SORTING_DISABLED);
        // The size is set on the returned Dimension itself, and setPopupSize reads the same object
        // back below, so the popup opens at 820 by 200.
        accountTable.getPreferredScrollableViewportSize().setSize(820, 200);
        accountTable.getColumnModel().getColumn(0).setPreferredWidth(20);
        accountTable.getColumnModel().getColumn(1).setPreferredWidth(70);
        accountTable.getColumnModel().getColumn(2).setPreferredWidth(80);
        accountTable.getColumnModel().getColumn(3).setPreferredWidth(420);
        accountTable.getColumnModel().getColumn(4).setPreferredWidth(80);
        accountTable.getColumnModel().getColumn(5).setPreferredWidth(220);
        // Registers this panel as one of the table's header labels; update and getComponent are
        // this panel's side of that interface.
        accountTable.addHeaderLabel(this);
        popup = new JPopupMenu();
        popup.add(new JScrollPane(accountTable));
        // Keeps the popup from taking focus, so focus stays in searchField and typing keeps
        // filtering while rows are shown.
        popup.setFocusable(false);
        popup.setPopupSize(accountTable.getPreferredScrollableViewportSize().getSize());
        popup.setBorder(BorderFactory.createEmptyBorder());
        searchField.addKeyListener(new AccountKeyListener(this));
        accountTable.getSelectionModel().addListSelectionListener(new AccountSelectionListener(this));
        // Only DOUBLE_CLICK events reach propertyChange, so a double-click on a row confirms it.
        accountTable.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, this);
        JButton searchButton = GuiUtils.createButton(new AccountCreateButtonAction(this));
        searchButton.setFocusable(false);
        // Column constraints have a growing field and one button column, plus a third column only
        // when the add button is shown; with showAddButton false the string is [fill,grow]1[].
        setLayout(new MigLayout("insets 0", "[fill,grow]1[]" + (showAddButton ? "1[]" : "")));
        add(searchField);
        add(searchButton);
        if (showAddButton) {
            JButton addButton = GuiUtils.createButton(new AccountAddButtonAction(this));
            addButton.setFocusable(false);
            add(addButton);
        }
    }

    public PojoTable getTable() {
        return accountTable;
    }

    /**
     * Receives keys from searchField. Enter acts only while the popup is open, and Up does nothing
     * while it is closed. Any other key that is not a letter or digit is ignored, so a letter or
     * digit opens the popup and shows filtered results as the user types.
     */
    final void handleKey(KeyEvent keyEvent) {
        // Enter
        if (10 == keyEvent.getKeyCode()) {
            if (popup.isVisible()) {
                confirmSelection();
            }
            return;
        }
        // Down arrow
        if (40 == keyEvent.getKeyCode()) {
            if (!popup.isVisible()) {
                popup.show(keyEvent.getComponent(), 0, getHeight());
            } else if (popup.isVisible() && accountTable.getRowCount() > 0) {
                // getSelectedRow is -1 with no selection, so the first Down press selects row 0;
                // on the last row the index equals getRowCount and the selection stays put.
                int selectedRow = accountTable.getSelectedRow() + 1;
                if (selectedRow < accountTable.getRowCount()) {
                    accountTable.setRowSelectionInterval(selectedRow, selectedRow);
                    accountTable.scrollRectToVisible(accountTable.getCellRect(selectedRow, 0, false));
                }
            }
            return;
        }
        // Up arrow
        if (38 == keyEvent.getKeyCode()) {
            if (popup.isVisible() && accountTable.getRowCount() > 0) {
                int selectedRow = accountTable.getSelectedRow();
                // With no row selected, Up wraps to the bottom: with 5 rows it selects row 4. At
                // row 0 it stays.
                if (selectedRow == -1) {
                    accountTable.setRowSelectionInterval(accountTable.getRowCount() - 1, accountTable.getRowCount() - 1);
                    accountTable.scrollRectToVisible(accountTable.getCellRect(accountTable.getRowCount() - 1, 0, false));
                } else if (selectedRow > 0) {
                    accountTable.setRowSelectionInterval(selectedRow - 1, selectedRow - 1);
                    accountTable.scrollRectToVisible(accountTable.getCellRect(selectedRow - 1, 0, false));
                }
            }
            return;
        }
        if (!Character.isLetterOrDigit(keyEvent.getKeyChar())) {
            return;
        }
        if (!popup.isVisible()) {
            popup.show(keyEvent.getComponent(), 0, getHeight());
        }
    }

    @Override
    public void update(Object adaptee) {
        if (popup.isVisible()) {
            showSelection((CuentaContableDto) adaptee);
        }
    }

    public JComponent getComponent() {
        return selectionLabel;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        confirmSelection();
    }

    public JTextField getSearchField() {
        return searchField;
    }

    /**
     * With no account chosen the popup stays open. Otherwise the field receives the label text,
     * for example 1101 - Caja for account 1101 named Caja, and that text also becomes the filter
     * text.
     */
    private void confirmSelection() {
        if (selectedAccount != null) {
            popup.setVisible(false);
            searchField.setText(selectionLabel.getText());
        }
    }

    private void showSelection(CuentaContableDto account) {
        selectedAccount = account;
        if (selectedAccount != null) {
            selectionLabel.setText(selectedAccount.getCuenta() + " - " + selectedAccount.getNombre());
        } else {
            selectionLabel.setText("Sin selección");
        }
    }

    /**
     * A null account clears both the label, to Sin selección, and the field.
     */
    public void setSelected(CuentaContableDto account) {
        showSelection(account);
        searchField.setText(selectedAccount != null ? selectionLabel.getText() : null);
    }

    public CuentaContableDto getSelected() {
        return selectedAccount;
    }

    /**
     * Anchors the popup below the whole panel and returns focus to searchField so typing keeps
     * filtering.
     */
    final void showPopup() {
        if (!popup.isVisible()) {
            popup.show(this, 0, getHeight());
            searchField.requestFocus();
        }
    }

    /**
     * Lets the user pick a parent node in a tree of all accounts. If the dialog returns an account
     * node, that account becomes the selection.
     */
    final void createAccount() {
        DefaultMutableTreeNode treeRoot = new DefaultMutableTreeNode("Cuentas Contables");
        Map<Integer, DefaultMutableTreeNode> nodeMap = new HashMap<>();
        // Two passes: the first gives every account a node keyed by id, so the second can attach
        // each node to its parent whatever the list order. Each positive subcuentaDeId must name
        // an account in the list, or nodeMap.get returns null.
        for (CuentaContableDto account : accountEventList) {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(NamedObjectMapper.accountToNamedObject(account));
            nodeMap.put(account.getId(), node);
        }
        for (CuentaContableDto account : accountEventList) {
            DefaultMutableTreeNode node = nodeMap.get(account.getId());
            // A subcuentaDeId of 0 or less marks a top-level account, which hangs from the root;
            // children keep the event list's order.
            if (account.getSubcuentaDeId() > 0) {
                nodeMap.get(account.getSubcuentaDeId()).add(node);
            } else {
                treeRoot.add(node);
            }
        }
        // false makes a node a leaf only when it has no children.
        JTree tree = new JTree(new DefaultTreeModel(treeRoot, false));
        tree.expandRow(0);
        tree.setRootVisible(true);
        tree.setShowsRootHandles(false);
        // 1 is single tree selection, so exactly one parent can be picked.
        tree.getSelectionModel().setSelectionMode(1);
        DefaultTreeCellRenderer cellRenderer = new DefaultTreeCellRenderer();
        cellRenderer.setLeafIcon(null);
        cellRenderer.setOpenIcon(null);
        cellRenderer.setClosedIcon(null);
        tree.setCellRenderer(cellRenderer);
        // The third argument passes only when exactly one tree node is selected.
        TreeDialog dialog = new TreeDialog(WindowUtils.findWindow(this), tree, o -> tree.getSelectionCount() == 1);
        dialog.setTitle("Crear Cuenta Contable");
        dialog.setHeaderTitle("Crear Cuenta Contable");
        dialog.setHeaderMessage("Seleccione la cuenta padre y presione Agregar");
        // One object serves as both the add handler and the selection handler, holding this panel,
        // the tree and the dialog.
        AccountTreeActions adaptor = new AccountTreeActions(this, tree, dialog);
        dialog.setAddHandler(adaptor);
        dialog.setSelectionHandler(adaptor);
        if (dialog.showDialog() && dialog.getSelectedNode().getUserObject() instanceof NamedObject) {
            // An account node holds a NamedObject wrapping the account, as built by
            // accountToNamedObject; the root holds only its label.
            CuentaContableDto account = (CuentaContableDto) ((NamedObject) dialog.getSelectedNode().getUserObject()).getObject();
            // Fills the field with the chosen account's cuenta - nombre text.
            setSelected(account);
        }
    }

    /**
     * Requires a selected tree node. The path's node count becomes the new account's level: the
     * root alone gives 1, a new top-level account, and a top-level account gives 2, a subaccount
     * of it.
     */
    final void addAccount(JTree tree, Window window) {
        // Configured format (mask) for account codes
        String accountMask = messages.getParameter("__030__");
        // Throws before any dialog opens when no mask is configured.
        if (accountMask == null || accountMask.length() == 0) {
            throw new RuntimeException("No se ha asignado el formato o máscara para las cuentas contables");
        }
        // Loads the grouping codes ordered by cuenta and indexes them by cuenta for the add
        // dialog; a repeated cuenta keeps the later code.
        List<CodigoAgrupadorSatDto> codes = accountQuerier.findCodigosAgrupador(null, Order.toList(new Order[]{Order.asc("e.cuenta")}), -1, -1);
        Map<String, CodigoAgrupadorSatDto> codeMap = new HashMap<>();
        for (CodigoAgrupadorSatDto code : codes) {
            codeMap.put(code.getCuenta(), code);
        }
        AccountAddDialog addDialog = new AccountAddDialog(window, accountMask, accountService, codeMap);
        addDialog.setTitle("Agregar Cuenta Contable");
        addDialog.setHeaderTitle("Agregar Cuenta Contable");
        addDialog.setHeaderMessage("Rellene la información indicada");
        TreePath parentPath = tree.getSelectionPath();
        int level = parentPath.getPathCount();
        DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) parentPath.getLastPathComponent();
        // Defaults for a new account; for a subaccount, naturaleza and tipo are then overwritten
        // from the parent.
        CuentaContableDto newAccount = new CuentaContableDto();
        newAccount.setId(0);
        newAccount.setCuenta(null);
        newAccount.setNombre(null);
        newAccount.setRegistro(new Date());
        newAccount.setInactiva(false);
        newAccount.setNaturaleza("Deudora");
        newAccount.setTipo("Activo");
        newAccount.setMayor(false);
        newAccount.setCodigoAgrupador(null);
        newAccount.setNivel(level);
        newAccount.setAfectable(true);
        boolean hasEntries = false;
        if (level == 1) {
            newAccount.setSubcuentaDeId(0);
            newAccount.setSubcuentaDeCuenta(null);
            newAccount.setSubcuentaDeNombre(null);
        } else {
            CuentaContableDto parentAccount = (CuentaContableDto) ((NamedObject) parentNode.getUserObject()).getObject();
            newAccount.setSubcuentaDeId(parentAccount.getId());
            newAccount.setSubcuentaDeCuenta(parentAccount.getCuenta());
            newAccount.setSubcuentaDeNombre(parentAccount.getNombre());
            newAccount.setNaturaleza(parentAccount.getNaturaleza());
            newAccount.setTipo(parentAccount.getTipo());
            // Entries are checked only for an afectable parent. In the OK/Cancel warning that
            // follows, only OK (0) continues; any other answer returns before the add dialog
            // opens.
            if (parentAccount.isAfectable()) {
                hasEntries = messages.hasEntries(parentAccount.getId());
            }
            if (hasEntries && JOptionPane.showConfirmDialog(window, "<html>La cuenta " + parentAccount.getCuenta() + " es afectable y posee movimientos.<br>Se moverán todos los movimientos a la nueva cuenta creada.</html>", "Confirmación", 2, 2) != 0) {
                return;
            }
        }
        // hasEntries tells the add dialog whether the parent's entries will be moved to the new
        // account.
        if (addDialog.showDialog(newAccount, hasEntries)) {
            CuentaContableDto createdAccount = addDialog.getAccount();
            // Once the parent has a subaccount, the parent's in-memory account is marked not
            // afectable. The root is skipped because its user object is only a label.
            if (parentNode.getUserObject() instanceof NamedObject) {
                ((CuentaContableDto) ((NamedObject) parentNode.getUserObject()).getObject()).setAfectable(false);
            }
            DefaultMutableTreeNode belowNode = new DefaultMutableTreeNode(NamedObjectMapper.accountToNamedObject(createdAccount));
            // Sorts the new code together with its siblings' codes using AccountCodeComparator and
            // inserts at the new code's position, keeping children ordered. For example, siblings
            // 1101 and 1103 with a new 1102 give index 1 if the comparator orders them 1101, 1102,
            // 1103.
            int insertIndex = 0;
            if (parentNode.getChildCount() > 0) {
                List<String> subaccountNames = new ArrayList<>();
                subaccountNames.add(createdAccount.getCuenta());
                for (int i = 0; i < parentNode.getChildCount(); i++) {
                    CuentaContableDto childAccount = (CuentaContableDto) ((NamedObject) ((DefaultMutableTreeNode) parentNode.getChildAt(i)).getUserObject()).getObject();
                    subaccountNames.add(childAccount.getCuenta());
                }
                Collections.sort(subaccountNames, new AccountCodeComparator());
                insertIndex = subaccountNames.indexOf(createdAccount.getCuenta());
            }
            ((DefaultTreeModel) tree.getModel()).insertNodeInto(belowNode, parentNode, insertIndex);
            // Whenever the node lands first, including as a parent's first child, the parent path
            // is expanded so the node shows.
            if (insertIndex == 0) {
                tree.expandPath(parentPath);
            }
            // The tree was updated above; these adds make the popup table and the caller's list
            // include the new account too.
            accountEventList.add(createdAccount);
            accounts.add(createdAccount);
        }
    }
}

/*
 * Runs the year-end closing screen. It lists recent exercises as rows, and for a chosen row it
 * either closes the exercise, reopens it, or shows its closing voucher. Closing has the user pick
 * an account in an account tree and then opens a closing-voucher form. reloadData enables the
 * count combo and rebuilds the rows. Each EjercicioFila button calls back into cerrarEjercicio,
 * reabrirEjercicio or mostrarPoliza, and these change the row's shared StatusEjercicioDto through
 * the row's actualizarEstado. While picking an account, the user can add accounts through
 * agregarCuenta, which inserts each new node into the same tree model in code order.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.Con.Catalogos.AccountDialog;
import com.belnovio.cofac.Con.Polizas.actions.PolizaDetailPanel;
import com.belnovio.cofac.Con.Polizas.actions.PolizaFormPanel;
import com.belnovio.cofac.Con.Polizas.actions.TipoPoliza;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.Con.dialogs.TreeSelectorDialog;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.StatusEjercicioDto;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.dto.global.cfdi.CodigoAgrupadorSatDto;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util.sort.CuentaContableComparator;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;
import com.belnovio.cofac.util2.NamedObjectFactory;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.util2.PolizaUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

public class CierreEjercicioPanel extends AbstractFormPanel {
    /**
     * Chooses how many exercises to list, from 1 to 15. Its value is passed to listStatusEjercicio
     * on every reload.
     */
    ActionEventDisableableComboBox ejerciciosCombo;
    /**
     * Holds one EjercicioFila per listed exercise. reloadEjercicios empties and refills it.
     */
    JPanel ejerciciosPanel;

    // The closing screen reads the session, the accounts and the SAT grouping codes, and writes the
    // closing through the business facade, under these names.

    CatalogoDao getServicioContable() {
        return getCatalogoDao();
    }

    RecordService getServicioPolizas() {
        return getRecordService();
    }

    DataAccess getServicioAgrupador() {
        return getCompanyService();
    }

    java.awt.Window getVentana() {
        return getWindow();
    }

    List<String> getRegimenes() {
        return getAccountingItems();
    }

    @Override
    public String getTitle() {
        return "Contabilidad » Cierre de Ejercicios";
    }

    @Override
    public String getDescription() {
        return "Ejecutar cierre de ejercicios, creación de la póliza de cierre";
    }

    @Override
    protected JComponent createFormContent() {
        ejerciciosCombo = new ActionEventDisableableComboBox(false);
        // The items are the Integers 1 to 15, so index 3 below selects 4 as the default count.
        for (int i = 1; i <= 15; i++) {
            ejerciciosCombo.addItem(i);
        }
        ejerciciosCombo.setSelectedIndex(3);
        ejerciciosPanel = new JPanel();
        // Uses the same column widths as each EjercicioFila, so the heading lines up over the
        // rows. "skip 1" leaves the year column empty and places the heading over the 60-pixel
        // status column.
        final JPanel headerPanel = new JPanel(new MigLayout("insets 0", "[30!][60!][28!][28!][28!]"));
        headerPanel.add(GuiUtils.createBoldLabel("Ejercicio"), "skip 1, al c");
        final JPanel contentPanel = new JPanel(new MigLayout("insets 10"));
        contentPanel.add(GuiUtils.createSimpleLabel("Número de Ejercicios a Mostrar: "));
        contentPanel.add(ejerciciosCombo, "gapleft 10, width 50!, wrap");
        contentPanel.add(headerPanel, "span, align left");
        contentPanel.add(ejerciciosPanel, "span, width 100%, height 100%, grow");
        ejerciciosCombo.addActionListener(new ForwardingActionListener2(this));
        // Events are enabled only after the default selection and the listener are in place.
        ejerciciosCombo.setEventEnabled(true);
        return contentPanel;
    }

    final void reloadEjercicios() {
        // The rows are always dropped first, so with no active session the panel ends up empty.
        ejerciciosPanel.removeAll();
        if (getSessionContext().isActive()) {
            final LicenciaDto licencia = getLicencias().getLicencia();
            final Number selectedItem = (Number) ejerciciosCombo.getSelectedItem();
            // Passes the current year and the count chosen in the combo. One row is added for each
            // returned status, in the order the service returns them.
            final List<StatusEjercicioDto> data = getServicioPolizas().listStatusEjercicio(
                    PayrollReport.currentYear, selectedItem.intValue());
            ejerciciosPanel.setLayout(new MigLayout("insets 0"));
            EjercicioFila fila;
            for (final StatusEjercicioDto ejercicio : data) {
                fila = new EjercicioFila(this, ejercicio, licencia);
                ejerciciosPanel.add(fila, "align left, wrap");
            }
        }
        // Refreshes the panel after its children change, including the case where it is now empty.
        ejerciciosPanel.updateUI();
    }

    @Override
    protected void reloadData() {
        ejerciciosCombo.setEnabled(getSessionContext().isActive());
        this.reloadEjercicios();
    }

    void cerrarEjercicio(final EjercicioFila fila) {
        // The configured numbering type must be "Ejercicio" or "Periodo". Any other value stops
        // the close with an assertion error before anything is shown.
        final String tipoConsecutivo = getServicioContable().nombrePorClave("__031__");
        Assert.isTrue(tipoConsecutivo.equals("Ejercicio") || tipoConsecutivo.equals("Periodo"),
                "La configuración del tipo consecutivo para los números de póliza no ha sido asignada");
        // Closing year Y checks year Y-1 first. If Y-1 is not validated, the user must press OK to
        // go on, and any other answer ends the close here.
        if (!getServicioContable().validarPoliza(fila.ejercicio.getId() - 1)
                && JOptionPane.showConfirmDialog(getVentana(),
                "El ejercicio " + (fila.ejercicio.getId() - 1) + " no ha sido cerrado, desea continuar?",
                "Confirmar", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        final List<CuentaContableDto> accounts = getServicioContable().findCuentasContables(null, null, -1, -1);
        Collections.sort(accounts, new CuentaContableComparator());
        // The first pass creates one node per account keyed by id, and the second attaches each
        // node to its parent. Because of this, a parent that sorts after its child is still found,
        // and children are added in comparator order. A subcuentaDeId of 0 or less marks a
        // top-level account, which is the value agregarCuenta writes for accounts created under
        // the root. Every positive parent id must be present in the fetched list.
        final DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Cuentas Contables");
        final Map<Integer, DefaultMutableTreeNode> nodesMap = new HashMap<Integer, DefaultMutableTreeNode>();
        for (final CuentaContableDto account : accounts) {
            final DefaultMutableTreeNode node = new DefaultMutableTreeNode(NamedObjectFactory.cuentaNamedObject(account));
            nodesMap.put(account.getId(), node);
        }
        for (final CuentaContableDto account : accounts) {
            final DefaultMutableTreeNode node = nodesMap.get(account.getId());
            if (account.getSubcuentaDeId() > 0) {
                nodesMap.get(account.getSubcuentaDeId()).add(node);
            } else {
                rootNode.add(node);
            }
        }
        final JTree tree = new JTree(new DefaultTreeModel(rootNode, false));
        tree.expandRow(0);
        tree.setRootVisible(true);
        tree.setShowsRootHandles(false);
        // Mode 1 is TreeSelectionModel.SINGLE_TREE_SELECTION. This matches the one-node rule that
        // the dialog's accept predicate and both add actions check.
        tree.getSelectionModel().setSelectionMode(1);
        final DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
        renderer.setLeafIcon(null);
        renderer.setOpenIcon(null);
        renderer.setClosedIcon(null);
        tree.setCellRenderer(renderer);
        final TreeSelectorDialog dialog = new TreeSelectorDialog(getVentana(), tree,
                obj -> tree.getSelectionCount() == 1);
        dialog.setTitle("Cuentas Contables");
        dialog.setFormTitle("Seleccionar Cuenta Contable");
        dialog.setHeaderMessage("Indique la cuenta contable para el cierre de ejercicio");
        // Both add actions share this tree, so accounts created while choosing appear as nodes and
        // can be picked for the close.
        final AddSameLevelAccountAction emailListener = new AddSameLevelAccountAction(this, tree);
        final AgregarSubcuentaAction addRowAction = new AgregarSubcuentaAction(this, tree);
        dialog.setTopActions(emailListener, addRowAction);
        dialog.setPopupActions(emailListener, addRowAction);
        // Cancelling the account selection, or accepting the root label, ends the close with
        // nothing changed.
        if (!dialog.showWithTreeFocus() || !(dialog.getSelectedNode().getUserObject() instanceof NamedObject)) {
            return;
        }
        final NamedObject namedObject = (NamedObject) dialog.getSelectedNode().getUserObject();
        final CuentaContableDto selectedAccount = (CuentaContableDto) namedObject.getObject();
        // A non-Capital or non-Acreedora account needs an explicit OK. A credit-nature Capital
        // account goes ahead without asking.
        if (!"Capital".equals(selectedAccount.getTipo()) || !"Acreedora".equals(selectedAccount.getNaturaleza())) {
            final int choice = JOptionPane.showConfirmDialog(getVentana(),
                    "La cuenta indicada no es de capital o no es de naturaleza acreedora, ¿Desea continuar?",
                    "Confirmar", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (choice != JOptionPane.OK_OPTION) {
                return;
            }
        }
        // The list fetched for this exercise and the chosen account is handed to loadPoliza
        // together with the draft voucher.
        final List movements = getServicioContable().listMovimientosPolizaPorRango(fila.ejercicio.getId(),
                selectedAccount.getId());
        final List<String> cuentas = getServicioContable().listClavesPoliza();
        Collections.sort(cuentas, new NaturalOrderComparator());
        final PolizaFormPanel polizaForm = new PolizaFormPanel(getVentana(), getServicioAgrupador(),
                getServicioContable(), getServicioPolizas(), getSessionContext(), tipoConsecutivo, cuentas, accounts,
                getRegimenes(), null);
        polizaForm.setTitle("Creación de Póliza");
        polizaForm.setFormTitle("Creación de la Póliza de Cierre de Ejercicio");
        polizaForm.setHeaderMessage("Se creará la póliza con la siguiente información para saldar cuentas de resultados");
        // Last day of the exercise year
        final Calendar calendar = DateUtils.getCalendar();
        // Fields 1, 6 and 11 to 14 are YEAR, DAY_OF_YEAR, HOUR_OF_DAY, MINUTE, SECOND and
        // MILLISECOND. The calendar goes to day 1 of year Y+1 at midnight and then back one day,
        // which lands on the last day of Y whether that year has 365 or 366 days.
        calendar.set(1, fila.ejercicio.getId() + 1);
        calendar.set(6, 1);
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        calendar.set(14, 0);
        calendar.add(6, -1);
        final Date lastDate = calendar.getTime();
        // Draft closing voucher with period 12 of the exercise, number 0, an empty concept and
        // zero totals. The form receives it for completion.
        final PolizaDto pliza = new PolizaDto();
        pliza.setFecha(lastDate);
        pliza.setEjercicio(fila.ejercicio.getId());
        pliza.setPeriodo(12);
        pliza.setTipo(3);
        pliza.setTipoString(FormUtils.movementTypeName(pliza.getTipo()));
        pliza.setNumero(0);
        pliza.setConcepto("");
        pliza.setTotalCargo(NumericUtils.ZERO);
        pliza.setTotalAbono(NumericUtils.ZERO);
        // Only when the form reports success does the row record the voucher id and switch to
        // "Cerrado", which re-evaluates the row's buttons. On failure the row stays as it was.
        if (polizaForm.loadPoliza(TipoPoliza.Cierre, fila.ejercicio.getId(), pliza, movements)) {
            fila.ejercicio.setPolizaId(pliza.getId());
            fila.actualizarEstado("Cerrado");
        }
    }

    /**
     * Creates an account under a node of the given tree and inserts it in code order. With
     * sameLevel true the selected node becomes the parent; with false, its parent does. The
     * assertion rejects false when the root is selected, because the root has no parent. Needs
     * exactly one selected path, which AgregarSubcuentaAction only allows.
     */
    void agregarCuenta(final JTree tree, final boolean sameLevel) {
        TreePath path = tree.getSelectionPath();
        int level = path.getPathCount();
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) path.getLastPathComponent();
        Assert.isTrue(sameLevel || !selectedNode.isRoot(), "No se puede crear cuenta al mismo nivel del seleccionado");
        // The account mask must be configured. If it is blank or missing, the method fails with a
        // RuntimeException before any dialog appears.
        final String mascara = getServicioContable().nombrePorClave("__030__");
        if (StringUtils.isBlank(mascara)) {
            throw new RuntimeException("No se ha asignado el formato o máscara para las cuentas contables");
        }
        final List<CodigoAgrupadorSatDto> agrupadores = getServicioAgrupador().findCodigosAgrupador(null,
                CollectionUtils.toList(new Order[]{Order.asc("e.cuenta")}), -1, -1);
        // The grouping codes are keyed by account. If two share one account, the later entry in
        // the ascending list wins.
        final Map<String, CodigoAgrupadorSatDto> codigoMap = new HashMap<String, CodigoAgrupadorSatDto>();
        for (final CodigoAgrupadorSatDto agrupador : agrupadores) {
            codigoMap.put(agrupador.getCuenta(), agrupador);
        }
        final AccountDialog dialog = new AccountDialog(getVentana(), mascara, getServicioPolizas(), codigoMap);
        dialog.setTitle("Agregar Cuenta Contable");
        dialog.setFormTitle("Agregar Cuenta Contable");
        dialog.setHeaderMessage("Rellene la información indicada");
        if (!sameLevel) {
            // Moves up one level. For example, selecting a top-level account with sameLevel false
            // makes the root the parent.
            path = path.getParentPath();
            level = path.getPathCount();
            selectedNode = (DefaultMutableTreeNode) path.getLastPathComponent();
        }
        String previousAccountBrothers = "";
        String lastAccountBrothers = "";
        // The parent's code and the code of its current last child are the two inputs nextFolio
        // gets besides the mask. Each stays an empty string when the parent is the root or has no
        // children.
        if (!selectedNode.isRoot()) {
            previousAccountBrothers = ((CuentaContableDto) ((NamedObject) selectedNode
                    .getUserObject()).getObject()).getCuenta();
        }
        if (selectedNode.getChildCount() > 0) {
            lastAccountBrothers = ((CuentaContableDto) ((NamedObject) ((DefaultMutableTreeNode) selectedNode
                    .getLastChild()).getUserObject()).getObject()).getCuenta();
        }
        // Under the root, the parent is the synthetic account from cuentaRaiz. The new account
        // therefore gets 0 as its parent id and the Deudora/Activo defaults.
        final CuentaContableDto selectedAccount = selectedNode.isRoot() ? cuentaRaiz()
                : (CuentaContableDto) ((NamedObject) selectedNode.getUserObject()).getObject();
        final CuentaContableDto newAccount = new CuentaContableDto();
        newAccount.setId(0);
        // Every # in the mask becomes 0 before nextFolio derives the new code. For example, a mask
        // of ###-## is passed as 000-00.
        newAccount.setCuenta(PolizaUtils.nextFolio(StringUtils.replace(mascara, "#", "0"), previousAccountBrothers,
                lastAccountBrothers));
        newAccount.setNombre(null);
        newAccount.setRegistro(new Date());
        newAccount.setInactiva(false);
        newAccount.setNaturaleza(selectedAccount.getNaturaleza());
        newAccount.setTipo(selectedAccount.getTipo());
        newAccount.setCodigoAgrupador(null);
        // The level is the parent path's length. The root path has length 1, so a top-level
        // account gets level 1 and a child of a top-level account gets level 2.
        newAccount.setNivel(level);
        newAccount.setSubcuentaDeId(selectedAccount.getId());
        newAccount.setSubcuentaDeCuenta(selectedAccount.getCuenta());
        newAccount.setSubcuentaDeNombre(selectedAccount.getNombre());
        boolean moveMovements = false;
        // Movements only need moving when the parent is afectable and the service check returns
        // true. In that case the user must confirm the move, or nothing is created.
        if (selectedAccount.isAfectable()) {
            moveMovements = getServicioContable().validarIdCuentaContable(selectedAccount.getId());
        }
        if (moveMovements && JOptionPane.showConfirmDialog(getVentana(), "<html>La cuenta " +
                        newAccount.getSubcuentaDeCuenta() +
                        " es afectable y posee movimientos.<br>Se moverán todos los movimientos a la nueva cuenta creada.</html>",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        // The dialog edits newAccount. Only a true result adds a node; otherwise the tree is left
        // unchanged.
        if (dialog.fillAccount(newAccount, moveMovements)) {
            final CuentaContableDto createdAccount = dialog.getAccount();
            final DefaultMutableTreeNode node = new DefaultMutableTreeNode(
                    NamedObjectFactory.cuentaNamedObject(createdAccount));
            // The new code is sorted in natural order with the existing child codes, and its index
            // becomes the insert position. For example, children 101 and 103 with a new 102 give
            // index 1.
            int siblingIndex = 0;
            if (selectedNode.getChildCount() > 0) {
                final List<String> nodesList = new ArrayList<String>();
                nodesList.add(createdAccount.getCuenta());
                for (int i = 0; i < selectedNode.getChildCount(); ++i) {
                    final DefaultMutableTreeNode sibling = (DefaultMutableTreeNode) selectedNode.getChildAt(i);
                    final String cuentaHijaStr = ((CuentaContableDto) ((NamedObject) sibling
                            .getUserObject()).getObject()).getCuenta();
                    nodesList.add(cuentaHijaStr);
                }
                Collections.sort(nodesList, new NaturalOrderComparator());
                siblingIndex = nodesList.indexOf(createdAccount.getCuenta());
            }
            ((DefaultTreeModel) tree.getModel()).insertNodeInto(node, selectedNode, siblingIndex);
            // Expands the parent when the new node lands first, for instance when the parent had
            // no children, so the new node is visible.
            if (siblingIndex == 0) {
                tree.expandPath(path);
            }
        }
    }

    /**
     * Parent values for accounts created at the root. Its id 0 is what the tree builder in
     * cerrarEjercicio reads as top level.
     */
    private CuentaContableDto cuentaRaiz() {
        final CuentaContableDto raiz = new CuentaContableDto();
        raiz.setId(0);
        // A top-level account starts as Deudora/Activo, as in the account catalog.
        raiz.setNaturaleza("Deudora");
        raiz.setTipo("Activo");
        return raiz;
    }

    /**
     * Asks first; Cancel changes nothing. Otherwise the row's status becomes the code the service
     * returns for this exercise, which re-evaluates the row's buttons.
     */
    void reabrirEjercicio(final EjercicioFila fila) {
        final int choice = JOptionPane.showConfirmDialog(getVentana(),
                "Al reabrir el ejercicio se eliminará la póliza de cierre y se permitirán las modificaciones al mismo, ¿Desea continuar?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (choice != JOptionPane.OK_OPTION) {
            return;
        }
        fila.actualizarEstado(getServicioPolizas().findCodigoEjercicio(fila.ejercicio.getId()));
        JOptionPane.showMessageDialog(getVentana(), "El ejercicio ha sido reabierto", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Applies the same numbering-type assertion as cerrarEjercicio, then loads the voucher whose
     * id the row holds into a detail dialog. MostrarPolizaAction enables this only while that id
     * is above 0.
     */
    void mostrarPoliza(final EjercicioFila fila) {
        final String tipoConsecutivo = getServicioContable().nombrePorClave("__031__");
        Assert.isTrue(tipoConsecutivo.equals("Ejercicio") || tipoConsecutivo.equals("Periodo"),
                "La configuración del tipo consecutivo para los números de póliza no ha sido asignada");
        final List<String> cuentas = getServicioContable().listClavesPoliza();
        final List<CuentaContableDto> cuentasActivas = getServicioContable().findCuentasContables(
                CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.inactiva", Boolean.FALSE)}), null, -1, -1);
        Collections.sort(cuentas, new NaturalOrderComparator());
        Collections.sort(cuentasActivas, new CuentaCodigoExtractor(this));
        final PolizaDetailPanel polizaForm = new PolizaDetailPanel(getVentana(), getServicioContable(),
                getServicioPolizas());
        polizaForm.setTitle("Póliza de Cierre de Ejercicio");
        polizaForm.setFormTitle("Mostrar Póliza de Cierre de Ejercicio " + fila.ejercicio.getId());
        polizaForm.loadPoliza(getServicioContable().findPoliza(
                CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", Integer.valueOf(fila.ejercicio.getPolizaId()))})));
    }

}

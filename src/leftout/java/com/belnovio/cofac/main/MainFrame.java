/*
 * Builds and runs the application's main window: a company toolbar sits above a tabbed area, and
 * each tab holds one BaseEmpresasPanel opened from the menus. The constructor reads license flags
 * from the updater bean, builds the menu bar from them and lays out the content pane. It then
 * installs handlers for tab closing, Ctrl+W, window closing and uncaught exceptions. The openTabs
 * list runs parallel to the JideTabbedPane, so entry i is always the panel in tab i, and the
 * selection, close and open logic all index one through the other. Spring RoleChangedEvents show
 * or hide the toolbar, and initSession needs the help-menu items that buildHelpMenu assigns.
 */
package com.belnovio.cofac.main;

import com.belnovio.cofac.accounting2.ConstantsHelper;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.util2.Roles;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.update.LicenseInfo;
import com.belnovio.cofac.nomina.ui.AnnualPayrollPanel;
import com.belnovio.cofac.nomina.ui.AttendanceRollScreen;
import com.belnovio.cofac.nomina.ui.CfdiDuplicatesPanel;
import com.belnovio.cofac.nomina.ui.DispMagBatchPanel;
import com.belnovio.cofac.nomina.ui.IncidenciaFijaNominaPanel;
import com.belnovio.cofac.nomina.ui.OvertimeHoursPanel;
import com.belnovio.cofac.nomina.ui.PayrollCalculationPanel;
import com.belnovio.cofac.nomina.ui.PercepcionConsultaPanel;
import com.belnovio.cofac.nomina.ui.PeriodIncidents;
import com.belnovio.cofac.nomina.ui.SalaryChangeReport;
import com.belnovio.cofac.nomina.ui.SettlementCalcView;
import com.belnovio.cofac.nomina.ui.SeveranceView;
import com.belnovio.cofac.nomina.ui.SubcontractingPanel;
import com.belnovio.cofac.nomina.ui.VacacionesPanel;
import com.belnovio.cofac.articulo69.AnnualIsrTables;
import com.belnovio.cofac.articulo69.FiscalLegends;
import com.belnovio.cofac.articulo69.InpcPanel;
import com.belnovio.cofac.articulo69.MonedaCatalog;
import com.belnovio.cofac.articulo69.PayrollSettingsPanel;
import com.belnovio.cofac.articulo69.PdfTemplates;
import com.belnovio.cofac.articulo69.ProgressDialog;
import com.belnovio.cofac.articulo69.ProvisionIsrTables;
import com.belnovio.cofac.articulo69.RatesPanel;
import com.belnovio.cofac.articulo69.RemoteUsersCatalog;
import com.belnovio.cofac.articulo69.SalarioMinimoCatalog;
import com.belnovio.cofac.articulo69.UmaUmiTables;
import com.belnovio.cofac.articulo69.VacationTablePanel;
import com.belnovio.cofac.articulo69.WithholdingIsrTables;
import com.belnovio.cofac.ingreso.actions.IngresoFacturasPanel;
import com.belnovio.cofac.ingreso.actions.NominaImportacionPanel;
import com.belnovio.cofac.ingreso.actions.ReceivedCfdis;
import com.belnovio.cofac.ingreso.actions.RetencionPagoEmitidoPanel;
import com.belnovio.cofac.ingreso.actions.RetencionPagoRecibidaPanel;
import com.belnovio.cofac.empresa.ui.AboutDialog;
import com.belnovio.cofac.empresa.ui.BaseEmpresasPanel;
import com.belnovio.cofac.empresa.ui.EmpresasPanel;
import com.belnovio.cofac.report.export.AttendanceReport;
import com.belnovio.cofac.report.export.BankMovementsReport;
import com.belnovio.cofac.report.export.CfdiExportPanel;
import com.belnovio.cofac.report.export.GeneralLedger;
import com.belnovio.cofac.report.export.InventoryCostReport;
import com.belnovio.cofac.report.export.InventoryMovementsReport;
import com.belnovio.cofac.report.export.IssuedCfdiChart;
import com.belnovio.cofac.report.export.PayrollRayaReport;
import com.belnovio.cofac.report.export.ProductSalesReport;
import com.belnovio.cofac.report.export.ProfitByConceptReport;
import com.belnovio.cofac.report.export.RelatedCfdiExport;
import com.belnovio.cofac.report.export.SalesReport;
import com.belnovio.cofac.report.export.TrialBalance;
import com.belnovio.cofac.ieps.ui.AnnualPersonDetermination;
import com.belnovio.cofac.ieps.ui.AnnualSalariesDeclaration;
import com.belnovio.cofac.ieps.ui.ImpuestoSobreNominaPanel;
import com.belnovio.cofac.ieps.ui.IepsCalculoPanel;
import com.belnovio.cofac.ieps.ui.IshCalculoPanel;
import com.belnovio.cofac.ieps.ui.ResicoAnnualDetermination;
import com.belnovio.cofac.ieps.ui.ServiciosProfesionalesPanel;
import com.belnovio.cofac.ieps.ui.SimplificadoConfianzaPanel;
import com.belnovio.cofac.ieps.ui.SimplifiedTrustCompany;
import com.belnovio.cofac.activofijo.baja.ElectronicAccounting;
import com.belnovio.cofac.activofijo.baja.PolizaMovimientosConsulta;
import com.belnovio.cofac.activofijo.baja.PolizaPage;
import com.belnovio.cofac.catalog.actions.AccountingAccountsCatalog;
import com.belnovio.cofac.catalog.actions.AccountsListing;
import com.belnovio.cofac.catalog.actions.AttributeGroupsCatalog;
import com.belnovio.cofac.catalog.actions.AutoTransportsCatalog;
import com.belnovio.cofac.catalog.actions.BankAccountsCatalog;
import com.belnovio.cofac.catalog.actions.CategoriaProductoCatalog;
import com.belnovio.cofac.catalog.actions.ConceptsCatalog;
import com.belnovio.cofac.catalog.actions.ConfigurationsPanel;
import com.belnovio.cofac.catalog.actions.CustomerSupplierPanel;
import com.belnovio.cofac.catalog.actions.DonationsCatalog;
import com.belnovio.cofac.catalog.actions.EmployeeCatalogPanel;
import com.belnovio.cofac.catalog.actions.HolidaysCatalog;
import com.belnovio.cofac.catalog.actions.LocationsCatalog;
import com.belnovio.cofac.catalog.actions.OperatorsCatalog;
import com.belnovio.cofac.catalog.actions.ProductoCatalogo;
import com.belnovio.cofac.catalog.actions.PropertiesCatalog;
import com.belnovio.cofac.catalog.actions.QuotationsCatalog;
import com.belnovio.cofac.catalog.actions.RvoeKeysCatalog;
import com.belnovio.cofac.catalog.actions.SocialPurposesCatalog;
import com.belnovio.cofac.catalog.actions.TrailersCatalog;
import com.belnovio.cofac.cobranza2.ConciliarRepsRecibidos;
import com.belnovio.cofac.cobranza2.CuentaPorCobrarPanel;
import com.belnovio.cofac.cobranza2.CuentaPorPagarPanel;
import com.belnovio.cofac.cobranza2.MonthClosing;
import com.belnovio.cofac.cobranza2.PagoPolizaPanel;
import com.belnovio.cofac.catalog.sat.AutotransporteConfigCatalog;
import com.belnovio.cofac.catalog.sat.HazardousMaterialCatalogPanel;
import com.belnovio.cofac.catalog.sat.LocalidadCatalog;
import com.belnovio.cofac.sales.con.ExpiringProducts;
import com.belnovio.cofac.sales.con.FloorsTables;
import com.belnovio.cofac.sales.con.ImportedSalesInvoicePanel;
import com.belnovio.cofac.sales.con.InventoryMovements;
import com.belnovio.cofac.sales.con.PriceLists;
import com.belnovio.cofac.sales.con.ProductsView;
import com.belnovio.cofac.sales.con.RemisionTicketsPanel;
import com.belnovio.cofac.sales.con.RestaurantSales;
import com.belnovio.cofac.sales.con.ServiceOrderPanel;
import com.belnovio.cofac.sales.con.ServiceOrderTypePage;
import com.belnovio.cofac.sales.con.SoldProductsQuery;
import com.belnovio.cofac.sales.con.VentaTicketPanel;
import com.belnovio.cofac.sales.con.VirtualMovementsPanel;
import com.belnovio.cofac.sales.con.CashCutReportPanel;
import com.belnovio.cofac.main.menu.AnyDeskAction;
import com.belnovio.cofac.main.menu.ExitAction;
import com.belnovio.cofac.main.menu.HelpMenu;
import com.belnovio.cofac.main.menu.SelectCompanyItem;
import com.belnovio.cofac.main.menu.UpdateCheckItem;
import com.belnovio.cofac.main.menu.AboutAction;
import com.belnovio.cofac.main.menu.LogoutAction;
import com.belnovio.cofac.main.menu.HyperlinkMenuItem;
import com.belnovio.cofac.main.menu.LoginAction;
import com.belnovio.cofac.spring.aux.AuthenticationEvent;
import com.belnovio.cofac.spring.aux.RoleChangedEvent;
import com.belnovio.common.util.ResourceUtils;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import org.jdesktop.swingx.JXFrame;
import org.jdesktop.swingx.JXTitledSeparator;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Registered as the default uncaught-exception handler for every thread in the constructor, and as
 * a RoleChangedEvent listener on the Spring context in initLayout.
 */
public class MainFrame extends JXFrame implements Thread.UncaughtExceptionHandler, ApplicationListener<RoleChangedEvent> {

    /**
     * Spring context handed to every menu entry and to every opened panel; initLayout and exit
     * cast it to AbstractApplicationContext, so a different context type would fail there.
     */
    protected ApplicationContext context;
    /**
     * Created in initLayout; while the user has the company-editing role, its view is the NORTH
     * component of the content pane.
     */
    EmpresasPanel toolbar;
    JideTabbedPane tabs;
    /**
     * Kept in the same order as the tabs in the tab pane: openTab appends to both, and
     * closeSelectedTab removes from both at the same index. Any code that adds or removes tabs
     * must update this list the same way, or the selection lookups will pick the wrong panel or go
     * out of bounds.
     */
    List<BaseEmpresasPanel> openTabs;
    /**
     * Panel in the currently selected tab, or null when no tab is open; both the tab change
     * listener and openTab write it.
     */
    BaseEmpresasPanel selectedTab;
    /**
     * Assigned inside buildHelpMenu while the menu list is built; initSession dereferences it, so
     * it must not run before the menu bar exists.
     */
    AboutAction aboutItem;
    /**
     * Also assigned in buildHelpMenu; initSession uses it to show the login flow, and getLoginItem
     * exposes it.
     */
    LoginAction loginItem;
    LogoutAction logoutItem;

    /**
     * Construction order matters: the tab pane must exist before initLayout adds it to the content
     * pane, and buildMenuBar must run before initSession because it fills aboutItem, loginItem and
     * logoutItem. Listeners are attached after the layout so that every control they touch is
     * already in place.
     */
    public MainFrame(ApplicationContext context) {
        this.context = context;
        openTabs = new ArrayList<>();
        setIconImage(ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/app.png").getImage());
        setTitle("ExampleSoft - CoFac");
        tabs = new JideTabbedPane();
        // Close buttons appear on every tab, including the selected one; pressing one triggers the
        // close action that is set a few steps later.
        tabs.setShowCloseButtonOnTab(true);
        tabs.setShowCloseButtonOnSelectedTab(true);
        tabs.setTabShape(1);
        var menuBar = new JMenuBar();
        menuBar.setBorder(new ThinBevelBorder());
        buildMenuBar(menuBar);
        setJMenuBar(menuBar);
        initLayout();
        // From here on, an exception that escapes any thread without its own handler reaches
        // uncaughtException below and is shown in a dialog.
        Thread.setDefaultUncaughtExceptionHandler(this);
        // A single delegate instance serves as both the tab close-button action and the Ctrl+W key
        // action, so both paths behave the same way.
        var actionDelegate = new ActionDelegate(this);
        tabs.setCloseAction(actionDelegate);
        // Keeps selectedTab in step with the tab pane whenever the selection changes, whether by
        // mouse, by removal or programmatically.
        tabs.addChangeListener(e -> updateSelectedTab());
        var keyStroke = KeyStroke.getKeyStroke("control pressed W");
        // WHEN_IN_FOCUSED_WINDOW makes Ctrl+W work no matter which component inside the frame has
        // focus, not only when the tab strip has it.
        tabs.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, "closeTab");
        tabs.getActionMap().put("closeTab", actionDelegate);
        // The window is neither hidden nor disposed automatically when its close button is
        // pressed; what happens next is left entirely to the WindowCloseHandler registered below.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowCloseHandler(this));
    }

    /**
     * Menus are appended in a fixed left-to-right order, and some are included only when a license
     * flag is set. Example: with isOffline true and isTrial and isSuspended false, the bar is
     * Empresa, Comprobantes, Bancos, Contabilidad, Impuestos, Reportes, Global, SAT and Ayuda.
     * Overrides must still call buildHelpMenu, since it fills the login, logout and about fields.
     */
    protected void buildMenuBar(JMenuBar menuBar) {
        // The license is fetched once here and passed to every builder, so all menus see the same
        // flag values for the whole menu bar.
        var local = ((com.belnovio.cofac.update.UpdaterBase) context.getBean(com.belnovio.cofac.update.UpdaterBase.class)).getLicense();
        menuBar.add(buildCompanyMenu(local));
        if (local.isTrial()) {
            menuBar.add(buildPosMenu(local));
        }
        menuBar.add(buildDocumentsMenu(local));
        menuBar.add(buildBanksMenu(local));
        if (local.isSuspended()) {
            menuBar.add(buildPayrollMenu(local));
        }
        if (local.isOffline()) {
            menuBar.add(buildAccountingMenu(local));
        }
        // Taxes appear if either flag is set; buildTaxesMenu then picks its entries per flag, so
        // this condition guarantees the menu always has at least one entry below its header.
        if (local.isSuspended() || local.isOffline()) {
            menuBar.add(buildTaxesMenu(local));
        }
        menuBar.add(buildReportsMenu(local));
        menuBar.add(buildGlobalMenu(local));
        menuBar.add(buildSatMenu(local));
        menuBar.add(buildHelpMenu(local));
    }

    /**
     * After this runs the content pane holds exactly two components, toolbar view and tab pane;
     * updateToolbarVisibility relies on that count to tell whether the toolbar is currently
     * attached.
     */
    protected void initLayout() {
        toolbar = new EmpresasPanel(context, this);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(toolbar.getView(), BorderLayout.NORTH);
        // The cast assumes the context is an AbstractApplicationContext; registering here is what
        // makes onApplicationEvent receive RoleChangedEvents.
        getContentPane().add(tabs, BorderLayout.CENTER);
        ((AbstractApplicationContext) context).addApplicationListener(this);
    }

    /**
     * The content pane's component count serves as the state: 1 means only the tabs are shown, 2
     * means the toolbar is attached too. Example: a user without the role and a count of 2 has the
     * toolbar removed, leaving 1; a later event with the role present re-adds it, giving 2. A call
     * that finds the state already correct changes nothing.
     */
    public void updateToolbarVisibility(RoleChangedEvent event) {
        // An event can arrive before initLayout has created the toolbar; in that case there is
        // nothing to show or hide yet.
        if (toolbar == null) {
            return;
        }
        var show = Roles.hasRole("ROL_CREAR_EDITAR_ELIMINAR_EMPRESA");
        if (show && getContentPane().getComponentCount() == 1) {
            getContentPane().add(toolbar.getView(), BorderLayout.NORTH);
            // revalidate and repaint are needed because the container is changed after it is
            // already on screen; without them the layout would not update until some other event
            // forced it.
            getContentPane().revalidate();
            getContentPane().repaint();
        } else if (!show && getContentPane().getComponentCount() == 2) {
            getContentPane().remove(toolbar.getView());
            getContentPane().revalidate();
            getContentPane().repaint();
        }
    }

    /**
     * Requires buildMenuBar to have run, because it dereferences aboutItem and loginItem. If the
     * license is licensed or expired, or the config flag checked here is set, the interactive
     * login runs. Otherwise the session is authenticated directly.
     */
    public void initSession() {
        aboutItem.refreshState();
        // The flag name is passed to ConfigService as an opaque key; only whether it is set
        // matters here.
        var isolated = ((com.belnovio.cofac.report.ConfigService) context.getBean(com.belnovio.cofac.report.ConfigService.class)).isFlagSet("__064__");
        if (CurrencyUtils.isLicensed() || CurrencyUtils.isExpired() || isolated) {
            loginItem.performLogin();
        } else {
            // No login required: authenticate as administrator with every role
            var authorities = Arrays.asList(new SimpleGrantedAuthority("ROL_TODO"));
            // A single ROL_TODO authority is granted; what it unlocks is decided wherever roles
            // are checked, such as Roles.hasRole.
            var authentication = new UsernamePasswordAuthenticationToken("Administrador", "<no_password_provided>", authorities);
            // The token is placed in the Spring Security context, where Roles and other role
            // checks can read it.
            SecurityContextHolder.getContext().setAuthentication(authentication);
            // Publishing the event lets context listeners react the same way they would after a
            // completed interactive login.
            context.publishEvent(new AuthenticationEvent(authentication));
        }
    }

    /**
     * Returns null only if buildHelpMenu has not yet run; after the constructor finishes it holds
     * the item created there.
     */
    public LoginAction getLoginItem() {
        return loginItem;
    }

    /**
     * Same lifecycle as getLoginItem: the value comes from buildHelpMenu.
     */
    public LogoutAction getLogoutItem() {
        return logoutItem;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        e.printStackTrace();
        try {
            // A NullPointerException gets fixed text instead of its own message, which is often
            // null; for other exceptions the dialog shows getMessage as it is, even when that is
            // null.
            JOptionPane.showMessageDialog(this, e instanceof NullPointerException ? "Puntero Nulo" : e.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Expects a selected tab: a selected index of -1 would fail at the list lookup. The panel can
     * veto the close through canClose. If dispose throws, nothing has been removed yet, so the tab
     * stays open and an error dialog is shown.
     */
    final void closeSelectedTab() {
        int index = tabs.getSelectedIndex();
        BaseEmpresasPanel panel = openTabs.get(index);
        if (!panel.canClose()) {
            return;
        }
        try {
            panel.dispose();
            // The list entry is removed before the tab. Removing the tab can fire the change
            // listener, which looks up openTabs with the new selected index, so the list must
            // already match the remaining tabs.
            openTabs.remove(index);
            tabs.removeTabAt(index);
        } catch (Exception e) {
            e.printStackTrace();
            // ConstantsHelper.messageOf turns the exception into the dialog text shown to the
            // user.
            JOptionPane.showMessageDialog(this, ConstantsHelper.messageOf(e),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Only tracks which panel is selected; it calls neither onActivate nor onDeactivate, which
     * only openTab invokes.
     */
    private void updateSelectedTab() {
        if (tabs.getSelectedIndex() >= 0) {
            selectedTab = openTabs.get(tabs.getSelectedIndex());
        } else {
            selectedTab = null;
        }
    }

    /**
     * Confirmation comes first, then the toolbar and every open panel, in tab order, may veto
     * through canClose. The first refusal stops the loop, and nothing is disposed before the exit
     * goes ahead. Requires initLayout to have created toolbar.
     */
    private void confirmExit(WindowEvent e) {
        var msg = "¿Desea salir de CoFac?";
        if (JOptionPane.showConfirmDialog(this, msg, "Confirmación", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
            if (!toolbar.canClose()) {
                return;
            }
            for (var comp : openTabs) {
                if (!comp.canClose()) {
                    return;
                }
            }
            // Reached only if the user chose OK and every canClose returned true.
            exit();
        }
    }

    /**
     * The Spring context is closed first, on the calling thread; hiding, disposing and
     * System.exit(0) are then queued on the event thread. The JVM terminates regardless of any
     * other windows or threads still running.
     */
    public void exit() {
        ((AbstractApplicationContext) context).close();
        SwingInvoker.runOnEventThread(() -> {
            setVisible(false);
            dispose();
            System.exit(0);
        });
    }

    /**
     * At most one tab per panel class: an open instance is matched by exact class, so a subclass
     * counts as different, and a match is just reselected. A new panel needs a public no-argument
     * constructor and receives the context and frame before its title, view or init are used.
     * Example: opening ProductoCatalogo twice creates it once, and the second call only switches
     * to its tab.
     */
    public void openTab(Class<? extends BaseEmpresasPanel> panelClass) {
        var target = openTabs.stream().filter(comp -> comp.getClass().equals(panelClass))
                .findFirst().orElse(null);
        if (target == null) {
            try {
                target = panelClass.getConstructor().newInstance();
                target.setApplicationContext(context);
                target.setMainFrame(this);
                // The panel is appended to openTabs before its tab exists, because adding a tab
                // can change the selection and fire the change listener, which must find the panel
                // at the new tab's index.
                openTabs.add(target);
                tabs.addTab(target.getTitle(), target.getView());
                // init runs after the tab is in place, so a failure here goes to the rollback
                // below with the panel already in both openTabs and the tab pane.
                target.init();
            } catch (Exception e) {
                e.printStackTrace();
                // If the constructor itself failed, target is still null and there is nothing to
                // undo. The boolean from remove ensures the view is taken out only when the panel
                // really was added to openTabs.
                if (target != null && openTabs.remove(target)) {
                    tabs.remove(target.getView());
                }
                JOptionPane.showMessageDialog(this, ConstantsHelper.messageOf(e),
                        "Error", JOptionPane.ERROR_MESSAGE);
                // On failure the current selection stays as it was and no activation callbacks
                // run.
                return;
            }
        }
        // The previously selected panel is told it is leaving before the new one becomes current.
        if (selectedTab != null) {
            selectedTab.onDeactivate();
        }
        selectedTab = target;
        tabs.setSelectedComponent(selectedTab.getView());
        // onActivate runs on every open, including when an already open tab is just brought
        // forward.
        selectedTab.onActivate();
    }

    // The first entry is the menu header; the rest are items, "separator" or section titles
    protected JMenu buildMenu(List<Object> tree) {
        // The first entry must be a HelpMenu; its getMenu result is cast to JMenu and becomes the
        // returned menu.
        var menu = (JMenu) ((HelpMenu) tree.get(0)).getMenu();
        if (tree.size() > 1) {
            for (int j = 1; j < tree.size(); j++) {
                // AboutAction entries contribute their own menu item. Every other entry becomes a
                // separator: the exact string "separator" becomes a plain line, and anything else
                // becomes a titled separator labelled with its toString.
                if (tree.get(j) instanceof AboutAction) {
                    menu.add(((AboutAction) tree.get(j)).getMenuItem());
                } else {
                    JComponent item;
                    if ("separator".equals(tree.get(j))) {
                        item = new JSeparator();
                    } else {
                        item = new JXTitledSeparator(tree.get(j).toString());
                    }
                    item.setBackground(Color.white);
                    // setOpaque(true) is what makes the white background actually paint; without
                    // it setBackground would have no visible effect.
                    item.setOpaque(true);
                    menu.add(item);
                }
            }
        }
        return menu;
    }

    /**
     * Entries come in sections: a plain string adds a section title through buildMenu, and each
     * AboutAction links a label to a panel class and, through requireRole, to a role name. Section
     * titles are added unconditionally. Example: with isOffline false, the Contabilidad title and
     * both account catalogs are skipped, so "CFDI de Factura" comes directly after the bank
     * accounts entry.
     */
    protected JMenu buildCompanyMenu(LicenseInfo local) {
        var item = new ArrayList<>();
        item.add(new HelpMenu(context, this, "&Empresa").requireRole("ROL_MOSTRAR_MENU_EMPRESA"));
        item.add(new AboutAction(context, this, "Catálogo de Clientes/Proveedores", CustomerSupplierPanel.class).requireRole("ROL_MOSTRAR_EMPRESA_PERSONA"));
        item.add(new AboutAction(context, this, "Catálogo de Agentes de Ventas", com.belnovio.cofac.main.modules.empresa.SalesAgentsCatalog.class).requireRole("ROL_MOSTRAR_EMPRESA_AGENTEVENTAS"));
        item.add(new AboutAction(context, this, "Catálogo de Cuentas Bancarias", BankAccountsCatalog.class).requireRole("ROL_MOSTRAR_EMPRESA_CUENTABANCARIA"));
        if (local.isOffline()) {
            item.add("Contabilidad");
            item.add(new AboutAction(context, this, "Catálogo de Cuentas Contables", AccountingAccountsCatalog.class).requireRole("ROL_MOSTRAR_EMPRESA_CUENTACONTABLE"));
            // Both account catalog views are tied to the same role,
            // ROL_MOSTRAR_EMPRESA_CUENTACONTABLE.
            item.add(new AboutAction(context, this, "Catálogo de Cuentas Contables en Listado", AccountsListing.class).requireRole("ROL_MOSTRAR_EMPRESA_CUENTACONTABLE"));
        }
        item.add("CFDI de Factura");
        if (local.isTrial()) {
            item.add(new AboutAction(context, this, "Catálogo de Categorias", CategoriaProductoCatalog.class).requireRole("ROL_MOSTRAR_EMPRESA_CATEGORIA"));
            item.add(new AboutAction(context, this, "Catálogo de Atributos", com.belnovio.cofac.catalog.actions.AttributesCatalog.class).requireRole("ROL_MOSTRAR_EMPRESA_ATRIBUTO"));
            item.add(new AboutAction(context, this, "Catálogo de Grupos de Atributos", AttributeGroupsCatalog.class).requireRole("ROL_MOSTRAR_EMPRESA_GRUPOATRIBUTO"));
        }
        item.add(new AboutAction(context, this, "Catálogo de Productos y Servicios", ProductoCatalogo.class).requireRole("ROL_MOSTRAR_EMPRESA_PRODUCTO"));
        item.add(new AboutAction(context, this, "Catálogo de Cotizadores", QuotationsCatalog.class).requireRole("ROL_MOSTRAR_EMPRESA_COTIZADOR"));
        item.add("CFDI de Arrendamiento");
        item.add(new AboutAction(context, this, "Catálogo de Inmuebles", PropertiesCatalog.class).requireRole("ROL_MOSTRAR_EMPRESA_INMUEBLE"));
        item.add("CFDI de Donativos");
        item.add(new AboutAction(context, this, "Catálogo de Donatarias Autorizadas", DonationsCatalog.class).requireRole("ROL_MOSTRAR_EMPRESA_DONATARIA"));
        item.add(new AboutAction(context, this, "Catálogo de Objetos Sociales", SocialPurposesCatalog.class).requireRole("ROL_MOSTRAR_EMPRESA_DONATARIAOBJETOSOCIAL"));
        item.add("CFDI de Escuelas");
        item.add(new AboutAction(context, this, "Catálogo de Claves RVOE", RvoeKeysCatalog.class).requireRole("ROL_MOSTRAR_EMPRESA_RVOE"));
        item.add("CFDI de Carta Porte");
        // The four Carta Porte catalogs are built without a requireRole call, unlike the other
        // entries in this menu.
        item.add(new AboutAction(context, this, "Catálogo de Ubicaciones", LocationsCatalog.class));
        item.add(new AboutAction(context, this, "Catálogo de Operadores", OperatorsCatalog.class));
        item.add(new AboutAction(context, this, "Catálogo de Auto Transportes", AutoTransportsCatalog.class));
        item.add(new AboutAction(context, this, "Catálogo de Remolques y Semirremolques", TrailersCatalog.class));
        item.add("CFDI de Nóminas");
        item.add(new AboutAction(context, this, "Catálogo de Empleados", EmployeeCatalogPanel.class).requireRole("ROL_MOSTRAR_EMPRESA_EMPLEADO"));
        item.add(new AboutAction(context, this, "Catálogo de Asimilados a Salarios", com.belnovio.cofac.catalog.actions.PayrollAssimilatedCatalog.class).requireRole("ROL_MOSTRAR_EMPRESA_ASIMILADOS"));
        item.add(new AboutAction(context, this, "Catálogo de Conceptos", ConceptsCatalog.class).requireRole("ROL_MOSTRAR_EMPRESA_CONCEPTO"));
        // The holidays catalog is gated on the same isSuspended flag that decides whether the
        // payroll menu is built at all.
        if (local.isSuspended()) {
            item.add(new AboutAction(context, this, "Catálogo de Días Festivos", HolidaysCatalog.class).requireRole("ROL_MOSTRAR_EMPRESA_DIAFESTIVO"));
        }
        item.add("Herramientas");
        item.add(new AboutAction(context, this, "Configuraciones", ConfigurationsPanel.class).requireRole("ROL_MOSTRAR_EMPRESA_CONFIGURACIONES"));
        return buildMenu(item);
    }

    /**
     * buildMenuBar calls this only when isTrial is set, and no flag is checked inside. Two titled
     * sections, Inventarios and Ventas, are followed by a plain separator and the two sales entry
     * points.
     */
    protected JMenu buildPosMenu(LicenseInfo local) {
        var item = new ArrayList<>();
        item.add(new HelpMenu(context, this, "&Punto de Venta").requireRole("ROL_MOSTRAR_MENU_PDV"));
        item.add(new AboutAction(context, this, "Catálogo de Almacenes", com.belnovio.cofac.sales.con.WarehouseAdminPanel.class).requireRole("ROL_MOSTRAR_PDV_ALMACEN"));
        item.add(new AboutAction(context, this, "Catálogo de Pisos y Mesas", FloorsTables.class).requireRole("ROL_MOSTRAR_PDV_PISOS_MESAS"));
        item.add(new AboutAction(context, this, "Catálogo de Tipos de Servicios", ServiceOrderTypePage.class).requireRole("ROL_MOSTRAR_PDV_TIPO_ORDENES"));
        item.add(new AboutAction(context, this, "Listas de Precios", PriceLists.class).requireRole("ROL_MOSTRAR_PDV_LISTA_PRECIO"));
        item.add("Inventarios");
        item.add(new AboutAction(context, this, "Movimientos de Inventario", InventoryMovements.class).requireRole("ROL_MOSTRAR_PDV_MOVIMIENTOS"));
        item.add(new AboutAction(context, this, "Movimientos Virtuales", VirtualMovementsPanel.class).requireRole("ROL_MOSTRAR_PDV_MOVIMIENTOS_VIRTUALES"));
        item.add(new AboutAction(context, this, "Existencia de Productos", ProductsView.class).requireRole("ROL_MOSTRAR_PDV_EXISTENCIAS"));
        item.add(new AboutAction(context, this, "Productos por Caducar", ExpiringProducts.class).requireRole("ROL_MOSTRAR_PDV_POR_CADUCAR"));

        item.add("Ventas");
        item.add(new AboutAction(context, this, "Cortes de Caja", CashCutReportPanel.class).requireRole("ROL_MOSTRAR_PDV_LISTADO_CORTES"));
        item.add(new AboutAction(context, this, "Órdenes de Servicio", ServiceOrderPanel.class).requireRole("ROL_MOSTRAR_PDV_LISTADO_ORDENES"));
        item.add(new AboutAction(context, this, "Tickets de Ventas", VentaTicketPanel.class).requireRole("ROL_MOSTRAR_PDV_LISTADO_VENTAS"));
        item.add(new AboutAction(context, this, "Tickets de Remisiones", RemisionTicketsPanel.class).requireRole("ROL_MOSTRAR_PDV_LISTADO_REMISIONES"));
        item.add(new AboutAction(context, this, "Productos Vendidos (Consulta)", SoldProductsQuery.class).requireRole("ROL_MOSTRAR_PDV_PRODUCTOS_VENDIDOS_CONSULTA"));
        item.add("separator");
        // This entry uses its own item type and receives two panel classes: the counter sales
        // panel and the imported sales invoice panel.
        item.add(new com.belnovio.cofac.main.menu.CounterSalesItem(context, this, "Realizar Ventas de Mostrador", com.belnovio.cofac.main.modules.pdv.CounterSalesPanel.class, ImportedSalesInvoicePanel.class).requireRole("ROL_MOSTRAR_PDV_VENTAS_MOSTRADOR"));
        item.add(new AboutAction(context, this, "Realizar Ventas para Restaurante", RestaurantSales.class).requireRole("ROL_MOSTRAR_PDV_VENTAS_RESTAURANTE"));
        return buildMenu(item);
    }

    /**
     * Received CFDIs are listed when either isTrial or isOffline is set, while received
     * withholdings need isOffline alone. Example: a trial-only license shows Comprobantes
     * Recibidos but not Retenciones Recibidas.
     */
    protected JMenu buildDocumentsMenu(LicenseInfo local) {
        var item = new ArrayList<>();
        item.add(new HelpMenu(context, this, "&Comprobantes").requireRole("ROL_MOSTRAR_MENU_COMPROBANTES"));
        item.add(new AboutAction(context, this, "Crear CFDI de Nóminas (Importación)", NominaImportacionPanel.class).requireRole("ROL_MOSTRAR_COMPROBANTES_IMPORTACIONCFDINOMINAS"));
        item.add(new AboutAction(context, this, "Cotizaciones", com.belnovio.cofac.ingreso.actions.CotizacionesPanel.class).requireRole("ROL_MOSTRAR_COMPROBANTES_COTIZACION"));
        item.add(new AboutAction(context, this, "Comprobantes Emitidos", IngresoFacturasPanel.class).requireRole("ROL_MOSTRAR_COMPROBANTES_EMISION"));
        if (local.isTrial() || local.isOffline()) {
            item.add(new AboutAction(context, this, "Comprobantes Recibidos", ReceivedCfdis.class).requireRole("ROL_MOSTRAR_COMPROBANTES_RECEPCION"));
        }
        // Shares ROL_MOSTRAR_COMPROBANTES_EMISION with Comprobantes Emitidos, so the same role
        // governs both entries.
        item.add(new AboutAction(context, this, "Retenciones Emitidas", RetencionPagoEmitidoPanel.class).requireRole("ROL_MOSTRAR_COMPROBANTES_EMISION"));
        if (local.isOffline()) {
            item.add(new AboutAction(context, this, "Retenciones Recibidas", RetencionPagoRecibidaPanel.class).requireRole("ROL_MOSTRAR_COMPROBANTES_RECEPCION"));
        }
        return buildMenu(item);
    }

    /**
     * The payables block is built only with isOffline and gets its own leading separator. Example:
     * with isOffline false the menu holds the three receivables entries, one separator, Bloqueo de
     * Meses, the Consultas title and the aging query.
     */
    protected JMenu buildBanksMenu(LicenseInfo local) {
        var item = new ArrayList<>();
        item.add(new HelpMenu(context, this, "&Bancos").requireRole("ROL_MOSTRAR_MENU_BANCOS"));
        item.add(new AboutAction(context, this, "Cuentas por Cobrar", CuentaPorCobrarPanel.class).requireRole("ROL_MOSTRAR_BANCOS_CUENTAPORCOBRAR"));
        item.add(new AboutAction(context, this, "Ingresos Realizados (cobros, devoluciones, etc)", com.belnovio.cofac.cobranza2.CobroPanel.class).requireRole("ROL_MOSTRAR_BANCOS_COBROREALIZADO"));
        item.add(new AboutAction(context, this, "Conciliar REP's Emitidos", com.belnovio.cofac.cobranza2.IssuedPaymentReconciliation.class).requireRole("ROL_MOSTRAR_BANCOS_CONCILIARCFDISPAGOEMITIDOS"));
        if (local.isOffline()) {
            item.add("separator");
            item.add(new AboutAction(context, this, "Cuentas por Pagar", CuentaPorPagarPanel.class).requireRole("ROL_MOSTRAR_BANCOS_CUENTAPORPAGAR"));
            item.add(new AboutAction(context, this, "Egresos Realizados (pagos, compras, devoluciones, etc)", PagoPolizaPanel.class).requireRole("ROL_MOSTRAR_BANCOS_PAGOREALIZADO"));
            item.add(new AboutAction(context, this, "Conciliar REP's Recibidos", ConciliarRepsRecibidos.class).requireRole("ROL_MOSTRAR_BANCOS_CONCILIARCFDISPAGORECIBIDOS"));
        }
        item.add("separator");
        item.add(new AboutAction(context, this, "Bloqueo de Meses", MonthClosing.class).requireRole("ROL_MOSTRAR_BANCOS_STATUSEJERCICIO"));
        item.add("Consultas");
        item.add(new AboutAction(context, this, "Antigüedad de Saldos de Clientes", com.belnovio.cofac.cobranza2.CustomerAging.class).requireRole("ROL_MOSTRAR_BANCOS_ANTIGUEDAD_SALDOS_CLIENTES"));
        return buildMenu(item);
    }

    /**
     * buildMenuBar calls this only when isSuspended is set. Every entry is unconditional, grouped
     * by two plain separators into capture, calculation and batch/query blocks.
     */
    protected JMenu buildPayrollMenu(LicenseInfo local) {
        var item = new ArrayList<>();
        item.add(new HelpMenu(context, this, "&Nómina").requireRole("ROL_MOSTRAR_MENU_NOMINA"));
        item.add(new AboutAction(context, this, "Incidencias del Periodo", PeriodIncidents.class).requireRole("ROL_MOSTRAR_NOMINA_INCIDENCIA"));
        item.add(new AboutAction(context, this, "Incidencias Fijas", IncidenciaFijaNominaPanel.class).requireRole("ROL_MOSTRAR_NOMINA_INCIDENCIAFIJA"));
        item.add(new AboutAction(context, this, "Rol de Asistencia (Plan)", AttendanceRollScreen.class).requireRole("ROL_MOSTRAR_NOMINA_ROL_ASISTENCIA"));
        item.add(new AboutAction(context, this, "Capturar Asistencia (Real)", com.belnovio.cofac.nomina.ui.AttendanceEditorPanel.class).requireRole("ROL_MOSTRAR_NOMINA_ASISTENCIA"));
        item.add(new AboutAction(context, this, "Capturar Tiempo Extra", OvertimeHoursPanel.class).requireRole("ROL_MOSTRAR_NOMINA_TIEMPOEXTRA"));
        item.add(new AboutAction(context, this, "Subcontratación", SubcontractingPanel.class).requireRole("ROL_MOSTRAR_NOMINA_SUBCONTRATACION"));
        item.add(new AboutAction(context, this, "Cambios de Salario", SalaryChangeReport.class).requireRole("ROL_MOSTRAR_NOMINA_EVENTOSALARIO"));
        item.add(new AboutAction(context, this, "Vacaciones y Prima Vacacional", VacacionesPanel.class).requireRole("ROL_MOSTRAR_NOMINA_VACACIONES"));
        item.add("separator");
        item.add(new AboutAction(context, this, "Cálculos de Nómina", PayrollCalculationPanel.class).requireRole("ROL_MOSTRAR_NOMINA_CALCULONOMINA"));
        item.add(new AboutAction(context, this, "Cálculo de Finiquito", SettlementCalcView.class).requireRole("ROL_MOSTRAR_NOMINA_CALCULOFINIQUITO"));
        item.add(new AboutAction(context, this, "Cálculo de Indemnización", SeveranceView.class).requireRole("ROL_MOSTRAR_NOMINA_CALCULOINDEMNIZACION"));
        item.add(new AboutAction(context, this, "Cálculo Anual", AnnualPayrollPanel.class).requireRole("ROL_MOSTRAR_NOMINA_CALCULOANUAL"));
        item.add("separator");
        item.add(new AboutAction(context, this, "Carga Batch DispMag/IDSE", DispMagBatchPanel.class).requireRole("ROL_MOSTRAR_NOMINA_CARGABATCHDISPMAG"));
        item.add(new AboutAction(context, this, "Percepciones (Consulta)", PercepcionConsultaPanel.class).requireRole("ROL_MOSTRAR_NOMINA_CONSULTAPERCEPCIONES"));
        item.add(new AboutAction(context, this, "Deducciones (Consulta)", com.belnovio.cofac.nomina.ui.DeduccionConsultaPanel.class).requireRole("ROL_MOSTRAR_NOMINA_CONSULTADEDUCCIONES"));
        item.add(new AboutAction(context, this, "Duplicidad de CFDI's", CfdiDuplicatesPanel.class).requireRole("ROL_MOSTRAR_NOMINA_DUPLICIDAD_CFDIS"));
        return buildMenu(item);
    }

    /**
     * Built only when isOffline is set, so every accounting screen listed here depends on that one
     * flag.
     */
    protected JMenu buildAccountingMenu(LicenseInfo local) {
        var item = new ArrayList<>();
        item.add(new HelpMenu(context, this, "Con&tabilidad").requireRole("ROL_MOSTRAR_MENU_CONTABILIDAD"));
        item.add(new AboutAction(context, this, "&Pólizas", PolizaPage.class).requireRole("ROL_MOSTRAR_CONTABILIDAD_POLIZA"));
        item.add(new AboutAction(context, this, "&Movimientos (Consulta)", PolizaMovimientosConsulta.class).requireRole("ROL_MOSTRAR_CONTABILIDAD_POLIZAMOVIMIENTO"));
        item.add(new AboutAction(context, this, "Depreciación de Activos Fijos", com.belnovio.cofac.activofijo.baja.ActivoFijoPanel.class).requireRole("ROL_MOSTRAR_CONTABILIDAD_ACTIVOFIJO"));
        item.add("separator");
        item.add(new AboutAction(context, this, "Cierre de Ejercicios", com.belnovio.cofac.activofijo.baja.YearEndClosing.class).requireRole("ROL_MOSTRAR_CONTABILIDAD_STATUSEJERCICIO"));
        item.add(new AboutAction(context, this, "Contabilidad Electrónica", ElectronicAccounting.class).requireRole("ROL_MOSTRAR_CONTABILIDAD_CONTABILIDADELECTRONICA"));
        return buildMenu(item);
    }

    /**
     * Entries are chosen per flag. Example: isSuspended alone gives Impuesto Sobre Nómina, the
     * Declaraciones title and the annual salaries declaration. isOffline alone gives the fourteen
     * direct calculation entries. With both set, the payroll tax entry comes first, then the
     * fourteen, then the declarations section.
     */
    protected JMenu buildTaxesMenu(LicenseInfo local) {
        var item = new ArrayList<>();
        item.add(new HelpMenu(context, this, "I&mpuestos").requireRole("ROL_MOSTRAR_MENU_IMPUESTOS"));
        if (local.isSuspended()) {
            item.add(new AboutAction(context, this, "Impuesto Sobre Nómina", ImpuestoSobreNominaPanel.class).requireRole("ROL_MOSTRAR_IMPUESTOS_IMPUESTOSOBRENOMINA"));
        }
        if (local.isOffline()) {
            item.add(new AboutAction(context, this, "Actividad Empresarial", com.belnovio.cofac.ieps.ui.EntrepreneurialActivity.class).requireRole("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOACTIVIDADEMPRESARIAL"));
            item.add(new AboutAction(context, this, "Servicios Profesionales", ServiciosProfesionalesPanel.class).requireRole("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOSERVICIOSPROFESIONALES"));
            item.add(new AboutAction(context, this, "Arrendamiento", com.belnovio.cofac.ieps.ui.DirectLeaseTaxPanel.class).requireRole("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOARRENDAMIENTO"));
            item.add(new AboutAction(context, this, "Incorporación Fiscal", com.belnovio.cofac.ieps.ui.IncorporationTax.class).requireRole("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOINCORPORACIONFISCAL"));
            // The person and company variants of the simplified regime share one role, and so do
            // the two annual determinations further down.
            item.add(new AboutAction(context, this, "Simplificado de Confianza Persona Física", SimplificadoConfianzaPanel.class).requireRole("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOSIMPLIFICADODECONFIANZA"));
            item.add(new AboutAction(context, this, "Simplificado de Confianza Persona Moral", SimplifiedTrustCompany.class).requireRole("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOSIMPLIFICADODECONFIANZA"));
            item.add(new AboutAction(context, this, "Persona Moral con Coeficiente", com.belnovio.cofac.ieps.ui.CoefficientCompany.class).requireRole("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOPERSONAMORALCOEFICIENTE"));
            item.add(new AboutAction(context, this, "Persona Moral con Flujo de Efectivo", com.belnovio.cofac.ieps.ui.CashFlowCompany.class).requireRole("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOPERSONAMORALFLUJOEFECTIVO"));
            item.add(new AboutAction(context, this, "Cálculo de IVA", com.belnovio.cofac.ieps.ui.VatCalculationPanel.class).requireRole("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOIVA"));
            item.add(new AboutAction(context, this, "Cálculo de IEPS", IepsCalculoPanel.class).requireRole("ROL_MOSTRAR_IMPUESTOS_CALCULOSIMPLIFICADOIEPS"));
            item.add(new AboutAction(context, this, "Cálculo de ISH", IshCalculoPanel.class).requireRole("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOISH"));
            item.add(new AboutAction(context, this, "DIOT (Operaciones con Terceros)", com.belnovio.cofac.ieps.ui.DiotReport.class).requireRole("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTODIOT"));
            item.add(new AboutAction(context, this, "Determinación Anual PF", AnnualPersonDetermination.class).requireRole("ROL_MOSTRAR_IMPUESTOS_DETERMINACIONDIRECTOANUAL"));
            item.add(new AboutAction(context, this, "Determinación Anual RESICO PF", ResicoAnnualDetermination.class).requireRole("ROL_MOSTRAR_IMPUESTOS_DETERMINACIONDIRECTOANUAL"));
        }
        if (local.isSuspended()) {
            item.add("Declaraciones");
            item.add(new AboutAction(context, this, "Declaración Anual de Sueldos y Salarios", AnnualSalariesDeclaration.class).requireRole("ROL_MOSTRAR_IMPUESTOS_DECLARACIONANUALSUELDOSSALARIOS"));
        }
        return buildMenu(item);
    }

    /**
     * Four entries are always present: the CFDI title, the export and summary entries, and the
     * related export. The chart entries are inserted between the summary and the related export
     * only with isOffline. The point-of-sale, payroll and banking/accounting sections then follow,
     * depending on isTrial, isSuspended and isOffline.
     */
    protected JMenu buildReportsMenu(LicenseInfo local) {
        var item = new ArrayList<>();
        item.add(new HelpMenu(context, this, "&Reportes").requireRole("ROL_MOSTRAR_MENU_REPORTES"));
        item.add("Reportes de CFDI's");
        item.add(new AboutAction(context, this, "Exportar CFDI's Emitidos/Recibos", CfdiExportPanel.class).requireRole("ROL_MOSTRAR_REPORTES_VACIADOEMITIDOSRECIBIDOS"));
        item.add(new AboutAction(context, this, "Resumen de Ventas", com.belnovio.cofac.report.export.SalesSummaryReport.class).requireRole("ROL_MOSTRAR_REPORTES_RESUMENVENTAS"));
        if (local.isOffline()) {
            item.add(new AboutAction(context, this, "Graficar CFDI's Emitidos", IssuedCfdiChart.class).requireRole("ROL_MOSTRAR_REPORTES_GRAFICAEMITIDOS"));
            item.add(new AboutAction(context, this, "Graficar CFDI's Recibidos", com.belnovio.cofac.report.export.ReceivedCfdiChart.class).requireRole("ROL_MOSTRAR_REPORTES_GRAFICARECIBIDOS"));
        }
        // Uses the same role as the emitted/received export entry above it.
        item.add(new AboutAction(context, this, "Exportar Emitidos con CFDI's Relacionados", RelatedCfdiExport.class).requireRole("ROL_MOSTRAR_REPORTES_VACIADOEMITIDOSRECIBIDOS"));
        if (local.isTrial()) {
            item.add("Reportes de Punto de Venta");
            item.add(new AboutAction(context, this, "Por Ventas", SalesReport.class).requireRole("ROL_MOSTRAR_REPORTES_VENTA"));
            item.add(new AboutAction(context, this, "Por Productos", ProductSalesReport.class).requireRole("ROL_MOSTRAR_REPORTES_VENTAPRODUCTO"));
            item.add("Reportes de Inventario");
            item.add(new AboutAction(context, this, "Entradas y Salidas", InventoryMovementsReport.class).requireRole("ROL_MOSTRAR_REPORTES_INVENTARIOENTRADASSALIDAS"));
            item.add(new AboutAction(context, this, "Costo Actual de Inventario", InventoryCostReport.class).requireRole("ROL_MOSTRAR_REPORTES_INVENTARIOCOSTOACTUAL"));
            item.add(new AboutAction(context, this, "Utilidades por Ventas", ProfitByConceptReport.class).requireRole("ROL_MOSTRAR_REPORTES_INVENTARIOUTILIDADES"));
        }
        if (local.isSuspended()) {
            item.add("Reportes de Nómina");
            item.add(new AboutAction(context, this, "Lista de Raya Tabular", PayrollRayaReport.class).requireRole("ROL_MOSTRAR_REPORTES_LISTARAYANOMINA"));
            item.add(new AboutAction(context, this, "Lista de Asistencia", AttendanceReport.class).requireRole("ROL_MOSTRAR_REPORTES_ASISTENCIANOMINA"));
            item.add(new AboutAction(context, this, "Vacaciones y Prima Vacacional", com.belnovio.cofac.report.export.VacacionesPrimaReportPanel.class).requireRole("ROL_MOSTRAR_REPORTES_VACACIONESPRIMA"));
            item.add(new AboutAction(context, this, "Salarios Vigentes", com.belnovio.cofac.report.export.SalariosVigentesReport.class).requireRole("ROL_MOSTRAR_REPORTES_SALARIOSVIGENTES"));
        }
        if (local.isOffline()) {
            item.add("Reportes Bancos");
            item.add(new AboutAction(context, this, "Movimientos Bancarios", BankMovementsReport.class).requireRole("ROL_MOSTRAR_REPORTES_MOVIMIENTOSBANCARIOS"));
            item.add("Reportes Contables");
            item.add(new AboutAction(context, this, "Libro Mayor", GeneralLedger.class).requireRole("ROL_MOSTRAR_REPORTES_LIBROMAYOR"));
            item.add(new AboutAction(context, this, "Movimientos de Cuentas Auxiliares", com.belnovio.cofac.report.export.AuxiliaryAccountMovements.class).requireRole("ROL_MOSTRAR_REPORTES_MOVIMIENTOSAUXILIARES"));
            item.add(new AboutAction(context, this, "Balanza de Comprobación", TrialBalance.class).requireRole("ROL_MOSTRAR_REPORTES_BALANZACOMPROBACION"));
            item.add(new AboutAction(context, this, "Balanza de Comprobación Acumulada", com.belnovio.cofac.report.export.AccumulatedTrialBalance.class).requireRole("ROL_MOSTRAR_REPORTES_BALANZACOMPROBACIONACUMULADA"));
            item.add(new AboutAction(context, this, "Estado de Resultados", com.belnovio.cofac.report.export.IncomeStatement.class).requireRole("ROL_MOSTRAR_REPORTES_ESTADORESULTADOS"));
            item.add(new AboutAction(context, this, "Balance General", com.belnovio.cofac.report.export.BalanceSheet.class).requireRole("ROL_MOSTRAR_REPORTES_BALANCEGENERAL"));
            item.add(new AboutAction(context, this, "SAT Balanza de Comprobación", com.belnovio.cofac.report.export.TrialBalanceSatReport.class).requireRole("ROL_MOSTRAR_REPORTES_BALANZACOMPROBACIONSAT"));
        }
        return buildMenu(item);
    }

    /**
     * Most entries are unconditional. The vacation tables and payroll periods need isSuspended,
     * and the import registry needs isTrial or isOffline. Plain separators split the menu into tax
     * tables, templates, catalogs and mass operations.
     */
    protected JMenu buildGlobalMenu(LicenseInfo local) {
        var item = new ArrayList<>();
        item.add(new HelpMenu(context, this, "&Global").requireRole("ROL_MOSTRAR_MENU_GLOBAL"));
        item.add(new AboutAction(context, this, "Tablas de ISR para Retenciones", WithholdingIsrTables.class).requireRole("ROL_MOSTRAR_GLOBAL_ISRRETENCIONES"));
        item.add(new AboutAction(context, this, "Tablas de ISR para Provisiones y Cálculos", ProvisionIsrTables.class).requireRole("ROL_MOSTRAR_GLOBAL_ISRPROVISIONES"));
        item.add(new AboutAction(context, this, "Tablas de ISR Anuales", AnnualIsrTables.class).requireRole("ROL_MOSTRAR_GLOBAL_ISRANUAL"));
        item.add(new AboutAction(context, this, "Tablas de Subsidio al Empleo", com.belnovio.cofac.articulo69.SubsidyTables.class).requireRole("ROL_MOSTRAR_GLOBAL_SUBSIDIOEMPLEO"));
        item.add(new AboutAction(context, this, "Salarios Mínimos", SalarioMinimoCatalog.class).requireRole("ROL_MOSTRAR_GLOBAL_SALARIOMINIMO"));
        item.add(new AboutAction(context, this, "UMA's y UMI's", UmaUmiTables.class).requireRole("ROL_MOSTRAR_GLOBAL_UMA_UMI"));
        item.add(new AboutAction(context, this, "Dias Festivos", com.belnovio.cofac.articulo69.HolidaysGlobal.class).requireRole("ROL_MOSTRAR_GLOBAL_DIAFESTIVO"));
        item.add(new AboutAction(context, this, "Tipos de Cambio", RatesPanel.class).requireRole("ROL_MOSTRAR_GLOBAL_TIPOCAMBIO"));
        item.add(new AboutAction(context, this, "INPC's", InpcPanel.class).requireRole("ROL_MOSTRAR_GLOBAL_INPC"));
        item.add(new AboutAction(context, this, "Artículo 69-B", com.belnovio.cofac.articulo69.Articulo69Report.class).requireRole("ROL_MOSTRAR_GLOBAL_ARTICULO69"));
        item.add(new AboutAction(context, this, "Leyendas Fiscales", FiscalLegends.class).requireRole("ROL_MOSTRAR_GLOBAL_LEYENDAFISCAL"));
        item.add(new AboutAction(context, this, "Addendas", com.belnovio.cofac.articulo69.Addenda.class).requireRole("ROL_MOSTRAR_GLOBAL_ADDENDAS"));
        if (local.isSuspended()) {
            item.add(new AboutAction(context, this, "Tablas de Vacaciones", VacationTablePanel.class).requireRole("ROL_MOSTRAR_GLOBAL_TABLAVACACIONES"));
        }
        item.add(new AboutAction(context, this, "Conceptos de Nómina", com.belnovio.cofac.articulo69.PayrollConceptPanel.class).requireRole("ROL_MOSTRAR_GLOBAL_CONCEPTONOMINA"));
        if (local.isSuspended()) {
            item.add(new AboutAction(context, this, "Periodos y Fórmulas de Nómina", PayrollSettingsPanel.class).requireRole("ROL_MOSTRAR_GLOBAL_PERIODOSFORMULASNOMINA"));
        }
        item.add("separator");
        item.add(new AboutAction(context, this, "Plantillas PDF", PdfTemplates.class).requireRole("ROL_MOSTRAR_GLOBAL_PLANTILLASXSL"));
        item.add("separator");
        item.add(new AboutAction(context, this, "Catálogo de Usuarios Remotos", RemoteUsersCatalog.class).requireRole("ROL_MOSTRAR_GLOBAL_REMOTO"));
        item.add(new AboutAction(context, this, "Catálogo de Monedas", MonedaCatalog.class).requireRole("ROL_MOSTRAR_GLOBAL_MONEDA"));
        item.add(new AboutAction(context, this, "Catálogo de Cuentas de Correo", com.belnovio.cofac.articulo69.MailAccountPanel.class).requireRole("ROL_MOSTRAR_GLOBAL_CUENTACORREO"));
        item.add(new AboutAction(context, this, "Registros de Auditoría", com.belnovio.cofac.articulo69.AuditLog.class).requireRole("ROL_MOSTRAR_GLOBAL_AUDITORIA"));
        if (local.isTrial() || local.isOffline()) {
            item.add(new AboutAction(context, this, "Registro de Importación", com.belnovio.cofac.articulo69.ImportRegistry.class).requireRole("ROL_MOSTRAR_GLOBAL_REGISTROIMPORTACION"));
        }
        item.add("separator");
        // The two mass-download entries, one for the web page and one for the web service, share
        // ROL_MOSTRAR_GLOBAL_IMPORTACIONMASIVASAT.
        item.add(new AboutAction(context, this, "Descarga Masiva del SAT (Página Web)", ProgressDialog.class).requireRole("ROL_MOSTRAR_GLOBAL_IMPORTACIONMASIVASAT"));
        item.add(new AboutAction(context, this, "Descarga Masiva del SAT (Servicio Web)", com.belnovio.cofac.articulo69.SatImportPanel.class).requireRole("ROL_MOSTRAR_GLOBAL_IMPORTACIONMASIVASAT"));
        item.add(new AboutAction(context, this, "Exportación Masiva de CFDI's", com.belnovio.cofac.articulo69.CfdiMassExport.class).requireRole("ROL_MOSTRAR_GLOBAL_EXPORTACIONMASIVA"));
        item.add(new AboutAction(context, this, "Configuraciones Globales", com.belnovio.cofac.articulo69.GlobalSettings.class).requireRole("ROL_MOSTRAR_GLOBAL_CONFIGURACIONES"));
        return buildMenu(item);
    }

    /**
     * Only the header carries a role; none of the catalog entries call requireRole, and the
     * license argument is never consulted.
     */
    protected JMenu buildSatMenu(LicenseInfo local) {
        var item = new ArrayList<>();
        item.add(new HelpMenu(context, this, "&SAT").requireRole("ROL_MOSTRAR_MENU_SAT"));
        item.add(new AboutAction(context, this, "Catálogo de Productos y Servicios", com.belnovio.cofac.catalog.sat.ProductoServicioCatalog.class));
        item.add(new AboutAction(context, this, "Catálogo de Unidades de Medida", com.belnovio.cofac.catalog.sat.UnidadMedidaCatalog.class));
        item.add(new AboutAction(context, this, "Catálogo de Colonias", com.belnovio.cofac.catalog.sat.ColoniaCatalog.class));
        item.add(new AboutAction(context, this, "Catálogo de Localidades", LocalidadCatalog.class));
        item.add(new AboutAction(context, this, "Catálogo de Municipios", com.belnovio.cofac.catalog.sat.MunicipioCatalog.class));
        item.add(new AboutAction(context, this, "Catálogo de Códigos Postales", com.belnovio.cofac.catalog.sat.CodigoPostalCatalog.class));
        item.add("Carta Porte");
        item.add(new AboutAction(context, this, "Catálogo de Bienes/Mercancías para Carta Porte", com.belnovio.cofac.catalog.sat.CartaPorteGoodsCatalogPanel.class));
        item.add(new AboutAction(context, this, "Catálogo de Unidades de Peso", com.belnovio.cofac.catalog.sat.WeightUnitList.class));
        item.add(new AboutAction(context, this, "Catálogo de Materiales Peligrosos", HazardousMaterialCatalogPanel.class));
        item.add(new AboutAction(context, this, "Catálogo de Configs de Autotransporte", AutotransporteConfigCatalog.class));
        item.add(new AboutAction(context, this, "Catálogo de Subtipos de Remolques", com.belnovio.cofac.catalog.sat.TrailerSubtypeCatalogPanel.class));
        item.add("Comercio Exterior");
        item.add(new AboutAction(context, this, "Catálogo de Fracciones Arancelarias", com.belnovio.cofac.catalog.sat.TariffFractionList.class));
        return buildMenu(item);
    }

    /**
     * The header has no role attached. Three entries are stored in fields through assignment
     * inside add, and initSession and the getters read those fields, so this builder must run
     * before either is used.
     */
    protected JMenu buildHelpMenu(LicenseInfo local) {
        var item = new ArrayList<>();
        item.add(new HelpMenu(context, this, "&Ayuda"));
        // Kept as aboutItem so that initSession can call refreshState on it when the session
        // starts.
        item.add(aboutItem = new AboutAction(context, this, "Acerca de", AboutDialog.class));
        item.add(new UpdateCheckItem(context, this, "Buscar Actualizaciones..."));
        item.add(new HyperlinkMenuItem("https://manual.example/cofac", "Ir al Manual de Usuario"));
        item.add(new HyperlinkMenuItem("https://support.example/forum/soporte-cofac", "Ir al Grupo de Soporte"));
        item.add(new AnyDeskAction(context, this, "Ejecutar AnyDesk para Soporte ExampleSoft"));
        item.add("separator");
        item.add(new SelectCompanyItem(context, this, "Seleccionar Empresa"));
        // loginItem and logoutItem are captured here in the same assignment-expression style as
        // aboutItem.
        item.add(loginItem = new LoginAction(context, this, "Iniciar Sesión"));
        item.add(logoutItem = new LogoutAction(context, this, "Cerrar Sesión"));
        item.add(new ExitAction(context, this, "Salir"));
        return buildMenu(item);
    }

    @Override
    public void onApplicationEvent(RoleChangedEvent event) {
        updateToolbarVisibility(event);
    }
}

/*
 * Builds the application's main window: a menu bar assembled from license flags and role-tagged
 * actions, a company toolbar, a tabbed workspace of controller panels, and a status bar. openTab
 * takes a controller class, reuses an open controller of exactly that class or creates one, and
 * keeps the tabs list index-aligned with the tabbed pane, so one index names the same panel in
 * both. Security events published on the Spring context drive the rest: any login or logout shows
 * or hides the toolbar by role, a login can schedule a one-time update notice, and a logout closes
 * the open panels. Exiting goes through a confirmation, the toolbar's and each controller's
 * confirmCanClose, context shutdown and JVM exit. The frame is also installed as the JVM-wide
 * default handler for uncaught exceptions.
 */
package com.belnovio.cofac.ui2;

import com.belnovio.cofac.Con.actions.con.CashCutPanel;
import com.belnovio.cofac.Con.actions.con.CounterSalesScreen;
import com.belnovio.cofac.Con.actions.con.ExpiringProductsReport;
import com.belnovio.cofac.Con.actions.con.FloorTablesPanel;
import com.belnovio.cofac.Con.actions.con.ImportedSalesInvoiceScreen;
import com.belnovio.cofac.Con.actions.con.InventoryMovementPanel;
import com.belnovio.cofac.Con.actions.con.OrdenServicioPanel;
import com.belnovio.cofac.Con.actions.con.PendingDeliveryReport;
import com.belnovio.cofac.Con.actions.con.PriceListProductPanel;
import com.belnovio.cofac.Con.actions.con.ProductStockReportPanel;
import com.belnovio.cofac.Con.actions.con.RemisionTicketReport;
import com.belnovio.cofac.Con.actions.con.RestaurantSalesPanel;
import com.belnovio.cofac.Con.actions.con.ServiceOrderTypesPanel;
import com.belnovio.cofac.Con.actions.con.SoldProductsConsultaPanel;
import com.belnovio.cofac.Con.actions.con.TicketSalesPanel;
import com.belnovio.cofac.Con.actions.con.WarehouseAdminPanel;
import com.belnovio.cofac.Con.actions.AbstractController;
import com.belnovio.cofac.Con.actions.AboutPanel;
import com.belnovio.cofac.Con.actions.EmpresasView;
import com.belnovio.cofac.Con.actions2.AddendaPanel;
import com.belnovio.cofac.Con.actions2.Articulo69Panel;
import com.belnovio.cofac.Con.actions2.AuditLogPanel;
import com.belnovio.cofac.Con.actions2.ConceptoNominaPanel;
import com.belnovio.cofac.Con.actions2.CurrencyCatalogPanel;
import com.belnovio.cofac.Con.actions2.DescargaSatPanel;
import com.belnovio.cofac.Con.actions2.EmailAccountPanel;
import com.belnovio.cofac.Con.actions2.ExchangeRatePanel;
import com.belnovio.cofac.Con.actions2.FiscalLegendPanel;
import com.belnovio.cofac.Con.actions2.GlobalSettingsPanel;
import com.belnovio.cofac.Con.actions2.HolidayPanel;
import com.belnovio.cofac.Con.actions2.ImportRecordPage;
import com.belnovio.cofac.Con.actions2.InpcPage;
import com.belnovio.cofac.Con.actions2.IsrAnualPanel;
import com.belnovio.cofac.Con.actions2.IsrRetencionesPanel;
import com.belnovio.cofac.Con.actions2.IsrTablePage;
import com.belnovio.cofac.Con.actions2.MassExportPanel;
import com.belnovio.cofac.Con.actions2.MinimumWageTablePage;
import com.belnovio.cofac.Con.actions2.PayrollSettingsPanel;
import com.belnovio.cofac.Con.actions2.PdfTemplatesPanel;
import com.belnovio.cofac.Con.actions2.RemotoUsersPanel;
import com.belnovio.cofac.Con.actions2.SatBulkImportPanel;
import com.belnovio.cofac.Con.actions2.SubsidyTablePage;
import com.belnovio.cofac.Con.actions2.SubsidyTablePanel;
import com.belnovio.cofac.Con.actions2.UmiPanel;
import com.belnovio.cofac.Con.actions2.VacationTablePanel;
import com.belnovio.cofac.Con.actions3.ComprobantesRecibidosPanel;
import com.belnovio.cofac.Con.actions3.IngresosEmitidosPanel;
import com.belnovio.cofac.Con.actions3.PartidasEmitidasPanel;
import com.belnovio.cofac.Con.actions3.PayrollImportPanel;
import com.belnovio.cofac.Con.actions3.QuotationPanel;
import com.belnovio.cofac.Con.actions3.ReceivedItemsReport;
import com.belnovio.cofac.Con.actions3.RetencionPagoEmitidasPanel;
import com.belnovio.cofac.Con.actions3.RetencionPagoRecibidaView;
import com.belnovio.cofac.Con.actions4.ContabilidadElectronicaPanel;
import com.belnovio.cofac.Con.actions4.ConstanciaPanel;
import com.belnovio.cofac.Con.actions4.FixedAssetPanel;
import com.belnovio.cofac.Con.actions4.CierreEjercicioPanel;
import com.belnovio.cofac.Con.actions4.OpinionCumplimientoPanel;
import com.belnovio.cofac.Con.actions4.PolizaListPanel;
import com.belnovio.cofac.Con.actions4.PolizaMovimientosReport;
import com.belnovio.cofac.Con.actions5.AccountCatalogPage;
import com.belnovio.cofac.Con.actions5.AccountCatalogPanel;
import com.belnovio.cofac.Con.actions5.AttributeCatalogPanel;
import com.belnovio.cofac.Con.actions5.AttributeGroupCatalogPanel;
import com.belnovio.cofac.Con.actions5.AsimiladosCatalog;
import com.belnovio.cofac.Con.actions5.BankAccountPanel;
import com.belnovio.cofac.Con.actions5.ClientSupplierCatalog;
import com.belnovio.cofac.Con.actions5.CompanyHolidaysPanel;
import com.belnovio.cofac.Con.actions5.CotizadorCatalog;
import com.belnovio.cofac.Con.actions5.DonatariaCatalog;
import com.belnovio.cofac.Con.actions5.EmployeeCatalog;
import com.belnovio.cofac.Con.actions5.LocationCatalogPanel;
import com.belnovio.cofac.Con.actions5.OperadorCatalog;
import com.belnovio.cofac.Con.actions5.PayrollConceptCatalog;
import com.belnovio.cofac.Con.actions5.ProductCategoryCatalog;
import com.belnovio.cofac.Con.actions5.ProductoCatalogo;
import com.belnovio.cofac.Con.actions5.RealEstateCatalogPanel;
import com.belnovio.cofac.Con.actions5.RvoeCatalogPage;
import com.belnovio.cofac.Con.actions5.SalesAgentCatalog;
import com.belnovio.cofac.Con.actions5.SettingsTreePanel;
import com.belnovio.cofac.Con.actions5.SocialObjectCatalogPanel;
import com.belnovio.cofac.Con.actions5.TrailerCatalogPanel;
import com.belnovio.cofac.Con.actions5.TransporteCatalog;
import com.belnovio.cofac.Con.actions7.ConnectionModeAction;
import com.belnovio.cofac.Con.actions7.ExitAction;
import com.belnovio.cofac.Con.actions7.LoginAction;
import com.belnovio.cofac.Con.actions7.LogoutAction;
import com.belnovio.cofac.Con.actions7.MenuAction;
import com.belnovio.cofac.Con.actions7.MenuContainerAction;
import com.belnovio.cofac.Con.actions7.OpenUrlAction;
import com.belnovio.cofac.Con.actions7.PublishEventAction;
import com.belnovio.cofac.Con.actions7.RustDeskLaunchAction;
import com.belnovio.cofac.Con.actions7.UpdateCheckAction;
import com.belnovio.cofac.Con.cobros.BloqueoMesesPanel;
import com.belnovio.cofac.Con.cobros.CobroRealizadoEditor;
import com.belnovio.cofac.Con.cobros.ConciliacionRecibidosPanel;
import com.belnovio.cofac.Con.cobros.CustomerAgingPanel;
import com.belnovio.cofac.Con.cobros.EgresosRealizadosPanel;
import com.belnovio.cofac.Con.cobros.PagoConciliacionPanel;
import com.belnovio.cofac.Con.cobros.PayableAccountsPanel;
import com.belnovio.cofac.Con.cobros.ReceivablesPanel;
import com.belnovio.cofac.Con.dialogs2.UpdateInstalledDialog;
import com.belnovio.cofac.Con.finiquito.AnnualPayrollCalculationPanel;
import com.belnovio.cofac.Con.finiquito.AttendancePage;
import com.belnovio.cofac.Con.finiquito.DeduccionConsultaPanel;
import com.belnovio.cofac.Con.finiquito.DispMagBatchPanel;
import com.belnovio.cofac.Con.finiquito.FiniquitoNominaView;
import com.belnovio.cofac.Con.finiquito.FixedIncidenceWindow;
import com.belnovio.cofac.Con.finiquito.IncidenciaNominaPanel;
import com.belnovio.cofac.Con.finiquito.IndemnizacionView;
import com.belnovio.cofac.Con.finiquito.OvertimePanel;
import com.belnovio.cofac.Con.finiquito.PayrollCalculationPanel;
import com.belnovio.cofac.Con.finiquito.PayrollDuplicatesPanel;
import com.belnovio.cofac.Con.finiquito.PercepcionConsultaPanel;
import com.belnovio.cofac.Con.finiquito.PrestamosPanel;
import com.belnovio.cofac.Con.finiquito.RolAsistenciaPanel;
import com.belnovio.cofac.Con.finiquito.SalaryChangeReport;
import com.belnovio.cofac.Con.finiquito.SavingsFundMovementsPanel;
import com.belnovio.cofac.Con.finiquito.SavingsMovementReport;
import com.belnovio.cofac.Con.finiquito.SubcontratacionPanel;
import com.belnovio.cofac.Con.finiquito.VacationsPanel;
import com.belnovio.cofac.Con.isr.AnnualSalaryExport;
import com.belnovio.cofac.Con.isr.AnnualTaxPanel;
import com.belnovio.cofac.Con.isr.ArrendamientoPanel;
import com.belnovio.cofac.Con.isr.BusinessActivityTaxPanel;
import com.belnovio.cofac.Con.isr.CalculoIshPanel;
import com.belnovio.cofac.Con.isr.DiotReportPanel;
import com.belnovio.cofac.Con.isr.DiotReportPanel2;
import com.belnovio.cofac.Con.isr.IepsCalculoPanel;
import com.belnovio.cofac.Con.isr.IncorporacionFiscalPanel;
import com.belnovio.cofac.Con.isr.IsnCalculationPanel;
import com.belnovio.cofac.Con.isr.IvaCalculoPanel;
import com.belnovio.cofac.Con.isr.MoralCoefficientPanel;
import com.belnovio.cofac.Con.isr.MoralFlowTaxPanel;
import com.belnovio.cofac.Con.isr.ProfessionalServicesCalc;
import com.belnovio.cofac.Con.isr.ResicoPfAnnualPanel;
import com.belnovio.cofac.Con.isr.SimplificadoMoralPanel;
import com.belnovio.cofac.Con.isr.SimplificadoPersonaFisicaTab;
import com.belnovio.cofac.Con.report.Con.AccountMovementsReport;
import com.belnovio.cofac.Con.report.Con.AttendanceReportPanel;
import com.belnovio.cofac.Con.report.Con.BalanceGeneralPanel;
import com.belnovio.cofac.Con.report.Con.BalanceReportPanel;
import com.belnovio.cofac.Con.report.Con.BalanzaAcumuladaPanel;
import com.belnovio.cofac.Con.report.Con.BankMovementsReport;
import com.belnovio.cofac.Con.report.Con.ExportCfdiReport;
import com.belnovio.cofac.Con.report.Con.GeneralLedgerPanel;
import com.belnovio.cofac.Con.report.Con.GraficaCfdiRecibidosPanel;
import com.belnovio.cofac.Con.report.Con.IncomeStatementReport;
import com.belnovio.cofac.Con.report.Con.InventoryCostReport;
import com.belnovio.cofac.Con.report.Con.InventoryMovementsReport;
import com.belnovio.cofac.Con.report.Con.IssuedCfdiChartReport;
import com.belnovio.cofac.Con.report.Con.PdvSalesReportPanel;
import com.belnovio.cofac.Con.report.Con.ProductSalesReportPanel;
import com.belnovio.cofac.Con.report.Con.RelatedCfdiExportPanel;
import com.belnovio.cofac.Con.report.Con.SalariosVigentesReport;
import com.belnovio.cofac.Con.report.Con.SalesProfitReportPanel;
import com.belnovio.cofac.Con.report.Con.SalesSummaryReport;
import com.belnovio.cofac.Con.report.Con.SatTrialBalancePanel;
import com.belnovio.cofac.Con.report.Con.TabularPayrollReport;
import com.belnovio.cofac.Con.report.Con.VacacionesReportPanel;
import com.belnovio.cofac.Con.satcatalog.CodigoAgrupadorSatView;
import com.belnovio.cofac.Con.satcatalog.CodigoPostalPanel;
import com.belnovio.cofac.Con.satcatalog.ColoniaSatView;
import com.belnovio.cofac.Con.satcatalog.ConfigAutotransportePanel;
import com.belnovio.cofac.Con.satcatalog.FraccionArancelariaSatView;
import com.belnovio.cofac.Con.satcatalog.LocalidadPanel;
import com.belnovio.cofac.Con.satcatalog.MaterialPeligrosoSatView;
import com.belnovio.cofac.Con.satcatalog.MunicipioPanel;
import com.belnovio.cofac.Con.satcatalog.ProductoServicioPanel;
import com.belnovio.cofac.Con.satcatalog.ProductoServicioSatView;
import com.belnovio.cofac.Con.satcatalog.SubtipoRemolqueSatView;
import com.belnovio.cofac.Con.satcatalog.UnidadMedidaPanel;
import com.belnovio.cofac.Con.satcatalog.UnidadPesoSatView;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.facade2.AppService;
import com.belnovio.cofac.facade2.PanelFactory;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.spring.events.LoginEvent;
import com.belnovio.cofac.spring.events.LogoutEvent;
import com.belnovio.cofac.spring.events.SecurityEvent;
import com.belnovio.cofac.update.UpdateBase;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.Roles;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXFrame;
import org.jdesktop.swingx.JXTitledSeparator;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Listens for SecurityEvent on the Spring context, so it receives the LoginEvent and LogoutEvent
 * subtypes tested in onApplicationEvent, and reports exceptions from threads that have no handler
 * of their own once the constructor registers it as the default.
 */
public class MainFrame extends JXFrame implements Thread.UncaughtExceptionHandler, ApplicationListener<SecurityEvent> {
	/**
	 * Spring context that supplies beans (license, data access, status panel, services) and
	 * carries events; it is cast to AbstractApplicationContext for listener registration and
	 * shutdown, so it must be one.
	 */
	protected ApplicationContext applicationContext;
	/**
	 * Company toolbar created in initLayout; it occupies the NORTH slot only while the current
	 * user holds the company-editing role, and while it is null onApplicationEvent knows the
	 * layout is not built yet.
	 */
	EmpresasView toolbar;
	JideTabbedPane tabbedPane;
	/**
	 * Controllers open in the tabbed pane, in the same order as its tabs: tabs.get(i) is the
	 * controller whose component is tab i. Every add and remove below touches both, so the indexes
	 * never drift apart.
	 */
	List<AbstractController> tabs;
	/**
	 * Controller treated as active; assigned by openTab and by the tab change listener, and null
	 * when no tab is selected.
	 */
	AbstractController currentTab;
	/**
	 * Help-menu actions stored as a side effect of buildHelpMenu, so they are null until addMenus
	 * has run; autoLogin and the two getters rely on them.
	 */
	MenuAction aboutItem;
	LoginAction loginItem;
	LogoutAction logoutItem;

	/**
	 * Order matters here: applicationContext and tabs are set first because addMenus reads the
	 * license bean and buildHelpMenu fills aboutItem, loginItem and logoutItem; tabbedPane must
	 * exist before initLayout places it; initLayout subscribes the frame to events only after the
	 * toolbar exists. Construction neither shows the frame nor logs anyone in; autoLogin is a
	 * separate call that needs the menus built here.
	 */
	public MainFrame(ApplicationContext applicationContext) {
		super();
		// register context
		this.applicationContext = applicationContext;
		// initialize controllers refrence (singleton controllers)
		this.tabs = new ArrayList<>();
		// set icon and title
		setIconImage(
				ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/app.png").getImage());
		setTitle("Acme - CoFac");
		// build interface
		tabbedPane = new JideTabbedPane();
		// Every tab, selected or not, shows a close button; the buttons and the Ctrl+W binding
		// below share the single closeItem action.
		tabbedPane.setShowCloseButtonOnTab(true);
		tabbedPane.setShowCloseButtonOnSelectedTab(true);
		tabbedPane.setTabShape(1);
		// The menu bar is filled before initLayout and only here, so the licensed set of menus is
		// fixed for the life of the frame.
		JMenuBar menuBar = new JMenuBar();
		menuBar.setBorder(new SimpleBevelBorder());
		addMenus(menuBar);
		setJMenuBar(menuBar);
		// initLayout creates the toolbar and subscribes this frame to security events, so events
		// published before this call are not seen by it.
		initLayout();
		// register exception handler
		Thread.setDefaultUncaughtExceptionHandler(this);
		// register close listener
		DelegatingAction closeItem = new DelegatingAction(this);
		// The same action object serves the close buttons on the tabs and the keyboard binding
		// registered under the name closeTab below.
		tabbedPane.setCloseAction(closeItem);
		// Keeps currentTab in step when the user clicks another tab or when adding or removing a
		// tab moves the selection; the listener looks up tabs by the selected index, which is why
		// tabs is always changed before the tabbed pane.
		tabbedPane.addChangeListener(e -> updateCurrentTab());
		KeyStroke ks = KeyStroke.getKeyStroke("control pressed W");
		// WHEN_IN_FOCUSED_WINDOW makes Ctrl+W work wherever focus sits inside the frame, not only
		// when the tab strip itself has focus.
		tabbedPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, "closeTab");
		tabbedPane.getActionMap().put("closeTab", closeItem);
		// close application
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// With DO_NOTHING_ON_CLOSE the window's close button does not dispose the frame by itself;
		// what happens on close is left to this listener, which is given this frame.
		addWindowListener(new WindowCloseAdapter(this));
	}

	/**
	 * Reads the license once from the UpdateBase bean and appends menus in a fixed left-to-right
	 * order, skipping those the license lacks. Example: with nomina on and pdv and contabilidad
	 * off, the bar holds nine menus: Empresa, Comprobantes, Bancos, Nómina, Impuestos, Reportes,
	 * Global, SAT and Ayuda. Each builder also receives the license so it can drop single items.
	 */
	protected void addMenus(JMenuBar menuBar) {
		// cargar licencia
		LicenciaDto licencia = applicationContext.getBean(UpdateBase.class).getLicense();
		// buildup
		menuBar.add(buildCatalogMenu(licencia));
		// pdv gates the whole Punto de Venta menu, nomina gates Nómina, contabilidad gates
		// Contabilidad, and either of the last two brings Impuestos; Empresa, Comprobantes,
		// Bancos, Reportes, Global, SAT and Ayuda are always added and filter their own items.
		if (licencia.isPdv()) {
			menuBar.add(buildPdvMenu(licencia));
		}
		menuBar.add(buildComprobantesMenu(licencia));
		menuBar.add(buildBancosMenu(licencia));
		if (licencia.isNomina()) {
			menuBar.add(buildNominaMenu(licencia));
		}
		if (licencia.isContabilidad()) {
			menuBar.add(buildContabilidadMenu(licencia));
		}
		if (licencia.isNomina() || licencia.isContabilidad()) {
			menuBar.add(buildImpuestosMenu(licencia));
		}
		menuBar.add(buildReportesMenu(licencia));
		menuBar.add(buildGlobalMenu(licencia));
		menuBar.add(buildSatMenu(licencia));
		menuBar.add(buildHelpMenu(licencia));
	}

	/**
	 * Places the toolbar at NORTH, the tabs at CENTER and the status bar at SOUTH, giving the
	 * content pane exactly three children; onApplicationEvent later uses that count to tell
	 * whether the toolbar is present. The listener is registered after toolbar is assigned.
	 */
	protected void initLayout() {
		toolbar = new EmpresasView(this.applicationContext, this);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(toolbar.getComponent(), BorderLayout.NORTH);
		getContentPane().add(tabbedPane, BorderLayout.CENTER);
		getContentPane().add(createStatusBar(), BorderLayout.SOUTH);
		((AbstractApplicationContext) applicationContext).addApplicationListener(this);
	}

	/**
	 * The status bar panel comes from the PanelFactory bean, which is handed this frame.
	 */
	protected JPanel createStatusBar() {
		return applicationContext.getBean(PanelFactory.class).createPanel(this);
	}

	/**
	 * Runs for every SecurityEvent: it first matches the toolbar to the company-editing role for
	 * logins and logouts alike, then for a login outside the remote and vende modes checks for a
	 * pending update notice, and for a logout closes panels.
	 */
	@Override
	public void onApplicationEvent(SecurityEvent event) {
		// Returns early while initLayout has not yet created the toolbar, because the toolbar sync
		// below dereferences it.
		if (toolbar == null) {
			// layout not built yet
			return;
		}
		// agregar menu de seleccion de empresas desde CREATE_COMPANY
		// remover menu de seleccion de empresas cuando no CREATE_COMPANY
		boolean def = Roles.hasRole("ROL_CREAR_EDITAR_ELIMINAR_EMPRESA");
		// The count is 2 with the toolbar removed (tabs and status bar) and 3 with it present.
		// Example: a user without the role logs in while the count is 3, so the toolbar is removed
		// and the count drops to 2; a later login by a user with the role adds it back at NORTH.
		// When the count already matches the role, nothing changes, so repeated events of the same
		// kind do nothing here.
		if (def && getContentPane().getComponentCount() == 2) {
			getContentPane().add(toolbar.getComponent(), BorderLayout.NORTH);
			// revalidate and repaint are needed because adding or removing a child of a visible
			// container does not relayout or redraw it on its own.
			getContentPane().revalidate();
			getContentPane().repaint();
		} else if (!def && getContentPane().getComponentCount() == 3) {
			getContentPane().remove(toolbar.getComponent());
			getContentPane().revalidate();
			getContentPane().repaint();
		}
		// si hay actualizacion, notificar en este momento
		if (event instanceof LoginEvent && !CfdiReportUtils.isRemoteMethod() && !CfdiReportUtils.isVendeMethod()) {
			// A stored decimal read by name; only a value that gtZero accepts as greater than zero
			// shows the notice.
			BigDecimal ver = applicationContext.getBean(DataAccess.class).findDecimalByName("__010__");
			if (NumericUtils.gtZero(ver)) {
				// A separate thread is used so the one-second wait does not hold up the login
				// handling; after the wait, the dialog is queued for the Swing event thread, where
				// Swing components should be built.
				new Thread(() -> {
					try {
						Thread.sleep(1000);
						SwingInvoker.invokeLater(() -> new UpdateInstalledDialog(this, ver).showCentered());
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// The finally block resets the stored value to zero whether or not the
						// wait and scheduling succeeded, and it runs right after the dialog is
						// queued, not after the dialog closes. Once the reset succeeds, the next
						// login reads zero and skips the notice; a failed reset is only printed,
						// so the notice comes back on the next login.
						try {
							applicationContext.getBean(DataAccess.class).setDecimal("__010__", NumericUtils.ZERO);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, "NotifUpdate").start();
			}
		}
		// implementacion de handlers
		if (event instanceof LogoutEvent) {
			// Removes every tab above index 0, always taking index 1 so the remaining tabs shift
			// down, and trims tabs in the same step to keep the indexes aligned. Example: with
			// AboutPanel, a client catalog and a payroll panel open, two passes remove the catalog
			// and then the payroll panel, leaving AboutPanel at index 0.
			while (tabbedPane.getTabCount() > 1) {
				try {
					tabbedPane.removeTabAt(1);
					tabs.remove(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The first tab survives a logout only when its controller is an AboutPanel; any other
			// first panel is removed too, leaving an empty pane.
			if (tabs.size() > 0) {
				if (!(tabs.get(0) instanceof AboutPanel)) {
					tabbedPane.removeTabAt(0);
					tabs.remove(0);
				}
			}
		}
	}

	/**
	 * Executes the Acerca de action, built for AboutPanel, before anything else; the logout
	 * handler keeps an AboutPanel only at index 0. Then, in remote or vende mode or when the
	 * stored name exists, it runs the interactive login action; otherwise it installs an
	 * authentication for the user Administrador holding the single authority ROL_TODO, without
	 * prompting, and publishes a LoginEvent. It must be called after construction, since aboutItem
	 * and loginItem are set while the help menu is built.
	 */
	public void autoLogin() {
		aboutItem.execute();
		// Only the presence of the stored name matters here, not any value; its presence alone
		// forces the interactive login path.
		boolean b = applicationContext.getBean(DataAccess.class).existsByName("__064__");
		if (CfdiReportUtils.isRemoteMethod() || CfdiReportUtils.isVendeMethod() || b) {
			loginItem.execute();
		} else {
			List<GrantedAuthority> grantedAuth = CollectionUtils
					.toList(new SimpleGrantedAuthority("ROL_TODO"));
			// Building the token with an authority list makes Spring Security treat it as already
			// authenticated, so no authentication manager checks it along this path.
			UsernamePasswordAuthenticationToken attempt = new UsernamePasswordAuthenticationToken("Administrador",
					"<no_password_provided>", grantedAuth);
			// publicar el evento login
			SecurityContextHolder.getContext().setAuthentication(attempt);
			// The authentication is placed in the security context before publishing, so any
			// listener that reads the context during publication already sees it; with Spring's
			// default multicaster, onApplicationEvent runs before autoLogin returns.
			applicationContext.publishEvent(new LoginEvent(attempt));
		}
	}

	// interface accessors

	public LoginAction getLoginItem() {
		// Returns the action created in buildHelpMenu; it is null only before the menus are built.
		return loginItem;
	}

	public LogoutAction getLogoutItem() {
		// Returns the logout action created in buildHelpMenu, under the same rule as getLoginItem.
		return logoutItem;
	}

	// exception handling

	public void uncaughtException(Thread t, Throwable e) {
		// Reports exceptions that escape threads without their own handler. NullPointerException
		// gets a fixed message because its getMessage is often null; other exceptions show their
		// own message, which may also be null. A failure while showing the dialog is printed and
		// swallowed, so the handler does not rethrow.
		e.printStackTrace();
		try {
			JOptionPane.showMessageDialog(this, (e instanceof NullPointerException ? "Puntero Nulo" : e.getMessage()),
					"Error", JOptionPane.ERROR_MESSAGE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// close methods

	public boolean canExit() {
		// Asks the toolbar first, then each open controller in tab order, and stops at the first
		// refusal, so later controllers are not asked. With no tabs open, only the toolbar
		// decides.
		if (!toolbar.confirmCanClose()) {
			return false;
		}
		for (AbstractController ctrl : tabs) {
			if (!ctrl.confirmCanClose()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Closes the selected tab only after its controller agrees through confirmCanClose; a tab must
	 * be selected, since an index of -1 has no controller. The controller's close runs first, and
	 * if it throws, the tab stays and the error is shown. tabs shrinks before removeTabAt because
	 * removing a tab can move the selection and fire the change listener, which indexes tabs by
	 * the new selected index.
	 */
	final void closeCurrentTab() {
		int currTabIndex = tabbedPane.getSelectedIndex();
		AbstractController ctrl = tabs.get(currTabIndex);
		if (!ctrl.confirmCanClose()) {
			return;
		}
		try {
			ctrl.close();
			tabs.remove(currTabIndex);
			tabbedPane.removeTabAt(currTabIndex);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, CatalogConstants.errorMessage(e), "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Maps the selected index to its controller through the index alignment of tabs; index -1,
	 * meaning no tab, clears currentTab. It only reassigns the field and calls neither onActivate
	 * nor onDeactivate; openTab does that.
	 */
	private void updateCurrentTab() {
		if (tabbedPane.getSelectedIndex() >= 0) {
			currentTab = tabs.get(tabbedPane.getSelectedIndex());
		} else {
			currentTab = null;
		}
	}

	/**
	 * Exits in three steps: a confirmation dialog, then canExit, then shutdown. The dialog shows
	 * OK and Cancel buttons but its answer is compared with YES_OPTION, which equals OK_OPTION, so
	 * OK proceeds while Cancel or closing the dialog returns. A refusal from the toolbar or any
	 * controller also leaves the application running; the window event is not used.
	 */
	void confirmExit(WindowEvent evt) {
		if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, "¿Desea salir de CoFac?",
				"Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
			return;
		}
		if (canExit()) {
			shutdown();
		}
	}

	/**
	 * Releases a remote session when the cofac.frpc.sessionId system property is set, closes the
	 * Spring context, then hides, disposes and exits on the Swing event thread with status 0. The
	 * AppService lookup must come before the close, since a closed context no longer hands out
	 * beans. canExit is not consulted here; confirmExit does that before calling.
	 */
	public void shutdown() {
		// liberar sesion remota
		String sessId = System.getProperty("cofac.frpc.sessionId");
		// A blank or missing property means no remote session, so the release call is skipped.
		if (StringUtils.isNotBlank(sessId)) {
			applicationContext.getBean(AppService.class).closeReverseProxyConnection(sessId);
		}
		// cerrando contexto
		((AbstractApplicationContext) applicationContext).close();
		// desmontando aplicacion
		SwingInvoker.invokeLater(() -> {
			// The frame is hidden and disposed before System.exit, so the native window is
			// released before the JVM stops.
			setVisible(false);
			dispose();
			System.exit(0);
		});
	}

	// tab handling

	public void openTab(Class<? extends AbstractController> clazz) {
		AbstractController ctrl = tabs.stream().filter(c -> c.getClass().equals(clazz)).findFirst().orElse(null);
		if (ctrl == null) {
			try {
				ctrl = clazz.getConstructor().newInstance();
				// add to list
				ctrl.setApplicationContext(this.applicationContext);
				ctrl.setBusinessContext(this);
				tabs.add(ctrl);
				// add to tabbedPane
				JComponent comp = ctrl.getComponent();
				tabbedPane.addTab(ctrl.getTitle(), comp);
				// initizalize panel
				ctrl.onInit();
			} catch (Exception ex) {
				// Rolls back whatever was added before the failure. If the constructor threw, ctrl
				// is null and indexOf finds nothing. If getComponent or addTab threw after
				// tabs.add, idx equals the tab count, so no tab is removed and only the list entry
				// goes. Example: with two tabs open, a new controller sits at index 2; if onInit
				// throws, the count is 3, so both tab 2 and entry 2 are removed.
				int idx = tabs.indexOf(ctrl);
				if (idx >= 0 && idx < tabbedPane.getTabCount()) {
					tabbedPane.removeTabAt(idx);
				}
				tabs.remove(ctrl);
				ex.printStackTrace();
				JOptionPane.showMessageDialog(this, CatalogConstants.errorMessage(ex), "Error",
						JOptionPane.ERROR_MESSAGE);
				// After a failure the method returns without changing the selection, currentTab or
				// any activation state.
				return;
			}
		}
		// activate the tab
		if (currentTab != null) {
			currentTab.onDeactivate();
		}
		currentTab = ctrl;
		// Selecting by component rather than by index works because each controller's component
		// appears in exactly one tab.
		tabbedPane.setSelectedComponent(currentTab.getComponent());
		currentTab.onActivate();
	}

	// menu Builder
	protected JMenu buildMenu(List<Object> items) {
		// The first item must be a MenuContainerAction whose menu item is a JMenu, or a
		// ClassCastException is thrown. An empty list throws IndexOutOfBoundsException. The action
		// keeps the menu, so its mnemonic is set and its role enables it at login.
		JMenu menu = (JMenu) ((MenuContainerAction) items.get(0)).getMenuItem();
		if (items.size() > 1) {
			// Starting at 1 skips the container. MenuAction instances add their own menu item; the
			// exact string separator becomes a plain line; any other object becomes a titled
			// separator labelled with its toString, which is how section headers such as
			// Contabilidad are drawn.
			for (int i = 1; i < items.size(); i++) {
				if (items.get(i) instanceof MenuAction) {
					menu.add(((MenuAction) items.get(i)).getMenuItem());
				} else {
					Component comp;
					if ("separator".equals(items.get(i))) {
						comp = new JSeparator();
					} else {
						comp = new JXTitledSeparator(items.get(i).toString());
					}
					((JComponent) comp).setBackground(Color.white);
					((JComponent) comp).setOpaque(true);
					// Each separator has already been made opaque with a white background, so it
					// paints a solid white band rather than showing the menu's own background.
					menu.add(comp);
				}
			}
		}
		return menu;
	}

	/**
	 * Builds the Empresa menu: the container, then catalogs grouped under titled headers by
	 * document type. The license only adds or removes items: contabilidad adds the account
	 * catalogs, pdv adds the category and attribute catalogs, and nomina adds company holidays;
	 * every other item is always present. The four Carta Porte catalogs register no role.
	 */
	protected JMenu buildCatalogMenu(LicenciaDto licencia) {
		List<Object> items = new ArrayList<>();
		// Empresa
		items.add(new MenuContainerAction(applicationContext, this, "&Empresa")
				.registerRole("ROL_MOSTRAR_MENU_EMPRESA"));
		items.add(
				new MenuAction(applicationContext, this, "Catálogo de Clientes/Proveedores",
						ClientSupplierCatalog.class).registerRole("ROL_MOSTRAR_EMPRESA_PERSONA"));
		items.add(
				new MenuAction(applicationContext, this, "Catálogo de Agentes de Ventas", SalesAgentCatalog.class)
						.registerRole("ROL_MOSTRAR_EMPRESA_AGENTEVENTAS"));
		items.add(
				new MenuAction(applicationContext, this, "Catálogo de Cuentas Bancarias", BankAccountPanel.class)
						.registerRole("ROL_MOSTRAR_EMPRESA_CUENTABANCARIA"));
		// The Contabilidad header is added together with its items, so without the license no
		// empty header appears.
		if (licencia.isContabilidad()) {
			items.add("Contabilidad");
			items.add(new MenuAction(applicationContext, this, "Catálogo de Cuentas Contables",
					AccountCatalogPanel.class).registerRole("ROL_MOSTRAR_EMPRESA_CUENTACONTABLE"));
			items.add(new MenuAction(applicationContext, this, "Catálogo de Cuentas Contables en Listado",
					AccountCatalogPage.class).registerRole("ROL_MOSTRAR_EMPRESA_CUENTACONTABLE"));
		}
		items.add("CFDI de Factura");
		if (licencia.isPdv()) {
			items.add(new MenuAction(applicationContext, this, "Catálogo de Categorias",
					ProductCategoryCatalog.class).registerRole("ROL_MOSTRAR_EMPRESA_CATEGORIA"));
			items.add(
					new MenuAction(applicationContext, this, "Catálogo de Atributos", AttributeCatalogPanel.class)
							.registerRole("ROL_MOSTRAR_EMPRESA_ATRIBUTO"));
			items.add(new MenuAction(applicationContext, this, "Catálogo de Grupos de Atributos",
					AttributeGroupCatalogPanel.class).registerRole("ROL_MOSTRAR_EMPRESA_GRUPOATRIBUTO"));
		}
		items.add(new MenuAction(applicationContext, this, "Catálogo de Productos y Servicios",
				ProductoCatalogo.class).registerRole("ROL_MOSTRAR_EMPRESA_PRODUCTO"));
		items.add(new MenuAction(applicationContext, this, "Catálogo de Cotizadores", CotizadorCatalog.class)
				.registerRole("ROL_MOSTRAR_EMPRESA_COTIZADOR"));
		items.add("CFDI de Arrendamiento");
		items.add(new MenuAction(applicationContext, this, "Catálogo de Inmuebles", RealEstateCatalogPanel.class)
				.registerRole("ROL_MOSTRAR_EMPRESA_INMUEBLE"));
		items.add("CFDI de Donativos");
		items.add(new MenuAction(applicationContext, this, "Catálogo de Donatarias Autorizadas",
				DonatariaCatalog.class).registerRole("ROL_MOSTRAR_EMPRESA_DONATARIA"));
		items.add(new MenuAction(applicationContext, this, "Catálogo de Objetos Sociales",
				SocialObjectCatalogPanel.class).registerRole("ROL_MOSTRAR_EMPRESA_DONATARIAOBJETOSOCIAL"));
		items.add("CFDI de Escuelas");
		items.add(new MenuAction(applicationContext, this, "Catálogo de Claves RVOE", RvoeCatalogPage.class)
				.registerRole("ROL_MOSTRAR_EMPRESA_RVOE"));
		items.add("CFDI de Carta Porte");
		items.add(
				new MenuAction(applicationContext, this, "Catálogo de Ubicaciones", LocationCatalogPanel.class));
		items.add(
				new MenuAction(applicationContext, this, "Catálogo de Operadores", OperadorCatalog.class));
		items.add(
				new MenuAction(applicationContext, this, "Catálogo de Auto Transportes", TransporteCatalog.class));
		items.add(new MenuAction(applicationContext, this, "Catálogo de Remolques y Semirremolques",
				TrailerCatalogPanel.class));
		items.add("CFDI de Nóminas");
		items.add(
				new MenuAction(applicationContext, this, "Catálogo de Empleados", EmployeeCatalog.class)
						.registerRole("ROL_MOSTRAR_EMPRESA_EMPLEADO"));
		items.add(new MenuAction(applicationContext, this, "Catálogo de Asimilados a Salarios",
				AsimiladosCatalog.class).registerRole("ROL_MOSTRAR_EMPRESA_ASIMILADOS"));
		items.add(new MenuAction(applicationContext, this, "Catálogo de Conceptos", PayrollConceptCatalog.class)
				.registerRole("ROL_MOSTRAR_EMPRESA_CONCEPTO"));
		// The holidays catalog needs the nomina license, while the CFDI de Nóminas header and the
		// other payroll catalogs above it appear regardless.
		if (licencia.isNomina()) {
			items.add(new MenuAction(applicationContext, this, "Catálogo de Días Festivos",
					CompanyHolidaysPanel.class).registerRole("ROL_MOSTRAR_EMPRESA_DIAFESTIVO"));
		}
		items.add("Herramientas");
		items.add(new MenuAction(applicationContext, this, "Configuraciones", SettingsTreePanel.class)
				.registerRole("ROL_MOSTRAR_EMPRESA_CONFIGURACIONES"));
		return buildMenu(items);
	}

	/**
	 * Builds the Punto de Venta menu, which addMenus adds only for pdv licenses, so no item inside
	 * checks the license again. Sections run catalogs, Inventarios, Ventas, then, after a plain
	 * separator, the two selling screens.
	 */
	protected JMenu buildPdvMenu(LicenciaDto licencia) {
		List<Object> items = new ArrayList<>();
		items.add(new MenuContainerAction(applicationContext, this, "&Punto de Venta")
				.registerRole("ROL_MOSTRAR_MENU_PDV"));
		items.add(new MenuAction(applicationContext, this, "Catálogo de Almacenes", WarehouseAdminPanel.class)
				.registerRole("ROL_MOSTRAR_PDV_ALMACEN"));
		items.add(new MenuAction(applicationContext, this, "Catálogo de Pisos y Mesas", FloorTablesPanel.class)
				.registerRole("ROL_MOSTRAR_PDV_PISOS_MESAS"));
		items.add(new MenuAction(applicationContext, this, "Catálogo de Tipos de Servicios",
				ServiceOrderTypesPanel.class).registerRole("ROL_MOSTRAR_PDV_TIPO_ORDENES"));
		items.add(new MenuAction(applicationContext, this, "Listas de Precios", PriceListProductPanel.class)
				.registerRole("ROL_MOSTRAR_PDV_LISTA_PRECIO"));
		items.add("Inventarios");
		items.add(new MenuAction(applicationContext, this, "Movimientos de Inventario",
				InventoryMovementPanel.class).registerRole("ROL_MOSTRAR_PDV_MOVIMIENTOS"));
		items.add(new MenuAction(applicationContext, this, "Producto Vendido por Entregar",
				PendingDeliveryReport.class).registerRole("ROL_MOSTRAR_PDV_MOVIMIENTOS_VIRTUALES"));
		items.add(new MenuAction(applicationContext, this, "Existencia de Productos",
				ProductStockReportPanel.class).registerRole("ROL_MOSTRAR_PDV_EXISTENCIAS"));
		items.add(new MenuAction(applicationContext, this, "Productos por Caducar", ExpiringProductsReport.class)
				.registerRole("ROL_MOSTRAR_PDV_POR_CADUCAR"));
		items.add("Ventas");
		items.add(new MenuAction(applicationContext, this, "Cortes de Caja", CashCutPanel.class)
				.registerRole("ROL_MOSTRAR_PDV_LISTADO_CORTES"));
		items.add(new MenuAction(applicationContext, this, "Órdenes de Servicio", OrdenServicioPanel.class)
				.registerRole("ROL_MOSTRAR_PDV_LISTADO_ORDENES"));
		items.add(new MenuAction(applicationContext, this, "Tickets de Ventas", TicketSalesPanel.class)
				.registerRole("ROL_MOSTRAR_PDV_LISTADO_VENTAS"));
		items.add(new MenuAction(applicationContext, this, "Tickets de Remisiones", RemisionTicketReport.class)
				.registerRole("ROL_MOSTRAR_PDV_LISTADO_REMISIONES"));
		items.add(new MenuAction(applicationContext, this, "Productos Vendidos (Consulta)", SoldProductsConsultaPanel.class)
				.registerRole("ROL_MOSTRAR_PDV_PRODUCTOS_VENDIDOS_CONSULTA"));
		items.add("separator");
		// This entry is built with two screen classes, CounterSalesScreen and
		// ImportedSalesInvoiceScreen, rather than the single class the other entries take.
		items.add(new ConnectionModeAction(applicationContext, this, "Realizar Ventas de Mostrador", CounterSalesScreen.class,
				ImportedSalesInvoiceScreen.class).registerRole("ROL_MOSTRAR_PDV_VENTAS_MOSTRADOR"));
		items.add(new MenuAction(applicationContext, this, "Realizar Ventas para Restaurante", RestaurantSalesPanel.class)
				.registerRole("ROL_MOSTRAR_PDV_VENTAS_RESTAURANTE"));
		return buildMenu(items);
	}

	/**
	 * Emission entries are always present; the received vouchers and received items entries need
	 * pdv or contabilidad, and received retentions need contabilidad alone. Several entries share
	 * ROL_MOSTRAR_COMPROBANTES_EMISION or ROL_MOSTRAR_COMPROBANTES_RECEPCION, so one role name
	 * covers a group of panels.
	 */
	protected JMenu buildComprobantesMenu(LicenciaDto licencia) {
		List<Object> items = new ArrayList<>();
		// Comprobantes
		items.add(new MenuContainerAction(applicationContext, this, "&Comprobantes")
				.registerRole("ROL_MOSTRAR_MENU_COMPROBANTES"));
		items.add(new MenuAction(applicationContext, this, "Crear CFDI de Nóminas (Importación)",
				PayrollImportPanel.class).registerRole("ROL_MOSTRAR_COMPROBANTES_IMPORTACIONCFDINOMINAS"));
		items.add(new MenuAction(applicationContext, this, "Cotizaciones", QuotationPanel.class)
				.registerRole("ROL_MOSTRAR_COMPROBANTES_COTIZACION"));
		items.add(new MenuAction(applicationContext, this, "Comprobantes Emitidos", IngresosEmitidosPanel.class)
				.registerRole("ROL_MOSTRAR_COMPROBANTES_EMISION"));
		if (licencia.isPdv() || licencia.isContabilidad()) {
			items.add(new MenuAction(applicationContext, this, "Comprobantes Recibidos",
					ComprobantesRecibidosPanel.class).registerRole("ROL_MOSTRAR_COMPROBANTES_RECEPCION"));
		}
		items.add(new MenuAction(applicationContext, this, "Retenciones Emitidas",
				RetencionPagoEmitidasPanel.class).registerRole("ROL_MOSTRAR_COMPROBANTES_EMISION"));
		if (licencia.isContabilidad()) {
			items.add(new MenuAction(applicationContext, this, "Retenciones Recibidas",
					RetencionPagoRecibidaView.class).registerRole("ROL_MOSTRAR_COMPROBANTES_RECEPCION"));
		}
		items.add("separator");
		items.add(new MenuAction(applicationContext, this, "Partidas Emitidas (Consulta)",
				PartidasEmitidasPanel.class).registerRole("ROL_MOSTRAR_COMPROBANTES_EMISION"));
		if (licencia.isPdv() || licencia.isContabilidad()) {
			items.add(new MenuAction(applicationContext, this, "Partidas Recibidas (Consulta)",
					ReceivedItemsReport.class).registerRole("ROL_MOSTRAR_COMPROBANTES_RECEPCION"));
		}
		return buildMenu(items);
	}

	/**
	 * Receivable entries always appear; the payable block, with its own leading separator, is
	 * added only under contabilidad. Example: without contabilidad the menu runs receivables,
	 * collections, emitted REP reconciliation, separator, month lock, the Consultas header,
	 * customer aging.
	 */
	protected JMenu buildBancosMenu(LicenciaDto licencia) {
		List<Object> items = new ArrayList<>();
		items.add(new MenuContainerAction(applicationContext, this, "&Bancos")
				.registerRole("ROL_MOSTRAR_MENU_BANCOS"));
		items.add(new MenuAction(applicationContext, this, "Cuentas por Cobrar", ReceivablesPanel.class)
				.registerRole("ROL_MOSTRAR_BANCOS_CUENTAPORCOBRAR"));
		items.add(new MenuAction(applicationContext, this, "Ingresos Realizados (cobros, devoluciones, etc)",
				CobroRealizadoEditor.class).registerRole("ROL_MOSTRAR_BANCOS_COBROREALIZADO"));
		items.add(new MenuAction(applicationContext, this, "Conciliar REP's Emitidos",
				PagoConciliacionPanel.class).registerRole("ROL_MOSTRAR_BANCOS_CONCILIARCFDISPAGOEMITIDOS"));
		if (licencia.isContabilidad()) {
			items.add("separator");
			items.add(new MenuAction(applicationContext, this, "Cuentas por Pagar", PayableAccountsPanel.class)
					.registerRole("ROL_MOSTRAR_BANCOS_CUENTAPORPAGAR"));
			items.add(new MenuAction(applicationContext, this,
					"Egresos Realizados (pagos, compras, devoluciones, etc)", EgresosRealizadosPanel.class)
							.registerRole("ROL_MOSTRAR_BANCOS_PAGOREALIZADO"));
			items.add(new MenuAction(applicationContext, this, "Conciliar REP's Recibidos",
					ConciliacionRecibidosPanel.class)
							.registerRole("ROL_MOSTRAR_BANCOS_CONCILIARCFDISPAGORECIBIDOS"));
		}
		items.add("separator");
		items.add(new MenuAction(applicationContext, this, "Bloqueo de Meses", BloqueoMesesPanel.class)
				.registerRole("ROL_MOSTRAR_BANCOS_STATUSEJERCICIO"));
		items.add("Consultas");
		items.add(new MenuAction(applicationContext, this, "Antigüedad de Saldos de Clientes",
				CustomerAgingPanel.class).registerRole("ROL_MOSTRAR_BANCOS_ANTIGUEDAD_SALDOS_CLIENTES"));
		return buildMenu(items);
	}

	/**
	 * Built only when addMenus sees the nomina license; two plain separators split capture of
	 * incidences, attendance and savings from the payroll calculations, and those from batch loads
	 * and queries.
	 */
	protected JMenu buildNominaMenu(LicenciaDto licencia) {
		List<Object> items = new ArrayList<>();
		items.add(new MenuContainerAction(applicationContext, this, "&Nómina")
				.registerRole("ROL_MOSTRAR_MENU_NOMINA"));
		items.add(new MenuAction(applicationContext, this, "Incidencias del Periodo", IncidenciaNominaPanel.class)
				.registerRole("ROL_MOSTRAR_NOMINA_INCIDENCIA"));
		items.add(new MenuAction(applicationContext, this, "Incidencias Fijas", FixedIncidenceWindow.class)
				.registerRole("ROL_MOSTRAR_NOMINA_INCIDENCIAFIJA"));
		items.add(new MenuAction(applicationContext, this, "Rol de Asistencia (Plan)", RolAsistenciaPanel.class)
				.registerRole("ROL_MOSTRAR_NOMINA_ROL_ASISTENCIA"));
		items.add(new MenuAction(applicationContext, this, "Capturar Asistencia (Real)", AttendancePage.class)
				.registerRole("ROL_MOSTRAR_NOMINA_ASISTENCIA"));
		items.add(new MenuAction(applicationContext, this, "Capturar Tiempo Extra", OvertimePanel.class)
				.registerRole("ROL_MOSTRAR_NOMINA_TIEMPOEXTRA"));
		items.add(new MenuAction(applicationContext, this, "Subcontratación", SubcontratacionPanel.class)
				.registerRole("ROL_MOSTRAR_NOMINA_SUBCONTRATACION"));
		items.add(new MenuAction(applicationContext, this, "Cambios de Salario", SalaryChangeReport.class)
				.registerRole("ROL_MOSTRAR_NOMINA_EVENTOSALARIO"));
		items.add(new MenuAction(applicationContext, this, "Vacaciones y Prima Vacacional", VacationsPanel.class)
				.registerRole("ROL_MOSTRAR_NOMINA_VACACIONES"));
		items.add(new MenuAction(applicationContext, this, "Préstamos", PrestamosPanel.class)
				.registerRole("ROL_MOSTRAR_NOMINA_PRESTAMOS"));
		items.add(new MenuAction(applicationContext, this, "Fondo de Ahorro", SavingsFundMovementsPanel.class)
				.registerRole("ROL_MOSTRAR_NOMINA_FONDO_AHORRO"));
		items.add(new MenuAction(applicationContext, this, "Caja de Ahorro", SavingsMovementReport.class)
				.registerRole("ROL_MOSTRAR_NOMINA_CAJA_AHORRO"));
		items.add("separator");
		items.add(new MenuAction(applicationContext, this, "Cálculos de Nómina", PayrollCalculationPanel.class)
				.registerRole("ROL_MOSTRAR_NOMINA_CALCULONOMINA"));
		items.add(new MenuAction(applicationContext, this, "Cálculo de Finiquito", FiniquitoNominaView.class)
				.registerRole("ROL_MOSTRAR_NOMINA_CALCULOFINIQUITO"));
		items.add(new MenuAction(applicationContext, this, "Cálculo de Indemnización", IndemnizacionView.class)
				.registerRole("ROL_MOSTRAR_NOMINA_CALCULOINDEMNIZACION"));
		items.add(new MenuAction(applicationContext, this, "Cálculo Anual",
				AnnualPayrollCalculationPanel.class).registerRole("ROL_MOSTRAR_NOMINA_CALCULOANUAL"));
		items.add("separator");
		items.add(new MenuAction(applicationContext, this, "Carga Batch DispMag/IDSE", DispMagBatchPanel.class)
				.registerRole("ROL_MOSTRAR_NOMINA_CARGABATCHDISPMAG"));
		items.add(new MenuAction(applicationContext, this, "Percepciones (Consulta)",
				PercepcionConsultaPanel.class).registerRole("ROL_MOSTRAR_NOMINA_CONSULTAPERCEPCIONES"));
		items.add(new MenuAction(applicationContext, this, "Deducciones (Consulta)",
				DeduccionConsultaPanel.class).registerRole("ROL_MOSTRAR_NOMINA_CONSULTADEDUCCIONES"));
		items.add(new MenuAction(applicationContext, this, "Duplicidad de CFDI's",
				PayrollDuplicatesPanel.class).registerRole("ROL_MOSTRAR_NOMINA_DUPLICIDAD_CFDIS"));
		return buildMenu(items);
	}

	/**
	 * Built only under the contabilidad license. The & in Con&tabilidad makes t the mnemonic
	 * letter, whereas Comprobantes uses C.
	 */
	protected JMenu buildContabilidadMenu(LicenciaDto licencia) {
		List<Object> items = new ArrayList<>();
		items.add(new MenuContainerAction(applicationContext, this, "Con&tabilidad")
				.registerRole("ROL_MOSTRAR_MENU_CONTABILIDAD"));
		items.add(new MenuAction(applicationContext, this, "&Pólizas", PolizaListPanel.class)
				.registerRole("ROL_MOSTRAR_CONTABILIDAD_POLIZA"));
		items.add(new MenuAction(applicationContext, this, "&Movimientos (Consulta)", PolizaMovimientosReport.class)
				.registerRole("ROL_MOSTRAR_CONTABILIDAD_POLIZAMOVIMIENTO"));
		items.add(new MenuAction(applicationContext, this, "Depreciación de Activos Fijos", FixedAssetPanel.class)
				.registerRole("ROL_MOSTRAR_CONTABILIDAD_ACTIVOFIJO"));
		items.add("separator");
		items.add(new MenuAction(applicationContext, this, "Cierre de Ejercicios", CierreEjercicioPanel.class)
				.registerRole("ROL_MOSTRAR_CONTABILIDAD_STATUSEJERCICIO"));
		items.add(new MenuAction(applicationContext, this, "Contabilidad Electrónica",
				ContabilidadElectronicaPanel.class)
						.registerRole("ROL_MOSTRAR_CONTABILIDAD_CONTABILIDADELECTRONICA"));
		items.add("separator");
		items.add(new MenuAction(applicationContext, this, "Constancia de Situación Fiscal", ConstanciaPanel.class)
				.registerRole("ROL_MOSTRAR_CONTABILIDAD_CONSTANCIA_SITUACION_FISCAL"));
		items.add(new MenuAction(applicationContext, this, "Opinión de Cumplimiento (32-D)", OpinionCumplimientoPanel.class)
				.registerRole("ROL_MOSTRAR_CONTABILIDAD_OPINION_CUMPLIMIENTO"));
		return buildMenu(items);
	}

	/**
	 * addMenus calls this only when nomina or contabilidad is licensed, so from there the first
	 * check always passes and the ISN entry always appears. Contabilidad adds the direct tax
	 * calculations; nomina adds the Declaraciones header with the annual salary return. Example: a
	 * nomina-only license gives ISN, the Declaraciones header and one declaration entry.
	 */
	protected JMenu buildImpuestosMenu(LicenciaDto licencia) {
		List<Object> items = new ArrayList<>();
		items.add(new MenuContainerAction(applicationContext, this, "I&mpuestos")
				.registerRole("ROL_MOSTRAR_MENU_IMPUESTOS"));
		if (licencia.isNomina() || licencia.isContabilidad()) {
			items.add(new MenuAction(applicationContext, this, "Impuesto Sobre Nómina", IsnCalculationPanel.class)
					.registerRole("ROL_MOSTRAR_IMPUESTOS_IMPUESTOSOBRENOMINA"));
		}
		if (licencia.isContabilidad()) {
			items.add(new MenuAction(applicationContext, this, "Actividad Empresarial",
					BusinessActivityTaxPanel.class)
							.registerRole("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOACTIVIDADEMPRESARIAL"));
			items.add(new MenuAction(applicationContext, this, "Servicios Profesionales",
					ProfessionalServicesCalc.class)
							.registerRole("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOSERVICIOSPROFESIONALES"));
			items.add(new MenuAction(applicationContext, this, "Arrendamiento", ArrendamientoPanel.class)
					.registerRole("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOARRENDAMIENTO"));
			items.add(new MenuAction(applicationContext, this, "Incorporación Fiscal",
					IncorporacionFiscalPanel.class)
							.registerRole("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOINCORPORACIONFISCAL"));
			items.add(
					new MenuAction(applicationContext, this, "Simplificado de Confianza Persona Física",
							SimplificadoPersonaFisicaTab.class)
									.registerRole("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOSIMPLIFICADODECONFIANZA"));
			items.add(
					new MenuAction(applicationContext, this, "Simplificado de Confianza Persona Moral",
							SimplificadoMoralPanel.class)
									.registerRole("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOSIMPLIFICADODECONFIANZA"));
			items.add(new MenuAction(applicationContext, this, "Persona Moral con Coeficiente",
					MoralCoefficientPanel.class)
							.registerRole("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOPERSONAMORALCOEFICIENTE"));
			items.add(new MenuAction(applicationContext, this, "Persona Moral con Flujo de Efectivo",
					MoralFlowTaxPanel.class)
							.registerRole("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOPERSONAMORALFLUJOEFECTIVO"));
			items.add(new MenuAction(applicationContext, this, "Cálculo de IVA", IvaCalculoPanel.class)
					.registerRole("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOIVA"));
			items.add(new MenuAction(applicationContext, this, "Cálculo de IEPS", IepsCalculoPanel.class)
					.registerRole("ROL_MOSTRAR_IMPUESTOS_CALCULOSIMPLIFICADOIEPS"));
			items.add(new MenuAction(applicationContext, this, "Cálculo de ISH", CalculoIshPanel.class)
					.registerRole("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOISH"));
			items.add(new MenuAction(applicationContext, this, "DIOT", DiotReportPanel.class)
					.registerRole("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTODIOT"));
			items.add(new MenuAction(applicationContext, this, "DIOT 2025", DiotReportPanel2.class)
					.registerRole("ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTODIOT"));
			items.add(new MenuAction(applicationContext, this, "Determinación Anual PF", AnnualTaxPanel.class)
					.registerRole("ROL_MOSTRAR_IMPUESTOS_DETERMINACIONDIRECTOANUAL"));
			items.add(new MenuAction(applicationContext, this, "Determinación Anual RESICO PF", ResicoPfAnnualPanel.class)
					.registerRole("ROL_MOSTRAR_IMPUESTOS_DETERMINACIONDIRECTOANUAL"));
		}
		if (licencia.isNomina()) {
			items.add("Declaraciones");
			items.add(new MenuAction(applicationContext, this, "Declaración Anual de Sueldos y Salarios",
					AnnualSalaryExport.class)
							.registerRole("ROL_MOSTRAR_IMPUESTOS_DECLARACIONANUALSUELDOSSALARIOS"));
		}
		return buildMenu(items);
	}

	/**
	 * CFDI exports and the sales summary are always shown; the chart entries need contabilidad,
	 * the point-of-sale and inventory sections need pdv, payroll reports need nomina, and the bank
	 * and accounting sections need contabilidad. Each section header is added inside its license
	 * check, so no header appears without items.
	 */
	protected JMenu buildReportesMenu(LicenciaDto licencia) {
		List<Object> items = new ArrayList<>();
		items.add(new MenuContainerAction(applicationContext, this, "&Reportes")
				.registerRole("ROL_MOSTRAR_MENU_REPORTES"));
		items.add("Reportes de CFDI's");
		items.add(new MenuAction(applicationContext, this, "Exportar CFDI's Emitidos/Recibos", ExportCfdiReport.class)
				.registerRole("ROL_MOSTRAR_REPORTES_VACIADOEMITIDOSRECIBIDOS"));
		items.add(new MenuAction(applicationContext, this, "Resumen de Ventas", SalesSummaryReport.class)
				.registerRole("ROL_MOSTRAR_REPORTES_RESUMENVENTAS"));
		if (licencia.isContabilidad()) {
			items.add(new MenuAction(applicationContext, this, "Graficar CFDI's Emitidos", IssuedCfdiChartReport.class)
					.registerRole("ROL_MOSTRAR_REPORTES_GRAFICAEMITIDOS"));
			items.add(new MenuAction(applicationContext, this, "Graficar CFDI's Recibidos",
					GraficaCfdiRecibidosPanel.class).registerRole("ROL_MOSTRAR_REPORTES_GRAFICARECIBIDOS"));
		}
		items.add(new MenuAction(applicationContext, this, "Exportar Emitidos con CFDI's Relacionados",
				RelatedCfdiExportPanel.class).registerRole("ROL_MOSTRAR_REPORTES_VACIADOEMITIDOSRECIBIDOS"));
		if (licencia.isPdv()) {
			items.add("Reportes de Punto de Venta");
			items.add(new MenuAction(applicationContext, this, "Por Ventas", PdvSalesReportPanel.class)
					.registerRole("ROL_MOSTRAR_REPORTES_VENTA"));
			items.add(new MenuAction(applicationContext, this, "Por Productos", ProductSalesReportPanel.class)
					.registerRole("ROL_MOSTRAR_REPORTES_VENTAPRODUCTO"));
			items.add("Reportes de Inventario");
			items.add(new MenuAction(applicationContext, this, "Entradas y Salidas", InventoryMovementsReport.class)
					.registerRole("ROL_MOSTRAR_REPORTES_INVENTARIOENTRADASSALIDAS"));
			items.add(new MenuAction(applicationContext, this, "Costo Actual de Inventario", InventoryCostReport.class)
					.registerRole("ROL_MOSTRAR_REPORTES_INVENTARIOCOSTOACTUAL"));
			items.add(new MenuAction(applicationContext, this, "Utilidades por Ventas", SalesProfitReportPanel.class)
					.registerRole("ROL_MOSTRAR_REPORTES_INVENTARIOUTILIDADES"));
		}
		if (licencia.isNomina()) {
			items.add("Reportes de Nómina");
			items.add(new MenuAction(applicationContext, this, "Lista de Raya Tabular", TabularPayrollReport.class)
					.registerRole("ROL_MOSTRAR_REPORTES_LISTARAYANOMINA"));
			items.add(new MenuAction(applicationContext, this, "Lista de Asistencia", AttendanceReportPanel.class)
					.registerRole("ROL_MOSTRAR_REPORTES_ASISTENCIANOMINA"));
			items.add(new MenuAction(applicationContext, this, "Vacaciones y Prima Vacacional",
					VacacionesReportPanel.class).registerRole("ROL_MOSTRAR_REPORTES_VACACIONESPRIMA"));
			items.add(new MenuAction(applicationContext, this, "Salarios Vigentes", SalariosVigentesReport.class)
					.registerRole("ROL_MOSTRAR_REPORTES_SALARIOSVIGENTES"));
		}
		if (licencia.isContabilidad()) {
			items.add("Reportes Bancos");
			items.add(new MenuAction(applicationContext, this, "Movimientos Bancarios", BankMovementsReport.class)
					.registerRole("ROL_MOSTRAR_REPORTES_MOVIMIENTOSBANCARIOS"));
			items.add("Reportes Contables");
			items.add(new MenuAction(applicationContext, this, "Libro Mayor", GeneralLedgerPanel.class)
					.registerRole("ROL_MOSTRAR_REPORTES_LIBROMAYOR"));
			items.add(new MenuAction(applicationContext, this, "Movimientos de Cuentas Auxiliares",
					AccountMovementsReport.class).registerRole("ROL_MOSTRAR_REPORTES_MOVIMIENTOSAUXILIARES"));
			items.add(new MenuAction(applicationContext, this, "Balanza de Comprobación", BalanceReportPanel.class)
					.registerRole("ROL_MOSTRAR_REPORTES_BALANZACOMPROBACION"));
			items.add(new MenuAction(applicationContext, this, "Balanza de Comprobación Acumulada", BalanzaAcumuladaPanel.class)
					.registerRole("ROL_MOSTRAR_REPORTES_BALANZACOMPROBACIONACUMULADA"));
			items.add(new MenuAction(applicationContext, this, "Estado de Resultados", IncomeStatementReport.class)
					.registerRole("ROL_MOSTRAR_REPORTES_ESTADORESULTADOS"));
			items.add(new MenuAction(applicationContext, this, "Balance General", BalanceGeneralPanel.class)
					.registerRole("ROL_MOSTRAR_REPORTES_BALANCEGENERAL"));
			items.add(new MenuAction(applicationContext, this, "SAT Balanza de Comprobación",
					SatTrialBalancePanel.class)
							.registerRole("ROL_MOSTRAR_REPORTES_BALANZACOMPROBACIONSAT"));
		}
		return buildMenu(items);
	}

	/**
	 * Shared tables and settings; most entries carry no license check. Vacation tables and payroll
	 * periods need nomina, and the import record needs pdv or contabilidad. The two SAT bulk
	 * download entries share one role name, as do the two subsidy table entries.
	 */
	protected JMenu buildGlobalMenu(LicenciaDto licencia) {
		List<Object> items = new ArrayList<>();
		items.add(new MenuContainerAction(applicationContext, this, "&Global")
				.registerRole("ROL_MOSTRAR_MENU_GLOBAL"));
		items.add(new MenuAction(applicationContext, this, "Tablas de ISR para Retenciones", IsrRetencionesPanel.class)
				.registerRole("ROL_MOSTRAR_GLOBAL_ISRRETENCIONES"));
		items.add(new MenuAction(applicationContext, this, "Tablas de ISR para Provisiones y Cálculos",
				IsrTablePage.class).registerRole("ROL_MOSTRAR_GLOBAL_ISRPROVISIONES"));
		items.add(new MenuAction(applicationContext, this, "Tablas de ISR Anuales", IsrAnualPanel.class)
				.registerRole("ROL_MOSTRAR_GLOBAL_ISRANUAL"));
		items.add(new MenuAction(applicationContext, this, "Tablas de Subsidio al Empleo",
				SubsidyTablePage.class).registerRole("ROL_MOSTRAR_GLOBAL_SUBSIDIOEMPLEO"));
		items.add(new MenuAction(applicationContext, this, "Tablas de Subsidio al Empleo (Decreto 2024)",
				SubsidyTablePanel.class).registerRole("ROL_MOSTRAR_GLOBAL_SUBSIDIOEMPLEO"));
		items.add(new MenuAction(applicationContext, this, "Salarios Mínimos", MinimumWageTablePage.class)
				.registerRole("ROL_MOSTRAR_GLOBAL_SALARIOMINIMO"));
		items.add(new MenuAction(applicationContext, this, "UMA's y UMI's", UmiPanel.class)
				.registerRole("ROL_MOSTRAR_GLOBAL_UMA_UMI"));
		items.add(new MenuAction(applicationContext, this, "Dias Festivos", HolidayPanel.class)
				.registerRole("ROL_MOSTRAR_GLOBAL_DIAFESTIVO"));
		items.add(new MenuAction(applicationContext, this, "Tipos de Cambio", ExchangeRatePanel.class)
				.registerRole("ROL_MOSTRAR_GLOBAL_TIPOCAMBIO"));
		items.add(new MenuAction(applicationContext, this, "INPC's", InpcPage.class)
				.registerRole("ROL_MOSTRAR_GLOBAL_INPC"));
		items.add(new MenuAction(applicationContext, this, "Artículo 69-B", Articulo69Panel.class)
				.registerRole("ROL_MOSTRAR_GLOBAL_ARTICULO69"));
		items.add(new MenuAction(applicationContext, this, "Leyendas Fiscales", FiscalLegendPanel.class)
				.registerRole("ROL_MOSTRAR_GLOBAL_LEYENDAFISCAL"));
		items.add(new MenuAction(applicationContext, this, "Addendas", AddendaPanel.class)
				.registerRole("ROL_MOSTRAR_GLOBAL_ADDENDAS"));
		if (licencia.isNomina()) {
			items.add(new MenuAction(applicationContext, this, "Tablas de Vacaciones", VacationTablePanel.class)
					.registerRole("ROL_MOSTRAR_GLOBAL_TABLAVACACIONES"));
		}
		items.add(new MenuAction(applicationContext, this, "Conceptos de Nómina", ConceptoNominaPanel.class)
				.registerRole("ROL_MOSTRAR_GLOBAL_CONCEPTONOMINA"));
		if (licencia.isNomina()) {
			items.add(new MenuAction(applicationContext, this, "Periodos y Fórmulas de Nómina",
					PayrollSettingsPanel.class)
							.registerRole("ROL_MOSTRAR_GLOBAL_PERIODOSFORMULASNOMINA"));
		}
		items.add("separator");
		items.add(new MenuAction(applicationContext, this, "Plantillas PDF", PdfTemplatesPanel.class)
				.registerRole("ROL_MOSTRAR_GLOBAL_PLANTILLASXSL"));
		items.add("separator");
		items.add(new MenuAction(applicationContext, this, "Catálogo de Usuarios Remotos", RemotoUsersPanel.class)
				.registerRole("ROL_MOSTRAR_GLOBAL_REMOTO"));
		items.add(new MenuAction(applicationContext, this, "Catálogo de Monedas", CurrencyCatalogPanel.class)
				.registerRole("ROL_MOSTRAR_GLOBAL_MONEDA"));
		items.add(new MenuAction(applicationContext, this, "Catálogo de Cuentas de Correo", EmailAccountPanel.class)
				.registerRole("ROL_MOSTRAR_GLOBAL_CUENTACORREO"));
		items.add(new MenuAction(applicationContext, this, "Registros de Auditoría", AuditLogPanel.class)
				.registerRole("ROL_MOSTRAR_GLOBAL_AUDITORIA"));
		if (licencia.isPdv() || licencia.isContabilidad()) {
			items.add(new MenuAction(applicationContext, this, "Registro de Importación", ImportRecordPage.class)
					.registerRole("ROL_MOSTRAR_GLOBAL_REGISTROIMPORTACION"));
		}
		items.add("separator");
		items.add(new MenuAction(applicationContext, this, "Descarga Masiva del SAT (Hasta 2 mil diarios)",
				SatBulkImportPanel.class).registerRole("ROL_MOSTRAR_GLOBAL_IMPORTACIONMASIVASAT"));
		items.add(new MenuAction(applicationContext, this, "Descarga Masiva del SAT (Hasta 200 mil diarios)",
				DescargaSatPanel.class).registerRole("ROL_MOSTRAR_GLOBAL_IMPORTACIONMASIVASAT"));
		items.add(new MenuAction(applicationContext, this, "Exportación Masiva de CFDI's", MassExportPanel.class)
				.registerRole("ROL_MOSTRAR_GLOBAL_EXPORTACIONMASIVA"));
		items.add(
				new MenuAction(applicationContext, this, "Configuraciones Globales", GlobalSettingsPanel.class)
						.registerRole("ROL_MOSTRAR_GLOBAL_CONFIGURACIONES"));
		return buildMenu(items);
	}

	/**
	 * Only the container registers a role here; no catalog entry calls registerRole. The
	 * Contabilidad Electrónica header and its grouping-code catalog appear only under
	 * contabilidad.
	 */
	protected JMenu buildSatMenu(LicenciaDto licencia) {
		List<Object> items = new ArrayList<>();
		items.add(new MenuContainerAction(applicationContext, this, "&SAT").registerRole("ROL_MOSTRAR_MENU_SAT"));
		items.add(
				new MenuAction(applicationContext, this, "Catálogo de Productos y Servicios", ProductoServicioPanel.class));
		items.add(
				new MenuAction(applicationContext, this, "Catálogo de Unidades de Medida", UnidadMedidaPanel.class));
		items.add(
				new MenuAction(applicationContext, this, "Catálogo de Colonias", ColoniaSatView.class));
		items.add(
				new MenuAction(applicationContext, this, "Catálogo de Localidades", LocalidadPanel.class));
		items.add(
				new MenuAction(applicationContext, this, "Catálogo de Municipios", MunicipioPanel.class));
		items.add(
				new MenuAction(applicationContext, this, "Catálogo de Códigos Postales", CodigoPostalPanel.class));
		items.add("Carta Porte");
		items.add(
				new MenuAction(applicationContext, this, "Catálogo de Bienes/Mercancías para Carta Porte",
						ProductoServicioSatView.class));
		items.add(
				new MenuAction(applicationContext, this, "Catálogo de Unidades de Peso", UnidadPesoSatView.class));
		items.add(
				new MenuAction(applicationContext, this, "Catálogo de Materiales Peligrosos",
						MaterialPeligrosoSatView.class));
		items.add(
				new MenuAction(applicationContext, this, "Catálogo de Configs de Autotransporte",
						ConfigAutotransportePanel.class));
		items.add(
				new MenuAction(applicationContext, this, "Catálogo de Subtipos de Remolques",
						SubtipoRemolqueSatView.class));
		items.add("Comercio Exterior");
		items.add(
				new MenuAction(applicationContext, this, "Catálogo de Fracciones Arancelarias",
						FraccionArancelariaSatView.class));
		if (licencia.isContabilidad()) {
			items.add("Contabilidad Electrónica");
			items.add(
					new MenuAction(applicationContext, this, "Catálogo de Códigos Agrupadores",
							CodigoAgrupadorSatView.class));
		}
		return buildMenu(items);
	}

	/**
	 * Builds the Ayuda menu, whose container registers no role, and stores three of its actions in
	 * fields as they are added: aboutItem for autoLogin, and loginItem and logoutItem for the
	 * getters. Because addMenus always calls this, those fields are set once construction
	 * finishes. Company selection, login, logout and exit come last, after a plain separator.
	 */
	protected JMenu buildHelpMenu(LicenciaDto licencia) {
		List<Object> items = new ArrayList<>();
		items.add(new MenuContainerAction(applicationContext, this, "&Ayuda"));
		// The assignment inside add keeps the reference that autoLogin executes first.
		items.add(aboutItem = new MenuAction(applicationContext, this, "Acerca de", AboutPanel.class));
		items.add(new UpdateCheckAction(applicationContext, this, "Buscar Actualizaciones..."));
		items.add(new OpenUrlAction("https://docs.example", "Ir al Manual de Usuario"));
		items.add(new RustDeskLaunchAction(applicationContext, this, "Ejecutar RustDesk para Soporte Acme"));
		items.add("separator");
		items.add(new PublishEventAction(applicationContext, this, "Seleccionar Empresa"));
		items.add(loginItem = new LoginAction(applicationContext, this, "Iniciar Sesión"));
		items.add(logoutItem = new LogoutAction(applicationContext, this, "Cerrar Sesión"));
		items.add(new ExitAction(applicationContext, this, "Salir"));
		return buildMenu(items);
	}

}

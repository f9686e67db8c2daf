/*
 * Spring configuration that declares a set of singleton beans and wires each concrete
 * implementation to the interface type the rest of the program asks for. The beans fall into two
 * groups. The eager group (writeServiceBsi, readServiceBsi, impuestosServiceBsi,
 * reporteServiceBsi, xdataServiceBsi, fetcherServiceBsi and remoteApi) is built when the context
 * starts and receives nothing from this class. Every @Lazy bean follows one fixed sequence: create
 * the implementation, set a DataSource taken from the injected GlobalDataContext, then return it.
 * The DataSource comes through the gDataCxt field, so field injection must finish before any lazy
 * factory method runs, and Spring guarantees that order.
 */
package com.belnovio.cofac.spring.main;

import com.belnovio.cofac.api.RemoteApi;
import com.belnovio.cofac.concepto.ConceptoNominaService;
import com.belnovio.cofac.concepto.PeriodoNominaService;
import com.belnovio.cofac.config.BankAccountDao;
import com.belnovio.cofac.config.BranchDao;
import com.belnovio.cofac.dao.api.empresa.CertificadoDao;
import com.belnovio.cofac.config.CertificadoPersonaService;
import com.belnovio.cofac.config.EgresoDao;
import com.belnovio.cofac.dao.api.main.ExpenseFetcherDao;
import com.belnovio.cofac.config.FileDao;
import com.belnovio.cofac.config.FolioDao;
import com.belnovio.cofac.dao.api.main.TaxDao;
import com.belnovio.cofac.config.IncomeDao;
import com.belnovio.cofac.config.PersonaDomicilioService;
import com.belnovio.cofac.config.PropertyStore;
import com.belnovio.cofac.config.CfdiReportService;
import com.belnovio.cofac.config.TenantSetup;
import com.belnovio.cofac.ledger.BankMovementService;
import com.belnovio.cofac.ledger.LedgerReportService;
import com.belnovio.cofac.ledger.CollectionService;
import com.belnovio.cofac.ledger.ReceivableAccountService;
import com.belnovio.cofac.ledger.PayableAccountService;
import com.belnovio.cofac.ledger.PaymentService;
import com.belnovio.cofac.config.persistence.dao.cfdi.donee.DonateeDao;
import com.belnovio.cofac.config.persistence.dao.cfdi.education.StudentDao;
import com.belnovio.cofac.config.persistence.dao.cfdi.education.IeduDao;
import com.belnovio.cofac.config.persistence.dao.cfdi.education.RvoeDao;
import com.belnovio.cofac.service.core.domain.extra.property.PropertyLeaseService;
import com.belnovio.cofac.service.core.domain.extra.income.IncomePaymentService;
import com.belnovio.cofac.service.core.domain.extra.income.PagoEgresoService;
import com.belnovio.cofac.config.persistence.dao.cfdi.retention.RetentionIssuedDao;
import com.belnovio.cofac.config.persistence.dao.cfdi.retention.RetentionReceivedDao;
import com.belnovio.cofac.config.CartaPorteDao;
import com.belnovio.cofac.config.persistence.dao.cfdi.transport.TransportDao;
import com.belnovio.cofac.accounting.FixedAssetDao;
import com.belnovio.cofac.accounting.CashFlowReport;
import com.belnovio.cofac.accounting.ElectronicAccountingBuilder;
import com.belnovio.cofac.accounting.AccountDao;
import com.belnovio.cofac.accounting.JournalEntryDao;
import com.belnovio.cofac.accounting.AccountingReportGenerator;
import com.belnovio.cofac.accounting.FiscalYearStatusDao;
import com.belnovio.cofac.config.persistence.dao.quotation.QuoterDao;
import com.belnovio.cofac.tax.TaxIdProvider;
import com.belnovio.cofac.tax.TaxCalculator;
import com.belnovio.cofac.tax.TaxReportGenerator;
import com.belnovio.cofac.config.persistence.dao.inventory.CategoryDao;
import com.belnovio.cofac.config.persistence.dao.inventory.InventoryDao;
import com.belnovio.cofac.config.persistence.dao.inventory.InventoryMovementDao;
import com.belnovio.cofac.config.persistence.dao.inventory.ProductAttributeDao;
import com.belnovio.cofac.config.persistence.dao.inventory.ProductDao;
import com.belnovio.cofac.config.persistence.dao.inventory.WarehouseDao;
import com.belnovio.cofac.payroll.AnnualPayrollCalcService;
import com.belnovio.cofac.payroll.AttendanceService;
import com.belnovio.cofac.payroll.LoanMovementService;
import com.belnovio.cofac.payroll.PayrollCalcService;
import com.belnovio.cofac.payroll.PayrollEmployeeService;
import com.belnovio.cofac.payroll.PayrollEntryService;
import com.belnovio.cofac.payroll.PayrollFixedIncidentDao;
import com.belnovio.cofac.payroll.PayrollIncidentService;
import com.belnovio.cofac.payroll.PayrollLoanDao;
import com.belnovio.cofac.payroll.PayrollOvertimeDao;
import com.belnovio.cofac.payroll.PayrollReportService;
import com.belnovio.cofac.payroll.PayrollResultCalculator;
import com.belnovio.cofac.payroll.PayrollResultService;
import com.belnovio.cofac.payroll.PayrollRolService;
import com.belnovio.cofac.payroll.PayrollSubcontractingService;
import com.belnovio.cofac.payroll.ProfitSharingService;
import com.belnovio.cofac.payroll.SeveranceService;
import com.belnovio.cofac.payroll.VacationService;
import com.belnovio.cofac.config.persistence.dao.sat.SatDocumentDao;
import com.belnovio.cofac.sales.CashCutReportService;
import com.belnovio.cofac.sales.CashRegisterService;
import com.belnovio.cofac.sales.CashSaleService;
import com.belnovio.cofac.sales.PriceListService;
import com.belnovio.cofac.sales.SaleInvoiceService;
import com.belnovio.cofac.sales.SalesAgentService;
import com.belnovio.cofac.sales.SalesFloorService;
import com.belnovio.cofac.sales.SaleService;
import com.belnovio.cofac.sales.ServiceOrderService;
import com.belnovio.cofac.sales.ServiceOrderTypeService;
import com.belnovio.cofac.sales.TemporaryTicketService;
import com.belnovio.cofac.dao.ArchivoDao;
import com.belnovio.cofac.dao.CertificadoEmisorDao;
import com.belnovio.cofac.dao.CertificadoPersonaDao;
import com.belnovio.cofac.dao.CfdiXmlBuilder;
import com.belnovio.cofac.dao.CuentaBancariaDao;
import com.belnovio.cofac.dao.EgresoDaoImpl;
import com.belnovio.cofac.dao.EgresoFetcherDao;
import com.belnovio.cofac.dao.FoliosCfdiDao;
import com.belnovio.cofac.dao.ImpuestoDao;
import com.belnovio.cofac.dao.IngresoRepository;
import com.belnovio.cofac.dao.IngresoService;
import com.belnovio.cofac.dao.PersonaDomicilioRepository;
import com.belnovio.cofac.dao.SchemaInitializer;
import com.belnovio.cofac.dao.SettingsStore;
import com.belnovio.cofac.dao.SucursalDao;
import com.belnovio.cofac.bancos.movimiento.servicio.BancoMovimientoService;
import com.belnovio.cofac.bancos.movimiento.servicio.CobroRealizadoServiceImpl;
import com.belnovio.cofac.bancos.movimiento.servicio.CuentaPorCobrarServiceImpl;
import com.belnovio.cofac.bancos.movimiento.servicio.PagoRealizadoServiceImpl;
import com.belnovio.cofac.bancos.movimiento.servicio.PayableAccountServiceImpl;
import com.belnovio.cofac.bancos.movimiento.servicio.ReporteBancario;
import com.belnovio.cofac.donataria.dao.DonatariaJdbcDao;
import com.belnovio.cofac.education.dao.impl.AlumnoDaoImpl;
import com.belnovio.cofac.education.dao.impl.IeduDaoImpl;
import com.belnovio.cofac.education.dao.impl.RvoeDaoImpl;
import com.belnovio.cofac.inmueble.dao.InmuebleDaoImpl;
import com.belnovio.cofac.pagoegreso.dao.PagoEgresoJdbcDao;
import com.belnovio.cofac.pagoegreso.dao.PagoIngresoDaoImpl;
import com.belnovio.cofac.retencionpago.impl.RetencionPagoEmitidoService;
import com.belnovio.cofac.retencionpago.impl.RetencionPagoRecibidoService;
import com.belnovio.cofac.service.transporte.CartaPorteDaoImpl;
import com.belnovio.cofac.service.transporte.TransporteDaoImpl;
import com.belnovio.cofac.accounting.catalog.ActivoFijoServiceImpl;
import com.belnovio.cofac.accounting.catalog.CashFlowReportService;
import com.belnovio.cofac.accounting.catalog.ChartOfAccountsService;
import com.belnovio.cofac.accounting.catalog.EjercicioServiceImpl;
import com.belnovio.cofac.accounting.catalog.ElectronicAccountingService;
import com.belnovio.cofac.accounting.catalog.PolizaManager;
import com.belnovio.cofac.accounting.catalog.ReportesContabilidad;
import com.belnovio.cofac.cotizador.CotizadorServiceImpl;
import com.belnovio.cofac.config.persistence.dao.quotation.QuotationDao;
import com.belnovio.cofac.report.impuestos.CalculoImpuestosDirectoReport;
import com.belnovio.cofac.report.impuestos.CalculoImpuestosService;
import com.belnovio.cofac.report.impuestos.IsnExemptEmployeeQuery;
import com.belnovio.cofac.inventario.movimientos.AlmacenProductoServiceImpl;
import com.belnovio.cofac.inventario.movimientos.CategoriaProductoServiceImpl;
import com.belnovio.cofac.inventario.movimientos.InventoryMovementService;
import com.belnovio.cofac.config.persistence.dao.inventory.InventoryReportService;
import com.belnovio.cofac.services.impl.reportes.inventarios.InventoryReportServiceImpl;
import com.belnovio.cofac.inventario.movimientos.InventoryRepository;
import com.belnovio.cofac.inventario.movimientos.ProductAttributeRepository;
import com.belnovio.cofac.inventario.movimientos.ProductoServiceImpl;
import com.belnovio.cofac.nomina.persistence.AguinaldoCalculator;
import com.belnovio.cofac.nomina.persistence.AnnualPayrollCalculator;
import com.belnovio.cofac.nomina.persistence.AsistenciaDao;
import com.belnovio.cofac.nomina.persistence.AttendanceRolDao;
import com.belnovio.cofac.nomina.persistence.ConceptoNominaDao;
import com.belnovio.cofac.nomina.persistence.FiniquitoService;
import com.belnovio.cofac.nomina.persistence.FixedIncidenceNominaDao;
import com.belnovio.cofac.nomina.persistence.IncidenciaNominaDao;
import com.belnovio.cofac.nomina.persistence.MovimientoNominaDao;
import com.belnovio.cofac.nomina.persistence.MovimientoNominaService;
import com.belnovio.cofac.nomina.persistence.NominaEmpleadoDao;
import com.belnovio.cofac.nomina.persistence.NominaPersistence;
import com.belnovio.cofac.nomina.persistence.PayrollDao;
import com.belnovio.cofac.nomina.persistence.PayrollDistribution;
import com.belnovio.cofac.nomina.persistence.PayrollLoanService;
import com.belnovio.cofac.nomina.persistence.PayrollReportGenerator;
import com.belnovio.cofac.nomina.persistence.PayrollService;
import com.belnovio.cofac.nomina.persistence.PeriodoNominaDao;
import com.belnovio.cofac.nomina.persistence.PrestamoNominaRepository;
import com.belnovio.cofac.nomina.persistence.PtuIdentificacionService;
import com.belnovio.cofac.nomina.persistence.SubcontratacionNominaServiceImpl;
import com.belnovio.cofac.nomina.persistence.TiempoExtraDao;
import com.belnovio.cofac.nomina.persistence.VacacionesServiceImpl;
import com.belnovio.cofac.documentosat.DocumentoSatRepository;
import com.belnovio.cofac.documentosat.DocumentoSatRepositoryBase;
import com.belnovio.cofac.Aux.AUx.aux.sales.CashRegisterService2;
import com.belnovio.cofac.Aux.AUx.aux.sales.CorteCajaServiceImpl;
import com.belnovio.cofac.Aux.AUx.aux.sales.FloorTableService;
import com.belnovio.cofac.Aux.AUx.aux.sales.FrontRestSalesImporter;
import com.belnovio.cofac.Aux.AUx.aux.sales.OrdenServicioServiceImpl;
import com.belnovio.cofac.Aux.AUx.aux.sales.PriceListDaoImpl;
import com.belnovio.cofac.Aux.AUx.aux.sales.SaleServiceImpl;
import com.belnovio.cofac.Aux.AUx.aux.sales.SalesAgentDao;
import com.belnovio.cofac.Aux.AUx.aux.sales.ServiceOrderTypeDao;
import com.belnovio.cofac.Aux.AUx.aux.sales.TicketTemporalDaoImpl;
import com.belnovio.cofac.facade.BusinessFacade;
import com.belnovio.cofac.facade.CatalogServiceImpl;
import com.belnovio.cofac.facade.ComprobanteXdataProvider;
import com.belnovio.cofac.facade.ConsultasServiceImpl;
import com.belnovio.cofac.facade.IsnIgnoredEmployeesProviderImpl;
import com.belnovio.cofac.facade.ReportFacade;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.GenericQuerier;
import com.belnovio.cofac.report.IdListSource;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.report.ReportService2;
import com.belnovio.cofac.report.XdataFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import com.belnovio.cofac.remote.RemoteApiImpl;
import com.belnovio.cofac.service.api.ingreso.sat.SatConnectionService;
import com.belnovio.cofac.tax.sat.SatConnectionServiceImpl;

@Configuration
public class EmpresaDataContext {

    /**
     * One static logger serves the whole class. Every factory method logs only at debug level, so
     * this trace of bean creation appears only when debug is enabled for this class's category.
     * Each message is written when Spring runs the method, which for these singletons is once per
     * context.
     */
    private static Log logger = LogFactory.getLog(EmpresaDataContext.class);

    /**
     * Field injection fills this before Spring calls any factory method on this configuration, so
     * the DAO methods below can use it. Every DAO reads its DataSource through this reference.
     * Whether they all share one DataSource instance depends on how GlobalDataContext.dataSource()
     * behaves.
     */
    @Autowired private GlobalDataContext gDataCxt; //Global

    @Bean
    public RecordService writeServiceBsi() {
        // Because this bean is eager, this message appears during startup. The lazy DAOs log only
        // when they are first requested, so a missing DAO message means that bean was never
        // created.
        logger.debug("writeServiceBsi");
        return new BusinessFacade();
    }

    /**
     * Eager bean exposed as CatalogoDao and implemented by ConsultasServiceImpl. Like the other
     * eager beans, it gets no DataSource from this class.
     */
    @Bean
    public CatalogoDao readServiceBsi() {
        logger.debug("readServiceBsi");
        // The instance is created once per context. Every consumer that injects CatalogoDao
        // receives this same object, so any state ConsultasServiceImpl holds is shared among them.
        return new ConsultasServiceImpl();
    }

    /**
     * Eager bean exposed under the IdListSource type and backed by
     * IsnIgnoredEmployeesProviderImpl. It is distinct from the lazy auxiliarImpuestosDao near the
     * end of the class, which uses a different interface and implementation and does get a
     * DataSource.
     */
    @Bean
    public IdListSource impuestosServiceBsi() {
        logger.debug("impuestosServiceBsi");
        return new IsnIgnoredEmployeesProviderImpl();
    }

    /**
     * Eager bean of type ReportService2, implemented by ReportFacade. It is created at startup
     * with no setup from this class.
     */
    @Bean
    public ReportService2 reporteServiceBsi() {
        logger.debug("reporteServiceBsi");
        return new ReportFacade();
    }

    /**
     * Eager bean of type XdataFactory, implemented by ComprobanteXdataProvider, and created at
     * startup.
     */
    @Bean
    public XdataFactory xdataServiceBsi() {
        logger.debug("xdataServiceBsi");
        return new ComprobanteXdataProvider();
    }

    /**
     * Eager bean of type GenericQuerier, implemented by CatalogServiceImpl. Its name,
     * fetcherServiceBsi, differs from the lazy fetcherDao further down, so the two never collide
     * in a name lookup.
     */
    @Bean
    public GenericQuerier fetcherServiceBsi() {
        logger.debug("fetcherServiceBsi");
        return new CatalogServiceImpl();
    }

    /**
     * Eager singleton with no data source set here. Whatever it needs must come from Spring
     * injection into RemoteApiImpl itself.
     */
    @Bean
    public RemoteApi remoteApi() {
        logger.debug("remoteApi");
        RemoteApiImpl r = new RemoteApiImpl();
        return r;
    }

    @Bean
    @Lazy
    public WarehouseDao almacenProductoDao() {
        logger.debug("almacenProductoDao");
        AlmacenProductoServiceImpl dao = new AlmacenProductoServiceImpl();
        // The DataSource is set by a direct call before the object is handed to Spring. Every DAO
        // method below keeps the same order: construct, then setDataSource, then return. Dropping
        // this line returns a DAO with no DataSource, and the error only appears once the lazy
        // bean is first used. dataSource() is called once per DAO creation.
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy CategoryDao bean, implemented by CategoriaProductoServiceImpl. It uses the same
     * construct, set DataSource, return sequence as the other lazy beans.
     */
    @Bean
    @Lazy
    public CategoryDao categoriaProductoDao() {
        logger.debug("categoriaProductoDao");
        CategoriaProductoServiceImpl dao = new CategoriaProductoServiceImpl();
        // If gDataCxt.dataSource() throws, the exception stops only this bean's creation. Because
        // the bean is lazy, the failure reaches whichever caller first asked for it, not the
        // application startup.
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy ProductAttributeDao bean, backed by ProductAttributeRepository.
     */
    @Bean
    @Lazy
    public ProductAttributeDao atributoProductoDao() {
        logger.debug("atributoProductoDao");
        ProductAttributeRepository dao = new ProductAttributeRepository();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy ProductDao bean, backed by ProductoServiceImpl.
     */
    @Bean
    @Lazy
    public ProductDao productoDao() {
        logger.debug("productoDao");
        ProductoServiceImpl dao = new ProductoServiceImpl();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy bean whose declared type is PriceListService while its implementation is
     * PriceListDaoImpl. Injection by type must use PriceListService.
     */
    @Bean
    @Lazy
    public PriceListService listaPrecioDao() {
        logger.debug("listaPrecioDao");
        PriceListDaoImpl dao = new PriceListDaoImpl();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy InventoryMovementDao bean. The implementation class is InventoryMovementService, so the
     * declared interface here is the DAO-named type and the implementation carries the service
     * name.
     */
    @Bean
    @Lazy
    public InventoryMovementDao productoMovimientoDao() {
        logger.debug("productoMovimientoDao");
        InventoryMovementService dao = new InventoryMovementService();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy InventoryDao bean, backed by InventoryRepository.
     */
    @Bean
    @Lazy
    public InventoryDao inventarioDao() {
        logger.debug("inventarioDao");
        InventoryRepository dao = new InventoryRepository();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy SalesFloorService bean, backed by FloorTableService.
     */
    @Bean
    @Lazy
    public SalesFloorService pisoVentaDao() {
        logger.debug("pisoVentaDao");
        FloorTableService dao = new FloorTableService();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy ServiceOrderTypeService bean, implemented by a class named ServiceOrderTypeDao.
     */
    @Bean
    @Lazy
    public ServiceOrderTypeService tipoOrdenServicioDao() {
        logger.debug("tipoOrdenServicioDao");
        ServiceOrderTypeDao dao = new ServiceOrderTypeDao();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy TemporaryTicketService bean, backed by TicketTemporalDaoImpl.
     */
    @Bean
    @Lazy
    public TemporaryTicketService ticketTemporalDao() {
        // The debug text here is mesaVentaDao, not the method name ticketTemporalDao, so a log
        // search for this bean's creation has to use that text.
        logger.debug("mesaVentaDao");
        TicketTemporalDaoImpl dao = new TicketTemporalDaoImpl();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy bean declared with the imported com.belnovio.cofac.sales.CashRegisterService interface.
     */
    @Bean
    @Lazy
    public CashRegisterService cajaDao() {
        logger.debug("cajaDao");
        // The implementation class has the same simple name, CashRegisterService, as the imported
        // return type. It therefore has to be written fully qualified, and shortening it would
        // resolve to the interface and fail to compile.
        com.belnovio.cofac.Aux.AUx.aux.sales.CashRegisterService dao = new com.belnovio.cofac.Aux.AUx.aux.sales.CashRegisterService();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy CashSaleService bean, implemented by CashRegisterService2. This class is distinct from
     * the class behind cajaDao, so each bean gets its own object and its own setDataSource call.
     */
    @Bean
    @Lazy
    public CashSaleService ventaCajaDao() {
        logger.debug("ventaCajaDao");
        CashRegisterService2 dao = new CashRegisterService2();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy ServiceOrderService bean, backed by OrdenServicioServiceImpl.
     */
    @Bean
    @Lazy
    public ServiceOrderService ordenServicioDao() {
        logger.debug("ordenServicioDao");
        OrdenServicioServiceImpl dao = new OrdenServicioServiceImpl();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy bean named ventaDao whose declared type is SaleInvoiceService and whose implementation
     * is SaleServiceImpl. This is a different bean from importacionVentaDao, which is declared as
     * SaleService.
     */
    @Bean
    @Lazy
    public SaleInvoiceService ventaDao() {
        logger.debug("ventaDao");
        SaleServiceImpl dao = new SaleServiceImpl();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy SalesAgentService bean, implemented by SalesAgentDao.
     */
    @Bean
    @Lazy
    public SalesAgentService agenteVentasDao() {
        // The debug text here is aenteVentasDao rather than the method name agenteVentasDao, so
        // that exact string is what appears in the log when this bean is created.
        logger.debug("aenteVentasDao");
        SalesAgentDao dao = new SalesAgentDao();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy bean declared as SaleService and backed by FrontRestSalesImporter. Anything injecting
     * SaleService by type receives this importer.
     */
    @Bean
    @Lazy
    public SaleService importacionVentaDao() {
        logger.debug("importacionVentaDao");
        FrontRestSalesImporter dao = new FrontRestSalesImporter();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy CashCutReportService bean, backed by CorteCajaServiceImpl.
     */
    @Bean
    @Lazy
    public CashCutReportService reporteVentaDao() {
        logger.debug("reporteVentaDao");
        CorteCajaServiceImpl dao = new CorteCajaServiceImpl();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy InventoryReportService bean. The implementation comes from a reporting package,
     * InventoryReportServiceImpl, while the interface comes from the inventory DAO package.
     */
    @Bean
    @Lazy
    public InventoryReportService reporteInventariosDao() {
        logger.debug("reporteInventariosDao");
        InventoryReportServiceImpl dao = new InventoryReportServiceImpl();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy SatDocumentDao bean. Spring's type prediction uses SatDocumentDao, the declared return
     * type, not the DocumentoSatRepositoryBase local or the DocumentoSatRepository object.
     */
    @Bean
    @Lazy
    public SatDocumentDao documentoSatDao() {
        logger.debug("documentoSatDao");
        // The local is typed as DocumentoSatRepositoryBase, not as the concrete class.
        // setDataSource must be reachable through that type, and that type must stay assignable to
        // DocumentoSatDao for the return to compile.
        DocumentoSatRepositoryBase dao = new DocumentoSatRepository();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy SatConnectionService bean, implemented by SatConnectionServiceImpl. The local is named
     * impl instead of dao, but the steps are the same as in the other lazy beans.
     */
    @Bean
    @Lazy
    public SatConnectionService portalCfdiDao() {
        logger.debug("portalCfdiDao");
        SatConnectionServiceImpl impl = new SatConnectionServiceImpl();
        impl.setDataSource(gDataCxt.dataSource());
        return impl;
    }

    /**
     * Lazy TenantSetup bean, backed by SchemaInitializer. No SchemaInitializer is constructed at
     * startup, so any work it does happens only after a caller requests this bean.
     */
    @Bean
    @Lazy
    public TenantSetup schemaDao() {
        logger.debug("schemaDao");
        SchemaInitializer dao = new SchemaInitializer();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy PropertyStore bean, backed by SettingsStore.
     */
    @Bean
    @Lazy
    public PropertyStore configuracionDao() {
        logger.debug("configuracionDao");
        SettingsStore dao = new SettingsStore();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy FileDao bean, backed by ArchivoDao.
     */
    @Bean
    @Lazy
    public FileDao archivoDao() {
        logger.debug("archivoDao");
        ArchivoDao dao = new ArchivoDao();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy QuoterDao bean implemented by CotizadorServiceImpl. It is separate from cotizacionDao,
     * which is declared as QuotationDao.
     */
    @Bean
    @Lazy
    public QuoterDao cotizadorDao() {
        logger.debug("cotizadorDao");
        CotizadorServiceImpl dao = new CotizadorServiceImpl();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy BranchDao bean, backed by SucursalDao.
     */
    @Bean
    @Lazy
    public BranchDao sucursalDao() {
        logger.debug("sucursalDao");
        SucursalDao dao = new SucursalDao();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy bean declared as CertificadoDao from the empresa DAO package, implemented by
     * CertificadoEmisorDao.
     */
    @Bean
    @Lazy
    public CertificadoDao certificadoEmisorDao() {
        logger.debug("certificadoEmisorDao");
        CertificadoEmisorDao dao = new CertificadoEmisorDao();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy CertificadoPersonaService bean, implemented by CertificadoPersonaDao. It is distinct
     * from certificadoEmisorDao, so each has its own instance and DataSource assignment.
     */
    @Bean
    @Lazy
    public CertificadoPersonaService certificadoPersonaDao() {
        logger.debug("certificadoPersonaDao");
        CertificadoPersonaDao dao = new CertificadoPersonaDao();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy FolioDao bean, backed by FoliosCfdiDao.
     */
    @Bean
    @Lazy
    public FolioDao foliosCfdiDao() {
        logger.debug("foliosCfdiDao");
        FoliosCfdiDao dao = new FoliosCfdiDao();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy PersonaDomicilioService bean, backed by PersonaDomicilioRepository.
     */
    @Bean
    @Lazy
    public PersonaDomicilioService personaDao() {
        logger.debug("personaDao");
        PersonaDomicilioRepository dao = new PersonaDomicilioRepository();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy PayrollEmployeeService bean, backed by NominaEmpleadoDao.
     */
    @Bean
    @Lazy
    public PayrollEmployeeService empleadoNominaDao() {
        logger.debug("empleadoNominaDao");
        NominaEmpleadoDao dao = new NominaEmpleadoDao();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy VacationService bean, backed by VacacionesServiceImpl.
     */
    @Bean
    @Lazy
    public VacationService vacacionesDao() {
        logger.debug("vacacionesDao");
        VacacionesServiceImpl dao = new VacacionesServiceImpl();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy TaxDao bean, backed by ImpuestoDao.
     */
    @Bean
    @Lazy
    public TaxDao impuestoDao() {
        logger.debug("impuestoDao");
        ImpuestoDao dao = new ImpuestoDao();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy PropertyLeaseService bean, backed by InmuebleDaoImpl.
     */
    @Bean
    @Lazy
    public PropertyLeaseService inmuebleDao() {
        logger.debug("inmuebleDao");
        InmuebleDaoImpl dao = new InmuebleDaoImpl();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy DonateeDao bean, backed by DonatariaJdbcDao.
     */
    @Bean
    @Lazy
    public DonateeDao donatariaDao() {
        logger.debug("donatariaDao");
        DonatariaJdbcDao dao = new DonatariaJdbcDao();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy IeduDao bean, backed by IeduDaoImpl.
     */
    @Bean
    @Lazy
    public IeduDao ieduDao() {
        logger.debug("ieduDao");
        IeduDaoImpl dao = new IeduDaoImpl();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy RvoeDao bean, backed by RvoeDaoImpl.
     */
    @Bean
    @Lazy
    public RvoeDao rvoeDao() {
        logger.debug("rvoeDao");
        RvoeDaoImpl dao = new RvoeDaoImpl();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy TransportDao bean, backed by TransporteDaoImpl. It is a separate bean from
     * cartaPorteDao further down.
     */
    @Bean
    @Lazy
    public TransportDao transporteDao() {
        logger.debug("transporteDao");
        TransporteDaoImpl dao = new TransporteDaoImpl();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy ConceptoNominaService bean, backed by ConceptoNominaDao.
     */
    @Bean
    @Lazy
    public ConceptoNominaService conceptoNominaDao() {
        // The debug text here is conceptoDao, shorter than the method name conceptoNominaDao, so
        // log searches for this bean need that shorter string.
        logger.debug("conceptoDao");
        ConceptoNominaDao dao = new ConceptoNominaDao();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy PeriodoNominaService bean, backed by PeriodoNominaDao.
     */
    @Bean
    @Lazy
    public PeriodoNominaService periodoNominaDao() {
        logger.debug("periodoNominaDao");
        PeriodoNominaDao dao = new PeriodoNominaDao();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy PayrollIncidentService bean, backed by IncidenciaNominaDao. It is separate from the
     * fixed-incidence bean that follows.
     */
    @Bean
    @Lazy
    public PayrollIncidentService incidenciaNominaDao() {
        logger.debug("incidenciaNominaDao");
        IncidenciaNominaDao dao = new IncidenciaNominaDao();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy PayrollFixedIncidentDao bean, implemented by FixedIncidenceNominaDao.
     */
    @Bean
    @Lazy
    public PayrollFixedIncidentDao incidenciaFijaNominaDao() {
        logger.debug("incidenciaFijaNominaDao");
        FixedIncidenceNominaDao dao = new FixedIncidenceNominaDao();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy PayrollRolService bean, backed by AttendanceRolDao.
     */
    @Bean
    @Lazy
    public PayrollRolService rolAsistenciaDao() {
        logger.debug("rolAsistenciaDao");
        AttendanceRolDao dao = new AttendanceRolDao();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy AttendanceService bean, backed by AsistenciaDao.
     */
    @Bean
    @Lazy
    public AttendanceService asistenciaDao() {
        logger.debug("asistenciaDao");
        AsistenciaDao dao = new AsistenciaDao();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy PayrollOvertimeDao bean, backed by TiempoExtraDao.
     */
    @Bean
    @Lazy
    public PayrollOvertimeDao tiempoExtraDao() {
        logger.debug("tiempoExtraDao");
        TiempoExtraDao dao = new TiempoExtraDao();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy PayrollSubcontractingService bean, backed by SubcontratacionNominaServiceImpl.
     */
    @Bean
    @Lazy
    public PayrollSubcontractingService subcontratacionNominaDao() {
        logger.debug("subcontratacionNominaDao");
        SubcontratacionNominaServiceImpl dao = new SubcontratacionNominaServiceImpl();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy bean named calculoNominaDao, declared as PayrollCalcService and implemented by
     * PayrollService. All three names differ, so a lookup by name uses calculoNominaDao and a
     * lookup by type uses PayrollCalcService.
     */
    @Bean
    @Lazy
    public PayrollCalcService calculoNominaDao() {
        logger.debug("calculoNominaDao");
        PayrollService dao = new PayrollService();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy SeveranceService bean, backed by FiniquitoService.
     */
    @Bean
    @Lazy
    public SeveranceService calculoFiniquitoDao() {
        logger.debug("calculoFiniquitoDao");
        FiniquitoService dao = new FiniquitoService();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy bean named calculoAguinaldoDao, declared as PayrollResultCalculator and implemented by
     * AguinaldoCalculator.
     */
    @Bean
    @Lazy
    public PayrollResultCalculator calculoAguinaldoDao() {
        logger.debug("calculoAguinaldoDao");
        AguinaldoCalculator dao = new AguinaldoCalculator();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy ProfitSharingService bean, implemented by PtuIdentificacionService.
     */
    @Bean
    @Lazy
    public ProfitSharingService calculoPtuDao() {
        logger.debug("calculoPtuDao");
        PtuIdentificacionService dao = new PtuIdentificacionService();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy bean named calculoAhorroDao, declared as PayrollResultService and implemented by
     * PayrollDistribution. It must not be confused with calculoAguinaldoDao, whose declared type
     * is PayrollResultCalculator.
     */
    @Bean
    @Lazy
    public PayrollResultService calculoAhorroDao() {
        logger.debug("calculoAhorroDao");
        PayrollDistribution dao = new PayrollDistribution();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy PayrollLoanDao bean, constructed as PrestamoNominaRepository.
     */
    @Bean
    @Lazy
    public PayrollLoanDao prestamoNominaDao() {
        logger.debug("prestamoNominaDao");
        // As with documentoSatDao, setDataSource is called through PayrollLoanService. That type
        // must both expose it and remain assignable to PayrollLoanDao.
        PayrollLoanService dao = new PrestamoNominaRepository();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy LoanMovementService bean, constructed as MovimientoNominaDao.
     */
    @Bean
    @Lazy
    public LoanMovementService movimientoNominaDao() {
        logger.debug("movimientoNominaDao");
        // setDataSource is reached through MovimientoNominaService. That type must also be
        // assignable to the declared LoanMovementService.
        MovimientoNominaService dao = new MovimientoNominaDao();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy PayrollReportService bean, backed by PayrollReportGenerator.
     */
    @Bean
    @Lazy
    public PayrollReportService reporteNominaDao() {
        logger.debug("reporteNominaDao");
        PayrollReportGenerator dao = new PayrollReportGenerator();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy AnnualPayrollCalcService bean, backed by AnnualPayrollCalculator.
     */
    @Bean
    @Lazy
    public AnnualPayrollCalcService calculoAnualNominaDao() {
        logger.debug("calculoAnualNominaDao");
        AnnualPayrollCalculator dao = new AnnualPayrollCalculator();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy bean whose return type is the imported quotation-package QuotationDao interface.
     */
    @Bean
    @Lazy
    public QuotationDao cotizacionDao() {
        logger.debug("cotizacionDao");
        // The implementation shares the simple name QuotationDao with the imported return type, so
        // it is spelled out with its full package. Without that, the name would resolve to the
        // interface and could not be instantiated.
        com.belnovio.cofac.dao.impl.jdbc.cotizacion.QuotationDao dao = new com.belnovio.cofac.dao.impl.jdbc.cotizacion.QuotationDao();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy IncomeDao bean, constructed as IngresoRepository.
     */
    @Bean
    @Lazy
    public IncomeDao ingresoDao() {
        logger.debug("ingresoDao");
        // setDataSource is reached through IngresoService. That type must also be assignable to
        // the declared IngresoDao.
        IngresoService dao = new IngresoRepository();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy CartaPorteDao bean, backed by CartaPorteDaoImpl.
     */
    @Bean
    @Lazy
    public CartaPorteDao cartaPorteDao() {
        logger.debug("cartaPorteDao");
        CartaPorteDaoImpl dao = new CartaPorteDaoImpl();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy StudentDao bean, backed by AlumnoDaoImpl. It sits alongside the ieduDao and rvoeDao
     * beans declared earlier.
     */
    @Bean
    @Lazy
    public StudentDao alumnoDao() {
        logger.debug("alumnoDao");
        AlumnoDaoImpl dao = new AlumnoDaoImpl();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy PayrollEntryService bean, constructed as PayrollDao.
     */
    @Bean
    @Lazy
    public PayrollEntryService nominaDao() {
        logger.debug("nominaDao");
        // setDataSource is reached through NominaPersistence. That type must also be assignable to
        // the declared PayrollEntryService.
        NominaPersistence dao = new PayrollDao();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy EgresoDao bean, backed by EgresoDaoImpl. It is separate from fetcherDao, which uses
     * EgresoFetcherDao.
     */
    @Bean
    @Lazy
    public EgresoDao egresoDao() {
        logger.debug("egresoDao");
        EgresoDaoImpl dao = new EgresoDaoImpl();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy BankAccountDao bean, backed by CuentaBancariaDao.
     */
    @Bean
    @Lazy
    public BankAccountDao cuentaBancariaDao() {
        logger.debug("cuentaBancariaDao");
        CuentaBancariaDao dao = new CuentaBancariaDao();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy IncomePaymentService bean, backed by PagoIngresoDaoImpl.
     */
    @Bean
    @Lazy
    public IncomePaymentService pagoIngresoDao() {
        logger.debug("pagoIngresoDao");
        PagoIngresoDaoImpl dao = new PagoIngresoDaoImpl();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy PagoEgresoService bean, backed by PagoEgresoJdbcDao.
     */
    @Bean
    @Lazy
    public PagoEgresoService pagoEgresoDao() {
        logger.debug("pagoEgresoDao");
        PagoEgresoJdbcDao dao = new PagoEgresoJdbcDao();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy ReceivableAccountService bean, backed by CuentaPorCobrarServiceImpl.
     */
    @Bean
    @Lazy
    public ReceivableAccountService cuentaPorCobrarDao() {
        logger.debug("cuentaPorCobrarDao");
        CuentaPorCobrarServiceImpl dao = new CuentaPorCobrarServiceImpl();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy CollectionService bean, backed by CobroRealizadoServiceImpl.
     */
    @Bean
    @Lazy
    public CollectionService cobroRealizadoDao() {
        logger.debug("cobroRealizadoDao");
        CobroRealizadoServiceImpl dao = new CobroRealizadoServiceImpl();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy PayableAccountService bean, backed by PayableAccountServiceImpl.
     */
    @Bean
    @Lazy
    public PayableAccountService cuentaPorPagarDao() {
        logger.debug("cuentaPorPagarDao");
        PayableAccountServiceImpl dao = new PayableAccountServiceImpl();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy PaymentService bean, backed by PagoRealizadoServiceImpl.
     */
    @Bean
    @Lazy
    public PaymentService pagoRealizadoDao() {
        logger.debug("pagoRealizadoDao");
        PagoRealizadoServiceImpl dao = new PagoRealizadoServiceImpl();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy BankMovementService bean, implemented by BancoMovimientoService.
     */
    @Bean
    @Lazy
    public BankMovementService bancoMovimientoDao() {
        logger.debug("bancoMovimientoDao");
        BancoMovimientoService dao = new BancoMovimientoService();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy LedgerReportService bean, backed by ReporteBancario.
     */
    @Bean
    @Lazy
    public LedgerReportService bancosReportesDao() {
        logger.debug("bancosReportesDao");
        ReporteBancario dao = new ReporteBancario();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy ExpenseFetcherDao bean, backed by EgresoFetcherDao. Its bean name, fetcherDao, must not
     * be mixed up with the eager fetcherServiceBsi.
     */
    @Bean
    @Lazy
    public ExpenseFetcherDao fetcherDao() {
        logger.debug("fetcherDao");
        EgresoFetcherDao dao = new EgresoFetcherDao();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy RetentionIssuedDao bean, backed by RetencionPagoEmitidoService.
     */
    @Bean
    @Lazy
    public RetentionIssuedDao retencionPagoEmitidoDao() {
        logger.debug("retencionPagoEmitidoDao");
        RetencionPagoEmitidoService dao = new RetencionPagoEmitidoService();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy RetentionReceivedDao bean, backed by RetencionPagoRecibidoService.
     */
    @Bean
    @Lazy
    public RetentionReceivedDao retencionPagoRecibidoDao() {
        logger.debug("retencionPagoRecibidoDao");
        RetencionPagoRecibidoService dao = new RetencionPagoRecibidoService();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy bean named reporteDao, declared as CfdiReportService and implemented by CfdiXmlBuilder.
     */
    @Bean
    @Lazy
    public CfdiReportService reporteDao() {
        logger.debug("reporteDao");
        CfdiXmlBuilder dao = new CfdiXmlBuilder();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy AccountDao bean, backed by ChartOfAccountsService.
     */
    @Bean
    @Lazy
    public AccountDao cuentaContableDao() {
        logger.debug("cuentaContableDao");
        ChartOfAccountsService dao = new ChartOfAccountsService();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy FixedAssetDao bean, backed by ActivoFijoServiceImpl.
     */
    @Bean
    @Lazy
    public FixedAssetDao activoFijoDao() {
        logger.debug("activoFijoDao");
        ActivoFijoServiceImpl dao = new ActivoFijoServiceImpl();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy JournalEntryDao bean, backed by PolizaManager.
     */
    @Bean
    @Lazy
    public JournalEntryDao polizaDao() {
        logger.debug("polizaDao");
        PolizaManager dao = new PolizaManager();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy FiscalYearStatusDao bean, backed by EjercicioServiceImpl.
     */
    @Bean
    @Lazy
    public FiscalYearStatusDao statusEjercicioDao() {
        logger.debug("statusEjercicioDao");
        EjercicioServiceImpl dao = new EjercicioServiceImpl();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy AccountingReportGenerator bean, backed by ReportesContabilidad.
     */
    @Bean
    @Lazy
    public AccountingReportGenerator reporteContabilidadDao() {
        logger.debug("reporteContabilidadDao");
        ReportesContabilidad dao = new ReportesContabilidad();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy ElectronicAccountingBuilder bean, backed by ElectronicAccountingService.
     */
    @Bean
    @Lazy
    public ElectronicAccountingBuilder contabilidadElectronicaDao() {
        logger.debug("contabilidadElectronicaDao");
        ElectronicAccountingService dao = new ElectronicAccountingService();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy bean named consultasContabilidadDao, declared as CashFlowReport and implemented by
     * CashFlowReportService.
     */
    @Bean
    @Lazy
    public CashFlowReport consultasContabilidadDao() {
        logger.debug("consultasContabilidadDao");
        CashFlowReportService dao = new CashFlowReportService();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy TaxCalculator bean, backed by CalculoImpuestosService. It is separate from
     * reporteImpuestosDao, which uses a different class.
     */
    @Bean
    @Lazy
    public TaxCalculator calculoImpuestosDao() {
        logger.debug("calculoImpuestosDao");
        CalculoImpuestosService dao = new CalculoImpuestosService();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Lazy TaxReportGenerator bean, backed by CalculoImpuestosDirectoReport.
     */
    @Bean
    @Lazy
    public TaxReportGenerator reporteImpuestosDao() {
        logger.debug("reporteImpuestosDao");
        CalculoImpuestosDirectoReport dao = new CalculoImpuestosDirectoReport();
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

    /**
     * Last lazy bean, declared as TaxIdProvider and implemented by IsnExemptEmployeeQuery. Unlike
     * the eager impuestosServiceBsi, it receives a DataSource here.
     */
    @Bean
    @Lazy
    public TaxIdProvider auxiliarImpuestosDao() {
        logger.debug("auxiliarImpuestosDao");
        IsnExemptEmployeeQuery dao = new IsnExemptEmployeeQuery();
        // As in every lazy method, the DataSource is requested again from gDataCxt at creation
        // time rather than stored in this class. Whether all these beans end up sharing one pool
        // depends on GlobalDataContext.dataSource().
        dao.setDataSource(gDataCxt.dataSource());
        return dao;
    }

}

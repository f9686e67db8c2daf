/*
 * Registers the application's data-access and service objects as Spring beans. Each bean method
 * builds its object with new, gives it a data source, logs its own name at debug level and returns
 * the object typed as an interface. The four beans at the top are created eagerly at context
 * startup and get no data source here. Every bean from almacenProductoDao onward is marked lazy,
 * so Spring runs its method only when something first asks for that bean. The autowired global
 * context is the only place the data source comes from, and no bean method calls another, so these
 * beans share no wiring through this class.
 */
package com.belnovio.cofac.spring.main;

import com.belnovio.cofac.api.RemoteApi;
import com.belnovio.cofac.core.api.dao.ArchivoDao;
import com.belnovio.cofac.core.api.dao.CertificadoEmisorService;
import com.belnovio.cofac.core.api.dao.CertificadoPersonaService;
import com.belnovio.cofac.core.api.dao.CfdiStamping;
import com.belnovio.cofac.core.api.dao.ConfiguracionDao;
import com.belnovio.cofac.core.api.dao.CuentaBancariaDao;
import com.belnovio.cofac.core.api.dao.EgresoDao;
import com.belnovio.cofac.core.api.dao.FetcherDao;
import com.belnovio.cofac.core.api.dao.FolioRangeService;
import com.belnovio.cofac.core.api.dao.ImpuestoDao;
import com.belnovio.cofac.core.api.dao.PersonaService;
import com.belnovio.cofac.core.api.dao.ReporteDao;
import com.belnovio.cofac.core.api.dao.SchemaDao;
import com.belnovio.cofac.core.api.dao.SucursalService;
import com.belnovio.cofac.banking.AccountsPayablePaymentService;
import com.belnovio.cofac.banking.AccountsPayableService;
import com.belnovio.cofac.banking.AccountsReceivableCollectionService;
import com.belnovio.cofac.banking.AccountsReceivableService;
import com.belnovio.cofac.banking.AgingReportService;
import com.belnovio.cofac.core.api.dao.cfdi.SatConnectionService;
import com.belnovio.cofac.core.api.dao.complemento.donataria.DonatariaRepository;
import com.belnovio.cofac.core.api.dao.complemento.iedu.AlumnoDao;
import com.belnovio.cofac.core.api.dao.complemento.iedu.IeduDao;
import com.belnovio.cofac.core.api.dao.complemento.iedu.RvoeDao;
import com.belnovio.cofac.core.api.dao.complemento.inmueble.RentalPropertyService;
import com.belnovio.cofac.core.api.dao.complemento.pago.PagoEgresoRepository;
import com.belnovio.cofac.core.api.dao.complemento.pago.PagoIngresoService;
import com.belnovio.cofac.core.api.dao.complemento.retencion.RetencionPagoEmitidoService;
import com.belnovio.cofac.core.api.dao.complemento.retencion.RetencionPagoRecibidoDao;
import com.belnovio.cofac.core.api.dao.complemento.transporte.CartaPorteService;
import com.belnovio.cofac.core.api.dao.complemento.transporte.TransporteService;
import com.belnovio.cofac.core.api.dao.contabilidad.ConsultasContabilidadDao;
import com.belnovio.cofac.core.api.dao.contabilidad.ContabilidadElectronicaDao;
import com.belnovio.cofac.accounting.CuentaContableDao;
import com.belnovio.cofac.accounting.EjercicioService;
import com.belnovio.cofac.accounting.FixedAssetService;
import com.belnovio.cofac.accounting.JournalEntryService;
import com.belnovio.cofac.core.api.dao.contabilidad.ReporteContabilidadDao;
import com.belnovio.cofac.core.api.dao.cotizacion.CotizacionManager;
import com.belnovio.cofac.core.api.dao.cotizacion.CotizadorDao;
import com.belnovio.cofac.tax.TaxCalculationService;
import com.belnovio.cofac.tax.TaxReportService;
import com.belnovio.cofac.payroll2.AnnualPayrollCalcService;
import com.belnovio.cofac.payroll2.AttendanceRollService;
import com.belnovio.cofac.payroll2.AttendanceService;
import com.belnovio.cofac.payroll2.EmpleadoNominaApi;
import com.belnovio.cofac.payroll2.FiniquitoApi;
import com.belnovio.cofac.dao.impl.FixedIncidenceManager;
import com.belnovio.cofac.payroll2.OvertimeService;
import com.belnovio.cofac.payroll2.PayrollCalculation;
import com.belnovio.cofac.core.api.dao.nomina.PayrollIncidenceService;
import com.belnovio.cofac.payroll2.PayrollRecordSink;
import com.belnovio.cofac.core.api.dao.nomina.PayrollReportService;
import com.belnovio.cofac.core.api.dao.nomina.PayrollService;
import com.belnovio.cofac.core.api.dao.nomina.PtuApi;
import com.belnovio.cofac.payroll2.SubcontractingPayrollService;
import com.belnovio.cofac.payroll2.VacacionesService;
import com.belnovio.cofac.payroll2.VacationPremiumService;
import com.belnovio.cofac.core.api.dao.producto.AlmacenProductoDao;
import com.belnovio.cofac.core.api.dao.producto.AtributoProductoDao;
import com.belnovio.cofac.core.api.dao.producto.CategoriaProductoDao;
import com.belnovio.cofac.core.api.dao.producto.InventarioDao;
import com.belnovio.cofac.core.api.dao.producto.InventoryMovementService;
import com.belnovio.cofac.core.api.dao.producto.ProductoDao;
import com.belnovio.cofac.core.api.dao.producto.ReporteInventariosDao;
import com.belnovio.cofac.core.api.dao.venta.AgenteVentasService;
import com.belnovio.cofac.core.api.dao.venta.CashRegisterApi;
import com.belnovio.cofac.core.api.dao.venta.CashRegisterService;
import com.belnovio.cofac.core.api.dao.venta.CorteCajaApi;
import com.belnovio.cofac.core.api.dao.venta.FloorTableService;
import com.belnovio.cofac.core.api.dao.venta.ListaPrecioDao;
import com.belnovio.cofac.core.api.dao.venta.OrdenServicioService;
import com.belnovio.cofac.core.api.dao.venta.TemporaryTicketApi;
import com.belnovio.cofac.core.api.dao.venta.TipoOrdenServicioService;
import com.belnovio.cofac.core.api.dao.venta.VentaImportador;
import com.belnovio.cofac.core.api.dao.venta.VentaService;
import com.belnovio.cofac.core.api.payroll.ConceptoNominaDao;
import com.belnovio.cofac.core.api.payroll.PeriodoNominaDao;
import com.belnovio.cofac.ingreso.ArchivoDaoImpl;
import com.belnovio.cofac.ingreso.CertificadoEmisorDaoImpl;
import com.belnovio.cofac.ingreso.CertificadoPersonaDaoImpl;
import com.belnovio.cofac.ingreso.CfdiXmlBuilder;
import com.belnovio.cofac.ingreso.ConfiguracionDaoImpl;
import com.belnovio.cofac.core.jdbc.dao.CuentaBancariaDaoImpl;
import com.belnovio.cofac.ingreso.EgresoDaoImpl;
import com.belnovio.cofac.ingreso.FetcherDaoImpl;
import com.belnovio.cofac.ingreso.FolioRangeDao;
import com.belnovio.cofac.ingreso.IngresoService;
import com.belnovio.cofac.ingreso.PersonaServiceImpl;
import com.belnovio.cofac.ingreso.SchemaDaoImpl;
import com.belnovio.cofac.ingreso.SucursalDao;
import com.belnovio.cofac.ingreso.TaxServiceImpl;
import com.belnovio.cofac.cobranza.CobroRealizadoService;
import com.belnovio.cofac.cobranza.CuentaPorPagarServiceImpl;
import com.belnovio.cofac.cobranza.FinanceReportService;
import com.belnovio.cofac.cobranza.PagoRealizadoServiceImpl;
import com.belnovio.cofac.cobranza.ReceivableAccountService;
import com.belnovio.cofac.tax.sat.SatConnectionServiceImpl;
import com.belnovio.cofac.donataria.DonatariaQuerier;
import com.belnovio.cofac.rvoe.querier.AlumnoDaoImpl;
import com.belnovio.cofac.rvoe.querier.IeduDaoImpl;
import com.belnovio.cofac.rvoe.querier.RvoeQuerier;
import com.belnovio.cofac.rental.property.RentalPropertyDao;
import com.belnovio.cofac.pagoegreso.PagoEgresoQuerier;
import com.belnovio.cofac.pagoegreso.PagoIngresoServiceImpl;
import com.belnovio.cofac.retencion.querier.RetencionPagoEmitidoRepository;
import com.belnovio.cofac.retencion.querier.RetencionPagoRecibidoQuerier;
import com.belnovio.cofac.core.jdbc.dao.complemento.transporte.CartaPorteServiceImpl;
import com.belnovio.cofac.core.jdbc.dao.complemento.transporte.TransporteServiceImpl;
import com.belnovio.cofac.Aux.AUx.aux.fixedasset.ConsultasContabilidadDaoImpl;
import com.belnovio.cofac.Aux.AUx.aux.fixedasset.ContabilidadElectronicaService;
import com.belnovio.cofac.Aux.AUx.aux.fixedasset.CuentaContableServiceImpl;
import com.belnovio.cofac.Aux.AUx.aux.fixedasset.EjercicioServiceImpl;
import com.belnovio.cofac.Aux.AUx.aux.fixedasset.FixedAssetServiceImpl;
import com.belnovio.cofac.Aux.AUx.aux.fixedasset.PolizaDaoImpl;
import com.belnovio.cofac.Aux.AUx.aux.fixedasset.ReporteContabilidadDaoImpl;
import com.belnovio.cofac.cotizacion.CotizacionServiceImpl;
import com.belnovio.cofac.cotizacion.CotizadorDaoImpl;
import com.belnovio.cofac.impuestos.calculo.CalculoImpuestosServiceImpl;
import com.belnovio.cofac.impuestos.calculo.ReporteImpuestosDaoImpl;
import com.belnovio.cofac.nomina.calculo.AttendanceDao;
import com.belnovio.cofac.nomina.calculo.AttendanceRollServiceImpl;
import com.belnovio.cofac.nomina.calculo.CalculoAnualNominaServiceImpl;
import com.belnovio.cofac.nomina.calculo.ConceptoNominaServiceImpl;
import com.belnovio.cofac.nomina.calculo.EmpleadoNominaServiceImpl;
import com.belnovio.cofac.nomina.calculo.FiniquitoService;
import com.belnovio.cofac.nomina.calculo.FixedIncidenceManagerImpl;
import com.belnovio.cofac.nomina.calculo.NominaCalculoService;
import com.belnovio.cofac.nomina.calculo.PayrollCalculator;
import com.belnovio.cofac.core.jdbc.dao.nomina.PayrollIncidenceServiceImpl;
import com.belnovio.cofac.nomina.calculo.PayrollReportGenerator;
import com.belnovio.cofac.core.jdbc.dao.nomina.PayrollServiceImpl;
import com.belnovio.cofac.core.jdbc.dao.nomina.PeriodoNominaDaoImpl;
import com.belnovio.cofac.nomina.calculo.PtuIdentificacionService;
import com.belnovio.cofac.nomina.calculo.SubcontratacionNominaDao;
import com.belnovio.cofac.nomina.calculo.TiempoExtraServiceImpl;
import com.belnovio.cofac.nomina.calculo.VacacionesServiceImpl;
import com.belnovio.cofac.nomina.calculo.VacationPremiumManager;
import com.belnovio.cofac.inventario.querier.AlmacenProductoDaoImpl;
import com.belnovio.cofac.inventario.querier.AtributoProductoDaoImpl;
import com.belnovio.cofac.inventario.querier.CategoriaProductoDaoImpl;
import com.belnovio.cofac.inventario.querier.InventarioQuerier;
import com.belnovio.cofac.inventario.querier.InventoryMovementServiceImpl;
import com.belnovio.cofac.inventario.querier.ProductoServiceImpl;
import com.belnovio.cofac.inventario.querier.ReporteInventariosDaoImpl;
import com.belnovio.cofac.caja.con.AgenteVentasDao;
import com.belnovio.cofac.caja.con.CashRegisterServiceImpl;
import com.belnovio.cofac.caja.con.CorteCajaReporte;
import com.belnovio.cofac.caja.con.FloorTableServiceImpl;
import com.belnovio.cofac.caja.con.ListaPrecioDaoImpl;
import com.belnovio.cofac.caja.con.OrdenServicioServiceImpl;
import com.belnovio.cofac.caja.con.TemporaryTicketService;
import com.belnovio.cofac.caja.con.TipoOrdenServicioDao;
import com.belnovio.cofac.core.jdbc.dao.venta.VentaCajaDaoImpl;
import com.belnovio.cofac.caja.con.VentaImportService;
import com.belnovio.cofac.caja.con.VentaServiceImpl;
import com.belnovio.cofac.remote.ReadServiceImpl;
import com.belnovio.cofac.remote.RemoteApiImpl;
import com.belnovio.cofac.remote.ReporteServiceImpl;
import com.belnovio.cofac.core.service.WriteServiceImpl;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.report.ReportService2;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
public class EmpresaDataContext {
   /**
    * Every bean method uses this logger to write one debug line as its bean is built. Because the
    * lazy beans are built on first demand, turning on debug logging for this class shows when, and
    * in what order, they actually come into being.
    */
   private static Log logger = LogFactory.getLog(EmpresaDataContext.class);
	@Autowired
	private GlobalDataContext gDataCxt;
	
   @Bean
   public CrudFacade writeServiceBsi() {
   	logger.debug("writeServiceBsi");
   	WriteServiceImpl m = new WriteServiceImpl();
   	return m;
   }
   
   /**
    * The bean name is the method name, readServiceBsi, so renaming this method changes the name
    * that any lookup or qualifier by name must use. By-type injection matches the declared
    * DataService.
    */
   @Bean
   public DataService readServiceBsi() {
   	logger.debug("readServiceBsi");
   	ReadServiceImpl m = new ReadServiceImpl();
   	return m;
   }

   /**
    * The three eager beans above each return a different interface. Injection by one of those
    * interfaces therefore finds this bean as its single candidate, as long as no other bean in the
    * context declares the same type.
    */
   @Bean
   public ReportService2 reporteServiceBsi() {
   	logger.debug("reporteServiceBsi");
   	ReporteServiceImpl m = new ReporteServiceImpl();
   	return m;
   }
   
   @Bean
   public RemoteApi remoteApi() {
   	logger.debug("remoteApi");
   	RemoteApiImpl r = new RemoteApiImpl();
   	return r;
   }
   
   /**
    * This is the first lazy bean, and all the lazy beans are built the same way: a new
    * implementation object from its no-argument constructor, the data source set on it, then the
    * object returned typed as an interface. Spring calls this method the first time the bean is
    * requested, not at startup, so a failure inside it (for instance, dataSource() throwing) shows
    * up at that first request rather than when the context starts.
    */
   @Bean
   @Lazy
   public AlmacenProductoDao almacenProductoDao() {
   	logger.debug("almacenProductoDao");
   	AlmacenProductoDaoImpl m = new AlmacenProductoDaoImpl();
   	// The data source is the only dependency this class gives each lazy bean, and it is set before
   	// the object is returned, so the container never hands out an instance without it. Each bean
   	// method calls dataSource() once, at the time its own bean is created.
   	m.setDataSource(gDataCxt.dataSource());
   	return m;
   }
   
   @Bean
   @Lazy
   public CategoriaProductoDao categoriaProductoDao() {
   	logger.debug("categoriaProductoDao");
   	CategoriaProductoDaoImpl c = new CategoriaProductoDaoImpl();
   	c.setDataSource(gDataCxt.dataSource());
   	return c;
   }   
   
   @Bean
   @Lazy
   public AtributoProductoDao atributoProductoDao() {
   	logger.debug("atributoProductoDao");
   	AtributoProductoDaoImpl a = new AtributoProductoDaoImpl();
   	a.setDataSource(gDataCxt.dataSource());
   	return a;
   }
   
   /**
    * The object built here is a ProductoServiceImpl, but the bean is declared as ProductoDao.
    * Before a lazy bean exists, Spring can predict its type only from this declared return type,
    * so an injection point that asks for the implementation class may find no match.
    */
   @Bean
   @Lazy
   public ProductoDao productoDao() {
   	logger.debug("productoDao");
   	ProductoServiceImpl p = new ProductoServiceImpl();
   	p.setDataSource(gDataCxt.dataSource());
   	return p;
   }
      
   @Bean
   @Lazy
   public ListaPrecioDao listaPrecioDao() {
   	logger.debug("listaPrecioDao");
   	ListaPrecioDaoImpl l = new ListaPrecioDaoImpl();
   	l.setDataSource(gDataCxt.dataSource());
   	return l;
   }
   
   @Bean
   @Lazy
   public InventoryMovementService productoMovimientoDao() {
   	logger.debug("productoMovimientoDao");
   	InventoryMovementServiceImpl l = new InventoryMovementServiceImpl();
   	l.setDataSource(gDataCxt.dataSource());
   	return l;
   }
      
   @Bean
   @Lazy
   public InventarioDao inventarioDao() {
   	logger.debug("inventarioDao");
   	InventarioQuerier i = new InventarioQuerier();
   	i.setDataSource(gDataCxt.dataSource());
   	return i;
   }

   /**
    * A worked example of naming: this method registers a bean named pisoVentaDao of type
    * FloorTableService. An injection point typed FloorTableService resolves to it by type, and
    * getBean("pisoVentaDao") resolves to it by name. Both keep working only while the method name
    * and the return type stay as they are.
    */
   @Bean
   @Lazy
   public FloorTableService pisoVentaDao() {
   	logger.debug("pisoVentaDao");
   	FloorTableServiceImpl impl = new FloorTableServiceImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public TipoOrdenServicioService tipoOrdenServicioDao() {
      // The first request for this bean by type, for example
      // getBean(TipoOrdenServicioService.class), runs this method. Later requests return the
      // cached instance without running it again.
      logger.debug("tipoOrdenServicioDao");
      TipoOrdenServicioDao impl = new TipoOrdenServicioDao();
      impl.setDataSource(gDataCxt.dataSource());
      return impl;
   }
   
   @Bean
   @Lazy
   public TemporaryTicketApi ticketTemporalDao() {
   	logger.debug("mesaVentaDao");
   	TemporaryTicketService impl = new TemporaryTicketService();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   /**
    * Every consumer that injects cajaDao receives the same CashRegisterServiceImpl instance, so
    * any state that object keeps is shared by all of those consumers for the life of the context.
    */
   @Bean
   @Lazy
   public CashRegisterService cajaDao() {
   	logger.debug("cajaDao");
   	CashRegisterServiceImpl impl = new CashRegisterServiceImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }
   
   @Bean
   @Lazy
   public CashRegisterApi ventaCajaDao() {
   	logger.debug("ventaCajaDao");
   	VentaCajaDaoImpl impl = new VentaCajaDaoImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }
   
   @Bean
   @Lazy
   public OrdenServicioService ordenServicioDao() {
   	logger.debug("ordenServicioDao");
   	OrdenServicioServiceImpl impl = new OrdenServicioServiceImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }
   
   @Bean
   @Lazy
   public VentaService ventaDao() {
   	logger.debug("ventaDao");
   	VentaServiceImpl impl = new VentaServiceImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }
   
   @Bean
   @Lazy
   public AgenteVentasService agenteVentasDao() {
   	logger.debug("aenteVentasDao");
   	AgenteVentasDao l = new AgenteVentasDao();
   	l.setDataSource(gDataCxt.dataSource());
   	return l;
   }
   
   @Bean
   @Lazy
   public VentaImportador importacionVentaDao() {
   	logger.debug("importacionVentaDao");
   	VentaImportService impl = new VentaImportService();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }
   
   @Bean
   @Lazy
   public CorteCajaApi reporteVentaDao() {
   	logger.debug("reporteVentaDao");
   	CorteCajaReporte impl = new CorteCajaReporte();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }
   
   @Bean
   @Lazy
   public ReporteInventariosDao reporteInventariosDao() {
   	logger.debug("reporteInventariosDao");
   	ReporteInventariosDaoImpl impl = new ReporteInventariosDaoImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }
   
   @Bean
   @Lazy
   public SatConnectionService portalCfdiDao() {
   	logger.debug("portalCfdiDao");
   	SatConnectionServiceImpl impl = new SatConnectionServiceImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }
   
   @Bean
   @Lazy
   public SchemaDao schemaDao() {
   	logger.debug("schemaDao");
   	SchemaDaoImpl impl = new SchemaDaoImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public ConfiguracionDao configuracionDao() {
   	logger.debug("configuracionDao");
   	ConfiguracionDaoImpl impl = new ConfiguracionDaoImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public ArchivoDao archivoDao() {
   	logger.debug("archivoDao");
   	ArchivoDaoImpl impl = new ArchivoDaoImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public CotizadorDao cotizadorDao() {
   	logger.debug("cotizadorDao");
   	CotizadorDaoImpl impl = new CotizadorDaoImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public SucursalService sucursalDao() {
   	logger.debug("sucursalDao");
   	SucursalDao impl = new SucursalDao();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public CertificadoEmisorService certificadoEmisorDao() {
   	logger.debug("certificadoEmisorDao");
   	CertificadoEmisorDaoImpl impl = new CertificadoEmisorDaoImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public CertificadoPersonaService certificadoPersonaDao() {
   	logger.debug("certificadoPersonaDao");
   	CertificadoPersonaDaoImpl impl = new CertificadoPersonaDaoImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public FolioRangeService foliosCfdiDao() {
   	logger.debug("foliosCfdiDao");
   	FolioRangeDao impl = new FolioRangeDao();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public PersonaService personaDao() {
   	logger.debug("personaDao");
   	PersonaServiceImpl impl = new PersonaServiceImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public EmpleadoNominaApi empleadoNominaDao() {
   	logger.debug("empleadoNominaDao");
   	EmpleadoNominaServiceImpl reporte = new EmpleadoNominaServiceImpl();
   	reporte.setDataSource(gDataCxt.dataSource());
   	return reporte;
   }

   @Bean
   @Lazy
   public VacacionesService vacacionesDao() {
   	logger.debug("vacacionesDao");
   	VacacionesServiceImpl impl = new VacacionesServiceImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public VacationPremiumService primaVacacionalDao() {
   	logger.debug("primaVacacionalDao");
   	VacationPremiumManager impl = new VacationPremiumManager();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }
      
   @Bean
   @Lazy
   public ImpuestoDao impuestoDao() {
   	logger.debug("impuestoDao");
   	TaxServiceImpl impl = new TaxServiceImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   /**
    * The position of a method in this class has no effect on when its lazy bean is created; only
    * the order of first requests does. These beans can therefore be reordered or regrouped freely,
    * since none of them refers to another.
    */
   @Bean
   @Lazy
   public RentalPropertyService inmuebleDao() {
   	logger.debug("inmuebleDao");
   	RentalPropertyDao impl = new RentalPropertyDao();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public DonatariaRepository donatariaDao() {
   	logger.debug("donatariaDao");
   	DonatariaQuerier impl = new DonatariaQuerier();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public IeduDao ieduDao() {
   	logger.debug("ieduDao");
   	IeduDaoImpl impl = new IeduDaoImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public RvoeDao rvoeDao() {
   	logger.debug("rvoeDao");
   	RvoeQuerier impl = new RvoeQuerier();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public TransporteService transporteDao() {
      logger.debug("transporteDao");
      TransporteServiceImpl impl = new TransporteServiceImpl();
      impl.setDataSource(gDataCxt.dataSource());
      return impl;
   }

   @Bean
   @Lazy
   public ConceptoNominaDao conceptoNominaDao() {
   	logger.debug("conceptoDao");
   	ConceptoNominaServiceImpl impl = new ConceptoNominaServiceImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public PeriodoNominaDao periodoNominaDao() {
   	logger.debug("periodoNominaDao");
   	PeriodoNominaDaoImpl impl = new PeriodoNominaDaoImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public PayrollIncidenceService incidenciaNominaDao() {
   	// A bean created lazily is still a full singleton. Once this method has run,
   	// incidenciaNominaDao stays in the container until the context closes, even if the consumer
   	// that first requested it goes away.
   	logger.debug("incidenciaNominaDao");
   	PayrollIncidenceServiceImpl impl = new PayrollIncidenceServiceImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public FixedIncidenceManager incidenciaFijaNominaDao() {
   	logger.debug("incidenciaFijaNominaDao");
   	FixedIncidenceManagerImpl impl = new FixedIncidenceManagerImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }
   
   @Bean
   @Lazy
   public AttendanceRollService rolAsistenciaDao() {
   	logger.debug("rolAsistenciaDao");
   	AttendanceRollServiceImpl impl = new AttendanceRollServiceImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public AttendanceService asistenciaDao() {
   	logger.debug("asistenciaDao");
   	AttendanceDao impl = new AttendanceDao();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }
   
   @Bean
   @Lazy
   public OvertimeService tiempoExtraDao() {
   	logger.debug("tiempoExtraDao");
   	TiempoExtraServiceImpl impl = new TiempoExtraServiceImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public SubcontractingPayrollService subcontratacionNominaDao() {
   	logger.debug("subcontratacionNominaDao");
   	SubcontratacionNominaDao impl = new SubcontratacionNominaDao();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }
   
   @Bean
   @Lazy
   public PayrollRecordSink calculoNominaDao() {
   	logger.debug("calculoNominaDao");
   	NominaCalculoService impl = new NominaCalculoService();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public FiniquitoApi calculoFiniquitoDao() {
   	logger.debug("calculoFiniquitoDao");
   	FiniquitoService impl = new FiniquitoService();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public PayrollCalculation calculoAguinaldoDao() {
   	logger.debug("calculoAguinaldoDao");
   	PayrollCalculator impl = new PayrollCalculator();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public PtuApi calculoPtuDao() {
   	logger.debug("calculoPtuDao");
   	PtuIdentificacionService impl = new PtuIdentificacionService();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public PayrollReportService reporteNominaDao() {
   	logger.debug("reporteNominaDao");
   	PayrollReportGenerator impl = new PayrollReportGenerator();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }
   
   @Bean
   @Lazy
   public AnnualPayrollCalcService calculoAnualNominaDao() {
   	logger.debug("calculoAnualNominaDao");
   	CalculoAnualNominaServiceImpl impl = new CalculoAnualNominaServiceImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public CotizacionManager cotizacionDao() {
   	logger.debug("cotizacionDao");
   	CotizacionServiceImpl impl = new CotizacionServiceImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   /**
    * To substitute a different implementation, change only the constructor call and keep the
    * declared CfdiStamping return type. Consumers that inject by this interface or by the name
    * ingresoDao then pick up the new object unchanged.
    */
   @Bean
   @Lazy
   public CfdiStamping ingresoDao() {
   	logger.debug("ingresoDao");
   	IngresoService impl = new IngresoService();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }
   
   @Bean
   @Lazy
   public CartaPorteService cartaPorteDao() {
   	logger.debug("cartaPorteDao");
   	CartaPorteServiceImpl impl = new CartaPorteServiceImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }
   
   @Bean
   @Lazy
   public AlumnoDao alumnoDao() {
   	logger.debug("alumnoDao");
   	AlumnoDaoImpl impl = new AlumnoDaoImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public PayrollService nominaDao() {
   	logger.debug("nominaDao");
   	PayrollServiceImpl impl = new PayrollServiceImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public EgresoDao egresoDao() {
   	logger.debug("egresoDao");
   	EgresoDaoImpl impl = new EgresoDaoImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public CuentaBancariaDao cuentaBancariaDao() {
   	logger.debug("cuentaBancariaDao");
   	CuentaBancariaDaoImpl impl = new CuentaBancariaDaoImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public PagoIngresoService pagoIngresoDao() {
   	logger.debug("pagoIngresoDao");
   	PagoIngresoServiceImpl impl = new PagoIngresoServiceImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public PagoEgresoRepository pagoEgresoDao() {
   	logger.debug("pagoEgresoDao");
   	PagoEgresoQuerier impl = new PagoEgresoQuerier();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   /**
    * No two methods in this class declare the same return type, so plain by-type injection finds
    * one candidate per interface among them. Adding a second method that returns
    * AccountsReceivableService would make that injection ambiguous unless one bean were marked
    * primary or the injection point were qualified by name.
    */
   @Bean
   @Lazy
   public AccountsReceivableService cuentaPorCobrarDao() {
   	logger.debug("cuentaPorCobrarDao");
   	ReceivableAccountService impl = new ReceivableAccountService();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public AccountsReceivableCollectionService cobroRealizadoDao() {
   	logger.debug("cobroRealizadoDao");
   	CobroRealizadoService impl = new CobroRealizadoService();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public AccountsPayableService cuentaPorPagarDao() {
   	logger.debug("cuentaPorPagarDao");
   	CuentaPorPagarServiceImpl impl = new CuentaPorPagarServiceImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public AccountsPayablePaymentService pagoRealizadoDao() {
   	logger.debug("pagoRealizadoDao");
   	PagoRealizadoServiceImpl impl = new PagoRealizadoServiceImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   /**
    * Spring matches consumers only against the declared AgingReportService, so moving or renaming
    * the FinanceReportService class affects only this method and its import.
    */
   @Bean
   @Lazy
   public AgingReportService bancosReportesDao() {
   	logger.debug("bancosReportesDao");
   	FinanceReportService impl = new FinanceReportService();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }
   
   @Bean
   @Lazy
   public FetcherDao fetcherDao() {
   	logger.debug("fetcherDao");
   	FetcherDaoImpl impl = new FetcherDaoImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }
      
   /**
    * Each method constructs its own object, so no two beans here share an instance. State held by
    * this RetencionPagoEmitidoRepository is separate from that of the RetencionPagoRecibidoQuerier
    * bean below.
    */
   @Bean
   @Lazy
   public RetencionPagoEmitidoService retencionPagoEmitidoDao() {
   	logger.debug("retencionPagoEmitidoDao");
   	RetencionPagoEmitidoRepository impl = new RetencionPagoEmitidoRepository();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public RetencionPagoRecibidoDao retencionPagoRecibidoDao() {
   	logger.debug("retencionPagoRecibidoDao");
   	RetencionPagoRecibidoQuerier impl = new RetencionPagoRecibidoQuerier();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   /**
    * Through by-type injection, consumers see only ReporteDao's methods. Any members that
    * CfdiXmlBuilder defines beyond that interface are reachable only by casting the injected
    * object.
    */
   @Bean
   @Lazy
   public ReporteDao reporteDao() {
   	logger.debug("reporteDao");
   	CfdiXmlBuilder impl = new CfdiXmlBuilder();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }
   
   @Bean
   @Lazy
   public CuentaContableDao cuentaContableDao() {
   	logger.debug("cuentaContableDao");
   	CuentaContableServiceImpl impl = new CuentaContableServiceImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public FixedAssetService activoFijoDao() {
   	logger.debug("activoFijoDao");
   	FixedAssetServiceImpl impl = new FixedAssetServiceImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public JournalEntryService polizaDao() {
   	logger.debug("polizaDao");
   	PolizaDaoImpl impl = new PolizaDaoImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public EjercicioService statusEjercicioDao() {
   	logger.debug("statusEjercicioDao");
   	EjercicioServiceImpl impl = new EjercicioServiceImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }
   
   @Bean
   @Lazy
   public ReporteContabilidadDao reporteContabilidadDao() {
   	logger.debug("reporteContabilidadDao");
   	ReporteContabilidadDaoImpl impl = new ReporteContabilidadDaoImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public ContabilidadElectronicaDao contabilidadElectronicaDao() {
   	logger.debug("contabilidadElectronicaDao");
   	ContabilidadElectronicaService impl = new ContabilidadElectronicaService();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public ConsultasContabilidadDao consultasContabilidadDao() {
   	logger.debug("consultasContabilidadDao");
   	ConsultasContabilidadDaoImpl impl = new ConsultasContabilidadDaoImpl();
   	impl.setDataSource(gDataCxt.dataSource());
   	return impl;
   }

   @Bean
   @Lazy
   public TaxCalculationService calculoImpuestosDao() {
      logger.debug("calculoImpuestosDao");
      CalculoImpuestosServiceImpl impl = new CalculoImpuestosServiceImpl();
      impl.setDataSource(gDataCxt.dataSource());
      return impl;
   }

   @Bean
   @Lazy
   public TaxReportService reporteImpuestosDao() {
      logger.debug("reporteImpuestosDao");
      ReporteImpuestosDaoImpl impl = new ReporteImpuestosDaoImpl();
      impl.setDataSource(gDataCxt.dataSource());
      return impl;
   }
}

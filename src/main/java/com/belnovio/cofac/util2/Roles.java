/*
 * Holds the authority strings the application checks against Spring Security grants, grouped by
 * module, plus three static helpers that inspect the Authentication in SecurityContextHolder.
 * getCurrentUserName and isCurrentUserAdmin single out anonymous tokens and principals of type
 * RemotoUserDetails, while hasRole scans the granted authorities for an exact match or for
 * ROLE_ALL. The helpers keep no state of their own; each reads the security context afresh, so
 * results follow whatever authentication is bound when they are called. When no authentication is
 * bound at all, every helper takes the permissive path: the name is Administrador, the user counts
 * as admin, and every role is granted.
 */
package com.belnovio.cofac.util2;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

import com.belnovio.cofac.spring.security.RemotoUserDetails;

/**
 * Tipos de roles.
 */
public class Roles {
    //SYSTEM
    /**
     * Permiso para todo en el sistema, ignora todos los permisos.
     */
    public final static String ROLE_ALL = "ROL_TODO";
    //GENERAL MODULE
    /**
     * Indica permisos para acceso remoto.
     */
    public final static String ROLE_REMOTE = "ROL_REMOTO";
    /**
     * Indica permisos para crear, editar y eliminar empresas.
     */
    public final static String ROLE_CREATE_EDIT_DELETE_COMPANY = "ROL_CREAR_EDITAR_ELIMINAR_EMPRESA";
    /**
     * Indica permisos para ver el menu empresa.
     */
    public final static String ROLE_SHOW_COMPANY_MENU = "ROL_MOSTRAR_MENU_EMPRESA";

    //COMPANY MODULE
    /**
     * Indica permisos para ver Personas.
     */
    public final static String ROLE_SHOW_COMPANY_PERSON = "ROL_MOSTRAR_EMPRESA_PERSONA";
    /**
     * Indica permisos para ver Agentes de Ventas.
     */
    public final static String ROLE_SHOW_COMPANY_SALES_AGENT = "ROL_MOSTRAR_EMPRESA_AGENTEVENTAS";
    /**
     * Indica permisos para ver Cuentas bancarias.
     */
    public final static String ROLE_SHOW_COMPANY_BANK_ACCOUNT = "ROL_MOSTRAR_EMPRESA_CUENTABANCARIA";
    /**
     * Indica permisos para ver Cuentas contables.
     */
    public final static String ROLE_SHOW_COMPANY_ACCOUNTING_ACCOUNT = "ROL_MOSTRAR_EMPRESA_CUENTACONTABLE";
    /**
     * Indica permisos para ver Categorias.
     */
    public final static String ROLE_SHOW_COMPANY_CATEGORY = "ROL_MOSTRAR_EMPRESA_CATEGORIA";
    /**
     * Indica permisos para ver Atributos.
     */
    public final static String ROLE_SHOW_COMPANY_ATTRIBUTE = "ROL_MOSTRAR_EMPRESA_ATRIBUTO";
    /**
     * Indica permisos para ver Grupos de Atributos.
     */
    public final static String ROLE_SHOW_COMPANY_ATTRIBUTE_GROUP = "ROL_MOSTRAR_EMPRESA_GRUPOATRIBUTO";
    /**
     * Indica permisos para ver Productos / Servicios.
     */
    public final static String ROLE_SHOW_COMPANY_PRODUCT = "ROL_MOSTRAR_EMPRESA_PRODUCTO";
    /**
     * Indica permisos para ver Cotizador de Productos / Servicios.
     */
    public final static String ROLE_SHOW_COMPANY_QUOTER = "ROL_MOSTRAR_EMPRESA_COTIZADOR";
    /**
     * Indica permisos para ver Inmuebles.
     */
    public final static String ROLE_SHOW_COMPANY_PROPERTY = "ROL_MOSTRAR_EMPRESA_INMUEBLE";
    /**
     * Indica permisos para ver Donatarias.
     */
    public final static String ROLE_SHOW_COMPANY_DONEE = "ROL_MOSTRAR_EMPRESA_DONATARIA";
    /**
     * Indica permisos para ver Objeto Social de Donatarias.
     */
    public final static String ROLE_SHOW_COMPANY_DONEE_SOCIAL_PURPOSE = "ROL_MOSTRAR_EMPRESA_DONATARIAOBJETOSOCIAL";
    /**
     * Indica permisos para ver RVOE.
     */
    public final static String ROLE_SHOW_COMPANY_RVOE = "ROL_MOSTRAR_EMPRESA_RVOE";
    /**
     * Indica permisos para ver Empleados.
     */
    public final static String ROLE_SHOW_COMPANY_EMPLOYEE = "ROL_MOSTRAR_EMPRESA_EMPLEADO";
    /**
     * Indica permisos para ver Asimilados.
     */
    public final static String ROLE_SHOW_COMPANY_ASSIMILATED = "ROL_MOSTRAR_EMPRESA_ASIMILADOS";
    /**
     * Indica permisos para ver Conceptos.
     */
    public final static String ROLE_SHOW_COMPANY_CONCEPT = "ROL_MOSTRAR_EMPRESA_CONCEPTO";
    /**
     * Indica permisos para ver Días Festivos.
     */
    public final static String ROLE_SHOW_COMPANY_HOLIDAY = "ROL_MOSTRAR_EMPRESA_DIAFESTIVO";
    /**
     * Indica permisos para ver Configuraciones.
     */
    public final static String ROLE_SHOW_COMPANY_SETTINGS = "ROL_MOSTRAR_EMPRESA_CONFIGURACIONES";


    //POS MODULE
    /**
     * Indica permisos para ver en el menu PDV.
     */
    public final static String ROLE_SHOW_POS_MENU = "ROL_MOSTRAR_MENU_PDV";
    /**
     * Indica permisos para ver Almacén.
     */
    public final static String ROLE_SHOW_POS_WAREHOUSE = "ROL_MOSTRAR_PDV_ALMACEN";
    /**
     * Indica permisos para ver Pisos - Mesas.
     */
    public final static String ROLE_SHOW_POS_FLOORS_TABLES = "ROL_MOSTRAR_PDV_PISOS_MESAS";
    /**
     * Indica permisos para ver Tipo de Ordenes.
     */
    public final static String ROLE_SHOW_POS_ORDER_TYPES = "ROL_MOSTRAR_PDV_TIPO_ORDENES";
    /**
     * Indica permisos para ver Lista de Precios.
     */
    public final static String ROLE_SHOW_POS_PRICE_LIST = "ROL_MOSTRAR_PDV_LISTA_PRECIO";
    /**
     * Indica permisos para ver Movimientos.
     */
    public final static String ROLE_SHOW_POS_MOVEMENTS = "ROL_MOSTRAR_PDV_MOVIMIENTOS";
    /**
     * Indica permisos para ver Movimientos Virtuales.
     */
    public final static String ROLE_SHOW_POS_VIRTUAL_MOVEMENTS = "ROL_MOSTRAR_PDV_MOVIMIENTOS_VIRTUALES";
    /**
     * Indica permisos para ver Existencias.
     */
    public final static String ROLE_SHOW_POS_STOCK = "ROL_MOSTRAR_PDV_EXISTENCIAS";
    /**
     * Indica permisos para ver por Caducar.
     */
    public final static String ROLE_SHOW_POS_EXPIRING = "ROL_MOSTRAR_PDV_POR_CADUCAR";
    /**
     * Indica permisos para ver Listado de Cortes.
     */
    public final static String ROLE_SHOW_POS_CASH_CUT_LIST = "ROL_MOSTRAR_PDV_LISTADO_CORTES";
    /**
     * Indica permisos para ver Listado de Ordenes.
     */
    public final static String ROLE_SHOW_POS_ORDER_LIST = "ROL_MOSTRAR_PDV_LISTADO_ORDENES";
    /**
     * Indica permisos para ver Listado de Ventas.
     */
    public final static String ROLE_SHOW_POS_SALES_LIST = "ROL_MOSTRAR_PDV_LISTADO_VENTAS";
    /**
     * Indica permisos para ver Listado de Remisiones.
     */
    public final static String ROLE_SHOW_POS_DISPATCH_LIST = "ROL_MOSTRAR_PDV_LISTADO_REMISIONES";
    /**
     * Indica permisos para ver Consulta de Productos Vendidos.
     */
    public final static String ROLE_SHOW_POS_SOLD_PRODUCTS_QUERY = "ROL_MOSTRAR_PDV_PRODUCTOS_VENDIDOS_CONSULTA";
    /**
     * Indica permisos para ver Ventas en Mostrador.
     */
    public final static String ROLE_SHOW_POS_COUNTER_SALES = "ROL_MOSTRAR_PDV_VENTAS_MOSTRADOR";
    /**
     * Indica permisos para ver Punto de Venta Restaurante.
     */
    public final static String ROLE_SHOW_POS_RESTAURANT_SALES = "ROL_MOSTRAR_PDV_VENTAS_RESTAURANTE";

    /**
     * Authority string with the PDV_PERMISO_ prefix instead of ROL_. hasRole compares text only,
     * so the prefix has no effect on the check, and a user holding ROLE_ALL passes for this value
     * too. The grant must match this string exactly, including case.
     */
    public final static String PDV_PERMISSION_INVENTORY_ENTRY = "PDV_PERMISO_REALIZAR_INGRESO_INVENTARIO";

    /**
     * Indica permiso para realizar precortes.
     */
    public static final String ROLE_POS_SPECIAL_PRE_CUTS = "ROL_PDV_ESPECIAL_REALIZAR_PRECORTES";
    /**
     * Named for opening the cash drawer and carries the ROL_PDV_ESPECIAL_ prefix, like the pre-cut
     * constant above it. As with every constant here, hasRole grants it either by an exact,
     * case-sensitive match or by ROLE_ALL.
     */
    public static final String ROLE_POS_SPECIAL_OPEN_CASH_DRAWER = "ROL_PDV_ESPECIAL_ABRIR_CAJON_DINERO";
    /**
     * Named for modifying products at the point of sale. It is one of the PDV_PERMISO_ strings
     * mixed into the ROL_PDV_ESPECIAL_ run, and it is declared static final while earlier groups
     * use final static, which Java treats identically.
     */
    public static final String PDV_PERMISSION_MODIFY_PRODUCTS = "PDV_PERMISO_MODIFICAR_PRODUCTOS";
    /**
     * Named for applying discounts. Changing its text changes what hasRole will accept, because
     * the check compares strings only.
     */
    public static final String PDV_PERMISSION_DISCOUNTS = "PDV_PERMISO_REALIZAR_DESCUENTOS";
    /**
     * Named for returning sales. hasRole checks it like any other constant, with no hierarchy
     * between it and the cancellation role that follows.
     */
    public static final String ROLE_POS_SPECIAL_RETURN_SALES = "ROL_PDV_ESPECIAL_DEVOLVER_VENTAS";
    /**
     * Named for cancelling sales. Holding ROLE_POS_SPECIAL_RETURN_SALES does not imply this one,
     * because hasRole looks for each string on its own.
     */
    public static final String ROLE_POS_SPECIAL_CANCEL_SALES = "ROL_PDV_ESPECIAL_CANCELAR_VENTAS";
    /**
     * Named for reopening a cash cut. It is granted only by this exact string or by ROLE_ALL,
     * never by the menu or list constants of the POS group.
     */
    public static final String ROLE_POS_SPECIAL_REOPEN_CASH_CUT = "ROL_PDV_ESPECIAL_REABRIR_CORTE_CAJA";
    /**
     * Named for putting sales on hold. It follows the same exact-match rule as the rest of the
     * ROL_PDV_ESPECIAL_ values.
     */
    public static final String ROLE_POS_SPECIAL_HOLD_SALES = "ROL_PDV_ESPECIAL_PONER_VENTAS_EN_ESPERA";
    /**
     * Named for cancelling service orders that are already finished. Its text is distinct from
     * ROLE_POS_SPECIAL_CANCEL_SALES, so neither grant covers the other in hasRole.
     */
    public static final String ROLE_POS_SPECIAL_CANCEL_FINISHED_SERVICE_ORDERS = "ROL_PDV_ESPECIAL_CANCELAR_ORDENES_DE_SERVICIO_TERMINADAS";
    /**
     * Named for printing tickets. The constant name says PENDING while the string says EN_PROCESO,
     * and hasRole compares only the string.
     */
    public static final String ROLE_POS_SPECIAL_PRINT_PENDING_TICKETS = "ROL_PDV_ESPECIAL_IMPRIMIR_TICKETS_EN_PROCESO";
    /**
     * Named for viewing the internal code. It is one of three PDV_PERMISO_VER_ strings that close
     * the POS group, and each is matched separately.
     */
    public static final String PDV_PERMISSION_VIEW_INTERNAL_CODE = "PDV_PERMISO_VER_CODIGO_INTERNO";
    /**
     * Named for viewing product stock. Its text differs from ROLE_SHOW_POS_STOCK, so holding one
     * does not satisfy a hasRole check for the other.
     */
    public static final String PDV_PERMISSION_VIEW_PRODUCT_STOCK = "PDV_PERMISO_VER_EXISTENCIA_PRODUCTOS";
    /**
     * Named for viewing completed sales. It is kept apart from ROLE_SHOW_POS_SALES_LIST in hasRole
     * because the two strings differ.
     */
    public static final String PDV_PERMISSION_VIEW_SALES = "PDV_PERMISO_VER_VENTAS_REALIZADAS";


    //VOUCHERS MODULE
    /**
     * Indica permisos para ver Menu Comprobantes.
     */
    public final static String ROLE_SHOW_VOUCHERS_MENU = "ROL_MOSTRAR_MENU_COMPROBANTES";
    /**
     * Indica permisos para ver Importación de CFDI de Nómina.
     */
    public final static String ROLE_SHOW_VOUCHERS_CFDI_PAYROLL_IMPORT = "ROL_MOSTRAR_COMPROBANTES_IMPORTACIONCFDINOMINAS";
    /**
     * Indica permisos para ver Cotización.
     */
    public final static String ROLE_SHOW_VOUCHERS_QUOTE = "ROL_MOSTRAR_COMPROBANTES_COTIZACION";
    /**
     * Indica permisos para ver Emisión.
     */
    public final static String ROLE_SHOW_VOUCHERS_ISSUANCE = "ROL_MOSTRAR_COMPROBANTES_EMISION";
    /**
     * Indica permisos para ver Recepción.
     */
    public final static String ROLE_SHOW_VOUCHERS_RECEPTION = "ROL_MOSTRAR_COMPROBANTES_RECEPCION";
    /**
     * Indica permisos para cancelar todos los cfdis emitidos.
     */
    public final static String ROLE_VOUCHERS_SPECIAL_CANCEL_ISSUED_CFDI = "ROL_COMPROBANTES_ESPECIAL_CANCELAR_CFDIS_EMITIDOS";

    //BANKS MODULE
    /**
     * Indica permisos para ver Menu Bancos.
     */
    public final static String ROLE_SHOW_BANKS_MENU = "ROL_MOSTRAR_MENU_BANCOS";
    /**
     * Indica permisos para ver Cuentas por Cobrar.
     */
    public final static String ROLE_SHOW_BANKS_RECEIVABLE = "ROL_MOSTRAR_BANCOS_CUENTAPORCOBRAR";
    /**
     * Indica permisos para ver Cobros Realizados.
     */
    public final static String ROLE_SHOW_BANKS_COLLECTION_DONE = "ROL_MOSTRAR_BANCOS_COBROREALIZADO";
    /**
     * Indica permisos para ver Conciliación de CFDI de Pagos Emitidos.
     */
    public final static String ROLE_SHOW_BANKS_RECONCILE_ISSUED_PAYMENT_CFDI = "ROL_MOSTRAR_BANCOS_CONCILIARCFDISPAGOEMITIDOS";
    /**
     * Indica permisos para ver Cuentas por Pagar.
     */
    public final static String ROLE_SHOW_BANKS_PAYABLE = "ROL_MOSTRAR_BANCOS_CUENTAPORPAGAR";
    /**
     * Indica permisos para ver Pagos Realizados.
     */
    public final static String ROLE_SHOW_BANKS_PAYMENT_DONE = "ROL_MOSTRAR_BANCOS_PAGOREALIZADO";
    /**
     * Indica permisos para ver Conciliación de CFDI de Pagos Recibidos.
     */
    public final static String ROLE_SHOW_BANKS_RECONCILE_RECEIVED_PAYMENT_CFDI = "ROL_MOSTRAR_BANCOS_CONCILIARCFDISPAGORECIBIDOS";
    /**
     * Indica permisos para ver Movimientos Bancarios.
     */
    public final static String ROLE_SHOW_BANKS_BANK_MOVEMENTS = "ROL_MOSTRAR_BANCOS_MOVIMIENTOSBANCARIOS";
    /**
     * Indica permisos para ver Status del Ejercicio.
     */
    public final static String ROLE_SHOW_BANKS_FISCAL_YEAR_STATUS = "ROL_MOSTRAR_BANCOS_STATUSEJERCICIO";
    /**
     * Named for the customer balance aging view of the banks module. It follows the
     * ROL_MOSTRAR_BANCOS_ pattern of its group, and hasRole checks it like the documented
     * constants above it.
     */
    public final static String ROLE_SHOW_BANKS_CUSTOMER_BALANCE_AGING = "ROL_MOSTRAR_BANCOS_ANTIGUEDAD_SALDOS_CLIENTES";

    //PAYROLL MODULE
    /**
     * Indica permisos para ver Menu Nómina.
     */
    public final static String ROLE_SHOW_PAYROLL_MENU = "ROL_MOSTRAR_MENU_NOMINA";
    /**
     * Indica permisos para ver Incidencia.
     */
    public final static String ROLE_SHOW_PAYROLL_INCIDENT = "ROL_MOSTRAR_NOMINA_INCIDENCIA";
    /**
     * Indica permisos para ver Incidencia Fija.
     */
    public final static String ROLE_SHOW_PAYROLL_FIXED_INCIDENT = "ROL_MOSTRAR_NOMINA_INCIDENCIAFIJA";
    /**
     * Indica permisos para ver Rol de Asistencia.
     */
    public final static String ROLE_SHOW_PAYROLL_ROLE_ATTENDANCE = "ROL_MOSTRAR_NOMINA_ROL_ASISTENCIA";
    /**
     * Indica permisos para ver Asistencia.
     */
    public final static String ROLE_SHOW_PAYROLL_ATTENDANCE = "ROL_MOSTRAR_NOMINA_ASISTENCIA";
    /**
     * Indica permisos para ver Tiempo Extra.
     */
    public final static String ROLE_SHOW_PAYROLL_OVERTIME = "ROL_MOSTRAR_NOMINA_TIEMPOEXTRA";
    /**
     * Indica permisos para ver Subcontratación.
     */
    public final static String ROLE_SHOW_PAYROLL_SUBCONTRACTING = "ROL_MOSTRAR_NOMINA_SUBCONTRATACION";
    /**
     * Indica permisos para ver Eventos de Salario.
     */
    public final static String ROLE_SHOW_PAYROLL_SALARY_EVENTS = "ROL_MOSTRAR_NOMINA_EVENTOSALARIO";
    /**
     * Indica permisos para ver Vacaciones.
     */
    public final static String ROLE_SHOW_PAYROLL_VACATION = "ROL_MOSTRAR_NOMINA_VACACIONES";
    /**
     * Indica permisos para ver Préstamos.
     */
    public final static String ROLE_SHOW_PAYROLL_LOANS = "ROL_MOSTRAR_NOMINA_PRESTAMOS";
    /**
     * Indica permisos para ver Fondo de Ahorro.
     */
    public final static String ROLE_SHOW_PAYROLL_SAVINGS_FUND = "ROL_MOSTRAR_NOMINA_FONDO_AHORRO";
    /**
     * Indica permisos para ver Caja de Ahorro.
     */
    public final static String ROLE_SHOW_PAYROLL_SAVINGS_BOX = "ROL_MOSTRAR_NOMINA_CAJA_AHORRO";
    /**
     * Indica permisos para ver Calculo de Nómina.
     */
    public final static String ROLE_SHOW_PAYROLL_CALCULATE_PAYROLL = "ROL_MOSTRAR_NOMINA_CALCULONOMINA";
    /**
     * Indica permisos para ver Calculo de Finiquito.
     */
    public final static String ROLE_SHOW_PAYROLL_CALCULATE_SEVERANCE = "ROL_MOSTRAR_NOMINA_CALCULOFINIQUITO";
    /**
     * Indica permisos para ver Calculo de Indemnización.
     */
    public final static String ROLE_SHOW_PAYROLL_CALCULATE_COMPENSATION = "ROL_MOSTRAR_NOMINA_CALCULOINDEMNIZACION";
    /**
     * Indica permisos para ver Calculo Anual.
     */
    public final static String ROLE_SHOW_PAYROLL_CALCULATE_ANNUAL = "ROL_MOSTRAR_NOMINA_CALCULOANUAL";
    /**
     * Indica permisos para ver Carga Batch de disp mag.
     */
    public final static String ROLE_SHOW_PAYROLL_LOAD_DISPERSION_BATCH = "ROL_MOSTRAR_NOMINA_CARGABATCHDISPMAG";
    /**
     * Indica permisos para ver Importación SUA.
     */
    public final static String ROLE_SHOW_PAYROLL_SUA_IMPORT = "ROL_MOSTRAR_NOMINA_IMPORTACIONESSUA";
    /**
     * Indica permisos para ver Consulta de Percepciones.
     */
    public final static String ROLE_SHOW_PAYROLL_PERCEPTIONS_QUERY = "ROL_MOSTRAR_NOMINA_CONSULTAPERCEPCIONES";
    /**
     * Indica permisos para ver Consulta de Deducciones.
     */
    public final static String ROLE_SHOW_PAYROLL_DEDUCTIONS_QUERY = "ROL_MOSTRAR_NOMINA_CONSULTADEDUCCIONES";
    /**
     * Indica permisos para ver Duplicidad de CFDIs.
     */
    public final static String ROLE_SHOW_PAYROLL_DUPLICATE_CFDI = "ROL_MOSTRAR_NOMINA_DUPLICIDAD_CFDIS";

    //ACCOUNTING MODULE
    /**
     * Indica permisos para ver Menu Contabilidad.
     */
    public final static String ROLE_SHOW_ACCOUNTING_MENU = "ROL_MOSTRAR_MENU_CONTABILIDAD";
    /**
     * Indica permisos para ver Póliza.
     */
    public final static String ROLE_SHOW_ACCOUNTING_ENTRY = "ROL_MOSTRAR_CONTABILIDAD_POLIZA";
    /**
     * Indica permisos para ver Movimiento de Póliza.
     */
    public final static String ROLE_SHOW_ACCOUNTING_ENTRY_MOVEMENT = "ROL_MOSTRAR_CONTABILIDAD_POLIZAMOVIMIENTO";
    /**
     * Indica permisos para ver Activo Fijo.
     */
    public final static String ROLE_SHOW_ACCOUNTING_FIXED_ASSET = "ROL_MOSTRAR_CONTABILIDAD_ACTIVOFIJO";
    /**
     * Indica permisos para ver Status del Ejercicio.
     */
    public final static String ROLE_SHOW_ACCOUNTING_FISCAL_YEAR_STATUS = "ROL_MOSTRAR_CONTABILIDAD_STATUSEJERCICIO";
    /**
     * Indica permisos para ver Contabilidad Electrónica.
     */
    public final static String ROLE_SHOW_ACCOUNTING_ELECTRONIC = "ROL_MOSTRAR_CONTABILIDAD_CONTABILIDADELECTRONICA";
    /**
     * Indica permisos para ver Constancia de Situación Fiscal.
     */
    public final static String ROLE_SHOW_ACCOUNTING_TAX_SITUATION_CERTIFICATE = "ROL_MOSTRAR_CONTABILIDAD_CONSTANCIA_SITUACION_FISCAL";
    /**
     * Indica permisos para ver Opinión de Cumplimiento.
     */
    public final static String ROLE_SHOW_ACCOUNTING_COMPLIANCE_OPINION = "ROL_MOSTRAR_CONTABILIDAD_OPINION_CUMPLIMIENTO";

    //TAXES MODULE
    /**
     * Indica permisos para ver Menu Impuestos.
     */
    public final static String ROLE_SHOW_TAXES_MENU = "ROL_MOSTRAR_MENU_IMPUESTOS";
    /**
     * Indica permisos para ver Impuesto Sobre Nómina.
     */
    public final static String ROLE_SHOW_TAXES_PAYROLL_TAX = "ROL_MOSTRAR_IMPUESTOS_IMPUESTOSOBRENOMINA";
    /**
     * Indica permisos para ver cálculo directo de actividad empresarial.
     */
    public final static String ROLE_SHOW_TAXES_DIRECT_BUSINESS_CALC = "ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOACTIVIDADEMPRESARIAL";
    /**
     * Indica permisos para ver cálculo directo de servicios profesionales.
     */
    public final static String ROLE_SHOW_TAXES_DIRECT_PROFESSIONAL_CALC = "ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOSERVICIOSPROFESIONALES";
    /**
     * Indica permisos para ver cálculo directo de arrendamiento.
     */
    public final static String ROLE_SHOW_TAXES_DIRECT_LEASE_CALC = "ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOARRENDAMIENTO";
    /**
     * Indica permisos para ver cálculo directo de incorporación fiscal.
     */
    public final static String ROLE_SHOW_TAXES_DIRECT_INCORPORATION_CALC = "ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOINCORPORACIONFISCAL";
    /**
     * Indica permisos para ver cálculo directo simplificado de confianza.
     */
    public final static String ROLE_SHOW_TAXES_DIRECT_SIMPLIFIED_TRUST_CALC = "ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOSIMPLIFICADODECONFIANZA";
    /**
     * Indica permisos para ver cálculo directo de persona moral coeficiente.
     */
    public final static String ROLE_SHOW_TAXES_DIRECT_LEGAL_PERSON_COEFFICIENT_CALC = "ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOPERSONAMORALCOEFICIENTE";
    /**
     * Indica permisos para ver cálculo directo de persona moral flujo de efectivo.
     */
    public final static String ROLE_SHOW_TAXES_DIRECT_LEGAL_PERSON_CASHFLOW_CALC = "ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOPERSONAMORALFLUJOEFECTIVO";
    /**
     * Indica permisos para ver cálculo directo de iva.
     */
    public final static String ROLE_SHOW_TAXES_DIRECT_VAT_CALC = "ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOIVA";
    /**
     * Indica permisos para ver cálculo simplificado de ieps.
     */
    public final static String ROLE_SHOW_TAXES_SIMPLIFIED_IEPS_CALC = "ROL_MOSTRAR_IMPUESTOS_CALCULOSIMPLIFICADOIEPS";
    /**
     * Indica permisos para ver cálculo directo de ish.
     */
    public final static String ROLE_SHOW_TAXES_DIRECT_ISH_CALC = "ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTOISH";
    /**
     * Indica permisos para ver cálculo directo de DIOT.
     */
    public final static String ROLE_SHOW_TAXES_DIRECT_DIOT_CALC = "ROL_MOSTRAR_IMPUESTOS_CALCULODIRECTODIOT";
    /**
     * Indica permisos para ver determinación directo anual.
     */
    public final static String ROLE_SHOW_TAXES_DIRECT_ANNUAL_DETERMINATION = "ROL_MOSTRAR_IMPUESTOS_DETERMINACIONDIRECTOANUAL";
    /**
     * Indica permisos para ver declaración anual sueldos salarios.
     */
    public final static String ROLE_SHOW_TAXES_ANNUAL_SALARY_DECLARATION = "ROL_MOSTRAR_IMPUESTOS_DECLARACIONANUALSUELDOSSALARIOS";

    //REPORTS MODULE
    /**
     * Indica permisos para ver Menu Reportes.
     */
    public final static String ROLE_SHOW_REPORTS_MENU = "ROL_MOSTRAR_MENU_REPORTES";
    /**
     * Indica permisos para ver Vaciado Emitidos / Recibidos.
     */
    public final static String ROLE_SHOW_REPORTS_SENT_RECEIVED_DUMP = "ROL_MOSTRAR_REPORTES_VACIADOEMITIDOSRECIBIDOS";
    /**
     * Indica permisos para ver Resumen Ventas.
     */
    public final static String ROLE_SHOW_REPORTS_SALES_SUMMARY = "ROL_MOSTRAR_REPORTES_RESUMENVENTAS";
    /**
     * Indica permisos para ver Gráfica Emitidos.
     */
    public final static String ROLE_SHOW_REPORTS_ISSUED_CHART = "ROL_MOSTRAR_REPORTES_GRAFICAEMITIDOS";
    /**
     * Indica permisos para ver Gráfica Recibidos.
     */
    public final static String ROLE_SHOW_REPORTS_RECEIVED_CHART = "ROL_MOSTRAR_REPORTES_GRAFICARECIBIDOS";
    /**
     * Indica permisos para ver Venta.
     */
    public final static String ROLE_SHOW_REPORTS_SALES = "ROL_MOSTRAR_REPORTES_VENTA";
    /**
     * Indica permisos para ver Venta Producto.
     */
    public final static String ROLE_SHOW_REPORTS_PRODUCT_SALES = "ROL_MOSTRAR_REPORTES_VENTAPRODUCTO";
    /**
     * Indica permisos para ver Inventario Entradas Salidas.
     */
    public final static String ROLE_SHOW_REPORTS_INVENTORY_INPUT_OUTPUT = "ROL_MOSTRAR_REPORTES_INVENTARIOENTRADASSALIDAS";
    /**
     * Indica permisos para ver Inventario Costo Actual.
     */
    public final static String ROLE_SHOW_REPORTS_INVENTORY_CURRENT_COST = "ROL_MOSTRAR_REPORTES_INVENTARIOCOSTOACTUAL";
    /**
     * Indica permisos para ver Inventario Utilidades.
     */
    public final static String ROLE_SHOW_REPORTS_INVENTORY_PROFITS = "ROL_MOSTRAR_REPORTES_INVENTARIOUTILIDADES";
    /**
     * Indica permisos para ver Listar Raya Nómina.
     */
    public final static String ROLE_SHOW_REPORTS_PAYROLL_LIST = "ROL_MOSTRAR_REPORTES_LISTARAYANOMINA";
    /**
     * Indica permisos para ver Asistencia Nómina.
     */
    public final static String ROLE_SHOW_REPORTS_PAYROLL_ATTENDANCE = "ROL_MOSTRAR_REPORTES_ASISTENCIANOMINA";
    /**
     * Indica permisos para ver Vacaciones Prima.
     */
    public final static String ROLE_SHOW_REPORTS_VACATION_BONUS = "ROL_MOSTRAR_REPORTES_VACACIONESPRIMA";
    /**
     * Indica permisos para ver Salarios Vigentes.
     */
    public final static String ROLE_SHOW_REPORTS_CURRENT_SALARIES = "ROL_MOSTRAR_REPORTES_SALARIOSVIGENTES";
    /**
     * Indica permisos para ver Movimientos Bancarios.
     */
    public final static String ROLE_SHOW_REPORTS_BANK_MOVEMENTS = "ROL_MOSTRAR_REPORTES_MOVIMIENTOSBANCARIOS";
    /**
     * Indica permisos para ver Libro Mayor.
     */
    public final static String ROLE_SHOW_REPORTS_GENERAL_LEDGER = "ROL_MOSTRAR_REPORTES_LIBROMAYOR";
    /**
     * Indica permisos para ver Movimientos Auxiliares.
     */
    public final static String ROLE_SHOW_REPORTS_AUXILIARY_MOVEMENTS = "ROL_MOSTRAR_REPORTES_MOVIMIENTOSAUXILIARES";
    /**
     * Indica permisos para ver Balanza de Comprobación.
     */
    public final static String ROLE_SHOW_REPORTS_TRIAL_BALANCE = "ROL_MOSTRAR_REPORTES_BALANZACOMPROBACION";
    /**
     * Indica permisos para ver Balanza de Comprobación Acumulada.
     */
    public final static String ROLE_SHOW_REPORTS_ACCUMULATED_TRIAL_BALANCE = "ROL_MOSTRAR_REPORTES_BALANZACOMPROBACIONACUMULADA";
    /**
     * Indica permisos para ver Estado de Resultados.
     */
    public final static String ROLE_SHOW_REPORTS_INCOME_STATEMENT = "ROL_MOSTRAR_REPORTES_ESTADORESULTADOS";
    /**
     * Indica permisos para ver Balance General.
     */
    public final static String ROLE_SHOW_REPORTS_BALANCE_SHEET = "ROL_MOSTRAR_REPORTES_BALANCEGENERAL";
    /**
     * Indica permisos para ver Balanza de Comprobación SAT.
     */
    public final static String ROLE_SHOW_REPORTS_TRIAL_BALANCE_SAT = "ROL_MOSTRAR_REPORTES_BALANZACOMPROBACIONSAT";

    //GLOBAL MODULE
    /**
     * Indica permisos para ver Menu Global.
     */
    public final static String ROLE_SHOW_GLOBAL_MENU = "ROL_MOSTRAR_MENU_GLOBAL";
    /**
     * Indica permisos para ver ISR Retenciones.
     */
    public final static String ROLE_SHOW_GLOBAL_ISR_WITHHOLDINGS = "ROL_MOSTRAR_GLOBAL_ISRRETENCIONES";
    /**
     * Indica permisos para ver ISR Provisiones.
     */
    public final static String ROLE_SHOW_GLOBAL_ISR_PROVISIONS = "ROL_MOSTRAR_GLOBAL_ISRPROVISIONES";
    /**
     * Indica permisos para ver ISR Anual.
     */
    public final static String ROLE_SHOW_GLOBAL_ISR_ANNUAL = "ROL_MOSTRAR_GLOBAL_ISRANUAL";
    /**
     * Indica permisos para ver Subsidio de Empleo.
     */
    public final static String ROLE_SHOW_GLOBAL_EMPLOYMENT_SUBSIDY = "ROL_MOSTRAR_GLOBAL_SUBSIDIOEMPLEO";
    /**
     * Indica permisos para ver Salario Minimo.
     */
    public final static String ROLE_SHOW_GLOBAL_MINIMUM_WAGE = "ROL_MOSTRAR_GLOBAL_SALARIOMINIMO";
    /**
     * Indica permisos para ver UMA o UMI.
     */
    public final static String ROLE_SHOW_GLOBAL_UMA_UMI = "ROL_MOSTRAR_GLOBAL_UMA_UMI";
    /**
     * Indica permisos para ver Festivos.
     */
    public final static String ROLE_SHOW_GLOBAL_HOLIDAY = "ROL_MOSTRAR_GLOBAL_DIAFESTIVO";
    /**
     * Indica permisos para ver Tipo Cambio.
     */
    public final static String ROLE_SHOW_GLOBAL_EXCHANGE_RATE = "ROL_MOSTRAR_GLOBAL_TIPOCAMBIO";
    /**
     * Indica permisos para ver INPC.
     */
    public final static String ROLE_SHOW_GLOBAL_INPC = "ROL_MOSTRAR_GLOBAL_INPC";
    /**
     * Indica permisos para ver Articulo 69.
     */
    public final static String ROLE_SHOW_GLOBAL_ARTICLE_69 = "ROL_MOSTRAR_GLOBAL_ARTICULO69";
    /**
     * Indica permisos para ver Leyenda Fiscal.
     */
    public final static String ROLE_SHOW_GLOBAL_FISCAL_LEGEND = "ROL_MOSTRAR_GLOBAL_LEYENDAFISCAL";
    /**
     * Indica permisos para ver Addendas.
     */
    public final static String ROLE_SHOW_GLOBAL_ADDENDAS = "ROL_MOSTRAR_GLOBAL_ADDENDAS";
    /**
     * Indica permisos para ver Tabla Vacaciones.
     */
    public final static String ROLE_SHOW_GLOBAL_VACATION_TABLE = "ROL_MOSTRAR_GLOBAL_TABLAVACACIONES";
    /**
     * Indica permisos para ver Concepto Nómina.
     */
    public final static String ROLE_SHOW_GLOBAL_PAYROLL_CONCEPT = "ROL_MOSTRAR_GLOBAL_CONCEPTONOMINA";
    /**
     * Indica permisos para ver Periodos Fórmulas Nómina.
     */
    public final static String ROLE_SHOW_GLOBAL_PAYROLL_FORMULA_PERIODS = "ROL_MOSTRAR_GLOBAL_PERIODOSFORMULASNOMINA";
    /**
     * Indica permisos para ver Plantillas XSL.
     */
    public final static String ROLE_SHOW_GLOBAL_XSL_TEMPLATES = "ROL_MOSTRAR_GLOBAL_PLANTILLASXSL";
    /**
     * Indica permisos para ver Remoto.
     */
    public final static String ROLE_SHOW_GLOBAL_REMOTE = "ROL_MOSTRAR_GLOBAL_REMOTO";
    /**
     * Indica permisos para ver Moneda.
     */
    public final static String ROLE_SHOW_GLOBAL_CURRENCY = "ROL_MOSTRAR_GLOBAL_MONEDA";
    /**
     * Indica permisos para ver Cuenta de Correo.
     */
    public final static String ROLE_SHOW_GLOBAL_MAIL_ACCOUNT = "ROL_MOSTRAR_GLOBAL_CUENTACORREO";
    /**
     * Indica permisos para ver Auditoria.
     */
    public final static String ROLE_SHOW_GLOBAL_AUDIT = "ROL_MOSTRAR_GLOBAL_AUDITORIA";
    /**
     * Indica permisos para ver Registro Importación.
     */
    public final static String ROLE_SHOW_GLOBAL_IMPORT_LOG = "ROL_MOSTRAR_GLOBAL_REGISTROIMPORTACION";
    /**
     * Indica permisos para ver Importación Masiva SAT.
     */
    public final static String ROLE_SHOW_GLOBAL_MASS_IMPORT_SAT = "ROL_MOSTRAR_GLOBAL_IMPORTACIONMASIVASAT";
    /**
     * Indica permisos para ver Exportación Masiva.
     */
    public final static String ROLE_SHOW_GLOBAL_MASS_EXPORT = "ROL_MOSTRAR_GLOBAL_EXPORTACIONMASIVA";
    /**
     * Indica permisos para ver Configuraciones.
     */
    public final static String ROLE_SHOW_GLOBAL_SETTINGS = "ROL_MOSTRAR_GLOBAL_CONFIGURACIONES";
    /**
     * Indica permisos para ver en el menu SAT.
     */
    public final static String ROLE_SHOW_SAT_MENU = "ROL_MOSTRAR_MENU_SAT";


    /**
     * Returns a display name for whoever is bound to the current security context. Anonymous
     * tokens yield an empty string. A RemotoUserDetails principal yields its getName value, a
     * different getter from the getUsername that isCurrentUserAdmin compares. Any other outcome,
     * including no authentication or a principal of another type, falls through to the literal
     * Administrador. Example: a token whose principal is a plain String such as admin returns
     * Administrador, not admin.
     */
    public static String getCurrentUserName() {
        // Reads the Authentication from Spring Security's SecurityContextHolder, which under its
        // default strategy is bound to the calling thread. Code running on a thread with an empty
        // context therefore gets the fallback name.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // This null check guards the instanceof tests below; with no authentication the method
        // skips straight to the fallback.
        if (auth != null) {
            // Checked first, so an anonymous token yields an empty name whatever its principal is.
            if (auth instanceof AnonymousAuthenticationToken) {
                return "";
            } else if (auth.getPrincipal() instanceof RemotoUserDetails) {
                // The cast is guarded by the instanceof test just above, and both getPrincipal
                // calls read the same token.
                return ((RemotoUserDetails) auth.getPrincipal()).getName();
            }
        }
        // Reached when there is no authentication, or when the principal is neither anonymous nor
        // a RemotoUserDetails. Callers cannot tell this fallback apart from a real user whose name
        // is Administrador.
        return "Administrador";
    }

    /**
     * Decides whether the current caller counts as the administrator by comparing the principal's
     * name with Administrador. The comparison is exact and case-sensitive, so administrador, or
     * Administrador with trailing spaces, is not admin. Anonymous tokens are never admin, and the
     * absence of any authentication is treated as admin.
     */
    public static boolean isCurrentUserAdmin() {
        // Read afresh on each call; nothing is cached between this method and the other helpers.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // When authentication is present, every path inside this block returns, so the final true
        // is reached only when authentication is absent.
        if (auth != null) {
            // Anonymous tokens are rejected before their principal is examined, so even an
            // anonymous principal whose text is Administrador returns false.
            if (auth instanceof AnonymousAuthenticationToken) {
                return false;
            } else if (auth.getPrincipal() instanceof RemotoUserDetails) {
                // Compares getUsername, not the getName used for display, so a RemotoUserDetails
                // is admin only when its username is exactly Administrador, whatever name it
                // shows.
                return "Administrador".equals(((RemotoUserDetails) auth.getPrincipal()).getUsername());
            } else
                return "Administrador".equals(auth.getPrincipal());
        }
        // With no authentication bound the method answers true, matching getCurrentUserName's
        // fallback name and hasRole's grant-all behaviour for the same case.
        return true;
    }

    /**
     * Reports whether the current authentication carries the given authority string or ROLE_ALL.
     * Each granted authority's text is compared with String.equals, so matching is exact and
     * case-sensitive and needs no prefix handling. Unlike the other helpers, this method does not
     * single out anonymous tokens: an anonymous authentication passes only if one of its own
     * authorities matches. Example: with grants ROL_MOSTRAR_MENU_PDV and ROL_TODO,
     * hasRole(ROLE_SHOW_BANKS_MENU) fails on the first and succeeds on the second through
     * ROLE_ALL, returning true.
     */
    public static boolean hasRole(String rol) {
        // Same per-call context lookup as the other two helpers.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // No authentication means every role is granted and the argument is never examined. A null
        // rol therefore returns true here, but throws NullPointerException later once an authority
        // is checked.
        if (auth == null) return true;
        // Starts false, so an empty authority collection returns false without touching rol.
        boolean b = false;
        // Walks the authorities in the order the Authentication returns them. The order affects
        // only how soon the loop stops, not the result.
        for (GrantedAuthority auth2 : auth.getAuthorities()) {
            // rol is the receiver, so a null rol throws NullPointerException on the first
            // authority. A null authority text simply fails both comparisons, because equals with
            // null returns false.
            if (rol.equals(auth2.getAuthority()) ||
                    ROLE_ALL.equals(auth2.getAuthority())) {
                b = true;
                // The first match settles the answer, so the remaining authorities are skipped.
                break;
            }
        }
        // True only when some authority equalled rol or ROLE_ALL.
        return b;
    }
}

package com.belnovio.cofac.accounting.catalog;

import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoConsultaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.CuentaContableTreeDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.jasper.BalanceGeneralColumn;
import com.belnovio.cofac.jasper.BalanceGeneralCuenta;
import com.belnovio.cofac.jasper.BalanceGeneralGrupo;
import com.belnovio.cofac.jasper.CuentaBalanzaComprobacion;
import com.belnovio.cofac.jasper.EstadoResultadosAnioActualVsAnterior;
import com.belnovio.cofac.jasper.EstadoResultadosPorPeriodoConAcumulado;
import com.belnovio.cofac.jasper.EstadoResultadosPorPeriodoConAcumuladoAgrupador;
import com.belnovio.cofac.jasper.MovimientoAuxiliar;
import com.belnovio.cofac.jasper.PolizaCfdi;
import com.belnovio.cofac.jasper.PolizaContable;
import com.belnovio.cofac.jasper.PolizaMovimiento;
import com.belnovio.cofac.jasper.contabilidad.LibroMayorCuenta;
import com.belnovio.cofac.jasper.contabilidad.LibroMayorDetalle;
import com.belnovio.cofac.accounting.AccountingReportGenerator;
import com.belnovio.cofac.dao.ReportFillerBase;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util.sort.CuentaContableComparator;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.ProjectionList;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * The only fields are the two injected data contexts, and every report keeps its trees, maps and
 * totals in locals, so separate report calls share no intermediate results through this class.
 */
public class ReportesContabilidad extends ReportFillerBase implements AccountingReportGenerator{

	/**
	 * Supplies cross-company data: the company record looked up by schema name, and the global
	 * configuration flags that apply when company flag __032__ is off.
	 */
	@Autowired
	private GlobalDataContext globalDataContext;
	
	/**
	 * Supplies data for the company whose schema the connection provider points to: its accounts,
	 * pólizas, movements and company-level configuration flags.
	 */
	@Autowired
	private EmpresaDataContext empresaDataContext;
	
	/**
	 * Genera un reporte de contabilidad a partir de los parámetros enviados como argumento
	 * @param params Parámetros requeridos para generar el reporte; la llave "reporte"
	 * indica el reporte a generar
	 * @return Reporte generado
	 */	
	@Override
	public JasperPrint renderReport(Map<String, Object> params) {
		// Spring's Assert throws IllegalArgumentException here, so a null map fails before any key
		// is read or any query runs.
		Assert.notNull(params, "Los par\u00e1metros son inv\u00e1lidos para el reporte");
		
		// A value that is not a String throws ClassCastException. The comparisons below ignore
		// case, so "libromayor" also selects the ledger.
		String reporte = (String)params.get("reporte");
		Assert.notNull(reporte, "El reporte no est\u00e1 definido en los par\u00e1metros");
		
		// Each branch sets both the template name and its parameter map. An unrecognised key
		// throws before fillReport runs, so fillReport never gets null arguments from this method.
		String reportName = null;
		Map<String, Object> reportParams = null;
		
		/**
		 * Catalogo de cuentas
		 */
		if("CatalogoCuentas".equalsIgnoreCase(reporte)) {
			reportName="CatalogoCuentas";
			reportParams=buildReportParams();
		/**
		 * Libro Mayor
		 */
		} else if("LibroMayor".equalsIgnoreCase(reporte)) {
			reportName = "LibroMayor";
			// The values are cast directly from the map. If periodicidad or tipoMov is missing,
			// the null Integer is unboxed into buildLedgerData's int parameters and throws
			// NullPointerException.
			Integer periodicidad = (Integer)params.get("periodicidad");
			LocalDate desde=(LocalDate)params.get("desde");
			LocalDate hasta = (LocalDate)params.get("hasta");
			Integer tipoMov = (Integer)params.get("tipoMov");
			reportParams=buildLedgerData(periodicidad,
								  	  	 desde,
								  	  	 hasta,
								  	  	 tipoMov);
		} else if("MovimientosAuxiliares".equalsIgnoreCase(reporte)) {
			/**
			 * Movimientos por árbol de cuentas
			 */
			reportName="MovimientosAuxiliares";
			// This report expects java.util.Date bounds, while LibroMayor expects LocalDate and
			// AnexosAlCatalogo expects LocalDateTime. A caller that puts the wrong type in the map
			// gets a ClassCastException on these casts.
			Date desde = (Date)params.get("desde");
			Date hasta = (Date)params.get("hasta");
			Integer tipoMov = (Integer)params.get("tipoMov");
			@SuppressWarnings("unchecked")
			List<CuentaContableTreeDto> cuentas = (List<CuentaContableTreeDto>)params.get("cuentas");
			reportParams=buildAccountTreeData(desde,
								  	 	  	  hasta,
								  	 	  	  tipoMov,
								  	 	  	  cuentas);
		} else if("BalanzaComprobacion".equalsIgnoreCase(reporte)) {
			/**
			 * Balanza de comprobación
			 */
			reportName = "BalanzaComprobacion";
			// The year comes from "ejercicio" and the period kind from "tipoPol". The builder
			// turns them into a date range through FormUtils.monthRangeDates.
			Integer periodo = (Integer)params.get("ejercicio");
			Integer mesDesde = (Integer)params.get("mesDesde");
			Integer mesHasta = (Integer)params.get("mesHasta");
			Integer tipoPeriodo = (Integer)params.get("tipoPol");
			Integer nivel = (Integer)params.get("aNivel");
			Integer tipoMov = (Integer)params.get("tipoMov");
			reportParams=buildTrialBalanceData(periodo, 
					  					  	   mesDesde, 
					  					  	   mesHasta, 
					  					  	   tipoPeriodo, 
					  					  	   nivel, 
					  					  	   tipoMov);
		} else if("EstadoResultadosPeriodoConAcumulado".equalsIgnoreCase(reporte)) {
			/**
			 * Estado de resultados por periodo y acumulado
			 */
			reportName = "EstadoResultadosPorPeriodoConAcumulado";
			Integer ejercicio = (Integer)params.get("ejercicio");
			// mes is a zero-based offset that buildMonthlyData adds to January 1, so 0 selects
			// January and 11 selects December.
			Integer mes = (Integer)params.get("mes");
			Integer tipoMov = (Integer)params.get("tipoMov");
			reportParams=buildMonthlyData(ejercicio,
										  mes,
										  tipoMov);
		} else if("EstadoResultadosAnioActualVsAnterior".equalsIgnoreCase(reporte)) {
			/**
			 * Estado de resultados actual vs año anterior
			 */
			reportName = "EstadoResultadosAnioActualVsAnterior";			
			Integer ejercicio = (Integer)params.get("ejercicio");
			Integer mes = (Integer)params.get("mes");
			// In buildDetailData, tipoPol 1 compares one month, and any other value compares whole
			// years restricted to pólizas with periodo above 12.
			Integer tipoPol = (Integer)params.get("tipoPol");
			Integer tipoMov = (Integer)params.get("tipoMov");
			reportParams=buildDetailData(ejercicio,
							  			 mes,
							  			 tipoPol,
							  			 tipoMov);
		} else if("AnexosAlCatalogo".equalsIgnoreCase(reporte)) {
			/**
			 * Anexos al catalogo
			 */
			reportName = "AnexosAlCatalogo";
			// In this report "cuentas" holds account ids, not the tree nodes that
			// MovimientosAuxiliares expects under the same key.
			@SuppressWarnings("unchecked")
			List<Integer> cuentas = (List<Integer>)params.get("cuentas");
			LocalDateTime desde=(LocalDateTime)params.get("desde");
			LocalDateTime hasta=(LocalDateTime)params.get("hasta");
			reportParams=buildEntriesData(cuentas,
										  desde,
										  hasta);			
		} else if("BalanceGeneral".equalsIgnoreCase(reporte)) {
			/**
			 * Balance General
			 */
			reportName = "BalanceGeneral";
			Integer ejercicio = (Integer)params.get("ejercicio");
			Integer mes = (Integer)params.get("mes");
			Integer tipoPol = (Integer)params.get("tipoPol");
			Integer tipoMov = (Integer)params.get("tipoMov");
			reportParams=this.buildSummaryData(ejercicio, 
											   mes, 
											   tipoPol, 
											   tipoMov);
		} else if("BalanzaComprobacionSat".equalsIgnoreCase(reporte)) {
			/**
			 * Balanza de comprobación (Formato SAT)
			 */
			reportName="BalanzaComprobacion";
			Integer periodo = (Integer)params.get("ejercicio");
			Integer mesDesde = (Integer)params.get("mesDesde");
			Integer mesHasta = (Integer)params.get("mesHasta");
			Integer tipoPeriodo = (Integer)params.get("tipoPol");
			Integer nivel = (Integer)params.get("aNivel");
			Integer tipoMov = (Integer)params.get("tipoMov");
			// This report reuses the trial balance template name but fills it from
			// buildBalanceSheetData, which works from SAT-style nodes and mayor accounts.
			reportParams=this.buildBalanceSheetData(periodo, 
					  							    mesDesde, 
					  							    mesHasta, 
					  							    tipoPeriodo, 
					  							    nivel, 
					  							    tipoMov);
		} else throw new RuntimeException("El reporte '"+reporte+"' no est\u00e1 definido");
		
		// fillReport, inherited from ReportFillerBase, combines the parameter map with the
		// template chosen above.
		return this.fillReport(reportParams, reportName);
	}

	/**
	 * Builds the indented chart of accounts. Accounts are loaded ordered by cuenta, indented by
	 * level, shortened to a one-letter nature and reordered so that each parent comes right before
	 * its descendants.
	 */
	@Override
	public Map<String,Object> buildReportParams() {
		// This call passes no filter and -1 for both paging arguments, the same call every builder
		// here uses to load the full chart.
		List<CuentaContableDto> items = empresaDataContext.cuentaContableDao()
				.find(null, CollectionUtils.toList(Order.asc("e.cuenta")),-1,-1);
		
		Map<Integer,CuentaContableDto> idMap = new HashMap<>();
		// Key 0 collects top-level accounts, and only non-afectable accounts get a child list.
		// Every subcuentaDeId must therefore be 0 or the id of a non-afectable account, or the
		// get() below finds no list.
		Map<Integer,List<CuentaContableDto>> parentMap = new HashMap<>();
		parentMap.put(0, new ArrayList<>());
		for(CuentaContableDto e:items) {
			idMap.put(e.getId(), e);
			if(!e.isAfectable()) {
				parentMap.put(e.getId(), new ArrayList<>());
			}
		}
		// Children are appended in the query's cuenta order, and each parent's list keeps that
		// order.
		for(CuentaContableDto item : items) {
			parentMap.get(item.getSubcuentaDeId()).add(item);

			// Adds two spaces per level below 1, so a level-3 account gets four leading spaces.
			// This changes the cuenta text on the loaded DTO itself.
			if(item.getNivel()>1) {
				String spaces=StringUtils.repeat(' ', (item.getNivel()-1)*2);
				item.setCuenta(spaces+item.getCuenta());
			}
			// Any nature other than exactly "Acreedora", including null, prints as "D".
			item.setNaturaleza("Acreedora".equals(item.getNaturaleza())?"A":"D");
		}
		
		List<CuentaContableDto> sortedItems = new ArrayList<>();
		// The pre-order walk from root 0 puts each parent just before its subtree. Accounts whose
		// parent chain does not reach 0 are not output.
		agregarCuentasHijas(sortedItems, 0, parentMap);	
		
		EmpresaDto empresa = globalDataContext.globalEmpresaDao()
				.findBySchema(getConnectionProvider().getSchema());
		
		Map<String, Object> reportParams= new HashMap<>();
		reportParams.put("persona", empresa.getNombre());
		reportParams.put("rfc", empresa.getRfc());
		reportParams.put("cuentas", sortedItems);
		// The catalog reads no configuration flag, so its date is always printed.
		reportParams.put("noImprimirFecha", false);	
		
		return reportParams;
	}

	/**
	 * Adds each child of parentId and then recurses into that child when it has its own list.
	 * Example: 0 → [100] and 100 → [101, 102] give the order 100, 101, 102.
	 */
	private void agregarCuentasHijas(List<CuentaContableDto> sortedItems, 
										   int parentId,
										   Map<Integer,List<CuentaContableDto>> parentMap) {
		for(CuentaContableDto item: parentMap.get(parentId)) {
			sortedItems.add(item);
			if(parentMap.containsKey(item.getId())) {
				agregarCuentasHijas(sortedItems, item.getId(), parentMap);	
			}
		}
	}

	/**
	 * Builds the general ledger. For each mayor account that tipoMov selects, it gives an opening
	 * balance before ldDesde and one detail row per day (tipoPeriodo 1) or per month (any other
	 * value) through ldHasta. Each detail row carries the period amounts, the running balance and
	 * the accumulated charges and credits.
	 */
	@Override
	public Map<String, Object> buildLedgerData(int tipoPeriodo, 
											  LocalDate ldDesde, 
											  LocalDate ldHasta, 
											  int tipoMov) {	
		List<CuentaContableDto> cuentas = empresaDataContext.cuentaContableDao()
				.find(null, null, 
						-1, -1);
		// CuentaContableComparator sets the account order, and so the order in which children are
		// attached and printed.
		Collections.sort(cuentas, new CuentaContableComparator());
		// toNormal turns each DTO into a tree node with no links yet. The loop below attaches
		// children to the nodes in this map.
		Map<Integer,CuentaContableTreeDto> cuentasMap = cuentas.stream()
				.collect(Collectors.toMap(c->c.getId(),(c)->CuentaContableTreeDto.toNormal(c)));
		List<CuentaContableTreeDto> tree = new ArrayList<>();
		for(CuentaContableDto cuenta : cuentas) {
			CuentaContableTreeDto treeCuenta = cuentasMap.get(cuenta.getId());
			// A parent id above 0 must be in cuentasMap, or get() returns null and agregarHijo
			// throws. An id of 0 or below makes the account a root.
			if(cuenta.getSubcuentaDeId()>0) {
				cuentasMap.get(cuenta.getSubcuentaDeId()).agregarHijo(treeCuenta);
			} else {
				tree.add(treeCuenta);
			}
		}
		
		List<CuentaContableTreeDto> sortedCuentas = new ArrayList<>();
		for(CuentaContableTreeDto item : tree) {
			// Filter mode 2 keeps only mayor accounts, so ledger rows are per mayor. The caller's
			// tipoMov is applied later to decide which of these accounts print.
			agregarCuentasFiltradas(sortedCuentas, item, null, 2, item.isMayor());
		}
		
		List<Integer> ids = sortedCuentas.stream().map(c->c.getId()).collect(Collectors.toList());
		// For each listed account, sums charges minus credits for Deudora accounts and credits
		// minus charges otherwise, over every póliza dated before ldDesde. Grouping by cc.id gives
		// one row per account, so Collectors.toMap never sees a duplicate key. Accounts with no
		// earlier movement have no entry.
		Map<Integer,BigDecimal> saldoInicial = queryList(Query.select(this.getConnectionProvider().getSchema(),
				"polizamov_cuenta as e")
				.setProjection(Projections.createList()
						.add(Projections.property("cc.id", "id"))
						.add(Projections.sql("sum(case when cc.naturaleza = 'Deudora' then m.cargo-m.abono else m.abono-m.cargo end)",
								"saldo")))
				.add(Restrictions.lt("p.fecha", ldDesde))
				.add(Restrictions.anyEq("e.cuenta_id", ids))
				.leftJoin("cuentacontable as cc", "cc.id", "e.cuenta_id")
				.leftJoin("polizamovimiento as m", "m.id", "e.movimiento_id")
				.leftJoin("poliza as p", "p.id", "m.poliza_id")
				.addGroupBy("cc.id"), (rs, row) -> new Object[] {
						rs.getInt(1),
						rs.getBigDecimal(2)
				})
				.stream()
				.collect(Collectors.toMap((item)->(Integer)item[0], (item)->(BigDecimal)item[1]));
		
		// This value goes into date_trunc, so each movement is bucketed at the start of its day
		// (tipoPeriodo 1) or its month.
		String timeUnit=(tipoPeriodo==1?"day":"month");
		// Sums charges and credits per account and bucket, from ldDesde at 00:00 to ldHasta at
		// 23:59. Each row becomes [id, LocalDate or YearMonth, cargos, abonos]. The key type
		// matches the items built below, so the map lookups during the detail loop find their
		// rows.
		List<Object[]> descartados=queryList(Query.select(this.getConnectionProvider().getSchema(),
				"polizamov_cuenta as e")
				.setProjection(Projections.createList()
						.add(Projections.property("e.cuenta_id", "id"))
						.add(Projections.sql("date_trunc('"+timeUnit+"', p.fecha)", "fecha"))
						.add(Projections.sql("sum(m.cargo)", "cargos"))
						.add(Projections.sql("sum(m.abono)", "abonos")))
				.add(Restrictions.bw("p.fecha", 
									  ldDesde.atStartOfDay(), 
									  ldHasta.atTime(23, 59)))
				.add(Restrictions.anyEq("e.cuenta_id", ids))
				.leftJoin("polizamovimiento as m", "m.id", "e.movimiento_id")
				.leftJoin("poliza as p", "p.id", "m.poliza_id")
				.addGroupBy("e.cuenta_id")
				.addGroupBy("date_trunc('"+timeUnit+"', fecha)")
				.sortAsc("fecha"), (rs, row) -> new Object[] {
						rs.getInt(1),
						(tipoPeriodo == 1 ? rs.getDate(2).toLocalDate()
								: YearMonth.from(rs.getDate(2).toLocalDate())),
						rs.getBigDecimal(3),
						rs.getBigDecimal(4)
				});
		// Groups rows by account and then keys them by bucket. The GROUP BY on account and bucket
		// gives one row per pair, so toMap has no duplicate keys.
		Map<Integer, Map<Temporal, Object[]>> movs= descartados.stream().collect(
				Collectors.groupingBy((item)->(Integer)item[0], 
						Collectors.toMap((item)->(Temporal)item[1], (item)->item)));
		
		int defaultConfg=0;
		boolean noImprimirFecha;
		// When company flag __032__ is set, the company's own flag decides noImprimirFecha.
		// Otherwise the global flag decides. Each builder repeats this pattern with its own pair
		// of keys.
		if(empresaDataContext.configuracionDao().getBoolean("__032__")) {
			noImprimirFecha = empresaDataContext.configuracionDao().getBoolean("__141__");
		} else {
			noImprimirFecha = globalDataContext.globalConfiguracionDao().getBoolean("__155__");
		}
		
		StringBuilder titulo = new StringBuilder("Libro Mayor");
		List<Temporal> items;
		Map<Temporal, LocalDateTime[]> dates;
		// Day mode puts ldDesde's month and year in the title and lists every date from ldDesde to
		// ldHasta inclusive. For example, the 1st to the 3rd of a month gives three items.
		if (tipoPeriodo == 1) {
			titulo.append(" para ");
			titulo.append(CatalogConstants.monthNameByIndex(ldDesde.getMonthValue()-1));
			titulo.append(" del ");
			titulo.append(ldDesde.getYear());
			items = LongStream.rangeClosed(0, ChronoUnit.DAYS.between(ldDesde,ldHasta))
					.mapToObj(i->ldDesde.plusDays(i))
					.collect(Collectors.toList());
			// Each day maps to its own range, from 00:00 to 23:59:59, which is stored on the
			// detail row.
			dates = items.stream()
					.collect(Collectors.toMap((e)->e, (e)->new LocalDateTime[] 
							{((LocalDate)e).atStartOfDay(), ((LocalDate)e).atTime(23, 59, 59)}));
		} else {
			titulo.append(" de ");
			titulo.append(CatalogConstants.monthNameByIndex(ldDesde.getMonthValue()-1));
			// A month range is named only when the months differ. The year shown is always
			// ldDesde's year.
			if(ldDesde.getMonthValue()!=ldHasta.getMonthValue()) {
				titulo.append(" a ");
				titulo.append(CatalogConstants.monthNameByIndex(ldHasta.getMonthValue()-1));
			}
			titulo.append(" del ");
			titulo.append(ldDesde.getYear());
			
			YearMonth desde = YearMonth.from(ldDesde);
			YearMonth hasta = YearMonth.from(ldHasta);
			// MONTHS.between on YearMonth counts whole months, so January to March gives 2 and
			// rangeClosed yields January, February and March.
			items = LongStream.rangeClosed(0, ChronoUnit.MONTHS.between(desde,hasta))
					.mapToObj(i -> desde.plusMonths(i))
					.collect(Collectors.toList());
			// Each month maps to its range, from the first day at 00:00 to the last day at
			// 23:59:59.
			dates = items.stream()
					.collect(Collectors.toMap((e)->e, (e)->new LocalDateTime[] {
							((YearMonth)e).atDay(1).atStartOfDay(), ((YearMonth)e).atEndOfMonth().atTime(23, 59, 59) 
					}));
		}
		
		EmpresaDto empresa = globalDataContext.globalEmpresaDao()
				.findBySchema(getConnectionProvider().getSchema());
		
		Map<String, Object> reportParams= new HashMap<>();
		reportParams.put("persona", empresa.getNombre());
		reportParams.put("rfc", empresa.getRfc());
		reportParams.put("titulo", titulo.toString());
		reportParams.put("noImprimirFecha", noImprimirFecha);
		List<LibroMayorCuenta> finalData = new ArrayList<>();
		
		// Day rows are labelled like "Día 05". Month rows use the full month name from the default
		// locale, which is capitalised when the label is set.
		DateTimeFormatter f = DateTimeFormatter.ofPattern(tipoPeriodo==1?"'D\u00eda 'dd":"MMMM");
		
		for(CuentaContableTreeDto sc: sortedCuentas) {
			LibroMayorCuenta acc = new LibroMayorCuenta(sc);
			
			// safeBg turns the missing balance of an account with no earlier movement into zero.
			BigDecimal init = NumericUtils.safeBg(saldoInicial.get(sc.getId()));
			acc.setSaldoInicial(init);
			
			// An account with no movement in range gets an empty map, so every bucket below reads
			// zero amounts.
			Map<Temporal, Object[]> elements = movs.get(sc.getId());
			if(elements==null)elements=Collections.EMPTY_MAP;
			// tipoMov chooses which accounts print: 1 all, 2 those with movements in range, 3
			// those whose opening balance is above zero, 4 both conditions, 5 either. gtZero
			// rejects negative openings. Any other value skips the account and its detail rows
			// through continue.
			switch(tipoMov) {
				case 1:
					// The account is added before its details are built, and the detail rows are
					// appended to this same object afterwards.
					finalData.add(acc);
					break;
				case 2:
					if(elements.size()>0){
						finalData.add(acc);
					}
					break;
				case 3:
					if(NumericUtils.gtZero(init)) {
						finalData.add(acc);
					}
					break;
				case 4:
					if(elements.size()>0 && NumericUtils.gtZero(init)) {
						finalData.add(acc);
					}
					break;
				case 5:
					if(elements.size()>0 || NumericUtils.gtZero(init)) {
						finalData.add(acc);
					}
					break;
				default:continue;
			}
			// The accumulated columns restart at zero for each account.
			BigDecimal cargos = NumericUtils.ZERO;
			BigDecimal abonos = NumericUtils.ZERO;
						
			// Every bucket produces a detail row, even with no movement, so the ledger has one row
			// per day or month of the range.
			for(Temporal t: items) {
				Object[] fields = elements.get(t);
				LocalDateTime[] dts=dates.get(t);
				BigDecimal itemCargos = fields!=null?(BigDecimal)fields[2]:NumericUtils.ZERO;
				BigDecimal itemAbonos = fields!=null?(BigDecimal)fields[3]:NumericUtils.ZERO;
				
				// The running balance follows the account's nature. Example: opening 100, charges
				// 30 and credits 10 give 120 for a Deudora account and 80 for any other.
				if("Deudora".equals(sc.getNaturaleza())) {
					init = NumericUtils.bgDel(NumericUtils.bgAdd(init, itemCargos), itemAbonos);
				} else {
					init = NumericUtils.bgDel(NumericUtils.bgAdd(init, itemAbonos), itemCargos);
				}			
				cargos = NumericUtils.bgAdd(cargos, itemCargos);
				abonos = NumericUtils.bgAdd(abonos, itemAbonos);				
				
				LibroMayorDetalle detail = new LibroMayorDetalle();
				detail.setCuenta(sc.getCuenta());
				detail.setNaturaleza(sc.getNaturaleza());
				detail.setDesde(dts[0]);
				detail.setHasta(dts[1]);
				// The bucket label comes from the formatter above, with its first letter
				// capitalised.
				detail.setConcepto(StringUtils.capitalize(f.format(t)));
				detail.setCargos(itemCargos);
				detail.setAbonos(itemAbonos);
				detail.setSaldo(init);
				detail.setCargosAcumulados(cargos);
				detail.setAbonosAcumulados(abonos);
				acc.getDetalles().add(detail);
			}			
		}
		reportParams.put("movs", finalData);		
		return reportParams;
	}

	/**
	 * Pre-order walk that adds nodes to destino according to the mode: 1 every node, 2 mayor nodes
	 * only, 3 mayor nodes plus direct children of a mayor, 4 mayor nodes plus leaves anywhere
	 * below a mayor. hasMayorParent starts with the caller's value and becomes true once any
	 * ancestor is mayor.
	 */
	private void agregarCuentasFiltradas(List<CuentaContableTreeDto> destino,
										 CuentaContableTreeDto item,
										 CuentaContableTreeDto parent,
										 int tipoMov,
										 boolean hasMayorParent) {
		boolean addFlag = false;
		// Any other mode leaves addFlag false. Nothing is added, but the walk still visits all
		// children.
		switch(tipoMov){
			case 1:addFlag=true;break;
			case 2:addFlag=item.isMayor();break;
			case 3:addFlag=item.isMayor() || (parent!=null && parent.isMayor());break;
			// A leaf is a node whose hijos is null. A node with an empty, non-null list does not
			// count as a leaf.
			case 4:addFlag=item.isMayor() || (hasMayorParent	&& item.getHijos()==null);break;
		}
		if(addFlag) {
			destino.add(item);
		}
		// Children are visited whether or not this node was added. OR-ing item.isMayor() into the
		// flag passes mayor status down through all lower levels, not just one.
		if(item.getHijos()!=null)for(CuentaContableTreeDto hijo : (List<CuentaContableTreeDto>)(List)item.getHijos()) {
			agregarCuentasFiltradas(destino, hijo, item, tipoMov, hasMayorParent | item.isMayor());
		}
	}
	
	/**
	 * Builds the subsidiary movements report for the selected subtrees. It reads opening balances
	 * before desde and every movement between desde and hasta. addMovimientosCuenta turns these
	 * into typed rows (headers, movements, totals), and the loop at the end converts them into
	 * MovimientoAuxiliar lines.
	 */
	@Override
	public Map<String, Object> buildAccountTreeData(Date desde, 
													Date hasta, 
													int tipoMov, 
													List<CuentaContableTreeDto> cuentas) {		
		// ids stays null when no subtree is given, and then neither query below adds an account
		// filter.
		List<Integer> ids = null;
		if(cuentas!=null && cuentas.size()>0) {
			ids = new ArrayList<>();
			for(CuentaContableTreeDto ctree : cuentas) {
				// Collects each selected node and all its descendants, so movements posted at any
				// level of a subtree are loaded.
				agregarIdsCuenta(ids, ctree);
			}
		}
		
		// Opening balance per account before desde, with the same nature-based sign used by every
		// builder: charges minus credits for Deudora and the reverse otherwise.
		Query qA=Query.select(this.getConnectionProvider().getSchema(),
				"polizamov_cuenta as e")
			.setProjection(Projections.createList()
					.add(Projections.property("cc.id", "id"))
					.add(Projections.sql("sum(case when cc.naturaleza = 'Deudora' then m.cargo-m.abono else m.abono-m.cargo end)",
							"saldo")))
			.add(Restrictions.lt("p.fecha", desde))
			.leftJoin("cuentacontable as cc", 
					"cc.id", "e.cuenta_id")
			.leftJoin("polizamovimiento as m",
					"m.id", "e.movimiento_id")
			.leftJoin("poliza as p", 
					"p.id", "m.poliza_id")
			.addGroupBy("cc.id");			
		if(ids!=null) {
			qA.add(Restrictions.in("e.cuenta_id", ids));
		}		
		// Each SaldoMapper row is read as [account id, balance].
		List<Object[]> saldoInicialLista=queryList(qA, new SaldoMapper(this));
		Map<Integer,BigDecimal> saldoInicial = new HashMap<>();
		for(Object[] item : saldoInicialLista) saldoInicial.put((Integer)item[0], (BigDecimal)item[1]);	
		
		// Flag __039__ chooses the concept column: the póliza's concept when it is set, the
		// movement's own concept otherwise.
		boolean noImprimirFecha = empresaDataContext.configuracionDao()
				.getBoolean("__039__");
		
		ProjectionList projection = Projections.createList()
				.add(Projections.property("e.cuentacontable_id","cuentaId"))
				.add(Projections.property("p.id", "polizaId"))
				.add(Projections.property("p.fecha"))
				.add(Projections.property("p.tipo"))
				.add(Projections.property("p.numero"))
				.add(Projections.property((noImprimirFecha)?"p.concepto":"e.concepto", "concepto"))
				.add(Projections.property("e.referencia"))
				.add(Projections.property("e.cargo"))
				.add(Projections.property("e.abono"));
		
		// Movements come straight from polizamovimiento, keyed by e.cuentacontable_id. They are
		// ordered by date, póliza type, number and concept, which is the order they print inside
		// each account.
		Query qB=Query.select(this.getConnectionProvider().getSchema(), "polizamovimiento as e")
				.setProjection(projection)
				.add(Restrictions.bw("p.fecha", desde, hasta))
				.leftJoin("poliza as p", "p.id", "e.poliza_id")
				.sortAsc("p.fecha")
				.sortAsc("p.tipo")
				.sortAsc("p.numero")
				.sortAsc("e.concepto");
		if(ids!=null) {
			qB.add(Restrictions.in("e.cuentacontable_id", ids));
		}		
		// Buckets movements by account id and keeps the query order inside each list.
		List<MovimientoCuenta> movimientos = queryList(qB, new MovementRowMapper(this));
		Map<Integer,List<MovimientoCuenta>> movimientosMap = new HashMap<>();
		for(MovimientoCuenta item : movimientos) {
			List<MovimientoCuenta> lista=movimientosMap.get(item.getCuentaId());
			if(lista==null) {
				lista = new ArrayList<>();
				movimientosMap.put(item.getCuentaId(), lista);
			}
			lista.add(item);
		}
		
		int defaultConfg=0;
		boolean noImprimirFecha2;
		if(empresaDataContext.configuracionDao().getBoolean("__032__")) {
			noImprimirFecha2 = empresaDataContext.configuracionDao().getBoolean("__033__");		
		} else {
			noImprimirFecha2 = globalDataContext.globalConfiguracionDao().getBoolean("__150__");	
		}		
		
		EmpresaDto empresa = globalDataContext.globalEmpresaDao()
				.findBySchema(getConnectionProvider().getSchema());
		
		Map<String, Object> reportParams= new HashMap<>();
		reportParams.put("persona", empresa.getNombre());
		reportParams.put("rfc", empresa.getRfc());
		reportParams.put("desde", desde);
		reportParams.put("hasta",hasta);
		reportParams.put("noImprimirFecha", noImprimirFecha2);
	
		List<PolizaMovimiento2> rowSet = new ArrayList<>(); 
		
		// These grand totals collect each subtree's returned array of printed charges, credits and
		// balance, followed by hidden charges, credits and balance.
		BigDecimal initBg = NumericUtils.ZERO;
		BigDecimal deudPosBg = initBg;
		BigDecimal deudNegBg = initBg;
		BigDecimal acrePosBg = NumericUtils.ZERO;
		BigDecimal acreNegBg = NumericUtils.ZERO;
		BigDecimal groupCargos = NumericUtils.ZERO;
		BigDecimal groupAbonos = NumericUtils.ZERO;
		
		// Index mapping: acreNegBg gets printed charges, acrePosBg printed credits, deudPosBg
		// printed balance, groupCargos and groupAbonos hidden charges and credits, and deudNegBg
		// hidden balance.
		for(CuentaContableTreeDto ctree: cuentas) {	
			BigDecimal[] values = this.addMovimientosCuenta(rowSet, ctree, saldoInicial, movimientosMap, tipoMov);
			acreNegBg=NumericUtils.bgAdd(acreNegBg, values[0]);
			acrePosBg=NumericUtils.bgAdd(acrePosBg, values[1]);
			deudPosBg=NumericUtils.bgAdd(deudPosBg, values[2]);
			groupCargos=NumericUtils.bgAdd(groupCargos, values[3]);
			groupAbonos=NumericUtils.bgAdd(groupAbonos, values[4]);
			deudNegBg=NumericUtils.bgAdd(deudNegBg, values[5]);
		}
		
		// The overall row for printed amounts, row type 9, is always added last among the totals.
		rowSet.add(new PolizaMovimiento2(this, 9,
										 acreNegBg, 
										 acrePosBg, 
										 deudPosBg));
		
		// The hidden total (7) and the printed-plus-hidden total (8) appear only when some hidden
		// account had a charge or a credit. A hidden opening balance on its own does not add them.
		if(!NumericUtils.eqZero(groupCargos) || !NumericUtils.eqZero(groupAbonos)) {
			rowSet.add(new PolizaMovimiento2(this, 7, 
											 groupCargos, 
											 groupAbonos, 
											 deudNegBg));
			rowSet.add(new PolizaMovimiento2(this, 8, 
											 NumericUtils.bgAdd(acreNegBg, groupCargos), 
											 NumericUtils.bgAdd(acrePosBg, groupAbonos), 
											 NumericUtils.bgAdd(deudPosBg, deudNegBg)));
		}     
		    
		//Tipos de renglón: 1 cuenta con saldo inicial, 2 movimiento, 3 total de cuenta, 4 total de grupo,
		//5 y 6 cuentas no impresas y sumas del grupo, 7 y 8 totales globales de las mismas, 9 total global
		List<MovimientoAuxiliar> movs = new ArrayList<>();
		// Each row's cuentaId is compared with the row types listed above to choose the printed
		// form and label.
		for(int i=0; i<rowSet.size(); i++) {
			PolizaMovimiento2 item = rowSet.get(i);			
			if(item.cuentaId==1) {
				// A blank row separates one account header from the next. The first header gets no
				// blank row before it.
				if(i>0) {
					movs.add(new MovimientoAuxiliar(1, 0, null, null, null, 0, null, null, null, null, null));
				}
				movs.add(new MovimientoAuxiliar(1,
						0, item.cuenta, 
						null, null, 0, 
						item.nombre, 
						"Saldo Inicial",
						null, null, item.saldo));
			} else if(item.cuentaId==2) {
				// Póliza type 3 prints as Diario, type 1 as Ingreso, and any other value as
				// Egreso.
				String lbl = (item.tipo==3?"Diario":(item.tipo==1?"Ingreso":"Egreso"));
				movs.add(new MovimientoAuxiliar(2,
						item.polizaId, 
						null, 
						item.fecha, 
						lbl, 
						item.numero,
						item.concepto, 
						item.referencia, 
						item.cargos, 
						item.abonos, 
						item.saldo));
			} else if(item.cuentaId==3) {
				movs.add(new MovimientoAuxiliar(3,
						0,
						null,
						null,
						null, 0, 
						"Total:",
						null,
						item.cargos, item.abonos, 
						item.saldo));
			} else if(item.cuentaId==4) {
				// A blank row sets the group total apart from the account rows above it.
				movs.add(new MovimientoAuxiliar(1, 0, null, null, null, 0, null, null, null, null, null));
				movs.add(new MovimientoAuxiliar(4,
						0,null,null,null, 0, 
						"Total " + item.nombre+":", 
						null, item.cargos, item.abonos,
						item.saldo));
			} else if(item.cuentaId==5) {
				// Row types 5 through 8 all print with report type 5 and differ only in their
				// label.
				movs.add(new MovimientoAuxiliar(1, 0, null, null, null, 0, null, null, null, null, null));
				movs.add(new MovimientoAuxiliar(5,
						0,null,null,null, 0, 
						"Cuentas no impresas:", 
						null, item.cargos, item.abonos,
						item.saldo));
			} else if(item.cuentaId==6) {
				movs.add(new MovimientoAuxiliar(1, 0, null, null, null, 0, null, null, null, null, null));
				movs.add(new MovimientoAuxiliar(5,
						0,null,null,null, 0, 
						"Sumas:", 
						null, item.cargos, item.abonos,
						item.saldo));
			} else if(item.cuentaId==7) {
				movs.add(new MovimientoAuxiliar(1, 0, null, null, null, 0, null, null, null, null, null));
				movs.add(new MovimientoAuxiliar(5,
						0,null,null,null, 0, 
						"Total Global Cuentas no impresas:", 
						null, item.cargos, item.abonos,
						item.saldo));
			} else if(item.cuentaId==8) {
				movs.add(new MovimientoAuxiliar(1, 0, null, null, null, 0, null, null, null, null, null));
				movs.add(new MovimientoAuxiliar(5,
						0,null,null,null, 0, 
						"Total Global Sumas:", 
						null, item.cargos, item.abonos,
						item.saldo));
			} else if(item.cuentaId==9) {
				// Two blank rows separate the overall total from everything above it.
				movs.add(new MovimientoAuxiliar(1, 0, null, null, null, 0, null, null, null, null, null));
				movs.add(new MovimientoAuxiliar(1, 0, null, null, null, 0, null, null, null, null, null));
				movs.add(new MovimientoAuxiliar(4,
						0,null,null,null, 0, 
						"Total Global:", 
						null, item.cargos, item.abonos,
						item.saldo));
			}
		}
		reportParams.put("movs", movs);
		return reportParams;
	}

	/**
	 * Adds the node's id and then, in pre-order, every descendant id. Overlapping selections add
	 * the same id more than once.
	 */
	private void agregarIdsCuenta(List<Integer> ids, CuentaContableTreeDto item) {
		ids.add(item.getId());
		if(item.getHijos()!=null) {
			for(CuentaContableTreeDto hijo : (List<CuentaContableTreeDto>)(List)item.getHijos()) {
				agregarIdsCuenta(ids, hijo);
			}
		}		
	}

	/**
	 * Agrega los movimientos de la cuenta 
	 * @param destino Lista donde se agregarán los movimientos
	 * @param contree árbol de cuentas contables donde se ubica la cuenta
	 * @param currentBalance saldos iniciales de las cuentas
	 * @param movimientos listas de movimientos de todas las cuentas 
	 * @param showType tipo de mostrado de cuentas
	 * @return cargos, abonos y saldo de lo impreso seguidos de cargos, abonos y saldo de lo no impreso
	 */
	private BigDecimal[] addMovimientosCuenta(List<PolizaMovimiento2> destino,
									  CuentaContableTreeDto contree, 
									  Map<Integer,BigDecimal> currentBalance, 
									  Map<Integer,
									  List<MovimientoCuenta>> movimientos, 
									  int showType) {
		// The node's own opening balance, or zero when it had no earlier movement.
		BigDecimal init = NumericUtils.safeBg(currentBalance.get(contree.getId()));
		
		// The s values total what is printed and the g values total what showType hides. Both sets
		// are returned so the caller can keep the two totals apart.
		BigDecimal sCargos = NumericUtils.ZERO;
		BigDecimal sAbonos = NumericUtils.ZERO;
		BigDecimal sValue = init;
		
		BigDecimal gCargos = NumericUtils.ZERO;
		BigDecimal gAbonos = NumericUtils.ZERO;
		BigDecimal gValue = init;
		
		// For a node with children, the node's own entries in movimientos are never read. Its
		// figures come only from the arrays its children return.
		if(contree.getHijos()!=null) {
			// showType works as in the ledger: 1 always, 2 if the subtree has movements, 3 if some
			// node in it ends with a non-zero balance, 4 both, 5 either.
			boolean hasElements = (
				showType==1 || 
				(showType==2 && tieneMovimientos(contree, movimientos)) || 
				(showType==3 && tieneSaldoPendiente(contree, currentBalance, movimientos)) ||
				(showType==4 && tieneMovimientos(contree, movimientos) && tieneSaldoPendiente(contree, currentBalance, movimientos)) ||
				(showType==5 && (tieneMovimientos(contree, movimientos) || tieneSaldoPendiente(contree, currentBalance, movimientos))));
			if(hasElements) {
				destino.add(new PolizaMovimiento2(this, 1, 
											 contree.getCuenta(), 
											 contree.getNombre(), 
											 init));
			}			
			// The balances restart at zero, so the parent's balance is built from its children's
			// returned balances. The node's own opening balance appears only on its header.
			sValue = NumericUtils.ZERO;
			gValue = NumericUtils.ZERO;
			
			for(CuentaContableTreeDto hijo : (List<CuentaContableTreeDto>)(List)contree.getHijos()) {				
				BigDecimal[] cData = addMovimientosCuenta(destino, hijo, currentBalance, movimientos, showType);
				
				// Charges and credits add up whatever each child's nature is.
				sCargos=NumericUtils.bgAdd(sCargos, cData[0]);
				sAbonos=NumericUtils.bgAdd(sAbonos, cData[1]);
				gCargos = NumericUtils.bgAdd(gCargos, cData[3]);
				gAbonos = NumericUtils.bgAdd(gAbonos, cData[4]);
				// Children of the parent's nature add and opposite ones subtract, as in the
				// balance sheet groups.
				if(contree.getNaturaleza().equals(hijo.getNaturaleza())) {
					sValue=NumericUtils.bgAdd(sValue, cData[2]);
					gValue = NumericUtils.bgAdd(gValue, cData[5]);
				} else {
					sValue=NumericUtils.bgDel(sValue, cData[2]);
					gValue = NumericUtils.bgDel(gValue, cData[5]);
				}
			}
			// The type 4 subtotal carries the node's name and appears only when the node's header
			// was printed.
			if(hasElements) {
				PolizaMovimiento2 subTotal=new PolizaMovimiento2(this, 4, 
												contree.getNombre(), 
												sCargos, 
												sAbonos, 
												sValue);
				destino.add(subTotal);
			} 
			// When hidden descendants had activity, a header is added if none was printed yet.
			// Then come the hidden total (type 5) and the printed-plus-hidden total (type 6).
			if(!NumericUtils.eqZero(gCargos) || !NumericUtils.eqZero(gAbonos)) {
				if(!hasElements) {
					destino.add(new PolizaMovimiento2(this, 1, 
							 contree.getCuenta(), 
							 contree.getNombre(), 
							 init));
				}				
				destino.add(new PolizaMovimiento2(this, 5,
						gCargos, 
						gAbonos, 
						gValue));
				destino.add(new PolizaMovimiento2(this, 6,
						NumericUtils.bgAdd(sCargos, gCargos), 
						NumericUtils.bgAdd(sAbonos, gAbonos), 
						NumericUtils.bgAdd(sValue, gValue)));
			}
		} else {
			List<MovimientoCuenta> items=movimientos.get(contree.getId());
			// For a leaf, having movements means having a map entry, so showType 2 and 4 only need
			// a null check.
			boolean hasElements = (
					showType==1 || 
					(showType==2 && items!=null) || 
					(showType==3 && tieneSaldoPendiente(contree, currentBalance, movimientos)) ||
					(showType==4 && items!=null && tieneSaldoPendiente(contree, currentBalance, movimientos)) ||
					(showType==5 && (items!=null || tieneSaldoPendiente(contree, currentBalance, movimientos))));
			if(hasElements) {
				destino.add(new PolizaMovimiento2(this, 1, 
											 contree.getCuenta(), 
											 contree.getNombre(), 
											 init));
			}
			// A printed leaf starts its running balance at the opening balance. A hidden leaf puts
			// the opening balance into the hidden balance instead, so each opening balance is
			// counted once.
			sValue = (hasElements ? init : NumericUtils.ZERO);
			gValue = (hasElements ? NumericUtils.ZERO : init);
			if(items!=null) {
				// Each printed movement adds a type 2 row with the balance after it. Example: an
				// Acreedora account with opening balance 50, then a movement of cargo 20 and abono
				// 70, ends at 100.
				for(MovimientoCuenta mc : items) {
					if(hasElements) {
						sCargos = NumericUtils.bgAdd(sCargos, mc.getCargo());
						sAbonos = NumericUtils.bgAdd(sAbonos, mc.getAbono());			
						if("Deudora".equals(contree.getNaturaleza())) {
							sValue = NumericUtils.bgDel(NumericUtils.bgAdd(sValue, mc.getCargo()), mc.getAbono());
						} else {
							sValue = NumericUtils.bgDel(NumericUtils.bgAdd(sValue, mc.getAbono()), mc.getCargo());
						}
						destino.add(new PolizaMovimiento2(this, 2, 
												mc.getPolizaId(), mc.getFecha(), 
												mc.getTipo(), mc.getNumero(), 
												mc.getConcepto(), mc.getReferencia(), 
												mc.getCargo(), mc.getAbono(), 
												sValue));
					} else {
						gCargos = NumericUtils.bgAdd(gCargos, mc.getCargo());
						gAbonos = NumericUtils.bgAdd(gAbonos, mc.getAbono());
						if("Deudora".equals(contree.getNaturaleza())) {
							gValue = NumericUtils.bgDel(NumericUtils.bgAdd(gValue, mc.getCargo()), mc.getAbono());
						} else {
							gValue = NumericUtils.bgDel(NumericUtils.bgAdd(gValue, mc.getAbono()), mc.getCargo());
						}
					}
				}
			}
			// The type 3 account total closes each printed leaf.
			if(hasElements) {
				PolizaMovimiento2 subTotal=new PolizaMovimiento2(this, 3, 
												sCargos, 
												sAbonos, 
												sValue);
				destino.add(subTotal);
			}
		}
		// The order of this array is fixed, because both the recursive parent and
		// buildAccountTreeData read it by index.
		return new BigDecimal[] {	sCargos, sAbonos, sValue,  
									gCargos, gAbonos, gValue};
	}
	
	/**
	 * Builds the trial balance. Accounts chosen by nivel each get an opening balance, period
	 * charges and credits, and a closing balance. Mayor accounts are also summed so that the debit
	 * side can be checked against the credit side.
	 */
	@Override
	public Map<String, Object> buildTrialBalanceData(int periodo, 
					 							     int mesDesde, 
					 							     int mesHasta, 
					 							     int tipoPeriodo, 
					 							     int nivel, 
					 							     int tipoMov) {
		// monthRangeDates turns the period kind, year and month range into [from, to].
		Date[] fechas = FormUtils.monthRangeDates(tipoPeriodo, periodo, mesDesde, mesHasta);
		Date fechaDesde = fechas[0];
		Date fechaHasta = fechas[1];
		
		List<CuentaContableDto> cuentas = empresaDataContext.cuentaContableDao()
				.find(null, null, 
						-1, -1);
		Collections.sort(cuentas, new CuentaContableComparator());
		// This map is kept for the parent lookups in the hierarchy check inside the main loop.
		Map<Integer,CuentaContableTreeDto> cuentasMap = new HashMap<>();
		for(CuentaContableDto cuenta : cuentas) {
			cuentasMap.put(cuenta.getId(), CuentaContableTreeDto.toNormal(cuenta));
		}
		
		List<CuentaContableTreeDto> tree = new ArrayList<>();
		for(CuentaContableDto cuenta : cuentas) {
			CuentaContableTreeDto treeCuenta = cuentasMap.get(cuenta.getId());
			if(cuenta.getSubcuentaDeId()>0) {
				cuentasMap.get(cuenta.getSubcuentaDeId()).agregarHijo(treeCuenta);
			} else {
				tree.add(treeCuenta);
			}
		}
				
		List<CuentaContableTreeDto> sortedCuentas = new ArrayList<>();
		for(CuentaContableTreeDto item : tree) {
			// nivel is the agregarCuentasFiltradas mode: 1 all accounts, 2 mayor only, 3 mayor
			// plus direct children, 4 mayor plus leaves below a mayor. Other values list no
			// accounts.
			agregarCuentasFiltradas(sortedCuentas, item, null, nivel, item.isMayor());
		}
		
		Query q=Query.select(this.getConnectionProvider().getSchema(),
				"polizamov_cuenta as e")
		.setProjection(Projections.createList()
				.add(Projections.property("cc.id", "id"))
				.add(Projections.sql("sum(case when cc.naturaleza = 'Deudora' then m.cargo-m.abono else m.abono-m.cargo end)",
						"saldo")))
		.leftJoin("cuentacontable as cc", 
				"cc.id", "e.cuenta_id")
		.leftJoin("polizamovimiento as m",
				"m.id", "e.movimiento_id")
		.leftJoin("poliza as p", 
				"p.id", "m.poliza_id")
		.addGroupBy("cc.id");
		// For tipoPeriodo values other than 1 and 3, the opening balance also takes in pólizas up
		// to fechaHasta with periodo 12 or less, on top of everything dated before fechaDesde.
		if(tipoPeriodo!=1 && tipoPeriodo!=3) {
			q.add(Restrictions.or(
					Restrictions.lt("p.fecha", fechaDesde),
					Restrictions.and(
							Restrictions.le("p.fecha", fechaHasta),
							Restrictions.le("p.periodo", 12))));
		} else {
			q.add(Restrictions.lt("p.fecha", fechaDesde));
		}
		
		// Each SaldoAcumuladoMapper row is read as [account id, balance].
		List<Object[]> saldoInicialLista=queryList(q, new SaldoAcumuladoMapper(this));
		
		Map<Integer,BigDecimal> saldoInicial = new HashMap<>();
		for(Object[] item : saldoInicialLista) {
			saldoInicial.put((Integer)item[0], (BigDecimal)item[1]);
		}	
		
		Query qMov=Query.select(this.getConnectionProvider().getSchema(), "polizamovimiento as e")
				.setProjection(Projections.createList()
						.add(Projections.property("e.cuentacontable_id","cuentaId"))
						.add(Projections.property("p.fecha"))
						.add(Projections.property("p.tipo"))
						.add(Projections.property("p.numero"))
						.add(Projections.property("e.concepto"))
						.add(Projections.property("e.referencia"))
						.add(Projections.property("e.cargo"))
						.add(Projections.property("e.abono")))
				.add(Restrictions.bw("p.fecha", fechaDesde,fechaHasta))
				.leftJoin("poliza as p", "p.id", "e.poliza_id")
				.sortAsc("p.fecha")
				.sortAsc("p.tipo")
				.sortAsc("e.numero");
		// tipoPeriodo 1 keeps pólizas with periodo up to 12, and 2 keeps those above 12. Other
		// values put no periodo limit on the movements.
		if(tipoPeriodo==1) {
			qMov.add(Restrictions.le("p.periodo", 12));
		} else if(tipoPeriodo==2) {
			qMov.add(Restrictions.gt("p.periodo", 12));
		}
		List<MovimientoCuenta> movimientos = queryList(qMov, new MovimientoCuentaMapper(this));
		Map<Integer,List<MovimientoCuenta>> movimientosMap = movimientos.stream()
				.collect(Collectors.groupingBy((e)->e.getCuentaId(), Collectors.toList()));
		
		int temp=0;
		boolean noImprimirFecha;
		if(empresaDataContext.configuracionDao().getBoolean("__032__")) {
			noImprimirFecha = empresaDataContext.configuracionDao().getBoolean("__034__");
		} else {
			noImprimirFecha = globalDataContext.globalConfiguracionDao().getBoolean("__151__");
		}
		
		EmpresaDto empresa = globalDataContext.globalEmpresaDao()
				.findBySchema(getConnectionProvider().getSchema());
		
		Map<String, Object> reportParams= new HashMap<>();
		reportParams.put("persona", empresa.getNombre());
		reportParams.put("rfc", empresa.getRfc());
		reportParams.put("desde", fechaDesde);
		reportParams.put("hasta", fechaHasta);	
		reportParams.put("noImprimirFecha", noImprimirFecha);

		// Twelve zeros only seed the accumulators below. BigDecimal is immutable, so reassigning a
		// local leaves the array untouched.
		BigDecimal[] balanceRawData = new BigDecimal[12];
		for(int i=0;i<balanceRawData.length;i++) {
			balanceRawData[i] = NumericUtils.ZERO;
		}
		
		// The s and suma values collect mayor accounts that tipoMov hides, reported as
		// noPrintable. The g values collect every mayor account for the balance checks.
		BigDecimal sIniDeudBalance = balanceRawData[0];
		BigDecimal sIniAcreBalance = balanceRawData[1];
		BigDecimal sumaCargos = balanceRawData[2];
		BigDecimal sumaAbonos = balanceRawData[3];
		BigDecimal sFinDeudBalance = balanceRawData[4];
		BigDecimal sFinAcreBalance = balanceRawData[5];
		
		BigDecimal gsIniDeudBalance = balanceRawData[6];
		BigDecimal gsIniAcreBalance = balanceRawData[7];
		BigDecimal gSumaCargos = balanceRawData[8];
		BigDecimal gSumaAbonos = balanceRawData[9];
		BigDecimal gsFinDeudBalance = balanceRawData[10];
		BigDecimal gsFinAcreBalance = balanceRawData[11];
		
		List<CuentaBalanzaComprobacion> finalData = new ArrayList<>();
		List<String> errorList = new ArrayList<>();
		for(CuentaContableTreeDto s: sortedCuentas) {		
			// Uses the same show rules as addMovimientosCuenta: 1 always, 2 movements in the
			// subtree, 3 a non-zero ending balance somewhere in the subtree, 4 both, 5 either.
			boolean showCuenta = (
				tipoMov==1 || 
				(tipoMov==2 && tieneMovimientos(s, movimientosMap)) ||
				(tipoMov==3 && tieneSaldoPendiente(s, saldoInicial, movimientosMap)) ||
				(tipoMov==4 && tieneMovimientos(s, movimientosMap) && tieneSaldoPendiente(s, saldoInicial, movimientosMap)) ||
				(tipoMov==5 && (tieneMovimientos(s, movimientosMap) || tieneSaldoPendiente(s, saldoInicial, movimientosMap))));
			
			// A leaf with movements must be mayor or have a mayor ancestor. If not, a warning is
			// added and the account is skipped, so its amounts stay out of every total.
			if(s.getHijos()==null && tieneMovimientos(s, movimientosMap)) {
				//Verificar jerarquia
				int parentId = s.getSubcuentaDeId();
				boolean hasMayorParent = s.isMayor();
				// Climbs through cuentasMap until a mayor is found or the chain reaches a parent
				// id of 0 or below.
				while(parentId>0 && !hasMayorParent) {
					CuentaContableTreeDto parent=cuentasMap.get(parentId);
					hasMayorParent|=parent.isMayor();
					parentId=parent.getSubcuentaDeId();
				}				
				if(!hasMayorParent) {					
					errorList.add("Error, la cuenta " + s.getCuenta() + " " +s.getNombre() + " no pertenece a ninguna cuenta de mayor");
					continue;
				}
			}
			
			// Charges and credits include all descendants, so a mayor's figures cover its whole
			// subtree.
			BigDecimal[] rawData=sumarSaldosCuenta(s, movimientosMap);
			
			BigDecimal cCargos = rawData[0];
			BigDecimal cAbonos = rawData[1];
			
			BigDecimal sIni = NumericUtils.safeBg(saldoInicial.get(s.getId()));
			BigDecimal sFin = sIni;
			
			// A Deudora closing balance is the opening balance plus charges minus credits, and any
			// other nature uses the reverse. Example: opening 1,000, charges 200 and credits 50
			// give 1,150 for Deudora and 850 for Acreedora.
			if("Deudora".equals(s.getNaturaleza())) {				
				sFin = NumericUtils.bgDel(NumericUtils.bgAdd(sFin, cCargos), cAbonos);
				// Only mayor accounts add to the grand totals. Their charges and credits already
				// include their subaccounts, so a subaccount is not counted twice.
				if(s.isMayor()) {	
					gSumaCargos = NumericUtils.bgAdd(gSumaCargos, cCargos);
					gSumaAbonos = NumericUtils.bgAdd(gSumaAbonos, cAbonos);
					
					gsIniDeudBalance = NumericUtils.bgAdd(gsIniDeudBalance, sIni);
					gsFinDeudBalance = NumericUtils.bgAdd(gsFinDeudBalance, sFin);
				}
			} else {
				sFin = NumericUtils.bgDel(NumericUtils.bgAdd(sFin, cAbonos), cCargos);
				if(s.isMayor()) {
					gSumaCargos = NumericUtils.bgAdd(gSumaCargos, cCargos);
					gSumaAbonos = NumericUtils.bgAdd(gSumaAbonos, cAbonos);
					
					gsIniAcreBalance = NumericUtils.bgAdd(gsIniAcreBalance, sIni);
					gsFinAcreBalance = NumericUtils.bgAdd(gsFinAcreBalance, sFin);
				}
			}
						
			// A hidden mayor account adds to the noPrintable totals. A hidden non-mayor account
			// adds nothing more and does not print.
			if(!showCuenta) {
				if(!s.isMayor()) {
					continue;
				}
				sumaCargos = NumericUtils.bgAdd(sumaCargos, cCargos);
				sumaAbonos = NumericUtils.bgAdd(sumaAbonos, cAbonos);				
				if("Deudora".equals(s.getNaturaleza())) {
					sIniDeudBalance = NumericUtils.bgAdd(sIniDeudBalance,sIni);
					sFinDeudBalance=NumericUtils.bgAdd(sFinDeudBalance, sFin);
				} else {
					sIniAcreBalance = NumericUtils.bgAdd(sIniAcreBalance,sIni);
					sFinAcreBalance=NumericUtils.bgAdd(sFinAcreBalance, sFin);
				}
				continue;
			}
			
			CuentaBalanzaComprobacion cbr = new CuentaBalanzaComprobacion();
			cbr.setCuenta(s.getCuenta());
			cbr.setNombre(s.getNombre());
			cbr.setNaturaleza(s.getNaturaleza());
			cbr.setMayor(s.isMayor());
			cbr.setSaldoInicial(sIni);
			cbr.setCargos(cCargos);
			cbr.setAbonos(cAbonos);
			cbr.setSaldoActual(sFin);		
			
			finalData.add(cbr);	
		}
		
		// The debit-nature and credit-nature mayor totals must agree at opening, for movements and
		// at closing. A mismatch becomes a warning in avisos, and no exception is thrown.
		if(!NumericUtils.eq(gsIniDeudBalance, gsIniAcreBalance)) {
			errorList.add("Error, las sumas de saldos iniciales no coincide");
		}
		if(!NumericUtils.eq(gSumaCargos, gSumaAbonos)) {
			errorList.add("Error, el total de cargos y abonos no coincide");
		}
		if(!NumericUtils.eq(gsFinDeudBalance, gsFinAcreBalance)) {
			errorList.add("Error, las sumas de saldos actuales no coincide");
		}
		
		reportParams.put("noPrintableSaldoInicialDeudor", sIniDeudBalance);
		reportParams.put("noPrintableSaldoInicialAcreedor", sIniAcreBalance);
		reportParams.put("noPrintableCargos", sumaCargos);
		reportParams.put("noPrintableAbonos", sumaAbonos);
		reportParams.put("noPrintableSaldoFinalDeudor", sFinDeudBalance);
		reportParams.put("noPrintableSaldoFinalAcreedor", sFinAcreBalance);	
		
		reportParams.put("totalSaldoInicialDeudor", gsIniDeudBalance);
		reportParams.put("totalSaldoInicialAcreedor", gsIniAcreBalance);
		reportParams.put("totalCargos", gSumaCargos);
		reportParams.put("totalAbonos", gSumaAbonos);
		reportParams.put("totalSaldoFinalDeudor", gsFinDeudBalance);
		reportParams.put("totalSaldoFinalAcreedor", gsFinAcreBalance);
		reportParams.put("movs", finalData);
		reportParams.put("avisos", errorList);
		
		return reportParams;
	}

	/**
	 * Regresa la sumatoria de los cargos y abonos de la cuenta contable
	 * @param cuenta cuenta contable a sumar
	 * @param movimientosMap de movimientos contables asociados a la cuenta
	 * @return Arreglo que contiene en la posición 0 al cargo y la posición 1 con los abonos
	 */
	private BigDecimal[] sumarSaldosCuenta(CuentaContableTreeDto cuenta, 
									   Map<Integer,List<MovimientoCuenta>> movimientosMap) {
		// Post-order sum: the totals returned by each child plus the node's own movements. A node
		// with neither returns two zeros.
		List<MovimientoCuenta> items = movimientosMap.get(cuenta.getId());
		BigDecimal cargos = NumericUtils.ZERO;
		BigDecimal abonos = NumericUtils.ZERO;
		if(cuenta.getHijos()!=null) {
			for(CuentaContableTreeDto hijo : (List<CuentaContableTreeDto>)(List)cuenta.getHijos()) {
				BigDecimal[] rawData = sumarSaldosCuenta(hijo, movimientosMap);
				cargos= NumericUtils.bgAdd(cargos, rawData[0]);
				abonos= NumericUtils.bgAdd(abonos, rawData[1]);
			}
		}
		if(items!=null) {
			for(MovimientoCuenta mc : items) {				
				cargos = NumericUtils.bgAdd(cargos, mc.getCargo());
				abonos = NumericUtils.bgAdd(abonos, mc.getAbono());
			}
		}
		return new BigDecimal[] {cargos, abonos};
	}
		
	/**
	 * Builds the monthly income statement with a year-to-date column. Result-type mayor accounts
	 * are split into income and expense and grouped under their parents. Each gets a month amount
	 * and a year-to-date amount, and every figure is also shown as a percentage of total income.
	 */
	@Override
	public Map<String, Object> buildMonthlyData(int ejercicio, 
												int mes, 
												int tipoMov) {		
		Date from = null;
		Date to = null;
		Date fromToEnd = null;
		
		// The calendar is set to January 1 of ejercicio at 00:00:00.000, which becomes the start
		// of the year-to-date range.
		Calendar calendario = DateUtils.getCalendar();
		calendario.set(Calendar.YEAR, ejercicio);
		calendario.set(Calendar.MONTH, 0);
		calendario.set(Calendar.DAY_OF_MONTH, 1);
		calendario.set(Calendar.HOUR_OF_DAY, 0);
		calendario.set(Calendar.MINUTE, 0);
		calendario.set(Calendar.SECOND, 0);
		calendario.set(Calendar.MILLISECOND, 0);
		
		from=calendario.getTime();			
		// For example, mes 2 makes "to" the first of March and fromToEnd the last millisecond of
		// March.
		calendario.add(Calendar.MONTH, mes);
		to=calendario.getTime();
		calendario.add(Calendar.MONTH, 1);
		calendario.add(Calendar.MILLISECOND, -1);
		fromToEnd = calendario.getTime();
		
		final List<CuentaContableDto> items = empresaDataContext.cuentaContableDao()
				.find(null, null, 
						-1, -1);
		Collections.sort(items, new CuentaContableComparator());
		// Tree nodes are keyed by id so that parents can be found both while linking and while
		// grouping.
		Map<Integer,CuentaContableTreeDto> map=items.stream()
				.map((c)->CuentaContableTreeDto.toNormal(c))
				.collect(Collectors.toMap(c->c.getId(),c->c));
		
		//SIN AGRUPADOR ACREEDOR
		CuentaContableDto sinAcreedor = new CuentaContableDto();
		// Two synthetic parent nodes, with ids -10 and -20, collect top-level income and expense
		// accounts. Their negative ids are what the code later tests with getId()<0.
		sinAcreedor.setId(-10);
		sinAcreedor.setCuenta("");
		sinAcreedor.setNombre("Sin Agrupador");
		sinAcreedor.setNaturaleza("Acreedora");
		map.put(sinAcreedor.getId(), CuentaContableTreeDto.toNormal(sinAcreedor));
		
		//SIN AGRUPADOR DEUDOR
		CuentaContableDto sinDeudor = new CuentaContableDto();
		sinDeudor.setId(-20);
		sinDeudor.setCuenta("");
		sinDeudor.setNombre("Sin Agrupador");
		sinDeudor.setNaturaleza("Deudora");
		map.put(sinDeudor.getId(), CuentaContableTreeDto.toNormal(sinDeudor));
		
		List<Integer> ingresosIds = new ArrayList<>();
		List<Integer> egresosIds = new ArrayList<>();
		
		// Links each node to its parent. It then classifies result-type mayor accounts whose
		// grouping code is non-blank and does not start with 3: codes starting with 4 are income,
		// and all others are expense.
		for(CuentaContableDto item : items) {
			CuentaContableTreeDto ingresoNode = map.get(item.getId());
			if(item.getSubcuentaDeId()>0) {
				map.get(item.getSubcuentaDeId()).agregarHijo(ingresoNode);
			}
			
			if(ingresoNode.isMayor() && "Resultados".equals(ingresoNode.getTipo()) && 
					 StringUtils.isNotBlank(ingresoNode.getCodigoAgrupador()) &&
					 !ingresoNode.getCodigoAgrupador().startsWith("3")) {
				if(ingresoNode.getCodigoAgrupador().startsWith("4")) {
					ingresosIds.add(ingresoNode.getId());
					// A top-level income account is moved under the synthetic -10 node so that it
					// still belongs to a group. Expenses go under -20 in the same way.
					if(ingresoNode.getSubcuentaDeId()==0) {
						ingresoNode.setSubcuentaDeId(-10);//SIN AGRUPADOR ACREEDOR
					}
				} else {
					egresosIds.add(ingresoNode.getId());
					if(ingresoNode.getSubcuentaDeId()==0) {
						ingresoNode.setSubcuentaDeId(-20);//SIN AGRUPADOR DEUDOR
					}
				} 
			}
		} 
		
		// Both lists must be non-empty, or Assert throws with the configuration message and no
		// query runs.
		Assert.notEmpty(ingresosIds, "No existen cuentas de ingreso configuradas "
				+ "(deben estar asociadas al cat\u00e1logo del SAT)");
		Assert.notEmpty(egresosIds, "No existen cuentas de egreso configuradas "
				+ "(deben estar asociadas al cat\u00e1logo del SAT)");
		
		List<Integer> ids = new ArrayList<>(ingresosIds);
		ids.addAll(egresosIds);
		
		// This projection is shared by both queries and signs each account's sum by its nature.
		ProjectionList projection=Projections.createList()
				.add(Projections.property("cc.id","id"))				
				.add(Projections.sql("sum(case when cc.naturaleza = 'Deudora' then m.cargo-m.abono else m.abono-m.cargo end)", "sum"));
		
		// Month amounts cover the selected month only and leave out pólizas with periodo above 12.
		List<Object[]> mensual = this.queryList(Query.select(getConnectionProvider().getSchema(), 
							"polizamov_cuenta as e")
					.setProjection(projection)
					.add(Restrictions.bw("p.fecha", to, fromToEnd))
					.add(Restrictions.le("p.periodo", 12))
					.add(Restrictions.in("e.cuenta_id", ids))
					.leftJoin("cuentacontable as cc", 
							"cc.id", "e.cuenta_id")
					.leftJoin("polizamovimiento as m",
							  "m.id", "e.movimiento_id")
					.leftJoin("poliza as p", 
							  "p.id", "m.poliza_id")
					.addGroupBy("cc.id"), 
					new SumaAcumuladaMapper(this));
		// Each SumaAcumuladaMapper row is read as [account id, amount]. Accounts with no rows
		// default to zero through getOrDefault.
		Map<Integer,BigDecimal> mensualData = new HashMap<>();
		for(Object[] item : mensual) {
			mensualData.put((Integer)item[0], (BigDecimal)item[1]);
		}
		
		// Year-to-date amounts run from January 1 to the end of the selected month, with the same
		// periodo limit.
		List<Object[]> acumuladoLista = this.queryList(Query.select(getConnectionProvider().getSchema(), 
								"polizamov_cuenta as e")
						.setProjection(projection)
						.add(Restrictions.bw("p.fecha", from, fromToEnd))
						.add(Restrictions.le("p.periodo", 12))
						.add(Restrictions.in("e.cuenta_id", ids))
						.leftJoin("cuentacontable as cc", 
								"cc.id", "e.cuenta_id")
						.leftJoin("polizamovimiento as m",
								  "m.id", "e.movimiento_id")
						.leftJoin("poliza as p", 
								  "p.id", "m.poliza_id")
						.addGroupBy("cc.id"), 
						new SumTotalRowMapper(this));
		Map<Integer,BigDecimal> acumuladoData = new HashMap<>();
		for(Object[] item : acumuladoLista) {
			acumuladoData.put((Integer)item[0], (BigDecimal)item[1]);
		}
				
		// A LinkedHashMap keeps the groups in the order their first account appears, which follows
		// the comparator-sorted account list.
		Map<CuentaContableTreeDto,List<CuentaContableTreeDto>> ingresoGroups= new LinkedHashMap<>();
		
		BigDecimal totalIngresoPeriodo = NumericUtils.ZERO;
		BigDecimal totalIngresoAcumulado = NumericUtils.ZERO;
		for(Integer item : ingresosIds) {
			CuentaContableTreeDto c = map.get(item);
			CuentaContableTreeDto parent=map.get(c.getSubcuentaDeId());
			
			if(!ingresoGroups.containsKey(parent)) {
				ingresoGroups.put(parent, new ArrayList<>());
			}
			ingresoGroups.get(parent).add(c);

			BigDecimal insert = mensualData.getOrDefault(c.getId(), NumericUtils.ZERO);
			BigDecimal insert2 = acumuladoData.getOrDefault(c.getId(), NumericUtils.ZERO);
			
			// Income counts Acreedora accounts as positive and subtracts Deudora income accounts.
			// Example: sales of 1,000 and returns of 50 recorded as Deudora give 950.
			boolean isCredito = "Acreedora".equals(c.getNaturaleza());
			totalIngresoPeriodo = (isCredito ? CfdiReportUtils.sumAmounts(totalIngresoPeriodo, insert)
												: CfdiReportUtils.subtractAmounts(totalIngresoPeriodo, insert));
			totalIngresoAcumulado = (isCredito ? CfdiReportUtils.sumAmounts(totalIngresoAcumulado, insert2)
		                 		  				: CfdiReportUtils.subtractAmounts(totalIngresoAcumulado, insert2));
		}
		// These effectively final copies let the lambda below read the totals.
		BigDecimal finalTotalIngresoPeriodo = totalIngresoPeriodo;
		BigDecimal finalTotalIngresoAcumulado = totalIngresoAcumulado;
		
		Map<CuentaContableTreeDto,List<CuentaContableTreeDto>> egresosGroups = new LinkedHashMap<>();		
		for(Integer egresoId : egresosIds) {
			CuentaContableTreeDto c = map.get(egresoId);
			CuentaContableTreeDto parent=map.get(c.getSubcuentaDeId());
			if(!egresosGroups.containsKey(parent)) {
				egresosGroups.put(parent, new ArrayList<>());
			}
			egresosGroups.get(parent).add(c);
		}
		
		// Builds one grouper per parent with its listed accounts. Account percentages, for
		// expenses as well, are taken against total income. In group totals, accounts of the given
		// nature add and the others subtract.
		BiFunction<Map<CuentaContableTreeDto, List<CuentaContableTreeDto>>,
			String,
			List<EstadoResultadosPorPeriodoConAcumuladoAgrupador>> process = (groups,naturaleza) -> {
			
			List<EstadoResultadosPorPeriodoConAcumuladoAgrupador> resultado = new ArrayList<>();
			for(CuentaContableTreeDto parent : groups.keySet()) {
				EstadoResultadosPorPeriodoConAcumuladoAgrupador item = new EstadoResultadosPorPeriodoConAcumuladoAgrupador();
				item.setId(parent.getId());
				item.setCuenta(parent.getCuenta());
				item.setNombre(parent.getNombre());
				item.setPeriodoTotal(NumericUtils.ZERO);
				item.setPeriodoPorcentaje(NumericUtils.ZERO);
				item.setAcumuladoTotal(NumericUtils.ZERO);
				item.setAcumuladoPorcentaje(NumericUtils.ZERO);
				item.setCuentas(new ArrayList<>());
				
				resultado.add(item);
				
				for(CuentaContableTreeDto cuenta : groups.get(parent)) {
					BigDecimal itemPeriodo = mensualData.getOrDefault(cuenta.getId(), NumericUtils.ZERO);
					BigDecimal itemAcumulado =  acumuladoData.getOrDefault(cuenta.getId(), NumericUtils.ZERO);
					
					// tipoMov 1 lists every account, and 2 lists only accounts with a month or
					// year-to-date amount. Any other value lists none, which leaves empty groups
					// with zero totals.
					if(tipoMov==1 || (tipoMov==2 && (!NumericUtils.eqZero(itemPeriodo) || !NumericUtils.eqZero(itemAcumulado)))) {
						EstadoResultadosPorPeriodoConAcumulado acumulado = new EstadoResultadosPorPeriodoConAcumulado();
						acumulado.setId(cuenta.getId());
						acumulado.setCuenta(cuenta.getCuenta());
						acumulado.setNombre(cuenta.getNombre());
						acumulado.setNaturaleza(cuenta.getNaturaleza());
						acumulado.setPeriodo(itemPeriodo);
						// Both percentages come from NumericUtils.bgPercentOf against the income
						// totals computed above.
						acumulado.setPeriodoPorcentaje(NumericUtils.bgPercentOf(itemPeriodo, finalTotalIngresoPeriodo));
						acumulado.setAcumulado(itemAcumulado);
						acumulado.setAcumuladoPorcentaje(NumericUtils.bgPercentOf(itemAcumulado, finalTotalIngresoAcumulado));
		
						item.getCuentas().add(acumulado);
						
						if(naturaleza.equals(cuenta.getNaturaleza())) {
							item.setPeriodoTotal(CfdiReportUtils.sumAmounts(item.getPeriodoTotal(), 
									acumulado.getPeriodo()));
							item.setPeriodoPorcentaje(CfdiReportUtils.sumAmounts(item.getPeriodoPorcentaje(), 
									acumulado.getPeriodoPorcentaje()));
							item.setAcumuladoTotal(CfdiReportUtils.sumAmounts(item.getAcumuladoTotal(), 
									acumulado.getAcumulado()));
							item.setAcumuladoPorcentaje(CfdiReportUtils.sumAmounts(item.getAcumuladoPorcentaje(), 
									acumulado.getAcumuladoPorcentaje()));
						} else {
							item.setPeriodoTotal(CfdiReportUtils.subtractAmounts(item.getPeriodoTotal(), 
									acumulado.getPeriodo()));
							item.setPeriodoPorcentaje(CfdiReportUtils.subtractAmounts(item.getPeriodoPorcentaje(), 
									acumulado.getPeriodoPorcentaje()));
							item.setAcumuladoTotal(CfdiReportUtils.subtractAmounts(item.getAcumuladoTotal(), 
									acumulado.getAcumulado()));
							item.setAcumuladoPorcentaje(CfdiReportUtils.subtractAmounts(item.getAcumuladoPorcentaje(), 
									acumulado.getAcumuladoPorcentaje()));
						}
					}
				}
			}
			//Colocar al principio el agrupador sin id
			for(int i=0;i<resultado.size();i++){
				// Only the first negative-id group is moved. The loop breaks right after moving
				// it, so the shifted indexes are never read.
				EstadoResultadosPorPeriodoConAcumuladoAgrupador item=resultado.get(i);
				if(item.getId()<0) {
					resultado.remove(i);
					resultado.add(0, item);
					break;
				}
			}
			return resultado;
		};
		
		List<EstadoResultadosPorPeriodoConAcumuladoAgrupador> ingresosGroup = process.apply(ingresoGroups, "Acreedora");
		List<EstadoResultadosPorPeriodoConAcumuladoAgrupador> egresosGroup = process.apply(egresosGroups, "Deudora");		
		
		BigDecimal totalEgresosPeriodo = NumericUtils.ZERO;
		BigDecimal totalEgresosAcumulado = NumericUtils.ZERO;
		// Expense totals add Deudora accounts and subtract Acreedora ones. Accounts that tipoMov
		// hid still count here.
		for(CuentaContableTreeDto parent : egresosGroups.keySet()) {
			for(CuentaContableTreeDto c : egresosGroups.get(parent)) {										
				BigDecimal itemPeriodo = mensualData.getOrDefault(c.getId(), NumericUtils.ZERO);
				BigDecimal itemAcumulado = acumuladoData.getOrDefault(c.getId(), NumericUtils.ZERO);

				boolean isDebito = "Deudora".equals(c.getNaturaleza());
				totalEgresosPeriodo = (isDebito ? CfdiReportUtils.sumAmounts(totalEgresosPeriodo, itemPeriodo)
											: CfdiReportUtils.subtractAmounts(totalEgresosPeriodo, itemPeriodo));							
				totalEgresosAcumulado = (isDebito ? CfdiReportUtils.sumAmounts(totalEgresosAcumulado, itemAcumulado)
									: CfdiReportUtils.subtractAmounts(totalEgresosAcumulado, itemAcumulado));						   
			}
		}
		
		// Profit is income minus expenses, for both the month and the year to date.
		BigDecimal utilidadPeriodo = NumericUtils.bgDel(totalIngresoPeriodo, totalEgresosPeriodo);
		BigDecimal utilidadAcumulado = NumericUtils.bgDel(totalIngresoAcumulado, totalEgresosAcumulado); 		
		
		int defaultConfg=0;
		boolean noImprimirFecha;
		// Uses the same configuration keys as buildDetailData.
		if(empresaDataContext.configuracionDao().getBoolean("__032__")) {
			noImprimirFecha = empresaDataContext.configuracionDao().getBoolean("__035__");
		} else {
			noImprimirFecha = globalDataContext.globalConfiguracionDao().getBoolean("__152__");
		}
		
		// Ids above zero are real parent accounts. For a synthetic group, the ids of its member
		// accounts are added instead, so each id list covers everything in its total.
		List<Integer> cuentasIngresosTotal = ingresosGroup.stream()
				.filter(e->e.getId()>0)
				.map(e->e.getId())
				.collect(Collectors.toList());
		List<Integer> cuentasEgresosTotal = egresosGroup.stream()
				.filter(e->e.getId()>0)
				.map(e->e.getId())
				.collect(Collectors.toList());
		
		ingresosGroup.stream()
		.filter((e)->e.getId()<0)
		.findAny()
		.ifPresent((e)->cuentasIngresosTotal.addAll(e.getCuentas()
				.stream()
				.map(cuenta->cuenta.getId())
				.collect(Collectors.toList())));
		
		// The expense group without a parent is taken out of egresos and passed as egresosSin. The
		// income group without a parent stays first in ingresos.
		EstadoResultadosPorPeriodoConAcumuladoAgrupador egSin = egresosGroup.stream()
				.filter(e->e.getId()<0)
				.findAny()
				.orElse(null);
		if(egSin!=null) {
			egresosGroup.remove(egSin);
			cuentasEgresosTotal.addAll(egSin.getCuentas().stream()
					.map(e->e.getId())
					.collect(Collectors.toList()));
		}
		
		EmpresaDto empresa = globalDataContext.globalEmpresaDao()
				.findBySchema(getConnectionProvider().getSchema());
		
		Map<String, Object> reportParams= new HashMap<>();
		reportParams.put("persona", empresa.getNombre());
		reportParams.put("rfc", empresa.getRfc());
		reportParams.put("desde", from);
		reportParams.put("hasta", fromToEnd);
		reportParams.put("totalIngresosPeriodo", totalIngresoPeriodo);
		// Income percentages are fixed at 100 rather than computed.
		reportParams.put("totalIngresosPeriodoPercent", NumericUtils.ONE_HUNDRED);
		reportParams.put("totalIngresosAcumulado", totalIngresoAcumulado);
		reportParams.put("totalIngresosAcumuladoPercent", NumericUtils.ONE_HUNDRED);
		reportParams.put("totalEgresosPeriodo", totalEgresosPeriodo);
		reportParams.put("totalEgresosPeriodoPercent", NumericUtils.bgPercentOf(totalEgresosPeriodo, totalIngresoPeriodo));
		reportParams.put("totalEgresosAcumulado", totalEgresosAcumulado);
		reportParams.put("totalEgresosAcumuladoPercent", NumericUtils.bgPercentOf(totalEgresosAcumulado, totalIngresoAcumulado));
		reportParams.put("utilidadPeriodo", utilidadPeriodo);
		reportParams.put("utilidadPeriodoPercent", NumericUtils.bgPercentOf(utilidadPeriodo, totalIngresoPeriodo));
		reportParams.put("utilidadAcumulado", utilidadAcumulado);
		reportParams.put("utilidadAcumuladoPercent", NumericUtils.bgPercentOf(utilidadAcumulado, totalIngresoAcumulado));
		reportParams.put("ingresos", ingresosGroup);
		reportParams.put("egresos", egresosGroup);
		reportParams.put("egresosSin", egSin);
		// The template receives each id list as one comma-joined string, for example "12,15,40".
		reportParams.put("cuentasIngresosTotal", cuentasIngresosTotal.stream()
				.map((e)->Integer.toString(e))
				.collect(Collectors.joining(",")));
		reportParams.put("cuentasEgresosTotal", cuentasEgresosTotal.stream()
				.map((e)->Integer.toString(e))
				.collect(Collectors.joining(",")));
		reportParams.put("noImprimirFecha", noImprimirFecha);
		
		return reportParams;
	}
	
	/**
	 * Builds the income statement comparing this year with last year. Result-type mayor accounts
	 * are split by nature, and each side sums either one month (tipoPol 1) or the whole year
	 * restricted to periodo above 12, for the current and the previous year. The method then adds
	 * differences and percentages.
	 */
	@Override
	public Map<String, Object> buildDetailData(int ejercicio, int mes, int tipoPol, int tipoMov) {	
		Date fromCurrent = null;
		Date toCurrent = null;
		Date fromLastYear = null;
		Date toLastYear = null;
		
		Calendar calendario = DateUtils.getCalendar();
		calendario.set(Calendar.YEAR, ejercicio);
		calendario.set(Calendar.MONTH, 0);
		calendario.set(Calendar.DAY_OF_MONTH, 1);
		calendario.set(Calendar.HOUR_OF_DAY, 0);
		calendario.set(Calendar.MINUTE, 0);
		calendario.set(Calendar.SECOND, 0);
		calendario.set(Calendar.MILLISECOND, 0);
		
		// mes is a zero-based offset from January. The range runs from the month's first instant
		// to its last millisecond.
		if(tipoPol==1) {
			calendario.add(Calendar.MONTH, mes);
			fromCurrent=calendario.getTime();			
			calendario.add(Calendar.MONTH, 1);
			calendario.add(Calendar.MILLISECOND, -1);
			toCurrent = calendario.getTime();
		} else {
			// Any other tipoPol covers the whole year up to its last millisecond.
			fromCurrent=calendario.getTime();
			calendario.add(Calendar.YEAR, 1);
			calendario.add(Calendar.MILLISECOND, -1);
			toCurrent=calendario.getTime();
		}
		
		// Both bounds move back one year to give the comparison range.
		calendario.setTime(fromCurrent);
		calendario.add(Calendar.YEAR, -1);
		fromLastYear=calendario.getTime();
		calendario.setTime(toCurrent);
		calendario.add(Calendar.YEAR, -1);
		toLastYear=calendario.getTime();
		
		final List<CuentaContableDto> cuentas = empresaDataContext.cuentaContableDao()
				.find(null, null, 
						-1, -1);
		Collections.sort(cuentas, new CuentaContableComparator());
		Map<Integer,CuentaContableTreeDto> map=new HashMap<>();
		for(CuentaContableDto cuenta : cuentas) {
			map.put(cuenta.getId(), CuentaContableTreeDto.toNormal(cuenta));
		}
		
		List<CuentaContableTreeDto> ingresoCuentas = new ArrayList<>();
		List<CuentaContableTreeDto> egresoCuentas = new ArrayList<>();
		List<Integer> raices=new ArrayList<>();
		
		for(CuentaContableDto cuenta : cuentas) {
			CuentaContableTreeDto tData = map.get(cuenta.getId());
			if(cuenta.getSubcuentaDeId()>0) {
				map.get(cuenta.getSubcuentaDeId()).agregarHijo(tData);
			}
			// Acreedora result mayors are treated as income and all others as expenses. raices
			// holds both groups for the two queries.
			if(tData.isMayor() && "Resultados".equals(tData.getTipo())) {
				if("Acreedora".equals(tData.getNaturaleza())) {
					ingresoCuentas.add(tData);
				} else {
					egresoCuentas.add(tData);
				}
				raices.add(tData.getId());
			}
		}
		
		ProjectionList projection = Projections.createList();
		projection.add(Projections.property("cc.id","id"));
		// tipoPol 1 signs sums by nature as elsewhere. Any other value reverses the sign, so a
		// Deudora account gives credits minus charges.
		if(tipoPol==1) {
			projection.add(Projections.sql("sum(case when cc.naturaleza = 'Deudora' then m.cargo-m.abono else m.abono-m.cargo end)", "sum"));
		} else {
			projection.add(Projections.sql("sum(case when cc.naturaleza = 'Deudora' then m.abono-m.cargo else m.cargo-m.abono end)", "sum"));
		}
		Query queryMonth=Query.select(getConnectionProvider().getSchema(), "polizamov_cuenta as e")
				.setProjection(projection)
				.add(Restrictions.bw("p.fecha", fromCurrent, toCurrent))
				.add(Restrictions.in("e.cuenta_id", raices))
				.leftJoin("cuentacontable as cc", "cc.id", "e.cuenta_id")
				.leftJoin("polizamovimiento as m",	"m.id", "e.movimiento_id")				
				.leftJoin("poliza as p", "p.id", "m.poliza_id")
				.addGroupBy("cc.id");
		// The periodo limit matches the mode: 12 or below for a month, above 12 for a year.
		if(tipoPol==1) {
			queryMonth.add(Restrictions.le("p.periodo", 12));
		} else {
			queryMonth.add(Restrictions.gt("p.periodo", 12));
		}
		List<Object[]> lista=queryList(queryMonth, new SumaMapper(this));
		Map<Integer,BigDecimal> currentYearData = new HashMap<>();
		for(Object[] item : lista) {
			currentYearData.put((Integer)item[0], (BigDecimal)item[1]);
		}
		
		ProjectionList projection2 = Projections.createList();
		projection2.add(Projections.property("cc.id","id"));		
		if(tipoPol==1) {
			projection2.add(Projections.sql("sum(case when cc.naturaleza = 'Deudora' then m.cargo-m.abono else m.abono-m.cargo end)", "sum"));
		} else {
			projection2.add(Projections.sql("sum(case when cc.naturaleza = 'Deudora' then m.abono-m.cargo else m.cargo-m.abono end)", "sum"));
		}
		Query queryPrevMonth=Query.select(getConnectionProvider().getSchema(), "polizamov_cuenta as e")
				.setProjection(projection2)
				.add(Restrictions.bw("p.fecha", fromLastYear, toLastYear))
				.add(Restrictions.in("e.cuenta_id", raices))
				.leftJoin("cuentacontable as cc", "cc.id", "e.cuenta_id")
				.leftJoin("polizamovimiento as m",	"m.id", "e.movimiento_id")				
				.leftJoin("poliza as p", "p.id", "m.poliza_id")
				.addGroupBy("cc.id");
		if(tipoPol==1) {
			queryPrevMonth.add(Restrictions.le("p.periodo", 12));
		} else {
			queryPrevMonth.add(Restrictions.gt("p.periodo", 12));
		}		
		// Each SumRowMapper row is read as [account id, sum]. Accounts with no rows fall back to
		// zero through safeBg.
		List<Object[]> lista2=queryList(queryPrevMonth, new SumRowMapper(this));
		Map<Integer,BigDecimal> previousYearData = new HashMap<>();
		for(Object[] item : lista2) {
			previousYearData.put((Integer)item[0], (BigDecimal)item[1]);
		}
		
		BigDecimal totalIngresosActual = NumericUtils.ZERO;
		BigDecimal totalIngresosAnterior = NumericUtils.ZERO;
		BigDecimal totalIngresosDiff = NumericUtils.ZERO;
		BigDecimal totalEgresosActual = NumericUtils.ZERO;
		BigDecimal totalEgresosAnterior = NumericUtils.ZERO;
		BigDecimal totalEgresosDiff = NumericUtils.ZERO;
		
		// Totals include every account, even those tipoMov later leaves unlisted.
		for(CuentaContableTreeDto cuenta : ingresoCuentas) {
			totalIngresosActual = NumericUtils.bgAdd(totalIngresosActual, NumericUtils.safeBg(currentYearData.get(cuenta.getId())));
			totalIngresosAnterior = NumericUtils.bgAdd(totalIngresosAnterior, NumericUtils.safeBg(previousYearData.get(cuenta.getId())));
		}
		totalIngresosDiff = NumericUtils.bgDel(totalIngresosActual, totalIngresosAnterior);
		for(CuentaContableTreeDto cuenta : egresoCuentas) {
			totalEgresosActual = NumericUtils.bgAdd(totalEgresosActual, NumericUtils.safeBg(currentYearData.get(cuenta.getId())));
			totalEgresosAnterior = NumericUtils.bgAdd(totalEgresosAnterior, NumericUtils.safeBg(previousYearData.get(cuenta.getId())));
		}
		totalEgresosDiff = NumericUtils.bgDel(totalEgresosActual, totalEgresosAnterior);
		
		List<EstadoResultadosAnioActualVsAnterior> acreedoras = new ArrayList<>();
		for(CuentaContableTreeDto cuenta : ingresoCuentas) {
			BigDecimal actual = NumericUtils.safeBg(currentYearData.get(cuenta.getId()));
			BigDecimal anterior = NumericUtils.safeBg(previousYearData.get(cuenta.getId()));
			// tipoMov 1 lists every income account, and 2 lists those with a current or previous
			// amount. Other values list none.
			if(tipoMov==1 || (tipoMov==2 && (!NumericUtils.eqZero(actual) || !NumericUtils.eqZero(anterior)))) {
				EstadoResultadosAnioActualVsAnterior row = new EstadoResultadosAnioActualVsAnterior();
				row.setCuenta(cuenta.getCuenta());
				row.setNombre(cuenta.getNombre());
				row.setActual(actual);
				// The current and previous percentages use the matching income total. The
				// difference percentage uses the previous year's income total.
				row.setActualPorcentaje(NumericUtils.bgPercentOf(actual, totalIngresosActual));
				row.setAnterior(anterior);
				row.setAnteriorPorcentaje(NumericUtils.bgPercentOf(anterior, totalIngresosAnterior));
				row.setDiff(NumericUtils.bgDel(actual, anterior));
				row.setDiffPorcentaje(NumericUtils.bgPercentOf(row.getDiff(), totalIngresosAnterior));
				acreedoras.add(row);
			}
		}
		
		List<EstadoResultadosAnioActualVsAnterior> deudoras = new ArrayList<>();
		for(CuentaContableTreeDto cuenta : egresoCuentas) {
			BigDecimal actual = NumericUtils.safeBg(currentYearData.get(cuenta.getId()));
			BigDecimal anterior = NumericUtils.safeBg(previousYearData.get(cuenta.getId()));
			if(tipoMov==1 || (tipoMov==2 && (!NumericUtils.eqZero(actual) || !NumericUtils.eqZero(anterior)))) {
				EstadoResultadosAnioActualVsAnterior row = new EstadoResultadosAnioActualVsAnterior();
				row.setCuenta(cuenta.getCuenta());
				row.setNombre(cuenta.getNombre());
				row.setActual(actual);
				// Expense rows also take their current and previous percentages against income
				// totals. Their difference percentage uses the account's own previous amount.
				row.setActualPorcentaje(NumericUtils.bgPercentOf(actual, totalIngresosActual));
				row.setAnterior(anterior);
				row.setAnteriorPorcentaje(NumericUtils.bgPercentOf(anterior, totalIngresosAnterior));
				row.setDiff(NumericUtils.bgDel(actual, anterior));
				row.setDiffPorcentaje(NumericUtils.bgPercentOf(row.getDiff(), anterior));
				deudoras.add(row);
			}
		}
		
		BigDecimal utilidadActual = NumericUtils.bgDel(totalIngresosActual, totalEgresosActual);
		BigDecimal utilidadAnterior = NumericUtils.bgDel(totalIngresosAnterior, totalEgresosAnterior);
		// The profit difference equals the income difference minus the expense difference, so it
		// matches utilidadActual minus utilidadAnterior.
		BigDecimal utilidadDiff = NumericUtils.bgDel(totalIngresosDiff, totalEgresosDiff);
		
		int defaultConfg=0;
		boolean noImprimirFecha;
		if(empresaDataContext.configuracionDao().getBoolean("__032__")) {
			noImprimirFecha = empresaDataContext.configuracionDao().getBoolean("__035__");
		} else {
			noImprimirFecha = globalDataContext.globalConfiguracionDao().getBoolean("__152__");
		}
		
		EmpresaDto empresa = globalDataContext.globalEmpresaDao()
				.findBySchema(getConnectionProvider().getSchema());
		
		Map<String, Object> reportParams= new HashMap<>();
		reportParams.put("persona", empresa.getNombre());
		reportParams.put("rfc", empresa.getRfc());
		// In year mode the template receives toCurrent as both desde and hasta.
		reportParams.put("desde", tipoPol==1 ? fromCurrent : toCurrent);
		reportParams.put("hasta", toCurrent);
		reportParams.put("noImprimirFecha", noImprimirFecha);
		reportParams.put("totalIngresosActual", totalIngresosActual);
		reportParams.put("totalIngresosActualPercent", NumericUtils.bgPercentOf(totalIngresosActual, totalIngresosActual));
		reportParams.put("totalIngresosAnterior", totalIngresosAnterior);
		reportParams.put("totalIngresosAnteriorPercent", NumericUtils.bgPercentOf(totalIngresosAnterior, totalIngresosAnterior));
		reportParams.put("totalIngresosDiff", totalIngresosDiff);
		reportParams.put("totalIngresosDiffPercent", NumericUtils.bgPercentOf(totalIngresosDiff, totalIngresosAnterior));
		reportParams.put("totalEgresosActual", totalEgresosActual);
		reportParams.put("totalEgresosActualPercent", NumericUtils.bgPercentOf(totalEgresosActual, totalIngresosActual));
		reportParams.put("totalEgresosAnterior", totalEgresosAnterior);
		reportParams.put("totalEgresosAnteriorPercent", NumericUtils.bgPercentOf(totalEgresosAnterior, totalIngresosAnterior));
		reportParams.put("totalEgresosDiff", totalEgresosDiff);
		reportParams.put("totalEgresosDiffPercent", NumericUtils.bgPercentOf(totalEgresosDiff, totalEgresosAnterior));
		reportParams.put("utilidadActual", utilidadActual);
		reportParams.put("utilidadActualPercent", NumericUtils.bgPercentOf(utilidadActual, totalIngresosActual));
		reportParams.put("utilidadAnterior", utilidadAnterior);
		reportParams.put("utilidadAnteriorPercent", NumericUtils.bgPercentOf(utilidadAnterior, totalIngresosAnterior));
		reportParams.put("utilidadDiff", utilidadDiff);
		reportParams.put("utilidadDiffPercent", NumericUtils.bgPercentOf(utilidadDiff, utilidadAnterior));
		reportParams.put("acreedoras", acreedoras);
		reportParams.put("deudoras", deudoras);
		
		return reportParams;
	}

	/**
	 * Builds the account annexes. For each requested id, filter mode 3 picks the account and
	 * qualifying descendants. Accounts with movements between desde and hasta are then listed with
	 * opening balance, charges, credits and closing balance.
	 */
	@Override
	public Map<String, Object> buildEntriesData(List<Integer> ids, LocalDateTime desde, LocalDateTime hasta) {
		List<CuentaContableDto> cuentas = empresaDataContext.cuentaContableDao()
				.find(null, null, 
						-1, -1);
		Collections.sort(cuentas, new CuentaContableComparator());
		Map<Integer,CuentaContableTreeDto> map=new HashMap<>();
		for(CuentaContableDto cuenta : cuentas) {
			map.put(cuenta.getId(), CuentaContableTreeDto.toNormal(cuenta));
		}
		for(CuentaContableDto cuenta : cuentas) {
			CuentaContableTreeDto tData = map.get(cuenta.getId());
			if(cuenta.getSubcuentaDeId()>0) {
				map.get(cuenta.getSubcuentaDeId()).agregarHijo(tData);
			}
		}
		
		List<CuentaContableTreeDto> sortedCuentas = new ArrayList<>();
		// Each id must exist in map, or cuenta is null and the next line throws. For a top-level
		// account the parent lookup uses key 0 and gets null unless some account has id 0.
		for(Integer id : ids) {
			CuentaContableTreeDto cuenta = map.get(id);
			CuentaContableTreeDto parent = map.get(cuenta.getSubcuentaDeId());
			// Mode 3 adds an account if it is mayor or its direct parent is mayor, and goes on
			// into its children. Duplicate or nested ids add the same accounts more than once.
			agregarCuentasFiltradas(sortedCuentas, cuenta, parent, 3, parent!=null ? parent.isMayor() : false);
		}
		
		// Opening balance before desde for the selected accounts, signed by nature. Grouping by
		// cc.id keeps toMap free of duplicate keys.
		Map<Integer,BigDecimal> saldoInicial = queryList(Query.select(this.getConnectionProvider().getSchema(),
				"polizamov_cuenta as e")
				.setProjection(Projections.createList()
						.add(Projections.property("cc.id", "id"))
						.add(Projections.sql("sum(case when cc.naturaleza = 'Deudora' then m.cargo-m.abono else m.abono-m.cargo end)",
								"saldo")))
				.add(Restrictions.lt("p.fecha", desde))
				.add(Restrictions.in("e.cuenta_id", 
						(Object)sortedCuentas.stream().map(c->c.getId()).collect(Collectors.toList())))
				.leftJoin("cuentacontable as cc", "cc.id", "e.cuenta_id")
				.leftJoin("polizamovimiento as m", "m.id", "e.movimiento_id")
				.leftJoin("poliza as p", "p.id", "m.poliza_id")
				.addGroupBy("cc.id"), new SaldoCierreMapper(this))
				.stream()
				.collect(Collectors.toMap((item)->(Integer)item[0], (item)->(BigDecimal)item[1]));
		
		// Movements in the range are loaded with no account filter, then grouped by account. Only
		// the groups for the selected subtrees are read.
		Map<Integer,List<MovimientoCuenta>> movimientosMap = queryList(Query.select(this.getConnectionProvider().getSchema(), 
				"polizamovimiento as e")
				.setProjection(Projections.createList()
						.add(Projections.property("e.cuentacontable_id","cuentaId"))
						.add(Projections.property("p.fecha"))
						.add(Projections.property("p.tipo"))
						.add(Projections.property("p.numero"))
						.add(Projections.property("e.concepto"))
						.add(Projections.property("e.referencia"))
						.add(Projections.property("e.cargo"))
						.add(Projections.property("e.abono")))
				.add(Restrictions.bw("p.fecha", desde, hasta))
				.leftJoin("poliza as p", "p.id", "e.poliza_id")
				.sortAsc("p.fecha")
				.sortAsc("p.tipo")
				.sortAsc("e.numero"), new MovimientoCuentaMapper(this))
				.stream()
				.collect(Collectors.groupingBy((e)->e.getCuentaId(), Collectors.toList()));
		
		int defaultConfg=0;
		boolean noImprimirFecha;
		if(empresaDataContext.configuracionDao().getBoolean("__032__")) {
			noImprimirFecha = empresaDataContext.configuracionDao().getBoolean("__034__");
		} else {
			noImprimirFecha = globalDataContext.globalConfiguracionDao().getBoolean("__151__");
		}
		
		List<CuentaBalanzaComprobacion> finalData = new ArrayList<>();
		for(CuentaContableTreeDto s : sortedCuentas) {
			BigDecimal[] rawData = sumarSaldosCuenta(s, movimientosMap);
			BigDecimal sIni = NumericUtils.safeBg(saldoInicial.get(s.getId()));
			BigDecimal sFin;
			if("Deudora".equals(s.getNaturaleza())) {
				sFin = CfdiReportUtils.subtractAmounts(NumericUtils.bgAdd(sIni, rawData[0]), rawData[1]);
			} else {
				sFin = CfdiReportUtils.subtractAmounts(NumericUtils.bgAdd(sIni, rawData[1]), rawData[0]);
			}
			// An account is listed only when it or a descendant has movements in the range,
			// whatever its opening balance.
			if(tieneMovimientos(s, movimientosMap)) {
				CuentaBalanzaComprobacion cbr = new CuentaBalanzaComprobacion();
				cbr.setId(s.getId());
				cbr.setCuenta(s.getCuenta());
				cbr.setNombre(s.getNombre());
				cbr.setNaturaleza(s.getNaturaleza());
				cbr.setMayor(s.isMayor());
				cbr.setSaldoInicial(sIni);
				cbr.setCargos(rawData[0]);
				cbr.setAbonos(rawData[1]);
				cbr.setSaldoActual(sFin);
				finalData.add(cbr);
			}
		}
		
		EmpresaDto empresa = globalDataContext.globalEmpresaDao()
				.findBySchema(getConnectionProvider().getSchema());
		
		Map<String, Object> reportParams= new HashMap<>();
		reportParams.put("persona", empresa.getNombre());
		reportParams.put("rfc", empresa.getRfc());
		// The LocalDateTime bounds are converted back to Date for the template.
		reportParams.put("desde", LocalDateUtils.fromLocalDateTime(desde));
		reportParams.put("hasta", LocalDateUtils.fromLocalDateTime(hasta));
		reportParams.put("movs", finalData);
		reportParams.put("noImprimirFecha", noImprimirFecha);
		
		return reportParams;
	}

	/**
	 * Builds the balance sheet at the end of a month (tipoPol 1) or a year. Mayor accounts are
	 * sorted into assets, liabilities and capital, and those deeper than level 2 are grouped under
	 * their level-2 ancestor. Balances accumulate up to hasta, and in month mode the year's profit
	 * is added to capital.
	 */
	@Override
	public Map<String, Object> buildSummaryData(int ejercicio, int mes, int tipoPol, int tipoMov) {
		Date desde = null;
		Date hasta = null;
		
		Calendar calendario = DateUtils.getCalendar();
		calendario.set(Calendar.YEAR, ejercicio);
		calendario.set(Calendar.MONTH, 0);
		calendario.set(Calendar.DAY_OF_MONTH, 1);
		calendario.set(Calendar.HOUR_OF_DAY, 0);
		calendario.set(Calendar.MINUTE, 0);
		calendario.set(Calendar.SECOND, 0);
		calendario.set(Calendar.MILLISECOND, 0);
		
		// The date range is worked out as in buildDetailData. Only hasta bounds the balance query,
		// and desde goes to the template.
		if(tipoPol==1) {
			calendario.add(Calendar.MONTH, mes);
			desde=calendario.getTime();			
			calendario.add(Calendar.MONTH, 1);
			calendario.add(Calendar.MILLISECOND, -1);
			hasta = calendario.getTime();
		} else {
			desde=calendario.getTime();
			calendario.add(Calendar.YEAR, 1);
			calendario.add(Calendar.MILLISECOND, -1);
			hasta=calendario.getTime();
		}
		
		List<CuentaContableDto> cuentas = empresaDataContext.cuentaContableDao()
				.find(null, null, 
						-1, -1);
		Collections.sort(cuentas, new CuentaContableComparator());
		Map<Integer,CuentaContableTreeDto> map=new HashMap<>();
		for(CuentaContableDto cuenta : cuentas) {
			map.put(cuenta.getId(), CuentaContableTreeDto.toNormal(cuenta));
		}
		
		List<CuentaContableTreeDto> tree = new ArrayList<>();
		for(CuentaContableDto cuenta : cuentas) {
			CuentaContableTreeDto treeCuenta = map.get(cuenta.getId());
			if(cuenta.getSubcuentaDeId()>0) {
				map.get(cuenta.getSubcuentaDeId()).agregarHijo(treeCuenta);
			} else {
				tree.add(treeCuenta);
			}
		}
		
		// For each tipo, key 0 lists the level-2 grouper ids in the order they are found. Each
		// grouper id maps to the mayor ids beneath it.
		Map<String,Map<Integer,List<Integer>>> agrupadores = new HashMap<>();
		agrupadores.put("Activo", new HashMap<>());
		agrupadores.put("Pasivo", new HashMap<>());
		agrupadores.put("Capital", new HashMap<>());
		agrupadores.get("Activo").put(0, new ArrayList<>());
		agrupadores.get("Pasivo").put(0, new ArrayList<>());
		agrupadores.get("Capital").put(0, new ArrayList<>());
		
		List<CuentaContableTreeDto> activos = new ArrayList<>();
		List<CuentaContableTreeDto> pasivos = new ArrayList<>();
		List<CuentaContableTreeDto> capital = new ArrayList<>();
		List<CuentaContableTreeDto> resultados = new ArrayList<>();
		List<Integer> balanceIds = new ArrayList<>();
		List<Integer> resultadosIds = new ArrayList<>();
		// The walk fills the four lists and the id lists, and Assert stops it if a mayor account
		// has a mayor ancestor.
		for(CuentaContableTreeDto item : tree) {
			clasificarCuentaBalance(activos, pasivos, capital, resultados, 
									balanceIds, resultadosIds, agrupadores, item, map);
		}
		
		// Cumulative balance of every balance-type mayor before hasta, signed by nature, with no
		// lower date bound.
		Query q=Query.select(this.getConnectionProvider().getSchema(),
				"polizamov_cuenta as e")
				.setProjection(Projections.createList()
						.add(Projections.property("cc.id", "id"))
						.add(Projections.sql("sum(case when cc.naturaleza = 'Deudora' then m.cargo-m.abono else m.abono-m.cargo end)",
								"sum")))
				.add(Restrictions.lt("p.fecha", hasta))
				.add(Restrictions.in("e.cuenta_id", balanceIds))
				.leftJoin("cuentacontable as cc", "cc.id", "e.cuenta_id")
				.leftJoin("polizamovimiento as m", "m.id", "e.movimiento_id")
				.leftJoin("poliza as p", "p.id", "m.poliza_id")
				.addGroupBy("cc.id");
		// Month mode leaves out pólizas of the current ejercicio with periodo above 12, as well as
		// any póliza of a later ejercicio.
		if(tipoPol==1) {
			q.add(Restrictions.or(Restrictions.lt("p.ejercicio", ejercicio),
					Restrictions.and(Restrictions.eq("p.ejercicio", ejercicio), 
							Restrictions.le("p.periodo", 12))));
		}
		// Each SumaTotalMapper row is read as [account id, balance].
		List<Object[]> lista=queryList(q, new SumaTotalMapper(this));
		Map<Integer,BigDecimal> saldos = new HashMap<>();
		for(Object[] item : lista) {
			saldos.put((Integer)item[0], (BigDecimal)item[1]);
		}
		
		// The groups must be built first. gruposBalanceGeneral removes grouped accounts from
		// activos, pasivos and capital, so the cuentas calls below list only ungrouped ones, and
		// reversing the order would print grouped accounts twice.
		List<BalanceGeneralGrupo> gruposActivo = gruposBalanceGeneral("Activo", activos, agrupadores, saldos, map, tipoMov);
		List<BalanceGeneralGrupo> gruposPasivo = gruposBalanceGeneral("Pasivo", pasivos, agrupadores, saldos, map, tipoMov);
		List<BalanceGeneralGrupo> gruposCapital = gruposBalanceGeneral("Capital", capital, agrupadores, saldos, map, tipoMov);
		List<BalanceGeneralCuenta> cuentasActivo = cuentasBalanceGeneral(activos, saldos, map, tipoMov);
		List<BalanceGeneralCuenta> cuentasPasivo = cuentasBalanceGeneral(pasivos, saldos, map, tipoMov);
		List<BalanceGeneralCuenta> cuentasCapital = cuentasBalanceGeneral(capital, saldos, map, tipoMov);
		
		// Assets total on the Deudora side, while liabilities and capital total on the Acreedora
		// side.
		BigDecimal totalActivo = totalNaturaleza("Deudora", gruposActivo, cuentasActivo);
		BigDecimal totalPasivo = totalNaturaleza("Acreedora", gruposPasivo, cuentasPasivo);
		BigDecimal totalCapital = totalNaturaleza("Acreedora", gruposCapital, cuentasCapital);
		
		// Month mode takes utilidadAcumulado from buildMonthlyData, which covers January to the
		// end of mes, and adds it to capital as an Acreedora line. That nested call runs its own
		// queries and Asserts.
		if(tipoPol==1) {
			BigDecimal utilidad = (BigDecimal)buildMonthlyData(ejercicio, mes, tipoMov).get("utilidadAcumulado");
			cuentasCapital.add(new BalanceGeneralCuenta("Utilidad o P\u00e9rdida del Ejercicio", "Acreedora", utilidad));
			totalCapital = NumericUtils.bgAdd(totalCapital, utilidad);
		}
		
		int defaultConfg=0;
		boolean noImprimirFecha;
		if(empresaDataContext.configuracionDao().getBoolean("__032__")) {
			noImprimirFecha = empresaDataContext.configuracionDao().getBoolean("__036__");
		} else {
			noImprimirFecha = globalDataContext.globalConfiguracionDao().getBoolean("__153__");
		}
		
		EmpresaDto empresa = globalDataContext.globalEmpresaDao()
				.findBySchema(getConnectionProvider().getSchema());
		
		Map<String, Object> reportParams= new HashMap<>();
		reportParams.put("persona", empresa.getNombre());
		reportParams.put("rfc", empresa.getRfc());
		// In year mode the template receives hasta as both desde and hasta.
		reportParams.put("desde", tipoPol==1 ? desde : hasta);
		reportParams.put("hasta", hasta);
		reportParams.put("noImprimirFecha", noImprimirFecha);
		reportParams.put("activos", CollectionUtils.toList(
				new BalanceGeneralColumn("ACTIVO", gruposActivo, cuentasActivo, totalActivo)));
		reportParams.put("pasivosMasCapital", CollectionUtils.toList(
				new BalanceGeneralColumn("PASIVO", gruposPasivo, cuentasPasivo, totalPasivo),
				new BalanceGeneralColumn("CAPITAL", gruposCapital, cuentasCapital, totalCapital)));
		reportParams.put("sumaActivo", totalActivo);
		reportParams.put("sumaPasivoCapital", NumericUtils.bgAdd(totalPasivo, totalCapital));
		
		List<String> errores = new ArrayList<>();
		// A mismatch between assets and liabilities plus capital becomes a warning in avisos. It
		// does not stop the report.
		if(!NumericUtils.eq((BigDecimal)reportParams.get("sumaActivo"), (BigDecimal)reportParams.get("sumaPasivoCapital"))) {
			errores.add("Error, la suma del activo no coincide con la suma del pasivo y el capital");
		}
		reportParams.put("avisos", errores);
		
		return reportParams;
	}

	/**
	 * Builds the SAT-format trial balance from toSat nodes. Every mayor account needs a grouping
	 * code, and mayors are listed in comparator order, each followed by its direct children when
	 * nivel is 1. Sums, hidden totals and checks then follow the same rules as
	 * buildTrialBalanceData.
	 */
	@Override
	public Map<String, Object> buildBalanceSheetData(int periodo, 
												     int mesDesde, 
												     int mesHasta, 
												     int tipoPeriodo, 
												     int nivel, 
												     int tipoMov) {
		Date[] fechas = FormUtils.monthRangeDates(tipoPeriodo, periodo, mesDesde, mesHasta);
		Date fechaDesde = fechas[0];
		Date fechaHasta = fechas[1];
		
		List<CuentaContableDto> cuentas = empresaDataContext.cuentaContableDao()
				.find(null, null, 
						-1, -1);
		Collections.sort(cuentas, new CuentaContableComparator());
		Map<Integer,CuentaContableTreeDto> cuentasMap = new HashMap<>();
		for(CuentaContableDto cuenta : cuentas) {
			cuentasMap.put(cuenta.getId(), CuentaContableTreeDto.toSat(cuenta));
			// Assert.isTrue(false, ...) always throws, so the first mayor account without a
			// grouping code stops the whole report.
			if(cuenta.isMayor() && StringUtils.isBlank(cuenta.getCodigoAgrupador())) {
				Assert.isTrue(false, "La cuenta de mayor '" + cuenta.getCuenta() 
						+ "' no tiene asignado el c\u00f3digo agrupador del SAT");
			}
		}
		
		// Mayor nodes are gathered in sorted order while the tree is linked in the same loop.
		List<CuentaContableTreeDto> mayores = new ArrayList<>();
		Set<Integer> mayoresIds = new HashSet<>();
		for(CuentaContableDto cuenta : cuentas) {
			CuentaContableTreeDto treeCuenta = cuentasMap.get(cuenta.getId());
			if(treeCuenta.isMayor()) {
				mayores.add(treeCuenta);
				mayoresIds.add(treeCuenta.getId());
			}
			if(cuenta.getSubcuentaDeId()>0) {
				cuentasMap.get(cuenta.getSubcuentaDeId()).agregarHijo(treeCuenta);
			}
		}
		
		// mayores already holds only mayor nodes. Linking finished in the loop above, so the child
		// lists are complete when nivel 1 appends them.
		List<CuentaContableTreeDto> sortedCuentas = new ArrayList<>();
		for(CuentaContableTreeDto item : mayores) {
			if(item.isMayor()) {
				sortedCuentas.add(item);
				if(nivel==1 && item.getHijos()!=null) {
					sortedCuentas.addAll((List<CuentaContableTreeDto>)(List)item.getHijos());
				}
			}
		}
		
		Query q=Query.select(this.getConnectionProvider().getSchema(),
				"polizamov_cuenta as e")
		.setProjection(Projections.createList()
				.add(Projections.property("cc.id", "id"))
				.add(Projections.sql("sum(case when cc.naturaleza = 'Deudora' then m.cargo-m.abono else m.abono-m.cargo end)",
						"saldo")))
		.leftJoin("cuentacontable as cc", 
				"cc.id", "e.cuenta_id")
		.leftJoin("polizamovimiento as m",
				"m.id", "e.movimiento_id")
		.leftJoin("poliza as p", 
				"p.id", "m.poliza_id")
		.addGroupBy("cc.id");
		// The opening balance rule is the same as in buildTrialBalanceData, including the
		// periodo-12 addition for tipoPeriodo other than 1 and 3.
		if(tipoPeriodo!=1 && tipoPeriodo!=3) {
			q.add(Restrictions.or(
					Restrictions.lt("p.fecha", fechaDesde),
					Restrictions.and(
							Restrictions.le("p.fecha", fechaHasta),
							Restrictions.le("p.periodo", 12))));
		} else {
			q.add(Restrictions.lt("p.fecha", fechaDesde));
		}
		
		// Each BalanceRowMapper row is read as [account id, balance].
		List<Object[]> saldoInicialLista=queryList(q, new BalanceRowMapper(this));
		Map<Integer,BigDecimal> saldoInicial = new HashMap<>();
		for(Object[] item : saldoInicialLista) {
			saldoInicial.put((Integer)item[0], (BigDecimal)item[1]);
		}
		
		Query qMov=Query.select(this.getConnectionProvider().getSchema(), "polizamovimiento as e")
				.setProjection(Projections.createList()
						.add(Projections.property("e.cuentacontable_id","cuentaId"))
						.add(Projections.property("p.fecha"))
						.add(Projections.property("p.tipo"))
						.add(Projections.property("p.numero"))
						.add(Projections.property("e.concepto"))
						.add(Projections.property("e.referencia"))
						.add(Projections.property("e.cargo"))
						.add(Projections.property("e.abono")))
				.add(Restrictions.bw("p.fecha", fechaDesde,fechaHasta))
				.leftJoin("poliza as p", "p.id", "e.poliza_id")
				.sortAsc("p.fecha")
				.sortAsc("p.tipo")
				.sortAsc("e.numero");
		// The periodo limits follow the same rule as in buildTrialBalanceData.
		if(tipoPeriodo==1) {
			qMov.add(Restrictions.le("p.periodo", 12));
		} else if(tipoPeriodo==2) {
			qMov.add(Restrictions.gt("p.periodo", 12));
		}
		List<MovimientoCuenta> movimientos = queryList(qMov, new PolizaRowMapper(this));
		Map<Integer,List<MovimientoCuenta>> movimientosMap = new HashMap<>();
		for(MovimientoCuenta item : movimientos) {
			List<MovimientoCuenta> lista=movimientosMap.get(item.getCuentaId());
			if(lista==null) {
				lista = new ArrayList<>();
				movimientosMap.put(item.getCuentaId(), lista);
			}
			lista.add(item);
		}
		
		int defaultConfg=0;
		boolean noImprimirFecha;
		if(empresaDataContext.configuracionDao().getBoolean("__032__")) {
			noImprimirFecha = empresaDataContext.configuracionDao().getBoolean("__037__");
		} else {
			noImprimirFecha = globalDataContext.globalConfiguracionDao().getBoolean("__154__");
		}
		
		EmpresaDto empresa = globalDataContext.globalEmpresaDao()
				.findBySchema(getConnectionProvider().getSchema());
		
		Map<String, Object> reportParams= new HashMap<>();
		reportParams.put("persona", empresa.getNombre());
		reportParams.put("rfc", empresa.getRfc());
		reportParams.put("desde", fechaDesde);
		reportParams.put("hasta", fechaHasta);	
		reportParams.put("noImprimirFecha", noImprimirFecha);
		
		BigDecimal sIniDeudBalance = NumericUtils.ZERO;
		BigDecimal sIniAcreBalance = NumericUtils.ZERO;
		BigDecimal sumaCargos = NumericUtils.ZERO;
		BigDecimal sumaAbonos = NumericUtils.ZERO;
		BigDecimal sFinDeudBalance = NumericUtils.ZERO;
		BigDecimal sFinAcreBalance = NumericUtils.ZERO;
		
		BigDecimal gsIniDeudBalance = NumericUtils.ZERO;
		BigDecimal gsIniAcreBalance = NumericUtils.ZERO;
		BigDecimal gSumaCargos = NumericUtils.ZERO;
		BigDecimal gSumaAbonos = NumericUtils.ZERO;
		BigDecimal gsFinDeudBalance = NumericUtils.ZERO;
		BigDecimal gsFinAcreBalance = NumericUtils.ZERO;
		
		List<CuentaBalanzaComprobacion> finalData = new ArrayList<>();
		List<String> errorList = new ArrayList<>();
		// This loop applies the same show rules, hierarchy check, closing formula and mayor-only
		// totals as buildTrialBalanceData's loop.
		for(CuentaContableTreeDto s: sortedCuentas) {		
			boolean showCuenta = (
				tipoMov==1 || 
				(tipoMov==2 && tieneMovimientos(s, movimientosMap)) ||
				(tipoMov==3 && tieneSaldoPendiente(s, saldoInicial, movimientosMap)) ||
				(tipoMov==4 && tieneMovimientos(s, movimientosMap) && tieneSaldoPendiente(s, saldoInicial, movimientosMap)) ||
				(tipoMov==5 && (tieneMovimientos(s, movimientosMap) || tieneSaldoPendiente(s, saldoInicial, movimientosMap))));
			
			if(s.getHijos()==null && tieneMovimientos(s, movimientosMap)) {
				//Verificar jerarquia
				int parentId = s.getSubcuentaDeId();
				boolean hasMayorParent = s.isMayor();
				while(parentId>0 && !hasMayorParent) {
					CuentaContableTreeDto parent=cuentasMap.get(parentId);
					hasMayorParent|=parent.isMayor();
					parentId=parent.getSubcuentaDeId();
				}				
				if(!hasMayorParent) {					
					errorList.add("Error, la cuenta " + s.getCuenta() + " " +s.getNombre() + " no pertenece a ninguna cuenta de mayor");
					continue;
				}
			}
			
			BigDecimal[] rawData=sumarSaldosCuenta(s, movimientosMap);
			
			BigDecimal cCargos = rawData[0];
			BigDecimal cAbonos = rawData[1];
			
			BigDecimal sIni = NumericUtils.safeBg(saldoInicial.get(s.getId()));
			BigDecimal sFin = sIni;
			
			if("Deudora".equals(s.getNaturaleza())) {				
				sFin = NumericUtils.bgDel(NumericUtils.bgAdd(sFin, cCargos), cAbonos);
				if(s.isMayor()) {	
					gSumaCargos = NumericUtils.bgAdd(gSumaCargos, cCargos);
					gSumaAbonos = NumericUtils.bgAdd(gSumaAbonos, cAbonos);
					
					gsIniDeudBalance = NumericUtils.bgAdd(gsIniDeudBalance, sIni);
					gsFinDeudBalance = NumericUtils.bgAdd(gsFinDeudBalance, sFin);
				}
			} else {
				sFin = NumericUtils.bgDel(NumericUtils.bgAdd(sFin, cAbonos), cCargos);
				if(s.isMayor()) {
					gSumaCargos = NumericUtils.bgAdd(gSumaCargos, cCargos);
					gSumaAbonos = NumericUtils.bgAdd(gSumaAbonos, cAbonos);
					
					gsIniAcreBalance = NumericUtils.bgAdd(gsIniAcreBalance, sIni);
					gsFinAcreBalance = NumericUtils.bgAdd(gsFinAcreBalance, sFin);
				}
			}
						
			if(!showCuenta) {
				if(!s.isMayor()) {
					continue;
				}
				sumaCargos = NumericUtils.bgAdd(sumaCargos, cCargos);
				sumaAbonos = NumericUtils.bgAdd(sumaAbonos, cAbonos);				
				if("Deudora".equals(s.getNaturaleza())) {
					sIniDeudBalance = NumericUtils.bgAdd(sIniDeudBalance,sIni);
					sFinDeudBalance=NumericUtils.bgAdd(sFinDeudBalance, sFin);
				} else {
					sIniAcreBalance = NumericUtils.bgAdd(sIniAcreBalance,sIni);
					sFinAcreBalance=NumericUtils.bgAdd(sFinAcreBalance, sFin);
				}
				continue;
			}
			
			CuentaBalanzaComprobacion cbr = new CuentaBalanzaComprobacion();
			cbr.setCuenta(s.getCuenta());
			cbr.setNombre(s.getNombre());
			cbr.setNaturaleza(s.getNaturaleza());
			cbr.setMayor(s.isMayor());
			cbr.setSaldoInicial(sIni);
			cbr.setCargos(cCargos);
			cbr.setAbonos(cAbonos);
			cbr.setSaldoActual(sFin);		
			
			finalData.add(cbr);	
		}
		
		// As in the normal trial balance, a mismatch becomes a warning in avisos and does not
		// throw.
		if(!NumericUtils.eq(gsIniDeudBalance, gsIniAcreBalance)) {
			errorList.add("Error, las sumas de saldos iniciales no coincide");
		}
		if(!NumericUtils.eq(gSumaCargos, gSumaAbonos)) {
			errorList.add("Error, el total de cargos y abonos no coincide");
		}
		if(!NumericUtils.eq(gsFinDeudBalance, gsFinAcreBalance)) {
			errorList.add("Error, las sumas de saldos actuales no coincide");
		}
		
		reportParams.put("noPrintableSaldoInicialDeudor", sIniDeudBalance);
		reportParams.put("noPrintableSaldoInicialAcreedor", sIniAcreBalance);
		reportParams.put("noPrintableCargos", sumaCargos);
		reportParams.put("noPrintableAbonos", sumaAbonos);
		reportParams.put("noPrintableSaldoFinalDeudor", sFinDeudBalance);
		reportParams.put("noPrintableSaldoFinalAcreedor", sFinAcreBalance);	
		
		reportParams.put("totalSaldoInicialDeudor", gsIniDeudBalance);
		reportParams.put("totalSaldoInicialAcreedor", gsIniAcreBalance);
		reportParams.put("totalCargos", gSumaCargos);
		reportParams.put("totalAbonos", gSumaAbonos);
		reportParams.put("totalSaldoFinalDeudor", gsFinDeudBalance);
		reportParams.put("totalSaldoFinalAcreedor", gsFinAcreBalance);
		reportParams.put("movs", finalData);
		reportParams.put("avisos", errorList);
		
		return reportParams;
	}
	
	/**
	 * Recursive walk that puts each mayor account into the list for its tipo and records its id
	 * for the balance or result queries. For non-result mayors deeper than level 2, it also files
	 * the id under the account's level-2 ancestor in agrupadoresMap.
	 */
	private void clasificarCuentaBalance(List<CuentaContableTreeDto> activos,
										  List<CuentaContableTreeDto> pasivos, 
										  List<CuentaContableTreeDto> capital, 
										  List<CuentaContableTreeDto> resultados,
										  List<Integer> current,
										  List<Integer> resultadosIds,
										  Map<String,Map<Integer,List<Integer>>> agrupadoresMap,
										  CuentaContableTreeDto s,
										  Map<Integer,CuentaContableTreeDto> treeNodeMap) {
		if(s.isMayor()) {	
			// A mayor account may not have a mayor ancestor. Assert throws with the subaccount's
			// number and name if it finds one.
			if(s.getSubcuentaDeId()>0) {
				CuentaContableTreeDto current2=s.getSubcuentaDeId()>0?treeNodeMap.get(s.getSubcuentaDeId()):null;
				while(current2!=null) {
					Assert.isTrue(!current2.isMayor(), 
							String.format("La subcuenta (%s) %s es indebidamente de mayor", 
									s.getCuenta(), s.getNombre()));
					current2 = (current2.getSubcuentaDeId()>0? treeNodeMap.get(current2.getSubcuentaDeId()):null);
				}
			}
			
			// This map exists only for the Activo, Pasivo and Capital keys. It is read only on the
			// non-result path, where the tipo is one of those three.
			Map<Integer,List<Integer>> agrupadores = agrupadoresMap.get(s.getTipo());
			List<CuentaContableTreeDto> dest = null;
			if("Activo".equals(s.getTipo())) {
				dest=activos;
			} else if("Pasivo".equals(s.getTipo())) {
				dest=pasivos;
			} else if("Capital".equals(s.getTipo())) {
				dest=capital;
			} else if("Resultados".equals(s.getTipo())) {
				dest=resultados;
			}
			// A mayor account whose tipo is none of the four known ones is not classified. Its
			// children are still walked.
			if(dest!=null) {
				if("Resultados".equals(s.getTipo())) {
					resultadosIds.add(s.getId());
				} else {
					current.add(s.getId());
				}
				dest.add(s);
				if(!"Resultados".equals(s.getTipo()) && s.getNivel()>2) {
					//Obtener la cuenta de nivel 2 que agrupa a la subcuenta
					CuentaContableTreeDto current2 = s;
					// Climbs one parent per step until reaching level 2. A level-4 mayor, for
					// example, climbs two steps, and the ancestors must exist in treeNodeMap.
					while(current2.getNivel()>2) {
						current2=treeNodeMap.get(current2.getSubcuentaDeId());
					}
					List<Integer> grouped = agrupadores.get(current2.getId());
					if(grouped==null) {
						// A new grouper is added to key 0 once, so the groups keep the order in
						// which they were first found.
						List<Integer> agrupadorRaiz = agrupadores.get(0);
						if(!agrupadorRaiz.contains(current2.getId()))
							agrupadorRaiz.add(current2.getId());
						grouped = new ArrayList<>();
						agrupadores.put(current2.getId(), grouped);
					}
					grouped.add(s.getId());
				}
			}
		}
		// Children are walked whether or not this node is mayor, so mayors anywhere in the tree
		// are found.
		if(s.getHijos()!=null) {
			for(CuentaContableTreeDto hijo : (List<CuentaContableTreeDto>)(List)s.getHijos()) {
				clasificarCuentaBalance(activos, pasivos, capital, resultados,
										 current, resultadosIds, agrupadoresMap, hijo, treeNodeMap);
			}
		}
	}
	
	/**
	 * For each level-2 grouper of one tipo, builds a group holding the mayors filed under it and
	 * removes those mayors from destino. Printed balances of the group's nature add and the others
	 * subtract. imprimirCuentas 1 prints every account and 2 only non-zero ones, and unprinted
	 * accounts stay out of the group total.
	 */
	private List<BalanceGeneralGrupo> gruposBalanceGeneral(String naturaleza,
														   List<CuentaContableTreeDto> destino, 
														   Map<String, Map<Integer, List<Integer>>> agrupadores, 
														   Map<Integer, BigDecimal> saldosCuenta, 
														   Map<Integer, CuentaContableTreeDto> idMap,
														   int imprimirCuentas){		
		List<BalanceGeneralGrupo> result = new ArrayList<>();
		// The naturaleza argument is a tipo key (Activo, Pasivo or Capital), not an account
		// nature.
		Map<Integer, List<Integer>> naturalezaGrupoMap = agrupadores.get(naturaleza);
		for(Integer grupoId : naturalezaGrupoMap.get(0)) {
			List<Integer> grupo = naturalezaGrupoMap.get(grupoId);
			CuentaContableTreeDto contabilidadCuenta = idMap.get(grupoId);
			BalanceGeneralGrupo gruposData = 
					new BalanceGeneralGrupo(contabilidadCuenta.getNombre(), contabilidadCuenta.getNaturaleza());
						
			for(Integer cuentaId : grupo) {
				CuentaContableTreeDto cuenta = idMap.get(cuentaId);
				// The account is removed even when it is not printed, so it never reappears among
				// the ungrouped accounts.
				destino.remove(cuenta);
				BigDecimal valor = NumericUtils.safeBg(saldosCuenta.get(cuenta.getId()));
				if((imprimirCuentas==1) || (imprimirCuentas==2 && !NumericUtils.eqZero(valor))) {
					BalanceGeneralCuenta cValue = new BalanceGeneralCuenta(
							cuenta.getNombre(),
							cuenta.getNaturaleza(),
							valor);
					
					if(contabilidadCuenta.getNaturaleza().equals(cuenta.getNaturaleza())) {
						gruposData.setTotal(NumericUtils.bgAdd(gruposData.getTotal(), cValue.getSaldo()));
					} else {
						gruposData.setTotal(NumericUtils.bgDel(gruposData.getTotal(), cValue.getSaldo()));
					}
					gruposData.getCuentas().add(cValue);
				}
			}	
			// A group is added even when none of its accounts print, and then its total is zero.
			result.add(gruposData);
		}
		return result;
	}
	
	/**
	 * Lists the mayors that were not grouped, using the same imprimirCuentas rule. Missing
	 * balances print as zero.
	 */
	private List<BalanceGeneralCuenta> cuentasBalanceGeneral(List<CuentaContableTreeDto> destino, 
															 Map<Integer, BigDecimal> saldosCuenta, 
															 Map<Integer, CuentaContableTreeDto> idMap,
															 int imprimirCuentas) {
		List<BalanceGeneralCuenta> result = new ArrayList<>();
		for(CuentaContableTreeDto cuenta : destino) {
			BigDecimal valor = NumericUtils.safeBg(saldosCuenta.get(cuenta.getId()));
			if((imprimirCuentas==1) || (imprimirCuentas==2 && !NumericUtils.eqZero(valor))) {
				BalanceGeneralCuenta entry = new BalanceGeneralCuenta(
						cuenta.getNombre(), 
						cuenta.getNaturaleza(), 
						NumericUtils.safeBg(saldosCuenta.get(cuenta.getId())));
				result.add(entry);
			}
		}
		return result;		
	}
	
	/**
	 * Adds totals whose nature matches and subtracts the rest. Example: on the Deudora side, a
	 * group of 900 and an Acreedora account of 100 give 800.
	 */
	private BigDecimal totalNaturaleza(String naturaleza, 
									   List<BalanceGeneralGrupo> grupos, 
									   List<BalanceGeneralCuenta> cuentas) {		
		BigDecimal res = NumericUtils.ZERO;
		for(BalanceGeneralGrupo grupo : grupos) {			
			if(naturaleza.equals(grupo.getNaturaleza())) {
				res = NumericUtils.bgAdd(res, grupo.getTotal());
			} else {
				res = NumericUtils.bgDel(res, grupo.getTotal());
			}
		}
		for(BalanceGeneralCuenta cuenta : cuentas) {			
			if(naturaleza.equals(cuenta.getNaturaleza())) {
				res = NumericUtils.bgAdd(res, cuenta.getSaldo());
			} else {
				res = NumericUtils.bgDel(res, cuenta.getSaldo());
			}
		}		
		return res;
	}
	
	/**
	 * True when the node or any descendant has an entry in the map. The walk stops at the first
	 * child subtree that has one.
	 */
	private boolean tieneMovimientos(CuentaContableTreeDto cuenta,
									Map<Integer,List<MovimientoCuenta>> movimientosMap) {		
		boolean result = false;
		if(cuenta.getHijos()!=null) {
			for(CuentaContableTreeDto hijo : (List<CuentaContableTreeDto>)(List)cuenta.getHijos()) {
				result |= tieneMovimientos(hijo, movimientosMap);
				if(result) {
					//Ya se sabe que existe al menos un movimiento
					return true;
				}
			}
		}
		// The node's own entry is checked last, after all children came back false.
		result|=movimientosMap.containsKey(cuenta.getId());
		return result;
	}
	
	/**
	 * True when some node in the subtree ends with a non-zero balance after its own movements are
	 * applied to its own opening balance. Each node is judged alone, so a parent counts as soon as
	 * any one descendant does, even if the amounts would cancel out when summed.
	 */
	private boolean tieneSaldoPendiente(CuentaContableTreeDto contree, 
										Map<Integer,BigDecimal> saldoInicial,
										Map<Integer,List<MovimientoCuenta>> movimientosMap) {
		boolean result = false;
		if(contree.getHijos()!=null) {
			for(CuentaContableTreeDto hijo : (List<CuentaContableTreeDto>)(List)contree.getHijos()) {
				result |= tieneSaldoPendiente(hijo, saldoInicial, movimientosMap);
				if(result) {
					//Ya se sabe que existe al menos un saldo
					return true;
				}
			}
		}
		BigDecimal init = NumericUtils.safeBg(saldoInicial.get(contree.getId()));
		List<MovimientoCuenta> movs=movimientosMap.get(contree.getId());
		if(movs!=null) {
			for(MovimientoCuenta mc : movs) {
				BigDecimal cargo = mc.getCargo();
				BigDecimal abono = mc.getAbono();
				if("Deudora".equals(contree.getNaturaleza())) {
					init = NumericUtils.bgDel(NumericUtils.bgAdd(init,cargo), abono);
				} else {
					init = NumericUtils.bgDel(NumericUtils.bgAdd(init,abono), cargo);
				}
			}
		}
		// Any non-zero result counts, negative balances included.
		result|= !NumericUtils.eqZero(init);
		return result;
	}
	
	/**
	 * Prints every póliza dated between desde and hasta in the voucher format. desde must be
	 * strictly earlier than hasta.
	 */
	@Override
	public JasperPrint renderTrialBalance(Date desde, Date hasta, boolean printSat) {
		Assert.notNull(desde, "La fecha desde es inv\u00e1lida");
		Assert.notNull(hasta, "La fecha hasta es inv\u00e1lida");
		Assert.isTrue(DateUtils.lt(desde, hasta), "La fecha desde debe ser menor que la fecha hasta");
		
		List<Integer> ids=queryIntegers(Query.select(this.getConnectionProvider().getSchema(), "poliza as e")
				.setProjection(Projections.property("e.id"))
				.add(Restrictions.bw("e.fecha", desde, hasta)));
		
		return this.construirReportePolizas(ids, desde, hasta, printSat);
	}

	/**
	 * Prints the given pólizas. The range shown is the earliest and latest fecha among them, read
	 * as timestamps.
	 */
	@Override
	public JasperPrint renderEntries(List<Integer> ids, boolean printSat) {
		Assert.notEmpty(ids, "El listado de ids de p\u00f3lizas es inv\u00e1lido");
		Pair<Date, Date> args=queryOne(Query.select(this.getConnectionProvider().getSchema(), "poliza as e")
				.setProjection(Projections.createList()
						.add(Projections.min("e.fecha"))
						.add(Projections.max("e.fecha")))
				.add(Restrictions.in("e.id", ids)), (rs,row)->Pair.of(rs.getTimestamp(1),rs.getTimestamp(2)));
		return this.construirReportePolizas(ids, args.getLeft(), args.getRight(), printSat);
	}
	
	/**
	 * Builds a PolizaContable for each póliza from its movement rows and totals charges and
	 * credits. It then collects CFDI rows from the four origins named in each movement's JSON and
	 * attaches each row to the loaded póliza whose id it carries.
	 */
	private JasperPrint construirReportePolizas(List<Integer> ids, Date desde, Date hasta, boolean printSat) {
		List<PolizaContable> polizas = new ArrayList<>();
		Map<Integer,PolizaContable> polizasMap = new HashMap<>();
		
		List<Integer> cxcIds = new ArrayList<>();
		List<Integer> cobrosIds = new ArrayList<>();
		List<Integer> cxpIds = new ArrayList<>();
		List<Integer> pagoIds = new ArrayList<>();
		
		// A set of the requested ids is used for the membership checks on cancellation pólizas.
		Set<Integer> list = ids.stream().collect(Collectors.toSet());
		
		// Sorting by p.id after tipo and fecha keeps each póliza's rows together, which the
		// id-change check below needs.
		List<PolizaMovimientoConsultaDto> items = empresaDataContext.polizaDao().findMovimientos(
				CollectionUtils.toList(FilterFactory.in("e.poliza_id", ids)),
				CollectionUtils.toList(Order.desc("p.tipo"),
                        Order.asc("p.fecha"),
                        Order.asc("p.id"),
                        Order.asc("e.numero")),
				-1,-1);
		
		int currentId = 0;
		PolizaContable currentPoliza = null;
		for(PolizaMovimientoConsultaDto item : items) {
			// A new PolizaContable starts whenever the póliza id differs from the previous row's
			// id.
			if(item.getPolizaId()!=currentId) {
				currentId = item.getPolizaId();
				
				currentPoliza = new PolizaContable();
				currentPoliza.setFecha(item.getPolizaFecha());
				currentPoliza.setTipo(item.getPolizaTipoString());
				currentPoliza.setEjercicio(item.getPolizaEjercicio());
				currentPoliza.setMes(item.getPolizaPeriodo());
				currentPoliza.setNumero(item.getPolizaNumero());
				currentPoliza.setConcepto(item.getPolizaConcepto());
				currentPoliza.setTotalCargo(NumericUtils.ZERO);
				currentPoliza.setTotalAbono(NumericUtils.ZERO);
				currentPoliza.setMovimientos(new ArrayList<>());
				currentPoliza.setCfdis(new ArrayList<>());
				
				polizas.add(currentPoliza);
				polizasMap.put(item.getPolizaId(), currentPoliza);
			}		
			
			PolizaMovimiento movimiento = new PolizaMovimiento();
			movimiento.setNumero(item.getNumero());
			movimiento.setCuenta(item.getCuentaContable());
			movimiento.setNombre(item.getCuentaContableNombre());
			// Any nature other than exactly "Acreedora" prints as "D", as in the catalog.
			movimiento.setNaturaleza("Acreedora".equals(item.getCuentaContableNaturaleza())?"A":"D");
			movimiento.setConcepto(item.getConcepto());
			movimiento.setReferencia(item.getReferencia());
			movimiento.setCargo(item.getCargo());
			movimiento.setAbono(item.getAbono());
			currentPoliza.getMovimientos().add(movimiento);
			
			currentPoliza.setTotalCargo(NumericUtils.bgAdd(currentPoliza.getTotalCargo(), item.getCargo()));
			currentPoliza.setTotalAbono(NumericUtils.bgAdd(currentPoliza.getTotalAbono(), item.getAbono()));
						
			// A movement with no JSON adds no CFDI sources, but its amounts are already counted
			// above.
			if(item.getContabilidad()==null) continue;
			
			// The JSON holds entries under the keys "1", "2" and so on, read in order until a key
			// is missing. Each entry gives an origin "ori" and a source "id".
			JSONObject jso = new JSONObject(item.getContabilidad());
			int counter = 1;
			while(jso.has(Integer.toString(counter))) {
				JSONObject jsi = jso.getJSONObject(Integer.toString(counter));
				String ori = jsi.getString("ori");
				int id=jsi.getInt("id");
				
				// Unknown origins are ignored, and the contains check keeps each id once per list.
				if("cxc".equals(ori)) {
					boolean addFlag = !cxcIds.contains(id);
					CfdiReportUtils.addIfNotNullAndFlag(cxcIds, addFlag, id);
				} else if("cobro".equals(ori)) {
					boolean addFlag = !cobrosIds.contains(id);
					CfdiReportUtils.addIfNotNullAndFlag(cobrosIds, addFlag, id);
				} else if("cxp".equals(ori)) {
					boolean addFlag = !cxpIds.contains(id);
					CfdiReportUtils.addIfNotNullAndFlag(cxpIds, addFlag, id);
				} else if("pago".equals(ori)) {
					boolean addFlag = !pagoIds.contains(id);
					CfdiReportUtils.addIfNotNullAndFlag(pagoIds, addFlag, id);
				}
				
				counter++;
			}
		}
		
		int defaultConfg=0;
		boolean noImprimirFecha;
		if(empresaDataContext.configuracionDao().getBoolean("__032__")) {
			noImprimirFecha = empresaDataContext.configuracionDao().getBoolean("__142__");
		} else {
			noImprimirFecha = globalDataContext.globalConfiguracionDao().getBoolean("__156__");
		}
		
		// The grand totals add every póliza's charge and credit totals.
		BigDecimal totalCargos = NumericUtils.ZERO;
		BigDecimal totalAbonos = NumericUtils.ZERO;
		for(PolizaContable poliza : polizas) {	
			totalCargos = NumericUtils.bgAdd(totalCargos, poliza.getTotalCargo());
			totalAbonos = NumericUtils.bgAdd(totalAbonos, poliza.getTotalAbono());
		}
		
		EmpresaDto empresa = globalDataContext.globalEmpresaDao()
				.findBySchema(getConnectionProvider().getSchema());
		
		Map<String, Object> reportParams= new HashMap<>();
		reportParams.put("persona", empresa.getNombre());
		reportParams.put("rfc", empresa.getRfc());
		reportParams.put("desde", desde);
		reportParams.put("hasta", hasta);
		reportParams.put("polizas", polizas);
		reportParams.put("totalCargos", totalCargos);
		reportParams.put("totalAbonos", totalAbonos);
		reportParams.put("noImprimirFecha", noImprimirFecha);
		// The printSat argument becomes the conFirmas flag for the template.
		reportParams.put("conFirmas", printSat);
		
		TupleRowMapper tupleMapper = new TupleRowMapper(this);
		CuentaRegistroMapper cMapper = new CuentaRegistroMapper(this);
		
		List<Object[]> cfdis=new ArrayList<>();
		// Each receivable row carries invoice date, series, folio, UUID, total, liability póliza
		// id and cancellation póliza id. The row is added with the liability póliza at index 5.
		// When its cancellation póliza is among those requested, a copy keyed by that póliza is
		// added as well, so the CFDI appears under both.
		if(cxcIds.size()>0) {			
			ProjectionList projection=Projections.createList()
					.add(Projections.property("i.fechaExpedicion"))
					.add(Projections.property("i.serie"))
					.add(Projections.property("i.folio"))
					.add(Projections.property("i.uuid"))
					.add(Projections.property("i.total"))
					.add(Projections.property("e.polizapasivo_id"))
					.add(Projections.property("e.polizacancelacion_id"));
			List<Object[]> registros=queryList(Query.select(this.getConnectionProvider().getSchema(), 
					"cuentaporcobrar as e")
					.setProjection(projection)
					.leftJoin("ingreso as i", "i.id", "e.ingreso_id")
					.add(Restrictions.anyEq("e.id",cxcIds))
					.sortAsc("i.fechaexpedicion"), cMapper);		
			
			for(Object[] item : registros) {
				Integer insertedPolizaId = (Integer)item[6];
				cfdis.add(item);
				if(insertedPolizaId>0 && list.contains(insertedPolizaId)) {
					cfdis.add(new Object[] {item[0], item[1], item[2], item[3], item[4], insertedPolizaId});
				}
			}	
		}
		
		// For cobros, the first query takes the invoice or egreso behind each cobro. The second
		// takes the receivables each cobro settled. Both rows are keyed by the cobro's póliza.
		if(cobrosIds.size()>0) {
			ProjectionList projection=Projections.createList()
					.add(Projections.sql("coalesce(ing.fechaexpedicion, egr.fechaexpedicion)", "fe"))
					.add(Projections.sql("coalesce(ing.serie, egr.serie)", "s"))
					.add(Projections.sql("coalesce(ing.folio, egr.folio)", "f"))
					.add(Projections.sql("coalesce(ing.uuid, egr.uuid)", "u"))
					.add(Projections.sql("coalesce(ing.total, egr.total)", "t"))
					.add(Projections.property("e.poliza_id"));	
			List<Object[]> registros2=queryList(Query.select(this.getConnectionProvider().getSchema(), 
					"cobrorealizado as e")
					.setProjection(projection)
					.leftJoin("ingreso as ing", "ing.id", "e.ingreso_id")
					.leftJoin("egreso as egr", "egr.id", "e.egreso_id")
					.add(Restrictions.anyEq("e.id",cobrosIds))
					.add(Restrictions.sql("(e.ingreso_id is not null or e.egreso_id is not null)"))
					.sortAsc("ing.fechaexpedicion")
					.sortAsc("egr.fechaexpedicion"), tupleMapper);
			cfdis.addAll(registros2);			
			
			projection=Projections.createList()				
					.add(Projections.property("i.fechaexpedicion"))
					.add(Projections.property("i.serie"))
					.add(Projections.property("i.folio"))
					.add(Projections.property("i.uuid"))
					.add(Projections.property("i.total"))
					.add(Projections.property("c.poliza_id"));
			List<Object[]> registros3=queryList(Query.select(this.getConnectionProvider().getSchema(), 
					"cuentaporcobrarmovimiento as e")
					.setProjection(projection)
					.leftJoin("cuentaporcobrar as cxc", "cxc.id", "e.cuenta_id")
					.leftJoin("ingreso as i", "i.id", "cxc.ingreso_id")
					.leftJoin("cobrorealizado as c", "c.id", "e.cobrorealizado_id")
					.add(Restrictions.anyEq("e.cobrorealizado_id",cobrosIds))
					.sortAsc("i.fechaexpedicion"), tupleMapper);	
			cfdis.addAll(registros3);
		}
		
		// Payable documents come from the payable itself and from its origin rows. Both keep
		// liability and cancellation póliza ids and get the same extra copy for requested
		// cancellation pólizas.
		if(cxpIds.size()>0) {
			List<Object[]> registros4=new ArrayList<>();
			ProjectionList projection=Projections.createList()
					.add(Projections.sql("coalesce(ing.fechaexpedicion, egr.fechaexpedicion)", "fe"))
					.add(Projections.sql("coalesce(ing.serie, egr.serie)", "s"))
					.add(Projections.sql("coalesce(ing.folio, egr.folio)", "f"))
					.add(Projections.sql("coalesce(ing.uuid, egr.uuid)", "u"))
					.add(Projections.sql("coalesce(ing.total, egr.total)", "t"))
					.add(Projections.property("e.polizapasivo_id"))
					.add(Projections.property("e.polizacancelacion_id"));		
			
			List<Object[]> registros2=queryList(Query.select(this.getConnectionProvider().getSchema(), 
					"cuentaporpagar as e")
					.setProjection(projection)
					.leftJoin("ingreso as ing", "ing.id", "e.ingreso_id")
					.leftJoin("egreso as egr", "egr.id", "e.egreso_id")
					.add(Restrictions.anyEq("e.id",cxpIds))
					.add(Restrictions.sql("(e.ingreso_id is not null or e.egreso_id is not null)"))
					.sortAsc("ing.fechaexpedicion")
					.sortAsc("egr.fechaexpedicion"), cMapper);
			registros4.addAll(registros2);
			
			projection=Projections.createList()
					.add(Projections.sql("coalesce(ing.fechaexpedicion, egr.fechaexpedicion)", "fe"))
					.add(Projections.sql("coalesce(ing.serie, egr.serie)", "s"))
					.add(Projections.sql("coalesce(ing.folio, egr.folio)", "f"))
					.add(Projections.sql("coalesce(ing.uuid, egr.uuid)", "u"))
					.add(Projections.sql("coalesce(ing.total, egr.total)", "t"))
					.add(Projections.property("cxp.polizapasivo_id"))
					.add(Projections.property("cxp.polizacancelacion_id"));
			List<Object[]> registros3=queryList(Query.select(this.getConnectionProvider().getSchema(), 
					"cuentaporpagarorigen as e")
					.setProjection(projection)
					.leftJoin("ingreso as ing", "ing.id", "e.ingreso_id")
					.leftJoin("egreso as egr", "egr.id", "e.egreso_id")
					.leftJoin("cuentaporpagar as cxp", "cxp.id", "e.cuenta_id")
					.add(Restrictions.anyEq("e.cuenta_id",cxpIds))
					.sortAsc("ing.fechaexpedicion")
					.sortAsc("egr.fechaexpedicion"), cMapper);
			registros4.addAll(registros3);	
			
			for(Object[] item : registros4) {
				Integer insertedPolizaId = (Integer)item[6];
				cfdis.add(item);
				if(insertedPolizaId>0 && list.contains(insertedPolizaId)) {
					cfdis.add(new Object[] {item[0], item[1], item[2], item[3], item[4], insertedPolizaId});
				}
			}
		}
		
		// For pagos, documents come from the payment itself, from the payables it settled and from
		// its origin rows. All three are keyed by the payment's póliza.
		if(pagoIds.size()>0) {			
			ProjectionList projection=Projections.createList()
					.add(Projections.sql("coalesce(ing.fechaexpedicion, egr.fechaexpedicion)", "fe"))
					.add(Projections.sql("coalesce(ing.serie, egr.serie)", "s"))
					.add(Projections.sql("coalesce(ing.folio, egr.folio)", "f"))
					.add(Projections.sql("coalesce(ing.uuid, egr.uuid)", "u"))
					.add(Projections.sql("coalesce(ing.total, egr.total)", "t"))
					.add(Projections.property("e.poliza_id"));			
			
			List<Object[]> registros2=queryList(Query.select(this.getConnectionProvider().getSchema(), 
					"pagorealizado as e")
					.setProjection(projection)
					.leftJoin("ingreso as ing", "ing.id", "e.ingreso_id")
					.leftJoin("egreso as egr", "egr.id", "e.egreso_id")					
					.add(Restrictions.anyEq("e.id",pagoIds))
					.add(Restrictions.sql("(e.ingreso_id is not null or e.egreso_id is not null)"))
					.sortAsc("ing.fechaexpedicion")
					.sortAsc("egr.fechaexpedicion"), tupleMapper);
			cfdis.addAll(registros2);
			
			projection=Projections.createList()				
					.add(Projections.sql("coalesce(ing.fechaexpedicion, egr.fechaexpedicion)", "fe"))
					.add(Projections.sql("coalesce(ing.serie, egr.serie)", "s"))
					.add(Projections.sql("coalesce(ing.folio, egr.folio)", "f"))
					.add(Projections.sql("coalesce(ing.uuid, egr.uuid)", "u"))
					.add(Projections.sql("coalesce(ing.total, egr.total)", "t"))
					.add(Projections.property("p.poliza_id"));
			List<Object[]> registros3=queryList(Query.select(this.getConnectionProvider().getSchema(), 
					"cuentaporpagarmovimiento as e")
					.setProjection(projection)
					.leftJoin("cuentaporpagar as cxp", "cxp.id", "e.cuenta_id")
					.leftJoin("ingreso as ing", "ing.id", "cxp.ingreso_id")
					.leftJoin("egreso as egr", "egr.id", "cxp.egreso_id")
					.leftJoin("pagorealizado as p", "p.id", "e.pagorealizado_id")
					.add(Restrictions.anyEq("e.pagorealizado_id",pagoIds))
					.add(Restrictions.sql("(cxp.ingreso_id is not null or cxp.egreso_id is not null)"))
					.sortAsc("ing.fechaexpedicion")
					.sortAsc("egr.fechaexpedicion"), tupleMapper);	
			cfdis.addAll(registros3);
			
			projection=Projections.createList()
					.add(Projections.sql("coalesce(ing.fechaexpedicion, egr.fechaexpedicion)", "fe"))
					.add(Projections.sql("coalesce(ing.serie, egr.serie)", "s"))
					.add(Projections.sql("coalesce(ing.folio, egr.folio)", "f"))
					.add(Projections.sql("coalesce(ing.uuid, egr.uuid)", "u"))
					.add(Projections.sql("coalesce(ing.total, egr.total)", "t"))
					.add(Projections.property("e.poliza_id"));					
			List<Object[]> registros4=queryList(Query.select(this.getConnectionProvider().getSchema(), 
					"pagorealizado as e")
					.setProjection(projection)
					.leftJoin("pagorealizadoorigen as ori", "ori.pago_id", "e.id")
					.leftJoin("ingreso as ing", "ing.id", "ori.ingreso_id")
					.leftJoin("egreso as egr", "egr.id", "ori.egreso_id")
					.add(Restrictions.anyEq("e.id",pagoIds))
					.add(Restrictions.sql("(ori.ingreso_id is not null or ori.egreso_id is not null)"))
					.sortAsc("ing.fechaexpedicion")
					.sortAsc("egr.fechaexpedicion"), tupleMapper);
			cfdis.addAll(registros4);			
		}		
		
		// Within a poliza, CFDIs follow source order: receivables, cobros, payables, then pagos.
		// Rows whose id at index 5 is not one of the polizas loaded above are skipped.
		for(Object[] item : cfdis) {
			// Indexes 0 to 4 are cast to Date, String, String, String and BigDecimal, in the
			// column order of every projection above.
			final PolizaCfdi insert = new PolizaCfdi((Date)item[0], 
							(String)item[1], 
							(String)item[2], 
							(String)item[3], 
							(BigDecimal)item[4]);
			// A row whose póliza is not among those loaded finds no target and is dropped.
			PolizaContable target = polizasMap.get((Integer)item[5]);
			if(target!=null) {
				target.getCfdis().add(insert);
			}
		}
		
		// The voucher report is filled with the PolizaContable template.
		return this.fillReport(reportParams, "PolizaContable");
	}
}

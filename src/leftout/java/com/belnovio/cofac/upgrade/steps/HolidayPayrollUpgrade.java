/*
 * Upgrade step for version 2.95 with a large global part and a per-schema part. The global part
 * creates public.diafestivo and saves seven holidays through the nomina service. It then edits the
 * payroll concept catalog by clave and tipo: it flips the capturable flag on some concepts,
 * deletes some and creates missing ones. Finally it refreshes three formulas, reporting progress
 * through the listener. The per-schema part creates the asistencia and tiempoextra tables and
 * moves faltanomina rows into asistencia before dropping faltanomina. It also adds redondeo to
 * empleadonomina when it is missing and rewrites existing sale lines.
 */
package com.belnovio.cofac.upgrade.steps;

import com.belnovio.cofac.update.spi.CompanyUpdater;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.fiscal.DiaFestivoDto;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.util.Date;

import org.springframework.context.ApplicationContext;

public class HolidayPayrollUpgrade extends CompanyUpdater {

	public HolidayPayrollUpgrade(ApplicationContext applicationContext) {
		// Registers the step under 2.95, passing the Spring context to the base class.
		super(NumericUtils.newBg(2.95), applicationContext);
	}

	@Override
	protected void applyGlobalUpdate() {
		// diafestivo is keyed by its fecha timestamp, so two holidays saved with the same date
		// would collide on the primary key.
		StringBuilder ddl = new StringBuilder();
		ddl.append("create table public.diafestivo(");
		ddl.append("  fecha timestamp primary key,");
		ddl.append("  motivo text not null)");
		// The table must exist before the saveDiaFestivo calls that follow, so this DDL runs
		// first.
		execute(ddl.toString());
		// The literals put the day first: 25/12/2017 only parses correctly if
		// FormatUtils.SimpleDateFormat reads day/month/year, since there is no month 25.
		getNominaService().saveDiaFestivo(createHoliday("01/01/2017", "Año Nuevo"));
		getNominaService().saveDiaFestivo(createHoliday("06/02/2017", "Día de la Constitución Mexicana"));
		getNominaService().saveDiaFestivo(createHoliday("20/03/2017", "Natalicio de Benito Juárez"));
		getNominaService().saveDiaFestivo(createHoliday("01/05/2017", "Día del Trabajo "));
		getNominaService().saveDiaFestivo(createHoliday("16/09/2017", "Día de la Independencia de México"));
		getNominaService().saveDiaFestivo(createHoliday("20/11/2017", "Día de la Revolución Mexicana"));
		getNominaService().saveDiaFestivo(createHoliday("25/12/2017", "Navidad"));
		// Actualizaciones en catalogo de conceptos
		ConceptoNominaDto cpdto1 = getNominaService().findConceptoNomina(
				FilterFactory.toList(FilterFactory.eq("e.clave", "005"), FilterFactory.eq("e.tipo", "Percepcion")));
		// Each lookup filters on both clave and tipo, so a null result means that exact pair is
		// absent. For an update branch like this one, null means nothing is changed.
		if (cpdto1 != null) {
			cpdto1.setCapturable(true);
			getNominaService().updateConceptoNomina(cpdto1);
		}
		ConceptoNominaDto cpdto2 = getNominaService().findConceptoNomina(
				FilterFactory.toList(FilterFactory.eq("e.clave", "006"), FilterFactory.eq("e.tipo", "Percepcion")));
		if (cpdto2 != null) {
			cpdto2.setCapturable(true);
			getNominaService().updateConceptoNomina(cpdto2);
		}
		ConceptoNominaDto cpdto3 = getNominaService().findConceptoNomina(
				FilterFactory.toList(FilterFactory.eq("e.clave", "019"), FilterFactory.eq("e.tipo", "Percepcion")));
		if (cpdto3 != null) {
			cpdto3.setCapturable(false);
			getNominaService().updateConceptoNomina(cpdto3);
		}
		ConceptoNominaDto cpdto4 = getNominaService().findConceptoNomina(
				FilterFactory.toList(FilterFactory.eq("e.clave", "049"), FilterFactory.eq("e.tipo", "Percepcion")));
		if (cpdto4 != null) {
			cpdto4.setCapturable(true);
			getNominaService().updateConceptoNomina(cpdto4);
		}
		ConceptoNominaDto cpdto5 = getNominaService().findConceptoNomina(
				FilterFactory.toList(FilterFactory.eq("e.clave", "105"), FilterFactory.eq("e.tipo", "Percepcion")));
		if (cpdto5 != null) {
			cpdto5.setCapturable(false);
			getNominaService().updateConceptoNomina(cpdto5);
		}
		ConceptoNominaDto cpdto6 = getNominaService().findConceptoNomina(
				FilterFactory.toList(FilterFactory.eq("e.clave", "106"), FilterFactory.eq("e.tipo", "Percepcion")));
		// Concepts 106, 107, 109 and 112 are deleted by their id only when found. An absent one is
		// skipped without error.
		if (cpdto6 != null) {
			getNominaService().deleteConceptoNomina(cpdto6.getId());
		}
		ConceptoNominaDto cpdto7 = getNominaService().findConceptoNomina(
				FilterFactory.toList(FilterFactory.eq("e.clave", "107"), FilterFactory.eq("e.tipo", "Percepcion")));
		if (cpdto7 != null) {
			getNominaService().deleteConceptoNomina(cpdto7.getId());
		}
		ConceptoNominaDto cpdto8 = getNominaService().findConceptoNomina(
				FilterFactory.toList(FilterFactory.eq("e.clave", "108"), FilterFactory.eq("e.tipo", "Percepcion")));
		if (cpdto8 != null) {
			cpdto8.setCapturable(false);
			getNominaService().updateConceptoNomina(cpdto8);
		}
		ConceptoNominaDto cpdto9 = getNominaService().findConceptoNomina(
				FilterFactory.toList(FilterFactory.eq("e.clave", "109"), FilterFactory.eq("e.tipo", "Percepcion")));
		if (cpdto9 != null) {
			getNominaService().deleteConceptoNomina(cpdto9.getId());
		}
		ConceptoNominaDto cpdto10 = getNominaService().findConceptoNomina(
				FilterFactory.toList(FilterFactory.eq("e.clave", "110"), FilterFactory.eq("e.tipo", "Percepcion")));
		if (cpdto10 != null) {
			cpdto10.setCapturable(false);
			getNominaService().updateConceptoNomina(cpdto10);
		}
		ConceptoNominaDto cpdto11 = getNominaService().findConceptoNomina(
				FilterFactory.toList(FilterFactory.eq("e.clave", "111"), FilterFactory.eq("e.tipo", "Percepcion")));
		// Here the branch is reversed: 111 is created only when missing. An existing 111 keeps its
		// current fields instead of being overwritten with these values.
		if (cpdto11 == null) {
			cpdto11 = new ConceptoNominaDto();
			cpdto11.setClave("111");
			cpdto11.setDescripcion("Permiso por Paternidad");
			cpdto11.setTipo("Percepcion");
			cpdto11.setVirtual(false);
			cpdto11.setCapturable(true);
			cpdto11.setSatClave("001");
			cpdto11.setSatDescripcion("Sueldos, Salarios Rayas y Jornales");
			getNominaService().saveConceptoNomina(cpdto11);
		}
		ConceptoNominaDto cpdto12 = getNominaService().findConceptoNomina(
				FilterFactory.toList(FilterFactory.eq("e.clave", "112"), FilterFactory.eq("e.tipo", "Percepcion")));
		if (cpdto12 != null) {
			getNominaService().deleteConceptoNomina(cpdto12.getId());
		}
		ConceptoNominaDto cpdto13 = getNominaService().findConceptoNomina(
				FilterFactory.toList(FilterFactory.eq("e.clave", "120"), FilterFactory.eq("e.tipo", "Percepcion")));
		if (cpdto13 == null) {
			cpdto13 = new ConceptoNominaDto();
			cpdto13.setClave("120");
			cpdto13.setDescripcion("Vales de Despensa en Efectivo");
			cpdto13.setTipo("Percepcion");
			cpdto13.setVirtual(false);
			cpdto13.setCapturable(true);
			cpdto13.setSatClave("029");
			cpdto13.setSatDescripcion("Vales de despensa");
			getNominaService().saveConceptoNomina(cpdto13);
		}
		ConceptoNominaDto cpdto14 = getNominaService().findConceptoNomina(
				FilterFactory.toList(FilterFactory.eq("e.clave", "131"), FilterFactory.eq("e.tipo", "Percepcion")));
		if (cpdto14 == null) {
			cpdto14 = new ConceptoNominaDto();
			cpdto14.setClave("131");
			cpdto14.setDescripcion("Anticipo de Salarios");
			cpdto14.setTipo("Percepcion");
			cpdto14.setVirtual(false);
			cpdto14.setCapturable(true);
			cpdto14.setSatClave("001");
			cpdto14.setSatDescripcion("Sueldos, Salarios Rayas y Jornales");
			getNominaService().saveConceptoNomina(cpdto14);
		}
		ConceptoNominaDto cpdto15 = getNominaService().findConceptoNomina(
				FilterFactory.toList(FilterFactory.eq("e.clave", "147"), FilterFactory.eq("e.tipo", "Percepcion")));
		if (cpdto15 == null) {
			cpdto15 = new ConceptoNominaDto();
			cpdto15.setClave("147");
			cpdto15.setDescripcion("Ajuste para Timbrado");
			cpdto15.setTipo("Percepcion");
			cpdto15.setVirtual(false);
			cpdto15.setCapturable(true);
			// Concepts 147, 148 and 149 all use SAT key OP999 with the same long description and
			// differ only in clave and descripcion.
			cpdto15.setSatClave("OP999");
			cpdto15.setSatDescripcion(
					"Pagos distintos a los listados y que no deben considerarse como ingreso por sueldos, salarios o ingresos asimilados");
			getNominaService().saveConceptoNomina(cpdto15);
		}
		ConceptoNominaDto cpdto16 = getNominaService().findConceptoNomina(
				FilterFactory.toList(FilterFactory.eq("e.clave", "148"), FilterFactory.eq("e.tipo", "Percepcion")));
		if (cpdto16 == null) {
			cpdto16 = new ConceptoNominaDto();
			cpdto16.setClave("148");
			cpdto16.setDescripcion("Ajuste al Neto Nomina Anterior");
			cpdto16.setTipo("Percepcion");
			cpdto16.setVirtual(false);
			cpdto16.setCapturable(true);
			cpdto16.setSatClave("OP999");
			cpdto16.setSatDescripcion(
					"Pagos distintos a los listados y que no deben considerarse como ingreso por sueldos, salarios o ingresos asimilados");
			getNominaService().saveConceptoNomina(cpdto16);
		}
		ConceptoNominaDto cpdto17 = getNominaService().findConceptoNomina(
				FilterFactory.toList(FilterFactory.eq("e.clave", "149"), FilterFactory.eq("e.tipo", "Percepcion")));
		if (cpdto17 == null) {
			cpdto17 = new ConceptoNominaDto();
			cpdto17.setClave("149");
			cpdto17.setDescripcion("Ajuste al Neto");
			cpdto17.setTipo("Percepcion");
			cpdto17.setVirtual(false);
			cpdto17.setCapturable(true);
			cpdto17.setSatClave("OP999");
			cpdto17.setSatDescripcion(
					"Pagos distintos a los listados y que no deben considerarse como ingreso por sueldos, salarios o ingresos asimilados");
			getNominaService().saveConceptoNomina(cpdto17);
		}
		// From here the lookups use tipo Deduccion. Clave 012 as a Deduccion is therefore matched
		// separately from any Percepcion with a similar key.
		ConceptoNominaDto cpdto101 = getNominaService().findConceptoNomina(
				FilterFactory.toList(FilterFactory.eq("e.clave", "012"), FilterFactory.eq("e.tipo", "Deduccion")));
		if (cpdto101 != null) {
			cpdto101.setCapturable(true);
			getNominaService().updateConceptoNomina(cpdto101);
		}
		ConceptoNominaDto cpdto102 = getNominaService().findConceptoNomina(
				FilterFactory.toList(FilterFactory.eq("e.clave", "201"), FilterFactory.eq("e.tipo", "Deduccion")));
		if (cpdto102 != null) {
			cpdto102.setCapturable(false);
			getNominaService().updateConceptoNomina(cpdto102);
		}
		ConceptoNominaDto cpdto103 = getNominaService().findConceptoNomina(
				FilterFactory.toList(FilterFactory.eq("e.clave", "202"), FilterFactory.eq("e.tipo", "Deduccion")));
		if (cpdto103 != null) {
			cpdto103.setCapturable(false);
			getNominaService().updateConceptoNomina(cpdto103);
		}
		ConceptoNominaDto cpdto104 = getNominaService().findConceptoNomina(
				FilterFactory.toList(FilterFactory.eq("e.clave", "203"), FilterFactory.eq("e.tipo", "Deduccion")));
		if (cpdto104 != null) {
			cpdto104.setCapturable(false);
			getNominaService().updateConceptoNomina(cpdto104);
		}
		ConceptoNominaDto cpdto105 = getNominaService().findConceptoNomina(
				FilterFactory.toList(FilterFactory.eq("e.clave", "205"), FilterFactory.eq("e.tipo", "Deduccion")));
		// Clave 205 is created as a regular deduction that can be captured, with SAT key 004
		// "Otros", matching 248 and 249 below.
		if (cpdto105 == null) {
			cpdto105 = new ConceptoNominaDto();
			cpdto105.setClave("205");
			cpdto105.setDescripcion("Prestamo Empresa");
			cpdto105.setTipo("Deduccion");
			cpdto105.setVirtual(false);
			cpdto105.setCapturable(true);
			cpdto105.setSatClave("004");
			cpdto105.setSatDescripcion("Otros");
			getNominaService().saveConceptoNomina(cpdto105);
		}
		ConceptoNominaDto cpdto106 = getNominaService().findConceptoNomina(
				FilterFactory.toList(FilterFactory.eq("e.clave", "240"), FilterFactory.eq("e.tipo", "Deduccion")));
		if (cpdto106 == null) {
			cpdto106 = new ConceptoNominaDto();
			cpdto106.setClave("240");
			cpdto106.setDescripcion("Cuota Patronal");
			cpdto106.setTipo("Deduccion");
			// In the shown code, 240 and 241 are the only concepts created virtual and not
			// capturable, and they are saved with empty SAT key and description.
			cpdto106.setVirtual(true);
			cpdto106.setCapturable(false);
			cpdto106.setSatClave("");
			cpdto106.setSatDescripcion("");
			getNominaService().saveConceptoNomina(cpdto106);
		}
		ConceptoNominaDto cpdto107 = getNominaService().findConceptoNomina(
				FilterFactory.toList(FilterFactory.eq("e.clave", "241"), FilterFactory.eq("e.tipo", "Deduccion")));
		if (cpdto107 == null) {
			cpdto107 = new ConceptoNominaDto();
			cpdto107.setClave("241");
			cpdto107.setDescripcion("ISR Antes de Subsidio al Empleo");
			cpdto107.setTipo("Deduccion");
			cpdto107.setVirtual(true);
			cpdto107.setCapturable(false);
			cpdto107.setSatClave("");
			cpdto107.setSatDescripcion("");
			getNominaService().saveConceptoNomina(cpdto107);
		}
		// Despite their numbering, cpdto18 and cpdto19 are deductions (248 and 249), mirroring the
		// Percepcion adjustments 148 and 149 created above.
		ConceptoNominaDto cpdto18 = getNominaService().findConceptoNomina(
				FilterFactory.toList(FilterFactory.eq("e.clave", "248"), FilterFactory.eq("e.tipo", "Deduccion")));
		if (cpdto18 == null) {
			cpdto18 = new ConceptoNominaDto();
			cpdto18.setClave("248");
			cpdto18.setDescripcion("Ajuste al Neto Nomina Anterior");
			cpdto18.setTipo("Deduccion");
			cpdto18.setVirtual(false);
			cpdto18.setCapturable(true);
			cpdto18.setSatClave("004");
			cpdto18.setSatDescripcion("Otros");
			getNominaService().saveConceptoNomina(cpdto18);
		}
		ConceptoNominaDto cpdto19 = getNominaService().findConceptoNomina(
				FilterFactory.toList(FilterFactory.eq("e.clave", "249"), FilterFactory.eq("e.tipo", "Deduccion")));
		if (cpdto19 == null) {
			cpdto19 = new ConceptoNominaDto();
			cpdto19.setClave("249");
			cpdto19.setDescripcion("Ajuste al Neto");
			cpdto19.setTipo("Deduccion");
			cpdto19.setVirtual(false);
			cpdto19.setCapturable(true);
			cpdto19.setSatClave("004");
			cpdto19.setSatDescripcion("Otros");
			getNominaService().saveConceptoNomina(cpdto19);
		}
		// Actualizando fórmulas
		getListener().setMessage("Actualizando fórmula para nómina...");
		// The formula steps run after every catalog change above, so they see the updated
		// concepts. Each listener message is set just before its step, so the listener shows which
		// one is in progress.
		applyNominaFormula();
		getListener().setMessage("Actualizando fórmula para asimilables...");
		applyAsimilablesFormula();
		getListener().setMessage("Actualizando fórmula para finiquito...");
		applyFiniquitoFormula();
	}

	/**
	 * Builds the DTO only; saving is left to the caller. fecha is parsed with the shared
	 * FormatUtils pattern, and motivo is stored as given, including any trailing spaces.
	 */
	private DiaFestivoDto createHoliday(String fecha, String motivo) {
		DiaFestivoDto dto = new DiaFestivoDto();
		dto.setFecha(FormatUtils.parse(FormatUtils.SimpleDateFormat, fecha));
		dto.setMotivo(motivo);
		return dto;
	}

	@Override
	protected void applyToSchema(EmpresaDto empresa, String schema) {
		// asistencia gets no id generator here. Its id values come straight from the faltanomina
		// rows copied below.
		StringBuilder ddl1 = new StringBuilder();
		ddl1.append("create table " + schema + ".asistencia(");
		ddl1.append("  id integer primary key,");
		ddl1.append("  empleado_id integer not null,");
		ddl1.append("  anio integer not null,");
		ddl1.append("  periodo integer not null,");
		ddl1.append("  periodicidad text not null,");
		ddl1.append("  fecha timestamp not null,");
		ddl1.append("  tipo text not null)");
		execute(ddl1.toString());
		// Because of this foreign key, every empleado_id copied from faltanomina must exist in
		// empleadonomina, or that row's insert fails.
		execute("alter table " + schema
				+ ".asistencia add constraint asistencia_empleado_id_fk foreign key (empleado_id) references " + schema
				+ ".empleadonomina(id)");
		execute("create index asistencia_fecha_idx on " + schema + ".asistencia(fecha)");
		// The unique index allows one asistencia row per employee per timestamp. Two faltanomina
		// rows with the same empleado_id and fecha would make the copy below fail.
		execute(
				"create unique index asistencia_empleado_fecha_unique on " + schema + ".asistencia(empleado_id, fecha)");
		StringBuilder ddl2 = new StringBuilder();
		ddl2.append("create table " + schema + ".tiempoextra(");
		ddl2.append("  id integer primary key,");
		ddl2.append("  empleado_id integer not null,");
		ddl2.append("  anio integer not null,");
		ddl2.append("  periodo integer not null,");
		ddl2.append("  periodicidad text not null,");
		ddl2.append("  fecha timestamp not null,");
		// decimal(4,2) holds up to 99.99 hours per entry.
		ddl2.append("  horas decimal(4,2) not null)");
		execute(ddl2.toString());
		execute("alter table " + schema
				+ ".tiempoextra add constraint tiempoextra_empleado_id_fk foreign key (empleado_id) references "
				+ schema + ".empleadonomina(id)");
		// tiempoextra gets only a fecha index and no unique index, so one employee may have
		// several entries on the same date.
		execute("create index tiempoextra_fecha_idx on " + schema + ".tiempoextra(fecha)");
		// The projection order fixes the row positions read below: 0 id, 1 empleado_id, 2 anio, 3
		// periodo, 4 periodicidad, 5 fecha. Changing it breaks the casts. Rows come back oldest
		// fecha first.
		Query q1 = Query.select(schema, "faltanomina as e")
				.setProjection(Projections.createList().add(Projections.property("e.id", "id"))
						.add(Projections.property("e.empleado_id", "emplId")).add(Projections.property("e.anio"))
						.add(Projections.property("e.periodo")).add(Projections.property("e.periodicidad"))
						.add(Projections.property("e.fecha")))
				.orderAsc("e.fecha");
		// Each old absence becomes an asistencia row with tipo "FA". The loop must finish before
		// the drop below, which removes the source table.
		for (final Object[] row : queryList(q1, new AbsenceRowMapper(this))) {
			int id = (Integer) row[0];
			int emplId = (Integer) row[1];
			int anio = (Integer) row[2];
			int periodo = (Integer) row[3];
			String periodicidad = (String) row[4];
			Date fecha = (Date) row[5];
			runQuery(Query.insert(schema, "asistencia").addValue("id", id).addValue("empleado_id", emplId)
					.addValue("anio", anio).addValue("periodo", periodo).addValue("periodicidad", periodicidad)
					.addValue("fecha", fecha).addValue("tipo", "FA"));
		}
		// The drop runs only after every row has been copied. If an insert above throws, this line
		// is never reached.
		execute("drop table " + schema + ".faltanomina");
		// Counts columns named redondeo on this schema's empleadonomina in information_schema. A
		// result of 0 means the column does not exist yet.
		int total = queryCount(Query.select("information_schema", "columns as e")
				.setProjection(Projections.count("e.*")).add(Restrictions.eq("e.table_schema", schema))
				.add(Restrictions.eq("e.table_name", "empleadonomina"))
				.add(Restrictions.eq("e.column_name", "redondeo")));
		if (total == 0) {
			// The column is added in three steps: add it nullable, fill every row with 1, then set
			// not null. Adding it as not null with no default would fail on existing rows.
			// decimal(2,1) ranges from -9.9 to 9.9.
			execute("alter table " + schema + ".empleadonomina add column redondeo decimal(2,1)");
			execute("update " + schema + ".empleadonomina set redondeo = 1");
			execute("alter table " + schema + ".empleadonomina alter column redondeo set not null");
		}
		// Migración de datos adicionales sobre las ventas existentes
		getListener().setMessage("Actualizando información sobre ventas (puede tardar algunos minutos)...");
		// Under SQL semantics, != does not match rows where subtotal or total is null, so those
		// rows keep their current subtotal.
		execute("update " + schema + ".venta set subtotal = total where subtotal != total");
		// Row positions read below: 0 id, 1 cantidad, 2 precio, 3 importe, 4 impuestos.
		Query q2 = Query.select(schema, "productoventa as e")
				.setProjection(Projections.createList().add(Projections.property("e.id"))
						.add(Projections.property("e.cantidad")).add(Projections.property("e.precio"))
						.add(Projections.property("e.importe")).add(Projections.property("e.impuestos")));
		for (final Object[] row : queryList(q2, new SaleRowMapper(this))) {
			Integer id = (Integer) row[0];
			BigDecimal precio = (BigDecimal) row[2];
			BigDecimal importe = (BigDecimal) row[3];
			String impuestos = (String) row[4];
			// Lines with a null or empty impuestos string are left untouched.
			if (impuestos == null || impuestos.isEmpty()) {
				continue;
			}
			// Writes back the precio and importe values SaleRowMapper returned for this row,
			// matched by id.
			runQuery(Query.update(schema, "productoventa").addValue("precio", precio).addValue("importe", importe)
					.add(Restrictions.eq("id", id)));
		}
	}

}

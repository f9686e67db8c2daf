/*
 * Brings the payroll concept catalogue and each company schema up to the state this updater
 * targets. The global step looks concepts up by clave and tipo Percepcion. It creates 108 and 109
 * only when they are absent and deletes 110 and 111 only when they are present, so a rerun leaves
 * the same catalogue. It then posts a status message before each of the two formula downloads. The
 * per-schema step relaxes one column rule and adds a bank movement table linked to accounts and
 * journal entries.
 */
package com.belnovio.cofac.migration.conceptos;

import com.belnovio.cofac.update.spi.CompanyUpdater;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class FestivoConceptosMigration extends CompanyUpdater {

  public FestivoConceptosMigration(ApplicationContext context) {
    super(NumericUtils.newBg(2.75), context);
  }

  @Override
  protected void applyGlobalUpdate() {
    // The lookup matches both clave and tipo, so a concept 108 with another tipo does not stop
    // this one from being created.
    var existente108Perc = getNominaService()
        .findConceptoNomina(FilterFactory.toList(FilterFactory.eq("e.clave", "108"), FilterFactory.eq("e.tipo", "Percepcion")));
    if(existente108Perc == null) {
      var concepto108 = new ConceptoNominaDto();
      concepto108.setClave("108");
      concepto108.setDescripcion("Festivo Trabajado");
      concepto108.setTipo("Percepcion");
      // 108 is stored as a non-virtual, non-capturable perception with its SAT clave and
      // description filled in.
      concepto108.setVirtual(false);
      concepto108.setCapturable(false);
      concepto108.setSatClave("001");
      concepto108.setSatDescripcion("Sueldos, Salarios Rayas y Jornales");
      getNominaService().createConceptoNomina(concepto108);
    }
    var existente109Perc = getNominaService()
        .findConceptoNomina(FilterFactory.toList(FilterFactory.eq("e.clave", "109"), FilterFactory.eq("e.tipo", "Percepcion")));
    if(existente109Perc == null) {
      var concepto109 = new ConceptoNominaDto();
      concepto109.setClave("109");
      concepto109.setDescripcion("Dias Festivos Trabajados");
      concepto109.setTipo("Percepcion");
      // 109 differs from 108: it is virtual and capturable, and its SAT fields are left as empty
      // strings.
      concepto109.setVirtual(true);
      concepto109.setCapturable(true);
      concepto109.setSatClave("");
      concepto109.setSatDescripcion("");
      getNominaService().createConceptoNomina(concepto109);
    }
    var existente110Perc = getNominaService()
        .findConceptoNomina(FilterFactory.toList(FilterFactory.eq("e.clave", "110"), FilterFactory.eq("e.tipo", "Percepcion")));
    // Deletion uses the id of the row that was found; when the concept is absent nothing is
    // deleted, so a second run is harmless.
    if(existente110Perc != null) {
      getNominaService().deleteConceptoNomina(existente110Perc.getId());
    }
    var existente111Perc = getNominaService()
        .findConceptoNomina(FilterFactory.toList(FilterFactory.eq("e.clave", "111"), FilterFactory.eq("e.tipo", "Percepcion")));
    if(existente111Perc != null) {
      getNominaService().deleteConceptoNomina(existente111Perc.getId());
    }
    getListener().setStatus("Descargando f\u00f3rmula para n\u00f3mina...");
    applyNominaFormula();
    getListener().setStatus("Descargando f\u00f3rmula para asimilables...");
    applyAsimilablesFormula();
  }

  @Override
  protected void applyToSchema(EmpresaDto empresa, String schema) {
    // Dropping the not-null rule lets empleadonomina rows exist without a sucursal_id; existing
    // rows are not changed.
    execute("alter table " + schema + ".empleadonomina alter column sucursal_id drop not null");
    StringBuilder builder = new StringBuilder();
    builder.append("create table " + schema + ".bancomovimiento(");
    builder.append("  id integer primary key,");
    builder.append("  cuenta_id integer not null,");
    builder.append("  fecha timestamp not null,");
    builder.append("  sucursal text not null,");
    builder.append("  referencia text not null,");
    builder.append("  concepto text not null,");
    builder.append("  retiro decimal(16,6) not null,");
    builder.append("  deposito decimal(16,6) not null,");
    builder.append("  saldo decimal(16,6) not null,");
    builder.append("  poliza_id integer null)");
    // The table is created first because the foreign keys below need it to exist. cuenta_id must
    // point at a cuentacontable row, while poliza_id may stay null.
    execute(builder.toString());
    execute("alter table " + schema + ".bancomovimiento add constraint bancomovimiento_cuenta_id_fk foreign key (cuenta_id) references " + schema + ".cuentacontable(id)");
    execute("alter table " + schema + ".bancomovimiento add constraint bancomovimiento_poliza_id_fk foreign key (poliza_id) references " + schema + ".poliza(id)");
  }
}

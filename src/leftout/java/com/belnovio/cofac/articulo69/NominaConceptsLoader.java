/*
 * Background task that builds the full list of payroll concepts and saves each one through the
 * owning panel's service, updating a progress dialog as it goes. The list holds perceptions from
 * the perception registry, then fixed perception codes 100 to 160, then deductions from the
 * deduction registry, then fixed deduction codes 200 to 251; every entry is made by the panel's
 * createConcept. Registry entries whose names appear in the matching skip set are left out. After
 * all saves, it passes a ResetTask to SwingInvoker, and the dialog is finished whether or not an
 * exception escapes.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.gui.panel.dialog.ProgressDialog;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.payroll.catalog.ConceptoDeduccion;
import com.belnovio.payroll.catalog.PayrollConcepts;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class NominaConceptsLoader implements Runnable {
  /**
   * The two sets are checked against registry names. They are raw sets, so contains compares each
   * name by equals.
   */
  NominaConceptsLoader(PayrollConceptPanel owner, ProgressDialog progress, Set perceptionSkipSet, Set deductionSkipSet) {
    this.builder=owner;
    this.progress=progress;
    this.perceptionSkipSet=perceptionSkipSet;
    this.deductionSkipSet=deductionSkipSet;
  }

  final ProgressDialog progress;
  final Set perceptionSkipSet,deductionSkipSet;
  final PayrollConceptPanel builder;

  @Override
  public void run() {
    // This half-second pause comes before the first dialog update, matching the worker pattern in
    // which the thread starts before the dialog is shown.
    try { Thread.sleep(500); }catch (InterruptedException ignored) {}
    try{
      progress.setMessage("Obteniendo información de los conceptos...");
      List<NamedDescription>perceptions= PayrollConcepts.registry.getAll();
      List<NamedDescription>deductions= ConceptoDeduccion.registry.getAll();

      List<ConceptoNominaDto>conceptos=new ArrayList<>();
      // Each registry perception becomes a concept typed "Percepcion". Its clave and SAT code are
      // both the registry name, both descriptions are the registry description, and both flags are
      // false.
      for(NamedDescription item: perceptions){
        if(perceptionSkipSet.contains(item.getName())){
          continue;
        }
        ConceptoNominaDto dto= builder.createConcept(item.getName(), item.getDescription(), "Percepcion", false, false, item.getName(), item.getDescription());
        conceptos.add(dto);
        // Only these eight perception claves are marked capturable here. Every other registry
        // perception keeps the value set by createConcept.
        if(PayrollConcepts.savingsFund.getName().equals(dto.getClave()) ||
            PayrollConcepts.savingsBox.getName().equals(dto.getClave()) ||
            PayrollConcepts.punctualityBonus.getName().equals(dto.getClave()) ||
            PayrollConcepts.groceryVouchers.getName().equals(dto.getClave()) ||
            PayrollConcepts.otherSalaryIncome.getName().equals(dto.getClave()) ||
            PayrollConcepts.attendanceBonus.getName().equals(dto.getClave()) ||
            PayrollConcepts.otherSalaryPayment.getName().equals(dto.getClave()) ||
            PayrollConcepts.otherSavingsFund.getName().equals(dto.getClave())){
          dto.setCapturable(true);
        }
      }
      // In every fixed entry in this method, the fourth argument is true exactly when the SAT code
      // and SAT description are empty. The other entries carry a SAT code such as "001", "038" or
      // "OP999".
      conceptos.add(
          builder.createConcept("100","Dias Pagados", "Percepcion",true,false,"","")
      );
      conceptos.add(
          builder.createConcept("101","Vacaciones Disfrutadas", "Percepcion",false,false,"001","Sueldos, Salarios Rayas y Jornales")
      );
      conceptos.add(
          builder.createConcept("102","Vacaciones Trabajadas", "Percepcion",false,false,"001","Sueldos, Salarios Rayas y Jornales")
      );
      conceptos.add(
          builder.createConcept("103","Pago Retroactivo", "Percepcion",false,true,"001","Sueldos, Salarios Rayas y Jornales")
      );
      conceptos.add(
          builder.createConcept("104","Pago Retroactivo por Dias", "Percepcion",true,true,"","")
      );
      conceptos.add(
          builder.createConcept("105","Descanso Trabajado", "Percepcion",false,false,"001","Sueldos, Salarios Rayas y Jornales")
      );
      conceptos.add(
          builder.createConcept("106","Bono por Productividad", "Percepcion",false,true,"038","Otros ingresos por salarios")
      );
      conceptos.add(
          builder.createConcept("108","Festivo Trabajado", "Percepcion",false,false,"001","Sueldos, Salarios Rayas y Jornales")
      );
      conceptos.add(
          builder.createConcept("110","Dia Siete", "Percepcion",false,false,"001","Sueldos, Salarios Rayas y Jornales")
      );
      conceptos.add(
          builder.createConcept("111","Permiso por Paternidad", "Percepcion",false,false,"001","Sueldos, Salarios Rayas y Jornales")
      );
      conceptos.add(
          builder.createConcept("112","Viáticos Exentos", "Percepcion",true,true,"","")
      );
      conceptos.add(
          builder.createConcept("113","Viáticos Gravados", "Percepcion",true,true,"","")
      );
      conceptos.add(
          builder.createConcept("114","Prestamo sin Intereses", "Percepcion",false,true,"OP999","Pagos distintos a los listados y que no deben considerarse como ingreso por sueldos, salarios o ingresos asimilados")
      );
      conceptos.add(
          builder.createConcept("120","Vales de Despensa en Efectivo", "Percepcion",false,true,"029","Vales de despensa")
      );
      conceptos.add(
          builder.createConcept("129","Reintegro de ISR por ajuste mensual", "Percepcion",false,false,"OP001","Reintegro de ISR pagado en exceso (siempre que no haya sido enterado al SAT)")
      );
      conceptos.add(
          builder.createConcept("130","Ajuste al Sueldo por Asimilados a Salarios", "Percepcion",true,true,"","")
      );
      conceptos.add(
          builder.createConcept("131","Anticipo de Salarios", "Percepcion",false,true,"001","Sueldos, Salarios Rayas y Jornales")
      );
      conceptos.add(
          builder.createConcept("135","Indemnización fija", "Percepcion",false,false,"025","Indemnizaciones")
      );
      conceptos.add(
          builder.createConcept("136","Indemnización por año", "Percepcion",false,false,"025","Indemnizaciones")
      );
      conceptos.add(
          builder.createConcept("137","Salarios caídos", "Percepcion",false,false,"023","Pagos por separación")
      );
      conceptos.add(
          builder.createConcept("138","Otros pagos por separación", "Percepcion",false,false,"023","Pagos por separación")
      );
      conceptos.add(
          builder.createConcept("147","Ajuste para Timbrado", "Percepcion",false,false,"OP999","Pagos distintos a los listados y que no deben considerarse como ingreso por sueldos, salarios o ingresos asimilados")
      );
      conceptos.add(
          builder.createConcept("148","Ajuste al Neto Nomina Anterior", "Percepcion",false,false,"OP999","Pagos distintos a los listados y que no deben considerarse como ingreso por sueldos, salarios o ingresos asimilados")
      );
      conceptos.add(
          builder.createConcept("149","Ajuste al Neto", "Percepcion",false,false,"OP999","Pagos distintos a los listados y que no deben considerarse como ingreso por sueldos, salarios o ingresos asimilados")
      );
      conceptos.add(
          builder.createConcept("150","Total Percepciones", "Percepcion",true,false,"","")
      );
      conceptos.add(
          builder.createConcept("160","Subsidio al Empleo Correspondido", "Percepcion",true,false,"","")
      );

      // Deductions are built the same way as registry perceptions but typed "Deduccion", with
      // their own skip set.
      for(NamedDescription item: deductions){
        if(deductionSkipSet.contains(item.getName())){
          continue;
        }
        ConceptoNominaDto dto= builder.createConcept(item.getName(), item.getDescription(), "Deduccion", false, false, item.getName(), item.getDescription());
        conceptos.add(dto);
        // These five named deductions are marked capturable regardless of the numeric range check
        // below.
        if(ConceptoDeduccion.otherDeductions.getName().equals(dto.getClave())
            || ConceptoDeduccion.salaryAdvance.getName().equals(dto.getClave())
            || ConceptoDeduccion.housingCredit.getName().equals(dto.getClave())
            || ConceptoDeduccion.fonacotPayment.getName().equals(dto.getClave())
            || ConceptoDeduccion.loanPayment.getName().equals(dto.getClave())){
          dto.setCapturable(true);
        }
        // Registry deduction names must be numeric, or parseInt throws NumberFormatException. That
        // ends the run with nothing saved, because saving starts only after the whole list is
        // built. Leading zeros are accepted, so "024" parses to 24.
        int clave=Integer.parseInt(item.getName());
        // The range is inclusive: claves 24 and 101 become capturable, while 23 and 102 do so only
        // if they matched the named list above.
        if((clave>=24 && clave<=101)){
          dto.setCapturable(true);
        }
      }
      // The fixed deductions follow the same flag pattern as the fixed perceptions. Codes 248 and
      // 249 reuse the descriptions of perceptions 148 and 149 under distinct claves.
      conceptos.add(
          builder.createConcept("200","Faltas", "Deduccion",true,false,"","")
      );
      conceptos.add(
          builder.createConcept("201","Dias Incapacidad po Riesgo de Trabajo", "Deduccion",true,false,"","")
      );
      conceptos.add(
          builder.createConcept("202","Dias Incapacidad por Enfermedad General", "Deduccion",true,false,"","")
      );
      conceptos.add(
          builder.createConcept("203","Dias Incapacidad por Maternidad", "Deduccion",true,false,"","")
      );
      conceptos.add(
          builder.createConcept("204","Dias Incapacidad por Licencia por cuidados médicos de hijos diagnosticados con cáncer", "Deduccion",true,false,"","")
      );
      conceptos.add(
          builder.createConcept("205","Prestamo Empresa", "Deduccion",false,true,"004","Otros")
      );
      conceptos.add(
          builder.createConcept("206","Permiso sin Goce de Sueldo", "Deduccion",false,false,"020","Ausencia")
      );
      conceptos.add(
          builder.createConcept("207","ISR por Ajuste Anual en el Ejercicio", "Deduccion",false,true,"002","ISR")
      );
      conceptos.add(
          builder.createConcept("208","ISR por Ajuste Mensual", "Deduccion",false,false,"002","ISR")
      );
      conceptos.add(
          builder.createConcept("230","Base para ISR", "Deduccion",true,false,"","")
      );
      conceptos.add(
          builder.createConcept("231","Subsidio para el Empleo Causado", "Deduccion",true,false,"","")
      );
      conceptos.add(
          builder.createConcept("232","Pensión Alimenticia 1", "Deduccion",true,false,"","")
      );
      conceptos.add(
          builder.createConcept("233","Pensión Alimenticia 2", "Deduccion",true,false,"","")
      );
      conceptos.add(
          builder.createConcept("240","Cuota Patronal", "Deduccion",true,false,"","")
      );
      conceptos.add(
          builder.createConcept("241","ISR Antes de Subsidio al Empleo", "Deduccion",true,false,"","")
      );
      conceptos.add(
          builder.createConcept("242","Base para ISR Mensual", "Deduccion",true,false,"","")
      );
      conceptos.add(
          builder.createConcept("243","ISR Mensual Determinado Antes de Subsidio", "Deduccion",true,false,"","")
      );
      conceptos.add(
          builder.createConcept("244","Subsidio Mensual Correspondido", "Deduccion",true,false,"","")
      );
      conceptos.add(
          builder.createConcept("245","ISR Mensual Determinado", "Deduccion",true,false,"","")
      );
      conceptos.add(
          builder.createConcept("246","ISR Mensual Retenido", "Deduccion",true,false,"","")
      );

      conceptos.add(
          builder.createConcept("248","Ajuste al Neto Nomina Anterior", "Deduccion",false,false,"004","Otros")
      );
      conceptos.add(
          builder.createConcept("249","Ajuste al Neto", "Deduccion",false,false,"004","Otros")
      );


      conceptos.add(
          builder.createConcept("250","Total de Deducciones", "Deduccion",true,false,"","")
      );
      conceptos.add(
          builder.createConcept("251","Total Neto Nómina", "Deduccion",true,false,"","")
      );
      // The progress bar becomes determinate, with one step per concept, only after the list is
      // complete, so the total shown is exact.
      progress.setMessage("Cargando conceptos 0/" + conceptos.size());
      progress.setIndeterminate(false);
      progress.setMaximum(conceptos.size());
      List<Integer>ids=new ArrayList<>();
      for(ConceptoNominaDto item:conceptos){
        // The 1-based position comes from ids.size()+1. With 50 concepts, the dialog reads 1/50 on
        // the first save and reaches the maximum of 50 on the last.
        progress.setMessage("Cargando concepto "+(ids.size()+1)+"/" + conceptos.size());
        progress.setValue(ids.size()+1);
        // Each save returns the new id, which is written back into the DTO; ids serves only as the
        // running count. A failing save propagates, which leaves earlier concepts stored and skips
        // the ResetTask.
        int id= builder.getService().save(item);
        item.setId(id);
        ids.add(id);
      }
      // This is reached only when every save has returned normally.
      SwingInvoker.invoke(new ResetTask(this));
    }finally {
      progress.finish();
    }
  }
}

/*
 * Builds a fixed list of 151 payroll concept DTOs through the buildConcepto overloads of a
 * ConceptoNominaPanel, saves them one at a time through that panel's company service while
 * updating a ProgressDialog, and then queues a ConceptoResetTask. The panel supplies both the
 * builder methods and the service, so the task keeps only the two references. The progress bar
 * switches to a determinate count only after the whole list is built and its size is known. The
 * dialog is hidden in a finally block whether building and saving finish or throw.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.aux.catalog.PayrollConceptCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.util2.SwingInvoker;

import java.util.ArrayList;
import java.util.List;

/**
 * Tarea que genera y guarda los conceptos de nomina predeterminados,
 * informando el avance en el dialogo de progreso.
 */
class LoadConceptsTask implements Runnable {

    /**
     * Receives subtitles and progress values during run, and is hidden through hideProgress when
     * run ends.
     */
    final ProgressDialog view;
    /**
     * Used both to build each DTO and, through getCompanyService, to store it.
     */
    final ConceptoNominaPanel factory;

    /**
     * Only stores the references; nothing happens until run is called.
     */
    LoadConceptsTask(ConceptoNominaPanel factory, ProgressDialog view) {
        this.factory = factory;
        this.view = view;
    }

    /**
     * The steps run in this order: pause, build the list, save each entry, queue the reset, hide
     * the dialog. An exception from buildConcepto or saveConceptoNomina leaves run after the
     * dialog is hidden, and the reset task is then not queued.
     */
    @Override
    public void run() {

        // breve espera antes de iniciar la carga
        try {
            // The pause comes before any dialog update. An interrupt only shortens the wait,
            // because the exception is caught and loading continues.
            Thread.sleep(500);
        } catch(InterruptedException e) {
        }

        // The try starts before the list is built, so hideProgress in the finally also runs if
        // building fails, not only if saving fails.
        try {

            view.setSubtitle("Obteniendo información de los conceptos...");

            // Entries are saved and counted in the order they are added here.
            List<ConceptoNominaDto> list = new ArrayList();
            // These shorthands keep the table short: p and d are the two kind strings passed to
            // every buildConcepto call, and t and f are its boolean arguments.
            String p = "Percepcion", d = "Deduccion";
            boolean t = true, f = false;

            // This four-argument form takes a code, kind, flag and PerceptionTypeCatalog entry,
            // with no description passed here.
            list.add(factory.buildConcepto("001", p, f, PerceptionTypeCatalog.salary));
            list.add(factory.buildConcepto("002", p, f, PerceptionTypeCatalog.annualBonus));
            list.add(factory.buildConcepto("003", p, f, PerceptionTypeCatalog.profitSharing));
            // The five-argument form adds an explicit description before the kind.
            list.add(factory.buildConcepto("005", "Aportación Empresa Fondo de Ahorro", p, f, PerceptionTypeCatalog.savingsFund));
            list.add(factory.buildConcepto("006", "Aportación Empresa Caja de Ahorro", p, f, PerceptionTypeCatalog.savingsBox));
            list.add(factory.buildConcepto("010", p, t, PerceptionTypeCatalog.punctualityBonus));
            list.add(factory.buildConcepto("015", p, f, PerceptionTypeCatalog.scholarships));
            // The E and G variants use the code, description, kind, flag overload with no catalog
            // entry, and they pass t where their base code (015, 029, 030 and so on) passes f.
            list.add(factory.buildConcepto("015E", "Becas para trabajadores y/o hijos Exentas", p, t));
            list.add(factory.buildConcepto("015G", "Becas para trabajadores y/o hijos Gravadas", p, t));
            list.add(factory.buildConcepto("017", p, f, PerceptionTypeCatalog.employmentSubsidy));
            list.add(factory.buildConcepto("019", p, f, PerceptionTypeCatalog.overtimePay));
            list.add(factory.buildConcepto("020", p, f, PerceptionTypeCatalog.sundayPremium));
            list.add(factory.buildConcepto("021", p, f, PerceptionTypeCatalog.vacationPremium));
            list.add(factory.buildConcepto("022", p, f, PerceptionTypeCatalog.seniorityPremium));
            list.add(factory.buildConcepto("028", p, t, PerceptionTypeCatalog.commissions));
            list.add(factory.buildConcepto("029", p, f, PerceptionTypeCatalog.groceryVouchers));
            list.add(factory.buildConcepto("029E", "Vales de despensa Exentos", p, t));
            list.add(factory.buildConcepto("029G", "Vales de despensa Gravados", p, t));
            list.add(factory.buildConcepto("030", p, f, PerceptionTypeCatalog.restaurantVouchers));
            list.add(factory.buildConcepto("030E", "Vales de restaurante Exentos", p, t));
            list.add(factory.buildConcepto("030G", "Vales de restaurante Gravados", p, t));
            list.add(factory.buildConcepto("031", p, f, PerceptionTypeCatalog.gasolineVouchers));
            list.add(factory.buildConcepto("031E", "Vales de gasolina Exentos", p, t));
            list.add(factory.buildConcepto("031G", "Vales de gasolina Gravados", p, t));
            list.add(factory.buildConcepto("032", p, f, PerceptionTypeCatalog.clothingVouchers));
            list.add(factory.buildConcepto("032E", "Vales de ropa Exentos", p, t));
            list.add(factory.buildConcepto("032G", "Vales de ropa Gravados", p, t));
            list.add(factory.buildConcepto("033", p, f, PerceptionTypeCatalog.rentAid));
            list.add(factory.buildConcepto("033E", "Ayuda para renta Exenta", p, t));
            list.add(factory.buildConcepto("033G", "Ayuda para renta Gravada", p, t));
            list.add(factory.buildConcepto("034", p, f, PerceptionTypeCatalog.schoolSupplyAid));
            list.add(factory.buildConcepto("034E", "Ayuda para artículos escolares Exenta", p, t));
            list.add(factory.buildConcepto("034G", "Ayuda para artículos escolares Gravada", p, t));
            list.add(factory.buildConcepto("035", p, f, PerceptionTypeCatalog.eyewearAid));
            list.add(factory.buildConcepto("035E", "Ayuda para anteojos Exenta", p, t));
            list.add(factory.buildConcepto("035G", "Ayuda para anteojos Gravada", p, t));
            list.add(factory.buildConcepto("036", p, f, PerceptionTypeCatalog.transportAid));
            list.add(factory.buildConcepto("036E", "Ayuda para transporte Exenta", p, t));
            list.add(factory.buildConcepto("036G", "Ayuda para transporte Gravada", p, t));
            list.add(factory.buildConcepto("037", p, f, PerceptionTypeCatalog.funeralAid));
            list.add(factory.buildConcepto("037E", "Ayuda para gastos de funeral Exenta", p, t));
            list.add(factory.buildConcepto("037G", "Ayuda para gastos de funeral Gravada", p, t));
            list.add(factory.buildConcepto("038", p, t, PerceptionTypeCatalog.otherSalaryIncome));
            list.add(factory.buildConcepto("046", p, f, PerceptionTypeCatalog.assimilatedIncome));
            list.add(factory.buildConcepto("049", p, t, PerceptionTypeCatalog.attendancePrizes));

            // The OP-prefixed perceptions form their own block, and each is linked to an operation
            // catalog entry.
            list.add(factory.buildConcepto("OP001", p, f, PerceptionTypeCatalog.operationSalary));
            list.add(factory.buildConcepto("OP002", p, f, PerceptionTypeCatalog.operationAnnualBonus));
            list.add(factory.buildConcepto("OP003", p, f, PerceptionTypeCatalog.operationProfitSharing));
            list.add(factory.buildConcepto("OP004", p, f, PerceptionTypeCatalog.operationMedicalReimbursement));
            list.add(factory.buildConcepto("OP005", p, f, PerceptionTypeCatalog.operationSavingsFund));
            list.add(factory.buildConcepto("OP007", p, f, PerceptionTypeCatalog.operationEmployerContributions));
            list.add(factory.buildConcepto("OP008", p, f, PerceptionTypeCatalog.operationPunctualityBonus));
            list.add(factory.buildConcepto("OP009", p, t, PerceptionTypeCatalog.operationLifeInsurance));
            list.add(factory.buildConcepto("OP999", p, f, PerceptionTypeCatalog.operationMajorMedicalInsurance));

            // Entries from 100 upward pass explicit descriptions. Codes 100, 104, 112, 113, 130,
            // 150 and 160 have no catalog entry, and several codes share one: 114, 116 to 123, 148
            // and 149 all use operationMajorMedicalInsurance.
            list.add(factory.buildConcepto("100", "Dias Pagados", p, f));
            list.add(factory.buildConcepto("101", "Vacaciones Disfrutadas", p, f, PerceptionTypeCatalog.salary));
            list.add(factory.buildConcepto("102", "Vacaciones Trabajadas", p, f, PerceptionTypeCatalog.salary));
            list.add(factory.buildConcepto("103", "Pago Retroactivo", p, t, PerceptionTypeCatalog.salary));
            list.add(factory.buildConcepto("104", "Pago Retroactivo por Dias", p, t));
            list.add(factory.buildConcepto("105", "Descanso Trabajado", p, f, PerceptionTypeCatalog.otherSalaryIncome));
            list.add(factory.buildConcepto("106", "Bono por Productividad", p, t, PerceptionTypeCatalog.otherSalaryIncome));
            list.add(factory.buildConcepto("108", "Festivo Trabajado", p, f, PerceptionTypeCatalog.otherSalaryIncome));
            list.add(factory.buildConcepto("110", "Dia Siete", p, f, PerceptionTypeCatalog.salary));
            list.add(factory.buildConcepto("111", "Permiso por Paternidad", p, f, PerceptionTypeCatalog.salary));
            list.add(factory.buildConcepto("112", "Viáticos Exentos", p, t));
            list.add(factory.buildConcepto("113", "Viáticos Gravados", p, t));
            list.add(factory.buildConcepto("114", "Prestamo sin Intereses", p, t, PerceptionTypeCatalog.operationMajorMedicalInsurance));
            list.add(factory.buildConcepto("115", "Subsidio al Empleo Decreto 2024", p, f, PerceptionTypeCatalog.operationSalary));
            list.add(factory.buildConcepto("116", "Préstamo con Intereses", p, f, PerceptionTypeCatalog.operationMajorMedicalInsurance));
            list.add(factory.buildConcepto("117", "Préstamo Fondo de Ahorro", p, f, PerceptionTypeCatalog.operationMajorMedicalInsurance));
            list.add(factory.buildConcepto("118", "Préstamo Caja de Ahorro", p, f, PerceptionTypeCatalog.operationMajorMedicalInsurance));
            list.add(factory.buildConcepto("119", "Pago Fondo de Ahorro Empleado", p, f, PerceptionTypeCatalog.operationMajorMedicalInsurance));
            list.add(factory.buildConcepto("120", "Pago Fondo de Ahorro Empresa", p, f, PerceptionTypeCatalog.operationMajorMedicalInsurance));
            list.add(factory.buildConcepto("121", "Intereses del Fondo de Ahorro", p, f, PerceptionTypeCatalog.operationMajorMedicalInsurance));
            list.add(factory.buildConcepto("122", "Pago Caja de Ahorro", p, f, PerceptionTypeCatalog.operationMajorMedicalInsurance));
            list.add(factory.buildConcepto("123", "Intereses de la Caja de Ahorro", p, f, PerceptionTypeCatalog.operationMajorMedicalInsurance));
            list.add(factory.buildConcepto("129", "Reintegro de ISR por ajuste mensual", p, f, PerceptionTypeCatalog.operationSalary));
            list.add(factory.buildConcepto("130", "Ajuste al Sueldo por Asimilados a Salarios", p, t));
            list.add(factory.buildConcepto("131", "Anticipo de Salarios", p, t, PerceptionTypeCatalog.salary));
            list.add(factory.buildConcepto("135", "Indemnización fija", p, f, PerceptionTypeCatalog.indemnities));
            list.add(factory.buildConcepto("136", "Indemnización por año", p, f, PerceptionTypeCatalog.indemnities));
            list.add(factory.buildConcepto("137", "Salarios caídos", p, f, PerceptionTypeCatalog.separationPayments));
            list.add(factory.buildConcepto("138", "Otros pagos por separación", p, f, PerceptionTypeCatalog.separationPayments));
            list.add(factory.buildConcepto("147", "Ajuste para Timbrado", p, f, PerceptionTypeCatalog.otherSalaryIncome));
            list.add(factory.buildConcepto("148", "Ajuste al Neto Nomina Anterior", p, f, PerceptionTypeCatalog.operationMajorMedicalInsurance));
            list.add(factory.buildConcepto("149", "Ajuste al Neto", p, f, PerceptionTypeCatalog.operationMajorMedicalInsurance));
            list.add(factory.buildConcepto("150", "Total Percepciones", p, f));

            list.add(factory.buildConcepto("160", "Subsidio al Empleo Correspondido", p, f));

            // Deductions reuse codes already used by perceptions (001, 002, 006, 010, 019, 020,
            // 037 and 101), so two entries with the same code differ only by the kind string d
            // versus p. These deductions are linked to PayrollConceptCatalog constants instead of
            // PerceptionTypeCatalog.
            list.add(factory.buildConcepto("001", d, f, PayrollConceptCatalog.SOCIAL_SECURITY));
            list.add(factory.buildConcepto("002", d, t, PayrollConceptCatalog.ISR));
            list.add(factory.buildConcepto("004", d, t, PayrollConceptCatalog.OTHER));
            list.add(factory.buildConcepto("006", d, f, PayrollConceptCatalog.DISABILITY_DISCOUNT));
            list.add(factory.buildConcepto("007", d, t, PayrollConceptCatalog.ALIMONY));
            list.add(factory.buildConcepto("010", d, t, PayrollConceptCatalog.HOUSING_CREDIT_PAYMENT));
            list.add(factory.buildConcepto("011", d, t, PayrollConceptCatalog.INFONACOT_PAYMENT));
            list.add(factory.buildConcepto("012", d, t, PayrollConceptCatalog.SALARY_ADVANCE));
            list.add(factory.buildConcepto("019", d, t, PayrollConceptCatalog.UNION_DUES));
            list.add(factory.buildConcepto("020", d, f, PayrollConceptCatalog.ABSENCE));
            list.add(factory.buildConcepto("071", d, t, PayrollConceptCatalog.EMPLOYMENT_SUBSIDY));
            list.add(factory.buildConcepto("099", d, t, PayrollConceptCatalog.SALARY_ADJUST_TAXABLE));
            list.add(factory.buildConcepto("101", d, t, PayrollConceptCatalog.PRIOR_YEAR_ISR_WITHHELD));
            list.add(factory.buildConcepto("107", d, f, PayrollConceptCatalog.CAUSED_SUBSIDY));
            // The codes here are not in ascending order (037 follows 107); saving follows this
            // insertion order, not the codes.
            list.add(factory.buildConcepto("037", d, t, PayrollConceptCatalog.SCHOLARSHIP_EXEMPT));
            list.add(factory.buildConcepto("087", d, t, PayrollConceptCatalog.SCHOLARSHIP_TAXABLE));
            list.add(factory.buildConcepto("054", d, t, PayrollConceptCatalog.COMPENSATION_TAXABLE));
            list.add(factory.buildConcepto("089", d, t, PayrollConceptCatalog.GROCERY_VOUCHER_TAXABLE));
            list.add(factory.buildConcepto("055", d, t, PayrollConceptCatalog.RESTAURANT_VOUCHER_EXEMPT));
            list.add(factory.buildConcepto("090", d, t, PayrollConceptCatalog.RESTAURANT_VOUCHER_TAXABLE));
            list.add(factory.buildConcepto("056", d, t, PayrollConceptCatalog.FUEL_VOUCHER_EXEMPT));
            list.add(factory.buildConcepto("091", d, t, PayrollConceptCatalog.FUEL_VOUCHER_TAXABLE));
            list.add(factory.buildConcepto("057", d, t, PayrollConceptCatalog.CLOTHING_VOUCHER_EXEMPT));
            list.add(factory.buildConcepto("092", d, t, PayrollConceptCatalog.CLOTHING_VOUCHER_TAXABLE));
            list.add(factory.buildConcepto("058", d, t, PayrollConceptCatalog.RENT_AID_EXEMPT));
            list.add(factory.buildConcepto("093", d, t, PayrollConceptCatalog.RENT_AID_TAXABLE));
            list.add(factory.buildConcepto("059", d, t, PayrollConceptCatalog.SCHOOL_SUPPLIES_AID_EXEMPT));
            list.add(factory.buildConcepto("094", d, t, PayrollConceptCatalog.SCHOOL_SUPPLIES_AID_TAXABLE));
            list.add(factory.buildConcepto("060", d, t, PayrollConceptCatalog.EYEGLASSES_AID_EXEMPT));
            list.add(factory.buildConcepto("095", d, t, PayrollConceptCatalog.EYEGLASSES_AID_TAXABLE));
            list.add(factory.buildConcepto("061", d, t, PayrollConceptCatalog.TRANSPORT_AID_EXEMPT));
            list.add(factory.buildConcepto("096", d, t, PayrollConceptCatalog.TRANSPORT_AID_TAXABLE));
            list.add(factory.buildConcepto("062", d, t, PayrollConceptCatalog.FUNERAL_AID_EXEMPT));
            list.add(factory.buildConcepto("097", d, t, PayrollConceptCatalog.FUNERAL_AID_TAXABLE));

            // This seven-argument form takes a code, description, kind, two booleans, and a code
            // and description pair. In every row of this block and the next, the first boolean is
            // t exactly when that pair is empty, and f when a code such as 004, 020 or 002 is
            // given. Those given codes are the same as earlier deductions built from
            // PayrollConceptCatalog (004 OTHER, 020 ABSENCE, 002 ISR).
            list.add(factory.buildConcepto("200", "Faltas", d, t, f, "", ""));
            list.add(factory.buildConcepto("201", "Dias Incapacidad po Riesgo de Trabajo", d, t, f, "", ""));
            list.add(factory.buildConcepto("202", "Dias Incapacidad por Enfermedad General", d, t, f, "", ""));
            list.add(factory.buildConcepto("203", "Dias Incapacidad por Maternidad", d, t, f, "", ""));
            list.add(factory.buildConcepto("204", "Dias Incapacidad por Licencia por cuidados médicos de hijos diagnosticados con cáncer", d, t, f, "", ""));
            list.add(factory.buildConcepto("205", "Prestamo Empresa", d, f, t, "004", "Otros"));
            list.add(factory.buildConcepto("206", "Permiso sin Goce de Sueldo", d, f, f, "020", "Ausencia"));
            list.add(factory.buildConcepto("207", "ISR por Ajuste Anual en el Ejercicio", d, f, t, "002", "ISR"));
            list.add(factory.buildConcepto("208", "ISR por Ajuste Mensual", d, f, f, "002", "ISR"));
            list.add(factory.buildConcepto("209", "Fondo Ahorro Empleado", d, f, f, "004", "Otros"));
            list.add(factory.buildConcepto("210", "Fondo Ahorro Empresa", d, f, f, "004", "Otros"));
            list.add(factory.buildConcepto("211", "Caja de Ahorro", d, f, f, "004", "Otros"));
            list.add(factory.buildConcepto("212", "Préstamo Fondo de Ahorro", d, f, t, "004", "Otros"));
            list.add(factory.buildConcepto("213", "Préstamo Caja de Ahorro", d, f, t, "004", "Otros"));

            // In this block only 248 and 249 carry a linked code (004). Their descriptions repeat
            // those of perceptions 148 and 149.
            list.add(factory.buildConcepto("230", "Base para ISR", d, t, f, "", ""));
            list.add(factory.buildConcepto("231", "Subsidio para el Empleo Causado", d, t, f, "", ""));
            list.add(factory.buildConcepto("232", "Pensión Alimenticia 1", d, t, f, "", ""));
            list.add(factory.buildConcepto("233", "Pensión Alimenticia 2", d, t, f, "", ""));
            list.add(factory.buildConcepto("240", "Cuota Patronal", d, t, f, "", ""));
            list.add(factory.buildConcepto("241", "ISR Antes de Subsidio al Empleo", d, t, f, "", ""));
            list.add(factory.buildConcepto("242", "Base para ISR Mensual", d, t, f, "", ""));
            list.add(factory.buildConcepto("243", "ISR Mensual Determinado Antes de Subsidio", d, t, f, "", ""));
            list.add(factory.buildConcepto("244", "Subsidio Mensual Correspondido", d, t, f, "", ""));
            list.add(factory.buildConcepto("245", "ISR Mensual Determinado", d, t, f, "", ""));
            list.add(factory.buildConcepto("246", "ISR Mensual Retenido", d, t, f, "", ""));
            list.add(factory.buildConcepto("248", "Ajuste al Neto Nomina Anterior", d, f, f, "004", "Otros"));
            list.add(factory.buildConcepto("249", "Ajuste al Neto", d, f, f, "004", "Otros"));
            list.add(factory.buildConcepto("250", "Total de Deducciones", d, t, f, "", ""));
            list.add(factory.buildConcepto("251", "Total Neto Nómina", d, t, f, "", ""));

            // Before any save, the subtitle shows 0 of the total; with the entries above it reads
            // "Cargando conceptos 0/151".
            view.setSubtitle("Cargando conceptos 0/" + list.size());
            // The bar becomes determinate only now that the size is known. The maximum is set
            // before the first setProgressValue, so the values 1 to 151 stay within it.
            view.setProgressIndeterminate(false);
            view.setProgressMaximum( list.size());
            // Collects each saved id in list order. Its size before each save is the number
            // already done, which the loop uses as its counter.
            List<Integer> rfcIds = new ArrayList();
            for(ConceptoNominaDto dto : list) {
                // size()+1 gives a 1-based position: the first pass shows 1/151 with value 1, and
                // the last shows 151/151 with value 151, which is the maximum. Progress is
                // reported before the save, so the number shown is the entry being saved.
                view.setSubtitle("Cargando concepto " + (rfcIds.size()+1) + "/" + list.size());
                view.setProgressValue(rfcIds.size()+1);
                // Each DTO is saved with its own call. An exception here ends the loop, skips the
                // remaining entries and the reset task, and still reaches the finally.
                int id = factory.getCompanyService().saveConceptoNomina(dto);
                // The returned id is written back into the DTO, so after the loop the built
                // objects carry their stored ids.
                dto.setId(id);
                rfcIds.add(id);
            }
                        
            // Queued only after every save has returned. The reset task receives this task, and
            // with it the factory and view fields.
            SwingInvoker.invokeLater(new ConceptoResetTask(this));
        } finally {
            // Runs both on normal completion and on any exception, so the dialog is hidden whether
            // run completes or throws.
            this.view.hideProgress();
        }
    }
}

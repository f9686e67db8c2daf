/*
 * Required global update that creates and seeds the public subsidioempleo2024 table, adds
 * perception 115, and refreshes the payroll and final settlement formulas. Each seeded row holds a
 * year, a from-to date range, and topemensual and porcientouma amounts, and it is saved through
 * the system service.
 */
package com.belnovio.cofac.migration4;

import static com.belnovio.common.util.NumericUtils.newBg;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.fiscal.SubsidioEmpleo2024Dto;

import java.time.LocalDate;

import org.springframework.context.ApplicationContext;

import com.belnovio.aux.catalog.PerceptionTypeCatalog;

public class SubsidioEmpleo2024Setup extends DatabaseUpdate {

  public SubsidioEmpleo2024Setup(final ApplicationContext context) {
    super(newBg(4.37), context);
  }

  @Override
  protected void applyGlobalChanges() {
    if (!tableExists("public", "subsidioempleo2024")) {
      // Creation and seeding share one guard, so the rows are inserted only along with a new
      // table, and a rerun adds no duplicates.
      final var sbs = new StringBuilder();
      sbs.append("create table public.subsidioempleo2024(");
      sbs.append("  id integer primary key,");
      sbs.append("  anio integer not null,");
      sbs.append("  desde date not null,");
      sbs.append("  hasta date not null,");
      sbs.append("  topemensual decimal(12,2) not null,");
      sbs.append("  porcientouma decimal(12,2) not null)");
      executeSql(sbs.toString());

      // The three date ranges are contiguous and do not overlap. The first runs to the end of its
      // year, the second covers the first month of the next year, and the third runs to that
      // year's end.
      final var row1 = new SubsidioEmpleo2024Dto();
      row1.setAnio(2024);
      row1.setDesde(LocalDate.of(2024, 5, 1));
      row1.setHasta(LocalDate.of(2024, 12, 31));
      row1.setTopeMensual(newBg(9081));
      row1.setPorcientoUma(newBg(11.82));
      getSystemService().saveSubsidioEmpleo2024(row1);

      // The second and third rows share the same topemensual and differ only in porcientouma.
      final var row2 = new SubsidioEmpleo2024Dto();
      row2.setAnio(2025);
      row2.setDesde(LocalDate.of(2025, 1, 1));
      row2.setHasta(LocalDate.of(2025, 1, 31));
      row2.setTopeMensual(newBg(10171));
      row2.setPorcientoUma(newBg(14.39));
      getSystemService().saveSubsidioEmpleo2024(row2);

      final var row3 = new SubsidioEmpleo2024Dto();
      row3.setAnio(2025);
      row3.setDesde(LocalDate.of(2025, 2, 1));
      row3.setHasta(LocalDate.of(2025, 12, 31));
      row3.setTopeMensual(newBg(10171));
      row3.setPorcientoUma(newBg(13.8));
      getSystemService().saveSubsidioEmpleo2024(row3);
    }

    // Runs outside the table guard, so the perception and both formula refreshes repeat even when
    // the table already existed.
    addPerception("115",
        "Subsidio al Empleo Decreto 2024",
        false,
        PerceptionTypeCatalog.operationSalary.getName(),
        PerceptionTypeCatalog.operationSalary.getDescription());

    addPayrollFormulaUpdate();
    addFinalSettlementFormulaUpdate();
  }

  @Override
  protected void applyCompanyChanges(final EmpresaDto companyDto, final String schema) {
  }

  @Override
  public boolean isRequired() {
    return true;
  }
}

/*
 * Refreshes two payroll formulas, then renumbers SAT grouping codes in public.satcodigoagrupador
 * to open slots for new border-zone sub-accounts under 401 and 402, and stores one system text
 * value. For each company schema it relaxes two columns, moves the company's cuentacontable codes
 * by the same offsets as the catalog, and adds and backfills an ISN rate on empleadonomina. The
 * renumbering in both methods depends on statement order: each code is moved only after the code
 * above it has been vacated.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;

import org.springframework.context.ApplicationContext;

/**
 * Upgrade identified by version 2.9967, above FixedAssetSchemaUpgrade's 2.9961.
 */
public class SatCodeSchemaUpgrade extends DatabaseUpdate {

    /**
     * Registers this upgrade with the base class under version 2.9967, together with the Spring
     * context it receives.
     */
    public SatCodeSchemaUpgrade(final ApplicationContext context) {
        super(NumericUtils.newBg(2.9967), context);
    }

    /**
     * The steps run in a fixed order: formulas, then the 401 shift and its inserts, then the 402
     * shift and its insert, then the system text value.
     */
    @Override
    protected void applyGlobalChanges() {
        // A progress message goes to the listener before each formula step, so the listener can
        // report which step is running.
        getListener().onMessage("Actualizando fórmula para el cálculo de nómina...");
        addPayrollFormulaUpdate();
        getListener().onMessage("Actualizando fórmula para finiquito...");
        addFinalSettlementFormulaUpdate();
        // Shift existing codes upwards to make room for the new border-zone accounts
        executeSql("update public.satcodigoagrupador set cuenta = '401.41' where cuenta = '401.38'");
        // Each update moves a code up by three, from the top down. With 401.38 already moved to
        // 401.41 one line earlier, 401.37 can take 401.40 without meeting it. In ascending order,
        // 401.04 would become 401.07, and then the 401.07 update would move it again to 401.10.
        executeSql("update public.satcodigoagrupador set cuenta = '401.40' where cuenta = '401.37'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.39' where cuenta = '401.36'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.38' where cuenta = '401.35'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.37' where cuenta = '401.34'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.36' where cuenta = '401.33'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.35' where cuenta = '401.32'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.34' where cuenta = '401.31'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.33' where cuenta = '401.30'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.32' where cuenta = '401.29'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.31' where cuenta = '401.28'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.30' where cuenta = '401.27'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.29' where cuenta = '401.26'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.28' where cuenta = '401.25'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.27' where cuenta = '401.24'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.26' where cuenta = '401.23'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.25' where cuenta = '401.22'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.24' where cuenta = '401.21'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.23' where cuenta = '401.20'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.22' where cuenta = '401.19'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.21' where cuenta = '401.18'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.20' where cuenta = '401.17'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.19' where cuenta = '401.16'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.18' where cuenta = '401.15'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.17' where cuenta = '401.14'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.16' where cuenta = '401.13'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.15' where cuenta = '401.12'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.14' where cuenta = '401.11'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.13' where cuenta = '401.10'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.12' where cuenta = '401.09'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.11' where cuenta = '401.08'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.10' where cuenta = '401.07'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.09' where cuenta = '401.06'");
        executeSql("update public.satcodigoagrupador set cuenta = '401.08' where cuenta = '401.05'");
        // This is the last move. Once it runs, 401.04, 401.05 and 401.06 all hold no entry.
        executeSql("update public.satcodigoagrupador set cuenta = '401.07' where cuenta = '401.04'");
        // The inserts come after the shift, once 401.04 to 401.06 are free. The subquery must find
        // exactly one row with cuenta '401'. Several rows make the insert fail, and none leaves
        // subcuentade_id null.
        executeSql("insert into public.satcodigoagrupador(id,cuenta,nombre,subcuentade_id,nivel) values (nextval('cofac_sequence'), '401.04',    'Ventas y/o servicios gravados en zona fronteriza norte', (select id from satcodigoagrupador where cuenta = '401'), 2)");
        executeSql("insert into public.satcodigoagrupador(id,cuenta,nombre,subcuentade_id,nivel) values (nextval('cofac_sequence'), '401.05',    'Ventas y/o servicios gravados en zona fronteriza norte de contado', (select id from satcodigoagrupador where cuenta = '401'), 2)");
        // The three inserts fill exactly the three codes that the shift of three vacated. All are
        // level-2 children of 401.
        executeSql("insert into public.satcodigoagrupador(id,cuenta,nombre,subcuentade_id,nivel) values (nextval('cofac_sequence'), '401.06',    'Ventas y/o servicios gravados en zona fronteriza norte a crédito', (select id from satcodigoagrupador where cuenta = '401'), 2)");
        // This is the same pattern for 402, shifted by one place from the top: 402.04 becomes
        // 402.05 first, then 402.03 and 402.02. That frees 402.02 for the insert below.
        executeSql("update public.satcodigoagrupador set cuenta = '402.05' where cuenta = '402.04'");
        // This update has to wait for the one above. If 402.03 moved to 402.04 first, the 402.04
        // update would then catch both rows and push them to 402.05.
        executeSql("update public.satcodigoagrupador set cuenta = '402.04' where cuenta = '402.03'");
        executeSql("update public.satcodigoagrupador set cuenta = '402.03' where cuenta = '402.02'");
        // This insert uses the same single-parent lookup as the 401 inserts, this time for cuenta
        // '402', and places the new row at the freed 402.02.
        executeSql("insert into public.satcodigoagrupador(id,cuenta,nombre,subcuentade_id,nivel) values (nextval('cofac_sequence'), '402.02',    'Devoluciones, descuentos o bonificaciones sobre ventas y/o servicios en zona fronteriza norte', (select id from satcodigoagrupador where cuenta = '402'), 2)");
        // Stores a fixed comma-separated string under the key __046__ through the system service.
        getSystemService().setText("__046__","001, 002, 010, 019, 020, 021, 022, 028, 038, 049");
    }

    /**
     * Every statement qualifies its table with schema, so only that company's tables change.
     */
    @Override
    protected void applyCompanyChanges(EmpresaDto company,String schema) {
        // Dropping NOT NULL from a column that already allows null changes nothing, so repeating
        // this step is harmless.
        executeSql("alter table " + schema + ".calculoanualnomina alter column fechabaja drop not null");
        // Company account codes follow the catalog shift, so each account keeps pointing at the
        // same catalog entry. The count check skips all these statements for a schema with no
        // accounts.
        if (queryCount(
                Query.select(schema, "cuentacontable as e")
                        .setProjection(Projections.count("e.*")))>0) {
            // The descending order matches the catalog shift for the same reason: each code must
            // move exactly once. After these updates no company account carries the new codes
            // 401.04 to 401.06 or 402.02.
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.41' where codigoagrupador = '401.38'");
            // This is the same three-place move as the catalog. For example, an account coded
            // 401.20 ends at 401.23, which is exactly where the catalog moved the entry that was
            // 401.20.
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.40' where codigoagrupador = '401.37'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.39' where codigoagrupador = '401.36'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.38' where codigoagrupador = '401.35'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.37' where codigoagrupador = '401.34'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.36' where codigoagrupador = '401.33'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.35' where codigoagrupador = '401.32'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.34' where codigoagrupador = '401.31'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.33' where codigoagrupador = '401.30'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.32' where codigoagrupador = '401.29'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.31' where codigoagrupador = '401.28'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.30' where codigoagrupador = '401.27'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.29' where codigoagrupador = '401.26'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.28' where codigoagrupador = '401.25'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.27' where codigoagrupador = '401.24'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.26' where codigoagrupador = '401.23'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.25' where codigoagrupador = '401.22'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.24' where codigoagrupador = '401.21'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.23' where codigoagrupador = '401.20'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.22' where codigoagrupador = '401.19'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.21' where codigoagrupador = '401.18'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.20' where codigoagrupador = '401.17'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.19' where codigoagrupador = '401.16'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.18' where codigoagrupador = '401.15'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.17' where codigoagrupador = '401.14'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.16' where codigoagrupador = '401.13'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.15' where codigoagrupador = '401.12'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.14' where codigoagrupador = '401.11'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.13' where codigoagrupador = '401.10'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.12' where codigoagrupador = '401.09'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.11' where codigoagrupador = '401.08'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.10' where codigoagrupador = '401.07'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.09' where codigoagrupador = '401.06'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.08' where codigoagrupador = '401.05'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '401.07' where codigoagrupador = '401.04'");
            // The 402 codes move by one, top first, as in the catalog. An account on 402.02 ends
            // on 402.03.
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '402.05' where codigoagrupador = '402.04'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '402.04' where codigoagrupador = '402.03'");
            executeSql("update " + schema + ".cuentacontable set codigoagrupador = '402.03' where codigoagrupador = '402.02'");
        }
        // Changing a column that is already text to text leaves its type as it was, so a second
        // run has no effect.
        executeSql("alter table "+ schema + ".donataria alter column leyenda type text");
        // The backfill runs only when addColumnIfMissing returns true, so rates already set are
        // not reset on a later run. The column is added nullable, filled, and only then made NOT
        // NULL. Setting NOT NULL first would fail on existing rows, whose value is null.
        if (addColumnIfMissing(schema,"empleadonomina","tasaisn","decimal(16,6)")) {
            // Every existing row gets 0 here, including rows whose regimenfiscal is null. The '02'
            // filter below never matches those rows, so they keep 0, and the NOT NULL step that
            // follows can still succeed.
            executeSql("update "+ schema + ".empleadonomina set tasaisn = 0");
            // Only rows with regimenfiscal '02' get 2.5. Every other row keeps the 0 set just
            // above.
            executeSql("update "+ schema + ".empleadonomina set tasaisn = 2.5 where regimenfiscal = '02'");
            // On an empty table both updates touch no rows and the constraint applies at once.
            // From then on, every insert must supply tasaisn.
            executeSql("alter table "+ schema + ".empleadonomina alter column tasaisn set not null");

        }
    }
}

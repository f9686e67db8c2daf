/*
 * Reshapes each company schema's fixed-asset tables, activofijo and activofijodepreciacion, and
 * adds a payment-form column to ventamovimiento. The constructor passes 2.9985, built by
 * NumericUtils.newBg, and the Spring context to DatabaseUpdate. There are no global changes, so
 * all the work is in applyCompanyChanges, with the schema name put in front of every table. Most
 * steps go through helpers that check first (dropColumnIfExists, renameColumnIfExists,
 * addColumnIfMissing, columnExists). The statements that follow a step are guarded by the boolean
 * that helper returns, while the DROP NOT NULL statements carry no guard.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class FixedAssetMigration extends DatabaseUpdate {

    public FixedAssetMigration(final ApplicationContext context) {
        super(NumericUtils.newBg(2.9985), context);
    }

    @Override
    protected void applyGlobalChanges() {
    }

    @Override
    protected void applyCompanyChanges(final EmpresaDto empresa, final String schema) {
        // Both fiscal depreciation amounts become optional before the fiscal-only columns below
        // are dropped.
        executeSql("alter table " + schema + ".activofijo alter column depreciacionanualfiscal drop not null");
        executeSql("alter table " + schema + ".activofijo alter column depreciacionmensualfiscal drop not null");
        dropColumnIfExists(schema, "activofijo", "findepreciacionfiscal");
        dropColumnIfExists(schema, "activofijo", "porcentajededuccionfiscal");
        dropColumnIfExists(schema, "activofijo", "moiFiscal");
        dropColumnIfExists(schema, "activofijo", "porcentajeDepreciadoContable");
        dropColumnIfExists(schema, "activofijo", "porcentajeDepreciadoFiscal");
        dropColumnIfExists(schema, "activofijo", "montoContableDepreciado");
        dropColumnIfExists(schema, "activofijo", "montoFiscalDepreciado");
        // The backfill and NOT NULL run only when the rename returns true. Every row's old
        // tipocalculo value is overwritten with 'Maquinaria y Equipo', so the following SET NOT
        // NULL finds no nulls.
        if (renameColumnIfExists(schema, "activofijo", "tipocalculo", "tipobien")) {
            executeSql("update " + schema + ".activofijo set tipobien = 'Maquinaria y Equipo'");
            executeSql("alter table " + schema + ".activofijo alter column tipobien set not null");
        }
        // These renames ignore their results, so one that is already done does not stop the
        // others.
        renameColumnIfExists(schema, "activofijo", "finDepreciacionContable", "findepreciacion");
        renameColumnIfExists(schema, "activofijo", "porcentajeDeduccionContable", "porcentajeDepreciacion");
        renameColumnIfExists(schema, "activofijo", "moiContable", "moi");
        // The old foreign key is dropped by name before the rename, and a key under the polizaalta
        // name is added after it, so the constraint name follows the column. The columnExists
        // guard lets this run only while poliza_id is still present.
        if (columnExists(schema, "activofijo", "poliza_id")) {
            executeSql("alter table " + schema + ".activofijo drop constraint activofijo_poliza_id_fk");
            renameColumnIfExists(schema, "activofijo", "poliza_id", "polizaalta_id");
            executeSql("alter table " + schema + ".activofijo add constraint activofijo_polizaalta_id_fk foreign key (polizaalta_id) references " + schema + ".poliza (id)");
        }
        // Each new reference column gets its foreign key only on the run whose add returned true,
        // so a later run does not try to create the same named constraint again.
        if (addColumnIfMissing(schema, "activofijo", "polizabaja_id", "integer")) {
            executeSql("alter table " + schema + ".activofijo add constraint activofijo_polizabaja_id_fk foreign key (polizabaja_id) references " + schema + ".poliza (id)");
        }
        addColumnIfMissing(schema, "activofijo", "aplicapara", "text");
        addColumnIfMissing(schema, "activofijo", "deducible", "text");
        addColumnIfMissing(schema, "activofijo", "deduccioninmediata", "decimal(16,6)");
        if (addColumnIfMissing(schema, "activofijo", "pago_id", "integer")) {
            executeSql("alter table " + schema + ".activofijo add constraint activofijo_pago_id_fk foreign key (pago_id) references " + schema + ".pagorealizado (id)");
        }
        if (addColumnIfMissing(schema, "activofijo", "inflacion_id", "integer")) {
            executeSql("alter table " + schema + ".activofijo add constraint activofijo_inflacion_id_fk foreign key (inflacion_id) references " + schema + ".pagorealizado (id)");
        }
        // SET NOT NULL follows the add with no backfill, so it can only succeed when
        // activofijodepreciacion has no rows at that point.
        if (addColumnIfMissing(schema, "activofijodepreciacion", "ultimomesprimeramitad", "smallint"))
            executeSql("alter table " + schema + ".activofijodepreciacion alter column ultimomesprimeramitad set not null");
        // These two depreciation values become optional, while the two contable accumulation
        // columns below are made mandatory.
        executeSql("alter table " + schema + ".activofijodepreciacion alter column inpcultimomesprimeramitad drop not null");
        executeSql("alter table " + schema + ".activofijodepreciacion alter column depreciacionfiscal drop not null");
        if (addColumnIfMissing(schema, "activofijodepreciacion", "depreciacioncontableacumanio", "decimal(16,6)"))
            executeSql("alter table " + schema + ".activofijodepreciacion alter column depreciacioncontableacumanio set not null");
        if (addColumnIfMissing(schema, "activofijodepreciacion", "depreciacioncontablesaldototal", "decimal(16,6)"))
            executeSql("alter table " + schema + ".activofijodepreciacion alter column depreciacioncontablesaldototal set not null");
        addColumnIfMissing(schema, "activofijodepreciacion", "depreciacionfiscalacumanio", "decimal(16,6)");
        addColumnIfMissing(schema, "activofijodepreciacion", "factoractualizacion", "decimal(16,6)");
        addColumnIfMissing(schema, "activofijodepreciacion", "montoactualizacion", "decimal(16,6)");
        if (addColumnIfMissing(schema, "activofijodepreciacion", "pago_id", "integer")) {
            executeSql("alter table " + schema + ".activofijodepreciacion add constraint activofijodepreciacion_pago_id_fk foreign key (pago_id) references " + schema + ".pagorealizado (id)");
        }
        // Existing rows get baja = false before NOT NULL is set, so the constraint holds for them.
        if (addColumnIfMissing(schema, "activofijodepreciacion", "baja", "boolean")) {
            executeSql("update " + schema + ".activofijodepreciacion set baja = false");
            executeSql("alter table " + schema + ".activofijodepreciacion alter column baja set not null");
        }
        // Existing sales movements receive the description of PaymentFormCatalog.cash, read from
        // the catalog when the code runs, before formapago becomes mandatory.
        if (addColumnIfMissing(schema, "ventamovimiento", "formapago", "text")) {
            executeSql("update " + schema + ".ventamovimiento set formapago = '" + PaymentFormCatalog.cash.getDescription() + "'");
            executeSql("alter table " + schema + ".ventamovimiento alter column formapago set not null");
        }
    }

}

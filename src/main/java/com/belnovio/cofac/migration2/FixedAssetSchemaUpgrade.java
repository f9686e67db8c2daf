/*
 * Upgrades the database schema in two passes: applyGlobalChanges creates the shared tipocambio and
 * inpc tables in the public schema, and applyCompanyChanges reshapes the tables inside one company
 * schema. Nearly every step first checks the catalog through tableExists, constraintExists,
 * indexExists or the IfExists/IfMissing helpers, so a rerun skips work already done. Within the
 * company pass, columns are added before the foreign keys that use them. Duplicate tiempoextra
 * rows are deleted before the unique index is built.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import org.springframework.context.ApplicationContext;

public class FixedAssetSchemaUpgrade extends DatabaseUpdate {
    /**
     * Hands the base class a fixed decimal and the Spring context.
     */
    public FixedAssetSchemaUpgrade(final ApplicationContext context) {
        super(NumericUtils.newBg(2.9961), context);
    }

    @Override
    protected void applyGlobalChanges() {
        // An existing tipocambio is left as it is; its columns are not compared with this
        // definition.
        if (!tableExists("public","tipocambio")) {
            final StringBuilder builder = new StringBuilder();
            builder.append("create table public.tipocambio(");
            builder.append("  id int primary key,");
            builder.append("  divisa text not null,");
            builder.append("  fecha timestamp not null,");
            builder.append("  factor decimal(16,6) not null)");
            executeSql(builder.toString());
        }
        // Runs before the create check, so an inpc table that already exists loses this column,
        // while a newly created one never had it.
        dropColumnIfExists("public","inpc","fechapublicaciondof");
        if (!tableExists("public","inpc")) {
            final StringBuilder builder = new StringBuilder();
            builder.append("create table public.inpc(");
            builder.append("  id int primary key,");
            builder.append("  desde timestamp not null,");
            builder.append("  hasta timestamp not null,");
            builder.append("  inpc decimal(16, 6) not null)");
            executeSql(builder.toString());
        }
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto company,String schema) {
        // Adding a foreign key needs every existing cobrorealizado_id in ventamovimiento to match
        // a cobrorealizado id or be null, otherwise PostgreSQL rejects the statement.
        if (!constraintExists(schema,"ventamovimiento","ventamovimiento_cobrorealizado_id_fk")) {
            executeSql("alter table "+ schema + ".ventamovimiento add constraint ventamovimiento_cobrorealizado_id_fk foreign key (cobrorealizado_id) references "+ schema + ".cobrorealizado(id)");
        }
        if (!constraintExists(schema,"ventamovimientodetalle","ventamovimientodetalle_ventamovimiento_id_fk")) {
            executeSql("alter table "+ schema + ".ventamovimientodetalle add constraint ventamovimientodetalle_ventamovimiento_id_fk foreign key (ventamovimiento_id) references "+ schema + ".ventamovimiento(id)");
        }
        if (!constraintExists(schema,"ventamovimientodetalle","ventamovimientodetalle_venta_id_fk")) {
            executeSql("alter table "+ schema + ".ventamovimientodetalle add constraint ventamovimientodetalle_venta_id_fk foreign key (venta_id) references "+ schema + ".venta(id)");
        }
        // The six old activofijo columns are dropped without copying their values into the
        // contable/fiscal columns added below, so that data is gone after this step.
        dropColumnIfExists(schema,"activofijo","tipocalculofiscal");
        dropColumnIfExists(schema,"activofijo","porcentajededuccion");
        dropColumnIfExists(schema,"activofijo","terminodepreciacion");
        dropColumnIfExists(schema,"activofijo","moi");
        dropColumnIfExists(schema,"activofijo","valorfiscal");
        dropColumnIfExists(schema,"activofijo","porcentajedepreciado");
        addColumnIfMissing(schema, "activofijo", "findepreciacioncontable", "timestamp null");
        addColumnIfMissing(schema, "activofijo", "findepreciacionfiscal", "timestamp null");
        // These not null columns have no default, so PostgreSQL accepts them only if activofijo
        // has no rows, or if the column already exists and the call skips it.
        addColumnIfMissing(schema,"activofijo", "tipocalculo", "text not null");
        addColumnIfMissing(schema,"activofijo", "porcentajededuccioncontable", "decimal(16,6) not null");
        addColumnIfMissing(schema,"activofijo","porcentajededuccionfiscal", "decimal(16,6) not null");
        addColumnIfMissing(schema,"activofijo","moicontable", "decimal(16,6) not null");
        addColumnIfMissing(schema, "activofijo", "moifiscal", "decimal(16,6) not null");
        addColumnIfMissing(schema, "activofijo", "topefiscal", "decimal(16,6) null");
        addColumnIfMissing(schema, "activofijo","porcentajedepreciadocontable", "decimal(16,6) not null");
        addColumnIfMissing(schema, "activofijo","porcentajedepreciadofiscal", "decimal(16,6) not null");
        addColumnIfMissing(schema, "activofijo","montocontabledepreciado", "decimal(16,6) not null");
        addColumnIfMissing(schema, "activofijo","montofiscaldepreciado", "decimal(16,6) not null");
        addColumnIfMissing(schema, "activofijo","poliza_id", "integer null");
        // Unguarded because dropping not null on a column that already allows nulls succeeds
        // without change.
        executeSql("alter table "+ schema + ".activofijo alter column iniciodepreciacion drop not null");
        // Must follow the addColumnIfMissing for poliza_id, since the constraint refers to that
        // column.
        if (!constraintExists(schema,"activofijo","activofijo_poliza_id_fk")) {
            executeSql("alter table "+ schema + ".activofijo add constraint activofijo_poliza_id_fk foreign key (poliza_id) references "+ schema + ".poliza(id)");
        }
        // Keyed on the old index: once it is dropped below, later runs skip the whole cleanup and
        // reindex.
        if (indexExists(schema,"tiempoextra","tiempoextra_fecha_idx")) {
            // Remove the extra rows whose employee and date repeat, keeping one of each, so the unique index can be created
            for (Object row[] : queryList(
                    Query.select(schema,"tiempoextra as e")
                            .setProjection(
                                    Projections.createList()
                                            .add(Projections.property("e.empleado_id"))
                                            .add(Projections.property("e.fecha"))
                                            .add(Projections.count("e.*")))
                            .addGroupBy("e.empleado_id")
                            .addGroupBy("e.fecha")
                            .addHaving(Restrictions.sql("count(e.*)>1")),
                    new TimestampRowMapper(this))) {
                // For one duplicated pair, deletes every row except the one with the smallest
                // ctid; for example, rows for employee 7 on one date at ctids (0,1), (0,4) and
                // (0,9) leave only (0,1). The third projected value, the count, is not used here.
                execute(Query.delete(schema,"tiempoextra")
                        .add(Restrictions.eq("empleado_id",row[0]))
                        .add(Restrictions.eq("fecha",row[1]))
                        .add(Restrictions.sql("ctid <> (select t.ctid from " + schema + ".tiempoextra t where t.empleado_id = tiempoextra.empleado_id and t.fecha = tiempoextra.fecha order by t.ctid limit 1)")));
            }
            // The old index is dropped before the new one is created, which is what lets later
            // runs detect that this block already ran.
            executeSql("drop index if exists "+ schema + ".tiempoextra_fecha_idx");
            // Would fail if any duplicate pair survived the loop above.
            executeSql("create unique index tiempoextra_empleado_fecha_idx on " + schema + ".tiempoextra (empleado_id, fecha)");
        }
        addColumnIfMissing(schema, "calculoimpuestos", "comentarios", "text");
        addColumnIfMissing(schema, "calculoimpuestos", "poliza_id", "integer");
        // Follows the poliza_id column added just above, which it needs.
        if (!constraintExists(schema,"calculoimpuestos","calculoimpuestos_poliza_id_fk")) {
            executeSql("alter table "+ schema + ".calculoimpuestos add constraint calculoimpuestos_poliza_id_fk foreign key (poliza_id) references "+ schema + ".poliza(id)");
        }
        // cobro_id is required and ingreso_id and egreso_id are nullable; the table has no primary
        // key, so identical rows are allowed.
        if (!tableExists(schema, "cobrorealizadoorigen")) {
            final StringBuilder builder = new StringBuilder();
            builder.append("create table " + schema + ".cobrorealizadoorigen(");
            builder.append("  cobro_id integer not null,");
            builder.append("  ingreso_id integer null,");
            builder.append("  egreso_id integer null)");
            executeSql(builder.toString());
        }
        // Each foreign key is guarded on its own, so a cobrorealizadoorigen table created earlier
        // without some of them still receives the missing ones.
        if (!constraintExists(schema, "cobrorealizadoorigen", "cobrorealizadoorigen_cobro_id_fk")) {
            executeSql("alter table "+ schema + ".cobrorealizadoorigen add constraint cobrorealizadoorigen_cobro_id_fk foreign key (cobro_id) references "+ schema + ".cobrorealizado(id)");
        }
        if (!constraintExists(schema, "cobrorealizadoorigen", "cobrorealizadoorigen_ingreso_id_fk")) {
            executeSql("alter table "+ schema + ".cobrorealizadoorigen add constraint cobrorealizadoorigen_ingreso_id_fk foreign key (ingreso_id) references "+ schema + ".ingreso(id)");
        }
        if (!constraintExists(schema, "cobrorealizadoorigen", "cobrorealizadoorigen_egreso_id_fk")) {
            executeSql("alter table "+ schema + ".cobrorealizadoorigen add constraint cobrorealizadoorigen_egreso_id_fk foreign key (egreso_id) references "+ schema + ".egreso(id)");
        }
    }
}

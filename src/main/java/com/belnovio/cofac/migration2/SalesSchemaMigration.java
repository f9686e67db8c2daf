/*
 * Adds price lists, fixed-asset tables, sales agents and credit terms to each company schema,
 * under the number 2.9960 passed to DatabaseUpdate, with no global changes. applyCompanyChanges
 * first calls createPriceListAndAssetTables. It then creates agenteventas before the persona and
 * ingreso foreign keys that point to it, and moves rows of the old clientecredito table into
 * persona. Last, it turns a configuration value into the new empleadonomina column. Tables and
 * constraints are created only when tableExists or constraintExists reports them missing, and
 * columns go through addColumnIfMissing, whose result decides whether a backfill runs.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.TaxRegimeCatalog;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

public class SalesSchemaMigration extends DatabaseUpdate {

    public SalesSchemaMigration(final ApplicationContext context) {
        super(NumericUtils.newBg(2.9960), context);
    }

    @Override
    protected void applyGlobalChanges() {
    }

    @Override
    protected void applyCompanyChanges(final EmpresaDto empresa, final String schema) {
        createPriceListAndAssetTables(schema);
        // agenteventas must exist before persona_agenteventas_id_fk and ingreso_agenteventas_id_fk
        // are added below, since both reference its id.
        if (!tableExists(schema, "agenteventas")) {
            final StringBuilder builder = new StringBuilder();
            builder.append("create table " + schema + ".agenteventas(");
            builder.append("  id int primary key,");
            builder.append("  nombre text not null,");
            builder.append("  alias text not null,");
            builder.append("  deshabilitado boolean not null)");
            executeSql(builder.toString());
        }
        addColumnIfMissing(schema, "persona", "clientecorreoventas", "text");
        addColumnIfMissing(schema, "persona", "clientecorreopagos", "text");
        addColumnIfMissing(schema, "persona", "proveedorcorreopagos", "text");
        // The boolean and day-count credit columns are set to false or 0 for existing people
        // before SET NOT NULL, so the constraint holds. The limit, period, pay day and agent
        // columns stay nullable.
        if (addColumnIfMissing(schema, "persona", "clientecredito", "boolean")) {
            executeSql("update " + schema + ".persona set clientecredito = false");
            executeSql("alter table " + schema + ".persona alter column clientecredito set not null");
        }
        addColumnIfMissing(schema, "persona", "clientelimitecredito", "decimal(16,6)");
        if (addColumnIfMissing(schema, "persona", "clientediascredito", "integer")) {
            executeSql("update " + schema + ".persona set clientediascredito = 0");
            executeSql("alter table " + schema + ".persona alter column clientediascredito set not null");
        }
        addColumnIfMissing(schema, "persona", "clienteperiodopago", "text");
        addColumnIfMissing(schema, "persona", "clientediapago", "text");
        addColumnIfMissing(schema, "persona", "agenteventas_id", "integer");
        if (addColumnIfMissing(schema, "persona", "proveedorcredito", "boolean")) {
            executeSql("update " + schema + ".persona set proveedorcredito = false");
            executeSql("alter table " + schema + ".persona alter column proveedorcredito set not null");
        }
        if (addColumnIfMissing(schema, "persona", "proveedordiascredito", "integer")) {
            executeSql("update " + schema + ".persona set proveedordiascredito = 0");
            executeSql("alter table " + schema + ".persona alter column proveedordiascredito set not null");
        }
        dropColumnIfExists(schema, "persona", "noIvaTasaCeroIvaExcento");
        dropColumnIfExists(schema, "persona", "cfdiPagadoAlImportar");
        // These foreign keys are guarded by constraintExists rather than by the column add, so a
        // schema where the column exists but the key does not still gets the key.
        if (!constraintExists(schema, "persona", "persona_agenteventas_id_fk"))
            executeSql("alter table " + schema + ".persona add constraint persona_agenteventas_id_fk foreign key (agenteventas_id) references " + schema + ".agenteventas(id)");
        // correopagos starts as a copy of correoelectronico in every row and is made mandatory
        // only after the copy. SET NOT NULL therefore depends on correoelectronico having no
        // nulls.
        if (addColumnIfMissing(schema, "domiciliofiscal", "correopagos", "text")) {
            executeSql("update " + schema + ".domiciliofiscal set correopagos = correoelectronico");
            executeSql("alter table " + schema + ".domiciliofiscal alter column correopagos set not null");
        }
        addColumnIfMissing(schema, "ingreso", "agenteventas_id", "integer");
        if (!constraintExists(schema, "ingreso", "ingreso_agenteventas_id_fk"))
            executeSql("alter table " + schema + ".ingreso add constraint ingreso_agenteventas_id_fk foreign key (agenteventas_id) references " + schema + ".agenteventas(id)");
        addColumnIfMissing(schema, "partidaingreso", "movimiento_id", "integer");
        if (!constraintExists(schema, "partidaingreso", "partidaingreso_movimiento_id_fk"))
            executeSql("alter table " + schema + ".partidaingreso add constraint partidaingreso_movimiento_id_fk foreign key (movimiento_id) references " + schema + ".productomovimiento(id)");
        addColumnIfMissing(schema, "partidaegreso", "movimiento_id", "integer");
        if (!constraintExists(schema, "partidaegreso", "partidaegreso_movimiento_id_fk"))
            executeSql("alter table " + schema + ".partidaegreso add constraint partidaegreso_movimiento_id_fk foreign key (movimiento_id) references " + schema + ".productomovimiento(id)");
        addColumnIfMissing(schema, "ventamovimiento", "cobrorealizado_id", "integer");
        if (!tableExists(schema, "ventamovimientodetalle")) {
            final StringBuilder builder = new StringBuilder();
            builder.append("create table " + schema + ".ventamovimientodetalle(");
            builder.append("  id int primary key,");
            builder.append("  ventamovimiento_id integer not null,");
            builder.append("  venta_id integer not null,");
            builder.append("  importe decimal(16,6) not null)");
            executeSql(builder.toString());
        }
        // Each clientecredito row marks its persona as a credit customer and copies the limit.
        // params[0] is persona_id and params[1] is limite, in the order the projection lists them.
        // For example, a row (17, 5000) sets clientecredito true and clientelimitecredito 5000 on
        // persona 17. The old table is dropped after the loop, and only if it existed.
        if (tableExists(schema, "clientecredito")) {
            for (final Object[] params : queryList(Query.select(schema, "clientecredito as e")
                    .setProjection(Projections.createList()
                            .add(Projections.property("e.persona_id"))
                            .add(Projections.property("e.limite"))), new IntDecimalRowMapper(this))) {
                execute(Query.update(schema, "persona")
                        .addValue("clientecredito", true)
                        .addValue("clientelimitecredito", params[1])
                        .add(Restrictions.eq("id", params[0])));
            }
            executeSql("drop table " + schema + ".clientecredito");
        }
        // trimToNull turns a missing or blank setting into null, so charAt(0) below only ever sees
        // a non-empty string. The update flag records whether the value was already JSON, and that
        // decides whether it is written back at the end.
        String email = StringUtils.trimToNull(getTableService().nombrePorClave("__002__"));
        boolean update = false;
        // The setting may already be stored as a JSON object holding the value under key "1".
        if (email != null) {
            if (email.charAt(0) == '{') {
                email = new JSONObject(email).getString("1");
                update = true;
            }
        }
        // When findByDescription returns an entry, the text is replaced by that entry's key from
        // DescriptionCatalog.toKey. Otherwise the text is kept as it is.
        final NamedDescription regimenFiscal = TaxRegimeCatalog.findByDescription(email);
        if (regimenFiscal != null)
            email = DescriptionCatalog.toKey(regimenFiscal);
        // Every existing empleadonomina row gets the same value. When no setting was found,
        // trimToEmpty writes an empty string, which keeps the following SET NOT NULL from failing.
        if (addColumnIfMissing(schema, "empleadonomina", "regimenfiscalempresa", "text")) {
            execute(Query.update(schema, "empleadonomina").addValue("regimenfiscalempresa", StringUtils.trimToEmpty(email)));
            executeSql("alter table " + schema + ".empleadonomina alter column regimenfiscalempresa set not null");
        }
        // A plain-text setting is stored back as a JSON object with the value, possibly mapped to
        // a catalog key, under "1". A setting that was already JSON is only read and never
        // rewritten. For example, text matching a catalog description is saved as {"1": key}.
        if (!update) {
            if (email != null) {
                getUpdateService().setConfiguracionObjeto("__002__", new JSONObject().put("1", email));
            }
        }
        // The configuracion row named __711__ is removed on every run. When that row is absent,
        // the delete affects no rows.
        execute(Query.delete(schema, "configuracion").add(Restrictions.eq("nombre", "__711__")));
        // This also covers activofijodepreciacion tables that existed before
        // createPriceListAndAssetTables ran, since that method's own create already makes
        // poliza_id nullable.
        executeSql("alter table " + schema + ".activofijodepreciacion alter column poliza_id drop not null");
    }

    /**
     * Creates listaprecio, listaprecioproducto, activofijo and activofijodepreciacion when
     * missing, each parent before the child whose foreign key refers to it. The keys are added
     * only when constraintExists reports them absent. polizamovimiento gets its contabilidad
     * column first. Tables that already exist are not altered here, so their columns stay as they
     * were.
     */
    private void createPriceListAndAssetTables(final String schema) {
        addColumnIfMissing(schema, "polizamovimiento", "contabilidad", "text");
        if (!tableExists(schema, "listaprecio")) {
            final StringBuilder builder = new StringBuilder();
            builder.append("create table " + schema + ".listaprecio(");
            builder.append("  id int primary key,");
            builder.append("  nombre text not null,");
            builder.append("  forzarcaptura boolean not null,");
            builder.append("  habilitada boolean not null)");
            executeSql(builder.toString());
        }
        if (!tableExists(schema, "listaprecioproducto")) {
            final StringBuilder builder = new StringBuilder();
            builder.append("create table " + schema + ".listaprecioproducto(");
            builder.append("  id int primary key,");
            builder.append("  listaprecio_id integer not null,");
            builder.append("  producto_id integer not null,");
            builder.append("  costoventa decimal(16, 6) not null,");
            builder.append("  cantidaddos decimal(16, 6) not null,");
            builder.append("  costoventados decimal(16, 6) not null,");
            builder.append("  cantidadtres decimal(16, 6) not null,");
            builder.append("  costoventatres decimal(16, 6) not null,");
            builder.append("  costoventadivision decimal(16, 6) not null)");
            executeSql(builder.toString());
        }
        // The producto and listaprecio keys need both referenced tables present, and listaprecio
        // is guaranteed by the create just above.
        if (!constraintExists(schema, "listaprecioproducto", "listaprecioproducto_listaprecio_id_fk"))
            executeSql("alter table " + schema + ".listaprecioproducto add constraint listaprecioproducto_listaprecio_id_fk foreign key (listaprecio_id) references " + schema + ".listaprecio(id)");
        if (!constraintExists(schema, "listaprecioproducto", "listaprecioproducto_producto_id_fk"))
            executeSql("alter table " + schema + ".listaprecioproducto add constraint listaprecioproducto_producto_id_fk foreign key (producto_id) references " + schema + ".producto(id)");
        // porcentajededuccion, as decimal(6, 4), holds at most 99.9999. alias, inpcadquisicion,
        // fechabaja and motivobaja are the only nullable columns.
        if (!tableExists(schema, "activofijo")) {
            final StringBuilder builder = new StringBuilder();
            builder.append("create table " + schema + ".activofijo(");
            builder.append("  id int primary key,");
            builder.append("  alias text null,");
            builder.append("  folio text not null,");
            builder.append("  descripcion text not null,");
            builder.append("  marca text not null,");
            builder.append("  modelo text not null,");
            builder.append("  serie text not null,");
            builder.append("  observaciones text not null,");
            builder.append("  status text not null,");
            builder.append("  tipocalculofiscal text not null,");
            builder.append("  porcentajededuccion decimal(6, 4) not null,");
            builder.append("  fechaadquisicion timestamp not null,");
            builder.append("  inpcadquisicion decimal(16, 6) null,");
            builder.append("  iniciodepreciacion timestamp not null,");
            builder.append("  terminodepreciacion timestamp not null,");
            builder.append("  moi decimal(16, 6) not null,");
            builder.append("  valorfiscal decimal(16, 6) not null,");
            builder.append("  depreciacionanualcontable decimal(16, 6) not null,");
            builder.append("  depreciacionanualfiscal decimal(16, 6) not null,");
            builder.append("  depreciacionmensualcontable decimal(16, 6) not null,");
            builder.append("  depreciacionmensualfiscal decimal(16, 6) not null,");
            builder.append("  fechabaja timestamp null,");
            builder.append("  motivobaja text null)");
            executeSql(builder.toString());
        }
        // poliza_id is the only nullable column, so a depreciation row can be stored without a
        // poliza.
        if (!tableExists(schema, "activofijodepreciacion")) {
            final StringBuilder builder = new StringBuilder();
            builder.append("create table " + schema + ".activofijodepreciacion(");
            builder.append("  id int primary key,");
            builder.append("  activofijo_id integer not null,");
            builder.append("  fecha timestamp not null,");
            builder.append("  inpcultimomesprimeramitad decimal(16, 6) not null,");
            builder.append("  depreciacioncontable decimal(16, 6) not null,");
            builder.append("  depreciacionfiscal decimal(16, 6) not null,");
            builder.append("  poliza_id integer null)");
            executeSql(builder.toString());
        }
        // The activofijo key relies on the create above, but poliza is not created in this code
        // and must already exist for the second key.
        if (!constraintExists(schema, "activofijodepreciacion", "activofijodepreciacion_activofijo_id_fk"))
            executeSql("alter table " + schema + ".activofijodepreciacion add constraint activofijodepreciacion_activofijo_id_fk foreign key (activofijo_id) references " + schema + ".activofijo(id)");
        if (!constraintExists(schema, "activofijodepreciacion", "activofijodepreciacion_poliza_id_fk"))
            executeSql("alter table " + schema + ".activofijodepreciacion add constraint activofijodepreciacion_poliza_id_fk foreign key (poliza_id) references " + schema + ".poliza(id)");
    }

}

/*
 * Version 3.0101 schema update with no global work; for each company schema it adds the tax and
 * tax-object text columns to both payment-movement tables and creates the retencionpagoemitido and
 * retencionpagorecibido tables, each with a foreign key to persona. Each step first checks the
 * current structure, so a rerun or a schema already updated by GeneralSchemaUpdate version 3.0 is
 * left as it is.
 */
package com.belnovio.cofac.schema.update;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class RetencionPagoSchemaUpdate extends DatabaseUpdate {

    public RetencionPagoSchemaUpdate(ApplicationContext context) {
        super(NumericUtils.newBg(3.0101), context);
    }

    @Override
    protected void applyGlobalChanges() {
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto company, String schema) {
        // These four columns are the same ones GeneralSchemaUpdate adds; none is made not null, so
        // existing payment rows need no backfill.
        addColumnIfMissing(schema, "movimientopagoingreso", "impuestos", "text");
        addColumnIfMissing(schema, "movimientopagoingreso", "objetoimpuesto", "text");
        addColumnIfMissing(schema, "movimientopagoegreso", "impuestos", "text");
        addColumnIfMissing(schema, "movimientopagoegreso", "objetoimpuesto", "text");
        // The table is created only when absent, so an existing table with other columns is not
        // altered here; id has no generated default, so inserts must supply it.
        if (!tableExists(schema, "retencionpagoemitido"))
        {
            StringBuilder sql = new StringBuilder();
            sql.append("create table ").append(schema).append(".retencionpagoemitido(");
            sql.append("  id integer primary key,");
            sql.append("  receptor_id integer not null,");
            sql.append("  version text not null,");
            sql.append("  complemento text null,");
            sql.append("  status text not null,");
            sql.append("  fechaexpedicion timestamp not null,");
            sql.append("  fechacancelacion timestamp null,");
            sql.append("  lugarexpedicion text null,");
            sql.append("  tipo text not null,");
            sql.append("  descripcion text null,");
            sql.append("  folio text null,");
            sql.append("  inicio date not null,");
            sql.append("  termino date not null,");
            sql.append("  totaloperacion decimal(16,6) not null,");
            sql.append("  totalgravado decimal(16,6) not null,");
            sql.append("  totalexento decimal(16,6) not null,");
            sql.append("  totalretenido decimal(16,6) not null,");
            sql.append("  utilidadbimestral decimal(16,6) null,");
            sql.append("  isrcorrespondiente decimal(16,6) null,");
            sql.append("  impuestos text null,");
            sql.append("  extra text null,");
            sql.append("  uuid text null,");
            // importado is not null with no default, so every insert into the issued table must
            // give it a value.
            sql.append("  importado boolean not null,");
            sql.append("  enviado text null,");
            sql.append("  enviadocancelacion text null,");
            sql.append("  statusbanco text null,");
            sql.append("  tipodocumento text null)");
            this.executeSql(sql.toString());
        }
        // Checked independently of table creation, so a table present without its foreign key
        // still gets it; every receptor_id must then match a persona id in the same schema.
        if (!constraintExists(schema, "retencionpagoemitido", "retencionpagoemitido_receptor_id_fk")) {
            this.executeSql("alter table " + schema + ".retencionpagoemitido add constraint retencionpagoemitido_receptor_id_fk foreign key (receptor_id) references " + schema + ".persona (id)");
        }
        // The received table mirrors the issued one but keys on emisor_id and omits importado,
        // enviado and enviadocancelacion.
        if (!tableExists(schema, "retencionpagorecibido"))
        {
            StringBuilder sql = new StringBuilder();
            sql.append("create table ").append(schema).append(".retencionpagorecibido(");
            sql.append("  id integer primary key,");
            sql.append("  emisor_id integer not null,");
            sql.append("  version text not null,");
            sql.append("  complemento text null,");
            sql.append("  status text not null,");
            sql.append("  fechaexpedicion timestamp not null,");
            sql.append("  fechacancelacion timestamp null,");
            sql.append("  lugarexpedicion text null,");
            sql.append("  tipo text not null,");
            sql.append("  descripcion text null,");
            sql.append("  folio text null,");
            sql.append("  inicio date not null,");
            sql.append("  termino date not null,");
            sql.append("  totaloperacion decimal(16,6) not null,");
            sql.append("  totalgravado decimal(16,6) not null,");
            sql.append("  totalexento decimal(16,6) not null,");
            sql.append("  totalretenido decimal(16,6) not null,");
            sql.append("  utilidadbimestral decimal(16,6) null,");
            sql.append("  isrcorrespondiente decimal(16,6) null,");
            sql.append("  impuestos text null,");
            sql.append("  extra text null,");
            sql.append("  uuid text null,");
            sql.append("  statusbanco text null,");
            sql.append("  tipodocumento text null)");
            this.executeSql(sql.toString());
        }
        // Same independent constraint check, tying emisor_id to persona in the same schema.
        if (!constraintExists(schema, "retencionpagorecibido", "retencionpagorecibido_emisor_id_fk")) {
            this.executeSql("alter table " + schema + ".retencionpagorecibido add constraint retencionpagorecibido_emisor_id_fk foreign key (emisor_id) references " + schema + ".persona (id)");
        }
    }

}

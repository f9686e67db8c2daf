/*
 * For each company schema, adds aplicafisica and aplicamoral flags to impuesto and creates a
 * per-persona tax filter table. It also relaxes ingreso payment conditions, removes several
 * configuracion entries, and creates a carta porte table tied one-to-one to ingreso. Finally it
 * adds inventory fields and kit membership to producto. Global work delegates to
 * runGlobalMaintenance. Each statement is raw SQL with the schema name prefixed, and tables are
 * created before the constraints that reference them.
 */
package com.belnovio.cofac.contabilidad.migraciones;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

/**
 * Adds a new table to support carta porte information
 *
 */
public class TaxCartaPorteTables extends DatabaseUpdate {

    public TaxCartaPorteTables(ApplicationContext context) {
        super(NumericUtils.newBg(2.42), context);
    }

    @Override
    protected void applyGlobalChanges() {
        runGlobalMaintenance();
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String dbName) {
        /*
         * Reviews tax entity
         */
        executeSql("alter table " + dbName + ".impuesto add column aplicafisica boolean");
        // Both flags start nullable so they can be added to a filled table; they are set next and
        // made not null only afterwards.
        executeSql("alter table " + dbName + ".impuesto add column aplicamoral boolean");
        // Only rows with tipo 'Traslado' or 'Retension' get aplicafisica, so a row of any other
        // tipo keeps null and the set not null below fails. For example, a 'Traslado' row ends
        // with aplicafisica true and aplicamoral true, and a 'Retension' row with false and true.
        executeSql("update " + dbName + ".impuesto set aplicafisica = true where tipo = 'Traslado'");
        executeSql("update " + dbName + ".impuesto set aplicafisica = false where tipo = 'Retension'");
        executeSql("update " + dbName + ".impuesto set aplicamoral = true");
        executeSql("alter table " + dbName + ".impuesto alter column aplicafisica set not null");
        executeSql("alter table " + dbName + ".impuesto alter column aplicamoral set not null");
        // Each update matches both siglas and tipo, so only the 'Retension' rows of ISR and IVA
        // change and all other rows keep their porcentaje.
        executeSql("update " + dbName + ".impuesto set porcentaje = 10.00 where siglas = 'ISR' and tipo = 'Retension'");
        executeSql("update " + dbName + ".impuesto set porcentaje = 10.66 where siglas = 'IVA' and tipo = 'Retension'");

        /*
         * Creates tax filter table
         */
        StringBuilder sb = new StringBuilder();
        sb.append("create table " + dbName + ".impuestofiltro(");
        sb.append("  id integer primary key,");
        sb.append("  categoria varchar(32) not null,");
        sb.append("  nombreunico varchar(32) not null,");
        sb.append("  persona_id integer not null)");
        executeSql(sb.toString());
        // persona_id must name an existing persona; the constraint can only be added after the
        // create statement above defines the column.
        executeSql("alter table " + dbName + ".impuestofiltro add constraint impuestofiltro_persona_id_fk foreign key (persona_id) references " + dbName + ".persona(id)");

        /*
         * Payment conditions is not mandatory
         */
        executeSql("alter table " + dbName + ".ingreso alter column condicionespago drop not null");

        /*
         * Deletes some configurations
         */
        executeSql("delete from " + dbName + ".configuracion where nombre = '__250__'");
        // The seven deletes each match one exact nombre, so they succeed whichever of these
        // entries actually exist.
        executeSql("delete from " + dbName + ".configuracion where nombre = '__251__'");
        executeSql("delete from " + dbName + ".configuracion where nombre = '__252__'");
        executeSql("delete from " + dbName + ".configuracion where nombre = '__253__'");
        executeSql("delete from " + dbName + ".configuracion where nombre = '__254__'");
        executeSql("delete from " + dbName + ".configuracion where nombre = '__255__'");
        executeSql("delete from " + dbName + ".configuracion where nombre = '__256__'");

        /*
         * Creates carta porte table
         */
        StringBuilder cartaPorte = new StringBuilder();
        // id is both the primary key and, through cartaporte_id_fk, a foreign key to ingreso(id).
        // So a carta porte exists only for an existing ingreso, at most one per ingreso, and it
        // shares that ingreso's id.
        cartaPorte.append("create table " + dbName + ".cartaporte(");
        cartaPorte.append("  id integer primary key,");
        cartaPorte.append("  fechacarga timestamp not null,");
        cartaPorte.append("  operador text not null,");
        cartaPorte.append("  tractor text not null,");
        cartaPorte.append("  placatractor text not null,");
        cartaPorte.append("  remolque text not null,");
        cartaPorte.append("  placaremolque text not null,");
        cartaPorte.append("  cantidad text not null,");
        cartaPorte.append("  peso text not null,");
        cartaPorte.append("  dicecontiene text not null,");
        cartaPorte.append("  origen text not null,");
        cartaPorte.append("  destino text not null,");
        cartaPorte.append("  incluircontrato boolean not null)");
        executeSql(cartaPorte.toString());
        executeSql("alter table " + dbName + ".cartaporte add " + "constraint cartaporte_id_fk foreign key (id) " + "references " + dbName + ".ingreso(id)");

        /*
         * Adds inventory columns to products and the product kit table
         */
        executeSql("alter table " + dbName + ".producto add column familia text");
        executeSql("alter table " + dbName + ".producto add column minimo decimal(16,6)");
        executeSql("alter table " + dbName + ".producto add column maximo decimal(16,6)");
        executeSql("alter table " + dbName + ".producto add column kit boolean");
        executeSql("alter table " + dbName + ".producto add column incluyeimpuestos boolean");
        // One update gives every existing product empty familia, zero minimo and maximo, and false
        // flags, which lets the not null changes that follow succeed.
        executeSql("update " + dbName + ".producto set familia = '', minimo = 0, maximo = 0, kit = false, incluyeimpuestos = false");
        executeSql("alter table " + dbName + ".producto alter column familia set not null");
        executeSql("alter table " + dbName + ".producto alter column minimo set not null");
        executeSql("alter table " + dbName + ".producto alter column maximo set not null");
        executeSql("alter table " + dbName + ".producto alter column kit set not null");
        executeSql("alter table " + dbName + ".producto alter column incluyeimpuestos set not null");
        // productokit has no id column; each row pairs a kit product with one of its subproducts,
        // and both reference producto(id).
        StringBuilder sb1 = new StringBuilder();
        sb1.append("create table " + dbName + ".productokit(");
        sb1.append("  kit_id integer not null,");
        sb1.append("  subproducto_id integer not null)");
        executeSql(sb1.toString());
        // The unique index on (kit_id, subproducto_id) rejects the same subproduct twice in one
        // kit, while one subproduct can still belong to many kits.
        executeSql("create unique index productokit_unique on " + dbName + ".productokit(kit_id, subproducto_id)");
        executeSql("alter table " + dbName + ".productokit add " + "constraint productokit_kit_id_fk foreign key (kit_id) " + "references " + dbName + ".producto(id)");
        executeSql("alter table " + dbName + ".productokit add " + "constraint productokit_subproducto_id_fk foreign key (subproducto_id) " + "references " + dbName + ".producto(id)");
    }
}

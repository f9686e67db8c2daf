/*
 * Migrates each company schema's ingreso and egreso tables: removes four configuracion rows by
 * name, adds the ignorar and origen_id columns when they are missing, drops the pdf_id columns,
 * and changes many columns to text. Each column check counts information_schema.columns rows for
 * the schema, table and column, so the guarded steps can run again without failing on an existing
 * column. The pdfMigrated field is reset for each company, set when a pdf_id column is found, and
 * read back by isDone. vacuumSchema then reanalyzes ingreso and egreso and fully vacuums archivo
 * through a connection the caller supplies.
 */
package com.belnovio.cofac.migrations;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.sql.Connection;
import java.util.List;

import org.springframework.context.ApplicationContext;

public class AjusteCfdiVentana extends DatabaseUpdate {

  public AjusteCfdiVentana(final ApplicationContext context) {
    // Passes the value that NumericUtils.newBg builds from 2.74, together with the Spring context,
    // to the superclass.
    super(NumericUtils.newBg(2.74), context);
  }

  @Override
  protected void applyGlobalChanges() {

  }

  @Override
  protected void applyCompanyChanges(final EmpresaDto currentCompany, final String schema) {
    // Reset first so that isDone reports only whether the schema handled by this call still had a
    // pdf_id column on ingreso or egreso; a true value from an earlier company does not carry
    // over.
    this.pdfMigrated = false;
    // Each delete is unconditional and matches the name exactly, so running it after the row is
    // gone simply affects zero rows.
    this.executeSql("delete from " + schema + ".configuracion where nombre = '__280__'");
    this.executeSql("delete from " + schema + ".configuracion where nombre = '__300__'");
    this.executeSql("delete from " + schema + ".configuracion where nombre = '__310__'");
    this.executeSql("delete from " + schema + ".configuracion where nombre = '__410__'");
    // A count of zero means this schema's ingreso has no ignorar column yet; only then do the
    // three statements below run.
    if (this.queryCount(
        Query.select("information_schema", "columns as e").setProjection(
                Projections.count("e.*")
            )
            .add(Restrictions.eq("e.table_schema", schema))
            .add(Restrictions.eq("e.table_name", "ingreso"))
            .add(Restrictions.eq("e.column_name", "ignorar"))
    ) == 0) {
      // The column is added as nullable, filled with false, and only then made not null; on a
      // populated table, adding a not-null column with no default in one step would be rejected
      // because the existing rows would hold null.
      this.executeSql("alter table " + schema + ".ingreso add column ignorar boolean");
      this.executeSql("update " + schema + ".ingreso set ignorar = false");
      this.executeSql(
          "alter table " + schema + ".ingreso alter column ignorar set not null"
      );
    }
    // The same three-step add for egreso, guarded by its own information_schema count.
    if (this.queryCount(
        Query.select("information_schema", "columns as e").setProjection(
                Projections.count("e.*")
            )
            .add(Restrictions.eq("e.table_schema", schema))
            .add(Restrictions.eq("e.table_name", "egreso"))
            .add(Restrictions.eq("e.column_name", "ignorar"))
    ) == 0) {
      this.executeSql("alter table " + schema + ".egreso add column ignorar boolean");
      this.executeSql("update " + schema + ".egreso set ignorar = false");
      this.executeSql(
          "alter table " + schema + ".egreso alter column ignorar set not null"
      );
    }
    if (this.queryCount(
        Query.select("information_schema", "columns as e").setProjection(
                Projections.count("e.*")
            )
            .add(Restrictions.eq("e.table_schema", schema))
            .add(Restrictions.eq("e.table_name", "ingreso"))
            .add(Restrictions.eq("e.column_name", "origen_id"))
    ) == 0) {
      this.executeSql("alter table " + schema + ".ingreso add column origen_id integer");
      // origen_id references ingreso(id) in the same schema, so an ingreso can point to another
      // ingreso; the column stays nullable, so rows with no origin keep null.
      this.executeSql(
          "alter table " + schema + ".ingreso add constraint ingreso_origen_id_fk foreign key" + " (origen_id)" + " references "
              + schema + ".ingreso" + "(id)"
      );
    }
    // One mapper instance serves both pdf_id reads below; it returns the first column of each row
    // as an int.
    final PdfIdRowMapper pdfIdMapper = new PdfIdRowMapper(this);
    // Here the test is reversed: the branch runs only while pdf_id still exists, so a later run
    // skips it once the column has been dropped.
    if (this.queryCount(
        Query.select("information_schema", "columns as e").setProjection(
                Projections.count("e.*")
            )
            .add(Restrictions.eq("e.table_schema", schema))
            .add(Restrictions.eq("e.table_name", "ingreso"))
            .add(Restrictions.eq("e.column_name", "pdf_id"))
    ) > 0) {
      this.pdfMigrated = true;
      // The non-null pdf_id values are collected before the column is dropped, because after the
      // drop they can no longer be read.
      final List<Integer> oldIds = this.queryList(
          Query.select(schema, "ingreso as e").setProjection(
                  Projections.createList().add(Projections.property("e.pdf_id"))
              )
              .add(Restrictions.isNotNull("e.pdf_id")),
          pdfIdMapper
      );
      this.executeSql("alter table " + schema + ".ingreso drop column pdf_id");
      // Each saved id goes to cancelCotizacionLegacy one at a time, after the schema change has
      // been made.
      for (final Integer id : oldIds) {
        this.getUpdateService().cancelCotizacionLegacy(id);
      }
    }
    // The same read, drop and cancel sequence for egreso; finding either column sets pdfMigrated.
    if (this.queryCount(
        Query.select("information_schema", "columns as e").setProjection(
                Projections.count("e.*")
            )
            .add(Restrictions.eq("e.table_schema", schema))
            .add(Restrictions.eq("e.table_name", "egreso"))
            .add(Restrictions.eq("e.column_name", "pdf_id"))
    ) > 0) {
      this.pdfMigrated = true;
      final List<Integer> oldIds = this.queryList(
          Query.select(schema, "egreso as e").setProjection(
                  Projections.createList().add(Projections.property("e.pdf_id"))
              )
              .add(Restrictions.isNotNull("e.pdf_id")),
          pdfIdMapper
      );
      this.executeSql("alter table " + schema + ".egreso drop column pdf_id");
      for (final Integer id : oldIds) {
        this.getUpdateService().cancelCotizacionLegacy(id);
      }
    }
    // These type changes run on every call with no existence check, so each named column must
    // exist on ingreso or the database rejects the statement.
    this.executeSql("alter table " + schema + ".ingreso alter column modalidad type text");
    this.executeSql("alter table " + schema + ".ingreso alter column categoria type text");
    this.executeSql("alter table " + schema + ".ingreso alter column status type text");
    this.executeSql(
        "alter table " + schema + ".ingreso alter column aplicapara type text"
    );
    this.executeSql(
        "alter table " + schema + ".ingreso alter column acumulable type text"
    );
    this.executeSql("alter table " + schema + ".ingreso alter column serie type text");
    this.executeSql(
        "alter table " + schema + ".ingreso alter column formaPago type text"
    );
    this.executeSql(
        "alter table " + schema + ".ingreso alter column condicionesPago type text"
    );
    this.executeSql(
        "alter table " + schema + ".ingreso alter column tipoComprobante type text"
    );
    this.executeSql(
        "alter table " + schema + ".ingreso alter column metodoPago type text"
    );
    this.executeSql(
        "alter table " + schema + ".ingreso alter column cuentaPago type text"
    );
    this.executeSql(
        "alter table " + schema + ".ingreso alter column lugarExpedicion type text"
    );
    this.executeSql(
        "alter table " + schema + ".ingreso alter column motivoDescuento type text"
    );
    this.executeSql("alter table " + schema + ".ingreso alter column moneda type text");
    this.executeSql(
        "alter table " + schema + ".ingreso alter column totalLetra type text"
    );
    this.executeSql("alter table " + schema + ".ingreso alter column uuid type text");
    this.executeSql("alter table " + schema + ".ingreso alter column enviado type text");
    this.executeSql(
        "alter table " + schema + ".ingreso alter column enviadocancelacion type text"
    );
    this.executeSql(
        "alter table " + schema + ".ingreso alter column certificadoemisor type text"
    );
    // The same conversion for egreso, whose list differs from ingreso's: it adds deducible,
    // numeroAprobacion and folio, and lacks categoria, acumulable, totalLetra, enviado,
    // enviadocancelacion and certificadoemisor.
    this.executeSql("alter table " + schema + ".egreso alter column modalidad type text");
    this.executeSql("alter table " + schema + ".egreso alter column status type text");
    this.executeSql("alter table " + schema + ".egreso alter column aplicapara type text");
    this.executeSql("alter table " + schema + ".egreso alter column deducible type text");
    this.executeSql(
        "alter table " + schema + ".egreso alter column numeroAprobacion type text"
    );
    this.executeSql("alter table " + schema + ".egreso alter column serie type text");
    this.executeSql("alter table " + schema + ".egreso alter column folio type text");
    this.executeSql("alter table " + schema + ".egreso alter column formaPago type text");
    this.executeSql(
        "alter table " + schema + ".egreso alter column condicionesPago type text"
    );
    this.executeSql(
        "alter table " + schema + ".egreso alter column tipoComprobante type text"
    );
    this.executeSql("alter table " + schema + ".egreso alter column metodoPago type text");
    this.executeSql("alter table " + schema + ".egreso alter column cuentaPago type text");
    this.executeSql(
        "alter table " + schema + ".egreso alter column lugarExpedicion type text"
    );
    this.executeSql(
        "alter table " + schema + ".egreso alter column motivoDescuento type text"
    );
    this.executeSql("alter table " + schema + ".egreso alter column moneda type text");
    this.executeSql("alter table " + schema + ".egreso alter column uuid type text");
  }

  @Override
  public boolean isDone() {
    return this.pdfMigrated;
  }

  @Override
  public void vacuumSchema(final Connection conn, final String schema) {
    this.executeStatement(conn, "VACUUM ANALYZE " + schema + ".ingreso");
    this.executeStatement(conn, "VACUUM ANALYZE " + schema + ".egreso");
    this.executeStatement(conn, "VACUUM FULL ANALYZE " + schema + ".archivo");
  }

  /**
   * Package-private and unsynchronized; written by applyCompanyChanges and read by isDone.
   */
  boolean pdfMigrated;

}

/*
 * Required update that rewrites several global configuracion entries and, per company, moves a
 * stored file list into a new documentosat table. Globally it replaces two entries from the
 * formula service's license pair, re-stores two date entries as date-times, re-encodes one entry
 * from its count, and deletes a set of obsolete names. Per company it creates the table and its
 * foreign key to archivo when they are missing. It then inserts one CSF row per listed file and
 * deletes the source entry.
 */
package com.belnovio.cofac.migration4;

import static com.belnovio.common.util.NumericUtils.newBg;
import static com.belnovio.querier.Query.delete;
import static com.belnovio.querier.Query.insert;
import static com.belnovio.querier.restriction.Restrictions.eq;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.LocalDateUtils;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

import com.belnovio.cofac.util2.VentaJsonUtils;

public class CsfDocumentMigration extends DatabaseUpdate {

  public CsfDocumentMigration(final ApplicationContext context) {
    super(newBg(4.7), context);
  }

  @Override
  protected void applyGlobalChanges() {

    // Both entries are deleted before being written again below, so stale rows with these names
    // are cleared first.
    execute(delete("configuracion").add(eq("nombre", "__501__")));
    execute(delete("configuracion").add(eq("nombre", "__502__")));
    final var result = getFormulaService().getLicenses();
    // The left part of the license pair is serialized to a JSON string, and the right part is
    // stored as a JSON object.
    final var header = VentaJsonUtils.toJsonString(getObjectMapper(), result.getLeft());
    getSystemService().setText("__501__", header);
    getSystemService().setJsonObject("__502__", result.getRight());

    // Ajusta la fecha almacenada, o usa dos horas antes de ahora si no hay
    final var txt506 = getSystemService().findNameToken("__506__");
    final var dat506 =
        LocalDateUtils.parseDateTime(LocalDateUtils.FullDateTimeSecsFormat, txt506);
    getSystemService().setDateTime("__506__", (dat506 != null)
        ? dat506
        : LocalDateTime.now().minusHours(2));

    // Recodifica el valor almacenado como fecha
    final var txt222 = getSystemService().findNameToken("__222__");
    final var dat222 =
        LocalDateUtils.parseDateTime(LocalDateUtils.FullDateTimeFormat, txt222);
    // dat222 is stored exactly as parsed, with no fallback like the one used for __506__.
    getSystemService().setDateTime("__222__", dat222);

    // Recodifica el valor almacenado
    final var val = getSystemService().countByName("__047__");
    // Maps the count to a new text: -1 becomes "0", 0 becomes "+1", and any other count, for
    // example 3, becomes "-2".
    if (val == -1) {
      getSystemService().setText("__047__", "0");
    } else if (val == 0) {
      getSystemService().setText("__047__", "+1");
    } else {
      getSystemService().setText("__047__", "-2");
    }

    execute(delete("configuracion").add(eq("nombre", "__503__")));
    execute(delete("configuracion").add(eq("nombre", "__504__")));
    execute(delete("configuracion").add(eq("nombre", "__505__")));
    execute(delete("configuracion").add(eq("nombre", "__507__")));
    execute(delete("configuracion").add(eq("nombre", "__508__")));
    execute(delete("configuracion").add(eq("nombre", "__511__")));
    execute(delete("configuracion").add(eq("nombre", "__512__")));
    execute(delete("configuracion").add(eq("nombre", "__513__")));
    execute(delete("configuracion").add(eq("nombre", "__514__")));
  }

  @Override
  protected void applyCompanyChanges(final EmpresaDto companyDto, final String schema) {
    if (!tableExists(schema, "documentosat")) {
      final var sql = new StringBuilder();
      sql.append("create table " + schema + ".documentosat(");
      sql.append("  id integer primary key,");
      sql.append("  creacion timestamp without time zone not null,");
      sql.append("  usuario text not null,");
      sql.append("  tipo text not null,");
      sql.append("  archivo_id integer not null,");
      sql.append("  indicador text null,");
      sql.append("  expira timestamp without time zone null,");
      sql.append("  extra jsonb null)");

      executeSql(sql.toString());
    }
    // Checked separately from table creation, so a table created earlier without the key still
    // gets it. The archivo table must exist in the same schema.
    if (!constraintExists(schema, "documentosat", "documentosat_archivo_id_fk")) {
      executeSql("alter table " + schema +
          ".documentosat add constraint documentosat_archivo_id_fk foreign key (archivo_id) references " +
          schema + ".archivo (id)");
    }

    final var csf = getTableService().nombrePorClave("__147__");
    if (StringUtils.isNotBlank(csf)) {
      // Each element of the JSON array becomes an ArchivoDto, whose id and fecha feed one insert.
      final List<ArchivoDto> array = VentaJsonUtils.readJsonParametric(getObjectMapper(), csf, List.class, ArchivoDto.class);
      for (ArchivoDto dto : array) {
        execute(insert(schema, "documentosat")
            .addSqlValue("id", "nextval('cofac_sequence')")
            .addValue("creacion", dto.getFecha()) // fecha creacion
            .addValue("usuario", "Administrador")
            .addValue("tipo", "CSF")
            .addValue("archivo_id", dto.getId())
            .addValue("indicador", null)
            .addValue("expira", null)
            .addValue("extra", null));
      }
      // The entry is removed only after every insert has run, so an insert that throws leaves the
      // source list in place.
      execute(delete(schema, "configuracion").add(eq("nombre", "__147__")));
    }
  }

  @Override
  public boolean isRequired() {
    return true;
  }
}

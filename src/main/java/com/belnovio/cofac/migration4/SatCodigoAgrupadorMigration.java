/*
 * Rebuilds the SAT grouping-code catalog for the 401 and 402 accounts and renumbers the company
 * accounts that use them. The constructor fills agrupadores, which maps each old code to its new
 * code and name. The global step makes cuenta the key of public.satcodigoagrupador, deletes the
 * old 401. and 402. rows, adds the CFDI template and inserts new rows from the map. Each company
 * step then rewrites its cuentacontable rows through the same map.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.context.ApplicationContext;

public class SatCodigoAgrupadorMigration extends DatabaseUpdate {
    /**
     * Maps each old code to (new code, name). LinkedHashMap keeps insertion order, so the catalog
     * rows are inserted in the order the constructor lists them.
     */
    LinkedHashMap<String, Pair<String, String>> agrupadores = new LinkedHashMap<>();

    public SatCodigoAgrupadorMigration(ApplicationContext applicationContext) {
        super(NumericUtils.newBg(4.1001), applicationContext);
        agrupadores.put("401.01", Pair.of("401.01", "Ventas y/o servicios gravados a la tasa general"));
        agrupadores.put("401.02", Pair.of("401.02", "Ventas y/o servicios gravados a la tasa general de contado"));
        agrupadores.put("401.03", Pair.of("401.03", "Ventas y/o servicios gravados a la tasa general a crédito"));
        // From here the old and new numbering diverge. Old 401.04 to 401.06 become the zona
        // fronteriza norte codes 401.39 to 401.41, and old 401.07 onward move down by three, for
        // example 401.07 to 401.04.
        agrupadores.put("401.04", Pair.of("401.39", "Ventas y/o servicios gravados realizados en zona fronteriza norte"));
        agrupadores.put("401.05", Pair.of("401.40", "Ventas y/o servicios gravados realizados en zona fronteriza norte de contado"));
        agrupadores.put("401.06", Pair.of("401.41", "Ventas y/o servicios gravados realizados en zona fronteriza norte a crédito"));
        agrupadores.put("401.07", Pair.of("401.04", "Ventas y/o servicios gravados al 0%"));
        agrupadores.put("401.08", Pair.of("401.05", "Ventas y/o servicios gravados al 0% de contado"));
        agrupadores.put("401.09", Pair.of("401.06", "Ventas y/o servicios gravados al 0% a crédito"));
        agrupadores.put("401.10", Pair.of("401.07", "Ventas y/o servicios exentos"));
        agrupadores.put("401.11", Pair.of("401.08", "Ventas y/o servicios exentos de contado"));
        agrupadores.put("401.12", Pair.of("401.09", "Ventas y/o servicios exentos a crédito"));
        agrupadores.put("401.13", Pair.of("401.10", "Ventas y/o servicios gravados a la tasa general nacionales partes relacionadas"));
        agrupadores.put("401.14", Pair.of("401.11", "Ventas y/o servicios gravados a la tasa general extranjeros partes relacionadas"));
        agrupadores.put("401.15", Pair.of("401.12", "Ventas y/o servicios gravados al 0% nacionales partes relacionadas"));
        agrupadores.put("401.16", Pair.of("401.13", "Ventas y/o servicios gravados al 0% extranjeros partes relacionadas"));
        agrupadores.put("401.17", Pair.of("401.14", "Ventas y/o servicios exentos nacionales partes relacionadas"));
        agrupadores.put("401.18", Pair.of("401.15", "Ventas y/o servicios exentos extranjeros partes relacionadas"));
        agrupadores.put("401.19", Pair.of("401.16", "Ingresos por servicios administrativos"));
        agrupadores.put("401.20", Pair.of("401.17", "Ingresos por servicios administrativos nacionales partes relacionadas"));
        agrupadores.put("401.21", Pair.of("401.18", "Ingresos por servicios administrativos extranjeros partes relacionadas"));
        agrupadores.put("401.22", Pair.of("401.19", "Ingresos por servicios profesionales"));
        agrupadores.put("401.23", Pair.of("401.20", "Ingresos por servicios profesionales nacionales partes relacionadas"));
        agrupadores.put("401.24", Pair.of("401.21", "Ingresos por servicios profesionales extranjeros partes relacionadas"));
        agrupadores.put("401.25", Pair.of("401.22", "Ingresos por arrendamiento"));
        agrupadores.put("401.26", Pair.of("401.23", "Ingresos por arrendamiento nacionales partes relacionadas"));
        agrupadores.put("401.27", Pair.of("401.24", "Ingresos por arrendamiento extranjeros partes relacionadas"));
        agrupadores.put("401.28", Pair.of("401.25", "Ingresos por exportación"));
        agrupadores.put("401.29", Pair.of("401.26", "Ingresos por comisiones"));
        agrupadores.put("401.30", Pair.of("401.27", "Ingresos por maquila"));
        agrupadores.put("401.31", Pair.of("401.28", "Ingresos por coordinados"));
        agrupadores.put("401.32", Pair.of("401.29", "Ingresos por regalías"));
        agrupadores.put("401.33", Pair.of("401.30", "Ingresos por asistencia técnica"));
        agrupadores.put("401.34", Pair.of("401.31", "Ingresos por donativos"));
        agrupadores.put("401.35", Pair.of("401.32", "Ingresos por intereses (actividad propia)"));
        agrupadores.put("401.36", Pair.of("401.33", "Ingresos de copropiedad"));
        agrupadores.put("401.37", Pair.of("401.34", "Ingresos por fideicomisos"));
        agrupadores.put("401.38", Pair.of("401.35", "Ingresos por factoraje financiero"));
        agrupadores.put("401.39", Pair.of("401.36", "Ingresos por arrendamiento financiero"));
        agrupadores.put("401.40", Pair.of("401.37", "Ingresos de extranjeros con establecimiento en el país"));
        agrupadores.put("401.41", Pair.of("401.38", "Otros ingresos propios"));
        agrupadores.put("402.01", Pair.of("402.01", "Devoluciones, descuentos o bonificaciones sobre ventas y/o servicios a la tasa general"));
        // The 402 block follows the same idea: old 402.02 becomes 402.05, and 402.03 to 402.05
        // move down by one.
        agrupadores.put("402.02", Pair.of("402.05", "Devoluciones, descuentos o bonificaciones sobre ventas y/o servicios en zona fronteriza norte"));
        agrupadores.put("402.03", Pair.of("402.02", "Devoluciones, descuentos o bonificaciones sobre ventas y/o servicios al 0%"));
        agrupadores.put("402.04", Pair.of("402.03", "Devoluciones, descuentos o bonificaciones sobre ventas y/o servicios exentos"));
        agrupadores.put("402.05", Pair.of("402.04", "Devoluciones, descuentos o bonificaciones de otros ingresos"));
    }

    @Override
    protected void applyGlobalChanges() {
        getListener().onMessage("Actualizando catálogo de códigos agrupadores del SAT ...");
        executeSql("alter table public.satcodigoagrupador alter column cuenta type text");
        executeSql("alter table public.satcodigoagrupador alter column nombre type text");
        // Parent references are copied from subcuentade_id into the new text column while the
        // id-based link still exists; once subcuentade_id is dropped below, this mapping can no
        // longer be rebuilt.
        if (addColumnIfMissing("public", "satcodigoagrupador", "subcuentade", "text")) {
            executeSql("update public.satcodigoagrupador set subcuentade = (select e.cuenta from public.satcodigoagrupador e where e.id = public.satcodigoagrupador.subcuentade_id) where public.satcodigoagrupador.subcuentade_id is not null");
        }
        // The old primary key on id is dropped before id itself, and cuenta becomes the new
        // primary key so the self-referencing foreign key on subcuentade can point at it.
        dropConstraintIfExists("public", "satcodigoagrupador", "satcodigoagrupador_pkey");
        dropColumnIfExists("public", "satcodigoagrupador", "id");
        dropColumnIfExists("public", "satcodigoagrupador", "subcuentade_id");
        executeSql("alter table public.satcodigoagrupador add primary key (cuenta)");
        // This constraint requires every non-null subcuentade to name an existing cuenta,
        // including the parent rows "401" and "402" used by the inserts below.
        executeSql("alter table public.satcodigoagrupador add constraint satcodigoagrupador_subcuentade_fk foreign key (subcuentade) references public.satcodigoagrupador (cuenta)");

        // Clears the old children matched by likeSt on "401." and "402." so the renumbered set can
        // be inserted without clashing with the cuenta primary key.
        execute(Query.delete("public", "satcodigoagrupador").add(Restrictions.or(
                Restrictions.likeSt("cuenta", "401.")
                , Restrictions.likeSt("cuenta", "402.")
        )));

        for (Pair<String, String> pair : agrupadores.values()) {
            // The parent is the first three characters of the new code: "401.39" gives "401".
            // Every inserted row is level 2.
            execute(Query.insert("public", "satcodigoagrupador").addValue("cuenta", pair.getLeft()).addValue("nombre", pair.getRight()).addValue("subcuentade", StringUtils.substring(pair.getLeft(), 0, 3)).addValue("nivel", 2));
        }

        addCfdiTemplate();
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto dto, String schemaName) {
        // Loads the company accounts whose codigoagrupador matches the old 401. or 402. patterns,
        // as id, code and name, sorted by code.
        List<CuentaContableDto> query = queryList(Query.select(schemaName, "cuentacontable as e")
                .setProjection(Projections.createList().add(Projections.property("e.id"))
                        .add(Projections.property("e.codigoagrupador"))
                        .add(Projections.property("e.codigoagrupadornombre"))
                ).add(Restrictions.or(
                        Restrictions.likeSt("e.codigoagrupador", "401.")
                        , Restrictions.likeSt("e.codigoagrupador", "402.")
                )).sortAsc("e.codigoagrupador"), (resultSet, rowNum) -> {
            CuentaContableDto dto2 = new CuentaContableDto();
            dto2.setId(resultSet.getInt(1));
            dto2.setCodigoAgrupador(resultSet.getString(2));
            dto2.setCodigoAgrupadorNombre(resultSet.getString(3));
            return dto2;
        });

        for (CuentaContableDto row : query) {
            // Every stored code is treated as an old code, so each account must pass through this
            // loop only once. A code already renumbered to 401.04 would map again to 401.39.
            Pair<String, String> pair = agrupadores.get(row.getCodigoAgrupador());
            // Accounts whose code keeps the same number, such as 401.01, are not updated at all,
            // even if their name differs from the catalog. For renumbered ones, the name is added
            // to the same update only when Helper.isDiff reports a difference.
            if (Helper.isDiff(row.getCodigoAgrupador(), pair.getLeft())) {
                Query update = Query.update(schemaName, "cuentacontable").addValue("codigoagrupador", pair.getLeft()).add(Restrictions.eq("id", row.getId()));
                if (Helper.isDiff(row.getCodigoAgrupadorNombre(), pair.getRight()))
                    update.addValue("codigoagrupadornombre", pair.getRight());
                execute(update);
            }
        }
    }

    @Override
    public boolean isRequired() {
        return true;
    }
}

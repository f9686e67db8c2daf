/*
 * Global and per-company migration: in the public schema it changes three publication columns of
 * articulo69 to type text and stores a nested JSON template through the system service. In each
 * company schema, named by s, it adds a boolean entregadomicilio column to venta when it is
 * absent.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

public class Articulo69Upgrade extends DatabaseUpdate {

    public Articulo69Upgrade(ApplicationContext ctx) {
        super(NumericUtils.newBg(2.9987), ctx);
    }

    @Override
    protected void applyGlobalChanges() {
        executeSql("alter table public.articulo69 alter column publicaciondofdesvirtuados type text");
        executeSql("alter table public.articulo69 alter column publicaciondofdefinitivos type text");
        executeSql("alter table public.articulo69 alter column publicaciondofsentenciafavorable type text");
        // The object nests Activo Fijo, then Póliza, then the string "0", holding a plantilla
        // whose ${...} placeholders are stored as literal text, not expanded here.
        JSONObject json = new JSONObject()
        .put("Activo Fijo", new JSONObject()
                .put("Póliza", new JSONObject()
                        .put(Integer.toString(0), new JSONObject()
                                .put("plantilla", "Depreciación Activo ${FOLIO} (${DESCRIPCION}) del mes ${MES_LETRA} ${AÑO}"))));
        getSystemService().setJsonObject("__157__", json);
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto d, String s) {
        addColumnIfMissing(s, "venta", "entregadomicilio", "boolean");
    }
}

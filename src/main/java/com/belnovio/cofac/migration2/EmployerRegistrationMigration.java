/*
 * Moves six applications' login settings for each company from separate configuracion rows into
 * one JSON list. applyCompanyChanges reads a usuario, a contrasena and a vigencia for each
 * application through getTableService, which gives eighteen reads. It passes each triple to
 * addEntry, which appends an object to a shared JSONArray. That array is saved once through
 * getUpdateService, and then all eighteen source rows are deleted from the company's schema.
 * applyGlobalChanges is empty, so every step of this update runs per company.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.restriction.Restrictions;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

/**
 * Update with version 2.9988: merges the usuario, contrasena and vigencia settings of six
 * applications into one JSON array saved under "__026__", then removes the old configuracion rows.
 */
public class EmployerRegistrationMigration extends DatabaseUpdate {

    /**
     * The version goes to DatabaseUpdate as a BigDecimal built by NumericUtils.newBg, together
     * with the Spring context the services are taken from.
     */
    public EmployerRegistrationMigration(ApplicationContext context) {
        super(NumericUtils.newBg(2.9988), context);
    }

    /**
     * Left empty because nothing here touches shared tables, and all reads, the save and the
     * deletes happen in applyCompanyChanges.
     */
    @Override
    protected void applyGlobalChanges() {
    }

    /**
     * The reads go through getTableService without the schema argument, while the deletes below
     * use schema explicitly.
     */
    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
        // trimToNull turns a blank or whitespace-only value into null, and addEntry treats a null
        // usuario as an absent application.
        var idseUsuario = StringUtils.trimToNull(getTableService().nombrePorClave("__080__"));
        // The contrasena is trimmed the same way, so a blank password becomes null and addEntry's
        // put then leaves "c" out of the object.
        var idseContrasena = StringUtils.trimToNull(getTableService().nombrePorClave("__081__"));
        // Dates come from fechaPorClave and are not trimmed. A null date only means the object
        // gets no "v" key.
        var idseVigencia = getTableService().fechaPorClave("__082__");
        var sipareUsuario = StringUtils.trimToNull(getTableService().nombrePorClave("__083__"));
        var sipareContrasena = StringUtils.trimToNull(getTableService().nombrePorClave("__084__"));
        var sipareVigencia = getTableService().fechaPorClave("__085__");
        var infonavitUsuario = StringUtils.trimToNull(getTableService().nombrePorClave("__086__"));
        var infonavitContrasena = StringUtils.trimToNull(getTableService().nombrePorClave("__087__"));
        var infonavitVigencia = getTableService().fechaPorClave("__088__");
        var estatalesUsuario = StringUtils.trimToNull(getTableService().nombrePorClave("__089__"));
        var estatalesContrasena = StringUtils.trimToNull(getTableService().nombrePorClave("__090__"));
        var estatalesVigencia = getTableService().fechaPorClave("__091__");
        var correoUsuario = StringUtils.trimToNull(getTableService().nombrePorClave("__092__"));
        var correoContrasena = StringUtils.trimToNull(getTableService().nombrePorClave("__093__"));
        var correoVigencia = getTableService().fechaPorClave("__094__");
        var otroUsuario = StringUtils.trimToNull(getTableService().nombrePorClave("__095__"));
        var otroContrasena = StringUtils.trimToNull(getTableService().nombrePorClave("__096__"));
        var otroVigencia = getTableService().fechaPorClave("__097__");
        // Array order follows the addEntry calls, with absent applications skipped. Example: if
        // only SIPARE and Otro have a usuario, the array holds two objects, SIPARE first.
        var vec = new JSONArray();
        // Example: usuario " u1 " is trimmed to "u1", contrasena "" becomes null, and vigencia is
        // null, so the array gets {"a":"IDSE","u":"u1"}.
        addEntry(vec, "IDSE", idseUsuario, idseContrasena, idseVigencia);
        addEntry(vec, "SIPARE", sipareUsuario, sipareContrasena, sipareVigencia);
        addEntry(vec, "INFONAVIT", infonavitUsuario, infonavitContrasena, infonavitVigencia);
        addEntry(vec, "Impuestos Estatales", estatalesUsuario, estatalesContrasena, estatalesVigencia);
        addEntry(vec, "Correo Electrónico", correoUsuario, correoContrasena, correoVigencia);
        addEntry(vec, "Otro", otroUsuario, otroContrasena, otroVigencia);
        // With no usuario at all nothing is saved, yet the old settings below are still deleted.
        if (vec.length() > 0) {
            // setConfiguracionLista is called at most once per company, with every present
            // application in one array. Two present applications give one saved list of two
            // objects.
            getUpdateService().setConfiguracionLista("__026__", vec);
        }
        // The deletes run after the save, so an exception from saveJsonArray stops the method
        // before any setting is removed.
        execute(
                Query.delete(schema, "configuracion")
                        .add(
                                Restrictions.eq("nombre", "__080__")
                        )
        );
        // Each delete matches one exact nombre, so a key that is not present in this schema
        // matches no rows and the step does no harm on a rerun.
        execute(
                Query.delete(schema, "configuracion")
                        .add(
                                Restrictions.eq("nombre", "__081__")
                        )
        );
        execute(
                Query.delete(schema, "configuracion")
                        .add(
                                Restrictions.eq("nombre", "__082__")
                        )
        );
        execute(
                Query.delete(schema, "configuracion")
                        .add(
                                Restrictions.eq("nombre", "__083__")
                        )
        );
        execute(
                Query.delete(schema, "configuracion")
                        .add(
                                Restrictions.eq("nombre", "__084__")
                        )
        );
        execute(
                Query.delete(schema, "configuracion")
                        .add(
                                Restrictions.eq("nombre", "__085__")
                        )
        );
        execute(
                Query.delete(schema, "configuracion")
                        .add(
                                Restrictions.eq("nombre", "__086__")
                        )
        );
        execute(
                Query.delete(schema, "configuracion")
                        .add(
                                Restrictions.eq("nombre", "__087__")
                        )
        );
        execute(
                Query.delete(schema, "configuracion")
                        .add(
                                Restrictions.eq("nombre", "__088__")
                        )
        );
        execute(
                Query.delete(schema, "configuracion")
                        .add(
                                Restrictions.eq("nombre", "__089__")
                        )
        );
        execute(
                Query.delete(schema, "configuracion")
                        .add(
                                Restrictions.eq("nombre", "__090__")
                        )
        );
        execute(
                Query.delete(schema, "configuracion")
                        .add(
                                Restrictions.eq("nombre", "__091__")
                        )
        );
        execute(
                Query.delete(schema, "configuracion")
                        .add(
                                Restrictions.eq("nombre", "__092__")
                        )
        );
        execute(
                Query.delete(schema, "configuracion")
                        .add(
                                Restrictions.eq("nombre", "__093__")
                        )
        );
        execute(
                Query.delete(schema, "configuracion")
                        .add(
                                Restrictions.eq("nombre", "__094__")
                        )
        );
        execute(
                Query.delete(schema, "configuracion")
                        .add(
                                Restrictions.eq("nombre", "__095__")
                        )
        );
        execute(
                Query.delete(schema, "configuracion")
                        .add(
                                Restrictions.eq("nombre", "__096__")
                        )
        );
        // This is the last of eighteen deletes, one per key read above, __080__ through __097__ in
        // the same order. A key added to or removed from the reads needs a matching change here.
        execute(
                Query.delete(schema, "configuracion")
                        .add(
                                Restrictions.eq("nombre", "__097__")
                        )
        );
    }

    /**
     * Appends an object only when usuario is non-null. A null contrasena is still passed to put,
     * which in org.json leaves out "c". "v" is added only when there is a vigencia, formatted with
     * FormatUtils.SimpleDateFormat.
     */
    private void addEntry(JSONArray vec, String aplicacion, String usuario, String contrasena, Date vigencia) {
        // Because usuario went through trimToNull, a whitespace-only usuario also skips the
        // application. Its contrasena and vigencia are then not carried into the array, even
        // though their rows are still deleted afterwards.
        if (usuario != null) {
            var obj = new JSONObject();
            obj.put("a", aplicacion);
            obj.put("u", usuario);
            // put is called even when contrasena is null. In org.json that removes any existing
            // "c", which on this fresh object leaves no key.
            obj.put("c", contrasena);
            if (vigencia != null) {
                obj.put("v", FormatUtils.SimpleDateFormat.format(vigencia));
            }
            // vec.put appends at the end of the array, which is why the array order matches the
            // order of the addEntry calls.
            vec.put(obj);
        }
    }

}

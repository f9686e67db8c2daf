package com.belnovio.cofac.upgrade.riskpremium;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

/**
 * <p>Actualización a versión 2.6.</p>
 *
 * <ul>
 *     <li> Se añade el campo 'registroPatronal' en empleadonomina.</li>
 *     <li> Se amplían campos de texto de partidaingreso, partidaegreso</li>
 *     <li> Se traspasan las primas de riesgo al registro patronal correspondiente.</li>
 * </ul>
 */
public class RiskPremiumUpgrade extends DatabaseUpdate {

    /** ================================================================ *
     * Constructor de instancia.                                        *
     * @param context Contexto Spring                                   *
     * ================================================================ */
    public RiskPremiumUpgrade(ApplicationContext context) {
        super(NumericUtils.newBg(2.6), context);
    }

    /** ================================================================ *
     * {@inheritDoc}                                                    *
     * ================================================================ */
    @Override
    protected void applyGlobalChanges() {
        getListener().onMessage("Actualizando f\u00f3rmula para el c\u00e1lculo de finiquito...");
        addFinalSettlementFormulaUpdate();
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String esquema) {
        // Both values are read before the configuracion rows with these names are deleted below.
        // trimToNull turns a blank value into null.
        String registroPatronal = StringUtils.trimToNull(getTableService().nombrePorClave("__070__"));
        String claseRiesgo = StringUtils.trimToNull(getTableService().nombrePorClave("__072__"));

        // Consulta los riesgos de trabajo para su traspaso
        List<Object[]> riesgos = queryList(
                Query.select(esquema, "primariesgonomina as e")
                        .setProjection(Projections.createList().add(Projections.property("e.desde"))
                                .add(Projections.property("e.prima")))
                        .sortAsc("e.desde"),
                new RiskPremiumRowMapper(this)
        );

        // Elimina parámetros del sistema viejo y tabla antigua
        executeSql("delete from " + esquema + ".configuracion where nombre = '__070__'");
        executeSql("delete from " + esquema + ".configuracion where nombre = '__071__'");
        executeSql("delete from " + esquema + ".configuracion where nombre = '__072__'");
        // The risks were already read into memory above, and this drop removes their only source,
        // so the query must stay before it.
        executeSql("drop table " + esquema + ".primariesgonomina");

        // Genera registro patronal y sus riesgos
        JSONObject registrosPatronales = new JSONObject();
        // Without a value for __070__, no JSON is written and the risks read above are discarded.
        if (registroPatronal != null) {
            final JSONObject riesgosPatronal = new JSONObject();
            registrosPatronales.put(registroPatronal, riesgosPatronal);
            // A null claseRiesgo leaves no clase_riesgo key, because org.json removes the key when
            // put receives null.
            riesgosPatronal.put("clase_riesgo", claseRiesgo);

            // Parso los riesgos para determinarles el año que aplican
            Calendar calendar = DateUtils.getCalendar();
            // Rows come sorted by desde, so when two map to the same year, the later one
            // overwrites the earlier under that key.
            for (Object[] obj : riesgos) {
                Date desde = (Date) obj[0];
                BigDecimal prima = (BigDecimal) obj[1];

                calendar.setTime(desde);
                // Calendar.MONTH is zero-based: 0 is January and 1 is February.
                int mes = calendar.get(Calendar.MONTH);
                int año = calendar.get(Calendar.YEAR);

                // Enero y febrero corresponden con el año anterior
                if (mes == 0 || mes == 1) {
                    // Example: a desde in February of year Y is stored under key Y-1, and one in
                    // March of Y under key Y.
                    año--;
                }

                // El día no se considera
                riesgosPatronal.put(Integer.toString(año), prima);
            }
            // This is written only when __070__ had a value. The stored object maps that value to
            // its clase_riesgo and its premiums by year.
            getUpdateService().setConfiguracionObjeto("__070__", registrosPatronales);
        }

        // Agrega campo registroPatronal
        executeSql("alter table " + esquema + ".empleadonomina add column registropatronal text");

        // Actualiza el valor en empleadonomina
        executeSql("update " + esquema + ".empleadonomina set registropatronal = '" + StringUtils.trimToEmpty(registroPatronal) + "'");

        // Agrega restricción NOT NULL
        executeSql("alter table " + esquema + ".empleadonomina alter column registropatronal set not null");

        // PARTIDA INGRESO Y PARTIDA EGRESO
        executeSql("alter table " + esquema + ".partidaingreso alter column codigo type text");
        executeSql("alter table " + esquema + ".partidaingreso alter column unidad type text");
        executeSql("alter table " + esquema + ".partidaingreso alter column descripcion type text");
        executeSql("alter table " + esquema + ".partidaingreso alter column comentarios type text");
        executeSql("alter table " + esquema + ".partidaegreso alter column unidad type text");
        executeSql("alter table " + esquema + ".partidaegreso alter column descripcion type text");
    }
}

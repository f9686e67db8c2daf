/*
 * Adds a registropatronal column to each schema's nomina table and fills it from the payroll XML
 * of the related ingreso rows. The fill runs only when addColumnIfMissing returns true. It loads
 * the work table nom_rp from three nested selects, copies the values into nomina, replaces
 * leftover nulls with an empty string, makes the column not null and drops nom_rp. Every call also
 * makes sure calculoimpuestos has an identificador column.
 */
package com.belnovio.cofac.upgrade;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.update.spi.CompanyUpdater;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.function.Function;

import org.springframework.context.ApplicationContext;

public class NominaRegistroPatronalUpgrade extends CompanyUpdater {

    public NominaRegistroPatronalUpgrade(ApplicationContext ac) {
        super(NumericUtils.newBg(4.026d), ac);
    }

    @Override
    protected void applyGlobalUpdate() {
    }

    @Override
    public boolean isEnabled(){
        return true;
    }

    @Override
    protected void applyToSchema(EmpresaDto empresa, String schemaName){
        if(this.addColumnIfMissing(schemaName, "nomina", "registropatronal", "text")){
            // nom_id is the primary key, so each nomina_id may come from only one selected ingreso
            // row, or the insert below fails.
            execute("create table if not exists " + schemaName + ".nom_rp(nom_id integer primary key, rp text not null)");
            // The inner select takes ingreso rows that have both nomina_id and xml_id, decodes the
            // stored file bytes as UTF-8 text and keeps the employee's registropatronal as a
            // fallback. The outer select trims everything before the first "<cfdi:Comprobante", so
            // a match at position 4 keeps the text from position 4 onward, while a position of 0
            // or 1 leaves the text unchanged.
            Query xmls = Query.select(schemaName, Query
                    .select(schemaName, "ingreso as e")
                    .setProjection(Projections.createList()
                            .add(Projections.property("e.nomina_id", "nomid"))
                            .add(Projections.property("empl.registropatronal", "defrp"))
                            .add(Projections.free("convert_from(a.contenido, 'UTF-8')", "cfdi"))
                    )
                    .leftJoin("archivo as a", "a.id", "e.xml_id")
                    .leftJoin("empleadonomina as empl", "empl.persona_id", "e.persona_id")
                    .add(Restrictions.isNotNull("e.nomina_id"))
                    .add(Restrictions.isNotNull("e.xml_id")), "l1").setProjection(
                    Projections.createList()
                            .add(Projections.property("l1.nomid", "nomid"))
                            .add(Projections.property("l1.defrp", "defrp"))
                            .add(Projections.free("XMLPARSE(DOCUMENT (case when position('<cfdi:Comprobante' IN l1.cfdi) > 1 then substring(l1.cfdi from position('<cfdi:Comprobante' IN l1.cfdi)) else l1.cfdi end))", "xml"))
            );
            String xpathQuery1 = "/cfdi:Comprobante/cfdi:Complemento/nomina:Nomina/@RegistroPatronal";
            String ns1 = "array[array['cfdi','http://www.sat.gob.mx/cfd/3'], array['nomina','http://www.sat.gob.mx/nomina']]";
            String xpathQuery2 = "/cfdi:Comprobante/cfdi:Complemento/nomina12:Nomina/nomina12:Emisor/@RegistroPatronal";
            String ns2 = "array[array['cfdi','http://www.sat.gob.mx/cfd/3'], array['nomina12','http://www.sat.gob.mx/nomina12']]";
            String ns3 = "array[array['cfdi','http://www.sat.gob.mx/cfd/4'], array['nomina12','http://www.sat.gob.mx/nomina12']]";

            // rp1 reads the attribute from the nomina complement; rp2 and rp3 read the same
            // nomina12 Emisor path under the two cfdi namespace bindings, so a document matches
            // whichever binding it uses.
            Query q2 = Query.select(schemaName, xmls, "l2")
                    .setProjection(Projections.createList()
                            .add(Projections.property("l2.nomid", "nomid"))
                            .add(Projections.property("l2.defrp", "defrp"))
                            .add(Projections.free(String.format("xpath('%s', l2.xml, %s)", xpathQuery1, ns1), "rp1"))
                            .add(Projections.free(String.format("xpath('%s', l2.xml, %s)", xpathQuery2, ns2), "rp2"))
                            .add(Projections.free(String.format("xpath('%s', l2.xml, %s)", xpathQuery2, ns3), "rp3"))
                    );

            // Turns an xpath result array into its first element as text, or into null when the
            // array is empty or null.
            Function<String, String> toRp1 = expr -> String.format("case when coalesce(array_length(%s, 1), 0) > 0 then cast(%s[1] as text) else null end", expr, expr);

            // coalesce keeps the first non-null value in the order rp1, rp2, rp3, the employee
            // value, and finally ''; for example, an empty rp1 and a found rp2 give rp2's value.
            Query q3 = Query.select(schemaName, q2, "l3")
                    .setProjection(Projections.createList()
                            .add(Projections.property("l3.nomid", "nomid"))
                            .add(Projections.free(String.format("coalesce(%s, %s, %s, l3.defrp, '')", toRp1.apply("l3.rp1"), toRp1.apply("l3.rp2"), toRp1.apply("l3.rp3")), "rp"))
                    );
            runQuery(Query.insert(schemaName, "nom_rp", q3));
            execute("update " + schemaName + ".nomina set registropatronal = e.rp from " + schemaName + ".nom_rp as e where e.nom_id = nomina.id");
            // Nominas with no matching ingreso are still null after the update above, and the
            // not-null change that follows would fail on them.
            execute("update " + schemaName + ".nomina set registropatronal = '' where registropatronal is null");
            execute("alter table " + schemaName + ".nomina alter column registropatronal set not null");
            execute("drop table if exists " + schemaName + ".nom_rp");
        }
        this.addColumnIfMissing(schemaName, "calculoimpuestos", "identificador", "text");
    }
}

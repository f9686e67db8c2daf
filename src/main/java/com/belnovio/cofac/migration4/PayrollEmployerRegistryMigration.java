/*
 * Adds a registropatronal column to each company's nomina table and fills it from the stamped XML
 * of the linked ingreso rows, falling back to the employee's stored value. The fill runs only when
 * addColumnIfMissing returns true, so a later run that finds the column skips the copy. Data
 * passes through three nested selects (decode and trim the XML, extract with xpath, pick the first
 * value) into a work table nom_rp. That table feeds an update, after which the column is made not
 * null and the table is dropped. The update also adds calculoimpuestos.identificador and is marked
 * required.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.function.Function;

import org.springframework.context.ApplicationContext;

public class PayrollEmployerRegistryMigration extends DatabaseUpdate {

    public PayrollEmployerRegistryMigration(ApplicationContext context) {
        super(NumericUtils.newBg(4.026), context);
    }

    @Override
    protected void applyGlobalChanges() {

    }

    @Override
    protected void applyCompanyChanges(EmpresaDto company, String schema) {
        // ----------------------------------------------------------------------------------
        // Nominas
        if(addColumnIfMissing(schema, "nomina", "registropatronal", "text")){
            // The work table keeps one rp value per payroll id, because nom_id is its primary key;
            // "if not exists" lets a leftover table from an earlier attempt be reused.
            executeSql("create table if not exists " + schema + ".nom_rp(nom_id integer primary key, rp text not null)");
            // The inner select takes only ingreso rows that have both a nomina_id and an xml_id,
            // and decodes the stored file as UTF-8. The outer select drops any text before
            // '<cfdi:Comprobante' so XMLPARSE DOCUMENT starts at that element: if the tag is found
            // at position 40, the text is cut from 40 on, while a position of 1 or 0 keeps the
            // whole text.
            Query query = Query.select(
                    Query.select(schema, "ingreso as e")
                            .setProjection(Projections.createList()
                                    .add(Projections.property("e.nomina_id", "nomid"))
                                    .add(Projections.property("empl.registropatronal", "defrp"))
                                    .add(Projections.sql("convert_from(a.contenido, 'UTF-8')", "cfdi")))
                            .leftJoin("archivo as a", "a.id", "e.xml_id")
                            .leftJoin("empleadonomina as empl", "empl.persona_id", "e.persona_id")
                            .add(Restrictions.isNotNull("e.nomina_id"))
                            .add(Restrictions.isNotNull("e.xml_id")),
                    "l1")
                    .setProjection(Projections.createList()
                            .add(Projections.property("l1.nomid", "nomid"))
                            .add(Projections.property("l1.defrp", "defrp"))
                            .add(Projections.sql(
                                    "XMLPARSE(DOCUMENT (case when position('<cfdi:Comprobante' IN l1.cfdi) > 1 then substring(l1.cfdi from position('<cfdi:Comprobante' IN l1.cfdi)) else " +
                                            "l1.cfdi end))", "xml")));

            // xpath_3 reads the attribute on the nomina complement root, while xpath_4 reads it on
            // the Emisor element inside the nomina12 complement.
            String xpath_3 = "/cfdi:Comprobante/cfdi:Complemento/nomina:Nomina/@RegistroPatronal";
            String xpath_4 = "/cfdi:Comprobante/cfdi:Complemento/nomina12:Nomina/nomina12:Emisor/@RegistroPatronal";
            // rp1 pairs cfd/3 with nomina, rp2 pairs cfd/3 with nomina12, and rp3 pairs cfd/4 with
            // nomina12. Each result is an array, which is empty when the document uses another
            // namespace pair.
            query = Query.select(query, "l2")
                    .setProjection(Projections.createList()
                            .add(Projections.property("l2.nomid", "nomid"))
                            .add(Projections.property("l2.defrp", "defrp"))
                            .add(Projections.sql(
                                    String.format("xpath('%s', l2.xml, %s)", xpath_3,
                                            "array[array['cfdi','http://www.sat.gob.mx/cfd/3'], array['nomina','http://www.sat.gob.mx/nomina']]"),
                                    "rp1"))
                            .add(Projections.sql(
                                    String.format("xpath('%s', l2.xml, %s)", xpath_4,
                                            "array[array['cfdi','http://www.sat.gob.mx/cfd/3'], array['nomina12','http://www.sat.gob.mx/nomina12']]"),
                                    "rp2"))
                            .add(Projections.sql(
                                    String.format("xpath('%s', l2.xml, %s)", xpath_4,
                                            "array[array['cfdi','http://www.sat.gob.mx/cfd/4'], array['nomina12','http://www.sat.gob.mx/nomina12']]"),
                                    "rp3"))

                    );

            // First xpath match as text, or null when the xpath found nothing
            Function<String, String> stringFix = (col) -> String.format(
                    "case when coalesce(array_length(%s, 1), 0) > 0 then cast(%s[1] as text) else null end", col, col);

            // The coalesce order sets the priority rp1, rp2, rp3, then the employee's defrp, then
            // the empty string, so every inserted rp is non-null. For example, a cfd/4 document
            // leaves rp1 and rp2 empty and takes rp3.
            execute(Query.insert(schema, "nom_rp", Query.select(query, "l3").setProjection(Projections.createList()
                    .add(Projections.property("l3.nomid", "nomid"))
                    .add(Projections.sql(String.format("coalesce(%s, %s, %s, l3.defrp, '')",
                            stringFix.apply("l3.rp1"),
                            stringFix.apply("l3.rp2"),
                            stringFix.apply("l3.rp3")), "rp")))));

            // Only payrolls that have a nom_rp row receive a value here; the next statement sets
            // the rest to '' so that the not-null change that follows can succeed.
            executeSql("update " + schema + ".nomina set registropatronal = e.rp from " + schema + ".nom_rp as e where e.nom_id = nomina.id");
            executeSql("update " + schema + ".nomina set registropatronal = '' where registropatronal is null");
            executeSql("alter table " + schema + ".nomina alter column registropatronal set not null");
            executeSql("drop table if exists " + schema + ".nom_rp");
        }

        // This line sits outside the if, so it runs on every pass; addColumnIfMissing keeps that
        // repeatable.
        addColumnIfMissing(schema,  "calculoimpuestos", "identificador", "text");
    }

    @Override
    public boolean isRequired() {
        return true;
    }

}

/*
 * Turns each accounting report object into its final text. Each build method writes the report
 * into a new document from CfdiXml, then transformReport finds the report's root element, removes
 * its xsi:schemaLocation attribute and applies the report's XSLT sheet under contabilidad/. The
 * static block runs once, when the class is first initialized and before any build method can run.
 * It registers the reports' detail element names with jsoup as self-closing tags.
 */
package com.belnovio.certs;

import com.belnovio.aux.Aux.accounting.AccountCatalog;
import com.belnovio.aux.Aux.aux.auxiliar.AuxiliarCuentas;
import com.belnovio.aux.Aux.aux.balance.Balanza;
import com.belnovio.aux.Aux.folios.FolioReport;
import com.belnovio.aux.Aux.aux.polizas.PolizasPeriodo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.jsoup.nodes.Document;
import org.jsoup.parser.Tag;

public class AccountingReports {

    // Registra las etiquetas de los reportes como etiquetas que se cierran solas
    static {
        // Reflection is needed because Tag's register method and selfClosing field are not public.
        // Each name is created with Tag.valueOf, has selfClosing set to true, and is then passed
        // to the static register method, which is why invoke gets a null target.
        try {
            Class<?> tagClass = Class.forName("org.jsoup.parser.Tag");
            Method registerMethod = tagClass.getDeclaredMethod("register", Tag.class);
            Field selfClosingField = tagClass.getDeclaredField("selfClosing");
            registerMethod.setAccessible(true);
            selfClosingField.setAccessible(true);
            Tag custom = Tag.valueOf("AuxiliarCtas:DetalleAux");
            selfClosingField.set(custom, true);
            registerMethod.invoke(null, custom);
            custom = Tag.valueOf("RepAux:DetAuxFol");
            selfClosingField.set(custom, true);
            registerMethod.invoke(null, custom);
            custom = Tag.valueOf("RepAux:ComprNal");
            selfClosingField.set(custom, true);
            registerMethod.invoke(null, custom);
            custom = Tag.valueOf("RepAux:ComprNalOtr");
            selfClosingField.set(custom, true);
            registerMethod.invoke(null, custom);
            custom = Tag.valueOf("RepAux:ComprExt");
            selfClosingField.set(custom, true);
            registerMethod.invoke(null, custom);
            custom = Tag.valueOf("BCE:Ctas");
            selfClosingField.set(custom, true);
            registerMethod.invoke(null, custom);
            custom = Tag.valueOf("catalogocuentas:Ctas");
            selfClosingField.set(custom, true);
            registerMethod.invoke(null, custom);
            custom = Tag.valueOf("PLZ:CompNal");
            selfClosingField.set(custom, true);
            registerMethod.invoke(null, custom);
            custom = Tag.valueOf("PLZ:CompNalOtr");
            selfClosingField.set(custom, true);
            registerMethod.invoke(null, custom);
            custom = Tag.valueOf("PLZ:CompExt");
            selfClosingField.set(custom, true);
            registerMethod.invoke(null, custom);
            custom = Tag.valueOf("PLZ:Cheque");
            selfClosingField.set(custom, true);
            registerMethod.invoke(null, custom);
            custom = Tag.valueOf("PLZ:Transferencia");
            selfClosingField.set(custom, true);
            registerMethod.invoke(null, custom);
            custom = Tag.valueOf("PLZ:Transferencia");
            selfClosingField.set(custom, true);
            registerMethod.invoke(null, custom);
            custom = Tag.valueOf("PLZ:OtrMetodoPago");
            selfClosingField.set(custom, true);
            registerMethod.invoke(null, custom);
            custom = Tag.valueOf("tfd:TimbreFiscalDigital");
            selfClosingField.set(custom, true);
            registerMethod.invoke(null, custom);
            // Access is turned back off only when every registration succeeded, because any
            // exception above skips these two lines.
            registerMethod.setAccessible(false);
            selfClosingField.setAccessible(false);
        } catch (Exception e) {
            // Throwing from a static initializer makes class initialization fail. Every later use
            // of AccountingReports in the same class loader then fails with NoClassDefFoundError.
            throw new RuntimeException("No se pudo asignar las etiquetas como selfClose: " + e.getMessage());
        }
    }

    /**
     * Aplica la transformación XSLT al auxiliar de cuentas
     *
     * @param auxCuentas
     * @return El resultado de la transformación
     */
    public static String buildAuxiliaryAccounts(AuxiliarCuentas auxCuentas) {
        // The report object writes its own elements into the fresh document. The selector passed
        // on names that report's root element in prefix|name form.
        var xml = CfdiXml.newDocument();
        auxCuentas.writeXml(xml);

        return transformReport(xml, "AuxiliarCtas_1_3.xslt", "AuxiliarCtas|AuxiliarCtas");
    }

    /**
     * Aplica la transformación XSLT al auxiliar de folios
     *
     * @param auxFolios
     * @return El resultado de la transformación
     */
    public static String buildAuxiliaryFolios(FolioReport auxFolios) {
        var xml = CfdiXml.newDocument();
        auxFolios.writeXml(xml);

        // The root matched here is the element written as RepAux:RepAuxFol.
        return transformReport(xml, "AuxiliarFolios_1_3.xslt", "RepAux|RepAuxFol");
    }

    /**
     * Aplica la transformación XSLT a la balanza de comprobación
     *
     * @param balanza
     * @return El resultado de la transformación
     */
    public static String buildBalanza(Balanza balanza) {
        var xml = CfdiXml.newDocument();
        balanza.writeXml(xml);

        return transformReport(xml, "BalanzaComprobacion_1_3.xslt", "BCE|Balanza");
    }

    /**
     * Aplica la transformación XSLT al catálogo de cuentas
     *
     * @param catalogo
     * @return El resultado de la transformación
     */
    public static String buildAccountCatalog(AccountCatalog catalogo) {
        var xml = CfdiXml.newDocument();
        catalogo.writeXml(xml);

        return transformReport(xml, "CatalogoCuentas_1_3.xslt", "catalogocuentas|Catalogo");
    }

    /**
     * Aplica la transformación XSLT a las pólizas del periodo
     *
     * @param pp
     * @return El resultado de la transformación
     */
    public static String buildPolizas(PolizasPeriodo pp) {
        var xml = CfdiXml.newDocument();
        pp.writeXml(xml);

        return transformReport(xml, "PolizasPeriodo_1_3.xslt", "PLZ|Polizas");
    }

    /**
     * jsoup reads "BCE|Balanza" as the element named BCE:Balanza, and only the first match in
     * document order is used.
     */
    private static String transformReport(Document xml, String report, String selector) {
        // first() returns null when nothing matches. A report whose root has a different name
        // therefore fails on the next line with a NullPointerException.
        var balanzaTag = xml.select(selector).first();

        if (balanzaTag.attributes().hasKey("xsi:schemaLocation")) {
            // With false, jsoup's boolean attr overload removes the attribute, so the schema
            // location never reaches the XSLT input.
            balanzaTag.attr("xsi:schemaLocation", false);
        }
        // The sheet path is built under contabilidad/, so buildBalanza, for example, uses
        // contabilidad/BalanzaComprobacion_1_3.xslt.
        return CfdiXml.applyXslt(xml, "contabilidad/" + report);
    }

}

/*
 * Turns the annotated accounting report objects into XML files and back, and renders those files
 * as HTML. writeToTempFile serializes any annotated object to a temporary file. That file is what
 * the to…Html methods hand to transformWithXslt, or what readCatalog parses back into a
 * CatalogRoot. Writing and reading build the persister the same way, with a NamespaceStrategy and
 * the XML declaration as prolog, so both directions share one configuration. No state is kept
 * between calls, and every failure reaches the caller as an unchecked RuntimeException that wraps
 * the cause.
 */
package com.belnovio.cofac.cfdi.accounting;

import com.belnovio.cofac.xml.NamespaceStrategy;
import com.belnovio.cofac.cfdi.accounting.catalog.CatalogRoot;

import java.io.File;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

public class AccountingXml {

    /**
     * Prefix and URI pairs for each document kind. The annotated classes repeat these same literal
     * values in their Namespace annotations rather than referencing these constants, so a change
     * here has to be made there as well.
     */
    public static final String xsiPrefix = "xsi";
    public static final String xsiNamespace = "http://www.w3.org/2001/XMLSchema-instance";

    public static final String catalogPrefix = "catalogocuentas";
    public static final String catalogNamespace = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/CatalogoCuentas";
    public static final String catalogSchemaLocation = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/CatalogoCuentas/CatalogoCuentas_1_3.xsd";

    public static final String trialBalancePrefix = "BCE";
    public static final String trialBalanceNamespace = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/BalanzaComprobacion";
    public static final String trialBalanceSchemaLocation = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/BalanzaComprobacion/BalanzaComprobacion_1_3.xsd";

    public static final String policyPrefix = "PLZ";
    public static final String policyNamespace = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/PolizasPeriodo";
    public static final String policySchemaLocation = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/PolizasPeriodo/PolizasPeriodo_1_3.xsd";

    public static final String auxFolioPrefix = "RepAux";
    public static final String auxFolioNamespace = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/AuxiliarFolios";
    public static final String auxFolioSchemaLocation = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/AuxiliarFolios/AuxiliarFolios_1_3.xsd";

    public static final String auxAccountPrefix = "AuxiliarCtas";
    public static final String auxAccountNamespace = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/AuxiliarCtas";
    public static final String auxAccountSchemaLocation = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/AuxiliarCtas/AuxiliarCtas_1_3.xsd";

    /**
     * Used as the Format prolog, so this declaration is written at the top of every file produced
     * by writeToTempFile.
     */
    public static final String xmlDeclaration = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /**
     * Each document kind has its own version constant, so changing one leaves the others
     * untouched.
     */
    public static final String catalogVersion = "1.3";
    public static final String trialBalanceVersion = "1.3";
    public static final String policyVersion = "1.3";
    public static final String auxFolioVersion = "1.3";
    public static final String auxAccountVersion = "1.3";

    public static File writeToTempFile(Object accountingObject)
    {
        try
        {
            // The name is the prefix, a generated part and the .xml suffix, in the platform temp
            // directory. deleteOnExit removes the file only when the JVM exits normally, so files
            // written by a long-running process stay on disk until then.
            File file = File.createTempFile("contelec", ".xml");
            file.deleteOnExit();

            NamespaceStrategy strategy = new NamespaceStrategy();
            // A new persister is built per call. The same strategy and prolog are used in
            // readCatalog, so writing and reading handle namespaces the same way.
            Persister persister = new Persister(strategy, new Format(xmlDeclaration));

            persister.write(accountingObject, file);

            return file;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // The stack trace is printed before the exception is rethrown unchecked, so callers
            // need no throws clause.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Each of these wrappers only chooses the stylesheet file name. Nothing checks the root
     * element, so the input must already be a file of the matching document kind.
     */
    public static String toCatalogHtml(File accountingInstanceFile)
    {
        return transformWithXslt(accountingInstanceFile, "CatalogoCuentas_1_2.xslt");
    }

    public static String toTrialBalanceHtml(File accountingInstanceFile)
    {
        return transformWithXslt(accountingInstanceFile, "BalanzaComprobacion_1_2.xslt");
    }

    public static String toPolicyHtml(File accountingInstanceFile)
    {
        return transformWithXslt(accountingInstanceFile, "PolizasPeriodo_1_2.xslt");
    }

    public static String toAuxFolioHtml(File accountingInstanceFile)
    {
        return transformWithXslt(accountingInstanceFile, "AuxiliarFolios_1_2.xslt");
    }

    public static String toAuxAccountHtml(File accountingInstanceFile)
    {
        return transformWithXslt(accountingInstanceFile, "AuxiliarCtas_1_2.xslt");
    }

    // Applies a stylesheet from the accounting XSLT folder and returns the output as text
    public static String transformWithXslt(File accountingInstanceFile, String xsltFileName)
    {
        try
        {
            // The stylesheet folder is a relative path, so it resolves against the process working
            // directory. Running from another directory makes the load fail, and that failure
            // surfaces as a RuntimeException.
            StreamSource xslSource = new StreamSource(new File("data/global/xslt/contabilidad/", xsltFileName));

            StreamSource xmlSource = new StreamSource(accountingInstanceFile);

            // A new factory and compiled Transformer are created on every call, so no stylesheet
            // is cached between reports.
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer(xslSource);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            StreamResult xsltResult = new StreamResult(baos);
            transformer.transform(xmlSource, xsltResult);
            // The bytes are decoded with the encoding the transformer reports for its output, so
            // the text matches how it was written.
            String html = baos.toString(transformer.getOutputProperty(OutputKeys.ENCODING));
            baos.close();

            return html;
        }
        catch (Exception ex)
        {
            // Unlike the other methods here, this one prints no stack trace and only wraps the
            // cause.
            throw new RuntimeException(ex);
        }
    }

    public static CatalogRoot readCatalog(File accountingInstanceFile)
    {
        try
        {
            NamespaceStrategy strategy = new NamespaceStrategy();
            Persister persister = new Persister(strategy, new Format(xmlDeclaration));
            // Parsing follows CatalogRoot's annotations. That class is strict, so any element or
            // attribute in the file that it does not map makes the read fail.
            CatalogRoot result = persister.read(CatalogRoot.class, accountingInstanceFile);

            return result;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            throw new RuntimeException(exception);
        }
    }
}

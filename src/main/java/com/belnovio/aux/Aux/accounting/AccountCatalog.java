/*
 * Reads and writes an account catalog document: a root Catalogo element with the taxpayer RFC,
 * month and year, optional seal and certificate attributes, and one Ctas child per AccountEntry.
 * writeXml builds the root under a given parent, then lets each entry append itself. parse does
 * the reverse: it fills the inherited header fields and a fresh accounts list. readXml is the
 * interface entry point; it delegates to parse, which returns this so calls can be chained.
 */
package com.belnovio.aux.Aux.accounting;

import com.belnovio.aux.Aux.base.FiscalReportBase;
import com.belnovio.aux.base.XmlReadable;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Formato: Catalogo 1.3/catalogocuentas/Catalogo
 *
 */
@Getter
@Setter
public class AccountCatalog extends FiscalReportBase {
    public static final String VERSION = "1.3";
    /**
     * Matches the prefix hard-coded in the element names and in the selector below; jsoup
     * selectors write it as catalogocuentas|Tag to match the colon-qualified name.
     */
    public static final String TAG_PREFIX = "catalogocuentas";
    public static final String NAMESPACE = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/CatalogoCuentas";
    public static final String SCHEMA_LOCATION = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/CatalogoCuentas/CatalogoCuentas_1_3.xsd";

    /**
     * Entries in document order; parse replaces the list wholesale, and writeXml iterates it
     * directly, so it must be set before a catalog built by hand is written.
     */
    List<AccountEntry> accounts;

    public AccountCatalog() {
        // The version is fixed here, and parse never reads the Version attribute, so a parsed
        // document is always written back as 1.3.
        super(VERSION);
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para Catalogo13");
        Element element = appendNamespaced(parent, "catalogocuentas:Catalogo");
        writeRequiredAttr(element, "Version", getVersion());
        writeRequiredAttr(element, "RFC", getRfc());
        writeRequiredAttr(element, "Mes", getMonth());
        writeRequiredAttr(element, "Anio", getYear());
        writeOptionalAttr(element, "Sello", getSeal());
        writeOptionalAttr(element, "noCertificado", getNoCertificate());
        writeOptionalAttr(element, "Certificado", getCertificate());
        for (AccountEntry account : getAccounts()) account.writeXml(element);
    }

    public AccountCatalog parse(Element element) {
        readNamespaces(element);
        setRfc(readRequiredAttr(element, "RFC"));
        setMonth(readRequiredAttr(element, "Mes"));
        setYear(readRequiredAttr(element, "Anio"));
        setSeal(readOptionalAttr(element, "Sello"));
        setNoCertificate(readOptionalAttr(element, "noCertificado"));
        setCertificate(readOptionalAttr(element, "Certificado"));
        setAccounts(new ArrayList<>());
        // Attributes above are read from element itself, so it should be the Catalogo root; the
        // child combinator keeps only Ctas elements directly under a Catalogo.
        Elements select = element.select("catalogocuentas|Catalogo > catalogocuentas|Ctas");
        for (Element select1 : select) {
            getAccounts().add(new AccountEntry().parse(select1));
        }
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return parse(element);
    }
}

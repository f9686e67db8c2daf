/*
 * Drives the portal's ASP.NET query pages over HTTP to list issued and received invoices, download
 * their XML or PDF, and submit an addenda for integration. The session must be connected first.
 * loadEmisorPage must run before the issued-invoice searches, and loadReceptorPage before the
 * received-invoice searches; each search checks the inherited state field and fails otherwise.
 * Every postback echoes the hidden form fields kept in this object's fields and overwrites them
 * from the response, so calls on one instance must run one after another. Date searches that
 * return MAX_RESULTS rows call themselves on halved windows. They merge rows by UUID and sort them
 * by getReceiverName.
 */
package com.belnovio.aux.auX.AuX.records;

import com.belnovio.aux.catalog.ComplementFilter;
import com.belnovio.certs.CertificateUtils;
import com.belnovio.certs.CfdiXml;
import com.belnovio.certs.ConstantsHolder;
import com.belnovio.certs.DateRange;
import com.belnovio.aux.error.SatLoginError;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * <p>CfdiPortalClient class.</p>
 *
 */
public class CfdiPortalClient extends SatSession {

    /**
     * Value written to the inherited state field once loadEmisorPage has read the issuer query
     * page. searchEmitidoByUuids, searchFirstByDateRfc and searchByDateRangeFiltered refuse to run
     * unless state equals it.
     */
    protected static final int EMISION_STATE = 2;
    /**
     * Same role for loadReceptorPage and the two receiver searches. onDisconnect treats this
     * value, EMISION_STATE and 1 as the states that log out through the query portal's logout
     * page.
     */
    protected static final int RECEPCION_STATE = 3;
    /**
     * Row count at which a date search is taken as possibly cut off. collectDateWindows splits any
     * window reaching it. collectReceptorIntervals splits only enabled ranges that reach it.
     */
    private static final int MAX_RESULTS = 500;

    // Form variables
    protected String csrfToken;
    /**
     * These hidden fields go out with every postback and are replaced from every response.
     * csrfToken, unlike them, is set only by onPage and the two load methods, so the token from
     * the last full page load is reused by every later post.
     */
    protected String eventTarget;
    protected String eventArgument;
    protected String viewState;
    protected String viewStateGenerator;
    protected String viewStateEncrypted;

    /**
     * <p>Constructor for CfdiPortalClient.</p>
     *
     * @param rfc      a {@link String} object
     */
    public CfdiPortalClient(String rfc) {
        super(rfc);
    }

    /**
     * <p>Constructor for CfdiPortalClient.</p>
     *
     * @param rfc      a {@link String} object
     * @param useVersion40 a boolean
     */
    public CfdiPortalClient(String rfc, boolean useVersion40) {
        super(rfc, useVersion40);
    }

    /** {@inheritDoc} */
    @Override
    public void onPage(Document doc) {
        // Copies the six hidden inputs of the given page, so the next postback built here carries
        // that page's values instead of stale ones.
        csrfToken = getInputValue(doc, "__CSRFTOKEN");
        eventTarget = getInputValue(doc, "__EVENTTARGET");
        eventArgument = getInputValue(doc, "__EVENTARGUMENT");
        viewState = getInputValue(doc, "__VIEWSTATE");
        viewStateGenerator = getInputValue(doc, "__VIEWSTATEGENERATOR");
        viewStateEncrypted = getInputValue(doc, "__VIEWSTATEENCRYPTED");
    }

    /**
     * <p>loadEmisorPage.</p>
     */
    public void loadEmisorPage() {
        // checkConnected runs outside the try, so its own exceptions reach the caller unwrapped.
        // Any later failure, including IO errors, is printed and rethrown as a RuntimeException.
        checkConnected();
        try {
            // When state is not 1, the portal root is fetched first and its body is read and
            // discarded before the issuer page is requested.
            if (state != 1) {
                CloseableHttpResponse httpResponse = execute(newGet("https://portalcfdi.facturaelectronica.sat.gob.mx"));
                readBody(httpResponse);
            }

            // The issuer query page supplies the view state and CSRF token that every
            // issued-invoice postback must echo, so this GET must succeed before any issuer
            // search.
            HttpGet httpGet = newGet("https://portalcfdi.facturaelectronica.sat.gob.mx/ConsultaEmisor.aspx");
            CloseableHttpResponse httpResponse = execute(httpGet);
            String body = readBody(httpResponse);
            Document doc = fetchDocument(body, httpGet);
            csrfToken = getInputValue(doc, "__CSRFTOKEN");
            eventTarget = getInputValue(doc, "__EVENTTARGET");
            eventArgument = getInputValue(doc, "__EVENTARGUMENT");
            viewState = getInputValue(doc, "__VIEWSTATE");
            viewStateGenerator = getInputValue(doc, "__VIEWSTATEGENERATOR");
            viewStateEncrypted = getInputValue(doc, "__VIEWSTATEENCRYPTED");

            // State is set only after all hidden fields are read. A failure anywhere above
            // therefore leaves state unchanged, and the issuer searches keep refusing.
            state = EMISION_STATE;
        } catch (Exception err) {
            err.printStackTrace();
            throw new RuntimeException(err);
        }
    }

    /**
     * <p>loadReceptorPage.</p>
     */
    public void loadReceptorPage() {
        // Same flow as loadEmisorPage, but against the receiver pages; when state is not 1,
        // Consulta.aspx is fetched first instead of the portal root.
        checkConnected();
        try {
            if (state != 1) {
                CloseableHttpResponse httpResponse = execute(newGet("https://portalcfdi.facturaelectronica.sat.gob.mx/Consulta.aspx"));
                readBody(httpResponse);
            }

            HttpGet httpGet = newGet("https://portalcfdi.facturaelectronica.sat.gob.mx/ConsultaReceptor.aspx");
            CloseableHttpResponse httpResponse = execute(httpGet);
            String body = readBody(httpResponse);
            Document doc = fetchDocument(body, httpGet);
            csrfToken = getInputValue(doc, "__CSRFTOKEN");
            eventTarget = getInputValue(doc, "__EVENTTARGET");
            eventArgument = getInputValue(doc, "__EVENTARGUMENT");
            viewState = getInputValue(doc, "__VIEWSTATE");
            viewStateGenerator = getInputValue(doc, "__VIEWSTATEGENERATOR");
            viewStateEncrypted = getInputValue(doc, "__VIEWSTATEENCRYPTED");

            // Set last, as in loadEmisorPage; from here on only searchReceptorByUuids and
            // searchReceptorByDateIntervals accept this instance until another load method runs.
            state = RECEPCION_STATE;
        } catch (Exception err) {
            err.printStackTrace();
            throw new RuntimeException(err);
        }
    }

    /**
     * <p>searchEmitidoByUuids.</p>
     *
     * @param uuids a {@link List} object
     * @return a {@link List} object
     */
    public List<ScrapedInvoice> searchEmitidoByUuids(List<String> uuids) {
        checkConnected();
        try {
            // The check sits inside the try, so a wrong state reaches the caller as a
            // RuntimeException wrapping this one, after its stack trace is printed.
            if (state != EMISION_STATE) {
                throw new RuntimeException("The state is not Emision");
            }
            List<ScrapedInvoice> results = new ArrayList<>();
            // The six hf values start empty for the first post. After each response they hold the
            // values it returned, so every later UUID's post echoes what the previous reply set.
            String hfDatos = "";
            String hfFlag = "";
            String hfAux = "";
            String hfDescarga = "";
            String hfCancelacion = "";
            String hfUrlDescarga = "";
            // One postback per UUID. An empty list makes no request and returns an empty list. A
            // UUID given twice is searched twice, and its rows are added twice because results is
            // a plain list.
            for (String uuid : uuids) {
                HttpPost post = newPost("https://portalcfdi.facturaelectronica.sat.gob.mx/ConsultaEmisor.aspx");
                // An async postback of the search button with FiltroCentral set to RdoFolioFiscal.
                // TxtUUID is the only filter with a value; the date fields go out blank or zero
                // and both drop-downs go out as "-1".
                HttpEntity form = encodeForm(
                        new BasicNameValuePair("__CSRFTOKEN", csrfToken),
                        new BasicNameValuePair("__EVENTTARGET", eventTarget),
                        new BasicNameValuePair("__EVENTARGUMENT", eventArgument),
                        new BasicNameValuePair("__LASTFOCUS", ""),
                        new BasicNameValuePair("__VIEWSTATE", viewState),
                        new BasicNameValuePair("__VIEWSTATEGENERATOR", viewStateGenerator),
                        new BasicNameValuePair("__VIEWSTATEENCRYPTED", viewStateEncrypted),
                        new BasicNameValuePair("__ASYNCPOST", "true"),
                        new BasicNameValuePair("ctl00$ScriptManager1", "ctl00$MainContent$UpnlBusqueda|ctl00$MainContent$BtnBusqueda"),
                        new BasicNameValuePair("ctl00$MainContent$TxtUUID", uuid),
                        new BasicNameValuePair("ctl00$MainContent$FiltroCentral", "RdoFolioFiscal"),
                        new BasicNameValuePair("ctl00$MainContent$hfInicial", ""),
                        new BasicNameValuePair("ctl00$MainContent$hfInicialBool", "true"),
                        new BasicNameValuePair("ctl00$MainContent$CldFechaInicial2$Calendario_text", ""),
                        new BasicNameValuePair("ctl00$MainContent$CldFechaInicial2$DdlHora", "0"),
                        new BasicNameValuePair("ctl00$MainContent$CldFechaInicial2$DdlMinuto", "0"),
                        new BasicNameValuePair("ctl00$MainContent$CldFechaInicial2$DdlSegundo", "0"),
                        new BasicNameValuePair("ctl00$MainContent$hfFinal", ""),
                        new BasicNameValuePair("ctl00$MainContent$CldFechaFinal2$Calendario_text", ""),
                        new BasicNameValuePair("ctl00$MainContent$CldFechaFinal2$DdlHora", "0"),
                        new BasicNameValuePair("ctl00$MainContent$CldFechaFinal2$DdlMinuto", "0"),
                        new BasicNameValuePair("ctl00$MainContent$CldFechaFinal2$DdlSegundo", "0"),
                        new BasicNameValuePair("ctl00$MainContent$TxtRfcReceptor", ""),
                        new BasicNameValuePair("ctl00$MainContent$DdlEstadoComprobante", "-1"),
                        new BasicNameValuePair("ctl00$MainContent$ddlComplementos", "-1"),
                        new BasicNameValuePair("ctl00$MainContent$hfCancelacion", hfCancelacion),
                        new BasicNameValuePair("ctl00$MainContent$hfDatos", hfDatos),
                        new BasicNameValuePair("ctl00$MainContent$hfDescarga", hfDescarga),
                        new BasicNameValuePair("ctl00$MainContent$hfFlag", hfFlag),
                        new BasicNameValuePair("ctl00$MainContent$hfAux", hfAux),
                        new BasicNameValuePair("ctl00$MainContent$hfUrlDescarga", hfUrlDescarga),
                        new BasicNameValuePair("ctl00$MainContent$BtnBusqueda", "Buscar CFDI"));

                post.setEntity(form);
                CloseableHttpResponse httpResponse = execute(post);
                String body = readBody(httpResponse);
                // parseKeyValues turns the partial-page response into a map. The code reads
                // hidden-field names and update-panel ids from it, and a missing key yields null.
                Map<String, String> pageMap = parseKeyValues(body);

                // These overwrite the shared hidden fields, so the next postback from this loop,
                // or from any other method, matches the server's latest view state.
                eventTarget = pageMap.get("__EVENTTARGET");
                eventArgument = pageMap.get("__EVENTARGUMENT");
                viewState = pageMap.get("__VIEWSTATE");
                viewStateGenerator = pageMap.get("__VIEWSTATEGENERATOR");
                viewStateEncrypted = pageMap.get("__VIEWSTATEENCRYPTED");

                // The search panel holds the hf inputs that the next post must echo. The results
                // panel is parsed separately below.
                Document partialDoc = Jsoup.parse(pageMap.get("ctl00_MainContent_UpnlBusqueda"));
                hfDatos = getInputValue(partialDoc, "ctl00$MainContent$hfDatos");
                hfFlag = getInputValue(partialDoc, "ctl00$MainContent$hfFlag");
                hfAux = getInputValue(partialDoc, "ctl00$MainContent$hfAux");
                hfDescarga = getInputValue(partialDoc, "ctl00$MainContent$hfDescarga");
                hfCancelacion = getInputValue(partialDoc, "ctl00$MainContent$hfCancelacion");
                hfUrlDescarga = getInputValue(partialDoc, "ctl00$MainContent$hfUrlDescarga");

                // Each row of the results table becomes a ScrapedInvoice. A response with no
                // results table contributes nothing for this UUID.
                partialDoc = Jsoup.parse(pageMap.get("ctl00_MainContent_UpnlResultados"));
                List<ScrapedInvoice> partialResults = parseResultRows(partialDoc);
                results.addAll(partialResults);
            }
            return results;
        } catch (Exception err) {
            err.printStackTrace();
            throw new RuntimeException(err);
        }
    }

    /**
     * <p>searchFirstByDateRfc.</p>
     *
     * @param rfcEmisor a {@link String} object
     * @param fecha a {@link Date} object
     * @param total a {@link BigDecimal} object
     * @return a {@link ScrapedInvoice} object
     */
    public ScrapedInvoice searchFirstByDateRfc(String rfcEmisor, Date fecha, BigDecimal total) {
        // Searches the issuer page for invoices stamped at exactly the instant in fecha with the
        // given RFC, and returns the first row or null. A wrong state or any request failure is
        // rethrown wrapped in RuntimeException.
        checkConnected();
        try {
            if (state != EMISION_STATE) {
                throw new RuntimeException("The state is not Emision");
            }

            // selectDateSearch() costs one extra request, and the hf values it returns are the ones this
            // search sends.
            Map<String, String> rv = selectDateSearch();
            // c supplies the year, hour, minute and second for both the start and the end fields,
            // so the window is a single instant. For example, a fecha at 14:05:09 sends hour 14,
            // minute 5 and second 9 on both sides.
            Calendar c = DateUtils.getCalendar();
            c.setTime(fecha);

            // The date part of both calendar text fields is formatted with the shared FormatUtils
            // pattern. hfInicial and hfFinal get only the year from c.
            String datestr = FormatUtils.SimpleDateFormat.format(fecha);

            HttpPost post = newPost("https://portalcfdi.facturaelectronica.sat.gob.mx/ConsultaEmisor.aspx");
            // rfcEmisor goes into TxtRfcReceptor, and DdlEstadoComprobante is "1" here, whereas
            // the other issuer searches send "-1". The hf values are the ones selectDateSearch
            // returned in rv.
            HttpEntity form = encodeForm(
                    new BasicNameValuePair("__CSRFTOKEN", csrfToken),
                    new BasicNameValuePair("__EVENTTARGET", eventTarget),
                    new BasicNameValuePair("__EVENTARGUMENT", eventArgument),
                    new BasicNameValuePair("__LASTFOCUS", ""),
                    new BasicNameValuePair("__VIEWSTATE", viewState),
                    new BasicNameValuePair("__VIEWSTATEGENERATOR", viewStateGenerator),
                    new BasicNameValuePair("__VIEWSTATEENCRYPTED", viewStateEncrypted),
                    new BasicNameValuePair("__ASYNCPOST", "true"),
                    new BasicNameValuePair("ctl00$ScriptManager1", "ctl00$MainContent$UpnlBusqueda|ctl00$MainContent$BtnBusqueda"),
                    new BasicNameValuePair("ctl00$MainContent$TxtUUID", ""),
                    new BasicNameValuePair("ctl00$MainContent$FiltroCentral", "RdoFechas"),
                    new BasicNameValuePair("ctl00$MainContent$hfInicial", Integer.toString(c.get(Calendar.YEAR))),
                    new BasicNameValuePair("ctl00$MainContent$hfInicialBool", "false"),
                    new BasicNameValuePair("ctl00$MainContent$CldFechaInicial2$Calendario_text", datestr),
                    new BasicNameValuePair("ctl00$MainContent$CldFechaInicial2$DdlHora", Integer.toString(c.get(Calendar.HOUR_OF_DAY))),
                    new BasicNameValuePair("ctl00$MainContent$CldFechaInicial2$DdlMinuto", Integer.toString(c.get(Calendar.MINUTE))),
                    new BasicNameValuePair("ctl00$MainContent$CldFechaInicial2$DdlSegundo", Integer.toString(c.get(Calendar.SECOND))),
                    new BasicNameValuePair("ctl00$MainContent$hfFinal", Integer.toString(c.get(Calendar.YEAR))),
                    new BasicNameValuePair("ctl00$MainContent$CldFechaFinal2$Calendario_text", datestr),
                    new BasicNameValuePair("ctl00$MainContent$CldFechaFinal2$DdlHora", Integer.toString(c.get(Calendar.HOUR_OF_DAY))),
                    new BasicNameValuePair("ctl00$MainContent$CldFechaFinal2$DdlMinuto", Integer.toString(c.get(Calendar.MINUTE))),
                    new BasicNameValuePair("ctl00$MainContent$CldFechaFinal2$DdlSegundo", Integer.toString(c.get(Calendar.SECOND))),
                    new BasicNameValuePair("ctl00$MainContent$TxtRfcReceptor", rfcEmisor),
                    new BasicNameValuePair("ctl00$MainContent$DdlEstadoComprobante", "1"),
                    new BasicNameValuePair("ctl00$MainContent$ddlComplementos", "-1"),
                    new BasicNameValuePair("ctl00$MainContent$hfCancelacion", rv.get("ctl00$MainContent$hfCancelacion")),
                    new BasicNameValuePair("ctl00$MainContent$hfDatos", rv.get("ctl00$MainContent$hfDatos")),
                    new BasicNameValuePair("ctl00$MainContent$hfDescarga", rv.get("ctl00$MainContent$hfDescarga")),
                    new BasicNameValuePair("ctl00$MainContent$hfFlag", rv.get("ctl00$MainContent$hfFlag")),
                    new BasicNameValuePair("ctl00$MainContent$hfAux", rv.get("ctl00$MainContent$hfAux")),
                    new BasicNameValuePair("ctl00$MainContent$hfUrlDescarga", rv.get("ctl00$MainContent$hfUrlDescarga")),
                    new BasicNameValuePair("ctl00$MainContent$BtnBusqueda", "Buscar CFDI"));

            post.setEntity(form);
            CloseableHttpResponse httpResponse = execute(post);
            String body = readBody(httpResponse);
            Map<String, String> pageMap = parseKeyValues(body);

            // Refreshing the shared hidden fields keeps later postbacks on this instance valid,
            // even though this method sends no further request.
            eventTarget = pageMap.get("__EVENTTARGET");
            eventArgument = pageMap.get("__EVENTARGUMENT");
            viewState = pageMap.get("__VIEWSTATE");
            viewStateGenerator = pageMap.get("__VIEWSTATEGENERATOR");
            viewStateEncrypted = pageMap.get("__VIEWSTATEENCRYPTED");

            // The hf values from this response are written back into rv, the map selectDateSearch
            // created for this call.
            Document partialDoc = Jsoup.parse(pageMap.get("ctl00_MainContent_UpnlBusqueda"));
            rv.put("ctl00$MainContent$hfDatos", getInputValue(partialDoc, "ctl00$MainContent$hfDatos"));
            rv.put("ctl00$MainContent$hfFlag", getInputValue(partialDoc, "ctl00$MainContent$hfFlag"));
            rv.put("ctl00$MainContent$hfAux", getInputValue(partialDoc, "ctl00$MainContent$hfAux"));
            rv.put("ctl00$MainContent$hfDescarga", getInputValue(partialDoc, "ctl00$MainContent$hfDescarga"));
            rv.put("ctl00$MainContent$hfCancelacion", getInputValue(partialDoc, "ctl00$MainContent$hfCancelacion"));
            rv.put("ctl00$MainContent$hfUrlDescarga", getInputValue(partialDoc, "ctl00$MainContent$hfUrlDescarga"));

            partialDoc = Jsoup.parse(pageMap.get("ctl00_MainContent_UpnlResultados"));
            List<ScrapedInvoice> results = parseResultRows(partialDoc);
            // No parsed rows gives null. Otherwise only the first row is returned, in the order
            // the results table lists them.
            if (results.isEmpty()) {
                return null;
            }

            return results.get(0);
        } catch (Exception err) {
            err.printStackTrace();
            throw new RuntimeException(err);
        }
    }

    /**
     * Switches the issuer form to date search by posting the RdoFechas radio button as the event
     * target. It returns the six hf values from the response for the date search that follows.
     * Unlike the search posts, it carries no BtnBusqueda field. It has no try block, so its
     * failures surface through the calling search's catch.
     */
    private Map<String, String> selectDateSearch() {
        // rv starts with six empty strings, which this post sends as its hf values; all six are
        // then replaced from the response before rv is returned.
        Map<String, String> rv = new HashMap<>();
        rv.put("ctl00$MainContent$hfDatos", "");
        rv.put("ctl00$MainContent$hfFlag", "");
        rv.put("ctl00$MainContent$hfAux", "");
        rv.put("ctl00$MainContent$hfDescarga", "");
        rv.put("ctl00$MainContent$hfCancelacion", "");
        rv.put("ctl00$MainContent$hfUrlDescarga", "");
        HttpPost post = newPost("https://portalcfdi.facturaelectronica.sat.gob.mx/ConsultaEmisor.aspx");
        HttpEntity form = encodeForm(
                new BasicNameValuePair("__CSRFTOKEN", csrfToken),
                new BasicNameValuePair("__EVENTTARGET", "ctl00$MainContent$RdoFechas"),
                new BasicNameValuePair("__EVENTARGUMENT", eventArgument),
                new BasicNameValuePair("__LASTFOCUS", ""),
                new BasicNameValuePair("__VIEWSTATE", viewState),
                new BasicNameValuePair("__VIEWSTATEGENERATOR", viewStateGenerator),
                new BasicNameValuePair("__VIEWSTATEENCRYPTED", viewStateEncrypted),
                new BasicNameValuePair("__ASYNCPOST", "true"),
                new BasicNameValuePair("ctl00$ScriptManager1", "ctl00$MainContent$UpnlBusqueda|ctl00$MainContent$RdoFechas"),
                new BasicNameValuePair("ctl00$MainContent$TxtUUID", ""),
                new BasicNameValuePair("ctl00$MainContent$FiltroCentral", "RdoFechas"),
                new BasicNameValuePair("ctl00$MainContent$hfInicial", ""),
                new BasicNameValuePair("ctl00$MainContent$hfInicialBool", "true"),
                new BasicNameValuePair("ctl00$MainContent$CldFechaInicial2$Calendario_text", ""),
                new BasicNameValuePair("ctl00$MainContent$CldFechaInicial2$DdlHora", "0"),
                new BasicNameValuePair("ctl00$MainContent$CldFechaInicial2$DdlMinuto", "0"),
                new BasicNameValuePair("ctl00$MainContent$CldFechaInicial2$DdlSegundo", "0"),
                new BasicNameValuePair("ctl00$MainContent$hfFinal", ""),
                new BasicNameValuePair("ctl00$MainContent$CldFechaFinal2$Calendario_text", ""),
                new BasicNameValuePair("ctl00$MainContent$CldFechaFinal2$DdlHora", "0"),
                new BasicNameValuePair("ctl00$MainContent$CldFechaFinal2$DdlMinuto", "0"),
                new BasicNameValuePair("ctl00$MainContent$CldFechaFinal2$DdlSegundo", "0"),
                new BasicNameValuePair("ctl00$MainContent$TxtRfcReceptor", ""),
                new BasicNameValuePair("ctl00$MainContent$DdlEstadoComprobante", "-1"),
                new BasicNameValuePair("ctl00$MainContent$ddlComplementos", "-1"),
                new BasicNameValuePair("ctl00$MainContent$hfCancelacion", rv.get("ctl00$MainContent$hfCancelacion")),
                new BasicNameValuePair("ctl00$MainContent$hfDatos", rv.get("ctl00$MainContent$hfDatos")),
                new BasicNameValuePair("ctl00$MainContent$hfDescarga", rv.get("ctl00$MainContent$hfDescarga")),
                new BasicNameValuePair("ctl00$MainContent$hfFlag", rv.get("ctl00$MainContent$hfFlag")),
                new BasicNameValuePair("ctl00$MainContent$hfAux", rv.get("ctl00$MainContent$hfAux")),
                new BasicNameValuePair("ctl00$MainContent$hfUrlDescarga", rv.get("ctl00$MainContent$hfUrlDescarga"))
        );

        post.setEntity(form);
        CloseableHttpResponse httpResponse = execute(post);
        String body = readBody(httpResponse);
        Map<String, String> pageMap = parseKeyValues(body);

        // This post also replaces the shared hidden fields, which is why callers run it before
        // building their own search posts rather than after.
        eventTarget = pageMap.get("__EVENTTARGET");
        eventArgument = pageMap.get("__EVENTARGUMENT");
        viewState = pageMap.get("__VIEWSTATE");
        viewStateGenerator = pageMap.get("__VIEWSTATEGENERATOR");
        viewStateEncrypted = pageMap.get("__VIEWSTATEENCRYPTED");
        Document partialDoc = Jsoup.parse(pageMap.get("ctl00_MainContent_UpnlBusqueda"));
        rv.put("ctl00$MainContent$hfDatos", getInputValue(partialDoc, "ctl00$MainContent$hfDatos"));
        rv.put("ctl00$MainContent$hfFlag", getInputValue(partialDoc, "ctl00$MainContent$hfFlag"));
        rv.put("ctl00$MainContent$hfAux", getInputValue(partialDoc, "ctl00$MainContent$hfAux"));
        rv.put("ctl00$MainContent$hfDescarga", getInputValue(partialDoc, "ctl00$MainContent$hfDescarga"));
        rv.put("ctl00$MainContent$hfCancelacion", getInputValue(partialDoc, "ctl00$MainContent$hfCancelacion"));
        rv.put("ctl00$MainContent$hfUrlDescarga", getInputValue(partialDoc, "ctl00$MainContent$hfUrlDescarga"));
        return rv;
    }

    /**
     * <p>searchByDateRange.</p>
     *
     * @param fechaIni a {@link Date} object
     * @param fechaFin a {@link Date} object
     * @return a {@link List} object
     */
    public List<ScrapedInvoice> searchByDateRange(Date fechaIni, Date fechaFin) {
        // Searches the whole range with no RFC filter, sending the name of ComplementFilter.ALL as
        // the complement filter.
        return searchByDateRangeFiltered(fechaIni, fechaFin, null, ComplementFilter.ALL.getName());
    }

    /**
     * <p>searchByDateRangeFiltered.</p>
     *
     * @param fechaIni a {@link Date} object
     * @param fechaFin a {@link Date} object
     * @param rfcReceptor a {@link String} object
     * @param complementoFilter a {@link String} object
     * @return a {@link List} object
     */
    public List<ScrapedInvoice> searchByDateRangeFiltered(Date fechaIni, Date fechaFin, String rfcReceptor, String complementoFilter) {
        // Returns every issued invoice stamped between fechaIni and fechaFin, optionally filtered
        // by receiver RFC and complement, with no duplicate UUIDs, sorted by getReceiverName.
        checkConnected();
        try {
            if (state != EMISION_STATE) {
                throw new RuntimeException("The state is not Emision");
            }
            // The RdoFechas switch happens once, here. All posts in the recursive collection that
            // follows rely on the view state and hf values it leaves behind.
            Map<String, String> rv = selectDateSearch();
            // Keyed by UUID, so a row repeated across windows or re-split halves is counted once;
            // the first copy seen is kept.
            Map<String, ScrapedInvoice> results = new HashMap<>();
            // With count 1, splitTimeWindows returns a single window running from fechaIni to
            // fechaFin.
            List<IndexRecord> indexes = splitTimeWindows(fechaIni, fechaFin, 1);
            collectDateWindows(results, indexes, rv, rfcReceptor, complementoFilter);
            // Rows come back sorted by getReceiverName with String.compareTo, not in the order the
            // portal listed them.
            return results.values().stream().sorted((ScrapedInvoice a, ScrapedInvoice b) -> a.getReceiverName().compareTo(b.getReceiverName())).collect(Collectors.toList());
        } catch (Exception err) {
            err.printStackTrace();
            throw new RuntimeException(err);
        }
    }

    /**
     * For each window, posts a date search and merges its rows into results. A window returning
     * MAX_RESULTS or more rows is split in two and each half is searched again, at every level.
     * For example, a window returning 500 rows becomes two halves; if they return 320 and 180, the
     * recursion stops there.
     */
    private void collectDateWindows(Map<String, ScrapedInvoice> results, List<IndexRecord> indexes, Map<String, String> dataCache, String rfcReceptor, String complementoFilter) {
        // This method calls itself. dataCache starts as the map from selectDateSearch() and is updated in
        // place, so every post sends the hf values the previous response returned.
        for (IndexRecord idx : indexes) {
            HttpPost post = newPost("https://portalcfdi.facturaelectronica.sat.gob.mx/ConsultaEmisor.aspx");
            // Both hfInicial and hfFinal carry idx.index. The calendar hour, minute and second
            // fields carry the IndexRecord fields named in each pair. A null rfcReceptor is sent
            // as an empty string through trimToEmpty.
            HttpEntity form = encodeForm(
                    new BasicNameValuePair("__CSRFTOKEN", csrfToken),
                    new BasicNameValuePair("__EVENTTARGET", eventTarget),
                    new BasicNameValuePair("__EVENTARGUMENT", eventArgument),
                    new BasicNameValuePair("__LASTFOCUS", ""),
                    new BasicNameValuePair("__VIEWSTATE", viewState),
                    new BasicNameValuePair("__VIEWSTATEGENERATOR", viewStateGenerator),
                    new BasicNameValuePair("__VIEWSTATEENCRYPTED", viewStateEncrypted),
                    new BasicNameValuePair("__ASYNCPOST", "true"),
                    new BasicNameValuePair("ctl00$ScriptManager1", "ctl00$MainContent$UpnlBusqueda|ctl00$MainContent$BtnBusqueda"),
                    new BasicNameValuePair("ctl00$MainContent$TxtUUID", ""),
                    new BasicNameValuePair("ctl00$MainContent$FiltroCentral", "RdoFechas"),
                    new BasicNameValuePair("ctl00$MainContent$hfInicial", Integer.toString(idx.index)),
                    new BasicNameValuePair("ctl00$MainContent$hfInicialBool", "false"),
                    new BasicNameValuePair("ctl00$MainContent$CldFechaInicial2$Calendario_text", FormatUtils.SimpleDateFormat.format(idx.startDate)),
                    new BasicNameValuePair("ctl00$MainContent$CldFechaInicial2$DdlHora", Integer.toString(idx.pageSize)),
                    new BasicNameValuePair("ctl00$MainContent$CldFechaInicial2$DdlMinuto", Integer.toString(idx.pageNumber)),
                    new BasicNameValuePair("ctl00$MainContent$CldFechaInicial2$DdlSegundo", Integer.toString(idx.total)),
                    new BasicNameValuePair("ctl00$MainContent$hfFinal", Integer.toString(idx.index)),
                    new BasicNameValuePair("ctl00$MainContent$CldFechaFinal2$Calendario_text", FormatUtils.SimpleDateFormat.format(idx.endDate)),
                    new BasicNameValuePair("ctl00$MainContent$CldFechaFinal2$DdlHora", Integer.toString(idx.rowNumber)),
                    new BasicNameValuePair("ctl00$MainContent$CldFechaFinal2$DdlMinuto", Integer.toString(idx.status)),
                    new BasicNameValuePair("ctl00$MainContent$CldFechaFinal2$DdlSegundo", Integer.toString(idx.code)),
                    new BasicNameValuePair("ctl00$MainContent$TxtRfcReceptor", StringUtils.trimToEmpty(rfcReceptor)),
                    new BasicNameValuePair("ctl00$MainContent$DdlEstadoComprobante", "-1"),
                    new BasicNameValuePair("ctl00$MainContent$ddlComplementos", complementoFilter),
                    new BasicNameValuePair("ctl00$MainContent$hfCancelacion", dataCache.get("ctl00$MainContent$hfCancelacion")),
                    new BasicNameValuePair("ctl00$MainContent$hfDatos", dataCache.get("ctl00$MainContent$hfDatos")),
                    new BasicNameValuePair("ctl00$MainContent$hfDescarga", dataCache.get("ctl00$MainContent$hfDescarga")),
                    new BasicNameValuePair("ctl00$MainContent$hfFlag", dataCache.get("ctl00$MainContent$hfFlag")),
                    new BasicNameValuePair("ctl00$MainContent$hfAux", dataCache.get("ctl00$MainContent$hfAux")),
                    new BasicNameValuePair("ctl00$MainContent$hfUrlDescarga", dataCache.get("ctl00$MainContent$hfUrlDescarga")),
                    new BasicNameValuePair("ctl00$MainContent$BtnBusqueda", "Buscar CFDI")
            );

            post.setEntity(form);
            CloseableHttpResponse httpResponse = execute(post);
            String body = readBody(httpResponse);
            Map<String, String> pageMap = parseKeyValues(body);

            // Each response replaces the shared hidden fields, so recursive calls and later loop
            // steps always post with the newest view state.
            eventTarget = pageMap.get("__EVENTTARGET");
            eventArgument = pageMap.get("__EVENTARGUMENT");
            viewState = pageMap.get("__VIEWSTATE");
            viewStateGenerator = pageMap.get("__VIEWSTATEGENERATOR");
            viewStateEncrypted = pageMap.get("__VIEWSTATEENCRYPTED");
            Document partialDoc = Jsoup.parse(pageMap.get("ctl00_MainContent_UpnlBusqueda"));
            // Updating dataCache in place makes these values visible to the caller's map and to
            // every deeper recursive call.
            dataCache.put("ctl00$MainContent$hfDatos", getInputValue(partialDoc, "ctl00$MainContent$hfDatos"));
            dataCache.put("ctl00$MainContent$hfFlag", getInputValue(partialDoc, "ctl00$MainContent$hfFlag"));
            dataCache.put("ctl00$MainContent$hfAux", getInputValue(partialDoc, "ctl00$MainContent$hfAux"));
            dataCache.put("ctl00$MainContent$hfDescarga", getInputValue(partialDoc, "ctl00$MainContent$hfDescarga"));
            dataCache.put("ctl00$MainContent$hfCancelacion", getInputValue(partialDoc, "ctl00$MainContent$hfCancelacion"));
            dataCache.put("ctl00$MainContent$hfUrlDescarga", getInputValue(partialDoc, "ctl00$MainContent$hfUrlDescarga"));

            partialDoc = Jsoup.parse(pageMap.get("ctl00_MainContent_UpnlResultados"));
            List<ScrapedInvoice> partialResults = parseResultRows(partialDoc);
            // Rows whose UUID is already present, from an earlier window or an outer level, keep
            // their first copy.
            for (ScrapedInvoice item : partialResults) {
                if (!results.containsKey(item.getUuid())) {
                    results.put(item.getUuid(), item);
                }
            }

            // A full page may be truncated: split the window in two and search again
            if (partialResults.size() >= MAX_RESULTS) {
                // Both halves are searched before the loop moves on to the next window of this
                // list. They share the same results map and dataCache.
                collectDateWindows(results, splitTimeWindows(idx.startDate, idx.endDate, 2), dataCache, rfcReceptor, complementoFilter);
            }
        }

    }

    /**
     * <p>searchReceptorByUuids.</p>
     *
     * @param uuids a {@link List} object
     * @return a {@link List} object
     */
    public List<ScrapedInvoice> searchReceptorByUuids(List<String> uuids) {
        // Looks up received invoices one UUID at a time on the receiver page and returns every
        // parsed row in request order. A wrong state or any failure is rethrown wrapped in
        // RuntimeException.
        checkConnected();
        try {
            if (state != RECEPCION_STATE) {
                throw new RuntimeException("The state is not Recepcion");
            }
            List<ScrapedInvoice> results = new ArrayList<>();
            // An empty list makes no request. Duplicates in uuids produce duplicate rows, since
            // results is a plain list.
            for (String uuid : uuids) {
                HttpPost post = newPost("https://portalcfdi.facturaelectronica.sat.gob.mx/ConsultaReceptor.aspx");
                // The receiver form uses a single CldFecha calendar instead of the issuer's two.
                // Here its fields carry the same fixed values on every call, and of the hf inputs
                // only an empty hfDescarga is sent.
                HttpEntity form = encodeForm(
                        new BasicNameValuePair("__CSRFTOKEN", csrfToken),
                        new BasicNameValuePair("__EVENTTARGET", eventTarget),
                        new BasicNameValuePair("__EVENTARGUMENT", eventArgument),
                        new BasicNameValuePair("__LASTFOCUS", ""),
                        new BasicNameValuePair("__VIEWSTATE", viewState),
                        new BasicNameValuePair("__VIEWSTATEGENERATOR", viewStateGenerator),
                        new BasicNameValuePair("__VIEWSTATEENCRYPTED", viewStateEncrypted),
                        new BasicNameValuePair("__ASYNCPOST", "true"),
                        new BasicNameValuePair("ctl00$ScriptManager1", "ctl00$MainContent$UpnlBusqueda|ctl00$MainContent$BtnBusqueda"),
                        new BasicNameValuePair("ctl00$MainContent$TxtUUID", uuid),
                        new BasicNameValuePair("ctl00$MainContent$FiltroCentral", "RdoFolioFiscal"),
                        new BasicNameValuePair("ctl00$MainContent$CldFecha$DdlAnio", "2014"),
                        new BasicNameValuePair("ctl00$MainContent$CldFecha$DdlMes", "1"),
                        new BasicNameValuePair("ctl00$MainContent$CldFecha$DdlDia", "0"),
                        new BasicNameValuePair("ctl00$MainContent$CldFecha$DdlHora", "0"),
                        new BasicNameValuePair("ctl00$MainContent$CldFecha$DdlMinuto", "0"),
                        new BasicNameValuePair("ctl00$MainContent$CldFecha$DdlSegundo", "0"),
                        new BasicNameValuePair("ctl00$MainContent$CldFecha$DdlHoraFin", "23"),
                        new BasicNameValuePair("ctl00$MainContent$CldFecha$DdlMinutoFin", "59"),
                        new BasicNameValuePair("ctl00$MainContent$CldFecha$DdlSegundoFin", "59"),
                        new BasicNameValuePair("ctl00$MainContent$TxtRfcReceptor", ""),
                        new BasicNameValuePair("ctl00$MainContent$DdlEstadoComprobante", "-1"),
                        new BasicNameValuePair("ctl00$MainContent$hfInicialBool", "true"),
                        new BasicNameValuePair("ctl00$MainContent$ddlComplementos", "-1"),
                        new BasicNameValuePair("ctl00$MainContent$hfDescarga", ""),
                        new BasicNameValuePair("ctl00$MainContent$BtnBusqueda", "Buscar CFDI"));

                post.setEntity(form);
                CloseableHttpResponse httpResponse = execute(post);
                String body = readBody(httpResponse);
                Map<String, String> pageMap = parseKeyValues(body);

                // The shared hidden fields are refreshed after each UUID, so the next iteration
                // and later receiver searches post with current values.
                eventTarget = pageMap.get("__EVENTTARGET");
                eventArgument = pageMap.get("__EVENTARGUMENT");
                viewState = pageMap.get("__VIEWSTATE");
                viewStateGenerator = pageMap.get("__VIEWSTATEGENERATOR");
                viewStateEncrypted = pageMap.get("__VIEWSTATEENCRYPTED");

                // Only the results panel is read; the receiver flow keeps no hf values between
                // posts.
                Document partialDoc = Jsoup.parse(pageMap.get("ctl00_MainContent_UpnlResultados"));
                List<ScrapedInvoice> partialResults = parseResultRows(partialDoc);
                results.addAll(partialResults);
            }
            return results;
        } catch (Exception err) {
            err.printStackTrace();
            throw new RuntimeException(err);
        }
    }

    /**
     * <p>searchReceptorByDateIntervals.</p>
     *
     * @param dateIntervals a {@link List} object
     * @param rfcReceptor a {@link String} object
     * @param complementoFilter a {@link String} object
     * @return a {@link List} object
     */
    public List<ScrapedInvoice> searchReceptorByDateIntervals(List<DateRange> dateIntervals, String rfcReceptor, String complementoFilter) {
        // Searches received invoices over each given range with optional RFC and complement
        // filters. It returns the rows merged by UUID and sorted by getReceiverName.
        checkConnected();
        try {
            if (state != RECEPCION_STATE) {
                throw new RuntimeException("The state is not Recepcion");
            }
            Map<String, ScrapedInvoice> results = new HashMap<>();
            // For each range, a first post fires the RdoFechas event without the search button.
            // That refreshes the hidden fields before the range's own search runs. An empty list
            // makes no request and returns an empty list.
            for (DateRange range : dateIntervals) {
                HttpPost post = newPost("https://portalcfdi.facturaelectronica.sat.gob.mx/ConsultaReceptor.aspx");
                HttpEntity form = encodeForm(
                        new BasicNameValuePair("__CSRFTOKEN", csrfToken),
                        new BasicNameValuePair("__EVENTTARGET", "ctl00$MainContent$RdoFechas"),
                        new BasicNameValuePair("__EVENTARGUMENT", eventArgument),
                        new BasicNameValuePair("__LASTFOCUS", ""),
                        new BasicNameValuePair("__VIEWSTATE", viewState),
                        new BasicNameValuePair("__VIEWSTATEGENERATOR", viewStateGenerator),
                        new BasicNameValuePair("__VIEWSTATEENCRYPTED", viewStateEncrypted),
                        new BasicNameValuePair("__ASYNCPOST", "true"),
                        new BasicNameValuePair("ctl00$ScriptManager1", "ctl00$MainContent$UpnlBusqueda|ctl00$MainContent$RdoFechas"),
                        new BasicNameValuePair("ctl00$MainContent$TxtUUID", ""),
                        new BasicNameValuePair("ctl00$MainContent$FiltroCentral", "RdoFechas"),
                        new BasicNameValuePair("ctl00$MainContent$CldFecha$DdlAnio", "2014"),
                        new BasicNameValuePair("ctl00$MainContent$CldFecha$DdlMes", "1"),
                        new BasicNameValuePair("ctl00$MainContent$CldFecha$DdlDia", "0"),
                        new BasicNameValuePair("ctl00$MainContent$CldFecha$DdlHora", "0"),
                        new BasicNameValuePair("ctl00$MainContent$CldFecha$DdlMinuto", "0"),
                        new BasicNameValuePair("ctl00$MainContent$CldFecha$DdlSegundo", "0"),
                        new BasicNameValuePair("ctl00$MainContent$CldFecha$DdlHoraFin", "23"),
                        new BasicNameValuePair("ctl00$MainContent$CldFecha$DdlMinutoFin", "59"),
                        new BasicNameValuePair("ctl00$MainContent$CldFecha$DdlSegundoFin", "59"),
                        new BasicNameValuePair("ctl00$MainContent$TxtRfcReceptor", ""),
                        new BasicNameValuePair("ctl00$MainContent$DdlEstadoComprobante", "-1"),
                        new BasicNameValuePair("ctl00$MainContent$hfInicialBool", "false"),
                        new BasicNameValuePair("ctl00$MainContent$ddlComplementos", "-1"),
                        new BasicNameValuePair("ctl00$MainContent$hfDescarga", ""));

                post.setEntity(form);
                CloseableHttpResponse httpResponse = execute(post);
                String body = readBody(httpResponse);
                Map<String, String> pageMap = parseKeyValues(body);

                // The search posts in collectReceptorIntervals read these refreshed fields, so
                // this assignment must come before that call.
                eventTarget = pageMap.get("__EVENTTARGET");
                eventArgument = pageMap.get("__EVENTARGUMENT");
                viewState = pageMap.get("__VIEWSTATE");
                viewStateGenerator = pageMap.get("__VIEWSTATEGENERATOR");
                viewStateEncrypted = pageMap.get("__VIEWSTATEENCRYPTED");

                // With count 1, splitInterval yields one range covering the same span, or the
                // range itself when it is disabled. Each range therefore starts with one search,
                // split only if that search fills up.
                collectReceptorIntervals(results, splitInterval(range, 1), rfcReceptor, complementoFilter);
            }
            // The UUID-keyed map drops rows that appear in more than one range. The output is
            // sorted by getReceiverName.
            return results.values().stream().sorted((ScrapedInvoice a, ScrapedInvoice b) -> a.getReceiverName().compareTo(b.getReceiverName())).collect(Collectors.toList());
        } catch (Exception err) {
            err.printStackTrace();
            throw new RuntimeException(err);
        }
    }

    /**
     * For each interval, fills the receiver calendar fields, posts a search and merges the rows by
     * UUID. The shared hidden fields are updated after every post, and full enabled intervals are
     * split in two and searched again.
     */
    private void collectReceptorIntervals(Map<String, ScrapedInvoice> results, List<DateRange> dateIntervals, String rfcReceptor, String complementoFilter) {
        for (DateRange dateRange : dateIntervals) {
            Calendar c = DateUtils.getCalendar();
            c.setTime(dateRange.getStartDate());
            // Year and month always come from the start date. Calendar months start at 0, hence
            // the +1, so an interval starting in March sends "3".
            String ddlAnio = Integer.toString(c.get(Calendar.YEAR));
            String ddlMes = Integer.toString(c.get(Calendar.MONTH) + 1);
            // These defaults apply to a disabled range: day "0" and the whole span 0:00:00 to
            // 23:59:59, with only year and month taken from the range.
            String ddlDia = "0";
            String ddlHora = "0";
            String ddlMinuto = "0";
            String ddlSegundo = "0";
            String ddlHoraFin = "23";
            String ddlMinutoFin = "59";
            String ddlSegundoFin = "59";
            // For an enabled range, the start time comes from the start date, while the day and
            // the end time come from the end date. The day is formatted with TwoDigitsFormat.
            if (dateRange.isEnabled()) {
                ddlHora = Integer.toString(c.get(Calendar.HOUR_OF_DAY));
                ddlMinuto = Integer.toString(c.get(Calendar.MINUTE));
                ddlSegundo = Integer.toString(c.get(Calendar.SECOND));
                c.setTime(dateRange.getEndDate());
                ddlDia = FormatUtils.TwoDigitsFormat.format(c.get(Calendar.DAY_OF_MONTH));
                ddlHoraFin = Integer.toString(c.get(Calendar.HOUR_OF_DAY));
                ddlMinutoFin = Integer.toString(c.get(Calendar.MINUTE));
                ddlSegundoFin = Integer.toString(c.get(Calendar.SECOND));
            }

            HttpPost post = newPost("https://portalcfdi.facturaelectronica.sat.gob.mx/ConsultaReceptor.aspx");
            HttpEntity form = encodeForm(
                    new BasicNameValuePair("__CSRFTOKEN", csrfToken),
                    new BasicNameValuePair("__EVENTTARGET", eventTarget),
                    new BasicNameValuePair("__EVENTARGUMENT", eventArgument),
                    new BasicNameValuePair("__LASTFOCUS", ""),
                    new BasicNameValuePair("__VIEWSTATE", viewState),
                    new BasicNameValuePair("__VIEWSTATEGENERATOR", viewStateGenerator),
                    new BasicNameValuePair("__VIEWSTATEENCRYPTED", viewStateEncrypted),
                    new BasicNameValuePair("__ASYNCPOST", "true"),
                    new BasicNameValuePair("ctl00$ScriptManager1", "ctl00$MainContent$UpnlBusqueda|ctl00$MainContent$BtnBusqueda"),
                    new BasicNameValuePair("ctl00$MainContent$TxtUUID", ""),
                    new BasicNameValuePair("ctl00$MainContent$FiltroCentral", "RdoFechas"),
                    new BasicNameValuePair("ctl00$MainContent$CldFecha$DdlAnio", ddlAnio),
                    new BasicNameValuePair("ctl00$MainContent$CldFecha$DdlMes", ddlMes),
                    new BasicNameValuePair("ctl00$MainContent$CldFecha$DdlDia", ddlDia),
                    new BasicNameValuePair("ctl00$MainContent$CldFecha$DdlHora", ddlHora),
                    new BasicNameValuePair("ctl00$MainContent$CldFecha$DdlMinuto", ddlMinuto),
                    new BasicNameValuePair("ctl00$MainContent$CldFecha$DdlSegundo", ddlSegundo),
                    new BasicNameValuePair("ctl00$MainContent$CldFecha$DdlHoraFin", ddlHoraFin),
                    new BasicNameValuePair("ctl00$MainContent$CldFecha$DdlMinutoFin", ddlMinutoFin),
                    new BasicNameValuePair("ctl00$MainContent$CldFecha$DdlSegundoFin", ddlSegundoFin),
                    new BasicNameValuePair("ctl00$MainContent$TxtRfcReceptor", StringUtils.trimToEmpty(rfcReceptor)),
                    new BasicNameValuePair("ctl00$MainContent$DdlEstadoComprobante", "-1"),
                    new BasicNameValuePair("ctl00$MainContent$hfInicialBool", "false"),
                    new BasicNameValuePair("ctl00$MainContent$ddlComplementos", complementoFilter),
                    new BasicNameValuePair("ctl00$MainContent$hfDescarga", ""),
                    new BasicNameValuePair("ctl00$MainContent$BtnBusqueda", "Buscar CFDI")
            );

            post.setEntity(form);
            CloseableHttpResponse httpResponse = execute(post);
            String body = readBody(httpResponse);
            Map<String, String> pageMap = parseKeyValues(body);

            eventTarget = pageMap.get("__EVENTTARGET");
            eventArgument = pageMap.get("__EVENTARGUMENT");
            viewState = pageMap.get("__VIEWSTATE");
            viewStateGenerator = pageMap.get("__VIEWSTATEGENERATOR");
            viewStateEncrypted = pageMap.get("__VIEWSTATEENCRYPTED");
            Document partialDoc = Jsoup.parse(pageMap.get("ctl00_MainContent_UpnlResultados"));
            List<ScrapedInvoice> partialResults = parseResultRows(partialDoc);
            for (ScrapedInvoice item : partialResults) {
                if (!results.containsKey(item.getUuid())) {
                    results.put(item.getUuid(), item);
                }
            }
            // The first and last rows' getReceiverName values are parsed with TimestampSatFormat.
            // If the first falls before the interval's start or the last after its end, the method
            // returns at once. That skips both the split below and any remaining intervals in this
            // list.
            if (partialResults.size() > 0) {
                Date firstDate = FormatUtils.parse(FormatUtils.TimestampSatFormat, partialResults.get(0).getReceiverName());
                Date lastDate = FormatUtils.parse(FormatUtils.TimestampSatFormat, partialResults.get(partialResults.size() - 1).getReceiverName());
                if (DateUtils.lt(firstDate, dateRange.getStartDate()) || DateUtils.gt(lastDate, dateRange.getEndDate())) {
                    return;
                }
            }
            // A full page may be truncated: split the interval in two and search again
            if (partialResults.size() >= MAX_RESULTS && dateRange.isEnabled()) {
                // With count 2, splitInterval throws unless both ends format to the same date
                // string. The exception ends the calling search, and it is rethrown wrapped.
                // Disabled ranges never reach this call.
                collectReceptorIntervals(results, splitInterval(dateRange, 2), rfcReceptor, complementoFilter);
            }
        }
    }

    /**
     * <p>downloadXmlFile.</p>
     *
     * @param invoice a {@link ScrapedInvoice} object
     * @return a {@link File} object
     */
    public File downloadXmlFile(ScrapedInvoice invoice) {
        // Saves the invoice XML in a fixed folder under java.io.tmpdir, named after the UUID, and
        // returns that file. If the file already exists, it is returned without any request, so
        // later calls for the same UUID reuse the first download.
        checkConnected();
        // Invoices without downloadParams return null and make no request.
        if (invoice.downloadParams == null) {
            return null;
        }
        HttpEntity entity = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            // The folder is created on first use. If mkdirs fails, the resulting RuntimeException
            // is caught below, stored on the invoice, and null is returned.
            File tmpDir = new File(System.getProperty("java.io.tmpdir"), "belnovio_desmas");
            if (!tmpDir.exists()) {
                if (!tmpDir.mkdirs()) {
                    throw new RuntimeException("No se pudo crear el directorio de almacenamiento temporal de las descargas");
                }
            }
            File tmpFile = new File(tmpDir, invoice.uuid + ".xml");
            if (!tmpFile.exists()) {
                // downloadParams is appended to the portal base URL as the relative path and query
                // of the download.
                HttpGet get = newGet("https://portalcfdi.facturaelectronica.sat.gob.mx/" + invoice.downloadParams);
                CloseableHttpResponse httpResponse = execute(get);
                entity = httpResponse.getEntity();
                // The Content-Type value decides the outcome. HTML with a lblMensaje span becomes
                // SatLoginError; anything without application/octet-stream fails the check below;
                // only octet-stream content is written to disk.
                String contentType = entity.getContentType().getValue().toLowerCase();
                if (contentType.contains("text/html")) {
                    Document errDoc = Jsoup.parse(readBody(httpResponse));
                    Element errSpan = errDoc.select("span[id=lblMensaje]").first();
                    if (errSpan != null) {
                        // SatLoginError is caught and rethrown as is below, so session errors
                        // reach the caller instead of being stored on the invoice.
                        throw new SatLoginError(errSpan.text());
                    }
                }
                if (!contentType.contains("application/octet-stream")) {
                    throw new RuntimeException("El SAT generó un error al descargar el CFDI, por favor intente mas tarde");
                }
                is = entity.getContent();
                os = new BufferedOutputStream(new FileOutputStream(tmpFile));
                try {
                    IOUtils.copy(is, os);
                    os.close();
                } catch (Exception copyErr) {
                    // On a failed copy the partial file is removed, so the next call downloads
                    // again instead of returning a truncated cached file.
                    IOUtils.closeQuietly(os);
                    tmpFile.delete();
                    throw copyErr;
                }
                // The file stays available for the rest of the JVM's life and is removed at normal
                // exit.
                tmpFile.deleteOnExit();
            }
            return tmpFile;
        } catch(SatLoginError err){
            throw err;
        } catch (Exception err) {
            err.printStackTrace();
            // Every failure other than SatLoginError is printed, its message saved through
            // setExtra, and reported as null. Callers must check for null and read the invoice's
            // extra value.
            invoice.setExtra(ConstantsHolder.getErrorMessage(err));
            return null;
        } finally {
            // The finally block runs before the caller receives tmpFile. Closing the streams
            // there releases them on every path, and consuming the entity releases the connection
            // for reuse.
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
            if (entity != null) {
                EntityUtils.consumeQuietly(entity);
            }
        }
    }

    /**
     * <p>downloadXmlBytes.</p>
     *
     * @param invoice a {@link ScrapedInvoice} object
     * @return an array of {@link byte} objects
     */
    public byte[] downloadXmlBytes(ScrapedInvoice invoice) {
        // Same checks and error handling as downloadXmlFile, but without the disk cache: each call
        // downloads again and holds the whole body in memory.
        checkConnected();
        if (invoice.downloadParams == null) {
            return null;
        }
        HttpEntity entity = null;
        InputStream is = null;
        try {
            HttpGet get = newGet("https://portalcfdi.facturaelectronica.sat.gob.mx/" + invoice.downloadParams);
            CloseableHttpResponse httpResponse = execute(get);
            entity = httpResponse.getEntity();
            String contentType = entity.getContentType().getValue().toLowerCase();
            // An HTML reply with a lblMensaje span becomes SatLoginError and is rethrown. An HTML
            // reply without one falls through to the octet-stream check and ends as null with the
            // message recorded.
            if (contentType.contains("text/html")) {
                Document errDoc = Jsoup.parse(readBody(httpResponse));
                Element errSpan = errDoc.select("span[id=lblMensaje]").first();
                if (errSpan != null) {
                    throw new SatLoginError(errSpan.text());
                }

            }
            if (!contentType.contains("application/octet-stream")) {
                throw new RuntimeException("El SAT generó un error al descargar el CFDI, por favor intente mas tarde");
            }
            is = entity.getContent();
            return IOUtils.toByteArray(is);
        } catch(SatLoginError err){
            throw err;
        } catch (Exception err) {
            err.printStackTrace();
            invoice.setExtra(ConstantsHolder.getErrorMessage(err));
            return null;
        } finally {
            // Closing the stream and consuming the entity in the finally block releases the
            // connection on the success, error and SatLoginError paths alike.
            IOUtils.closeQuietly(is);
            if (entity != null) {
                EntityUtils.consumeQuietly(entity);
            }
        }
    }

    /**
     * <p>downloadPdf.</p>
     *
     * @param invoice a {@link ScrapedInvoice} object
     * @return an array of {@link byte} objects
     */
    public byte[] downloadPdf(ScrapedInvoice invoice) {
        // Only invoices with acuseParams are fetched. Others return null with no request. Any
        // failure returns null with its message saved through setExtra, because fetchPdfBytes
        // wraps every error in RuntimeException.
        checkConnected();
        if (invoice.acuseParams != null) {
            try {
                return fetchPdfBytes(invoice.uuid, invoice.acuseParams);
            } catch (Exception err) {
                invoice.setExtra(ConstantsHolder.getErrorMessage(err));
                return null;
            }
        }
        return null;
    }

    /**
     * <p>fetchPdfBytes.</p>
     *
     * @param uuid a {@link String} object
     * @param params a {@link String} object
     * @return an array of {@link byte} objects
     */
    protected byte[] fetchPdfBytes(String uuid, String params) {
        // Downloads a relative portal path and returns the body only when the Content-Type
        // contains application/pdf. Anything else, or any IO failure, is printed and rethrown
        // wrapped in RuntimeException.
        HttpEntity entity = null;
        byte[] content;
        try {
            HttpGet get = newGet("https://portalcfdi.facturaelectronica.sat.gob.mx/" + params);
            CloseableHttpResponse httpResponse = execute(get);
            entity = httpResponse.getEntity();

            String contentType = entity.getContentType().getValue().toLowerCase();
            if (!contentType.contains("application/pdf")) {
                throw new RuntimeException("El SAT generó un error al descargar el CFDI, por favor intente mas tarde");
            }
            // try-with-resources closes the buffered stream before the bytes are returned. The
            // outer finally then consumes the entity, so the connection is freed on every path.
            try (InputStream is = IOUtils.toBufferedInputStream(entity.getContent())) {
                content = IOUtils.toByteArray(is);
            }
            return content;
        } catch (Exception err) {
            err.printStackTrace();
            throw new RuntimeException(err);
        } finally {
            if (entity != null) {
                EntityUtils.consumeQuietly(entity);
            }
        }
    }

    /**
     * <p>integrateAddenda.</p>
     *
     * @param timestamp a int
     * @param invoice a {@link ScrapedInvoice} object
     * @param addendaDoc a {@link Document} object
     * @return an array of {@link byte} objects
     */
    public byte[] integrateAddenda(int timestamp, ScrapedInvoice invoice, Document addendaDoc) {
        // Posts the addenda document and the invoice's addendaParams as JSON to the portal's
        // integration endpoint and returns the XML it sends back as UTF-8 bytes. Every failure,
        // including a missing addendaParams, is printed and rethrown wrapped in RuntimeException.
        try {
            if (invoice.addendaParams == null) {
                throw new RuntimeException("El CFDI no generó acción para integrar la Addenda");

            }
            // The addenda's text is UTF-8 encoded, passed through encodeBase64 and then
            // encodeBase64Mime, and stored under "addenda". addendaParams goes unchanged under
            // "xml".
            JSONObject json = new JSONObject()
                    .put("addenda", CertificateUtils.encodeBase64Mime(CertificateUtils.encodeBase64(addendaDoc.toString().getBytes("UTF8"))))
                    .put("xml", invoice.addendaParams);
            HttpPost post = newPost("https://portalcfdi.facturaelectronica.sat.gob.mx/IntegraAddenda.aspx/Process");
            post.setEntity(new StringEntity(json.toString(), ContentType.create("application/json", "utf-8")));

            CloseableHttpResponse httpresponse = execute(post);
            String body = readBody(httpresponse);
            // The reply must be a JSON object with a "d" key. Otherwise the error message includes
            // the reply's "Message" value when there is one, or nothing after the prefix.
            JSONObject joresp = new JSONObject(body);
            if (!joresp.has("d")) {
                throw new RuntimeException("Error al integrar addenda: " + (joresp.has("Message") ? joresp.getString("Message") : ""));
            }
            // The "d" string must parse into a document containing a cfdi:Comprobante element; if
            // not, the raw string itself becomes the exception message.
            Document xmlDoc = CfdiXml.parseXml(joresp.getString("d"));
            if (xmlDoc.select("cfdi|Comprobante").first() == null) {
                throw new RuntimeException(joresp.getString("d"));
            }
            return xmlDoc.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception err) {
            err.printStackTrace();
            throw new RuntimeException(err);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onDisconnect() {
        // Logs out through the query portal's logout page when state is 1, EMISION_STATE or
        // RECEPCION_STATE, and otherwise through /Home/Salir resolved by resolveUrl. Exceptions
        // are printed and swallowed, so a failed logout does not stop the disconnect.
        try {
            String urlPath = "https://portalcfdi.facturaelectronica.sat.gob.mx/logout.aspx?salir=y";
            if (state != 1 && state != EMISION_STATE && state != RECEPCION_STATE) {
                urlPath = resolveUrl("/Home/Salir");
            }
            HttpGet get = newGet(urlPath);
            CloseableHttpResponse httpResponse = execute(get);
            fetchDocument(readBody(httpResponse), get);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * <p>parseResultRows.</p>
     *
     * @param doc a {@link Document} object
     * @return a {@link List} object
     */
    protected List<ScrapedInvoice> parseResultRows(Document doc) {
        // Reads only the direct tbody rows of the table with id ctl00_MainContent_tblResult and
        // the direct td cells of each row. A row with no td cells is skipped.
        List<ScrapedInvoice> results = new ArrayList<>();
        Element table = doc.select("table[id=ctl00_MainContent_tblResult]").first();
        // A missing table gives an empty list, which the search methods treat as no results and
        // searchFirstByDateRfc turns into null.
        if (table == null) {
            return results;
        }
        for (Element row : table.select(":root>tbody>tr")) {
            Elements cells = row.select(":root>td");
            if (cells.size() > 0) {
                try {
                    // A row that the ScrapedInvoice constructor rejects is printed with its HTML
                    // and skipped, so one bad row does not lose the rest of the page.
                    results.add(new ScrapedInvoice(cells));
                } catch (Exception err) {
                    System.err.println("ERROR: " + row);
                    err.printStackTrace();
                }
            }
        }
        return results;
    }

    /**
     * <p>splitTimeWindows.</p>
     *
     * @param fechaIni a {@link Date} object
     * @param fechaFin a {@link Date} object
     * @param count a int
     * @return a {@link List} object
     */
    public List<IndexRecord> splitTimeWindows(Date fechaIni, Date fechaFin, int count) {
        // Divides fechaIni to fechaFin into count windows of secondsPerWindow seconds each, one
        // second apart, with the last ending exactly at fechaFin so rounding leftovers go to it.
        // For example, a ten-second span with count 2 gives windows start..start+5s and
        // start+6s..end. With count 1 the loop is skipped and one window covers the span.
        Calendar c = DateUtils.getCalendar();
        long time = fechaIni.getTime();
        // Integer division by 1000 drops the milliseconds before the span is split.
        int seconds = (int) ((fechaFin.getTime() - time) / 1000);
        int secondsPerWindow = seconds / count;
        c.setTime(fechaIni);
        List<IndexRecord> results = new ArrayList<>();
        for (int index = 1; index < count; index++) {
            Date startDate = c.getTime();
            int year = c.get(Calendar.YEAR);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            int second = c.get(Calendar.SECOND);
            c.add(Calendar.SECOND, secondsPerWindow);
            Date endDate = c.getTime();
            int hour2 = c.get(Calendar.HOUR_OF_DAY);
            int minute2 = c.get(Calendar.MINUTE);
            int second2 = c.get(Calendar.SECOND);
            // Each record receives the start's year, the start date and time fields, and the end
            // date and time fields; the year comes from the start only.
            results.add(new IndexRecord(this, year, startDate, hour, minute, second, endDate, hour2, minute2, second2));
            // The next window begins one second after this one ends, so neighbouring windows never
            // share their boundary second.
            c.add(Calendar.SECOND, 1);
        }
        {
            Date startDate = c.getTime();
            int year = c.get(Calendar.YEAR);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            int second = c.get(Calendar.SECOND);
            // The last window always ends at fechaFin itself, whatever the per-window arithmetic
            // left over.
            c.setTime(fechaFin);
            Date endDate = c.getTime();
            int hour2 = c.get(Calendar.HOUR_OF_DAY);
            int minute2 = c.get(Calendar.MINUTE);
            int second2 = c.get(Calendar.SECOND);
            results.add(new IndexRecord(this, year, startDate, hour, minute, second, endDate, hour2, minute2, second2));
        }
        return results;
    }

    /**
     * <p>splitInterval.</p>
     *
     * @param range a {@link DateRange} object
     * @param count a int
     * @return a {@link List} object
     */
    public List<DateRange> splitInterval(DateRange range, int count) {
        // Disabled ranges pass through unchanged as a fixed-size one-element list, whatever count
        // is. This is also why collectReceptorIntervals never splits them.
        if (!range.isEnabled()) {
            return Arrays.asList(range);
        }
        Calendar c = DateUtils.getCalendar();
        String d1 = FormatUtils.SimpleDateFormat.format(range.getStartDate());
        String d2 = FormatUtils.SimpleDateFormat.format(range.getEndDate());
        // Splitting into more than one part is allowed only when both ends format to the same
        // string with SimpleDateFormat. Otherwise it throws, asking for a daily search, and that
        // ends the whole receiver search.
        if (count > 1 && !d1.equals(d2)) {
            throw new RuntimeException("Se encontraron mas 500 o más CFDI's, por favor utilize una búsqueda diaria");
        }
        // Same arithmetic as splitTimeWindows. Every piece is an enabled DateRange, pieces are one
        // second apart, and the last piece ends at the range's own end date.
        long time = range.getStartDate().getTime();
        int seconds = (int) ((range.getEndDate().getTime() - time) / 1000);
        int secondsPerWindow = seconds / count;
        c.setTime(range.getStartDate());
        List<DateRange> results = new ArrayList<>();
        for (int index = 1; index < count; index++) {
            Date startDate = c.getTime();
            c.add(Calendar.SECOND, secondsPerWindow);
            Date endDate = c.getTime();
            results.add(new DateRange(startDate, endDate, true));
            c.add(Calendar.SECOND, 1);
        }
        {
            Date startDate = c.getTime();
            results.add(new DateRange(startDate, range.getEndDate(), true));
        }
        return results;
    }

}

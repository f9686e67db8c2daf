/*
 * Runs retention searches against a tax web portal. It scrapes hidden ASP.NET form tokens, posts a
 * search-type choice that moves state into issuer or receiver mode, then posts a Base64
 * pipe-separated payload to a JSON endpoint and turns the "d.Indices" array into InvoiceSummary
 * objects. The inherited state gates the calls: 1 means the tokens are loaded, 2 and 3 mean issuer
 * or receiver mode, and each query checks its mode first. Date-range searches de-duplicate by UUID
 * and split a period when it hits the result cap. The download methods fetch XML by each summary's
 * download parameters.
 */
package com.belnovio.aux.auX.AuX.records;

import com.belnovio.aux.aux.countries.IncomeKindCatalog;
import com.belnovio.aux.error.SatLoginError;
import com.belnovio.certs.CertificateUtils;
import com.belnovio.certs.ConstantsHolder;
import com.belnovio.common.util.CollectionUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class SatClient extends SatSession {

    /**
     * Values stored in the inherited state by postTipoBusqueda. Value 1 means the form tokens are
     * loaded but no search type has been chosen.
     */
    protected static final int STATE_EMISION = 2;
    protected static final int STATE_RECEPCION = 3;
    /**
     * Treated as the server's result cap: a period returning at least this many rows may be split
     * and queried again.
     */
    private static final int MAX_RESULTS = 500;

    /**
     * The five hidden postback fields that are echoed back on each form post. Every page load
     * overwrites all five with the values from the latest response.
     */
    protected String eventTarget;
    protected String eventArgument;
    protected String viewState;
    protected String viewStateGenerator;
    protected String eventValidation;

    public SatClient(final String rfc) {
        this(rfc, false);
    }

    public SatClient(final String rfc, final boolean useVersion40) {
        super(rfc, useVersion40);
    }

    @Override
    public void onPage(final org.jsoup.nodes.Document loginPage) {
        loadViewState();
    }

    private void loadViewState() {
        // Skips only in state 1. In state 2 or 3 it reloads and drops back to 1, so a second
        // search-type selection starts from a fresh form.
        if (state == 1) return;
        HttpGet request = this.newGet("https://portalcfdi.facturaelectronica.sat.gob.mx/");
        CloseableHttpResponse response = this.execute(request);
        String html = readBody(response);

        org.jsoup.nodes.Document document = Jsoup.parse(html);

        // These values are replaced right after by the second page's tokens, so only the retention
        // page's form state is posted later.
        eventTarget = getInputValue(document, "__EVENTTARGET");
        eventArgument = getInputValue(document, "__EVENTARGUMENT");
        viewState = getInputValue(document, "__VIEWSTATE");
        viewStateGenerator = getInputValue(document, "__VIEWSTATEGENERATOR");
        eventValidation = getInputValue(document, "__EVENTVALIDATION");

        request = this.newGet("https://prodretencioncontribuyente.clouda.sat.gob.mx/?oculta=1");
        response = this.execute(request);
        document = fetchDocument(readBody(response), request);
        eventTarget = getInputValue(document, "__EVENTTARGET");
        eventArgument = getInputValue(document, "__EVENTARGUMENT");
        viewState = getInputValue(document, "__VIEWSTATE");
        viewStateGenerator = getInputValue(document, "__VIEWSTATEGENERATOR");
        eventValidation = getInputValue(document, "__EVENTVALIDATION");

        // Marks the tokens as loaded so later calls skip both requests.
        state = 1;
    }

    public void selectEmisor() {
        postTipoBusqueda("RdoTipoBusquedaEmisor", STATE_EMISION);
    }

    public void selectReceptor() {
        postTipoBusqueda("RdoTipoBusquedaReceptor", STATE_RECEPCION);
    }

    /**
     * Posts the search-type radio choice together with the current tokens, then stores the tokens
     * from the response and the target mode. The next post must echo the values from this
     * response, so refreshing them here is required.
     */
    private void postTipoBusqueda(final String tipoBusqueda, int targetState) {
        checkConnected();
        try {
            // Reloads the tokens when not in state 1, for example after an earlier selection moved
            // state to 2 or 3.
            if(this.state != 1) loadViewState();
            HttpPost request = this.newPost("https://prodretencioncontribuyente.clouda.sat.gob.mx/?oculta=1");
            request.setEntity(encodeForm(
                    new BasicNameValuePair("__EVENTTARGET", eventTarget),
                    new BasicNameValuePair("__EVENTARGUMENT", eventArgument),
                    new BasicNameValuePair("__VIEWSTATE", viewState),
                    new BasicNameValuePair("__VIEWSTATEGENERATOR", viewStateGenerator),
                    new BasicNameValuePair("__EVENTVALIDATION", eventValidation),
                    new BasicNameValuePair("ctl00$MainContent$TipoBusqueda", tipoBusqueda),
                    new BasicNameValuePair("ctl00$MainContent$BtnBusqueda", "Continuar")
            ));
            org.jsoup.nodes.Document resultsPage = fetchDocument(readBody(execute(request)), request);

            eventTarget = getInputValue(resultsPage, "__EVENTTARGET");
            eventArgument = getInputValue(resultsPage, "__EVENTARGUMENT");
            viewState = getInputValue(resultsPage, "__VIEWSTATE");
            viewStateGenerator = getInputValue(resultsPage, "__VIEWSTATEGENERATOR");
            eventValidation = getInputValue(resultsPage, "__EVENTVALIDATION");
            state = targetState;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Requires selectEmisor() first. Sends one request per UUID and appends results in request order,
     * without removing duplicates.
     */
    public List<InvoiceSummary> buscarRetencionesEmisorPorUuid(final List<String> uuids) {
        checkConnected();
        try {
            // The check sits inside the try block, so the catch below prints this exception and
            // wraps it again. Callers get a RuntimeException whose cause is this one.
            if(state != STATE_EMISION) throw new RuntimeException("The state is not Emision");
            final List<InvoiceSummary> results = new ArrayList<>();
            for(String uuid : uuids) {
                final StringBuilder sb = new StringBuilder();
                sb.append(uuid); // el UUID buscado
                sb.append("|");
                sb.append(rfc);
                // The payload is "uuid|rfc" as UTF-8, Base64-encoded and sent as {"data": ...}.
                // For a UUID ABC the raw text is "ABC|" followed by the session RFC.
                final String base64 = CertificateUtils.encodeBase64(sb.toString().getBytes(StandardCharsets.UTF_8));
                JSONObject parametros = new JSONObject().put("data", base64);
                HttpPost request = this.newPost("https://prodretencioncontribuyente.clouda.sat.gob.mx/ConsultaEmisor.aspx/buscaRetenciones");
                request.setEntity(new StringEntity(parametros.toString(), ContentType.create("application/json", "utf-8")));
                CloseableHttpResponse responseRfcEmisor = execute(request);
                JSONObject resultados = new JSONObject(readBody(responseRfcEmisor));
                // A reply without "d" or "Indices" yields an empty list, so an unknown UUID adds
                // nothing instead of failing.
                results.addAll(parseIndices(resultados));
            }
            return results;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Unfiltered issuer search. The null filter type is appended by StringBuilder as the text
     * "null", and the name of the "all" income kind goes in the folio field.
     */
    public List<InvoiceSummary> buscarRetencionesEmisor(final java.time.LocalDateTime fechaInicial, final java.time.LocalDateTime fechaFin) {
        return buscarRetencionesEmisorFiltrado(fechaInicial, fechaFin, null, IncomeKindCatalog.all.getName());
    }

    public List<InvoiceSummary> buscarRetencionesEmisorFiltrado(final java.time.LocalDateTime fechaInicial, final java.time.LocalDateTime fechaFin,
                            final String tipoFiltroEmisor, final String folio) {
        checkConnected();
        try {
            if(state != STATE_EMISION) throw new RuntimeException("The state is not Emision");
            // Keyed by UUID so that rows returned again by re-split periods appear once; the first
            // occurrence is kept.
            final Map<String, InvoiceSummary> uuids = new HashMap<String, InvoiceSummary>();
            // splitPeriod with one part returns the input range unchanged, so the recursion starts
            // from the whole span.
            collectRetencionesEmisor(uuids, splitPeriod(fechaInicial, fechaFin, 1), tipoFiltroEmisor, folio);
            // HashMap order is arbitrary, so the results are sorted by issue date, oldest first.
            return uuids.values().stream().sorted((a, b) -> a.getIssueDate().compareTo(b.getIssueDate()))
                    .collect(Collectors.toList());
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Queries each period in turn and adds UUIDs not yet seen. When a period returns MAX_RESULTS
     * or more rows, it is halved and both halves are queried recursively, and this repeats until
     * each sub-period stays below the cap. The rows of the full period are kept as well, and the
     * halves repeat some of them, which the map absorbs.
     */
    private void collectRetencionesEmisor(final Map<String, InvoiceSummary> events, final List<Pair<java.time.LocalDateTime, java.time.LocalDateTime>> periodos,
                                          final String tipoFiltroEmisor, final String folio) {
        for(Pair<java.time.LocalDateTime, java.time.LocalDateTime> periodo : periodos) {
            // Payload layout is "start|end|filter|-1|folio|rfc", with dates formatted by
            // ConstantsHolder.LOCAL_DATE_TIME_FORMAT.
            final StringBuilder sb = new StringBuilder();
            sb.append(ConstantsHolder.LOCAL_DATE_TIME_FORMAT.format(periodo.getLeft())); // Inicial
            sb.append("|");
            sb.append(ConstantsHolder.LOCAL_DATE_TIME_FORMAT.format(periodo.getRight())); //fin
            sb.append("|");
            sb.append(tipoFiltroEmisor); // filtro
            sb.append("|");
            sb.append("-1");
            sb.append("|");
            sb.append(folio);
            sb.append("|");
            sb.append(rfc);
            final String base64 = CertificateUtils.encodeBase64(sb.toString().getBytes(StandardCharsets.UTF_8));
            JSONObject parametros = new JSONObject().put("data", base64);
            HttpPost request = this.newPost("https://prodretencioncontribuyente.clouda.sat.gob.mx/ConsultaEmisor.aspx/buscaRetenciones");
            request.setEntity(new StringEntity(parametros.toString(), ContentType.create("application/json", "utf-8")));
            CloseableHttpResponse responseRfcEmisor = execute(request);
            JSONObject resultados = new JSONObject(readBody(responseRfcEmisor));
            List<InvoiceSummary> indices = parseIndices(resultados);
            for(InvoiceSummary index : indices) {
                if (!events.containsKey(index.getUuid())) {
                    events.put(index.getUuid(), index);
                }
            }
            // Example: a month that returns 500 rows splits into two halves of about fifteen days,
            // and a half that returns 500 again splits into quarter-months.
            if(indices.size() >= MAX_RESULTS) {
                // Pedir un periodo más corto
                collectRetencionesEmisor(events, splitPeriod(periodo.getLeft(), periodo.getRight(), 2),
                        tipoFiltroEmisor, folio);
            }
        }
    }

    /**
     * Receiver-side counterpart of the issuer UUID search. It requires selectReceptor(), sends one
     * "uuid|rfc" request per UUID to the receiver endpoint, and appends the results in request
     * order without removing duplicates.
     */
    public List<InvoiceSummary> buscarRetencionesReceptorPorUuid(final List<String> uuids) {
        checkConnected();
        try {
            if(state != STATE_RECEPCION) throw new RuntimeException("The state is not Reception");

            final List<InvoiceSummary> results = new ArrayList<>();
            for(String uuid : uuids) {
                final StringBuilder sb = new StringBuilder();
                sb.append(uuid); // el UUID buscado
                sb.append("|");
                sb.append(rfc);
                final String base64 = CertificateUtils.encodeBase64(sb.toString().getBytes(StandardCharsets.UTF_8));
                JSONObject parametros = new JSONObject().put("data", base64);
                HttpPost request = this.newPost("https://prodretencioncontribuyente.clouda.sat.gob.mx/ConsultaReceptor.aspx/buscaRetenciones");
                request.setEntity(new StringEntity(parametros.toString(), ContentType.create("application/json", "utf-8")));
                CloseableHttpResponse responseRfcEmisor = execute(request);
                JSONObject resultados = new JSONObject(readBody(responseRfcEmisor));
                results.addAll(parseIndices(resultados));
            }
            return results;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Builds one range from the date. In daily mode it runs from 00:00:00 to 23:59:59 of that day.
     * Otherwise it covers the whole month: for February of a leap year, from the 1st at 00:00:00
     * to the 29th at 23:59:59, via plusMonths(1).minusSeconds(1).
     */
    public List<InvoiceSummary> buscarRetencionesReceptor(final java.time.LocalDate fecha, final boolean daily, final String tipoFiltroEmisor, final String folio) {
        checkConnected();
        try {
            if (state != STATE_RECEPCION) throw new RuntimeException("The state is not Reception");
            java.time.LocalDateTime fechaInicial = daily ? java.time.LocalDateTime.of(fecha, java.time.LocalTime.of(0, 0, 0))
                    : java.time.LocalDateTime.of(fecha.getYear(), fecha.getMonth(), 1, 0, 0, 0);
            java.time.LocalDateTime fechaFin = daily ? java.time.LocalDateTime.of(fecha, java.time.LocalTime.of(23, 59, 59))
                    : fechaInicial.plusMonths(1).minusSeconds(1);
            final Map<String, InvoiceSummary> uuids = new HashMap<>();
            // The single computed range is the starting period list.
            collectRetencionesReceptor(uuids, CollectionUtils.toList(Pair.of(fechaInicial, fechaFin)), daily, tipoFiltroEmisor, folio);
            return uuids.values().stream().sorted((a, b) -> a.getIssueDate().compareTo(b.getIssueDate()))
                    .collect(Collectors.toList());
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    private void collectRetencionesReceptor(final Map<String, InvoiceSummary> events, final List<Pair<java.time.LocalDateTime, java.time.LocalDateTime>> periodos,
                                          final boolean daily, final String tipoFiltroEmisor, final String folio) {
        for(Pair<java.time.LocalDateTime, java.time.LocalDateTime> periodo : periodos) {
            final StringBuilder sb = new StringBuilder();
            sb.append(ConstantsHolder.LOCAL_DATE_TIME_FORMAT.format(periodo.getLeft())); // Inicial
            sb.append("|");
            sb.append(ConstantsHolder.LOCAL_DATE_TIME_FORMAT.format(periodo.getRight())); //fin
            sb.append("|");
            sb.append(tipoFiltroEmisor); // filtro
            sb.append("|");
            sb.append("-1");
            sb.append("|");
            sb.append(folio);
            sb.append("|");
            sb.append(rfc);
            final String base64 = CertificateUtils.encodeBase64(sb.toString().getBytes(StandardCharsets.UTF_8));
            JSONObject parametros = new JSONObject().put("data", base64);
            HttpPost request = this.newPost("https://prodretencioncontribuyente.clouda.sat.gob.mx/ConsultaReceptor.aspx/buscaRetenciones");
            request.setEntity(new StringEntity(parametros.toString(), ContentType.create("application/json", "utf-8")));
            CloseableHttpResponse responseRfcEmisor = execute(request);
            JSONObject resultados = new JSONObject(readBody(responseRfcEmisor));
            List<InvoiceSummary> indices = parseIndices(resultados);
            for (InvoiceSummary index : indices) {
                if (!events.containsKey(index.getUuid())) {
                    events.put(index.getUuid(), index);
                }
            }
            // Splitting happens only in daily mode. A monthly query that reaches the cap keeps
            // just the rows its single response returned.
            if (indices.size() >= MAX_RESULTS && daily) {
                collectRetencionesReceptor(events, splitPeriod(periodo.getLeft(), periodo.getRight(), 2),
                        daily, tipoFiltroEmisor, folio);
            }
        }
    }

    /**
     * Downloads the retention XML into a subfolder of the system temp directory, named after the
     * UUID, and reuses an existing file instead of requesting it again. Returns null when the
     * summary has no download parameters or when any error other than a login error occurs; in
     * that case the error message is stored on the invoice through setCancellationNote.
     */
    public File descargarXml(final InvoiceSummary invoice) {
        checkConnected();
        if(invoice.downloadParams == null) return null;
        HttpEntity entity = null;
        InputStream is = null;
        BufferedOutputStream bos = null, bos2 = null;
        try {
            File tempDir = new File(System.getProperty("java.io.tmpdir"), "exampleco_downloads");
            if (!tempDir.exists() && !tempDir.mkdirs())
                throw new RuntimeException("No se pudo crear el directorio de almacenamiento temporal de las descargas");
            File archivoSalida = new File(tempDir, invoice.uuid + ".xml");
            // Cache check: a file saved by an earlier call is returned without contacting the
            // portal. Files created here are marked deleteOnExit, so they disappear when the JVM
            // exits.
            if(!archivoSalida.exists()) {
                CloseableHttpResponse response = this.execute(this.newGet("https://prodretencioncontribuyente.clouda.sat.gob.mx/" + invoice.downloadParams));
                entity = response.getEntity();
                String contentType = entity.getContentType().getValue().toLowerCase();
                // An HTML reply means the portal sent a page instead of the file. Only a page with
                // an lblMensaje span becomes a SatLoginError; any other HTML falls through to the
                // content-type check below.
                if(contentType.contains("text/html")) {
                    org.jsoup.nodes.Document document = Jsoup.parse(readBody(response));
                    Element elementError = document.select("span[id=lblMensaje]").first();
                    if(elementError != null) {
                        throw new SatLoginError(elementError.text());
                    }
                }
                // Any other content type, including HTML without a message, ends as a generic
                // error that the catch below turns into a null result.
                if(!contentType.contains("application/octet-stream")) {
                    throw new RuntimeException("El SAT generó un error al descargar el CFDI, por favor intente mas tarde");
                }
                is = entity.getContent();
                bos = new BufferedOutputStream(new FileOutputStream(archivoSalida));
                try {
                    IOUtils.copy(is, bos);
                    bos.close();
                } catch (Exception e) {
                    IOUtils.closeQuietly(bos);
                    archivoSalida.delete();
                    throw e;
                }
                archivoSalida.deleteOnExit();
            }
            return archivoSalida;
        } catch (SatLoginError sle) {
            throw sle;
        } catch (Exception ex) {
            ex.printStackTrace();
            invoice.setCancellationNote(ConstantsHolder.getErrorMessage(ex));
            return null;
        }
        finally {
            // Closing bos again after a successful close has no further effect. consumeQuietly
            // releases the entity even when an exception left it unread.
            IOUtils.closeQuietly(bos);
            IOUtils.closeQuietly(is);
            if(entity != null) EntityUtils.consumeQuietly(entity);
        }
    }

    /**
     * In-memory variant of descargarXml with the same content-type checks and error handling. It
     * has no file cache, so each call downloads again.
     */
    public byte[] descargarBytesXml(final InvoiceSummary invoice) {
        checkConnected();
        if(invoice.downloadParams == null) return null;
        HttpEntity entity = null;
        InputStream is = null;
        try {
            final CloseableHttpResponse response = this.execute(this.newGet("https://prodretencioncontribuyente.clouda.sat.gob.mx/" + invoice.downloadParams));
            entity = response.getEntity();
            final String contentType = entity.getContentType().getValue().toLowerCase();
            if (contentType.contains("text/html")) {
                org.jsoup.nodes.Document document = Jsoup.parse(readBody(response));
                final Element elementError = document.select("span[id=lblMensaje]").first();
                if (elementError != null) {
                    throw new SatLoginError(elementError.text());
                }
            }
            if (!contentType.contains("application/octet-stream")) {
                throw new RuntimeException("El SAT generó un error al descargar el CFDI, por favor intente mas tarde");
            }
            is = entity.getContent();
            return IOUtils.toByteArray(is);
        } catch (SatLoginError sle) {
            throw sle;
        } catch (Exception ex) {
            ex.printStackTrace();
            invoice.setCancellationNote(ConstantsHolder.getErrorMessage(ex));
            return null;
        } finally {
            IOUtils.closeQuietly(is);
            if (entity != null) EntityUtils.consumeQuietly(entity);
        }
    }

    public byte[] descargarBytesPdf(final InvoiceSummary invoice) {
        // Returns null without making any request.
        return null;
    }

    /**
     * Fetches a PDF from the portal path and requires an application/pdf content type. Unlike the
     * XML downloads, every failure here is rethrown as a RuntimeException instead of returning
     * null.
     */
    protected byte[] descargarPdf(final String invoiceId, final String downloadPath) {
        HttpEntity entity = null;
        try {
            entity = this.execute(this.newGet("https://portalcfdi.facturaelectronica.sat.gob.mx/" + downloadPath)).getEntity();
            if (!entity.getContentType().getValue().toLowerCase().contains("application/pdf")) {
                throw new RuntimeException("El SAT generó un error al descargar el CFDI, por favor intente mas tarde");
            }
            try (InputStream is = IOUtils.toBufferedInputStream(entity.getContent())) {
                return IOUtils.toByteArray(is);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        } finally {
            if (entity != null) EntityUtils.consumeQuietly(entity);
        }
    }

    @Override
    protected void onDisconnect() {
        try
        {
            String uri = "https://portalcfdi.facturaelectronica.sat.gob.mx/logout.aspx?salir=y";
            if (state != 1 && state != STATE_EMISION && state != STATE_RECEPCION) {
                uri = resolveUrl("/Home/Salir");
            }
            HttpGet request = this.newGet(uri);
            fetchDocument(readBody(execute(request)), request);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Expects {"d": {"Indices": [...]}}. A missing "d", or a missing or non-array "Indices", gives
     * an empty list, while a "d" that is not an object makes getJSONObject throw.
     */
    protected List<InvoiceSummary> parseIndices(final JSONObject json) {
        final List<InvoiceSummary> indices = new ArrayList<>();
        if(!json.has("d")) return indices;
        final JSONObject d = json.getJSONObject("d");
        final JSONArray jsonIndices = d.optJSONArray("Indices");
        if(jsonIndices == null) return indices;
        for(int i = 0; i < jsonIndices.length(); i++) {
            JSONObject item = jsonIndices.getJSONObject(i);
            indices.add(new InvoiceSummary(item));
        }
        return indices;
    }


    /**
     * Splits [start, end] into consecutive, non-overlapping ranges. Each of the first parts-1
     * ranges spans diffSeconds, and the next one starts one second later. For example, 00:00:00 to
     * 00:00:09 with 2 parts gives diffSeconds 4, so the ranges are 00:00:00–00:00:04 and
     * 00:00:05–00:00:09. The last range runs to the end and so absorbs the remainder dropped by
     * the integer division. With parts equal to 1 the loop is skipped and the input range is
     * returned as is.
     */
    public java.util.List<org.apache.commons.lang3.tuple.Pair<java.time.LocalDateTime, java.time.LocalDateTime>> splitPeriod(java.time.LocalDateTime fechaInicial, java.time.LocalDateTime fechaFin, int parts) {
        final long diffSeconds = java.time.temporal.ChronoUnit.SECONDS.between(fechaInicial, fechaFin) / parts;
        final List<org.apache.commons.lang3.tuple.Pair<java.time.LocalDateTime, java.time.LocalDateTime>> periods = new ArrayList<>();
        java.time.LocalDateTime inicioTemp = fechaInicial;
        for(int i = 1; i < parts; i++) {
            java.time.LocalDateTime finTemp = inicioTemp.plusSeconds(diffSeconds);
            periods.add(Pair.of(inicioTemp, finTemp));
            inicioTemp = finTemp.plusSeconds(1);
        }
        periods.add(Pair.of(inicioTemp, fechaFin));
        return periods;
    }
}

/*
 * Drives a browser-like HTTP session against the SAT tax portal to sign in and fetch the
 * taxpayer's 32D compliance opinion as JSON. Sign-in runs either through fetchCaptcha then
 * submitCredentials (password plus captcha), or through login, which signs a server-issued token
 * with the FIEL certificate and private key. Both paths end in completeOAuth, which posts the
 * OAuth code and stores the account header JSON that fetchFullResponse and fetchPdfResponse later
 * need. Each request the class creates is built by get or post, which stamp a Referer and update
 * the shared referer, scheme, host and path fields that resolveUrl uses for relative links.
 * Responses pass through execute, which turns status 300 and up into exceptions, and
 * parseWithRedirects, which follows HTML and script redirects until a plain page is reached.
 */
package com.belnovio.aux.sat;

import com.belnovio.certs.CertificateUtils;
import com.belnovio.aux.cfdi.anexos.RedirectListener;
import com.belnovio.aux.cfdi.anexos.RedirectTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SatOpinionClient implements RedirectListener {
	Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Taxpayer RFC: sent as the user id in the password flow, placed in the signed FIEL string and
	 * sent in report queries.
	 */
	protected String rfc;
	private RequestConfig requestConfig;
	protected CloseableHttpClient httpClient;

	/**
	 * Set by login so callers can read them back through the getters; the password flow does not
	 * set them.
	 */
	byte[] certificateBytes, privateKeyBytes;
	String password;

	/**
	 * Retry cap for loginWithFiel; since the counter starts at 1, the fourth detection of the
	 * restart marker throws, so at most three resets happen.
	 */
	private final int MAX_RETRIES = 3;

	/**
	 * Navigation state from the last request built with update set, or from the last HTTP
	 * redirect: referer feeds the next Referer header, while scheme, host and the directory part
	 * of path let resolveUrl complete relative links.
	 */
	private String referer, scheme, host, path;
	/**
	 * Account header JSON stored at the end of completeOAuth; queryResponse reads RfcCorto and
	 * RfcUsuario from it, so the report calls need a finished sign-in first.
	 */
	private JSONObject headerInfo;

	public SatOpinionClient(String rfc) {
		this.rfc = rfc;
		// reset builds the first HTTP client, so requests can be issued right after construction.
		reset();
	}

	public byte[] getCertificate() {
		return certificateBytes;
	}

	public byte[] getPrivateKey() {
		return privateKeyBytes;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Replaces the HTTP client with a new one and clears navigation state; a fresh client starts
	 * without the old session cookies, which is why loginWithFiel calls this before retrying. A
	 * failure closing the old client is only printed.
	 */
	private void reset() {
		if (this.httpClient != null) {
			try {
				this.httpClient.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.httpClient = null;
		}

		// The client itself follows redirects, including circular and relative ones; connecting
		// may take up to 30 s and each read up to 90 s, the value execute reports in minutes on
		// timeout.
		this.requestConfig = RequestConfig.custom().setCookieSpec(CookieSpecs.STANDARD).setRedirectsEnabled(true)
				.setCircularRedirectsAllowed(true).setRelativeRedirectsAllowed(true).setConnectTimeout(30000)
				.setSocketTimeout(90000).build();

		// Browser-like headers sent by default with every request.
		List<Header> headers = new ArrayList<>();
		headers.add(new BasicHeader(HttpHeaders.ACCEPT,
				"text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8"));
		headers.add(new BasicHeader(HttpHeaders.ACCEPT_LANGUAGE, "es-MX,es;q=0.8,en-US;q=0.5,en;q=0.3"));
		headers.add(new BasicHeader(HttpHeaders.ACCEPT_ENCODING, "gzip, deflate"));
		headers.add(new BasicHeader("DNT", "1"));
		headers.add(new BasicHeader("Upgrade-Insecure-Requests", "1"));
		headers.add(new BasicHeader("Sec-Fetch-Dest", "1document"));
		headers.add(new BasicHeader("Sec-Fetch-Mode", "navigate"));
		headers.add(new BasicHeader("Sec-Fetch-Site", "same-origin"));
		headers.add(new BasicHeader("Sec-Fetch-User", "?1"));
		headers.add(new BasicHeader("Sec-GPC", "1"));

		// This object is passed to RedirectTracker as its RedirectListener.
		this.httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig)
				.setRedirectStrategy(new RedirectTracker(this))
				.setUserAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64; rv:100.0) Gecko/20100101 Firefox/100.0")
				.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy()).setDefaultHeaders(headers).build();

		// With the old state dropped, getReferer falls back to the report entry page for the next
		// request.
		this.referer = null;
		this.scheme = null;
		this.host = null;
		this.path = null;
	}

	protected HttpGet get(String url) {
		return get(url, true);
	}

	/**
	 * The Referer is set before the fields change, so each request carries the URL of the request
	 * built before it; with update false the navigation state stays as it was.
	 */
	protected HttpGet get(String url, boolean update) {
		HttpGet request = new HttpGet(url);
		request.setHeader(HttpHeaders.REFERER, getReferer());
		if (update) {
			URI uri = request.getURI();
			this.referer = url;
			this.scheme = uri.getScheme();
			this.host = uri.getHost();
			updatePath(uri.getPath());
		}
		return request;
	}

	protected HttpPost post(String url) {
		return post(url, true);
	}

	/**
	 * Same Referer and navigation update rules as get.
	 */
	protected HttpPost post(String url, boolean update) {
		HttpPost request = new HttpPost(url);
		request.setHeader(HttpHeaders.REFERER, getReferer());
		if (update) {
			URI uri = request.getURI();
			this.referer = url;
			this.scheme = uri.getScheme();
			this.host = uri.getHost();
			updatePath(uri.getPath());
		}
		return request;
	}

	/**
	 * Before any tracked request exists, the report entry page stands in as Referer.
	 */
	protected String getReferer() {
		if (this.referer != null) {
			return this.referer;
		} else {
			return "https://ptsc32d.clouda.sat.gob.mx/?/reporteOpinion32DContribuyente";
		}
	}

	protected String getScheme() {
		return this.scheme;
	}

	protected String getHost() {
		return this.host;
	}

	protected String getPath() {
		return this.path;
	}

	/**
	 * Keeps only the directory part, up to and including the last slash: "/a/b/c.jsp" becomes
	 * "/a/b/", a path already ending in "/" stays, a path with no slash becomes empty, and null
	 * stays null.
	 */
	private void updatePath(String path) {
		this.path = path;
		if (this.path != null && this.path.endsWith("/") == false) {
			int index = StringUtils.lastIndexOf(this.path, "/");
			this.path = StringUtils.substring(this.path, 0, index + 1);
		}
	}

	@Override
	public void onRedirect(HttpUriRequest request) {
		try {
			request.setHeader(HttpHeaders.REFERER, getReferer());
			URI uri = request.getURI();
			this.referer = uri.toURL().toExternalForm();
			this.scheme = uri.getScheme();
			this.host = uri.getHost();
			updatePath(uri.getPath());
		} catch (Exception ex) {
		}
	}

	/**
	 * Form body of UTF-8 encoded name=value pairs, in the order given.
	 */
	protected UrlEncodedFormEntity toFormEntity(BasicNameValuePair... params) {
		return toFormEntity(Arrays.asList(params));
	}

	@SneakyThrows
	protected UrlEncodedFormEntity toFormEntity(List<BasicNameValuePair> params) {
		return new UrlEncodedFormEntity(params, "UTF-8");
	}

	/**
	 * Opens the report entry page, follows HTML redirects to the login page and returns the
	 * captcha image bytes for the user to read. This leaves referer on that login page, which
	 * submitCredentials posts to, so it must run first. Any failure, including a missing
	 * #divCaptcha, is rethrown as a RuntimeException with the same message.
	 */
	public byte[] fetchCaptcha() {
		HttpEntity responseEntity = null;
		InputStream captchaStream = null;
		try {
			HttpGet request = get(
					"https://ptsc32d.clouda.sat.gob.mx/?/reporteOpinion32DContribuyente");
			CloseableHttpResponse response = execute(request);
			String html = readBody(response);
			Document document = parseWithRedirects(html, request);

			String htmlInfo = document.toString();

			Element firstElement = document.selectFirst("#divCaptcha");
			if (firstElement == null) {
				throw new RuntimeException("No se pudo obtener la imagen para mostrar la palabra de seguridad");
			}

			Element imgElement = firstElement.select("img").first();
			// The image is inline in src: the first 23 characters are dropped and the rest is
			// Base64-decoded.
			String imgInfo = StringUtils.substring(imgElement.attr("src"), 23);
			return CertificateUtils.decodeBase64(imgInfo);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex.getMessage());
		} finally {
			IOUtils.closeQuietly(captchaStream);
			if (responseEntity != null) {
				EntityUtils.consumeQuietly(responseEntity);
			}
		}
	}

	/**
	 * Posts the RFC, password and captcha to the page reached by fetchCaptcha. Returns null when
	 * sign-in completes, or the bytes of a fresh captcha when the login form comes back, so the
	 * caller should ask again and resubmit. A rejected RFC or password is detected from the raw
	 * text before parsing.
	 */
	public byte[] submitCredentials(String password, String captcha) {
		try {
			HttpPost submitRequest = post(referer);
			submitRequest.setEntity(toFormEntity(new BasicNameValuePair("option", "credential"), //$NON-NLS-1$ //$NON-NLS-2$
					new BasicNameValuePair("Ecom_User_ID", rfc), //$NON-NLS-1$
					new BasicNameValuePair("Ecom_Password", password), //$NON-NLS-1$
					new BasicNameValuePair("userCaptcha", captcha), //$NON-NLS-1$
					new BasicNameValuePair("submit", "Enviar"))); //$NON-NLS-1$ //$NON-NLS-2$

			CloseableHttpResponse submitResponse = execute(submitRequest);

			String html = readBody(submitResponse);
			if (StringUtils.contains(html, "El RFC o contraseña son incorrectos")) {
				throw new RuntimeException(
						"El RFC o contraseña son incorrectos. Verifique su información e inténtelo de nuevo.");
			}
			Document document = parseWithRedirects(html, submitRequest);
			// El error suele ser que se muestra la palabra de seguridad:

			Elements elements = document.select("#IDPLogin"); //$NON-NLS-1$

			// Seeing the login form again means sign-in did not go through; the new captcha is
			// extracted the same way as in fetchCaptcha.
			if (elements != null && elements.size() > 0) {
				Element firstElement = document.selectFirst("#divCaptcha"); //$NON-NLS-1$
				if (firstElement != null) {
					Element imgElement = firstElement.select("img").first(); //$NON-NLS-1$
					String imgInfo = StringUtils.substring(imgElement.attr("src"), 23); //$NON-NLS-1$
					return CertificateUtils.decodeBase64(imgInfo);
				}
				throw new RuntimeException("El captcha no fue válido pero el SAT no regresó una nueva imagen");
			} else {
				// Any other page is expected to carry the OAuth form; completeOAuth throws if it
				// does not.
				completeOAuth(document);
				return null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex.getMessage());
		}
	}

	/**
	 * FIEL sign-in: keeps the credentials for the getters, then starts loginWithFiel with the
	 * attempt counter at 1.
	 */
	public void login(byte[] certificateBytes, byte[] privateKeyBytes, String password) {
		this.certificateBytes = certificateBytes;
		this.privateKeyBytes = privateKeyBytes;
		this.password = password;
		int maxTries = 1;
		loginWithFiel(certificateBytes, privateKeyBytes, password, maxTries);
	}

	/**
	 * Loads the entry page and follows its HTML redirects. It then either restarts on the error
	 * marker, or reads the FIEL button's target, signs the server token with the certificate's key
	 * and posts the filled form, handing the resulting page to completeOAuth. Exceptions,
	 * including one from a nested retry, are rethrown as RuntimeException with the original
	 * message.
	 */
	private void loginWithFiel(byte[] certificateBytes, byte[] privateKeyBytes, String password,
			int maxTries) {
		try {
			HttpGet request = get("https://ptsc32d.clouda.sat.gob.mx/?/reporteOpinion32DContribuyente");

			String response = parseWithRedirects(readBody(execute(request)), request).toString();

			// Marker text of a failed start: the session is rebuilt by reset and the whole
			// sequence retried. Attempts 1 to 3 retry; attempt 4 throws.
			if (StringUtils.contains(response, "NetIQ Access Manager")) {
				System.err.println("Inicio erróneo, reiniciando");
				if (maxTries > this.MAX_RETRIES) {
					throw new RuntimeException(
							"(" + (this.MAX_RETRIES) + ") El SAT respondió que el inició de sesión con FIEL fué inválido, intente en unos minutos");
				} else {
					reset();
					loginWithFiel(certificateBytes, privateKeyBytes, password, ++maxTries);
				}
			} else {
				// The resume URL comes from a script that sets the href of #buttonFiel. Without
				// it, any HTML page is reported as the service being down, and any other body is
				// included in the error.
				int index = StringUtils.indexOf(response, "$('#buttonFiel')");
				if (index < 0) {
					if (StringUtils.contains(response, "<html>") || StringUtils.contains(response, "<HTML>")) {
						throw new RuntimeException(
								"Ocurrió un error al ingresar por FIEL, verifique directamente en la página que el servicio del SAT esté operando");
					}
					throw new RuntimeException("Error al ingresar al servicio del SAT: \r\n" + response);
				}
				// Walks quotes: 6 characters past the start of 'href' the next quote opens the URL
				// and the one after closes it, so $('#buttonFiel').attr('href', '/x/y') gives
				// /x/y.
				index = StringUtils.indexOf(response, "'href'", index);
				index = StringUtils.indexOf(response, "'", index + 6);
				int lastIndex = StringUtils.indexOf(response, "'", index + 1);
				String resumeUrl = StringUtils.substring(response, index + 1, lastIndex);

				// Resolved against the location reached after redirects; this GET then makes the
				// resume URL the referer and base path.
				String url = resolveUrl(resumeUrl);
				HttpGet resumeRequest = get(url);

				Document document = Jsoup.parse(readBody(execute(resumeRequest)));

				// Hidden fields of the FIEL form, read by id; Elements.attr gives the value of the
				// first matching input that has one, or an empty string when none exists, which is
				// then posted as empty.
				Elements tknUuidElement = document.select("input[id=tokenuuid]");
				String tokenuuid = tknUuidElement.attr("value");

				Elements credentialsRequiredElement = document.select("input[id=credentialsRequired]");
				String credentialsRequired = credentialsRequiredElement.attr("value");

				Elements guidElement = document.select("input[id=guid]");
				String guid = guidElement.attr("value");

				Elements ksElement = document.select("input[id=ks]");
				String ks = ksElement.attr("value");

				Elements seederElement = document.select("input[id=seeder]");
				String seeder = seederElement.attr("value");

				Elements arcElement = document.select("input[id=arc]");
				String arc = arcElement.attr("value");

				Elements tanElement = document.select("input[id=tan]");
				String tan = tanElement.attr("value");

				Elements placerElement = document.select("input[id=placer]");
				String placer = placerElement.attr("value");

				Elements secuenceElement = document.select("input[id=secuence]");
				String secuence = secuenceElement.attr("value");

				Elements urlAppletElement = document.select("input[id=urlApplet]");
				String urlApplet = urlAppletElement.attr("value");

				Elements jcaptchaElement = document.select("input[id=jcaptcha]");
				String jcaptcha = jcaptchaElement.attr("value");

				Elements fertElement = document.select("input[id=fert]");
				String fert = fertElement.attr("value");

				// The signed string is tokenuuid|RFC|serial, with the certificate serial number
				// rendered by CertificateUtils.toByteString.
				X509Certificate certificate = CertificateUtils.readCertificate(certificateBytes);
				String issuerDNName = CertificateUtils.toByteString(certificate.getSerialNumber());

				String cadenaOriginal = tokenuuid + "|" + rfc + "|" + issuerDNName; //$NON-NLS-1$ //$NON-NLS-2$

				PrivateKey key = CertificateUtils.decryptPrivateKey(privateKeyBytes, password);

				// SHA1withRSA over the string's bytes in the platform default charset.
				Signature signature = Signature.getInstance("Sha1withRSA"); //$NON-NLS-1$
				signature.initSign(key);
				signature.update(cadenaOriginal.getBytes());

				// Token layering: the signature is Base64-encoded, stripped of whitespace and
				// Base64-encoded again. The signed string is Base64-encoded separately, the two
				// are joined by '#', and the join is Base64-encoded once more, with whitespace
				// removed at each step.
				String firma = CertificateUtils.encodeBase64(signature.sign());
				firma = CertificateUtils.encodeBase64(
						CertificateUtils.removeWhitespace(firma).getBytes());

				String cadena = CertificateUtils.removeWhitespace(
						CertificateUtils.encodeBase64(cadenaOriginal.getBytes()));
				String token = CertificateUtils.removeWhitespace(firma);
				String content = cadena + "#" + token; //$NON-NLS-1$
				token = CertificateUtils.removeWhitespace(
						CertificateUtils.encodeBase64(content.getBytes()));

				// fert carries the certificate's expiry in UTC as twelve digits, two-digit year
				// through seconds, followed by Z.
				SimpleDateFormat dateFormatCertificate = new SimpleDateFormat("yyMMddHHmmss"); //$NON-NLS-1$
				dateFormatCertificate.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$

				String formattedDate = dateFormatCertificate.format(certificate.getNotAfter()) + "Z"; //$NON-NLS-1$

				// Posted back to the resume URL that served the form.
				HttpPost loginRequest = post(url);

				loginRequest.setEntity(toFormEntity(new BasicNameValuePair("arc", arc), //$NON-NLS-1$
						new BasicNameValuePair("credentialsRequired", credentialsRequired), //$NON-NLS-1$
						new BasicNameValuePair("fert", formattedDate), //$NON-NLS-1$
						new BasicNameValuePair("guid", guid), //$NON-NLS-1$
						new BasicNameValuePair("ks", ks), //$NON-NLS-1$
						new BasicNameValuePair("jcaptcha", jcaptcha), //$NON-NLS-1$
						new BasicNameValuePair("placer", placer), //$NON-NLS-1$
						new BasicNameValuePair("secuence", secuence), //$NON-NLS-1$
						new BasicNameValuePair("seeder", seeder), //$NON-NLS-1$
						new BasicNameValuePair("tan", tan), //$NON-NLS-1$
						new BasicNameValuePair("token", token), //$NON-NLS-1$
						new BasicNameValuePair("urlApplet", urlApplet))); //$NON-NLS-1$
				// After the post and any HTML redirects, the final page must hold the OAuth form.
				completeOAuth(parseWithRedirects(readBody(execute(loginRequest)), resumeRequest));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex.getMessage());
		}
	}

	/**
	 * Final step of both sign-in flows. It submits the code, state and scope from the
	 * OAuth2FormSubmit form to that form's action, used as written without resolveUrl. It then
	 * requests the account header with a fresh lowercase correlation UUID and stores the JSON
	 * reply in headerInfo.
	 */
	private void completeOAuth(Document document) {

		Element elmOAuth2Form = document.selectFirst("form[name=OAuth2FormSubmit]"); //$NON-NLS-1$
		if (elmOAuth2Form == null) {
			throw new RuntimeException("Error al ingresar al Servicio, verifique que esta funcionando"); //$NON-NLS-1$
		}
		String code = document.selectFirst("input[name=code]").attr("value"); //$NON-NLS-1$
		String state = document.selectFirst("input[name=state]").attr("value"); //$NON-NLS-1$ //$NON-NLS-2$
		String scope = document.selectFirst("input[name=scope]").attr("value"); //$NON-NLS-1$ //$NON-NLS-2$

		HttpPost loginRequest = post(elmOAuth2Form.attr("action")); //$NON-NLS-1$
		loginRequest.setEntity(toFormEntity(new BasicNameValuePair("code", code), //$NON-NLS-1$
				new BasicNameValuePair("state", state), //$NON-NLS-1$
				new BasicNameValuePair("scope", scope))); //$NON-NLS-1$

		// The body is read only to release the response; the header request below supplies the
		// data kept.
		CloseableHttpResponse response = execute(loginRequest, false);

		String html = readBody(response);

		HttpPost request = post("https://ptsc32d.clouda.sat.gob.mx/Autorizacion/ConsultarEncabezado");

		request.setEntity(new StringEntity(
				new JSONObject()
						.put("IdCorrelacion", UUID.randomUUID().toString().toLowerCase())
						.toString(),
				ContentType.create("application/json", "utf-8")));

		response = execute(request);

		html = readBody(response);

		// A non-JSON reply makes the JSONObject constructor throw before the assignment, so
		// headerInfo keeps its previous value.
		this.headerInfo = new JSONObject(html);
	}

	/**
	 * Both report calls need a completed sign-in; see queryResponse.
	 */
	public JSONObject fetchFullResponse() {
		return queryResponse("https://ptsc32d.clouda.sat.gob.mx/RespuestaCompleta/ObtenerRespuestaCompleta");
	}

	public JSONObject fetchPdfResponse() {
		return queryResponse("https://ptsc32d.clouda.sat.gob.mx/RespuestaCompleta/ObtenerRespuestaCompletaPdf");
	}

	/**
	 * Builds the JSON query: rfc comes from the constructor, rfcCorto and usuario from headerInfo,
	 * and the rest are fixed values plus a new correlation id. If no sign-in has finished,
	 * headerInfo is null and the call ends in a RuntimeException.
	 */
	private JSONObject queryResponse(String url) {
		try {
			JSONObject data = new JSONObject()
					.put("canal", "G")
					.put("curp", "")
					.put("idCorrelacion", UUID.randomUUID().toString().toLowerCase())
					.put("ip", "127.0.0.1")
					.put("rfc", this.rfc)
					.put("rfcCorto", this.headerInfo.getString("RfcCorto"))
					.put("tipoConsulta", "COMPLETA")
					.put("tipoReporte", "32D")
					.put("usuario", this.headerInfo.getString("RfcUsuario"));

			HttpPost request = post(url);

			request.setEntity(new StringEntity(data.toString(),
					ContentType.create("application/json", "utf-8")));
			CloseableHttpResponse httpResponse = execute(request);

			String response = readBody(httpResponse);

			// The report is returned as parsed JSON; a non-JSON body ends in a RuntimeException.
			return new JSONObject(response);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex.getMessage());
		}
	}

	/**
	 * Logs out first, printing any error, then closes the HTTP client; no new client is built, so
	 * the object is finished afterwards.
	 */
	public void close() {
		try {
			try {
				logout();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			this.httpClient.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Visits the logout page and follows its HTML redirects; the resulting page is not inspected
	 * and errors are only printed.
	 */
	private void logout() {
		try {
			HttpGet request = get("https://ptsc32d.clouda.sat.gob.mx/Cuenta/Logout");
			CloseableHttpResponse response = execute(request);
			String html = readBody(response);
			Document document = parseWithRedirects(html, request);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Default mode: any status of 300 or more raises an error.
	 */
	protected CloseableHttpResponse execute(HttpRequestBase request) {
		return execute(request, false);
	}

	/**
	 * Runs the request on the shared client. Unless noErrors is true, a status of 300 or more
	 * makes it write a diagnostic temp file and then throw a RuntimeException with the status code
	 * and reason. The file holds the request target, its headers, form field names or the raw body
	 * of other entities, then the response body, and is deleted when the JVM exits.
	 */
	@SneakyThrows
	protected CloseableHttpResponse execute(HttpRequestBase request, boolean noErrors) {
		try {
			log.debug("Execute '" + request.getURI().toString() + "'");
			CloseableHttpResponse response = this.httpClient.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			// Reading the body here also closes the response, so nothing stays open when the
			// exception is thrown.
			if (statusCode >= 300 && noErrors == false) {
				String contents = readBody(response);

				try {
					File file = Files.createTempFile("SAT_RESPONSE", ".txt").toFile(); //$NON-NLS-1$ //$NON-NLS-2$
					file.deleteOnExit();
					StringBuilder stringBuilder = new StringBuilder();
					stringBuilder.append("Target: " + request.toString());
					stringBuilder.append(System.getProperty("line.separator"));
					Header[] headers = request.getAllHeaders();
					for (Header header : headers) {
						stringBuilder.append(header.getName());
						stringBuilder.append(":");
						stringBuilder.append(header.getValue());
						stringBuilder.append(System.getProperty("line.separator"));
					}

					if (request instanceof HttpPost) {
						HttpPost post = (HttpPost) request;
						HttpEntity postEntity = post.getEntity();
						if (postEntity instanceof UrlEncodedFormEntity) {
							// Only field names reach the file, one per line; values are not
							// written.
							for (NameValuePair pair : URLEncodedUtils.parse(postEntity)) {
								stringBuilder.append(pair.getName());
								stringBuilder.append("=");
								stringBuilder.append(System.getProperty("line.separator"));
							}
						} else {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							postEntity.writeTo(baos);
							stringBuilder.append(baos.toString());
							stringBuilder.append(System.getProperty("line.separator"));
							IOUtils.closeQuietly(baos);
						}
					}

					stringBuilder.append(contents);
					FileUtils.writeStringToFile(file, stringBuilder.toString());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				throw new RuntimeException(String.format("Problema en la comunicación con el SAT, Error %s %s",
						statusCode, response.getStatusLine().getReasonPhrase()));
			}
			return response;
		} catch (SocketTimeoutException ste) {
			double time = this.requestConfig.getSocketTimeout();
			time /= (1000 * 60);
			throw new RuntimeException("SocketTimeout: Se perdió la conexión con el SAT despues de " + time
					+ " minutos, por favor intente de nuevo mas tarde");
		}
	}

	/**
	 * Keeps requesting whatever findRedirect detects until a page has none, and returns that last
	 * page. Each hop is built through get or post, so referer and base path follow it and later
	 * relative URLs resolve against the final location.
	 */
	protected Document parseWithRedirects(String html, HttpRequestBase request) {
		HttpRequestBase nextRequest = request;
		Document document = Jsoup.parse(html);
		while (true) {
			nextRequest = findRedirect(document, nextRequest);
			if (nextRequest == null) {
				break;
			}
			document = Jsoup.parse(readBody(execute(nextRequest)));
		}
		return document;
	}

	// Detecta redirecciones por meta refresh, envio automatico de formularios o cambio de location en JavaScript
	private HttpRequestBase findRedirect(Document document, HttpRequestBase request) {
		// Meta refresh content such as "0;url=/a/b" yields /a/b, since four characters past the
		// start of "url" skips "url=". Only lowercase url matches; otherwise detection moves on to
		// the body script.
		Element metaRefresh = document.select("meta[http-equiv=refresh]").first(); //$NON-NLS-1$
		if (metaRefresh != null) {
			String content = metaRefresh.attr("content"); //$NON-NLS-1$
			int index = StringUtils.indexOf(content, "url"); //$NON-NLS-1$
			if (index >= 0) {
				return get(resolveUrl(StringUtils.substring(content, index + 4)));
			}
		}
		Element body = document.select("body").first(); //$NON-NLS-1$
		if (body != null) {
			String javascriptCode = ""; //$NON-NLS-1$
			// Only the first script in the body is examined, with HTML comment wrappers stripped.
			// When there is no non-empty script, the body's onload attribute is used, which is an
			// empty string when absent.
			Element script = body.select("script").first(); //$NON-NLS-1$
			if (script != null && script.childNodeSize() > 0) {
				javascriptCode = StringUtils.trimToEmpty(script.childNode(0).toString());
				if (javascriptCode.startsWith("<!--")) { //$NON-NLS-1$
					javascriptCode = StringUtils.substring(javascriptCode, 4);
				}
				if (javascriptCode.endsWith("-->")) { //$NON-NLS-1$
					javascriptCode = StringUtils.substring(javascriptCode, 0, javascriptCode.length() - 4);
				}
				javascriptCode = StringUtils.trimToEmpty(javascriptCode);
			} else if (body.attr("onload") != null) { //$NON-NLS-1$
				javascriptCode = body.attr("onload"); //$NON-NLS-1$
			}
			if (javascriptCode.startsWith("document.forms") && javascriptCode.contains("submit()")) { //$NON-NLS-1$ //$NON-NLS-2$
				Element form = null;
				// The text inside the first brackets picks the form: document.forms[0] takes the
				// first form, and document.forms["login"] takes the form named login.
				int index1 = StringUtils.indexOf(javascriptCode, '[');
				String content = StringUtils.substring(javascriptCode, index1 + 1,
						StringUtils.indexOf(javascriptCode, ']'));
				if (content.charAt(0) != '"') {
					form = body.select("form").first(); //$NON-NLS-1$
				} else {
					String name = StringUtils.substring(content, 1, content.length() - 1);
					form = body.select("form[name=" + name + "]").first(); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (form != null) {
					String action = form.attr("action"); //$NON-NLS-1$
					// A POST form is resubmitted with every named input and its trimmed value, in
					// document order; any other method becomes a GET to the action, without the
					// inputs.
					if (form.hasAttr("method") //$NON-NLS-1$
							&& form.attr("method").equalsIgnoreCase("post")) { //$NON-NLS-1$ //$NON-NLS-2$
						HttpPost loginRequest = post(resolveUrl(action));
						List<Element> inputElements = form.select("input"); //$NON-NLS-1$
						if (inputElements.size() > 0) {
							List<BasicNameValuePair> params = new ArrayList<>();
							for (Element elementInput : inputElements) {
								if (elementInput.hasAttr("name")) { //$NON-NLS-1$
									params.add(new BasicNameValuePair(
											elementInput.attr("name"), //$NON-NLS-1$
											StringUtils.trimToEmpty(elementInput.attr("value")))); //$NON-NLS-1$
								}
							}
							loginRequest.setEntity(toFormEntity(params));
						}
						return loginRequest;
					}
					return get(resolveUrl(action));
				}
			}
			// Script navigation: the target is the text between the first and last single quote,
			// so top.location.href='/x/y'; gives /x/y.
			if (javascriptCode.startsWith("top.location.href")) { //$NON-NLS-1$
				int index1 = StringUtils.indexOf(javascriptCode, '\'');
				int index2 = StringUtils.lastIndexOf(javascriptCode, '\'');
				return get(resolveUrl(StringUtils.substring(javascriptCode, index1 + 1, index2)));
			}
			if (javascriptCode.startsWith("window.location.href")) { //$NON-NLS-1$
				int index1 = StringUtils.indexOf(javascriptCode, '\'');
				int index2 = StringUtils.lastIndexOf(javascriptCode, '\'');
				return get(resolveUrl(StringUtils.substring(javascriptCode, index1 + 1, index2)));
			}
		}
		return null;
	}

	/**
	 * Absolute https URLs pass through unchanged, a leading slash is joined to the tracked scheme
	 * and host, and anything else is appended to the tracked directory. With host h and path
	 * /a/b/, c.jsp resolves to path /a/b/c.jsp on h, while /c.jsp resolves to /c.jsp on h.
	 */
	protected String resolveUrl(String url) {
		if (url.startsWith("https")) { //$NON-NLS-1$
			return url;
		} else if (url.charAt(0) == '/') {
			return getScheme() + "://" + getHost() + url; //$NON-NLS-1$
		}
		return getScheme() + "://" + getHost() + getPath() + url; //$NON-NLS-1$
	}

	/**
	 * Reads the whole body and closes the response, so each response can be read only once.
	 */
	protected String readBody(CloseableHttpResponse response) {
		return readBody(response, true);
	}

	/**
	 * The body text is trimmed before it is returned, so leading blank lines never reach the HTML
	 * checks.
	 */
	@SneakyThrows
	protected String readBody(CloseableHttpResponse response, boolean close) {
		HttpEntity entity = response.getEntity();

		String encoder = StringUtils.trimToEmpty(EntityUtils.toString(entity));

		EntityUtils.consumeQuietly(entity);
		closeResponse(response);
		return encoder;
	}

	/**
	 * Accepts null; a close error is printed and ignored.
	 */
	protected void closeResponse(CloseableHttpResponse response) {
		if (response != null) {
			try {
				response.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}

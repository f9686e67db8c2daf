/*
 * Drives a browser-like HTTP session against the SAT invoicing portal and leaves subclasses to act
 * on the pages that follow login. reset builds a fresh client and clears the navigation state;
 * newGet, newPost and onRedirect record the last URL, scheme, host and directory, which resolveUrl
 * and the Referer header then reuse. Login goes either through a password and a user-solved
 * captcha image (fetchCaptcha, then login) or through a signed certificate token (loginWithFiel).
 * fetchDocument follows redirects written into HTML or script, and execute turns any status of 300
 * or above into an exception after dumping the exchange to a temp file. Subclasses get each
 * landing page through onPage and a teardown hook through onDisconnect, which close calls only
 * after a login has set the state to connected.
 */
package com.belnovio.aux.auX.AuX.records;

import com.belnovio.aux.auX.AUx.taxbase.TaxBaseNode;
import com.belnovio.aux.cfdi.anexos.RedirectListener;
import com.belnovio.aux.cfdi.anexos.RedirectTracker;
import com.belnovio.certs.CertificateUtils;
import com.belnovio.common.util.FormatUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.NameValuePair;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clase Base para simplicar el proceso de conexión al SAT.
 */
public abstract class SatSession implements RedirectListener {

	Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Values for state: reset sets STATE_NONE, and a finished login, or a page asking to accept
	 * terms, sets STATE_CONNECTED.
	 */
	protected static final int STATE_NONE = 0;
	protected static final int STATE_CONNECTED = 1;

	protected String rfc;
	protected boolean useVersion40;
	private RequestConfig requestConfig;
	protected CloseableHttpClient httpClient;

	/**
	 * Kept only by the public loginWithFiel overload, so the getters return null until a
	 * certificate login has been attempted.
	 */
	byte[] certificate;
	byte[] privateKey;
	String password;

	/**
	 * Set by execute on every response it returns and again by a successful password login.
	 */
	Date lastAccess;

	/**
	 * Indica el numero de reintentos que se realizan cuando el SAT responde que
	 * el inicio con FIEL fue erróneo.
	 */
	private final int MAX_RETRIES = 5;

	protected int state;

	/**
	 * Navigation state shared by newGet, newPost and onRedirect; resolveUrl and getReferer read
	 * it, and reset clears it.
	 */
	private String lastUrl;
	private String lastScheme;
	private String lastHost;
	private String lastPath;

	protected SatSession(String rfc) {
		this(rfc, false);
	}

	/**
	 * reset runs here, so every instance starts with a built HTTP client and state STATE_NONE.
	 */
	protected SatSession(String rfc, boolean useVersion40) {
		this.rfc = rfc;
		this.useVersion40 = useVersion40;
		reset();
	}

	public boolean isVersion40() {
		return useVersion40;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	public byte[] getPrivateKey() {
		return privateKey;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Used at construction and whenever the portal answers with the marker text checked in login
	 * and loginWithFiel; the old client is closed first, so its cookies and connections are
	 * dropped and the next request starts a new session.
	 */
	private void reset() {
		if (httpClient != null) {
			try {
				httpClient.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			httpClient = null;
		}
		// Connect timeout of 30 000 ms and socket timeout of 90 000 ms; execute reads the socket
		// timeout back to word its timeout message.
		this.requestConfig = RequestConfig.custom()
				.setCookieSpec(CookieSpecs.DEFAULT)
				.setRedirectsEnabled(true)
				.setRelativeRedirectsAllowed(true)
				.setConnectTimeout(1000 * 30) // 30 Segundos
				.setSocketTimeout(1000 * 90) // 90 Segundos socketTimeout
				.build();

		List<Header> headers = new ArrayList<>();
		headers.add(new BasicHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8"));
		headers.add(new BasicHeader("Accept-Language", "es-MX,es;q=0.8,en-US;q=0.5,en;q=0.3"));
		headers.add(new BasicHeader("Accept-Encoding", "gzip, deflate"));
		headers.add(new BasicHeader("DNT", "1"));
		headers.add(new BasicHeader("Upgrade-Insecure-Requests", "1"));
		headers.add(new BasicHeader("Sec-Fetch-Dest", "1document"));
		headers.add(new BasicHeader("Sec-Fetch-Mode", "navigate"));
		headers.add(new BasicHeader("Sec-Fetch-Site", "same-origin"));
		headers.add(new BasicHeader("Sec-Fetch-User", "?1"));
		headers.add(new BasicHeader("Sec-GPC", "1"));

		// The redirect strategy gets this session as its RedirectListener, and the default headers
		// and user agent go on every request the client sends.
		httpClient = HttpClients.custom()
				.setDefaultRequestConfig(requestConfig)
				.setRedirectStrategy(new RedirectTracker(this))
				.setUserAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64; rv:100.0) Gecko/20100101 Firefox/100.0")
				.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy())
				.setDefaultHeaders(headers)
				.build();

		// Cleared, so until the next request getReferer falls back to its fixed portal address and
		// resolveUrl has no base to resolve against.
		lastUrl = null;
		lastScheme = null;
		lastHost = null;
		lastPath = null;
		state = STATE_NONE;
	}

	/**
	 * Throws when no login has finished, i.e. when state is still STATE_NONE after construction or
	 * reset.
	 */
	protected void checkConnected() {
		if (state == STATE_NONE) {
			throw new RuntimeException("No se ha realizado la conexión al SAT");
		}
	}

	protected HttpGet newGet(String url) {
		return newGet(url, true);
	}

	/**
	 * The Referer is read before the last* fields are updated, so it names the previous page
	 * rather than this one; passing updateState false, as the captcha fetches do, leaves the base
	 * for later relative URLs unchanged.
	 */
	protected HttpGet newGet(String url, boolean updateState) {
		HttpGet http = new HttpGet(url);
		http.setHeader("Referer", getReferer());
		if (updateState) {
			URI uri = http.getURI();
			lastUrl = url;
			lastScheme = uri.getScheme();
			lastHost = uri.getHost();
			setBasePath(uri.getPath());
		}
		return http;
	}

	protected HttpPost newPost(String url) {
		return newPost(url, true);
	}

	protected HttpPost newPost(String url, boolean updateState) {
		HttpPost http = new HttpPost(url);
		http.setHeader("Referer", getReferer());
		if (updateState) {
			URI uri = http.getURI();
			lastUrl = url;
			lastScheme = uri.getScheme();
			lastHost = uri.getHost();
			setBasePath(uri.getPath());
		}
		return http;
	}

	/**
	 * Falls back to a fixed portal index page when nothing has been requested since the last
	 * reset.
	 */
	protected String getReferer() {
		if (lastUrl != null) {
			return lastUrl;
		}
		return "https://www.siat.sat.gob.mx/PTSC/index.jsp";
	}

	/**
	 * Obtiene la última hora de acceso al servicio del SAT
	 *
	 * @return - fecha de último acceso
	 */
	public Date getLastAccess() {
		return lastAccess;
	}

	protected String getLastScheme() {
		return lastScheme;
	}

	protected String getLastHost() {
		return lastHost;
	}

	protected String getLastPath() {
		return lastPath;
	}

	/**
	 * Keeps only the directory part of a path, e.g. /a/b/login becomes /a/b/ while /a/b/ stays as
	 * is; a path with no slash becomes the empty string.
	 */
	private void setBasePath(String path) {
		this.lastPath = path;
		if (this.lastPath == null || this.lastPath.endsWith("/")) {
			return;
		}
		int index = StringUtils.lastIndexOf(this.lastPath, "/");
		this.lastPath = StringUtils.substring(this.lastPath, 0, index + 1);
	}

	/**
	 * Runs for redirects the HTTP client follows itself: the Referer is set from the page before
	 * the redirect, then the last* fields move to the new target; any exception is swallowed, so a
	 * bad URI leaves the previous state in place.
	 */
	@Override
	public void onRedirect(HttpUriRequest request) {
		try {
			request.setHeader("Referer", getReferer());
			URI uri = request.getURI();
			lastUrl = uri.toURL().toExternalForm();
			lastScheme = uri.getScheme();
			lastHost = uri.getHost();
			setBasePath(uri.getPath());
		} catch (Exception ignored) {
		}
	}

	protected UrlEncodedFormEntity encodeForm(BasicNameValuePair... nameValuePair) {
		return encodeForm(Arrays.asList(nameValuePair));
	}

	/**
	 * Form fields are encoded as UTF-8.
	 */
	protected UrlEncodedFormEntity encodeForm(List<BasicNameValuePair> nameValuePair) {
		return new UrlEncodedFormEntity(nameValuePair, StandardCharsets.UTF_8);
	}

	/**
	 * Returns the captcha image bytes for the user to solve before calling login. It loads the 4.0
	 * or the older portal, follows HTML redirects, then takes either a linked captcha image or an
	 * inline one; any failure is rethrown as a RuntimeException carrying only the message.
	 */
	public byte[] fetchCaptcha() {
		HttpEntity entity = null;
		InputStream content = null;
		try {
			HttpGet get = newGet(useVersion40 ? "https://portal.facturaelectronica.sat.gob.mx/" : "https://portalcfdi.facturaelectronica.sat.gob.mx/");
			CloseableHttpResponse response = execute(get);
			Document html = fetchDocument(readBody(response), get);

			Element byCaptcha = html.select("img[src*=jcaptcha]").first();
			if (byCaptcha != null) {
				// The src resolves against the portal page, and newGet leaves last* there, so login
				// posts to that page.
				HttpGet imgGet = newGet(resolveUrl(byCaptcha.attr("src")), false);
				response = execute(imgGet);
				entity = response.getEntity();
				Header contentType = entity.getContentType();
				// A response that is not an image, such as an HTML error page, is rejected rather
				// than handed back as picture bytes.
				if (!contentType.getValue().toLowerCase().contains("image/")) {
					throw new RuntimeException("No se pudo obtener la imagen para mostrar la palabra de seguridad");
				}
				content = entity.getContent();
				return IOUtils.toByteArray(content);
			}

			// Second layout: the image is embedded inline in the src attribute; the first 23
			// characters are dropped and the rest is base64-decoded.
			byCaptcha = html.select("label[id=divCaptcha]").first();
			if (byCaptcha == null) {
				throw new RuntimeException("El SAT ha modificado su inicio de sesión con contraseña, espere una actualización de CoFac");
			}
			byte[] imageBytes = CertificateUtils.decodeBase64(StringUtils.substring(byCaptcha.select("img").first().attr("src"), 23));
			return imageBytes;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally {
			IOUtils.closeQuietly(content);
			if (entity != null) {
				EntityUtils.consumeQuietly(entity);
			}
		}
	}

	/**
	 * Posts the credentials to the page fetchCaptcha left in lastUrl, so fetchCaptcha has to run
	 * first. A null return means the login succeeded; a byte array is a fresh captcha to solve and
	 * pass to another call; an exception means terms must be accepted or the input was rejected.
	 */
	public byte[] login(String password, String captcha) {
		try {
			HttpPost post = newPost(lastUrl);
			post.setEntity(encodeForm(new BasicNameValuePair("option", "credential")
					, new BasicNameValuePair("Ecom_User_ID", rfc)
					, new BasicNameValuePair("Ecom_Password", password)
					, new BasicNameValuePair("userCaptcha", captcha)
					, new BasicNameValuePair("submit", "Enviar")
			));

			Document welcome = fetchDocument(readBody(execute(post)), post);
			if (welcome.select("input[id=idcheckTC]").first() != null) {
				// Terminos y condiciones de uso
				state = STATE_CONNECTED;
				// state was just set to connected so that close runs onDisconnect before the
				// client is closed and the terms error is thrown.
				close();
				throw new RuntimeException("Se requiere que firme el contrato de TÉRMINOS Y CONDICIONES DE USO en el servicio de facturación del SAT para versión " + (useVersion40 ? "4.0" : "3.3"));
			}
			String loginSuccess = welcome.toString();

			// This marker means the portal failed the session; the client is rebuilt and a new
			// captcha comes back, so the caller retries with a new answer.
			if (StringUtils.contains(loginSuccess, "NetIQ Access Manager")) {
				System.err.println("Inicio erróneo, reiniciando");
				reset();
				return fetchCaptcha();
			}

			// An IDPLogin field still on the page means the post went back to the login form; a
			// new captcha is returned when the page has one, otherwise the credentials are
			// reported as invalid.
			Elements inputs = welcome.getElementsByAttributeValue("name", "IDPLogin");
			if (inputs != null && inputs.size() > 0) {
				// Seguimos dentro del login, volvemos a pedir captcha
				Element byCaptcha = welcome.select("img[src*=jcaptcha]").first();
				if (byCaptcha != null) {
					HttpGet imgGet = newGet(resolveUrl(byCaptcha.attr("src")), false);
					HttpEntity entity = execute(imgGet).getEntity();
					Header contentType = entity.getContentType();
					if (!contentType.getValue().toLowerCase().contains("image/")) {
						throw new RuntimeException("No se pudo obtener la imagen para mostrar la palabra de seguridad");
					}
					return IOUtils.toByteArray(entity.getContent());
				}

				Element label = welcome.select("label[id=divCaptcha]").first();
				if (label != null) {
					HttpEntity entity = null;
					InputStream content = null;
					try {
						byte[] imageBytes =
								CertificateUtils.decodeBase64(StringUtils.substring(label.select("img").first().attr("src"), 23));
						return imageBytes;
					} catch (Exception e) {
						e.printStackTrace();
						throw new RuntimeException(e.getMessage());
					} finally {
						IOUtils.closeQuietly(content);
						if (entity != null) {
							EntityUtils.consumeQuietly(entity);
						}
					}
				}

				throw new RuntimeException("El RFC o la contraseña o la palabra de seguridad son inválidos");
			}

			// Subclasses see the landing page before state and lastAccess are set.
			onPage(Jsoup.parse(loginSuccess));

			state = STATE_CONNECTED;
			lastAccess = new Date();

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
		return null;
	}

	/**
	 * Stores the certificate, key and password for the getters, then starts the retry loop at
	 * attempt 1.
	 */
	public void loginWithFiel(byte[] certificate, byte[] privateKey, String password) {
		this.certificate = certificate;
		this.privateKey = privateKey;
		this.password = password;
		loginWithFiel(certificate, privateKey, password, 1);
	}

	/**
	 * Flow: load the portal, pull the identity-provider URL out of its script, read the hidden
	 * fields of that page, sign a token with the private key, and post everything back; the result
	 * is checked for a terms page or an error screen before onPage runs.
	 */
	private void loginWithFiel(byte[] certificate, byte[] privateKey, String password, int tryN) {
		try {
			HttpGet get = newGet(useVersion40 ? "https://portal.facturaelectronica.sat.gob.mx/" : "https://portalcfdi.facturaelectronica.sat.gob.mx/");
			CloseableHttpResponse response = execute(get);
			Document html = fetchDocument(readBody(response), get);
			String start = html.toString();
			if (StringUtils.contains(start, "NetIQ Access Manager")) {
				System.err.println("Inicio erróneo, reiniciando");
				// tryN starts at 1 and is incremented after each reset, so the marker triggers up
				// to 5 resets and the sixth sighting (tryN 6 greater than 5) throws.
				if (tryN > MAX_RETRIES) {
					throw new RuntimeException("(" + MAX_RETRIES + ") El SAT respondió que el inició de sesión con FIEL fué inválido, intente en unos minutos");
				}
				reset();
				loginWithFiel(certificate, privateKey, password, ++tryN);
				return;
			}
			// Without the certificate button script the page is either not HTML at all, whose raw
			// text goes into the message, or an HTML page from which the login URL cannot be
			// found.
			int i = StringUtils.indexOf(start, "$('#buttonFiel')");
			if (i < 0) {
				if (!StringUtils.contains(start, "<html>") && !StringUtils.contains(start, "<HTML>")) {
					// No esta regresando nada!
					throw new RuntimeException("Error al ingresar al servicio del SAT: \r\n" + start);
				}
				throw new RuntimeException("Ocurrió un error al ingresar por FIEL, verifique directamente en la página que el servicio del SAT esté operando");
			}
			// Only the 150 characters starting at the first attr after the button selector are
			// scanned for the URL.
			i = StringUtils.indexOf(start, "attr", i);
			String idpLoginUrl = StringUtils.substring(start, i, i + 150);
			StringBuilder sb = new StringBuilder();
			char[] chars = idpLoginUrl.toCharArray();
			// La URL es el texto entre la tercera y la cuarta comilla simple
			int quoteCount = 0;
			// For attr('x', '/p/q') the quotes around x count 1 and 2, the third opens /p/q and
			// the fourth stops the copy, giving /p/q.
			for (char ch : chars) {
				if (quoteCount == 3) {
					if (ch == '\'') {
						break;
					}
					sb.append(ch);
				} else {
					if (ch == '\'') {
						quoteCount++;
					}
				}
			}
			String idpUrl = resolveUrl(sb.toString());
			// Fetched with state updates, so the POST below and any relative redirects resolve
			// against this identity-provider page.
			HttpGet idpGet = newGet(idpUrl);

			String idp = readBody(execute(idpGet));
			Document htmlIdp = Jsoup.parse(idp);
			// Each missing field yields an empty string, because attr on an empty selection
			// returns "".
			String tokenuuid = htmlIdp.select("input[id=tokenuuid]").attr("value");
			String credentialsRequired = htmlIdp.select("input[id=credentialsRequired]").attr("value");
			String guid = htmlIdp.select("input[id=guid]").attr("value");
			String ks = htmlIdp.select("input[id=ks]").attr("value");
			String seeder = htmlIdp.select("input[id=seeder]").attr("value");
			String arc = htmlIdp.select("input[id=arc]").attr("value");
			String tan = htmlIdp.select("input[id=tan]").attr("value");
			String placer = htmlIdp.select("input[id=placer]").attr("value");
			String secuence = htmlIdp.select("input[id=secuence]").attr("value");
			String urlApplet = htmlIdp.select("input[id=urlApplet]").attr("value");
			htmlIdp.select("input[id=fert]").attr("value");

			// The token is tokenuuid|rfc|cid, with cid taken from the certificate serial number.
			X509Certificate x509 = CertificateUtils.readCertificate(certificate);
			String cid = CertificateUtils.toByteString(x509.getSerialNumber());
			String token = tokenuuid + "|" + rfc + "|" + cid;

			PrivateKey privateKeyPKCS8 = CertificateUtils.decryptPrivateKey(privateKey, password);

			// The signature is base64-encoded, and that base64 text is encoded again; the token is
			// encoded once, joined to the signature as token#signature, and the joined string is
			// encoded a final time, whitespace removed at each step.
			Signature signature = Signature.getInstance("Sha1withRSA");
			signature.initSign(privateKeyPKCS8);
			signature.update(token.getBytes());
			String firma = CertificateUtils.removeWhitespace(CertificateUtils.encodeBase64(signature.sign()));
			byte[] firmaSha1Ba64 = firma.getBytes();
			String firmaBase64 = CertificateUtils.removeWhitespace(CertificateUtils.encodeBase64(firmaSha1Ba64));
			String tokenBase64 = CertificateUtils.removeWhitespace(CertificateUtils.encodeBase64(token.getBytes()));
			String composed = tokenBase64 + "#" + firmaBase64;
			String b64 = CertificateUtils.removeWhitespace(CertificateUtils.encodeBase64(composed.getBytes()));
			// fert is the certificate's expiry in UTC as yyMMddHHmmss plus Z; an expiry of 5 March
			// 2027 14:07:09 UTC gives 270305140709Z.
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			String sFecha = sdf.format(x509.getNotAfter());
			sFecha += "Z";

			HttpPost post = newPost(idpUrl);
			post.setEntity(encodeForm(
					new BasicNameValuePair("arc", arc)
					, new BasicNameValuePair("credentialsRequired", credentialsRequired)
					, new BasicNameValuePair("fert", sFecha)
					, new BasicNameValuePair("guid", guid)
					, new BasicNameValuePair("ks", ks)
					, new BasicNameValuePair("placer", placer)
					, new BasicNameValuePair("secuence", secuence)
					, new BasicNameValuePair("seeder", seeder)
					, new BasicNameValuePair("tan", tan)
					, new BasicNameValuePair("token", b64)
					, new BasicNameValuePair("urlApplet", urlApplet)
			));

			String fiel = readBody(execute(post));

			// The identity-provider GET is passed as the previous request; redirects found on the
			// response are followed before the page is inspected.
			Document mainMenu = fetchDocument(fiel, idpGet);

			if (mainMenu.select("input[id=idcheckTC]").first() != null) {
				// Terminos y condiciones de uso
				state = STATE_CONNECTED;
				close();
				throw new RuntimeException("Se requiere que firme el contrato de TÉRMINOS Y CONDICIONES DE USO en el servicio de facturación del SAT para versión " + (useVersion40 ? "4.0" : "3.3"));
			}

			// On the error screen the message is the text between the first pair of single quotes
			// after var error =; if that text is not found, a generic message is thrown instead.
			if (mainMenu.select("form[name=certform]").first() != null) {
				// Pantalla de error
				start = mainMenu.toString();
				i = StringUtils.indexOf(start, "var error =");
				if (i <= 0) {
					throw new RuntimeException("Ocurrió un error al ingresar por FIEL, por favor valide directamente en la página para conocer la causa");
				}
				i = StringUtils.indexOf(start, '\'', i);
				String message = StringUtils.substring(start, i + 1, StringUtils.indexOf(start, '\'', i + 1));
				throw new RuntimeException(message);
			}

			onPage(mainMenu);

			state = STATE_CONNECTED;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Se llama cuando se recibe una nueva página desde el servidor del SAT
	 *
	 * @param html el código HTML recibido
	 */
	abstract void onPage(Document html);

	/**
	 * onDisconnect runs only after a login set the state, and its exceptions are printed, not
	 * rethrown; the HTTP client is closed either way, but state is left unchanged.
	 */
	public void close() {
		try {
			if (state != STATE_NONE) {
				try {
					onDisconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			httpClient.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Se llama cuando se cierra la conexión con el SAT
	 */
	protected abstract void onDisconnect();

	protected CloseableHttpResponse execute(HttpRequestBase request) {
		return execute(request, false);
	}

	/**
	 * With nothrow true, any status is returned and the caller must read or close the response.
	 */
	protected CloseableHttpResponse execute(HttpRequestBase request, boolean nothrow) {
		try {
			CloseableHttpResponse response = httpClient.execute(request);
			final int sc = response.getStatusLine().getStatusCode();
			// Only statuses below 300 count as success by default, so a 3xx that the client did
			// not follow is treated as an error.
			if (sc < 300 || nothrow) {
				lastAccess = new Date();
				return response;
			}
			// The body is read, which closes the response, before the debug file is written;
			// failures while writing the file are printed and do not hide the status error thrown
			// afterwards.
			String message = readBody(response);
			// Guardar para depuración
			try {
				// The file is deleted when the JVM exits; it holds the request line, headers, any
				// form body and the response text.
				File tempFile = File.createTempFile("SAT_RESPONSE", ".txt");
				tempFile.deleteOnExit();
				StringBuilder visorSat = new StringBuilder();
				visorSat.append("Target: " + request.toString());
				visorSat.append(System.getProperty("line.separator"));
				for (Header header : request.getAllHeaders()) {
					visorSat.append(header.getName());
					visorSat.append(":");
					visorSat.append(header.getValue());
					visorSat.append(System.getProperty("line.separator"));
				}
				if (request instanceof HttpPost) {
					HttpPost post = (HttpPost) request;
					visorSat.append(describeEntity(post.getEntity()));
					visorSat.append(System.getProperty("line.separator"));
				}
				visorSat.append(message);
				FileUtils.writeStringToFile(tempFile,visorSat.toString());
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			throw new RuntimeException(String.format("Problema en la comunicación con el SAT, Error %s %s", sc, response.getStatusLine().getReasonPhrase()));
		} catch (SocketTimeoutException e) {
			// With the 90 000 ms socket timeout the message reports 1.5 minutes.
			double minutes = (double) requestConfig.getSocketTimeout() / (60.0 * 1000.0);
			throw new RuntimeException("SocketTimeout: Se perdió la conexión con el SAT despues de " + minutes + " minutos, por favor intente de nuevo mas tarde");
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			log.debug("End " + request.getURI().toString() + ": " + FormatUtils.FullDateTimeSecsFormat.format(new Date()));
		}
	}

	/**
	 * Form entities are rewritten with masked values; any other entity is written out whole
	 * through writeTo.
	 */
	private static String describeEntity(HttpEntity entity) throws IOException {
		if (entity instanceof UrlEncodedFormEntity) {
			List<NameValuePair> pairs = new ArrayList<>();
			for (NameValuePair pair : URLEncodedUtils.parse(entity)) {
				String name = pair.getName();
				// Any field whose name contains password, in any case, or equals token ignoring
				// case, gets **** instead of its value.
				if (StringUtils.containsIgnoreCase(name, "password") || "token".equalsIgnoreCase(name)) {
					pairs.add(new BasicNameValuePair(name, "****"));
				} else {
					pairs.add(pair);
				}
			}
			return URLEncodedUtils.format(pairs, StandardCharsets.UTF_8);
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		entity.writeTo(baos);
		String body = baos.toString();
		IOUtils.closeQuietly(baos);
		return body;
	}

	/**
	 * Realiza seguimiento de redirecciones pero usando Jsoup
	 *
	 * @param html el código HTML recibido
	 * @param get  la última petición realizada
	 * @return el último HTML recibido
	 */
	protected Document fetchDocument(String html, HttpRequestBase get) {
		// Each redirect found is executed and its page parsed in turn, so this returns the first
		// page on which findRedirect finds no redirect; every hop built with state updates moves
		// lastUrl and the base path.
		Document response = Jsoup.parse(html);
		HttpRequestBase nextRedirect = get;
		while ((nextRedirect = findRedirect(response, nextRedirect)) != null) {
			html = readBody(execute(nextRedirect));
			response = Jsoup.parse(html);
		}
		return response;
	}

	/**
	 * Checks in order: a meta refresh, a form submitted from the first body script or the body
	 * onload, then a top or window location assignment; null when none matches. The request
	 * argument is not read.
	 */
	private HttpRequestBase findRedirect(Document html, HttpRequestBase lastGet) {

		// Por meta
		Element meta = html.select("meta[http-equiv=refresh]").first();
		if (meta != null) {
			String content = meta.attr("content");
			int i = StringUtils.indexOf(content, "url");
			if (i >= 0) {
				// Skips url and the character after it, so a content of 0;url=/a/b resolves /a/b.
				String url = resolveUrl(StringUtils.substring(content, i + 4));
				return newGet(url);
			}
		}

		Element body = html.select("body").first();
		if (body != null) {
			String redirect = "";
			Element script = body.select("script").first();
			// Only the first script in the body is examined, with HTML comment markers stripped
			// from its text.
			if (script != null && script.childNodeSize() > 0) {
				redirect = html.select("body").first().select("script").first().childNode(0).toString().trim();
				if (redirect.startsWith("<!--")) {
					redirect = StringUtils.substring(redirect, 4);
				}
				if (redirect.endsWith("-->")) {
					redirect = StringUtils.substring(redirect, 0, redirect.length() - 4);
				}
				redirect = StringUtils.trimToEmpty(redirect);
			} else if (body.attr("onload") != null) {
				redirect = body.attr("onload");
			}

			if (redirect.startsWith("document.forms") && redirect.contains("submit()")) {
				String name = null;
				String action = null;
				Element form = null;
				// n is the text between the first [ and the first ]: document.forms[0].submit()
				// selects the first form on the page, while document.forms["f"].submit() selects
				// the form named f.
				int i = StringUtils.indexOf(redirect, '[');
				int end = StringUtils.indexOf(redirect, ']');
				String n = StringUtils.substring(redirect, i + 1, end);

				if (n.charAt(0) != '"') {
					// Buscar solo el formulario de la página
					form = body.select("form").first();
				} else {
					name = StringUtils.substring(n, 1, n.length() - 1);
					form = body.select("form[name=" + name + "]").first();
				}
				if (form != null) {
					action = form.attr("action");
					// A POST carries every input that has a name, with trimmed values; any other
					// method becomes a GET to the action.
					if (form.hasAttr("method") && form.attr("method").equalsIgnoreCase("post")) {
						// Vamos a enviar el post
						HttpPost post = newPost(resolveUrl(action));
						List<Element> ipnuts = form.select("input");
						if (ipnuts.size() > 0) {
							List<BasicNameValuePair> pairs = new ArrayList<>();
							for (Element ipnut : ipnuts) {
								if (ipnut.hasAttr("name")) {
									pairs.add(new BasicNameValuePair(ipnut.attr("name"), StringUtils.trimToEmpty(ipnut.attr("value"))));
								}
							}
							post.setEntity(encodeForm(pairs));
						}
						return post;
					}

					return newGet(resolveUrl(action));
				}
			}

			// GET
			if (redirect.startsWith("top.location.href")) {
				// The URL is the text between the first and the last single quote in the script.
				return newGet(resolveUrl(StringUtils.substring(redirect, StringUtils.indexOf(redirect, '\'') + 1, StringUtils.lastIndexOf(redirect, '\''))));
			}
			// GET
			if (redirect.startsWith("window.location.href")) {
				return newGet(resolveUrl(StringUtils.substring(redirect, StringUtils.indexOf(redirect, '\'') + 1, StringUtils.lastIndexOf(redirect, '\''))));
			}
		}
		return null;
	}

	/**
	 * Only a URL starting with https is taken as absolute; one starting with / gets the last
	 * scheme and host, and anything else is appended to the last directory as well. An empty
	 * string throws on charAt.
	 */
	protected String resolveUrl(String url) {
		if (url.startsWith("https")) {
			return url;
		}
		if (url.charAt(0) == '/') {
			return getLastScheme() + "://" + getLastHost() + url;
		}
		return getLastScheme() + "://" + getLastHost() + getLastPath() + url;
	}

	protected String readBody(CloseableHttpResponse response) {
		return readBody(response, true);
	}

	/**
	 * The body comes back trimmed, so a whitespace-only body gives "". The entity is consumed and
	 * the response closed whichever value close has.
	 */
	protected String readBody(CloseableHttpResponse response, boolean close) {
		HttpEntity entity = response.getEntity();
		String body;
		try {
			body = StringUtils.trimToEmpty(EntityUtils.toString(entity));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		EntityUtils.consumeQuietly(entity);
		closeResponse(response);
		return body;
	}

	/**
	 * Only builds the path and creates directories. It does not write the file. Row 3, issuer name "N",
	 * serie "A", folio "12" gives <tmp>/cofac_satxml/<group>/3_N_A12.xml, and a null serie or
	 * folio becomes "".
	 */
	public File prepareXmlFile(int row, String group, TaxBaseNode taxBase) {
		File mainDir = new File(System.getProperty("java.io.tmpdir"), "cofac_satxml");
		if (!mainDir.exists()) {
			if (!mainDir.mkdirs()) {
				throw new RuntimeException("Falla al crear el directorio temporal de almacenamiento de xml timbrados 1");
			}
		}
		File dir = new File(mainDir, group);
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new RuntimeException("Falla al crear el directorio temporal de almacenamiento de xml timbrados por categoria");
			}
		}

		// StringBuilder turns a null issuer name into the text null, while serie and folio pass
		// through trimToEmpty.
		StringBuilder sb = new StringBuilder();
		sb.append(row);
		sb.append("_");
		sb.append(taxBase.getEmisorDetail().getNombre());
		sb.append("_");
		sb.append(StringUtils.trimToEmpty(taxBase.getSerie()));
		sb.append(StringUtils.trimToEmpty(taxBase.getFolio()));
		sb.append(".xml");
		return new File(dir, sb.toString());
	}

	/**
	 * Close failures are printed and not rethrown; a null response is ignored.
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

	/**
	 * Reads records of the form length|tag|key|value: the digits before the first | give the
	 * length, the tag is skipped, the key runs to the next |, and exactly that many characters are
	 * taken as the value.
	 */
	protected Map<String, String> parseKeyValues(String params) {
		Map<String, String> values = new HashMap<String, String>();
		final int findTam = 0;
		final int findTag = 1;
		final int findSep = 2;
		final int findValue = 3;

		char[] chars = params.toCharArray();
		int state = findTam;
		StringBuilder word = new StringBuilder();
		int len = 0;
		for (int i = 0; i < chars.length; i++) {
			char ch = chars[i];

			switch (state) {

				case findTam:
					if (ch == '|') {
						// A non-numeric length throws NumberFormatException.
						len = Integer.parseInt(word.toString());
						state = findTag;
						word = new StringBuilder();
					} else {
						word.append(ch);
					}
					break;
				case findTag:
					if (ch == '|') {
						state = findSep;
					}
					break;
				case findSep:
					if (ch == '|') {
						state = findValue;
					} else {
						word.append(ch);
					}
					break;
				// For 3|x|key|abc|, this case starts on a, copies abc, and the loop's own
				// increment then skips the | that follows. A length running past the end of the
				// input throws ArrayIndexOutOfBoundsException.
				case findValue:
					// Buscar el valor hasta la cantidad de len
					int lastIndex = i + len;
					StringBuilder buff = new StringBuilder();
					while (i < lastIndex) {
						buff.append(chars[i++]);
					}
					values.put(word.toString(), buff.toString());
					state = findTam;
					word = new StringBuilder();
					break;
			}
		}

		return values;
	}

	/**
	 * Returns the trimmed value of the single element with this name, "" when there is none, and
	 * throws when the name is used more than once.
	 */
	protected String getInputValue(Document html, String name) {
		Elements inputs = html.getElementsByAttributeValue("name", name);
		if (inputs.size() > 1) {
			throw new RuntimeException("Existe mas de 1 elemento con el nombre '" + name + "'");
		}
		String value = "";
		if (inputs.size() == 1) {
			value = StringUtils.trimToEmpty(inputs.get(0).attr("value"));
		}
		return value;
	}

	/**
	 * Lists, for each interface that is up, one [name (display name)=address] entry per address;
	 * on any exception the message is printed and "" is returned.
	 */
	public static String getNetworkAddresses() {
		String result = null;
		Enumeration<NetworkInterface> interfaces = null;
		try {
			interfaces = NetworkInterface.getNetworkInterfaces();
			StringBuilder sb = new StringBuilder();
			while (interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				if (ni.isUp()) {
					Enumeration<InetAddress> adds = ni.getInetAddresses();
					while (adds.hasMoreElements()) {
						sb.append("[");
						sb.append(ni.getName());
						sb.append(" (");
						sb.append(ni.getDisplayName());
						sb.append(")");
						sb.append("=");
						sb.append(adds.nextElement().toString());
						sb.append("]");
					}
				}
			}
			result = sb.toString();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return result != null ? result : "";
	}

	/**
	 * Same listing, with one entry per interface that is up and has a hardware address, each byte
	 * shown as two hex digits joined by dashes, e.g. 0A-1B-2C.
	 */
	public static String getMacAddresses() {
		Enumeration<NetworkInterface> interfaces = null;
		try {
			interfaces = NetworkInterface.getNetworkInterfaces();
			StringBuilder sb = new StringBuilder();
			while (interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				if (ni.isUp()) {
					byte[] mac = ni.getHardwareAddress();
					if (mac != null) {
						sb.append("[");
						sb.append(ni.getName());
						sb.append(" (");
						sb.append(ni.getDisplayName());
						sb.append(")");
						sb.append("=");
						String str = "";
						for (int i = 0; i < mac.length; i++) {
							str += String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : "");
							sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
						}
						sb.append("]");
					}
				}
			}
			return sb.toString();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return "";
	}
}

package group.cottrell.forms.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import group.cottrell.android.forms.data.Resource;
import group.cottrell.android.forms.net.ServerConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Replacement forms server for the app in src/main. The app's own server can't be had here, so
 * this small stand-in on the JDK's com.sun.net.httpserver serves every request the app makes
 * (paths, statuses and XML as the app's net classes use them), from its state alone:
 * <ul>
 * <li>devices and organisations: an assignment request for a known organisation key leaves the
 * device pending until the admin approves it; an unknown key gets 400, and the key of an
 * organisation that the admin moved to another server a 303 naming that server; a sign-up creates an
 * organisation and joins the device; a cancel forgets the device; a device that is not assigned
 * (never, or removed by the admin) gets 404 on its lists with the error header naming it, and a
 * request to join or sign up from an assigned device gets 409 with that header;</li>
 * <li>per organisation: forms (list, versions, definitions), forms dispatched to one device
 * (one-shot, closed by that device's submission), resources (bytes, MD5, reference data) and a
 * theme;</li>
 * <li>submissions and their binaries, kept on disk as received; event and diagnostics uploads,
 * appended to files;</li>
 * <li>web sign-in: a code that the admin issued is accepted once, any other refused.</li>
 * </ul>
 * Starting data: one folder (stubs/server/data) holding organisation.xml and the files it names.
 * What it receives goes to a work folder. Admin actions are plain requests under /admin (see
 * handleAdmin). It listens on 127.0.0.1 only.
 * <p>
 * Start: {@code java ... group.cottrell.forms.server.FormsServer [port] [data folder] [work folder]}
 * (port 0 picks a free port); tests call {@link #start(File, File, int)} and {@link #stop()}.
 */
public final class FormsServer {

	/** The app reads its error header by exact name, so it comes from the app's own constant. */
	private static final String ERROR_HEADER = ServerConnection.DEVICE_MAGIC_ERROR_HEADER_KEY;

	/** The generated-content MIME type that the app loads as reference data. */
	private static final String REFERENCE_DATA_MIME_TYPE = Resource.DEVICE_MAGIC_REFERNCE_DATA_MIME_TYPE;

	/**
	 * The root of a redirect reply: the app's own prefix, as in its error header name, with
	 * "_server_redirection".
	 */
	private static final String REDIRECT_ROOT = ERROR_HEADER.substring(0, ERROR_HEADER.lastIndexOf('-'))
			.toLowerCase(Locale.ROOT).replace('-', '_') + "_server_redirection";

	private static final String XML = "application/xml; charset=utf-8";

	private static final String TEXT = "text/plain; charset=utf-8";

	private static final int NOT_ASSIGNED = 1;
	private static final int PENDING = 2;
	private static final int ASSIGNED = 3;

	private static final int MIN_EMAIL_LENGTH = 6;

	private static final class Device {
		final String id;
		int status;
		String operator;
		Organisation organisation;

		Device(String id) {
			this.id = id;
		}
	}

	/** A copy of a dispatch-only form sent to one device, under its own form identifier. */
	private static final class Dispatch {
		final long identifier;
		final String deviceId;
		final String title;
		final Organisation.FormEntry template;

		Dispatch(long identifier, String deviceId, String title, Organisation.FormEntry template) {
			this.identifier = identifier;
			this.deviceId = deviceId;
			this.title = title;
			this.template = template;
		}
	}

	/** Thrown by a handler to answer with a status and a plain-text reason. */
	private static final class Reply extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;

		Reply(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private HttpServer http;
	private ExecutorService executor;
	private final File workFolder;

	// state, guarded by this
	private final Map<String, Organisation> organisations = new LinkedHashMap<String, Organisation>();
	private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	private final Map<Long, Dispatch> dispatches = new LinkedHashMap<Long, Dispatch>();
	private final Set<String> webSignInCodes = new HashSet<String>();
	/** Organisation keys that the admin moved to another server, with that server's URL. */
	private final Map<String, String> movedOrganisations = new HashMap<String, String>();
	private long nextDispatchIdentifier = 10001;
	private int nextOrganisationNumber = 2001;
	private final SecureRandom random = new SecureRandom();

	private FormsServer(File dataFolder, File workFolder, int port) throws Exception {
		Organisation organisation = Organisation.load(dataFolder);
		organisations.put(organisation.key, organisation);
		this.workFolder = workFolder;
		Files.createDirectories(workFolder.toPath());

		listen(port);
	}

	private void listen(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newFixedThreadPool(4);
		http.setExecutor(executor);
		http.createContext("/", this::handle);
	}

	/**
	 * @param port 0 for a free port
	 */
	public static FormsServer start(File dataFolder, File workFolder, int port) throws Exception {
		FormsServer server = new FormsServer(dataFolder, workFolder, port);
		server.http.start();
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The URL to give the app as its private server. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/** After stop(): listens again on the same port with the state it had, as a server back from an outage. */
	public void restart() throws IOException {
		listen(http.getAddress().getPort());
		http.start();
	}

	public static void main(String[] args) throws Exception {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8080;
		File data = new File((args.length > 1) ? args[1] : "stubs/server/data");
		File work = new File((args.length > 2) ? args[2] : "target/forms-server");
		FormsServer server = start(data, work, port);
		System.out.println("Forms server on " + server.getBaseUrl() + " (data " + data + ", received files in " + work + ")");
		if (headersMap == null) {
			System.out.println("Warning: the error header goes out in the JDK's case; run with "
					+ "--add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED for the exact name");
		}
	}

	// Dispatch /////////////////////////////////////////////////

	private void handle(HttpExchange exchange) throws IOException {
		int status = 500;
		try {
			byte[] body = readAll(exchange.getRequestBody());
			String method = exchange.getRequestMethod();
			List<String> path = new ArrayList<String>();
			for (String segment : exchange.getRequestURI().getPath().split("/")) {
				if (!segment.isEmpty()) {
					path.add(segment);
				}
			}
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			synchronized (this) {
				status = route(exchange, method, path, query, body);
			}
		} catch (Reply reply) {
			status = reply.status;
			send(exchange, status, TEXT, (reply.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			status = 500;
			send(exchange, 500, TEXT, (e.toString() + "\n").getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
			log("requests.log", timestamp() + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status + "\n");
		}
	}

	private int route(HttpExchange ex, String method, List<String> path, Map<String, String> query, byte[] body) throws Exception {
		String first = path.isEmpty() ? "" : path.get(0);
		int n = path.size();
		if (first.equals("users") && n == 1 && method.equals("POST")) {
			return signUp(ex, body);
		}
		if (first.equals("clients")) {
			if (n == 1 && method.equals("POST")) {
				return requestAssignment(ex, body);
			}
			if (n >= 2) {
				return handleDevice(ex, method, path.get(1), path.subList(2, n), query, body);
			}
		}
		if (first.equals("api") && n == 5 && path.get(1).equals("v1") && path.get(2).equals("clients")
				&& path.get(4).equals("authenticate_web_client") && method.equals("POST")) {
			return authenticateWebClient(ex, path.get(3), body);
		}
		if (first.equals("receiver") && n >= 2 && method.equals("POST")) {
			File file = uniqueFile(folder(new File(workFolder, "received"), path.subList(1, n).toArray(new String[n - 1])),
					"submission", ".xml");
			Files.write(file.toPath(), body);
			return send(ex, 201, XML, "<ok/>".getBytes(StandardCharsets.UTF_8));
		}
		if (first.equals("admin")) {
			return handleAdmin(ex, method, path.subList(1, n), query);
		}
		throw new Reply(404, "no such resource");
	}

	private int handleDevice(HttpExchange ex, String method, String deviceId, List<String> rest, Map<String, String> query,
			byte[] body) throws Exception {
		int n = rest.size();
		if (n == 0 && method.equals("GET")) {
			return checkAssignment(ex, deviceId);
		}
		if (n == 0 && method.equals("DELETE")) {
			devices.remove(deviceId);
			return send(ex, 200, TEXT, "removed\n".getBytes(StandardCharsets.UTF_8));
		}
		String what = (n == 0) ? "" : rest.get(0);
		if (n == 1 && what.equals("events") && method.equals("POST")) {
			appendDeviceLog(deviceId, "events.log", body);
			return send(ex, 200, XML, "<ok/>".getBytes(StandardCharsets.UTF_8));
		}
		if (n == 1 && what.equals("append_to_diagnostics_log") && method.equals("POST")) {
			appendDeviceLog(deviceId, "diagnostics.log", body);
			return send(ex, 200, TEXT, "appended\n".getBytes(StandardCharsets.UTF_8));
		}

		Device device = devices.get(deviceId);
		if (device == null || device.status != ASSIGNED) {
			return conflict(ex, 404, "device " + deviceId + " is not assigned here");
		}
		Organisation organisation = device.organisation;

		if (what.equals("forms") && method.equals("GET")) {
			if (n == 1) {
				return send(ex, 200, XML, formsList(ex, device).getBytes(StandardCharsets.UTF_8));
			}
			if (n == 2) {
				File definition = formDefinition(device, parseId(rest.get(1)));
				if (definition == null) {
					throw new Reply(404, "no such form");
				}
				return send(ex, 200, XML, Files.readAllBytes(definition.toPath()));
			}
		}
		if (what.equals("resources") && method.equals("GET")) {
			if (n == 1) {
				return send(ex, 200, XML, resourcesList(organisation).getBytes(StandardCharsets.UTF_8));
			}
			if (n == 2) {
				Organisation.ResourceEntry resource = organisation.resource(parseId(rest.get(1)));
				if (resource == null) {
					throw new Reply(404, "no such resource");
				}
				if ("true".equals(query.get("generated"))) {
					if (resource.referenceData == null) {
						throw new Reply(404, "no generated content");
					}
					return send(ex, 200, REFERENCE_DATA_MIME_TYPE, resource.referenceData);
				}
				return send(ex, 200, resource.mimeType, resource.content);
			}
		}
		if (what.equals("themes") && n == 2 && method.equals("GET")) {
			Organisation.ThemeEntry theme = organisation.themes.get(rest.get(1));
			if (theme == null) {
				throw new Reply(404, "no such theme");
			}
			StringBuilder xml = new StringBuilder("<theme>");
			for (String color : theme.colors) {
				element(xml, "color", color);
			}
			element(xml, "logo", Base64.getEncoder().encodeToString(theme.logo));
			xml.append("</theme>");
			return send(ex, 200, XML, xml.toString().getBytes(StandardCharsets.UTF_8));
		}
		if (what.equals("submissions") && n >= 2 && method.equals("POST")) {
			File folder = folder(new File(workFolder, "submissions"), deviceId, rest.get(1));
			if (n == 2) {
				return receiveSubmission(ex, device, folder, query.get("form"), body);
			}
			if (n == 4 && rest.get(2).equals("binaries")) {
				File binary = binaryFile(folder, rest.get(3));
				Files.createDirectories(binary.getParentFile().toPath());
				Files.write(binary.toPath(), body);
				return send(ex, 201, XML, "<ok/>".getBytes(StandardCharsets.UTF_8));
			}
			if (n == 5 && rest.get(2).equals("binaries") && rest.get(4).equals("verify")) {
				File binary = binaryFile(folder, rest.get(3));
				String md5 = query.get("md5");
				if (!binary.isFile() || md5 == null || !md5.equalsIgnoreCase(Organisation.md5(Files.readAllBytes(binary.toPath())))) {
					throw new Reply(409, "binary " + rest.get(3) + " is not held with that MD5");
				}
				return send(ex, 200, XML, "<ok/>".getBytes(StandardCharsets.UTF_8));
			}
		}
		throw new Reply(404, "no such resource");
	}

	// Devices and organisations ////////////////////////////////

	/** POST /clients: a join request for an organisation key. */
	private int requestAssignment(HttpExchange ex, byte[] body) throws Exception {
		Element request = parse(body, "client_assignment");
		String deviceId = text(request, "client_id");
		if (deviceId.isEmpty()) {
			throw new Reply(422, "no client_id");
		}
		String orgKey = text(request, "organization_id");
		Organisation organisation = organisations.get(orgKey);
		if (organisation == null && movedOrganisations.containsKey(orgKey)) {
			// 303 without a Location header (the app reads the body): the key lives on that server now
			StringBuilder xml = new StringBuilder("<").append(REDIRECT_ROOT).append('>');
			element(xml, "server_url", movedOrganisations.get(orgKey));
			xml.append("</").append(REDIRECT_ROOT).append('>');
			return send(ex, 303, XML, xml.toString().getBytes(StandardCharsets.UTF_8));
		}
		if (organisation == null) {
			throw new Reply(400, "unknown organization_id");
		}
		Device device = devices.get(deviceId);
		if (device != null && device.status == ASSIGNED) {
			return conflict(ex, 409, "device " + deviceId + " is already assigned to " + device.organisation.name);
		}
		device = new Device(deviceId);
		device.status = PENDING;
		device.operator = text(request, "operator_name");
		device.organisation = organisation;
		devices.put(deviceId, device);
		return send(ex, 202, XML, "<ok/>".getBytes(StandardCharsets.UTF_8));
	}

	/** POST /users: a new organisation, with the signing-up device as its first assigned device. */
	private int signUp(HttpExchange ex, byte[] body) throws Exception {
		Element account = parse(body, "account");
		String deviceId = text(account, "client_id");
		String email = text(account, "email");
		String organisationName = text(account, "organization");
		if (deviceId.isEmpty()) {
			throw new Reply(422, "no client_id");
		}
		Device device = devices.get(deviceId);
		if (device != null && device.status == ASSIGNED) {
			return conflict(ex, 409, "device " + deviceId + " is already assigned to " + device.organisation.name);
		}

		String error = null;
		if (email.length() < MIN_EMAIL_LENGTH) {
			error = "User_Email[TOO_SHORT]";
		} else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			error = "User_Email[INVALID]";
		} else if (emailTaken(email)) {
			error = "User_Email[TAKEN]";
		} else if (!organisationName.matches(".*[\\p{L}\\p{N}].*")) {
			// a name without a letter or digit names no organisation
			error = "Organization_Name[MISSING]";
		}
		if (error != null) {
			return send(ex, 422, XML, ("<errors><error>" + error + "</error></errors>").getBytes(StandardCharsets.UTF_8));
		}

		String key;
		do {
			key = "ORG-" + nextOrganisationNumber++;
		} while (organisations.containsKey(key));
		Organisation organisation = new Organisation(key, organisationName, email, "");
		organisations.put(key, organisation);

		device = new Device(deviceId);
		device.status = ASSIGNED;
		device.operator = text(account, "name");
		device.organisation = organisation;
		devices.put(deviceId, device);
		return send(ex, 201, XML, "<ok/>".getBytes(StandardCharsets.UTF_8));
	}

	private boolean emailTaken(String email) {
		for (Organisation organisation : organisations.values()) {
			if (email.equalsIgnoreCase(organisation.email)) {
				return true;
			}
		}
		return false;
	}

	/** GET /clients/{id}: 1 not assigned, 2 pending, 3 assigned. */
	private int checkAssignment(HttpExchange ex, String deviceId) throws IOException {
		Device device = devices.get(deviceId);
		StringBuilder xml = new StringBuilder("<client_assignment>");
		element(xml, "status_id", Integer.toString(device == null ? NOT_ASSIGNED : device.status));
		if (device != null) {
			element(xml, "operator_name", device.operator);
			element(xml, "organization_id", device.organisation.key);
			element(xml, "organization_name", device.organisation.name);
		}
		xml.append("</client_assignment>");
		return send(ex, 200, XML, xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	// Forms, resources, submissions ////////////////////////////

	private String formsList(HttpExchange ex, Device device) {
		Organisation organisation = device.organisation;
		StringBuilder xml = new StringBuilder("<forms_list themeIdentifier=\"").append(escape(organisation.themeIdentifier)).append("\">");
		for (Organisation.FormEntry form : organisation.forms.values()) {
			if (!form.dispatchOnly) {
				formElement(ex, xml, form.identifier, form.title, form, false);
			}
		}
		for (Dispatch dispatch : dispatches.values()) {
			if (dispatch.deviceId.equals(device.id)) {
				formElement(ex, xml, dispatch.identifier, dispatch.title, dispatch.template, true);
			}
		}
		return xml.append("</forms_list>").toString();
	}

	private void formElement(HttpExchange ex, StringBuilder xml, long identifier, String title, Organisation.FormEntry form,
			boolean oneshot) {
		xml.append("<form>");
		element(xml, "identifier", Long.toString(identifier));
		element(xml, "title", title);
		element(xml, "description", form.description);
		element(xml, "version", form.version);
		element(xml, "is_oneshot", Boolean.toString(oneshot));
		if (form.submissionUrl != null) {
			// a path on this server becomes an absolute URL on the address the app reached
			String url = form.submissionUrl.startsWith("/")
					? "http://" + ex.getRequestHeaders().getFirst("Host") + form.submissionUrl : form.submissionUrl;
			element(xml, "submission_url", url);
		}
		xml.append("</form>");
	}

	private File formDefinition(Device device, long identifier) {
		Organisation.FormEntry form = device.organisation.forms.get(identifier);
		if (form != null && !form.dispatchOnly) {
			return form.definition;
		}
		Dispatch dispatch = dispatches.get(identifier);
		return (dispatch != null && dispatch.deviceId.equals(device.id)) ? dispatch.template.definition : null;
	}

	private static String resourcesList(Organisation organisation) {
		StringBuilder xml = new StringBuilder("<resource_list defer_resources_download=\"false\">");
		for (Organisation.ResourceEntry resource : organisation.resources) {
			xml.append("<resource>");
			element(xml, "id", Long.toString(resource.id));
			element(xml, "identifier", resource.identifier);
			element(xml, "version", Integer.toString(resource.version));
			element(xml, "content_md5", resource.contentMd5);
			element(xml, "mime_type", resource.mimeType);
			if (resource.referenceData != null) {
				element(xml, "generated_content_md5", resource.referenceDataMd5);
				element(xml, "generated_mime_type", REFERENCE_DATA_MIME_TYPE);
			}
			element(xml, "description", resource.description);
			xml.append("</resource>");
		}
		return xml.append("</resource_list>").toString();
	}

	/**
	 * Keeps the document as received; a submission for a form dispatched to this device closes
	 * that dispatch.
	 */
	private int receiveSubmission(HttpExchange ex, Device device, File folder, String form, byte[] body) throws Exception {
		Files.createDirectories(folder.toPath());
		Files.write(new File(folder, "submission.xml").toPath(), body);
		if (form != null) {
			Dispatch dispatch = dispatches.get(parseId(form));
			if (dispatch != null && dispatch.deviceId.equals(device.id)) {
				dispatches.remove(dispatch.identifier);
			}
		}
		return send(ex, 201, XML, "<ok/>".getBytes(StandardCharsets.UTF_8));
	}

	private static File binaryFile(File submissionFolder, String binaryName) throws Reply {
		checkName(binaryName);
		return new File(new File(submissionFolder, "binaries"), binaryName + ".jpg");
	}

	// Web sign-in //////////////////////////////////////////////

	/** An issued code signs in once, from an assigned device. */
	private int authenticateWebClient(HttpExchange ex, String deviceId, byte[] body) throws Exception {
		String code = text(parse(body, "authenticate_web_client"), "barcodeValue");
		if (code.isEmpty()) {
			throw new Reply(400, "no barcodeValue");
		}
		Device device = devices.get(deviceId);
		if (device == null || device.status != ASSIGNED) {
			throw new Reply(401, "device " + deviceId + " is not assigned here");
		}
		if (!webSignInCodes.remove(code)) {
			throw new Reply(401, "unknown or used code");
		}
		log("web-sign-ins.log", timestamp() + " " + code + " " + deviceId + "\n");
		return send(ex, 200, TEXT, "signed in\n".getBytes(StandardCharsets.UTF_8));
	}

	// Admin ////////////////////////////////////////////////////

	/**
	 * The admin's actions, answered in plain text:
	 * <ul>
	 * <li>GET /admin/devices: one line per device: id, status (1/2/3), organisation key, operator;</li>
	 * <li>POST /admin/devices/{id}/approve: a pending device becomes assigned;</li>
	 * <li>POST /admin/devices/{id}/remove: the device is forgotten (its next list request is a
	 * conflict);</li>
	 * <li>POST /admin/dispatch?device={id}&amp;form={identifier}[&amp;title=..]: sends a copy of a
	 * dispatch-only form to an assigned device; answers the new form identifier;</li>
	 * <li>POST /admin/web-codes: issues a web sign-in code and answers it;</li>
	 * <li>POST /admin/move?org={key}&amp;server={url}: the organisation now lives on that server;
	 * this one forgets it and answers a join request for its key with a redirect there;</li>
	 * <li>POST /admin/forms/{identifier}/version?version={v}: publishes version v of the form with that identifier
	 * (same definition);</li>
	 * <li>POST /admin/forms/{identifier}/withdraw: takes the form out of its organisation's catalogue.</li>
	 * </ul>
	 */
	private int handleAdmin(HttpExchange ex, String method, List<String> path, Map<String, String> query) throws Exception {
		int n = path.size();
		String first = (n == 0) ? "" : path.get(0);
		if (first.equals("devices") && n == 1 && method.equals("GET")) {
			StringBuilder text = new StringBuilder();
			for (Device device : devices.values()) {
				text.append(device.id).append(' ').append(device.status).append(' ').append(device.organisation.key)
						.append(' ').append(device.operator).append('\n');
			}
			return send(ex, 200, TEXT, text.toString().getBytes(StandardCharsets.UTF_8));
		}
		if (first.equals("devices") && n == 3 && method.equals("POST")) {
			Device device = devices.get(path.get(1));
			if (device == null) {
				throw new Reply(404, "no such device");
			}
			if (path.get(2).equals("approve")) {
				device.status = ASSIGNED;
				return send(ex, 200, TEXT, "approved\n".getBytes(StandardCharsets.UTF_8));
			}
			if (path.get(2).equals("remove")) {
				devices.remove(device.id);
				return send(ex, 200, TEXT, "removed\n".getBytes(StandardCharsets.UTF_8));
			}
		}
		if (first.equals("dispatch") && n == 1 && method.equals("POST")) {
			Device device = devices.get(String.valueOf(query.get("device")));
			if (device == null || device.status != ASSIGNED) {
				throw new Reply(404, "no such assigned device");
			}
			Organisation.FormEntry template = device.organisation.forms.get(parseId(String.valueOf(query.get("form"))));
			if (template == null || !template.dispatchOnly) {
				throw new Reply(404, "no such dispatch form");
			}
			String title = query.containsKey("title") ? query.get("title") : template.title;
			Dispatch dispatch = new Dispatch(nextDispatchIdentifier++, device.id, title, template);
			dispatches.put(dispatch.identifier, dispatch);
			return send(ex, 201, TEXT, (dispatch.identifier + "\n").getBytes(StandardCharsets.UTF_8));
		}
		if (first.equals("move") && n == 1 && method.equals("POST") && query.containsKey("org") && query.containsKey("server")) {
			organisations.remove(query.get("org"));
			movedOrganisations.put(query.get("org"), query.get("server"));
			return send(ex, 200, TEXT, "moved\n".getBytes(StandardCharsets.UTF_8));
		}
		if (first.equals("web-codes") && n == 1 && method.equals("POST")) {
			String code = Long.toString(Math.abs(random.nextLong()), 36);
			webSignInCodes.add(code);
			return send(ex, 201, TEXT, (code + "\n").getBytes(StandardCharsets.UTF_8));
		}
		if (first.equals("forms") && n == 3 && method.equals("POST")) {
			long identifier = parseId(path.get(1));
			for (Organisation organisation : organisations.values()) {
				Organisation.FormEntry form = organisation.forms.get(identifier);
				if (form == null) {
					continue;
				}
				if (path.get(2).equals("version") && query.get("version") != null) {
					organisation.forms.put(identifier, new Organisation.FormEntry(identifier, form.title, form.description,
							query.get("version"), form.submissionUrl, form.dispatchOnly, form.definition));
					return send(ex, 200, TEXT, "published\n".getBytes(StandardCharsets.UTF_8));
				}
				if (path.get(2).equals("withdraw")) {
					organisation.forms.remove(identifier);
					return send(ex, 200, TEXT, "withdrawn\n".getBytes(StandardCharsets.UTF_8));
				}
			}
			throw new Reply(404, "no such form");
		}
		throw new Reply(404, "no such admin action");
	}

	// Helpers //////////////////////////////////////////////////

	/**
	 * A not-found or conflict answer carrying the app's error header, whose text names the device.
	 */
	private static int conflict(HttpExchange ex, int status, String message) throws IOException {
		putExactHeader(ex.getResponseHeaders(), ERROR_HEADER, message);
		return send(ex, status, TEXT, (message + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Headers writes every name in its own case (first letter upper, rest lower). A client whose
	 * header map is case-sensitive (the JDK's, which the app uses under Robolectric) finds the
	 * error header only under its exact name, so it goes straight into the Headers map when the
	 * JVM opens that package (--add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED).
	 */
	private static final Field headersMap = openHeadersMap();

	private static Field openHeadersMap() {
		try {
			Field map = Headers.class.getDeclaredField("map");
			map.setAccessible(true);
			return map;
		} catch (Exception e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private static void putExactHeader(Headers headers, String name, String value) {
		if (headersMap != null) {
			try {
				((Map<String, List<String>>) headersMap.get(headers)).put(name, new ArrayList<String>(Collections.singletonList(value)));
				return;
			} catch (IllegalAccessException e) {
				// fall through to the normalised name
			}
		}
		headers.set(name, value);
	}

	private static int send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
		return status;
	}

	private static Element parse(byte[] body, String rootName) throws Reply {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
			if (!rootName.equalsIgnoreCase(root.getNodeName())) {
				throw new Reply(400, "expected <" + rootName + ">");
			}
			return root;
		} catch (Reply reply) {
			throw reply;
		} catch (Exception e) {
			throw new Reply(400, "unreadable XML: " + e.getMessage());
		}
	}

	/** Trimmed text of the first such element, "" if none. */
	private static String text(Element parent, String name) {
		NodeList list = parent.getElementsByTagName(name);
		return (list.getLength() == 0) ? "" : list.item(0).getTextContent().trim();
	}

	private static void element(StringBuilder xml, String name, String text) {
		xml.append('<').append(name).append('>').append(escape(text == null ? "" : text)).append("</").append(name).append('>');
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static long parseId(String text) throws Reply {
		try {
			return Long.parseLong(text);
		} catch (NumberFormatException e) {
			throw new Reply(404, "no such identifier " + text);
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return query;
	}

	/** Names taken from a request become file names only if they are plain. */
	private static void checkName(String name) throws Reply {
		if (!name.matches("[A-Za-z0-9._-]+") || name.startsWith(".")) {
			throw new Reply(400, "unusable name " + name);
		}
	}

	private static File folder(File base, String... names) throws Reply {
		File folder = base;
		for (String name : names) {
			checkName(name);
			folder = new File(folder, name);
		}
		return folder;
	}

	private static File uniqueFile(File folder, String prefix, String suffix) throws IOException {
		Files.createDirectories(folder.toPath());
		String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date());
		File file = new File(folder, prefix + "-" + stamp + suffix);
		for (int i = 1; file.exists(); ++i) {
			file = new File(folder, prefix + "-" + stamp + "-" + i + suffix);
		}
		return file;
	}

	private void appendDeviceLog(String deviceId, String name, byte[] body) throws IOException, Reply {
		File folder = folder(new File(workFolder, "devices"), deviceId);
		Files.createDirectories(folder.toPath());
		byte[] header = ("--- " + timestamp() + "\n").getBytes(StandardCharsets.UTF_8);
		Files.write(new File(folder, name).toPath(), header, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		Files.write(new File(folder, name).toPath(), body, StandardOpenOption.APPEND);
		Files.write(new File(folder, name).toPath(), new byte[] {'\n'}, StandardOpenOption.APPEND);
	}

	private synchronized void log(String name, String line) {
		try {
			Files.write(new File(workFolder, name).toPath(), line.getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			System.err.println("forms server: cannot write " + name + ": " + e);
		}
	}

	private static String timestamp() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date());
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}

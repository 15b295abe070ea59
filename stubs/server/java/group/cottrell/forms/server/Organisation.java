package group.cottrell.forms.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Part of the replacement forms server in stubs/server (see FormsServer): one organisation and
 * its catalogue of forms, resources and themes, read from the organisation.xml of the server's
 * data folder, or made empty by a sign-up.
 */
final class Organisation {

	static final class FormEntry {
		final long identifier;
		final String title;
		final String description;
		final String version;
		/** a path on this server ("/receiver/x") or an absolute URL; null for the default upload */
		final String submissionUrl;
		/** a template that the admin dispatches to one device at a time; never listed itself */
		final boolean dispatchOnly;
		final File definition;

		FormEntry(long identifier, String title, String description, String version, String submissionUrl,
				boolean dispatchOnly, File definition) {
			this.identifier = identifier;
			this.title = title;
			this.description = description;
			this.version = version;
			this.submissionUrl = submissionUrl;
			this.dispatchOnly = dispatchOnly;
			this.definition = definition;
		}
	}

	static final class ResourceEntry {
		final long id;
		final String identifier;
		final int version;
		final String description;
		final String mimeType;
		final byte[] content;
		final String contentMd5;
		/** reference data (JSON), served as the generated content; null if none */
		final byte[] referenceData;
		final String referenceDataMd5;

		ResourceEntry(long id, String identifier, int version, String description, String mimeType, byte[] content,
				byte[] referenceData) {
			this.id = id;
			this.identifier = identifier;
			this.version = version;
			this.description = description;
			this.mimeType = mimeType;
			this.content = content;
			this.contentMd5 = md5(content);
			this.referenceData = referenceData;
			this.referenceDataMd5 = (referenceData == null) ? null : md5(referenceData);
		}
	}

	static final class ThemeEntry {
		final List<String> colors = new ArrayList<String>();
		final byte[] logo;

		ThemeEntry(byte[] logo) {
			this.logo = logo;
		}
	}

	final String key;
	final String name;
	final String email;
	final String themeIdentifier;
	final Map<Long, FormEntry> forms = new LinkedHashMap<Long, FormEntry>();
	final List<ResourceEntry> resources = new ArrayList<ResourceEntry>();
	final Map<String, ThemeEntry> themes = new LinkedHashMap<String, ThemeEntry>();

	Organisation(String key, String name, String email, String themeIdentifier) {
		this.key = key;
		this.name = name;
		this.email = email;
		this.themeIdentifier = themeIdentifier;
	}

	/**
	 * Reads dataFolder/organisation.xml; the files it names are relative to dataFolder.
	 */
	static Organisation load(File dataFolder) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(dataFolder, "organisation.xml")).getDocumentElement();
		Organisation organisation = new Organisation(root.getAttribute("key"), root.getAttribute("name"),
				root.getAttribute("email"), root.getAttribute("theme"));

		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); ++i) {
			Node n = children.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element e = (Element) n;
			switch (e.getNodeName()) {
				case "form": {
					File definition = new File(dataFolder, e.getAttribute("definition"));
					if (!definition.isFile()) {
						throw new IOException("missing form definition " + definition);
					}
					long identifier = Long.parseLong(e.getAttribute("identifier"));
					organisation.forms.put(identifier, new FormEntry(identifier, e.getAttribute("title"),
							e.getAttribute("description"), e.getAttribute("version"), emptyToNull(e.getAttribute("submission_url")),
							Boolean.parseBoolean(e.getAttribute("dispatch")), definition));
					break;
				}
				case "resource": {
					String referenceData = e.getAttribute("reference_data");
					organisation.resources.add(new ResourceEntry(Long.parseLong(e.getAttribute("id")),
							e.getAttribute("identifier"), Integer.parseInt(e.getAttribute("version")),
							e.getAttribute("description"), e.getAttribute("mime_type"),
							Files.readAllBytes(new File(dataFolder, e.getAttribute("file")).toPath()),
							referenceData.isEmpty() ? null : Files.readAllBytes(new File(dataFolder, referenceData).toPath())));
					break;
				}
				case "theme": {
					ThemeEntry theme = new ThemeEntry(Files.readAllBytes(new File(dataFolder, e.getAttribute("logo")).toPath()));
					NodeList colors = e.getElementsByTagName("color");
					for (int c = 0; c < colors.getLength(); ++c) {
						theme.colors.add(colors.item(c).getTextContent().trim());
					}
					organisation.themes.put(e.getAttribute("identifier"), theme);
					break;
				}
				default:
					throw new IOException("unknown element " + e.getNodeName() + " in organisation.xml");
			}
		}
		return organisation;
	}

	ResourceEntry resource(long id) {
		for (ResourceEntry resource : resources) {
			if (resource.id == id) {
				return resource;
			}
		}
		return null;
	}

	private static String emptyToNull(String s) {
		return (s == null || s.trim().isEmpty()) ? null : s.trim();
	}

	static String md5(byte[] bytes) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Fetches one form's definition document from the server. It turns the document into questions,
 * model name and namespace, dependent resource identifiers and initial answers, then passes them
 * to FormStore.updateFormDefinition. When parcelled the task keeps only the form's SQL key, and
 * run looks the form up in FormStore if it was rebuilt that way. run reports start, success or
 * failure to the connector, and each failure path also tries to record the error on the form.
 * DefinitionParser walks the root's child elements, recursing into repeat questions and into the
 * nested groups of initial answers, and builds every path from "/" plus the model name.
 */
package group.cottrell.android.forms.net;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.data.Form;
import group.cottrell.android.forms.data.FormException;
import group.cottrell.android.forms.data.FormStore;
import group.cottrell.android.forms.data.answers.InitialAnswers;
import group.cottrell.android.forms.data.questions.ProtoQuestion;
import group.cottrell.android.forms.data.questions.Question;
import group.cottrell.android.forms.data.questions.QuestionItem;
import group.cottrell.android.forms.data.questions.SelectQuestion;

import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Downloads one form's definition, parses it into questions, model and initial answers, and hands
 * them to the form store. On any failure the form is marked as failed, so the next sync pulls it
 * again. The definition format is described in the README ("Form definition").
 */
public class PullFormTask extends ServerTask {

	public static final String CATEGORY_PULL_FORM = "group.cottrell.android.forms.CATEGORY_PULL_FORM";

	/**
	 * Attributes in this standard namespace are namespace declarations rather than question
	 * attributes, so parseQuestion skips them.
	 */
	private static final String XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";

	/**
	 * The only field written to the parcel; it is enough to find the form again in FormStore.
	 */
	private long formSqlKey;

	/**
	 * Null after unparcelling, until run finds the form again by its SQL key.
	 */
	private Form form;

	public PullFormTask(Form form) {
		this.form = form;
		// The key is read when the task is created, so the form must already have been stored;
		// getSqlKey asserts this.
		this.formSqlKey = form.getSqlKey();
	}

	private PullFormTask(long formSqlKey) {
		this.formSqlKey = formSqlKey;
	}

	// Parcelable implementation ////////////////

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(formSqlKey);
	}

	public static final Parcelable.Creator<PullFormTask> CREATOR = new Parcelable.Creator<PullFormTask>() {

		public PullFormTask createFromParcel(Parcel in) {
			// Uses the private constructor, leaving form null until run looks it up.
			return new PullFormTask(in.readLong());
		}

		public PullFormTask[] newArray(int size) {
			return new PullFormTask[size];
		}
	};

	@Override
	public void run(ServerConnector connector) {
		try {
			// started is called inside the try, so a failure there also goes through the failure
			// handlers.
			started(connector);

			if (form == null) {
				// If getForm throws, form stays null and definitionUpdateFailed in the catch does
				// nothing.
				form = FormStore.getInstance().getForm(formSqlKey);
			}

			String url = ServerConnection.deviceClientsUri().appendPath("forms")
					.appendPath(Long.toString(form.getIdentifier())).build().toString();
			Document definition = ServerConnection.httpGetDocument(url, connector);

			new DefinitionParser().parse(definition);

			succeeded(connector);

		} catch (ServerResponseException sre) {
			// A ServerResponseException or any other exception is passed to failed along with the
			// error; an IOException records its toString and calls failed without it.
			definitionUpdateFailed(sre.getMessage());
			failed(connector, sre);
		} catch (IOException ioe) {
			definitionUpdateFailed(ioe.toString());
			failed(connector);
		} catch (Exception e) {
			// getMessage can be null, so toString supplies the error text instead.
			definitionUpdateFailed(e.getMessage() != null ? e.getMessage() : e.toString());
			failed(connector, e);
		}
	}

	@Override
	protected String getCategory() {
		return CATEGORY_PULL_FORM;
	}

	private void definitionUpdateFailed(String error) {
		// form is null only when the failure happened before or during the lookup in run, so there
		// is no form to mark.
		if (form != null) {
			try {
				FormStore.getInstance().formDefinitionUpdateFailed(form, error);
			} catch (FormException e) {
				FormsLog.logErrorLocally("PullFormTask", "definitionUpdateFailed", e);
			}
		}
	}

	/**
	 * Local name of an element or attribute, so a prefix or a default namespace makes no difference.
	 */
	private static String nameOf(Node node) {
		// getLocalName gives a name only for nodes built with namespace awareness, which the name
		// comparisons in this class rely on.
		return node.getLocalName();
	}

	private static boolean hasChildElements(Element element) {
		// Text, comment and other non-element children are ignored, so an element holding only
		// text counts as a leaf.
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); ++i) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads one definition document and passes the result to FormStore.updateFormDefinition.
	 */
	private class DefinitionParser {

		/**
		 * Set at the start of parse and read by parseInitialAnswers and the path building, so
		 * parse must set it before any child element is handled.
		 */
		private String modelName;

		void parse(Document definition) throws Exception {
			Element root = (definition == null) ? null : definition.getDocumentElement();
			// The root element name is compared case-insensitively, as are the other element names
			// in this class.
			if (root == null || !"form_definition".equalsIgnoreCase(nameOf(root))) {
				throw new ServerTaskException("PullFormTask.parse invalid form definition root element");
			}

			// getAttribute returns an empty string for a missing attribute rather than null, so
			// trim never sees null.
			modelName = root.getAttribute("modelName").trim();
			String modelNamespace = root.getAttribute("modelNamespace").trim();

			Vector<String> dependentResources = new Vector<String>();
			Vector<Question> questions = new Vector<Question>();
			InitialAnswers initialAnswers = null;

			NodeList children = root.getChildNodes();
			for (int i = 0; i < children.getLength(); ++i) {
				Node n = children.item(i);
				if (n.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element child = (Element) n;
				String name = nameOf(child);
				// Apart from dependentResource and initialAnswers, every child element is treated
				// as a question, and parseQuestion rejects names it does not know.
				if ("dependentResource".equalsIgnoreCase(name)) {
					String identifier = child.getTextContent().trim();
					if (identifier.length() > 0) {
						dependentResources.add(identifier);
					}
				} else if ("initialAnswers".equalsIgnoreCase(name)) {
					// A second initialAnswers element is rejected, unless the first one had no
					// data root, because parseInitialAnswers then returns null.
					if (initialAnswers != null) {
						throw new ServerTaskException("PullFormTask.parse more than one initialAnswers element");
					}
					initialAnswers = parseInitialAnswers(child);
				} else {
					// Top-level questions get "/" plus the model name as their parent path, so
					// question q in model m has the path /m/q.
					questions.add(parseQuestion(child, "/" + modelName));
				}
			}

			// An empty list is passed on as null rather than as an empty array.
			String[] resources = dependentResources.isEmpty() ? null
					: dependentResources.toArray(new String[dependentResources.size()]);
			FormStore.getInstance().updateFormDefinition(form, modelName, modelNamespace, resources,
					questions, initialAnswers);
		}

		private Question parseQuestion(Element element, String parentPath) throws FormException, ServerTaskException {
			String kind = nameOf(element);
			Question.Type type;
			// The element name selects the question type; only input leaves it to the type
			// attribute, which typeFromInputTypeName converts further down.
			if ("input".equalsIgnoreCase(kind)) {
				type = null; // from the type attribute below
			} else if ("select".equalsIgnoreCase(kind)) {
				type = Question.Type.SELECT;
			} else if ("repeat".equalsIgnoreCase(kind)) {
				type = Question.Type.REPEAT;
			} else if ("image".equalsIgnoreCase(kind)) {
				type = Question.Type.IMAGE;
			} else if ("signature".equalsIgnoreCase(kind)) {
				type = Question.Type.SIGNATURE;
			} else if ("sketch".equalsIgnoreCase(kind)) {
				type = Question.Type.SKETCH;
			} else {
				throw new ServerTaskException("PullFormTask.parseQuestion unrecognized element '" + kind + "'");
			}

			String identifier = element.getAttribute("identifier").trim();
			if (identifier.length() == 0) {
				throw new ServerTaskException("PullFormTask.parseQuestion " + kind + " without identifier");
			}
			// Example: identifier age inside a repeat whose path is /m/people gives the path
			// /m/people/age.
			String path = parentPath + "/" + identifier;

			ProtoQuestion proto = new ProtoQuestion(identifier, path);
			// Only "true", in any case, makes a question hidden; a missing or different value
			// leaves it visible.
			proto.setHidden("true".equalsIgnoreCase(element.getAttribute("hidden").trim()));
			if (type == null) {
				String inputType = element.getAttribute("type").trim();
				proto.setType(inputType);
				type = Question.typeFromInputTypeName(inputType);
			}

			NamedNodeMap attributes = element.getAttributes();
			for (int i = 0; i < attributes.getLength(); ++i) {
				Attr attribute = (Attr) attributes.item(i);
				String name = nameOf(attribute);
				// identifier, hidden and type, compared case-sensitively, are handled above, so
				// they and namespace declarations are skipped; every other attribute is kept as an
				// extra attribute under its local name.
				if (XMLNS_NAMESPACE.equals(attribute.getNamespaceURI()) || "identifier".equals(name)
						|| "hidden".equals(name) || "type".equals(name)) {
					continue;
				}
				proto.addExtraAttribute(name, attribute.getValue());
			}

			NodeList children = element.getChildNodes();
			for (int i = 0; i < children.getLength(); ++i) {
				Node n = children.item(i);
				if (n.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element child = (Element) n;
				if ("item".equalsIgnoreCase(nameOf(child))) {
					// A missing label or value attribute gives an empty string, because
					// getAttribute never returns null.
					proto.addItem(new QuestionItem(child.getAttribute("label"), child.getAttribute("value")));
				} else if (!setField(proto, nameOf(child), child.getTextContent())) {
					if (type != Question.Type.REPEAT) {
						throw new ServerTaskException("PullFormTask.parseQuestion unrecognized element '"
								+ nameOf(child) + "' in question '" + identifier + "'");
					}
					proto.addChild(parseQuestion(child, path));
				}
			}

			// A repeat needs at least one nested question, and a select needs either items or a
			// non-empty options-resource attribute.
			if (type == Question.Type.REPEAT && !proto.hasChildren()) {
				throw new ServerTaskException("PullFormTask.parseQuestion repeat '" + identifier + "' has no questions");
			}
			if (type == Question.Type.SELECT && !proto.hasItems()
					&& TextUtils.isEmpty(proto.getExtraAttribute(SelectQuestion.OPTIONS_RESOURCE_ATTRIBUTE_NAME))) {
				throw new ServerTaskException("PullFormTask.parseQuestion select '" + identifier + "' has no options");
			}

			return Question.questionFromType(type, proto);
		}

		/**
		 * @return false if the name, in any case, is not one of the question's text fields
		 */
		private boolean setField(ProtoQuestion proto, String name, String text) {
			// Lower-casing with Locale.US makes the match case-insensitive without locale-specific
			// letter rules, so StaticTitle and STATICTITLE both match statictitle.
			switch (name.toLowerCase(Locale.US)) {
				case "statictitle": proto.setStaticTitle(text); break;
				case "dynamictitle": proto.setDynamicTitle(text); break;
				case "staticdescription": proto.setStaticDescription(text); break;
				case "dynamicdescription": proto.setDynamicDescription(text); break;
				case "required": proto.setRequired(text); break;
				case "relevant": proto.setRelevant(text); break;
				case "readonly": proto.setReadonly(text); break;
				case "calculated": proto.setCalculated(text); break;
				case "constraint": proto.setConstraint(text); break;
				case "constrainterror": proto.setConstraintError(text); break;
				case "answersummary": proto.setAnswerSummary(text); break;
				case "calculatedinitialanswer": proto.setCalculatedInitialAnswer(text); break;
				case "optionsfilter": proto.setOptionsFilter(text); break;
				default: return false;
			}
			return true;
		}

		/**
		 * The single child is the data root, named as the model. Elements holding elements are
		 * groups, the others are answers.
		 */
		private InitialAnswers parseInitialAnswers(Element element) throws ServerTaskException {
			Element data = null;
			NodeList children = element.getChildNodes();
			for (int i = 0; i < children.getLength(); ++i) {
				Node n = children.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					// More than one element child is rejected; whitespace and other non-element
					// nodes around the data root are skipped.
					if (data != null) {
						throw new ServerTaskException("PullFormTask.parseInitialAnswers more than one data root");
					}
					data = (Element) n;
				}
			}
			if (data == null) {
				// An initialAnswers element with no element child gives null, the same result as
				// having no initialAnswers element at all.
				return null;
			}
			// The data root name must equal the model name exactly, unlike the case-insensitive
			// element names elsewhere in this class.
			if (!modelName.equals(nameOf(data))) {
				throw new ServerTaskException("PullFormTask.parseInitialAnswers data root '" + nameOf(data)
						+ "' is not the model '" + modelName + "'");
			}
			InitialAnswers answers = new InitialAnswers(modelName, false);
			addGroupContents(answers, data, "/" + modelName);
			return answers;
		}

		private void addGroupContents(InitialAnswers answers, Element group, String path) {
			NodeList children = group.getChildNodes();
			for (int i = 0; i < children.getLength(); ++i) {
				Node n = children.item(i);
				if (n.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element child = (Element) n;
				String name = nameOf(child);
				// Example: data root m holding person, which contains name with text A, and then
				// age with text 3, gives groupStart("person"), add("/m/person", "name", "A"),
				// groupEnd("person"), then add("/m", "age", "3").
				if (hasChildElements(child)) {
					answers.groupStart(name);
					addGroupContents(answers, child, path + "/" + name);
					answers.groupEnd(name);
				} else {
					// A leaf's text content is its value and may be empty.
					answers.add(path, name, child.getTextContent());
				}
			}
		}
	}
}

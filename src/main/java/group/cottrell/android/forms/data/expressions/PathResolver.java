package group.cottrell.android.forms.data.expressions;

import java.util.Vector;

/**
 * Splits and follows data model paths such as "/model/group[1]/question", "../question" or ".".
 * A path is an optional leading "/", then steps separated by "/"; a step is ".", ".." or a name,
 * each followed by any number of 0-based indices "[n]". An absolute path starts at the root,
 * whose name must be its first step; a relative one starts at the context node.
 */
public final class PathResolver {

	private PathResolver() {
	}

	/**
	 * Returns the steps of a path, without separators: names, "." and ".." as Strings, indices as
	 * Integers. "/model/a[2]/b" gives [model, a, 2, b]. Null for an empty or malformed path.
	 */
	public static Vector<Object> tokenize(String path) {
		if (path == null) {
			return null;
		}
		Vector<Object> tokens = new Vector<Object>();
		int length = path.length();
		int i = path.startsWith("/") ? 1 : 0;
		while (i < length) {
			int start = i;
			while (i < length && isNameChar(path.charAt(i))) {
				i++;
			}
			String step = path.substring(start, i);
			if (!(step.equals(".") || step.equals("..") || isName(step))) {
				return null;
			}
			tokens.add(step);
			while (i < length && path.charAt(i) == '[') {
				int close = path.indexOf(']', i);
				if (close < 0 || close == i + 1) {
					return null;
				}
				for (int j = i + 1; j < close; j++) {
					if (!Character.isDigit(path.charAt(j))) {
						return null;
					}
				}
				try {
					tokens.add(Integer.valueOf(path.substring(i + 1, close)));
				} catch (NumberFormatException e) {
					return null;
				}
				i = close + 1;
			}
			if (i < length) {
				if (path.charAt(i) != '/' || i == length - 1) {
					return null;
				}
				i++;
			}
		}
		return tokens.isEmpty() ? null : tokens;
	}

	/**
	 * Follows a path from the context node, or from its root for an absolute path. Names use
	 * getChild(String), indices getChild(int) (a repeat answer creates instances up to the index),
	 * ".." getParent(). Null when the path is malformed or a step finds no node.
	 */
	public static DataModelNode resolve(DataModelNode context, String path) {
		Vector<Object> tokens = tokenize(path);
		if (context == null || tokens == null) {
			return null;
		}
		DataModelNode node = context;
		int first = 0;
		if (path.startsWith("/")) {
			node = context.getRoot();
			if (node == null || !tokens.firstElement().equals(node.getNodeName())) {
				return null;
			}
			first = 1;
		}
		for (int i = first; i < tokens.size() && node != null; i++) {
			Object token = tokens.elementAt(i);
			if (token instanceof Integer) {
				node = node.getChild(((Integer) token).intValue());
			} else if ("..".equals(token)) {
				node = node.getParent();
			} else if (!".".equals(token)) {
				node = node.getChild((String) token);
			}
		}
		return node;
	}

	static boolean isNameStart(char c) {
		return Character.isLetter(c) || c == '_';
	}

	static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
	}

	private static boolean isName(String step) {
		return step.length() > 0 && isNameStart(step.charAt(0));
	}
}

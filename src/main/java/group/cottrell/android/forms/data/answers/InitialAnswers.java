package group.cottrell.android.forms.data.answers;

import android.content.Context;
import android.text.TextUtils;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.data.FormException;
import group.cottrell.android.forms.data.Submission;
import group.cottrell.android.forms.data.expressions.DataModelNode;

import java.io.File;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * The initial answers consist of a tree with groups and finally the answer values,
 * so a path like /A/B/C can translate to the answer "C" in group [B] in group [A].
 * In fact, the tree is translated to a hash map, where the key is the full path, with indices,
 * and the value is the answer.  Based on this, in calculateNonIndexedPath, it is possible
 * to construct a path without indices, and see if it exists. This allows the common case
 * of grouping to be checked first without checking for indices.
 *
 * Ex: InitialAnswers a = new InitialAnswers("data", false);
 *     a.add("/data", "one", "1");
 *     a.groupStart("two");
 *     a.add("/data/two", "three", "3");
 *     a.groupEnd("two");
 */
public final class InitialAnswers {

    /**
     * Leaf of the group tree: one answer value under its item identifier.
     */
    class Value {
        String identifier;
        String value;
        Value( String identifier, String value ) {
            this.identifier = identifier;
            this.value = value;
        }
    }

    /**
     * Tree node whose children, in insertion order, are a mix of Value and Group.
     */
    class Group {
        String identifier;
        Group parent;
        Vector<Object> children = new Vector<Object>();
        Group( String identifier, Group parent ) {
            this.identifier = identifier;
            this.parent = parent;
        }
    }

    private Group root;
    private Group current;
    private HashMap<String,String> answers;
    /**
     * Counts repeats of each unindexed group path. It is filled only by buildAnswers.
     */
    private HashMap<String,Integer> indices;
    private boolean convertFromBase64;
    private boolean groupsAppearToBePrepopulated;

    /**
     * Constructor
     * @param rootIdentifier the identifier of the dataModel element
     */
    public InitialAnswers( String rootIdentifier, boolean groupsAppearToBePrepopulated ) {
        this.root = new Group(rootIdentifier, null);
        this.current = root;
        this.groupsAppearToBePrepopulated = groupsAppearToBePrepopulated;
    }

    /**
     * Starts a new group inside the current group
     * @param identifier the identifier of the group
     */
    public void groupStart( String identifier ) {
        Group group = new Group(identifier, current);
        current.children.add(group);
        current = group;
    }

    /**
     * Ends the current group
     * @param identifier the identifier of the group
     */
    public void groupEnd( String identifier ) {
        // The name must match the open group, otherwise the structure is unbalanced. Ending the
        // root leaves current null.
        if ( current != null && current.identifier.equals(identifier) ) {
            current = current.parent;
        }
        else {
            throw new IllegalStateException("InitialAnswers structure unbalanced near group end '" + identifier + "'");
        }
    }

    /**
     * Adds a value to the current group.  The same group path
     * may be reported with multiple values in the group.
     *
     * @param path the full path
     * @param identifier the item identifier (the last segment of the full path)
     * @param value the answer value at the full path location
     */
    public void add( String path, String identifier, String value ) {
        // The path is checked only by its suffix against the current group's identifier.
        if ( path.endsWith(current.identifier) ) {
            current.children.add(new Value(identifier, value));
        }
        else {
            throw new IllegalStateException("InitialAnswers structure unbalanced adding '" + path + "/" + identifier + "'");
        }
    }

    /**
     * Adds an answer by its full path
     *
     * @param textOnlyPath the text only path
     * @param value the answer value at the full path location
     */
    public void add( String textOnlyPath, String value ) {
        if ( answers == null ) {
            answers = new HashMap<String,String>();
        }
        // an index other than 0 means the groups are prepopulated
        for ( int ii = 0;  ii < textOnlyPath.length() - 1; ii++ ) {
            if ( textOnlyPath.charAt(ii) == '[' && textOnlyPath.charAt(ii + 1) != '0' ) {
                groupsAppearToBePrepopulated = true;
                break;
            }
        }
        answers.put(textOnlyPath, value);
    }

    /**
     * Get all answers, building them from the group tree if none were added by path.
     *
     * Note: If groupsAppearToBePrepopulated is true, the answer keys have indices in them
     * (something like /data/group[1]/question).  Otherwise an answer may also be looked up
     * by its path without indices (something like /data/group/question).
     *
     * @return all answers
     */
    public HashMap<String,String> getAnswers() {
        // Answers added by path take precedence. The group tree is converted only when none were
        // added.
        if ( answers == null ) {
            buildAnswers();
        }
        return answers;
    }

    /**
     * Once a submission XML has been decoded, the submission can be used to match up the
     * paths
     * @param submission the submission used to enter the answers
     */
    public void setAnswers( Submission submission ) {
        HashMap<String,String> answers = getAnswers();
        // Iterates over a copy of the keys, because the loop replaces or removes entries.
        Set<String> paths = new HashSet<String>(answers.keySet());
        for ( String path : paths ) {
            String value = answers.get(path);
            try {
                if ( convertFromBase64 && submission.isBase64Encoded(path)) {
                    try {
                        File file = submission.setBase64Answer(path, value);
                        if ( file == null ) {
                            throw new FormException("failed to decode and save base64 answer");
                        }
                        // From here on the map holds the saved file path instead of the base64
                        // text.
                        answers.put(path, file.getAbsolutePath());
                    }
                    catch ( Exception ex ) {
                        // A failed base64 entry is dropped so that no raw base64 value stays in
                        // the map.
                        answers.remove(path);
                        throw ex;
                    }
                }
                else {
                    // Lookup without indices is allowed only when groups do not appear
                    // prepopulated.
                    submission.setInitialAnswer(path, value, !groupsAppearToBePrepopulated);
                }
            }
            catch ( Exception ex ) {
                // log and continue with the remaining answers
                String message = "Failed to set initial answer with path '" +
                        path + "' to value '" + value + "' in form '" +
                        submission.getForm().getTitle() + "' - " +
                        ex.getClass().getName() + ": " + ex.getMessage();
                FormsLog.logErrorLocally("InitialAnswers", "setAnswers", message);
            }
        }
        // Base64 conversion applies to a single setAnswers call only.
        convertFromBase64 = false;
    }

    /**
     * Turn on converting answers from Base64 values
     */
    public void convertFromBase64() {
        convertFromBase64 = true;
    }

    /**
     * Sets an answer to its initial value, if there is one.
     *
     * @param answer the answer to initialize
     * @param context context
     */
    public void setToInitialValue( Answer answer, Context context ) {
        if ( answers == null || answer == null ) {
            return;
        }
        String path = answer.getPath(); // contains indices already
        String value = answers.get(path);
        // The indexed path is tried first. The path without indices is a fallback only when groups
        // are not prepopulated.
        if ( TextUtils.isEmpty(value) && ! groupsAppearToBePrepopulated ) {
            path = calculateNonIndexedPath(answer);
            value = answers.get(path);
        }
        if ( ! TextUtils.isEmpty(value) ) {
            try {
                answer.parseInitialAnswer(context, value);
            }
            catch ( ParseException ex ) {
                FormsLog.logErrorLocally("InitialAnswers", "setToInitialValue", ex);
            }
        }
    }

    /**
     * Sets the initial answers for all paths below the repeat answer, if it is a subform
     * or groups appear to be prepopulated.
     *
     * @param repeatAnswer the repeat answer that holds the subform
     * @param submission the submission that holds the answers
     */
    public void setToInitialValues( RepeatAnswer  repeatAnswer, Submission submission ) {
        if ( (repeatAnswer.getQuestion().isSubform() || this.groupsAppearToBePrepopulated)
                && answers != null) {
            String path = repeatAnswer.getPath();
            Set<String> actualPaths = answers.keySet();
            for ( String actualPath : actualPaths ) {
                if ( actualPath.startsWith(path) ) {
                    // is a subform, or repeat is prepopulated, and has found values for group
                    String value = answers.get(actualPath);
                    try {
                        // Paths found under the repeat already carry their indices, so no lookup
                        // without indices is requested.
                        submission.setInitialAnswer(actualPath, value, false);
                    }
                    catch ( ParseException e ) {
                        // log and continue with the remaining answers
                        String message = "Failed to set initial answer with path '" +
                                actualPath + "' to value '" + value + "' in form '" +
                                submission.getForm().getTitle() + "' - " +
                                e.getClass().getName() + ": " + e.getMessage();
                        FormsLog.logErrorLocally("InitialAnswers", "setToInitialValues", message);
                    }
                }
            }
        }
    }

    private String calculateNonIndexedPath(Answer answer) {
        // Builds from the answer's node up to the root by inserting at the front. For example,
        // parents data and group with node q yield "/data/group/q".
        StringBuilder sb = new StringBuilder("/");
        DataModelNode node = answer.getParent();
        while ( node != null ) {
            sb.insert(0, node.getNodeName());
            sb.insert(0,"/");
            node = node.getParent();
        }
        sb.append(answer.getNodeName());
        return sb.toString();
    }

    private void buildAnswers() {
        answers = new HashMap<String,String>();
        indices = new HashMap<String,Integer>();
        addToAnswers(this.root, "");
        Set<String> keys = indices.keySet();
        for ( String path : keys ) {
            // add an empty answer at the highest index of each repeated group path
            Integer index = indices.get(path);
            // For example, group g seen three times gives indices 0, 1 and 2. An empty
            // "/data/g[2]" entry is added to mark the highest index present.
            if ( index > 0 ) {
                answers.put(path + "[" + index + "]", "");
            }
        }
    }

    private void addToAnswers( Group group, String path ) {
        path += "/" + group.identifier;
        // The first occurrence of a group path stays unindexed, and repeats get [1], [2] and so
        // on. Any repeat marks groups as prepopulated.
        if ( indices.containsKey(path) ) {
            Integer index = indices.get(path);
            index += 1;
            indices.put(path, index);
            path += "[" + index + "]";
            groupsAppearToBePrepopulated = true;
        }
        else {
            indices.put(path, 0);
        }
        for ( Object child : group.children ) {
            if ( child instanceof Value ) {
                Value value = (Value)child;
                answers.put(path + "/" + value.identifier, value.value);
            }
            else if ( child instanceof Group ) {
                addToAnswers((Group) child, path);
            }
            else {
                throw new IllegalStateException("InitialAnswers unrecognized group child '" +
                    child.getClass().getName() + "' near '" + path + "'");
            }
        }
    }
}

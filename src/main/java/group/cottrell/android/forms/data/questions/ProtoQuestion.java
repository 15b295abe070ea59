/*
 * Mutable holder for a question's parsed definition: identifier and path are fixed at
 * construction, then optional expression strings, items, children and free-form extra attributes
 * are filled in through setters. Question subclasses read it in their constructors, mostly through
 * getExtraAttribute. The item and child vectors and the attribute map stay null until their first
 * add, so their getters can return null. The has* checks treat null and empty values as absent,
 * and for most expressions whitespace-only ones too.
 */
package group.cottrell.android.forms.data.questions;

import android.text.TextUtils;

import group.cottrell.android.forms.data.FormException;
import group.cottrell.android.forms.util.Utils;

import java.util.HashMap;
import java.util.Vector;

public class ProtoQuestion {

    /**
     * A new question is hidden until setHidden(false) is called.
     */
    private boolean isHidden = true;
    /**
     * Null until the first addExtraAttribute call; until then getExtraAttribute gives null for
     * every key.
     */
    private HashMap<String, String> extraAttributes;

    private String identifier;
    private String path;
    private String type;
    private String staticTitle;
    private String dynamicTitle;
    private String staticDescription;
    private String dynamicDescription;
    private String required;
    private String relevant;
    private String readonly;
    private String calculated;
    private String constraint;
    private String constraintError;
    private String answerSummary;
    private String calculatedInitialAnswer;
    private String optionsFilter;
    private Vector<QuestionItem> items;
    private Vector<Question> children;

    public ProtoQuestion(String identifier, String path) {
        this.identifier = identifier;
        this.path = path;
    }

    /**
     * Matches "true", "true()" or "yes" ignoring case; null, empty, "1" or a padded " true" all
     * give false.
     */
    private static boolean isTrue(String value) {
        return !TextUtils.isEmpty(value)
                && ("true".equalsIgnoreCase(value) || "true()".equalsIgnoreCase(value)
                    || "yes".equalsIgnoreCase(value));
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getPath() {
        return path;
    }

    // --- Type

    public boolean hasType() {
        // No trimming here, unlike the expression checks below, so a type of only spaces still
        // counts as present.
        return type != null && type.length() > 0;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    // --- Static title

    public String getStaticTitle() {
        return staticTitle;
    }

    public void setStaticTitle(String t) {
        staticTitle = t;
    }

    // --- Dynamic title

    public boolean hasDynamicTitle() {
        // Trimming means a title made only of spaces counts as no dynamic title; the same rule
        // holds for description, required, relevant, readonly, calculated, constraint and
        // constraint error.
        return dynamicTitle != null && dynamicTitle.trim().length() > 0;
    }

    public String getDynamicTitle() {
        return dynamicTitle;
    }

    public void setDynamicTitle(String t) {
        dynamicTitle = t;
    }

    // --- Static description

    public String getStaticDescription() {
        return staticDescription;
    }

    public void setStaticDescription(String d) {
        staticDescription = d;
    }

    // --- Dynamic description

    public boolean hasDynamicDescription() {
        return dynamicDescription != null && dynamicDescription.trim().length() > 0;
    }

    public String getDynamicDescription() {
        return dynamicDescription;
    }

    public void setDynamicDescription(String d) {
        dynamicDescription = d;
    }

    // --- Required

    public boolean hasRequired() {
        return required != null && required.trim().length() > 0;
    }

    public String getRequired() {
        return required;
    }

    public void setRequired(String required) {
        this.required = required;
    }

    // --- Relevant

    public boolean hasRelevant() {
        return relevant != null && relevant.trim().length() > 0;
    }

    public String getRelevant() {
        return relevant;
    }

    public void setRelevant(String relevant) {
        this.relevant = relevant;
    }

    // --- Readonly

    public boolean hasReadonly() {
        return readonly != null && readonly.trim().length() > 0;
    }

    public String getReadonly() {
        return readonly;
    }

    public void setReadonly(String readonly) {
        this.readonly = readonly;
    }

    // --- Calculated

    public boolean hasCalculated() {
        return calculated != null && calculated.trim().length() > 0;
    }

    public String getCalculated() {
        return calculated;
    }

    public void setCalculated(String calculated) {
        this.calculated = calculated;
    }

    // --- Constraint

    public boolean hasConstraint() {
        return constraint != null && constraint.trim().length() > 0;
    }

    public String getConstraint() {
        return constraint;
    }

    public void setConstraint(String constraint) {
        this.constraint = constraint;
    }

    // --- Constraint error

    public boolean hasConstraintError() {
        return constraintError != null && constraintError.trim().length() > 0;
    }

    public String getConstraintError() {
        return constraintError;
    }

    public void setConstraintError(String constraintError) {
        this.constraintError = constraintError;
    }

    // --- Answer summary

    public boolean hasAnswerSummary() {
        // Not trimmed, so a summary of only spaces counts as present; the initial answer and
        // options filter checks work the same way.
        return answerSummary != null && answerSummary.length() > 0;
    }

    public String getAnswerSummary() {
        return answerSummary;
    }

    public void setAnswerSummary(String answerSummary) {
        this.answerSummary = answerSummary;
    }

    // --- Calculated initial answer

    public boolean hasCalculatedInitialAnswer() {
        return calculatedInitialAnswer != null && calculatedInitialAnswer.length() > 0;
    }

    public String getCalculatedInitialAnswer() {
        return calculatedInitialAnswer;
    }

    public void setCalculatedInitialAnswer(String calculatedInitialAnswer) {
        this.calculatedInitialAnswer = calculatedInitialAnswer;
    }

    // --- Options filter

    public boolean hasOptionsFilter() {
        return optionsFilter != null && optionsFilter.length() > 0;
    }

    public String getOptionsFilter() {
        return optionsFilter;
    }

    public void setOptionsFilter(String optionsFilter) {
        this.optionsFilter = optionsFilter;
    }

    // --- Items

    public boolean hasItems() {
        return this.items != null && this.items.size() > 0;
    }

    public Vector<QuestionItem> getItems() {
        // Returns the live vector, so callers that change it change this object; null when no item
        // was added.
        return items;
    }

    public void addItem(QuestionItem item) {
        // The null check runs before the vector is created, so a null item never starts an empty
        // list.
        Utils.assertTrue(item != null);
        if (this.items == null) {
            this.items = new Vector<>();
        }
        this.items.add(item);
    }

    // --- Extra attributes

    public boolean hasExtraAttributes() {
        return this.extraAttributes != null && this.extraAttributes.size() > 0;
    }

    public void addExtraAttribute(String key, String value) {
        if (this.extraAttributes == null) {
            this.extraAttributes = new HashMap<>();
        }
        // A repeated key replaces the earlier value, and the data binding, geostamp and timestamp
        // setters share this map.
        this.extraAttributes.put(key, value);
    }

    public String getExtraAttribute(String key) {
        return extraAttributes != null ? extraAttributes.get(key) : null;
    }

    public boolean isExtraAttributeTrue(String key) {
        String value = getExtraAttribute(key);
        // Accepts "yes" and "true()" as well as "true", which the subclasses' Boolean.parseBoolean
        // readings do not.
        return value == null ? false : isTrue(value);
    }

    // --- Geostamp / Timestamp

    public boolean mustGeostamp() {
        // Reads the key that setGeostamp writes, using the same true, true() or yes rule.
        return isTrue(getExtraAttribute("Geostamp"));
    }

    public void setGeostamp(String value) {
        addExtraAttribute("Geostamp", value);
    }

    public boolean mustTimestamp() {
        return isTrue(getExtraAttribute("Timestamp"));
    }

    public void setTimestamp(String value) {
        addExtraAttribute("Timestamp", value);
    }

    // --- Data binding

    public void setDataBindingResource(String value) {
        // Stored as ordinary extra attributes, so these make hasExtraAttributes true and can be
        // read back with getExtraAttribute by the same key.
        addExtraAttribute("DataBindingResource", value);
    }

    public void setDataBindingTable(String value) {
        addExtraAttribute("DataBindingTable", value);
    }

    public void setDataBindingColumn(String value) {
        addExtraAttribute("DataBindingColumn", value);
    }

    // --- Children

    public boolean hasChildren() {
        return children != null && children.size() > 0;
    }

    public Vector<Question> getChildren() {
        // Live vector, or null before the first addChild.
        return children;
    }

    public void addChild(Question child) throws FormException {
        Utils.assertTrue(child != null);
        // Created lazily like the items vector, so hasChildren is the way to test for an empty
        // list.
        if (children == null) {
            children = new Vector<>();
        }
        children.add(child);
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden(boolean hidden) {
        isHidden = hidden;
    }

}

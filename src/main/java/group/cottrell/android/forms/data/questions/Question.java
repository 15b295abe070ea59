/*
 * Holds the settings of one node in a form tree, read once from a ProtoQuestion: identifier and
 * path, static titles and descriptions, expression strings for dynamic text, required, readonly,
 * relevant, calculated, constraint, summary, initial answer and options filter, plus hidden,
 * geostamp, timestamp and data-binding settings. Every string passes through cleanString, so a
 * blank setting is stored and returned as null. questionFromType picks the concrete subclass for a
 * Type, and typeFromInputTypeName turns an input type name into a Type. Subclasses override
 * getType, createAnswer and, where they own more settings, getExtraAttributes, building on the
 * reserved attributes from getBaseExtraAttributes.
 */
package group.cottrell.android.forms.data.questions;

import group.cottrell.android.forms.data.FormException;
import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.data.answers.AnswerListener;
import group.cottrell.android.forms.data.expressions.DataModelNode;
import group.cottrell.android.forms.data.sql.SqlEntity;
import group.cottrell.android.forms.util.Utils;

import java.util.HashMap;
import java.util.Iterator;

/**
 * abstract base class for the questions of a form tree
 */
public abstract class Question extends SqlEntity {

    /**
     * Keys under which getBaseExtraAttributes writes the reserved attributes; the constructor also
     * reads the data-binding column under DATA_BINDING_COLUMN_ATTRIBUTE_NAME, while the geostamp
     * and timestamp flags come from dedicated proto methods.
     */
    public static final String DATA_BINDING_COLUMN_ATTRIBUTE_NAME = "DataBindingColumn";
    public static final String TIMESTAMP_ANSWER_ATTRIBUTE_NAME = "Timestamp";
    public static final String GEOSTAMP_ANSWER_ATTRIBUTE_NAME = "Geostamp";

    /**
     * questionFromType maps each constant to one concrete subclass; typeFromInputTypeName reaches
     * only a subset of them.
     */
    public enum Type {
        BARCODE, BOOLEAN, DATE, DATE_TIME, DECIMAL, EMAIL, IMAGE, INTEGER, LOCATION, PASSWORD, 
        PHONE_NUMBER, REPEAT, RESOURCE, SELECT, SIGNATURE, SKETCH, STRING, TIME}

    /**
     * No setter exists, so every field keeps the value set in the constructor; identifier and path
     * are non-null and non-empty, the remaining strings may be null.
     */
    private String identifier;
    private String path;
    private String staticTitle;
    private String dynamicTitle;
    private String staticDescription;
    private String dynamicDescription;
    /**
     * Expressions are kept as unparsed text; their getters return them unchanged, or null when
     * absent.
     */
    private String required;
    private String readonly;
    private String relevant;
    private String calculated;
    private String constraint;
    private String constraintError;
    private String answerSummary;
    private String calculatedInitialAnswer;
    private String optionsFilter;

    private boolean isHidden;
    private boolean geostampAnswer;
    private boolean timestampAnswer;
    private String  dataBindingColumn;

    /**
     * Package-private, so Questions are built only within this package, such as through
     * questionFromType. The proto must supply a non-blank identifier and path, otherwise
     * Utils.assertTrue is called with false.
     */
    Question( ProtoQuestion proto ) {

        identifier = cleanString( proto.getIdentifier() );
        // Checked after trimming, so an identifier of only spaces becomes null and fails the
        // assertion.
        Utils.assertTrue( (identifier != null) && (identifier.length() > 0) );

        path = cleanString( proto.getPath() );
        Utils.assertTrue( (path != null) && (path.length() > 0) );

        // these can be null
        staticTitle = cleanString( proto.getStaticTitle() );
        dynamicTitle = cleanString( proto.getDynamicTitle() );
        staticDescription = cleanString( proto.getStaticDescription() );
        dynamicDescription = cleanString( proto.getDynamicDescription() );
        required = cleanString( proto.getRequired() );
        readonly = cleanString( proto.getReadonly() );
        relevant = cleanString( proto.getRelevant() );
        calculated = cleanString( proto.getCalculated() );
        constraint = cleanString( proto.getConstraint() );
        constraintError = cleanString( proto.getConstraintError() );
        answerSummary = cleanString( proto.getAnswerSummary() );
        calculatedInitialAnswer = cleanString( proto.getCalculatedInitialAnswer() );
        optionsFilter = cleanString( proto.getOptionsFilter() );
        isHidden = proto.isHidden();

        // extract reserved attributes
        geostampAnswer = proto.mustGeostamp();
        timestampAnswer = proto.mustTimestamp();
        // Only this reserved attribute is read by key; getBaseExtraAttributes writes it back under
        // the same key, so it survives a round trip.
        dataBindingColumn = cleanString( proto.getExtraAttribute( DATA_BINDING_COLUMN_ATTRIBUTE_NAME ) );
    }

    /**
     * Maps a Type to its subclass by a switch in which every constant has a case, handing the
     * proto to that subclass's constructor. A null type throws NullPointerException at the switch
     * rather than reaching the FormException branch.
     */
    public static Question questionFromType(
            Type               type,
            ProtoQuestion      proto )
    throws FormException {

        Question result;
        switch ( type ) {

            case BARCODE:
                result = new BarcodeQuestion( proto );
                break;

            case BOOLEAN:
                result = new BooleanQuestion( proto );
                break;

            case DATE:
                result = new DateQuestion( proto );
                break;

            case DATE_TIME:
                result = new DateTimeQuestion( proto );
                break;

            case DECIMAL:
                result = new DecimalQuestion( proto );
                break;

            case EMAIL:
                result = new EmailQuestion( proto );
                break;

            case IMAGE:
                result = new ImageQuestion( proto );
                break;

            case INTEGER:
                result = new IntegerQuestion( proto );
                break;

            case LOCATION:
                result = new LocationQuestion( proto );
                break;

            case PASSWORD:
                result = new PasswordQuestion( proto );
                break;

            case PHONE_NUMBER:
                result = new PhoneNumberQuestion( proto );
                break;

            case REPEAT:
                result = new RepeatQuestion( proto );
                break;

            case RESOURCE:
                result = new ResourceQuestion( proto );
                break;

            case SELECT:
                result = new SelectQuestion( proto );
                break;

            case SIGNATURE:
                result = new SignatureQuestion( proto );
                break;

            case SKETCH:
                result = new SketchQuestion( proto );
                break;

            case STRING:
                result = new StringQuestion( proto );
                break;

            case TIME:
                result = new TimeQuestion( proto );
                break;

            default:
                // Reached only by a constant without a case above.
                throw new FormException( "Question.questionFromType unrecognized question type "+type.name() );
        }

        return result;
    }

    /**
     * Matches the name case-insensitively against a fixed list, e.g. "DM:Email" gives EMAIL and
     * "Integer" gives INTEGER. No name here yields IMAGE, REPEAT, SELECT, SIGNATURE or SKETCH; any
     * unlisted name throws FormException.
     */
    public static Type typeFromInputTypeName( String inputTypeName )
    throws FormException {

        Type result;
        // Null or empty defaults to STRING, but the name is not trimmed, so " " matches nothing
        // and throws.
        if ( (inputTypeName == null) || (inputTypeName.length() == 0) ) {
            result = Type.STRING;
        } else if ( "integer".equalsIgnoreCase( inputTypeName ) ) {
            result = Type.INTEGER;
        } else if ( "decimal".equalsIgnoreCase( inputTypeName ) ) {
            result = Type.DECIMAL;
        } else if ( "boolean".equalsIgnoreCase( inputTypeName ) ) {
            result = Type.BOOLEAN;
        } else if ( "date".equalsIgnoreCase( inputTypeName ) ) {
            result = Type.DATE;
        } else if ( "time".equalsIgnoreCase( inputTypeName ) ) {
            result = Type.TIME;
        } else if ( "datetime".equalsIgnoreCase( inputTypeName ) ) {
            result = Type.DATE_TIME;
        } else if ( "dm:gpsLocation".equalsIgnoreCase( inputTypeName ) ) {
            result = Type.LOCATION;
        } else if ( "dm:email".equalsIgnoreCase( inputTypeName ) ) {
            result = Type.EMAIL;
        } else if ( "dm:phoneNumber".equalsIgnoreCase( inputTypeName ) ) {
            result = Type.PHONE_NUMBER;
        } else if ( "dm:barcode".equalsIgnoreCase( inputTypeName ) ) {
            result = Type.BARCODE;
        } else if ( "dm:password".equalsIgnoreCase( inputTypeName ) ) {
            result = Type.PASSWORD;
        } else if ( "dm:resource".equalsIgnoreCase( inputTypeName ) ) {
            result = Type.RESOURCE;
        } else {
            throw new FormException( "Question.typeFromInputTypeName unrecognized input question type: "+inputTypeName );
        }

        return result;
    }

    /**
     * @return the trimmed input, or null if the input is null or blank
     */
    protected static String cleanString( String input ) {
        // Example: "  Age " returns "Age", while "   " trims to "" and returns null.
        String result = null;
        if ( input != null ) {
            result = input.trim();
            if ( result.length() == 0 ) { result = null; }
        }
        return result;
    }

    public String getIdentifier() { return identifier; }

    public String getPath() { return path; }

    public String getStaticTitle() { return staticTitle; }

    public String getDynamicTitleExpression() { return dynamicTitle; }

    public String getStaticDescription() { return staticDescription; }

    public String getDynamicDescriptionExpression() { return dynamicDescription; }

    public String getRequiredExpression() { return required; }

    public String getRelevantExpression() { return relevant; }

    public String getReadonlyExpression() { return readonly; }

    public String getCalculatedExpression() { return calculated; }

    public String getConstraintExpression() { return constraint; }

    public String getConstraintError() { return constraintError; }

    public String getAnswerSummaryExpression() { return answerSummary; }

    public String getCalculatedInitialAnswerExpression() { return calculatedInitialAnswer; }

    public String getOptionsFilterExpression() { return optionsFilter; }

    public boolean isHidden() { return isHidden; }

    public boolean geostampAnswer() { return geostampAnswer; }

    /**
     * Here the same as geostampAnswer; RepeatQuestion overrides it to also check its children.
     */
    public boolean needsBackgroundLocation() { return geostampAnswer; }

    public boolean timestampAnswer() { return timestampAnswer; }

    public String getDataBindingColumn() { return dataBindingColumn; }

    /**
     * Leaf questions report false; RepeatQuestion overrides this.
     */
    public boolean usesDataBinding() { return false; }

    public abstract Type getType();

    public abstract Answer createAnswer(
            DataModelNode                dataModelParent,
            AnswerListener      answerListener );

    /**
     * overridden by SelectQuestion
     * @return an Iterator over static options, if any - null means no static options
     */
    public Iterator<QuestionItem> getStaticItems() { return null; }

    /**
     * overridden by SelectQuestion
     */
    public void clearInMemoryCache() {}

    /**
     * May return null when none of geostamp, timestamp or data-binding column is set; subclass
     * overrides add their own keys.
     */
    public HashMap<String,String> getExtraAttributes() { return getBaseExtraAttributes(); }

    /**
     * PRE: extra attributes is null or non-empty - never empty
     */
    protected HashMap<String,String> getNonNullExtraAttributes() {
        // getBaseExtraAttributes builds a new map on each call, so callers may add keys without
        // altering this question.
        final HashMap<String, String> result = getBaseExtraAttributes();
        return ( result != null ) ? result : new HashMap<>();
    }

    private HashMap<String,String> getBaseExtraAttributes() {
        final HashMap<String, String> result;
        // A map is created only when one of the three is set, e.g. timestamp alone gives
        // {Timestamp=true}; with none set the result is null rather than an empty map.
        if ( geostampAnswer || timestampAnswer || (dataBindingColumn != null) ) {
            result = new HashMap<>();
            if ( geostampAnswer ) { result.put( GEOSTAMP_ANSWER_ATTRIBUTE_NAME, Boolean.TRUE.toString() ); }
            if ( timestampAnswer ) { result.put( TIMESTAMP_ANSWER_ATTRIBUTE_NAME, Boolean.TRUE.toString() ); }
            if ( dataBindingColumn != null ) { result.put( DATA_BINDING_COLUMN_ATTRIBUTE_NAME, dataBindingColumn ); }
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Leaf questions have no children and return null; RepeatQuestion returns an iterator over its
     * children.
     */
    public Iterator<Question> getChildren() { return null; }
}

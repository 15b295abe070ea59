/*
 * A REPEAT node that owns child questions taken from the proto, plus optional MinOccurs and
 * MaxOccurs counts and data-binding resource and table identifiers read from extra attributes.
 * Both counts equal to 1 mark it as a subform, which changes how usesDataBinding answers: a
 * subform asks its children, while a repeat needs its own resource and table identifiers.
 * needsBackgroundLocation checks its own geostamp flag and then each child, and getExtraAttributes
 * writes the four settings back over the base reserved attributes.
 */
package group.cottrell.android.forms.data.questions;

import group.cottrell.android.forms.data.answers.AnswerListener;
import group.cottrell.android.forms.data.answers.RepeatAnswer;
import group.cottrell.android.forms.data.expressions.DataModelNode;
import group.cottrell.android.forms.util.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class RepeatQuestion extends Question {

    // extra attributes
    public static final String MIN_OCCURS_ATTRIBUTE_NAME = "MinOccurs";
    public static final String MAX_OCCURS_ATTRIBUTE_NAME = "MaxOccurs";
    public static final String DATA_BINDING_RESOURCE_ATTRIBUTE_NAME = "DataBindingResource";
    public static final String DATA_BINDING_TABLE_ATTRIBUTE_NAME = "DataBindingTable";

    /**
     * Null when the attribute is absent or blank; hasMinOccurs and hasMaxOccurs test for that.
     */
    private Integer minOccurs;
    private Integer maxOccurs;
    private String dataBindingResourceIdentifier;
    private String dataBindingTableIdentifier;
    private Vector<Question> children;

    RepeatQuestion( ProtoQuestion proto ) {

        super( proto );

        final String minOccursString = cleanString( proto.getExtraAttribute( MIN_OCCURS_ATTRIBUTE_NAME ) );
        // Trimmed then parsed, e.g. " 3 " gives 3; a non-numeric value such as "two" throws
        // NumberFormatException out of the constructor.
        minOccurs = ( minOccursString != null ) ? Integer.valueOf( Integer.parseInt( minOccursString ) ) : null;

        final String maxOccursString = cleanString( proto.getExtraAttribute( MAX_OCCURS_ATTRIBUTE_NAME ) );
        maxOccurs = ( maxOccursString != null ) ? Integer.valueOf( Integer.parseInt( maxOccursString ) ) : null;

        dataBindingResourceIdentifier = cleanString( proto.getExtraAttribute( DATA_BINDING_RESOURCE_ATTRIBUTE_NAME ) );
        dataBindingTableIdentifier = cleanString( proto.getExtraAttribute( DATA_BINDING_TABLE_ATTRIBUTE_NAME ) );

        // The proto must report children; the vector it returns is stored directly as the child
        // list, and addChild appends to that same vector.
        Utils.assertTrue( proto.hasChildren() );
        children = proto.getChildren();
    }

    @Override
    public Type getType() { return Type.REPEAT; }

    /**
     * @return the number of children this REPEAT has
     */
    public int getChildCount() { return children.size(); }

    /**
     * @return an Iterator over all children of this REPEAT Question
     */
    @Override
    public Iterator<Question> getChildren() { return children.iterator(); }

    /**
     * @param child a Question to add to this RepeatQuestion
     */
    public boolean addChild( Question child ) {

        if ( children == null ) {
            children = new Vector<>();
        }

        return children.add( child );
    }

    public boolean hasMinOccurs() { return ( minOccurs != null ); }

    public Integer getMinOccurs() { return minOccurs; }

    public boolean hasMaxOccurs() { return ( maxOccurs != null ); }

    public Integer getMaxOccurs() { return maxOccurs; }

    /**
     * @return true if this REPEAT Question represents a Subform, as opposed to a REPEAT
     */
    public boolean isSubform() {
        // min and max occurs must be specified and both must be 1
        return ( (minOccurs != null) && (minOccurs == 1) && (maxOccurs != null) && (maxOccurs == 1) );
    }

    /**
     * @return true if background location detection is required to answer this Subform
     */
    @Override
    public boolean needsBackgroundLocation() {

        // The own flag is checked first; otherwise the search recurses depth-first through the
        // children and stops at the first one needing location, e.g. a subform holding one
        // geostamped leaf returns true.
        if ( geostampAnswer() ) { return true; }

        for ( final Question child : children ) {
            if ( child.needsBackgroundLocation() ) { return true; }
        }

        return false;
    }

    public String getDataBindingResourceIdentifier() { return dataBindingResourceIdentifier; }

    public String getDataBindingTableIdentifier() { return dataBindingTableIdentifier; }

    /**
     * @return true if the Question (or subtree Question) can be data bound to a table
     */
    @Override
    public boolean usesDataBinding() {
        // Example: MinOccurs 1 and MaxOccurs 1 with one child that binds returns true without any
        // table of its own; MinOccurs 0 instead needs both its own resource and table identifiers
        // set.
        if ( isSubform() ) {

            for ( final Question child : children ) {
                if ( child.usesDataBinding() ) { return true; }
            }

            return false;

        } else {
            return (dataBindingResourceIdentifier != null) && (dataBindingTableIdentifier != null);
        }
    }

    @Override
    public RepeatAnswer createAnswer(
            DataModelNode               dataModelParent,
            AnswerListener     answerListener ) {

        return new RepeatAnswer( this, dataModelParent, answerListener );
    }

    @Override
    public HashMap<String,String> getExtraAttributes() {

        HashMap<String,String> result;
        // With none of the four settings present the base map, possibly null, is returned;
        // otherwise the result is non-null and holds the reserved attributes plus whichever of the
        // four are set, e.g. only MaxOccurs 5 adds MaxOccurs=5.
        if ( (minOccurs == null) && (maxOccurs == null) &&
             (dataBindingResourceIdentifier == null) && (dataBindingTableIdentifier == null) ) {
            result = super.getExtraAttributes();
        } else {

            result = getNonNullExtraAttributes();
            if ( minOccurs != null ) { result.put( MIN_OCCURS_ATTRIBUTE_NAME, minOccurs.toString() ); }
            if ( maxOccurs != null ) { result.put( MAX_OCCURS_ATTRIBUTE_NAME, maxOccurs.toString() ); }
            if ( dataBindingResourceIdentifier != null ) {
                result.put( DATA_BINDING_RESOURCE_ATTRIBUTE_NAME, dataBindingResourceIdentifier );
            }
            if ( dataBindingTableIdentifier != null ) {
                result.put( DATA_BINDING_TABLE_ATTRIBUTE_NAME, dataBindingTableIdentifier );
            }
        }

        return result;
    }
}

/*
 * A RESOURCE question naming a resource by its resourceIdentifier extra attribute. Construction
 * looks it up in the ResourceStore singleton and makes a found resource publicly accessible; a
 * missing one is ignored. getExtraAttributes adds the identifier to the base reserved attributes.
 */
package group.cottrell.android.forms.data.questions;

import group.cottrell.android.forms.data.Resource;
import group.cottrell.android.forms.data.ResourceStore;
import group.cottrell.android.forms.data.answers.AnswerListener;
import group.cottrell.android.forms.data.answers.ResourceAnswer;
import group.cottrell.android.forms.data.expressions.DataModelNode;

import java.util.HashMap;

public class ResourceQuestion extends Question {

    // extra attributes
    public static final String RESOURCE_ATTRIBUTE_NAME = "resourceIdentifier";
    private String resourceIdentifier;

    ResourceQuestion( ProtoQuestion proto ) {
        super( proto );

        resourceIdentifier = cleanString( proto.getExtraAttribute( RESOURCE_ATTRIBUTE_NAME ) );

        // check the resource exists and make sure it's publicly accessible
        Resource resource = ResourceStore.getInstance().getResource( resourceIdentifier );
        // Runs for each constructed question, so building the form tree changes the state of the
        // resource held by the store.
        if ( resource != null ) { resource.makePubliclyAccessible(); }
    }

    public String getResourceIdentifier() { return resourceIdentifier; }

    @Override
    public Type getType() { return Type.RESOURCE; }

    @Override
    public ResourceAnswer createAnswer(
            DataModelNode               dataModelParent,
            AnswerListener     answerListener ) {

        return new ResourceAnswer( this, dataModelParent, answerListener );
    }

    @Override
    public HashMap<String,String> getExtraAttributes() {

        HashMap<String,String> result;
        // Without an identifier the base map is returned and may be null; with one the map is
        // non-null.
        if ( resourceIdentifier == null ) {
            result = super.getExtraAttributes();
        } else {

            result = getNonNullExtraAttributes();
            result.put( RESOURCE_ATTRIBUTE_NAME, resourceIdentifier );
        }

        return result;
    }
}

package group.cottrell.android.forms.data.expressions;

import java.util.Vector;

/**
 * Node in the form's data tree that expressions refer to and can have substituted.
 */
public interface DataModelNode {

    String getNodeName();

    /** Path to this node */
    String getPath();
    DataModelNode getParent();
    DataModelNode getRoot();

    /** Number of children */
    int childCount();
    /** A child element */
    DataModelNode getChild(int n);
    /** Children with a given name */
    Vector<DataModelNode> getChildren(String name);
    /** A child element with a given name */
    DataModelNode getChild(String name);
}   // interface DataModelNode

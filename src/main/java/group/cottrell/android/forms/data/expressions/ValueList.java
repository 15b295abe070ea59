package group.cottrell.android.forms.data.expressions;

/**
 * A value that can also be read item by item, as a ListIndexer does.
 */
public interface ValueList extends Value {
	Expression getItem(int index);

	int itemCount();
}

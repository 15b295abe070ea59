/*
 * Backs a ListView of select options that can be narrowed by typed text and by a filter expression
 * taken from the answer. The constructor builds the full item list and, when an expression exists,
 * substitutes a per-option node into it and starts filtering; otherwise all items are shown at
 * once. Filtering runs in batches posted to a Handler: each batch checks up to 250 items, appends
 * matches to filteredItems, notifies registered observers and reposts itself until every item is
 * checked. Taps flip bits in a local BitSet, which reaches the answer only when updateSelectAnswer
 * is called. The empty view is shown whenever the filtered list has no items.
 */
package group.cottrell.android.forms.presentation.adapters;

import android.database.DataSetObserver;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.answers.SelectAnswer;
import group.cottrell.android.forms.data.expressions.DataModelNode;
import group.cottrell.android.forms.data.expressions.Expression;
import group.cottrell.android.forms.data.expressions.Value;
import group.cottrell.android.forms.data.questions.SelectQuestion;
import group.cottrell.android.forms.presentation.activities.SelectQuestionActivity;
import group.cottrell.android.forms.util.Utils;

import java.util.BitSet;
import java.util.Vector;

public class SelectOptionsAdapter implements ListAdapter
{


    /**
     * Items checked per posted batch; 600 options take three batches, covering 0-249, 250-499 and
     * 500-599.
     */
    private final static int FILTER_ITEMS_BATCH_SIZE = 250;

    class OptionItem
    {
        int indexInAnswer;
        int positionInView;
        OptionItem(int indexInAnswer, int positionInView)
        {
            this.indexInAnswer = indexInAnswer;
            this.positionInView = positionInView;
        }
        String getLabel()
        {
            return answer.getQuestion().getItemLabel(indexInAnswer);
        }
        String getValue()
        {
            return answer.getQuestion().getItemValue(indexInAnswer);
        }

    }
    private SelectQuestionActivity activity;
    private SelectAnswer answer;
    /**
     * Every option in question order; filteredItems is either this same Vector or a new one built
     * by the filter.
     */
    private Vector<OptionItem> allItems;
    private Vector<OptionItem> filteredItems;
    private BitSet selections;

    private String filterText;
    private Expression optionsFilterExpression;
    private group.cottrell.android.forms.data.expressions.FilterExpressionNode optionFilterNode;
    private Handler handler;
    /**
     * Index in allItems where the next batch resumes; zero means a fresh pass that discards the
     * previous results.
     */
    private int filterPosition;
    private Runnable filterRunner;
    private View emptyView;
    /**
     * Lower-cased labels, cached by answer index the first time a batch reaches them, so later
     * text filters do not recompute them.
     */
    private String[] lowercaseItemTexts;

    public SelectOptionsAdapter(SelectQuestionActivity activity, SelectAnswer answer, View emptyView)
    {
        this(activity, answer, null, emptyView);
    }

    public SelectOptionsAdapter(SelectQuestionActivity activity, SelectAnswer answer, BitSet previouslySelected, View emptyView)
    {
        this.emptyView = emptyView;
        // Both activity and answer are required, and checkStateForEmptyView calls
        // emptyView.setVisibility, so emptyView must not be null either.
        Utils.assertTrue(activity != null);
        this.activity = activity;

        Utils.assertTrue(answer != null);
        this.answer = answer;
        if(previouslySelected == null)
        {
            this.selections = answer.copyAnswer();
        }
        else {
            this.selections = previouslySelected;
        }
        SelectQuestion q = answer.getQuestion();
        int itemCount = q.getItemCount();
        this.lowercaseItemTexts = new String[itemCount];
        // Each option is later tested by setting its value on optionFilterNode, which
        // substituteNode puts into the expression in place of the answer.
        this.optionsFilterExpression = answer.buildFilterExpression();
        if(this.optionsFilterExpression != null)
        {
            this.optionFilterNode = new group.cottrell.android.forms.data.expressions.FilterExpressionNode(this.answer);
            this.optionsFilterExpression.substituteNode(this.answer, optionFilterNode);
        }
        this.allItems = new Vector<OptionItem>(itemCount);

        for (int indexInAnswer = 0; indexInAnswer < itemCount; indexInAnswer++) {
            allItems.add(new OptionItem(indexInAnswer, indexInAnswer));
        }
        // Without an expression every option is visible from the start; with one, the list starts
        // empty and fills as batches complete.
        if(this.optionsFilterExpression == null)
        {
            this.filteredItems = this.allItems;
            checkStateForEmptyView();
        }
        else
        {
            this.filteredItems = new Vector<OptionItem>();
            runFilter();
        }
    }

    @Override
    public int getCount()
    {
        return filteredItems.size();
    }

    public int getMaxCount()
    {
        return allItems.size();
    }

    @Override
    public Object getItem(int position)
    {
        return filteredItems.get(position);
    }

    /**
     * Ids are answer indices, which is why hasStableIds can return true: if a filter keeps options
     * 3 and 7, positions 0 and 1 report ids 3 and 7.
     */
    @Override
    public long getItemId(int position)
    {
        return filteredItems.get(position).indexInAnswer;
    }


    @Override
    public int getItemViewType(int position)
    {

        return 0;
    }

    static class ViewHolder
    {
        @BindView(R.id.unchecked_select_label) TextView uncheckedSelectLabel;
        @BindView(R.id.unchecked) RelativeLayout unchecked;
        @BindView(R.id.checked_select_label) TextView checkedSelectLabel;
        @BindView(R.id.checked) RelativeLayout checked;
        @BindView(R.id.select_layout) LinearLayout selectLayout;

        ViewHolder(View view)
        {
            ButterKnife.bind(this, view);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // Rows are recycled through the holder kept in the view's tag.
        if(convertView == null) {
            convertView = View.inflate(activity, R.layout.material_select_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        final OptionItem item = filteredItems.get(position);
        final boolean selected = this.selections.get(item.indexInAnswer);
        // Only one of the checked and unchecked layouts is visible, and the label is set on the
        // visible one.
        if(selected)
        {
            holder.unchecked.setVisibility(View.GONE);
            holder.checked.setVisibility(View.VISIBLE);
            holder.checkedSelectLabel.setText(item.getLabel());
        }
        else
        {
            holder.unchecked.setVisibility(View.VISIBLE);
            holder.checked.setVisibility(View.GONE);
            holder.uncheckedSelectLabel.setText(item.getLabel());
        }
        // Only multi-select rows get a click listener here; the listener flips the bit and swaps
        // the two layouts at once, using the selected state captured at bind time.
        if(answer.getQuestion().isMultiselect())
        {
            holder.selectLayout.setOnClickListener(v -> {
                toggleItem(position);
                if (selected)
                {
                    holder.checked.setVisibility(View.GONE);
                    holder.unchecked.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.checked.setVisibility(View.VISIBLE);
                    holder.unchecked.setVisibility(View.GONE);
                }

            });
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public boolean isEmpty()
    {
        return getCount() == 0;
    }

    /**
     * Observers are told to refresh after toggles and after any filter batch that changed the
     * list; null registrations are ignored.
     */
    private Vector<DataSetObserver> observers = new Vector<DataSetObserver>();

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        if(observer != null)
            observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        observers.remove(observer);
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return true;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return true;
    }

    /**
     * Flips the bit in the local BitSet only; the answer is updated later by updateSelectAnswer.
     * The position is a filtered position, so it is mapped to its answer index first.
     */
    public void toggleItem(int position)
    {
        selections.flip(filteredItems.get(position).indexInAnswer);
        for(DataSetObserver observer : observers)
        {
            observer.onChanged();
        }
    }

    public int getIndexInAnswer(int positionInView)
    {
        return filteredItems.get(positionInView).indexInAnswer;
    }

    public void updateSelectAnswer()
    {
        answer.setAnswer(selections);
    }

    /**
     * With an expression, filtering reruns so that only the expression applies; without one, the
     * full list is restored, and observers are notified only if a text filter had replaced it.
     */
    public void clearFilter()
    {
        filterText = null;
        filterPosition = 0;
        if(optionsFilterExpression != null)
        {
            runFilter();
        }
        else if(filteredItems != allItems)
        {
            this.filteredItems = this.allItems;
            checkStateForEmptyView();
            for(DataSetObserver observer : observers)
            {
                observer.onChanged();
            }
        }
    }

    /**
     * Null or empty text clears the filter; otherwise matching uses the lower-cased text and
     * restarts from the first item.
     */
    public void setFilter(String text)
    {
        if((text == null) || (text.length() == 0))
        {
            clearFilter();
        }
        else
        {
            this.filterText = text.toLowerCase();
            this.filterPosition = 0;
            runFilter();
        }
    }

    /**
     * The runnable and the Handler are created once and reused; the Handler is bound to the looper
     * of the thread making the first call.
     */
    private void runFilter()
    {
        if(this.filterRunner == null)
        {
            this.filterRunner = () -> filterNextBatch();
        }
        if(this.handler == null)
        {
            this.handler = new Handler();
        }
        this.handler.post(filterRunner);
    }

    // Filters one batch of items and reposts itself until all items have been checked.
    private void filterNextBatch()
    {
        {
            // There is nothing to filter when there is neither an expression nor text, so the
            // batch chain stops here.
            if((this.optionsFilterExpression == null) && TextUtils.isEmpty(filterText))
            {
                return;
            }
            boolean itemsChanged = false;
            // A new pass replaces filteredItems with an empty Vector, leaving allItems untouched
            // even when the two were shared.
            if(filterPosition == 0)
            {
                filteredItems = new Vector<OptionItem>();
                itemsChanged = true;
            }

            for(int filterCount = 0; filterCount < FILTER_ITEMS_BATCH_SIZE && filterPosition < allItems.size(); filterPosition++)
            {
                filterCount++;
                final OptionItem item = allItems.get(filterPosition);

                if(lowercaseItemTexts[filterPosition] == null)
                {
                    String lowercaseItemText = item.getLabel();
                    lowercaseItemTexts[filterPosition] = (lowercaseItemText == null? "": lowercaseItemText.toLowerCase());
                }

                // Without an expression every item passes this test; with one, an expression that
                // is not boolean leaves the flag false, so no item passes.
                boolean satifiesFilterExpression = (this.optionFilterNode == null);
                if((this.optionsFilterExpression != null) && this.optionsFilterExpression.isBoolean())
                {
                    String value = item.getValue();
                    // A null option value is given to the expression as the empty string.
                    this.optionFilterNode.setOptionValue(((value == null)? "": value));
                    satifiesFilterExpression = this.optionsFilterExpression.asBoolean().getBooleanValue();
                }

                boolean matchesText = (TextUtils.isEmpty(filterText) || lowercaseItemTexts[filterPosition].contains(filterText));
                if(satifiesFilterExpression && matchesText)
                {
                    // The new item keeps its answer index and records its position in the filtered
                    // list; for example, a third match found at item 40 becomes OptionItem(40, 2).
                    this.filteredItems.add(new OptionItem(filterPosition, this.filteredItems.size()));
                    itemsChanged = true;
                }
                checkStateForEmptyView();
            }
            // Observers are notified once per batch, not once per item, and only if the list was
            // reset or grew.
            if(itemsChanged)
            {
                for(DataSetObserver observer : observers)
                {
                    observer.onChanged();
                }
            }
            // Reposting hands the thread back between batches until filterPosition reaches the end
            // of allItems.
            if(this.filterPosition < allItems.size())
            {
                this.handler.post(filterRunner);
            }
        }
    }

    /**
     * A DataModelNode whose value is a settable option string while the answer answers every tree
     * query; hasValue is false for a null or empty string.
     */
    class FilterExpressionNode implements DataModelNode, Value
    {
        private String optionValue;

        @Override
        public String getValue()
        {
            return this.optionValue;
        }

        @Override
        public boolean hasValue()
        {
            return !TextUtils.isEmpty(this.optionValue);
        }

        public void setOptionValue(String optionValue)
        {
            this.optionValue = optionValue;
        }

        @Override
        public String getNodeName()
        {
            return answer.getNodeName();
        }

        @Override
        public String getPath()
        {
            return answer.getPath();
        }

        @Override
        public DataModelNode getRoot()
        {
            return answer.getRoot();
        }

        @Override
        public DataModelNode getParent()
        {
            return answer.getParent();
        }

        @Override
        public Vector<DataModelNode> getChildren(String nodeName)
        {
            return answer.getChildren(nodeName);
        }

        @Override
        public DataModelNode getChild(String nodeName)
        {
            return answer.getChild(nodeName);
        }

        @Override
        public DataModelNode getChild(int index)
        {
            return answer.getChild(index);
        }

        @Override
        public int childCount()
        {
            return answer.childCount();
        }
    }

    /**
     * Returns the live BitSet, so callers see the adapter's selections and can change them.
     */
    public BitSet getSelections()
    {
        return selections;
    }

    /**
     * Shows emptyView when the filtered list is empty and hides it otherwise.
     */
    private void checkStateForEmptyView()
    {
        if(getCount() > 0)
        {
            emptyView.setVisibility(View.GONE);
        }
        else
        {
            emptyView.setVisibility(View.VISIBLE);
        }
    }
}

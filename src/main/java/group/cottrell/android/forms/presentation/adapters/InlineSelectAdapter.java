/*
 * Shows every option of a select question as a RecyclerView row and lets the user tick options in
 * place. The constructor builds one OptionItem per question item, in question order, and takes the
 * starting selections either from the caller or from the answer. Binding a row reads that option's
 * selection bit and picks a checkbox icon for multi-select or a circle icon for single-select,
 * with colours that depend on the read-only flag. A tap on a row goes through toggleItem, which
 * writes the change back to the SelectAnswer unless the adapter is read-only.
 */
package group.cottrell.android.forms.presentation.adapters;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.answers.SelectAnswer;
import group.cottrell.android.forms.data.questions.SelectQuestion;

import java.util.BitSet;
import java.util.Vector;

public class InlineSelectAdapter extends RecyclerView.Adapter<InlineSelectAdapter.InlineViewHolder>
{

    /**
     * Icon edge length in dp for the selection drawable of every row.
     */
    private static final int ICON_SIZE_DP = 20;
    private SelectAnswer answer;
    private Vector<OptionItem> allItems;
    private Activity activity;
    /**
     * Selection bits indexed by option index in the answer; a set bit draws the row as chosen.
     */
    private BitSet selections;
    /**
     * False until setReadonly is called, so a new adapter accepts taps.
     */
    private boolean readonly;

    public InlineSelectAdapter(Activity activity, SelectAnswer answer)
    {
        this(activity, answer, null);
    }

    public InlineSelectAdapter(Activity activity, SelectAnswer answer, BitSet previouslySelected)
    {
        this.answer = answer;
        this.activity = activity;
        if(previouslySelected == null)
        {
            // When no earlier selection is passed, the bits come from answer.copyAnswer(); a
            // passed BitSet is kept as the same object, so later flips change the caller's BitSet.
            this.selections = answer.copyAnswer();
        }
        else {
            this.selections = previouslySelected;
        }
        SelectQuestion q = answer.getQuestion();
        int itemCount = q.getItemCount();
        allItems = new Vector<OptionItem>(itemCount);



        // There is no filtering here, so view position and answer index are equal: the row at
        // position 4 is option 4.
        for (int indexInAnswer = 0; indexInAnswer < itemCount; indexInAnswer++) {
            allItems.add(new OptionItem(indexInAnswer, indexInAnswer));
        }
    }

    public class InlineViewHolder extends RecyclerView.ViewHolder
    {
        @BindView(R.id.select_icon) ImageView selectIcon;
        @BindView(R.id.option) TextView option;
        @BindView(R.id.inline_select_row_layout) RelativeLayout inlineSelectRowLayout;
        @BindView(R.id.select_icon_layout) LinearLayout selectIconLayout;

        public InlineViewHolder(View itemView)
        {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Multi-select flips the option's bit and pushes the whole BitSet to the answer; single-select
     * instead calls answer.setAnswerItem for that option and leaves the local selections
     * untouched. A read-only adapter ignores the tap.
     */
    public void toggleItem(int position) {  if(!readonly) {
        if (answer.getQuestion().isMultiselect()) {
            selections.flip(allItems.get(position).indexInAnswer);
            updateSelectAnswer();
        } else {
            answer.setAnswerItem(getIndexInAnswer(position), true);
        }
    }}

    private void updateSelectAnswer() {
        answer.setAnswer(selections);
    }


    /**
     * Maps a row position to its option index; the two are equal here because the constructor
     * builds the items in order.
     */
    public int getIndexInAnswer(int positionInView) {
        return allItems.get(positionInView).indexInAnswer;
    }

    @Override
    public InlineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.inline_select_row_layout, parent, false);
        return new InlineViewHolder(v);
    }

    @Override
    public void onBindViewHolder(InlineViewHolder holder, int position) {

        final OptionItem item = allItems.get(position);
        final boolean selected = selections.get(item.indexInAnswer);
        // The lambda captures the position given at bind time, so the row toggles the option it
        // was last bound to.
        holder.inlineSelectRowLayout.setOnClickListener(v -> toggleItem(position));
        holder.option.setText(item.getLabel());

        // Multi-select rows use square checkbox icons on a coloured background; single-select rows
        // use filled or outlined circles on a circle drawable.
        if (answer.getQuestion().isMultiselect()) {
            holder.selectIconLayout.setBackgroundColor(ContextCompat.getColor(activity, readonly ? R.color.read_only_icon_color_unselected : R.color.white));
            if (selected) {
                holder.selectIcon.setImageDrawable(
                        new IconicsDrawable(activity)
                                .icon(CommunityMaterial.Icon.cmd_checkbox_marked)
                                .colorRes(readonly ? R.color.read_only_icon_color :  R.color.colorPrimary)
                                .sizeDp(ICON_SIZE_DP)
                );
                holder.option.setTextColor(ContextCompat.getColor(activity, !readonly ? R.color.colorPrimary :  R.color.read_only_icon_color));
            } else {
                holder.selectIcon.setImageDrawable(
                        new IconicsDrawable(activity)
                                .icon(CommunityMaterial.Icon.cmd_checkbox_blank_outline)
                                .colorRes(readonly ? R.color.read_only_icon_color :  R.color.inline_select_unchecked)
                                .sizeDp(ICON_SIZE_DP)
                );
                holder.option.setTextColor(ContextCompat.getColor(activity, !readonly ? android.R.color.black :  R.color.read_only_icon_color));
            }
        }
        else
        {
            holder.selectIconLayout.setBackground(ContextCompat.getDrawable(activity, readonly ? R.drawable.circle_readonly :  R.drawable.circle_white));
            if(selected)
            {
                holder.selectIcon.setImageDrawable(
                        new IconicsDrawable(activity)
                                .icon(CommunityMaterial.Icon.cmd_checkbox_blank_circle)
                                .colorRes(readonly ? R.color.read_only_icon_color :  R.color.colorPrimary)
                                .sizeDp(ICON_SIZE_DP)
                );
                holder.option.setTextColor(ContextCompat.getColor(activity, !readonly ? R.color.colorPrimary :  R.color.read_only_icon_color));
            }
            else
            {
                holder.selectIcon.setImageDrawable(
                        new IconicsDrawable(activity)
                                .icon(CommunityMaterial.Icon.cmd_checkbox_blank_circle_outline)
                                .colorRes(readonly ? R.color.read_only_icon_color :  R.color.inline_select_unchecked)
                                .sizeDp(ICON_SIZE_DP)
                );
                holder.option.setTextColor(ContextCompat.getColor(activity, !readonly ? android.R.color.black :  R.color.read_only_icon_color));
            }
        }

    }

    /**
     * Replaces the BitSet that rows read on their next bind; it does not notify the RecyclerView,
     * so rows already on screen keep their state until they are rebound.
     */
    public void setSelections(BitSet selections)
    {
        this.selections = selections;
    }

    @Override
    public int getItemCount()
    {
        return allItems.size();
    }

    /**
     * Redraws all rows because the icon, background and text colours all depend on this flag.
     */
    public void setReadonly(boolean readonly){
        this.readonly = readonly;
        notifyDataSetChanged();
    }

    /**
     * Links an option's index in the answer to its row position; the label and value are fetched
     * from the question each time they are asked for.
     */
    class OptionItem
    {
        int indexInAnswer;
        int positionInView;
        public OptionItem(int indexInAnswer, int positionInView)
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

}

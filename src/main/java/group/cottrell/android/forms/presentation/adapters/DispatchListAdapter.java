/*
 * Backs a RecyclerView with the caller's list of DispatchModel items, changing that list in place
 * and sending a RecyclerView notification for each change it makes. add and update re-sort the
 * whole list with DispatchListComparator after each change, then notify at the model's new index,
 * found by indexOf. remove and removeAll notify once per removed row. Binding fills one row per
 * model: the title, an optional description, and for any state other than READY a status text and
 * icon that AdapterCommons derives from the state and last error. Edits made to the list outside
 * these methods send no notification.
 */
package group.cottrell.android.forms.presentation.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.Form;
import group.cottrell.android.forms.presentation.Theme;
import group.cottrell.android.forms.presentation.util.DispatchListComparator;
import group.cottrell.android.forms.presentation.viewmodels.DispatchModel;
import group.cottrell.android.forms.presentation.viewmodels.FormDownloadState;
import group.cottrell.android.forms.util.Utils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter for the forms dispatched to this device, sorted by title. Tapping a row opens the form.
 */
public class DispatchListAdapter extends RecyclerView.Adapter<DispatchListAdapter.DispatchViewHolder> {

    /**
     * Icon edge length in dp, passed to sizeDp for both status icons.
     */
    private static final int ICON_SIZE = 25;

    /**
     * Used to inflate rows, style the title, build icons and launch the form screen.
     */
    private Activity activity;
    /**
     * The caller's list is kept as is, and add, remove and update change it in place.
     */
    private List<DispatchModel> models;

    public DispatchListAdapter(Activity activity, List<DispatchModel> models) {
        super();
        this.activity = activity;
        this.models = models;
    }

    @Override
    public DispatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against parent without attaching gives the row the parent's layout params; the
        // RecyclerView attaches the row itself.
        View view = LayoutInflater.from(activity).inflate(R.layout.dispatch_row, parent, false);
        return new DispatchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DispatchViewHolder holder, int position) {
        final DispatchModel current = models.get(position);

        holder.title.setText(current.getTitle());
        Theme.configureTextView(activity, holder.title);
        // isEmpty is true for both null and "", so either hides the line. GONE also frees the
        // line's space.
        if (!TextUtils.isEmpty(current.getDescription())) {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(current.getDescription());
        } else {
            holder.description.setVisibility(View.GONE);
        }

        // A ready dispatch shows a clock; any other state shows its download state and text.
        if (Form.State.READY.equals(current.getFormState())) {
            holder.status.setVisibility(View.GONE);
            holder.statusImg.setImageDrawable(new IconicsDrawable(activity, CommunityMaterial.Icon.cmd_clock)
                    .colorRes(android.R.color.white).sizeDp(ICON_SIZE));
        } else {
            FormDownloadState state = AdapterCommons.getFormDownloadState(current.getFormState(), activity,
                    current.getLastError());
            holder.status.setVisibility(View.VISIBLE);
            holder.status.setText(state.getDescription());
            holder.statusImg.setImageDrawable(new IconicsDrawable(activity, state.getIconDrawableId())
                    .colorRes(android.R.color.white).sizeDp(ICON_SIZE));
        }
        // Runs for every state, READY included, after the icon has been set.
        AdapterCommons.rotateFormStateIcon(holder.statusImg, current.getFormState());

        // Each bind replaces the listener, so a recycled holder opens the form of the model it now
        // shows, using that model's getSqlKey value.
        holder.formItemLayout.setOnClickListener(v ->
                activity.startActivity(Utils.getFormCompletionIntent(activity, current.getSqlKey())));
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    public void add(DispatchModel model) {
        models.add(model);
        // The notified position is the model's sorted place.
        Collections.sort(models, new DispatchListComparator());
        // indexOf matches by equals, so if an equal model is already present, the first one's
        // index is reported.
        notifyItemInserted(models.indexOf(model));
    }

    public void remove(DispatchModel model) {
        // The model must be in the list. Otherwise indexOf gives -1, and remove(-1) throws
        // IndexOutOfBoundsException.
        int position = models.indexOf(model);
        models.remove(position);
        notifyItemRemoved(position);
    }

    public void removeAll() {
        Iterator<DispatchModel> iter = models.iterator();
        while (iter.hasNext()) {
            // Removing from the front leaves each next item at index 0.
            iter.next();
            iter.remove();
            // With three items this sends three removals at position 0, matching the list as it
            // shrinks.
            notifyItemRemoved(0);
        }
    }

    /**
     * Replaces current with model and reports the row as moved to model's sorted place and
     * changed there.
     */
    public void update(DispatchModel current, DispatchModel model) {
        // Example: with [A, B, C] and a model Z that sorts last, position is 0 and the list
        // becomes [B, C, Z]. The row is reported moved from 0 to 2, then changed at 2. current
        // must be in the list, as in remove.
        int position = models.indexOf(current);
        models.set(position, model);
        Collections.sort(models, new DispatchListComparator());
        int newPosition = models.indexOf(model);
        notifyItemMoved(position, newPosition);
        notifyItemChanged(newPosition);
    }

    /**
     * Finds the dispatch model with the given form identifier, or null if there is none.
     */
    public DispatchModel getModelById(long identifier) {
        // Linear scan; the first model with that identifier wins.
        for (DispatchModel model : models) {
            if (model.getIdentifier() == identifier) {
                return model;
            }
        }
        return null;
    }

    public static class DispatchViewHolder extends RecyclerView.ViewHolder {

        final LinearLayout formItemLayout;
        final ImageView statusImg;
        final TextView title;
        final TextView description;
        final TextView status;

        /**
         * Views are looked up once here, so binding rows does no searching. The casts throw if
         * dispatch_row gives these ids other view types.
         */
        DispatchViewHolder(View itemView) {
            super(itemView);
            formItemLayout = (LinearLayout) itemView.findViewById(R.id.form_item_layout);
            statusImg = (ImageView) itemView.findViewById(R.id.status_img);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            status = (TextView) itemView.findViewById(R.id.status);
        }
    }
}

/*
 * Shows form items in four headed sections (templates, dispatches, drafts and uploads), binds each
 * row's text, status icon, progress bar and swipe actions, and passes taps and swipe actions to
 * the form store through background tasks. Two lists are kept: models is what the list shows and
 * what every position refers to, while original holds every item and is the source the search
 * filter reads, under its own lock, from the filter's worker thread. add, remove and update change
 * both lists, re-sort them the same way and notify the view at header-shifted positions.
 * publishResults replaces models wholesale with the filter's output, and setFormCount must be
 * called before any result is published.
 */
package group.cottrell.android.forms.presentation.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daimajia.swipe.SwipeLayout;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.Form;
import group.cottrell.android.forms.data.FormException;
import group.cottrell.android.forms.data.FormStore;
import group.cottrell.android.forms.data.Submission;
import group.cottrell.android.forms.presentation.Theme;
import group.cottrell.android.forms.presentation.adapters.base.SectionedRecyclerAdapter;
import group.cottrell.android.forms.presentation.fragments.AllFormFragment;
import group.cottrell.android.forms.presentation.listeners.EventListener;
import group.cottrell.android.forms.presentation.tasks.OpenSubmissionTask;
import group.cottrell.android.forms.presentation.util.AllListFormTypeComparator;
import group.cottrell.android.forms.presentation.util.AllListTitleComparator;
import group.cottrell.android.forms.presentation.util.SnackBarFactory;
import group.cottrell.android.forms.presentation.viewmodels.AllListModel;
import group.cottrell.android.forms.presentation.viewmodels.FormDownloadState;
import group.cottrell.android.forms.presentation.viewmodels.FormType;
import group.cottrell.android.forms.presentation.viewmodels.SubmissionViewType;
import group.cottrell.android.forms.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MainRecyclerAdapter extends SectionedRecyclerAdapter<MainRecyclerAdapter.ViewHolder> implements Filterable {

    /**
     * Size in dp given to the status icon drawables built for rows.
     */
    public static final int ICON_SIZE = 25;
    /**
     * Items currently shown; positions from the view index this list, and each filter result
     * clears and refills it.
     */
    private List<AllListModel> models;
    /**
     * Every item regardless of search or filter; it starts as a copy of models and is locked on
     * itself because the filter reads it off the main thread.
     */
    private List<AllListModel> original;
    /**
     * Application context, used for strings, colors and drawables while binding; the activity is
     * kept separately for dialogs, intents and tasks.
     */
    private Context context;
    private Activity activity;
    /**
     * Section index (0 to 3) to FormType; getItemCount reads it.
     */
    private ArrayMap<Integer, FormType> sections;
    /**
     * Type restriction applied by the filter; FormType.All keeps every type.
     */
    private FormType filter;
    /**
     * While true, section headers are hidden; it must not be null, since it is unboxed when
     * headers are bound.
     */
    private Boolean searching;
    /**
     * Only decides whether the found-count label is shown after filtering; the text matched is the
     * constraint passed to the filter.
     */
    private String searchQuery;
    /**
     * Count label written by publishResults; it must be set before a non-empty result is
     * published.
     */
    private TextView formCount;
    private AllFormFragment allFragment;
    private EventListener<Integer> indexModifiedListener;
    /**
     * Time of the last accepted row tap. It is shared by every row, so a tap on any row within
     * 3000 ms of it is ignored.
     */
    private long mLastClickTime = 0;

    /**
     * This constructor accepts a list of AllListModels and accepts a context to work under
     *
     * @param context The context that it will operate under.
     * @param models  List of AllListModels(forms, drafts, queued forms, or completed forms).
     */
    public MainRecyclerAdapter(AllFormFragment allFragment, Activity context, List<AllListModel> models) {
        // models is kept as given, not copied, so the caller's list is sorted here and mutated by
        // this adapter later.
        this.models = models;
        // Copy to original
        this.original = new ArrayList<>();
        // A separate list, so filtering, which clears models, can always rebuild from the full
        // set.
        this.original.addAll(models);

        this.activity = context;
        this.allFragment = allFragment;
        this.context = context.getApplicationContext();
        this.sections = generateSections();
        this.searchQuery = null;
        this.filter = FormType.All;
        this.searching = false;
        // Collections.sort is stable, so sorting by title and then by form type leaves items
        // grouped by type with each group in title order; swapping the two calls would lose the
        // title order.
        Collections.sort(this.models, new AllListTitleComparator());
        Collections.sort(this.models, new AllListFormTypeComparator());
    }

    @Override
    public int getSectionCount() {
        // Matches the four keys 0 to 3 that generateSections puts into sections.
        return 4; // 1 section for every listed FormType
    }

    @Override
    public int getItemCount(int section) {
        // Counts items of the section's type in models, so after filtering only matching items
        // count, and an empty section reports 0.
        return sectionCount(sections.get(section));
    }

    @Override
    public void onBindHeaderViewHolder(final ViewHolder holder, int section) {
        // Headers and items share one row layout, so the item parts are hidden to leave only the
        // header.
        holder.formItemLayout.setVisibility(View.GONE);
        holder.deleteDraftAction.setVisibility(View.GONE);
        holder.submitDraftAction.setVisibility(View.GONE);
        holder.swipeLayout.setVisibility(View.GONE);
        // Show the header only for sections that have items, and never while searching.
        if (sectionCount(getFormTypeBySection(section)) > 0) {
            if (!searching) {
                holder.sectionHeader.setVisibility(View.VISIBLE);
                holder.sectionHeader.setText(getSectionName(section));
            } else {
                holder.sectionHeader.setVisibility(View.GONE);
            }
        } else {
            holder.sectionHeader.setVisibility(View.GONE);
        }
    }

    /**
     * The holder may be recycled from a header or from another item type, so visibility and swipe
     * settings are set again for this model's type.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int section, int relativePosition, int absolutePosition) {
        // Hide the section header if items show up inside the sections.
        holder.sectionHeaderLayout.setVisibility(View.GONE);

        // Show the item in this bound holder.  Do some logic for each item in this item holder to provide
        // distinct requirements for each item.
        final AllListModel model = models.get(absolutePosition);
        // A null model leaves the row as it was last bound.
        if (model != null) {
            holder.formItemLayout.setVisibility(View.VISIBLE);
            holder.title.setText(model.getTitle());
            Theme.configureTextView(context, holder.title);

            // Fill the description values into the cells.
            if (!TextUtils.isEmpty(model.getDescription())) {
                holder.description.setVisibility(View.VISIBLE);
                holder.description.setText(model.getDescription());
            } else {
                holder.description.setVisibility(View.GONE);
            }

            // A draft reveals submit when dragged from the left edge and delete from the right,
            // both pulled out beside the row.
            if (model.getFormType().equals(FormType.Draft)) {
                holder.swipeLayout.setRightSwipeEnabled(true);
                holder.swipeLayout.setLeftSwipeEnabled(true);
                holder.deleteDraftAction.setVisibility(View.VISIBLE);
                holder.submitDraftAction.setVisibility(View.VISIBLE);

                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.submitDraftAction);
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.deleteDraftAction);


                holder.submitDraftAction.setOnClickListener(view -> {
                    // An invalid draft is not queued: the row closes and a dialog offers to open
                    // the form instead.
                    if (model.isSubmissionValid()) {
                        submitDraft(model.getSqlKey());
                    } else {
                        holder.swipeLayout.close();
                        submitValidationFailed(model.getSqlKey());
                    }
                });

                holder.deleteDraftAction.setOnClickListener(v -> deleteDraft(model.getSqlKey()));
            }

            // A saved upload has nothing to retry or remove, so swiping is off; any other upload
            // state offers retry from the left edge and removal from the right.
            if (model.getFormType().equals(FormType.Upload)) {
                if (model.getUploadState().equals(Submission.State.SAVED)) {
                    holder.swipeLayout.setRightSwipeEnabled(false);
                    holder.swipeLayout.setLeftSwipeEnabled(false);
                    holder.deleteDraftAction.setVisibility(View.GONE);
                    holder.retrySwipeAction.setVisibility(View.GONE);
                } else {
                    holder.swipeLayout.setRightSwipeEnabled(true);
                    holder.swipeLayout.setLeftSwipeEnabled(true);
                    holder.deleteDraftAction.setVisibility(View.VISIBLE);
                    holder.retrySwipeAction.setVisibility(View.VISIBLE);

                    holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

                    holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.retrySwipeAction);
                    holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.deleteDraftAction);


                    holder.retrySwipeAction.setOnClickListener(view -> retryFormUpload(model.getSqlKey()));

                    holder.deleteDraftAction.setOnClickListener(view -> removeFormUploadQueue(model.getSqlKey()));
                }
            }

            // Templates and dispatches have no swipe actions.
            if (model.getFormType().equals(FormType.Template) || model.getFormType().equals(FormType.Dispatch)) {
                holder.swipeLayout.setRightSwipeEnabled(false);
                holder.swipeLayout.setLeftSwipeEnabled(false);
            }

            // Posted so it runs after layout, when the container width is known; the bar gets the
            // progress share of it, e.g. 40 percent of a 300 px container gives 120 px. The draft
            // and upload posts queued later run after this one and overwrite the width.
            holder.progressBarContainer.post(() -> {
                final int viewWidth = holder.progressBarContainer.getWidth();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.progressBar.getLayoutParams();
                params.width = (int) ((model.getProgressPercentage() / 100D) * viewWidth);
                holder.progressBar.setLayoutParams(params);
            });

            switch (model.getFormType()) {
                case Template: {
                    holder.miniForm.setVisibility(View.VISIBLE);
                    // A ready template shows no status; any other state shows the download-state
                    // text and icon built from the form state and the last error.
                    if (model.getFormState().equals(Form.State.READY)) {
                        holder.status.setVisibility(View.GONE);
                        holder.statusImg.setVisibility(View.GONE);
                    } else {
                        FormDownloadState state = AdapterCommons.getFormDownloadState(model.getFormState(), activity, model.getLastError());
                        holder.statusImg.setVisibility(View.VISIBLE);
                        holder.status.setVisibility(View.VISIBLE);

                        holder.status.setText(state.getDescription());

                        holder.statusImg.setImageDrawable(new IconicsDrawable(context, state.getIconDrawableId()).colorRes(android.R.color.white).sizeDp(ICON_SIZE));
                    }
                    // Template rows never show a progress bar.
                    holder.progressBarContainer.setVisibility(View.GONE);
                    AdapterCommons.rotateFormStateIcon(holder.statusImg, model.getFormState());
                    break;
                }
                case Draft: {
                    holder.status.setVisibility(View.VISIBLE);
                    holder.statusImg.setVisibility(View.VISIBLE);
                    holder.statusImg.setImageDrawable(new IconicsDrawable(context, CommunityMaterial.Icon.cmd_pencil).sizeDp(ICON_SIZE).color(Color.WHITE));
                    holder.miniForm.setVisibility(View.VISIBLE);

                    // The saved time is shown only when it is known, formatted as full month name,
                    // day and year, then 12-hour time, in the default locale.
                    if (model.getLastUpdated() != null) {
                        String date = new SimpleDateFormat("MMMM d, yyyy").format(model.getLastUpdated());
                        String time = new SimpleDateFormat("h:mm aa").format(model.getLastUpdated());

                        holder.status.setText(context.getString(R.string.last_saved) + " " + date + " " + context.getString(R.string.at) + " " + time);
                    }

                    holder.progressBarContainer.setVisibility(View.VISIBLE);
                    // Same width calculation as the shared post, and it also gives the draft bar
                    // the primary color.
                    holder.progressBarContainer.post(() -> {
                        int viewWidth = holder.progressBarContainer.getWidth();
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.progressBar.getLayoutParams();
                        params.width = (int) ((model.getProgressPercentage() / 100D) * viewWidth);
                        holder.progressBar.setLayoutParams(params);
                        holder.progressBar.setBackgroundColor(ContextCompat.getColor(context, R.color.color_primary));
                    });
                    break;
                }
                case Upload: {
                    holder.miniForm.setVisibility(View.VISIBLE);
                    // The state style supplies the bar color, the status text and the icon for
                    // this upload.
                    final SubmissionViewType viewType = AdapterCommons.getSubmissionStateStyle(context, model.getUploadState());
                    holder.progressBarContainer.post(() -> {
                        final int viewHeight = holder.progressBarContainer.getHeight();
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.progressBar.getLayoutParams();
                        // Width is 100 times the container height, e.g. a 4 px tall container
                        // gives 400 px, and the bar takes the state's color.
                        params.width = viewHeight * 100;
                        holder.progressBar.setLayoutParams(params);
                        holder.progressBar.setBackgroundColor(ContextCompat.getColor(context, viewType.getColorId()));
                    });

                    // Saved uploads show when they were submitted; every other state shows the
                    // style's description.
                    if (model.getUploadState().equals(Submission.State.SAVED)) {
                        holder.status.setVisibility(View.VISIBLE);
                        String dateValue = new SimpleDateFormat("MMMM d, yyyy").format(model.getLastUpdated());
                        String timeValue = new SimpleDateFormat("h:mm aa").format(model.getLastUpdated());

                        holder.status.setText(context.getString(R.string.submitted_at) + " " + dateValue + " " + context.getString(R.string.at) + " " + timeValue);
                    } else {
                        holder.status.setVisibility(View.VISIBLE);
                        holder.status.setText(viewType.getDescription());
                    }
                    holder.statusImgLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.upload_status_background_color));
                    holder.statusImg.setVisibility(View.VISIBLE);
                    holder.statusImg.setImageDrawable(new IconicsDrawable(context, viewType.getIconDrawableId()).colorRes(android.R.color.white).sizeDp(ICON_SIZE));
                    AdapterCommons.rotateSubmissionStateIcon(holder.statusImg, model.getUploadState());
                    break;
                }
                case Dispatch:
                    holder.miniForm.setVisibility(View.VISIBLE);
                    // A ready dispatch shows only a clock icon; other states show the
                    // download-state text and icon, as templates do.
                    if (model.getFormState().equals(Form.State.READY)) {
                        holder.status.setVisibility(View.GONE);
                        holder.statusImg.setVisibility(View.VISIBLE);
                        holder.statusImg.setImageDrawable(new IconicsDrawable(context, CommunityMaterial.Icon.cmd_clock).colorRes(android.R.color.white).sizeDp(ICON_SIZE));
                    } else {
                        FormDownloadState state = AdapterCommons.getFormDownloadState(model.getFormState(), activity, model.getLastError());
                        holder.statusImg.setVisibility(View.VISIBLE);
                        holder.status.setVisibility(View.VISIBLE);
                        holder.status.setText(state.getDescription());
                        holder.statusImg.setImageDrawable(new IconicsDrawable(context, state.getIconDrawableId()).colorRes(android.R.color.white).sizeDp(ICON_SIZE));
                    }

                    AdapterCommons.rotateFormStateIcon(holder.statusImg, model.getFormState());
                    break;
                default:
                    break;
            }

            // Set the item click listener.
            holder.formItemLayout.setOnClickListener(v -> {
                if ((SystemClock.elapsedRealtime() - mLastClickTime) < 3000) { // prevent double clicks
                    return;
                }
                // Recorded only for accepted taps, so repeated taps inside the window do not
                // extend it.
                mLastClickTime = SystemClock.elapsedRealtime();
                // Templates and dispatches open the form for completion, and drafts reopen their
                // saved submission; an upload tap does nothing.
                switch (model.getFormType()) {
                    case Template:
                    case Dispatch:
                        activity.startActivity(Utils.getFormCompletionIntent(activity, model.getSqlKey()));
                        break;
                    case Draft:
                        try {
                            // Loaded on the main thread before the task starts; a load failure is
                            // only logged.
                            Submission submission = FormStore.getInstance().getSavedSubmission(model.getSqlKey());
                            new OpenSubmissionTask(activity).execute(submission);
                        } catch (FormException e) {
                            FormsLog.logError(activity, "MainRecyclerAdapter", "OnClickListener", e);
                        }
                        break;
                    default:
                        break;
                }

            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, since the RecyclerView adds the row itself; the same layout
        // serves headers and items whatever the view type.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.all_forms_row, parent, false);
        return new ViewHolder(v);
    }

    /**
     * This will add an item to the adapter in the correct position automatically for every FormType.
     *
     * @param model The model to add to the adapter.
     */
    public void add(AllListModel model) {
        models.add(model);
        // Locked because the filter may be reading original on its worker thread.
        synchronized (original) {
            original.add(model);
        }
        // Same two-step stable sort as the constructor, so the new item lands in its type group in
        // title order.
        Collections.sort(models, new AllListTitleComparator());
        Collections.sort(models, new AllListFormTypeComparator());
        int position = models.indexOf(model);

        // Keeps original in that same order, so a later filter result copied from it comes out
        // sorted.
        updateFilterMirroredModels();
        // The view is told the header-shifted position, while the listener gets the plain list
        // position.
        notifyItemInserted(relativeToHeadersIndex(position));
        notifyIndexModifiedListener(position);
    }

    /**
     * This will remove an item from the adapter anywhere in the list.  It will find its position,
     * and then we'll notify the adapter that the item is removed.
     *
     * @param model The model to remove from the adapter.
     */
    public void remove(AllListModel model) {
        // The model must be in models; otherwise indexOf gives -1 and the lookups below throw.
        int position = models.indexOf(model);
        // Taken before removal because the mapping reads the model at this position.
        int indexRelativeToHeader = relativeToHeadersIndex(position);

        models.remove(position);
        synchronized (original) {
            original.remove(model);
        }
        updateFilterMirroredModels();

        notifyItemRemoved(indexRelativeToHeader);
    }

    public void removeAll() {
        if (!models.isEmpty()) {
            // Removing through the iterator avoids a concurrent modification error. Items go from
            // the front, so each looked-up position is 0, and no header shift is applied.
            for (Iterator<AllListModel> iter = models.iterator(); iter.hasNext(); ) {
                AllListModel model = iter.next();
                int position = models.indexOf(model);
                iter.remove();
                notifyItemRemoved(position);
            }
        }
        synchronized (original) {
            original.clear();
        }
    }

    /**
     * This will update an item in the adapter, and it will set it in the correct position
     *
     * @param oldModel This is the old model that will be updated in the list.
     * @param newModel This is the new model that will replace the old one.
     */
    public void update(AllListModel oldModel, AllListModel newModel) {
        // oldModel must be in both lists, or indexOf gives -1 and set throws.
        int position = models.indexOf(oldModel);
        models.set(position, newModel);
        synchronized (original) {
            original.set(original.indexOf(oldModel), newModel);
        }

        // Re-sorted because the new model may belong in another type group or title position.
        Collections.sort(models, new AllListTitleComparator());
        Collections.sort(models, new AllListFormTypeComparator());

        position = models.indexOf(newModel);
        int result = relativeToHeadersIndex(position);
        // -1 comes back only when the entry at the new position is null, e.g. a null newModel.
        // Then no change is announced, original is not re-sorted and the listener is not told.
        if (result != -1) {
            notifyItemChanged(result);
            updateFilterMirroredModels();
            notifyIndexModifiedListener(position);

        }
    }

    // here we make sure that the search/filter list syncs
    private void updateFilterMirroredModels() {
        // This keeps the search source in the same order as models.
        synchronized (original) {
            Collections.sort(original, new AllListTitleComparator());
            Collections.sort(original, new AllListFormTypeComparator());
        }

    }

    /**
     * This will find a model based on its identifier.  This will return the correct model
     *
     * @param id the id used to find the correct model.
     * @return The found model.
     */
    public AllListModel getModelById(long id) {
        // Linear scan of models only, returning the first non-null model with a matching
        // identifier; items hidden by the filter are not found, and null means no match.
        if (!models.isEmpty()) {
            for (AllListModel m : models) {
                if (m != null && m.getIdentifier() == id) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * This will find a model based on the server's primary identifier.  This will return the correct model
     *
     * @param id The id used to find the correct model.
     * @return The found model.
     */
    public AllListModel getModelByIdToServer(String id) {
        if (!models.isEmpty()) {
            for (AllListModel m : models) {
                // Models with no server id are skipped, and a null id never matches because
                // equals(null) is false.
                if (m != null && !TextUtils.isEmpty(m.getIdToServer()) && m.getIdToServer().equals(id)) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Maps each section index to the FormType shown in that section.
     *
     * @return The section index to FormType map.
     */
    private ArrayMap<Integer, FormType> generateSections() {
        // Keys 0 to 3 must stay in step with getSectionCount, getSectionName and
        // getFormTypeBySection.
        ArrayMap<Integer, FormType> array = new ArrayMap<>();

        array.put(0, FormType.Template);
        array.put(1, FormType.Dispatch);
        array.put(2, FormType.Draft);
        array.put(3, FormType.Upload);

        return array;
    }

    private String getSectionName(int position) {
        // Empty name for any index outside 0 to 3.
        String sectionName = "";

        switch (position) {
            case 0:
                sectionName = activity.getString(R.string.main_recycler_section_forms);
                break;
            case 1:
                sectionName = activity.getString(R.string.main_recycler_section_dispatches);
                break;
            case 2:
                sectionName = activity.getString(R.string.main_recycler_section_drafts);
                break;
            case 3:
                sectionName = activity.getString(R.string.main_recycler_section_uploads);
                break;
        }
        return sectionName;
    }

    private FormType getFormTypeBySection(int position) {
        // Same mapping as sections; null outside 0 to 3, for which sectionCount returns 0.
        FormType type = null;
        switch (position) {
            case 0:
                type = FormType.Template;
                break;
            case 1:
                type = FormType.Dispatch;
                break;
            case 2:
                type = FormType.Draft;
                break;
            case 3:
                type = FormType.Upload;
                break;
        }

        return type;
    }

    private int sectionCount(FormType type) {
        // Null entries are skipped, and a null type matches nothing, so it counts 0.
        List<AllListModel> itemsFound = new ArrayList<>();

        for (AllListModel m : models) {
            if (m != null && m.getFormType().equals(type)) {
                itemsFound.add(m);
            }
        }
        return itemsFound.size();
    }

    private int relativeToHeadersIndex(int position) {
        AllListModel model = models.get(position);
        if (model == null) {
            return -1;
        } else {
            // Adds the type's ordinal plus one header slots to the list position, e.g. list
            // position 4 with ordinal 2 gives view position 7.
            int headerSpace = model.getFormType().ordinal() + 1;
            return position + headerSpace;
        }
    }

    /**
     * This sets the string of what the user searches to filter the array by search query
     *
     * @param s The search query that will be used
     */
    public void setSearchQuery(String s) {
        searchQuery = s;
    }

    /**
     * Allows searching to be run on the adapter.  Will simply filter all content within the
     * AllListModel that matches the search query.
     *
     * @return The filter that is used for the search.
     */
    @Override
    public Filter getFilter() {
        // Each call builds a new filter; Filter runs performFiltering on a worker thread and
        // publishResults on the main thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults oReturn = new FilterResults();
                final List<AllListModel> results = new ArrayList<>();
                final List<AllListModel> filterResults = new ArrayList<>();
                // Reads original under its lock, so add, remove or update on the main thread
                // cannot change it mid-scan.
                synchronized (original) {
                // Case-insensitive substring match on title and description joined by a space,
                // e.g. "insp" matches a title of "Site Inspection"; an empty constraint keeps
                // everything.
                if (!TextUtils.isEmpty(constraint)) {
                    for (AllListModel m : original) {
                        String content = m.getTitle() + " " + m.getDescription();
                        if (content.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            results.add(m);
                        }
                    }
                } else {
                    results.addAll(original);
                }
                }

                // for each search result, match the FormType.
                if (filter.equals(FormType.All)) {
                    oReturn.values = results;
                    oReturn.count = results.size();
                } else {
                    // The type filter is applied after the text search, so an item must pass both;
                    // filter must not be null, since equals is called on it.
                    for (AllListModel m : results) {
                        if (m.getFormType().equals(filter)) {
                            filterResults.add(m);
                        }
                    }
                    oReturn.values = filterResults;
                    oReturn.count = filterResults.size();
                }

                return oReturn;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Clear the models and add back from the copy or the filter.
                models.clear();
                // The list built above keeps original's sorted order, so models stays sorted after
                // refilling.
                List<AllListModel> modelFilter = (ArrayList<AllListModel>) results.values;
                // A null list leaves models empty and the view un-notified.
                if (modelFilter != null) {
                    models.addAll(modelFilter);
                    notifyDataSetChanged();
                    // make searching results visible on TextView.
                    if (models.size() == 0) {
                        // With no matches the count label is hidden and the fragment shows its
                        // empty view.
                        formCount.setVisibility(View.GONE);
                        allFragment.emptyView(true); // so we can show the search results empty view
                    } else {
                        // The count is shown only while a query is set, e.g. 3 results give "3"
                        // followed by the found text; without a query the label keeps its previous
                        // visibility.
                        if (!TextUtils.isEmpty(searchQuery)) {
                            formCount.setVisibility(View.VISIBLE);
                            formCount.setText(models.size() + activity.getString(R.string.main_recycler_forms_found));
                        }
                        allFragment.emptyView(false); // so we don't show the original empty view
                    }
                }
            }
        };
    }

    /**
     * Row views for both headers and items; the fields are package-visible because the binding
     * class writes them directly.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.title) TextView title;
        @BindView(R.id.progress_bar) View progressBar;
        @BindView(R.id.progress_bar_container) LinearLayout progressBarContainer;
        @BindView(R.id.status) TextView status;
        @BindView(R.id.description) TextView description;
        @BindView(R.id.status_img) ImageView statusImg;
        @BindView(R.id.form_item_layout) LinearLayout formItemLayout;
        @BindView(R.id.mini_form) ImageView miniForm;
        @BindView(R.id.status_icon_layout) RelativeLayout statusImgLayout;
        @BindView(R.id.section_header) TextView sectionHeader;
        @BindView(R.id.section_header_layout) RelativeLayout sectionHeaderLayout;
        @BindView(R.id.submit_draft_swipe_action) RelativeLayout submitDraftAction;
        @BindView(R.id.retry_swipe_action) RelativeLayout retrySwipeAction;
        @BindView(R.id.delete_draft_swipe_action) RelativeLayout deleteDraftAction;
        @BindView(R.id.swipe_layout) SwipeLayout swipeLayout;


        ViewHolder(View v) {
            super(v);

            // Fills every @BindView field from this row; a missing id fails here.
            ButterKnife.bind(this, v);
        }
    }

    private void retryFormUpload(Long sqlKey) {
        // load the queued submission.
        Submission retrySubmission = null;

        try {
            // Loaded on the calling thread; only the retry runs in the background, and a load
            // failure is logged with nothing retried.
            retrySubmission = FormStore.getInstance().getUploadQueueSubmission(sqlKey);
            new RetryUpload().execute(retrySubmission);
        } catch (FormException e) {
            FormsLog.logError(activity, "MainRecyclerAdapter", "retryFormUpload", e);
        }
    }

    private void removeFormUploadQueue(Long sqlKey) {
        // load the queued submission.
        Submission removeSubmission = null;

        try {
            // Loaded before asking, so a load failure is logged and no dialog appears.
            removeSubmission = FormStore.getInstance().getUploadQueueSubmission(sqlKey);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.upload_queue_remove_confirm_title);
            builder.setMessage(R.string.upload_queue_remove_confirm_message);

            final Submission toRemove = removeSubmission;
            // Removal runs in the background only after the user confirms; cancel does nothing.
            builder.setPositiveButton(R.string.upload_queue_remove, (dialog, which) -> new RemoveFromQueue().execute(toRemove));

            builder.setNegativeButton(R.string.upload_queue_cancel_remove, (dialog, which) -> {
                // Do nothing.
            });

            builder.show();
        } catch (FormException e) {
            FormsLog.logError(activity, "MainRecyclerAdapter", "removeFormUploadQueue", e);
        }
    }

    class RemoveFromQueue extends AsyncTask<Submission, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Submission... params) {
            try {
                // With no argument nothing is removed and the task reports false.
                if (0 < params.length) {
                    Submission toRemove = params[0];
                    // The store's result is passed through; any exception is logged and also
                    // reported as false.
                    return FormStore.getInstance().removeFromUploadQueue(toRemove);
                }
            } catch (Exception e) {
                FormsLog.logError(activity, "RemoveFromQueue", "doInBackground", e);
            }

            // something went wrong, so just false.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean successful) {
            // A null or false result shows a short failure toast; success shows nothing.
            if (successful == null || !successful) {
                Toast.makeText(activity, R.string.upload_queue_remove_failed_toast, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * This class will retry the given failed uploads on a background thread.
     */
    class RetryUpload extends AsyncTask<Submission, Void, Void> {

        @Override
        protected Void doInBackground(Submission... params) {
            try {
                // Retries run in order; an exception stops the remaining ones and is only logged.
                for(Submission s: params) {
                    FormStore.getInstance().retryUpload(s);
                }
            }catch (Exception e) {
                FormsLog.logError(activity, "RemoveFromQueue", "doInBackground", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void b) {
            super.onPostExecute(b);

        }
    }

    private void submitDraft(Long sqlKey) {
        // load the saved submission.
        Submission submission = null;

        try {
            // Loaded on the main thread; a load failure is logged and nothing is queued.
            submission = FormStore.getInstance().getSavedSubmission(sqlKey);

            new QueueSubmissionUploadTask().execute(submission);
        } catch (FormException e) {
            FormsLog.logError(activity, "MainRecyclerAdapter", "submitDraft", e);
        }
    }

    private void submitValidationFailed(long sqlKey) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.form_completion_validation_error_title);
        builder.setMessage(R.string.form_completion_validation_error_message);
        // The positive button reopens the draft through openForm; the negative one only closes the
        // dialog.
        builder.setPositiveButton(R.string.form_completion_open_form, (dialog, which) -> {
            openForm(sqlKey);
        });
        builder.setNegativeButton(R.string.form_completion_close, (dialogInterface, i) -> {
            // Do nothing
        });

        builder.show();
    }

    private void openForm(long sqlKey) {
        Submission savedSubmission = null;
        try {
            savedSubmission = FormStore.getInstance().getSavedSubmission(sqlKey);
            new OpenSubmissionTask(activity).execute(savedSubmission);
        } catch (FormException e) {
            FormsLog.logError(activity, MainRecyclerAdapter.class.getName(), "openForm", e);
        }
    }

    class QueueSubmissionUploadTask extends AsyncTask<Submission, Void, FormException> {
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before queuing starts, so the message appears at once.
            SnackBarFactory.createSnackbar(activity, activity.findViewById(android.R.id.content), R.string.form_completion_submit_progress_message).show();
        }

        @Override
        protected FormException doInBackground(Submission... params) {
            // The exception is returned rather than thrown, so the main thread can log it and show
            // an error; the first failure stops the remaining submissions.
            try {
                for (Submission s : params) {
                    FormStore.getInstance().queueForUpload(s);
                }
            } catch (FormException e) {
                return e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(FormException exception) {
            // A null result means every submission was queued, and no further message is shown.
            if (exception != null) {
                FormsLog.logError(activity, "MainRecyclerAdapter.QueueSubmissionUploadTask", "doInBackground", exception);
                SnackBarFactory.createSnackbar(activity, activity.findViewById(android.R.id.content), R.string.form_completion_save_error_message).show();
            }
        }
    }

    private void deleteDraft(Long sqlKey) {
        // load the saved submission.
        Submission deleteSubmission = null;

        try {
            // Any exception here, including one from building the dialog, is logged and nothing is
            // deleted.
            deleteSubmission = FormStore.getInstance().getSavedSubmission(sqlKey);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.saved_submission_delete_confirm_title);
            builder.setMessage(R.string.saved_submission_delete_confirm_message);

            final Submission toDelete = deleteSubmission;
            // Deletion runs only after confirmation.
            builder.setPositiveButton(R.string.saved_submission_delete, (dialog, which) -> new DeleteSubmissionTask().execute(toDelete));

            builder.setNegativeButton(R.string.saved_submission_cancel_delete, (dialog, which) -> {
                // Do nothing.
            });

            builder.show();
        } catch (Exception e) {
            FormsLog.logError(activity, "MainRecyclerAdapter", "deleteDraft", e);
        }
    }

    class DeleteSubmissionTask extends AsyncTask<Submission, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Submission... params) {
            try {
                // Returns true only when every deletion succeeds; the first exception stops the
                // rest and returns false.
                for(Submission  s : params) {
                    FormStore.getInstance().deleteSavedSubmission(s);
                }
            } catch (Exception e) {
                FormsLog.logError(activity, "MainRecyclerAdapter.DeleteSubmissionTask", "doInBackground", e);

                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean successful) {
            // A failed delete shows a snackbar; success shows nothing from this task.
            if (successful == null || !successful) {
                SnackBarFactory.createSnackbar(activity, activity.findViewById(android.R.id.content), R.string.saved_submission_delete_failed_toast).show();
            }
        }
    }

    // These are the Getters and Setters

    /**
     * Set the TextView that shows how many forms were found.
     *
     * @param formCount The TextView for the count of forms shown.
     */
    public void setFormCount(TextView formCount) {
        this.formCount = formCount;
    }

    /**
     * Get the search query that is used.
     *
     * @return The search query string used.
     */
    public String getSearchQuery() {
        return searchQuery;
    }

    /**
     * Set the flag for searching, so we can determine when search is active(true) or not(false).
     *
     * @param searching Set true if the search is active.
     */
    public void setSearching(Boolean searching) {
        this.searching = searching;
    }

    /**
     * This is used for determining which filter to use with this adapter
     *
     * @param type The set form type is used for filtering purposes.
     */
    public void setFilter(FormType type) {
        // Takes effect on the next filter run; null would fail there.
        this.filter = type;
    }

    /**
     * Returns the underlying model list for this view adapter.
     */
    public List<AllListModel> getModels() {
        // The live list, not a copy; changes made through it reach neither original nor the view
        // notifications.
        return models;
    }

    public void setIndexModifiedListener(EventListener<Integer> listener) {
        indexModifiedListener = listener;
    }

    /**
     * Called with positions in models, without the header shift.
     */
    public void notifyIndexModifiedListener(Integer position) {
        if (indexModifiedListener != null) {
            indexModifiedListener.onResult(position);
        }
    }
}

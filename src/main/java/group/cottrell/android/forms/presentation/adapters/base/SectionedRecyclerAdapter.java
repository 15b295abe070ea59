package group.cottrell.android.forms.presentation.adapters.base;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter that lays its items out in sections, each led by a header row. Flat
 * adapter positions run header of section 0, its items, header of section 1, and so on.
 * Subclasses give the section sizes and bind headers and items; one onCreateViewHolder serves both
 * kinds, which getItemViewType tells apart.
 */
public abstract class SectionedRecyclerAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private static final int VIEW_TYPE_HEADER = -2;
    private static final int VIEW_TYPE_ITEM = -1;

    private boolean showHeadersForEmptySections;
    private GridLayoutManager layoutManager;

    public abstract int getSectionCount();

    public abstract int getItemCount(int section);

    public abstract void onBindHeaderViewHolder(VH holder, int section);

    /**
     * @param relativePosition the item's index inside its section
     * @param absolutePosition the item's index among all items, headers not counted
     */
    public abstract void onBindViewHolder(VH holder, int section, int relativePosition, int absolutePosition);

    /**
     * With true, a section without items still has its header row; with false (the default) it
     * has no row at all.
     */
    public final void shouldShowHeadersForEmptySections(boolean show) {
        showHeadersForEmptySections = show;
    }

    /**
     * Makes header rows span the full width of the grid, items one column each.
     */
    public final void setLayoutManager(GridLayoutManager manager) {
        layoutManager = manager;
        if (manager == null) {
            return;
        }
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return isHeader(position) ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    private boolean isHeader(int position) {
        return locate(position)[1] < 0;
    }

    @Override
    public final int getItemCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            int items = getItemCount(section);
            if (hasHeader(items)) {
                count++;
            }
            count += items;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        int[] place = locate(position);
        if (place[1] < 0) {
            onBindHeaderViewHolder(holder, place[0]);
        } else {
            onBindViewHolder(holder, place[0], place[1], place[2]);
        }
    }

    private boolean hasHeader(int itemsInSection) {
        return itemsInSection > 0 || showHeadersForEmptySections;
    }

    /**
     * Maps a flat position to {section, relative position or -1 for the header, absolute
     * position among items}.
     */
    private int[] locate(int position) {
        int flat = 0;
        int itemsBefore = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            int items = getItemCount(section);
            if (hasHeader(items)) {
                if (position == flat) {
                    return new int[]{section, -1, -1};
                }
                flat++;
            }
            if (position < flat + items) {
                int relative = position - flat;
                return new int[]{section, relative, itemsBefore + relative};
            }
            flat += items;
            itemsBefore += items;
        }
        throw new IndexOutOfBoundsException("No row at position " + position);
    }
}

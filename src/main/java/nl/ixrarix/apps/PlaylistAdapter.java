/*
 * Binds a Playlist to a RecyclerView, one row per playlist item. onCreateViewHolder inflates a row
 * from the given layout and attaches click and context-menu listeners. Those listeners report the
 * holder's adapter position at the moment of the event. onBindViewHolder fills the row from the
 * item at that position. A null playlist shows no rows, and setPlaylist swaps the source and
 * redraws every row.
 */
package nl.ixrarix.apps;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per track: title and description. The current track's row is selected and its
 * title bold. A tap selects the track; a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ContextMenuListener {
        void buildTrackContextMenu(ContextMenu menu, int index);
    }

    public interface ItemClickListener {
        void onTrackSelected(int index);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        /**
         * The title's typeface as inflated. Bold and normal are both derived from the layout's own
         * face, not from whatever a recycled row last set.
         */
        final Typeface titleTypeface;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            titleTypeface = title.getTypeface();
        }
    }

    private final LayoutInflater inflater;
    private final ContextMenuListener contextMenuListener;
    private final ItemClickListener itemClickListener;
    private final int rowLayout;
    /**
     * May be null, in which case getItem returns null and getItemCount returns 0.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ContextMenuListener contextMenuListener, ItemClickListener itemClickListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.contextMenuListener = contextMenuListener;
        this.itemClickListener = itemClickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return (playlist == null) ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return (playlist == null) ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
        // getAdapterPosition is read when the tap happens, not at bind time, so a moved row
        // reports its current index. During removal it can be RecyclerView.NO_POSITION (-1).
        holder.itemView.setOnClickListener(v -> itemClickListener.onTrackSelected(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener((menu, v, info) -> contextMenuListener.buildTrackContextMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        String description = (item == null) ? null : item.description;
        holder.title.setText((item == null) ? "" : item.title);
        holder.description.setText(description);
        // A null or empty description collapses the line instead of leaving a blank gap under the
        // title.
        holder.description.setVisibility(((description == null) || description.isEmpty()) ? View.GONE : View.VISIBLE);

        // Each bind sets both the selection and the title weight, so a recycled row never keeps
        // the bold of an earlier current track.
        boolean current = (playlist != null) && playlist.isActiveIndex(position);
        holder.itemView.setSelected(current);
        holder.title.setTypeface(holder.titleTypeface, current ? Typeface.BOLD : Typeface.NORMAL);
    }
}

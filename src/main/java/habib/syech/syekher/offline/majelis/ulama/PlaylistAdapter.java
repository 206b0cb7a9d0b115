/*
 * Binds each playlist track to one row inflated from rowLayout, setting the row's title and its
 * activated state from the playlist. Taps and context-menu creation on a row are passed to the two
 * listeners given at construction. Both listeners receive the holder's adapter position as it is
 * when the event fires, so a recycled or moved row reports where it is now. setPlaylist swaps the
 * data and redraws every row, and a null playlist shows zero rows.
 */
package habib.syech.syekher.offline.majelis.ulama;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's row layout, the current track's row activated. A tap
 * on a row and the row's context menu go to the screen, so the menu's choices reach its
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		/** position < 0 means no row. */
		void onItemClick(int position);
	}

	public interface ItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener menuListener;
	/**
	 * Layout resource each row is inflated from; it must contain a TextView with id title, because
	 * RowHolder casts that view without checking.
	 */
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener,
			ItemContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		// With no playlist there are no items, so this returns null.
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The parent supplies the layout params, but attachToRoot is false because the
		// RecyclerView attaches the row itself.
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listeners are set once per holder, not on every bind, so the position is
				// read when the click happens; an unbound holder gives RecyclerView.NO_POSITION
				// (-1).
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// This never runs with a null playlist, because getItemCount is then 0 and no rows are
		// bound.
		holder.title.setText(playlist.getItem(position).title);
		// The highlight changes only when a row is bound again, for example after setPlaylist
		// calls notifyDataSetChanged.
		holder.itemView.setActivated(playlist.isCurrent(position));
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
		}
	}
}

/*
 * Feeds a RecyclerView from a Playlist that setPlaylist may swap at any time. onCreateViewHolder
 * inflates the given row layout, and each RowHolder wires its row's tap and long press.
 * onBindViewHolder fills the title and, on the row at playlist.getCurrentIndex(), a label for
 * playlist.state. Both listeners are called from the holder: the selection listener with the
 * adapter position, and the menu listener before the adapter adds its own entries. A null playlist
 * gives an empty list.
 */
package com.elvenix.TamerAshour;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item: its title, and a state line on the row at the playlist's cursor. A tap
 * selects the track; a long press opens the row's context menu, whose choice reaches the
 * activity's onContextItemSelected with the action as group id and the position as item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/**
	 * Called from RowHolder.onClick with the row's adapter position at the moment of the tap.
	 */
	public interface TrackSelectionListener {
		void onTrackSelected(int position);
	}

	/**
	 * Lets the screen put its own entries into a row's menu before addRowActions adds the shared
	 * ones.
	 */
	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final TrackSelectionListener selectionListener;
	private final OnTrackContextMenuListener contextMenuListener;
	private final int rowLayoutRes;
	/**
	 * Not final, because setPlaylist replaces it; null makes getItemCount 0.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackSelectionListener selectionListener,
			OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
		this.context = context;
		this.selectionListener = selectionListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is redrawn, because nothing tells which rows of the new playlist differ from
		// the old.
		notifyDataSetChanged();
	}

	/** Null when there is no item at that position. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.titleView.setText(item != null ? item.title : null);
		// Only the cursor row gets a label; every other row gets "", which the next lines turn
		// into a hidden view. getItemCount returns 0 for a null playlist, so this never runs
		// without one.
		String status = position == playlist.getCurrentIndex() ? stateLabel(playlist.state) : "";
		holder.statusView.setText(status);
		// GONE rather than INVISIBLE, so a row without a label takes no room for the status line.
		holder.statusView.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
	}

	private String stateLabel(AudioService.PlayerState state) {
		// Any state other than the three named ones still marks the cursor row, with the plain
		// "current" label.
		switch (state) {
			case Preparing:
				return context.getString(R.string.playlist_row_preparing);
			case Playing:
				return context.getString(R.string.playlist_row_playing);
			case Paused:
				return context.getString(R.string.playlist_row_paused);
			default:
				return context.getString(R.string.playlist_row_current);
		}
	}

	/**
	 * The screen adds its own entries first; then the row adds the actions that act on it:
	 * downloading, cancelling and deleting for cacheable web files (the cache state is the
	 * screen's, so cancel and delete are offered for every such file), play for every row, and
	 * pause, stop and restart for the row at the cursor.
	 */
	private void addRowActions(ContextMenu menu, int position) {
		contextMenuListener.onCreateTrackContextMenu(menu, position);
		AudioItem item = getItem(position);
		// A null item, such as a position past the end, still gets the screen's entries but no row
		// actions.
		if (item == null) {
			return;
		}
		boolean cacheable = item.isCacheable();
		if (cacheable) {
			// The group id is the action and the item id is the row, so the screen can read both
			// from the chosen MenuItem; for example, download on row 1 arrives as group 12, item
			// 1. With order 0 throughout, entries keep the order they are added in.
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
		}
		menu.add(14, position, 0, R.string.audio_context_menu_play);
		// Pause, stop and restart appear only where playlist.isItemPlayable holds for this
		// position.
		if (playlist.isItemPlayable(position)) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_restart);
		}
		if (cacheable) {
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
		}
	}

	public class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView statusView;

		RowHolder(View row) {
			super(row);
			titleView = (TextView) row.findViewById(R.id.row_title);
			statusView = (TextView) row.findViewById(R.id.row_status);
			row.setOnClickListener(this);
			// Registers the row for a context menu, as Activity.registerForContextMenu does.
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			selectionListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// NO_POSITION means the row is being removed, or the data changed and layout has not
			// caught up; no menu is built then, so no item id can point at the wrong track.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) {
				addRowActions(menu, position);
			}
		}
	}
}

/*
 * Binds a Playlist's items into RecyclerView rows, inflating the layout id the caller supplies and
 * finding the title, description and state views by fixed ids. Clicks and long-press menus are
 * reported by adapter position to the listeners the screen passes in. addItemActions fills that
 * menu with fixed group ids that the screen's item handler matches. The marks read the playlist's
 * playerState and current index at bind time, so a change in playback shows only after the adapter
 * is notified.
 */
package com.mivomex.laguthomasarya;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks: title, description and a play or pause mark on the current track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	/**
	 * The row layout must contain views with the ids row_title, row_description and row_state.
	 */
	private final int rowLayoutId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId)
	{
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	/**
	 * Offers the row actions that every screen's onContextItemSelected handles: download and play,
	 * download, cancel download and delete (groups 11, 12, 13, 19) for a cacheable track that is not
	 * the live stream, play (14), pause and stop (16, 17) for the current track of a playing list, and
	 * reset progress (18).
	 */
	public static void addItemActions(ContextMenu menu, int position, AudioItem item, boolean current)
	{
		// A null item gets no download actions, but it still gets play and reset.
		if (item != null && item.isCacheable() && ! item.source.isLiveStream())
		{
			// Each menu item's id is the row position and its group is the action, so the handler
			// can read both back from the selected item.
			menu.add(11, position, 0, R.string.audio_context_menu_download);
			menu.add(12, position, 0, R.string.audio_context_menu_download_only);
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(19, position, 0, R.string.audio_context_menu_delete);
		}
		menu.add(14, position, 0, R.string.audio_context_menu_play);
		if (current)
		{
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Rebinds every row, because the positions and the current mark may all differ.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position)
	{
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		AudioItem item = getItem(position);
		if (item == null)
		{
			return;
		}
		// A null or empty title falls back to the uri.
		String title = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
		holder.title.setText(title);
		boolean hasDescription = item.description != null && item.description.length() > 0;
		holder.description.setText(hasDescription ? item.description : "");
		// GONE so that a row without a description takes no space for it.
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

		// 0 means no mark. Preparing shows the play mark just like Playing, and any other state,
		// such as Stopped, shows nothing.
		int mark = 0;
		if (playlist.isCurrentIndex(position))
		{
			if (playlist.playerState == AudioService.PlaybackState.Playing
					|| playlist.playerState == AudioService.PlaybackState.Preparing)
			{
				mark = android.R.drawable.ic_media_play;
			}
			else if (playlist.playerState == AudioService.PlaybackState.Paused)
			{
				mark = android.R.drawable.ic_media_pause;
			}
		}
		if (mark != 0)
		{
			holder.state.setImageResource(mark);
			holder.state.setVisibility(View.VISIBLE);
		}
		else
		{
			// Clearing the drawable stops a recycled holder from showing a mark left over from
			// another row. INVISIBLE, unlike GONE, keeps the mark's space.
			holder.state.setImageDrawable(null);
			holder.state.setVisibility(View.INVISIBLE);
		}
	}

	public class ViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final ImageView state;

		ViewHolder(View itemView)
		{
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.row_title);
			description = (TextView) itemView.findViewById(R.id.row_description);
			state = (ImageView) itemView.findViewById(R.id.row_state);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			// NO_POSITION means the row has no place in the adapter at the moment, for example
			// while it is being removed, and such clicks are dropped.
			int position = getAdapterPosition();
			if (itemClickListener != null && position != RecyclerView.NO_POSITION)
			{
				itemClickListener.onItemClick(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			// The same position check as for clicks; without it, no menu actions are added.
			int position = getAdapterPosition();
			if (contextMenuListener != null && position != RecyclerView.NO_POSITION)
			{
				contextMenuListener.onCreateItemContextMenu(menu, position);
			}
		}
	}
}

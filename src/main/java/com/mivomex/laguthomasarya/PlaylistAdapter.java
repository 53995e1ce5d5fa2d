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

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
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
		String title = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
		holder.title.setText(title);
		boolean hasDescription = item.description != null && item.description.length() > 0;
		holder.description.setText(hasDescription ? item.description : "");
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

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
			int position = getAdapterPosition();
			if (itemClickListener != null && position != RecyclerView.NO_POSITION)
			{
				itemClickListener.onItemClick(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			int position = getAdapterPosition();
			if (contextMenuListener != null && position != RecyclerView.NO_POSITION)
			{
				contextMenuListener.onCreateItemContextMenu(menu, position);
			}
		}
	}
}

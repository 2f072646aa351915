/*
 * Binds each track of the current Playlist to a recycled row: title and description, a highlight
 * and state marker for the current track, and a cache marker. Rows pass clicks and context-menu
 * requests on with their adapter position. The context menu first gets the screen's own items,
 * then row actions chosen from the track's cache record and the player state. setPlaylist and
 * setArtworkLoader rebind every row, since either can change any marker.
 */
package com.mivorio.dev844351.app1016293;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist, in the screen's row layout (ids row_state, row_title,
 * row_description, row_cache). The current track's row is highlighted and its row_state marker
 * shows the player's state; row_cache shows the track's cache record, read from the screen's
 * ArtworkLoader (the bound cache service) when it has one. A row's context menu is built by the
 * screen's ContextMenuListener, then gets the row actions the screens handle as context groups
 * 11 to 19, each with the row index as its item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onTrackClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, and then the adapter shows no rows.
     */
    private Playlist playlist;
    private ArtworkLoader artworkLoader;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The cache records come from here; null while the screen has no cache service.
     */
    public void setArtworkLoader(ArtworkLoader artworkLoader) {
        this.artworkLoader = artworkLoader;
        notifyDataSetChanged();
    }

    /**
     * Null for an index outside the playlist.
     */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // An empty or missing title falls back to the uri, so every row shows some text.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        if (current) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.row_current));
        } else {
            // Rows are recycled, so a row that was highlighted gets back the background saved when
            // it was inflated.
            holder.itemView.setBackground(holder.background);
        }
        int stateColor = 0;
        if (current) {
            // Preparing counts as playing, and live streams get their own colour; any other state
            // of the current track shows the stopped colour.
            switch (playlist.playerState) {
                case Preparing:
                case Playing:
                    stateColor = item.type.isLiveStream() ? R.color.state_streaming : R.color.state_playing;
                    break;
                case Paused:
                    stateColor = R.color.state_paused;
                    break;
                default:
                    stateColor = R.color.state_stopped;
            }
        }
        // A row that is not current keeps colour 0, which hides its marker.
        mark(holder.state, stateColor);
        int cacheColor = 0;
        CacheItem cacheItem = getCacheItem(item);
        // A cached track shows the downloaded colour whatever its state; no matching state leaves
        // colour 0 and the marker hidden.
        if (cacheItem.cached) {
            cacheColor = R.color.cache_downloaded;
        } else if (cacheItem.state == CacheItem.CacheState.QUEUED) {
            cacheColor = R.color.cache_queued;
        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            cacheColor = R.color.cache_downloading;
        }
        mark(holder.cache, cacheColor);
    }

    private void mark(ImageView marker, int color) {
        if (marker != null) {
            // INVISIBLE rather than GONE keeps the marker's space, so the rows stay aligned.
            marker.setVisibility(color != 0 ? View.VISIBLE : View.INVISIBLE);
            if (color != 0) {
                marker.setColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private CacheItem getCacheItem(AudioItem item) {
        // Without a cache service each lookup gets CacheItem.createEmpty(); addRowActions then
        // offers no download, cancel or delete, because cacheable needs the loader.
        return artworkLoader != null ? artworkLoader.getCacheItem(item.uri) : CacheItem.createEmpty();
    }

    /**
     * Cache actions are offered for remote tracks that are not live streams: download (and play)
     * while nothing is cached or coming, cancel while queued or downloading, delete once cached.
     * Pause and stop are offered on the current track while the player is on it; rewind there, or
     * where the cache keeps a playback position.
     */
    private void addRowActions(ContextMenu menu, int index) {
        AudioItem item = getItem(index);
        if (item == null) {
            return;
        }
        CacheItem cacheItem = getCacheItem(item);
        boolean cacheable = artworkLoader != null && item.isRemote() && !item.type.isLiveStream();
        boolean coming = cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
        if (cacheable && !cacheItem.cached && !coming) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
        }
        if (cacheable && coming) {
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        }
        // Only the current row follows the player; every other row counts as Stopped, so it offers
        // play, and rewind only where the cache keeps a position.
        AudioService.PlayerState state = playlist.isCurrentIndex(index) ? playlist.playerState : AudioService.PlayerState.Stopped;
        boolean playing = state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing;
        // Example: a current, cached, remote track that is Paused gets play download (15), stop
        // (17), rewind (18) and delete (19), but no pause.
        if (!playing) {
            if (cacheItem.cached) {
                menu.add(15, index, 0, R.string.audio_context_menu_play_download);
            } else {
                menu.add(14, index, 0, R.string.audio_context_menu_play);
            }
        }
        if (state == AudioService.PlayerState.Playing) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
        }
        if (state != AudioService.PlayerState.Stopped) {
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        }
        if (state != AudioService.PlayerState.Stopped || cacheItem.progress > 0) {
            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
        }
        if (cacheable && cacheItem.cached) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }
    }

    public class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final ImageView state;
        final TextView title;
        final TextView description;
        final ImageView cache;
        final Drawable background;

        RowHolder(View row) {
            super(row);
            // Saved before any binding changes it, so onBindViewHolder can restore it on recycled
            // rows.
            background = row.getBackground();
            // mark() skips a missing state or cache view, but the layout must have row_title and
            // row_description, since binding sets their text unchecked.
            state = row.findViewById(R.id.row_state);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            cache = row.findViewById(R.id.row_cache);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) during a layout
                // change, and that value is passed on unchanged.
                clickListener.onTrackClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            if (menuListener != null) {
                menuListener.onCreateTrackMenu(menu, index);
            }
            // Added after the screen's own items; for a position outside the playlist,
            // addRowActions adds nothing.
            addRowActions(menu, index);
        }
    }
}

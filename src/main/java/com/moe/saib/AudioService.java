package com.moe.saib;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the playlists handed over by the playlist manager, by id.
 */
public final class AudioService
{
	static final Map<String, Playlist> playlists = new ConcurrentHashMap<String, Playlist>();

	private AudioService()
	{
	}

	static void addPlaylist(Playlist playlist)
	{
		playlists.put(playlist.id, playlist);
	}

	/**
	 * The playlist's tracks changed, for example after expanding it.
	 */
	static void updatePlaylist(Playlist playlist)
	{
		playlists.put(playlist.id, playlist);
	}
}

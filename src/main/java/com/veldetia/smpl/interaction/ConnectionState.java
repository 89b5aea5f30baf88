package com.veldetia.smpl.interaction;

/**
 * Snapshot of the connection shown by the status panel: whether any packet is held (connected),
 * whether an active packet runs, and whether a fallback packet is held. Two states are equal when
 * all three flags match, so the panel can skip rebuilding for an unchanged state.
 */
public class ConnectionState
{
	public final boolean connected;
	public final boolean active;
	public final boolean fallback;

	public ConnectionState(final boolean connected, final boolean active, final boolean fallback)
	{
		this.connected = connected;
		this.active = active;
		this.fallback = fallback;
	}

	@Override
	public boolean equals(final Object other)
	{
		if (this == other)
		{
			return true;
		}
		if (!(other instanceof ConnectionState))
		{
			return false;
		}
		final ConnectionState state = (ConnectionState) other;
		return connected == state.connected && active == state.active && fallback == state.fallback;
	}

	@Override
	public int hashCode()
	{
		return (connected ? 4 : 0) | (active ? 2 : 0) | (fallback ? 1 : 0);
	}
}

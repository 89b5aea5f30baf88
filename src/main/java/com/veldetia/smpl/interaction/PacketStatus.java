package com.veldetia.smpl.interaction;

/**
 * Connection state computed by PacketManager.getStatus from its session.
 */
public class PacketStatus extends ConnectionState
{
	public PacketStatus(final boolean hasAnyPacket, final boolean active, final boolean fallback)
	{
		super(hasAnyPacket, active, fallback);
	}
}

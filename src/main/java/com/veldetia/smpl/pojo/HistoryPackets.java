package com.veldetia.smpl.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * The subscriber's purchase history, newest last as the server sends it.
 */
public class HistoryPackets
{
	private List<HistoryPacket> list = new ArrayList<>();

	public List<HistoryPacket> getList()
	{
		return list;
	}

	public void setList(List<HistoryPacket> list)
	{
		this.list = list;
	}
}

package com.veldetia.smpl.pojo;

/**
 * One bought packet in the history: its id, duration, type, cost and purchase time (created).
 */
public class HistoryPacket extends Packet
{
}

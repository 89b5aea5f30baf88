/*
 * Holds the single balance value that a balance or top-up call returns.
 */
package com.veldetia.smpl.pojo;

/**
 * The subscriber's current balance.
 */
public class Balance
{
	private float balance;

	public float getBalance()
	{
		return balance;
	}

	public void setBalance(float balance)
	{
		this.balance = balance;
	}
}

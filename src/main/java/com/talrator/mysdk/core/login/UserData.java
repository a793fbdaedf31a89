/*
 * Immutable holder pairing a user's age with a player ID, both fixed at construction.
 */
package com.talrator.mysdk.core.login;

public class UserData
{
	private final int age;

	private final String talraTorGovSesPlayerID;

	/**
	 * Constructor without a player ID
	 */
	public UserData(final int age)
	{
		// Without an ID, the field gets an empty string, not null.
		this(age, "");
	}

	/**
	 * Constructor with a player ID
	 */
	public UserData(final int age, final String talraTorGovSesPlayerID)
	{
		this.age = age;
		this.talraTorGovSesPlayerID = talraTorGovSesPlayerID;
	}

	public int getAge()
	{
		return age;
	}

	public String getTalraTorGovSesPlayerID()
	{
		return talraTorGovSesPlayerID;
	}

	@Override
	public String toString()
	{
		// Only the age appears here, not the player ID.
		return "UserData{" + ", age=" + age + '}';
	}
}

package com.telvetor.vantage.commons;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Settings and database access shared by the server's parts. The settings come from
 * vantage.properties on the classpath, read anew on each call so that a change takes effect on the
 * next one.
 */
public class CommonFunc {

	private static final String SETTINGS = "/vantage.properties";

	private static Properties getSettings()
	{
		Properties settings = new Properties();
		// A missing settings file gives a null stream; load then throws NullPointerException, not
		// the IllegalStateException below.
		try ( InputStream in = CommonFunc.class.getResourceAsStream(SETTINGS) )
		{
			settings.load(in);
		}
		catch ( IOException e )
		{
			throw new IllegalStateException("Can't read " + SETTINGS, e);
		}
		return settings;
	}

	/**
	 * Returns the named number from the settings; a missing or malformed value throws
	 * NumberFormatException.
	 */
	public static long getTimeOutValue(String name)
	{
		// Surrounding spaces are trimmed, so a value of " 30000 " gives 30000.
		return Long.parseLong(getSettings().getProperty(name, "").trim());
	}

	/**
	 * Opens a connection to the database named in the settings and returns a statement on it;
	 * closeStatement closes both.
	 */
	public static Statement getDBStatement() throws SQLException
	{
		Properties settings = getSettings();
		Connection conn = DriverManager.getConnection(settings.getProperty("DB_URL"),
				settings.getProperty("DB_USER"), settings.getProperty("DB_PASSWORD"));
		try
		{
			return conn.createStatement();
		}
		catch ( SQLException e )
		{
			// Closed here because the caller gets no statement through which closeStatement could
			// reach it.
			conn.close();
			throw e;
		}
	}

	public static void closeStatement(Statement stmt)
	{
		if ( stmt == null )
			return;
		try
		{
			// Taken before the statement is closed, since getConnection on a closed statement
			// throws SQLException.
			Connection conn = stmt.getConnection();
			stmt.close();
			conn.close();
		}
		catch ( SQLException e )
		{
		}
	}
}

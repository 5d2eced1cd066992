/*
 * Holds the application's settings as public fields and moves them to and from a Java properties
 * file named by m_settingFilePath. beginning loads the file into the fields and keeps a field's
 * current value when its key is missing or does not parse. ending writes every field back, stamped
 * with the current format version. Both return success as a boolean and swallow exceptions.
 * copyFrom, getClone and equals copy and compare the field set as a whole.
 */
package jp.dradario.ostra.ggg4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class TSetting
{
	/**
	 * Format version written by ending; 0x0100 appears in the file as 256.
	 */
	static final int CURRENT_PREF_VERSION = 0x0100;

	/**
	 * A relative path, so it resolves against the process working directory.
	 */
	String m_settingFilePath = "GGG4J.prop";

	// 設定データ群
	public int version = CURRENT_PREF_VERSION;

	public int locationX = 100;
	public int locationY = 100;
	public int windowHeight = 200;
	public int windowWidth = 300;

	public String targetFilePath = "";
	public String topDirPath = "";
	public String indexFilePath = "";
	public int bits = 3;
	public int matchRate = 70;
	public int pixelNumber = 8;
	/**
	 * Stored as a plain int; beginning falls back to 0 for this field when its key is missing.
	 */
	public int searchMethod = 0;
	public String grephicViewer = "";

	public void copyFrom( TSetting s )
	{
		version = s.version;
		locationX = s.locationX;
		locationY = s.locationY;
		windowHeight = s.windowHeight;
		windowWidth = s.windowWidth;
		targetFilePath = s.targetFilePath;
		topDirPath = s.topDirPath;
		indexFilePath = s.indexFilePath;
		bits = s.bits;
		matchRate = s.matchRate;
		pixelNumber = s.pixelNumber;
		searchMethod = s.searchMethod;
		grephicViewer = s.grephicViewer;
	}

	/**
	 * The clone keeps the default m_settingFilePath, because copyFrom does not copy it.
	 */
	public TSetting getClone()
	{
		TSetting s = new TSetting();
		s.copyFrom( this );
		return s;
	}

	/**
	 * Overloads rather than overrides Object.equals, so collections and equals(Object) calls don't
	 * use it. version and m_settingFilePath are not compared, and a null String field in s throws
	 * NullPointerException.
	 */
	public boolean equals( TSetting s )
	{
		return
			s.locationX == locationX
			&& s.locationY == locationY
			&& s.windowHeight == windowHeight
			&& s.windowWidth == windowWidth
			&& s.targetFilePath.equals( targetFilePath )
			&& s.topDirPath.equals( topDirPath )
			&& s.indexFilePath.equals( indexFilePath )
			&& s.bits == bits
			&& s.matchRate == matchRate
			&& s.pixelNumber == pixelNumber
			&& s.searchMethod == searchMethod
			&& s.grephicViewer.equals( grephicViewer );
	}

	// Setting設定
	public boolean beginning()
	{
		boolean good = true;
		File f = null;
		FileInputStream stream = null; //ファイル入力ストリーム
		try
		{
			f = new File( m_settingFilePath );
			if( f == null )
			{
				return false;
			}
			// A missing file makes this throw FileNotFoundException, which is caught below, so
			// beginning returns false with every field at its previous value.
			stream = new FileInputStream( f );
			if( stream == null )
			{
				return false;
			}

			//プロパティオブジェクト作成
			java.util.Properties prop = new Properties();
			prop.load( stream );

			//ファイルバージョン取込
			version = toInteger( prop.getProperty( "version" ), 0 );
			// A missing, unparsable or zero version is treated as an unknown file: version is
			// reset and false is returned with every other field unchanged.
			if( version == 0 )
			{
				version = CURRENT_PREF_VERSION;
				stream.close();
				return false;
			}
			//データ取込
			locationX			= toInteger( prop.getProperty( "locationX" ),			locationX );
			locationY			= toInteger( prop.getProperty( "locationY" ),			locationY );
			windowHeight		= toInteger( prop.getProperty( "windowHeight" ),		windowHeight );
			windowWidth			= toInteger( prop.getProperty( "windowWidth" ),			windowWidth );
			// A missing key keeps the current value, as it does for the int fields.
			targetFilePath		= prop.getProperty( "targetFilePath",	targetFilePath );
			topDirPath			= prop.getProperty( "topDirPath",		topDirPath );
			indexFilePath		= prop.getProperty( "indexFilePath",	indexFilePath );
			bits				= toInteger( prop.getProperty( "bits" ),				bits );
			matchRate			= toInteger( prop.getProperty( "matchRate" ),			matchRate );
			pixelNumber			= toInteger( prop.getProperty( "pixelNumber" ),			pixelNumber );
			// Unlike the other fields, a missing or bad value resets searchMethod to 0 instead of
			// keeping it.
			searchMethod		= toInteger( prop.getProperty( "searchMethod" ),		0 );
			grephicViewer		= prop.getProperty( "grephicViewer",	grephicViewer );
			//ファイルバージョン更新
			version = CURRENT_PREF_VERSION;
		}
		catch( Exception e )
		{
			good = false;
		}
		try
		{
			// Closing after the catch covers both the normal path and a failure part-way through
			// loading.
			if( stream != null )
			{
				stream.close();
			}
		}
		catch( Exception e )
		{
		}
		return good;
	}

	boolean ending()
	{
		boolean good = true;
		File f = null;
		FileOutputStream stream = null; //ファイル出力ストリーム
		try
		{
			f = new File( m_settingFilePath );
			if( f == null )
			{
				return false;
			}
			// Opening the stream truncates any existing file before the properties are written.
			stream = new FileOutputStream( f );
			if( stream == null )
			{
				return false;
			}

			//プロパティオブジェクト作成
			java.util.Properties prop = new Properties();

			//ファイルバージョン更新
			version = CURRENT_PREF_VERSION;
			//データ保存
			prop.setProperty( "version",		String.valueOf( version ) );
			prop.setProperty( "locationX",		String.valueOf( locationX ) );
			prop.setProperty( "locationY",		String.valueOf( locationY ) );
			prop.setProperty( "windowHeight",	String.valueOf( windowHeight ) );
			prop.setProperty( "windowWidth",	String.valueOf( windowWidth ) );
			// Properties rejects null values, so a null String field throws here; the exception is
			// caught and ending returns false after the file was already truncated.
			prop.setProperty( "targetFilePath",	targetFilePath );
			prop.setProperty( "topDirPath",		topDirPath );
			prop.setProperty( "indexFilePath",	indexFilePath );
			prop.setProperty( "bits",			String.valueOf( bits ) );
			prop.setProperty( "matchRate",		String.valueOf( matchRate ) );
			prop.setProperty( "pixelNumber",	String.valueOf( pixelNumber ) );
			prop.setProperty( "searchMethod",	String.valueOf( searchMethod ) );
			prop.setProperty( "grephicViewer",	grephicViewer );
			prop.store( stream, "GGG4J" );
		}
		catch( Exception e )
		{
			good = false;
		}
		try
		{
			if( stream != null )
			{
				stream.close();
			}
		}
		catch( Exception e )
		{
		}
		return good;
	}
	/**
	 * Same parsing rule as in TSearchDlg: "80" gives 80, while null or "abc" gives defaultValue.
	 */
	static int toInteger( String s, int defaultValue )
	{
		int n = defaultValue;
		try
		{
			n = Integer.parseInt( s );
		}
		catch( Exception e )
		{
		}
		return n;
	}
}

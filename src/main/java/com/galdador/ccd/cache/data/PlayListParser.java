/*
 * Builds a PlayList and its DlnaAudio songs from the SAX events of a playlist XML document.
 * startElement tracks whether parsing is inside the PlayList or a PlayListItem and records each
 * child tag name it meets. characters collects that child's text, and endElement copies the text
 * into the playlist or the current song, then clears the tag and text. When each PlayListItem and
 * the PlayList close, the recorded tag names are checked against the required column lists. A
 * complete item is appended to the song list; a failed check sets inError, which turns every later
 * callback into a no-op and makes endDocument throw.
 */
package com.galdador.ccd.cache.data;

import android.util.Log;

import com.galdador.ccd.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PlayListParser extends DefaultHandler {

	public static final String TAG = "PlayListParser";
	
	/**
	 * Playlist filled in place, supplied by the constructor; set to null in endDocument when a
	 * completeness check failed.
	 */
	private PlayList mCurrentPlayList = null;
	/**
	 * Song being built between a PlayListItem start and end; replaced with a fresh object at each
	 * PlayListItem start.
	 */
	private DlnaAudio  mCurrentSong = null;
	private boolean inPlayList = false;
	private boolean inPlayListItem = false;
	/**
	 * Once set, it stays set for this parser instance, and every callback returns immediately.
	 */
	private boolean inError = false;
	private String currentTag = null;
	/**
	 * Text of the open leaf element, appended across characters calls because SAX may split one
	 * text node into several chunks.
	 */
	private String currentValue = "";
	
	/**
	 * Tag names seen under PlayList outside any item; key and value are the same name and only the
	 * keys are read.
	 */
	private HashMap<String, String> parsedPlayListTag = new HashMap<String, String>();
	/**
	 * Tag names seen inside the current PlayListItem, cleared at each item start.
	 */
	private HashMap<String, String> parsedPlayListItemTag = new HashMap<String, String>();
	
	/**
	 * Each of these must appear under PlayList, even with empty text, or checkPlayListComplete
	 * fails.
	 */
	private final String PlayListColumns[]= {
			"Ver",
			"ID",
			"Name",
			"SystemPreserved",
			"Source",
			"MediaType",
			"Count",
	};
	/**
	 * Required tags for every item, except those also listed in mPlayListItemOptionalColumns.
	 */
	private final String PlayListItemColumns[]= {
			"ID",
			"ContentID", 
			"ContentSource",
			"ContentSourceUDN",
			"Source",
			"TrackNumber",
			"Title", 
			"Album", 
			"AlbumArtist", 
			"Artist",
			"Genre", 
			"Year",
			"Composer",  
			"DiscNumber", 

			"Duration", 
			"Location",
			"URL", 
			"ThumbnailUri", 
			"Date", 

			"DeviceID",
			"Size",};
	/**
	 * Tags that checkPlayListItemComplete skips, so an item without them is still accepted.
	 */
	private final String mPlayListItemOptionalColumns[] = {
			"AlbumArtist",
			"Year",
			"Composer",
			"DiscNumber", };
	
	public PlayListParser (PlayList mainPlayList)
	{
		mCurrentPlayList = mainPlayList;
	}
	
	
	public void startDocument() throws SAXException {
		super.startDocument();
	}
	
	public void startElement (String namespaceURI, String localName, String qName, Attributes attr) throws SAXException {
		if(inError)
			return;
		if(localName.equals("PlayList"))
		{
			inPlayList = true;
			parsedPlayListTag.clear();
			// Create new Songs array
			mCurrentPlayList.SetSongs(new ArrayList<DlnaAudio>());
		}
		else if(localName.equals("PlayListItem"))
		{
			inPlayListItem = true;
			parsedPlayListItemTag.clear();
			mCurrentSong = new DlnaAudio();
			// Every field gets an empty or zero default first, so an absent, optional or empty tag
			// (endElement ignores empty text) leaves a defined value instead of null.
			mCurrentSong.setDescription("");
			mCurrentSong.setGUID("");
			mCurrentSong.setSource(0);
			mCurrentSong.setSourceDMSId("");
			mCurrentSong.setParentContainerId("");
			mCurrentSong.setTrackNo("");
			mCurrentSong.setTitle("");
			mCurrentSong.setAlbum("");
			mCurrentSong.setAlbumArtist("");
			mCurrentSong.setArtist("");
			mCurrentSong.setGenre("");
			mCurrentSong.setYear("");
			mCurrentSong.setComposer("");
			mCurrentSong.setDiscNumber("");
			mCurrentSong.setDuration(0L);
			mCurrentSong.setLocation("");
			mCurrentSong.setUrl("");
			mCurrentSong.setAlbumUrl("");
			mCurrentSong.setDateTaken("");
			mCurrentSong.setDeviceUuid("");
			mCurrentSong.setFileSize(0L);
		}
		else
		{
			// Any other element is a leaf field; its name is recorded when it starts, so a present
			// but empty tag still passes the completeness check.
			currentTag = localName;
			if(inPlayList && !inPlayListItem)
			{
				parsedPlayListTag.put(currentTag, currentTag);
			}
			else if(inPlayList && inPlayListItem)
			{
				parsedPlayListItemTag.put(currentTag, currentTag);
			}
		}
		
	}
	
	public void endElement (String namespaceURI, String localName, String qName) throws SAXException {
		if(inError)
			return;
		// Integer.parseInt and Long.parseLong throw NumberFormatException on non-numeric text; the
		// catch logs it, the field keeps its default and parsing goes on.
		try
		{

			// Also skips the end tags of PlayList and PlayListItem: after the last child closed,
			// currentTag is null and no text was collected, so currentTag.equals is never reached
			// with null.
			if(currentValue.length() > 0 )
			{
				if(inPlayList && !inPlayListItem)
				{
					if(currentTag.equals("Ver"))
					{
						mCurrentPlayList.Ver = currentValue;
					}
					else if(currentTag.equals("ID"))
					{
						mCurrentPlayList.SavedXMLFileName = Utility.includeTrailingString(currentValue, ".xml");
					}
					else if(currentTag.equals("Name"))
					{
						
						mCurrentPlayList.Name = currentValue;
					}
					else if(currentTag.equals("SystemPreserved"))
					{
						mCurrentPlayList.SystemPreserved = currentValue;
					}
					else if(currentTag.equals("Source"))
					{
						mCurrentPlayList.Source = Integer.parseInt(currentValue);
					}
					else if(currentTag.equals("MediaType"))
					{
						mCurrentPlayList.MediaType=currentValue;					
					}
					else if(currentTag.equals("Count"))
					{
						mCurrentPlayList.Count=currentValue;
					}
				}
				else if(inPlayList && inPlayListItem)
				{
					if(currentTag.equals("ID"))
					{
						// Item tags do not match field names: ID fills the description, ContentID
						// the GUID, ContentSourceUDN the DMS id, Source the parent container id
						// and ThumbnailUri the album URL.
						mCurrentSong.setDescription(currentValue);
					}
					else if(currentTag.equals("ContentID"))
					{
						
						mCurrentSong.setGUID(currentValue); 
					}
					else if(currentTag.equals("ContentSource"))
					{
						mCurrentSong.setSource(Integer.parseInt(currentValue));
					}
					else if(currentTag.equals("ContentSourceUDN"))
					{
						
						mCurrentSong.setSourceDMSId(currentValue);
					}
					else if(currentTag.equals("Source"))
					{
						
						mCurrentSong.setParentContainerId(currentValue);
					}
					else if(currentTag.equals("TrackNumber"))
					{
						mCurrentSong.setTrackNo(currentValue);
					}
					else if(currentTag.equals("Title"))
					{
						mCurrentSong.setTitle(currentValue);
					}
					else if(currentTag.equals("Album"))
					{
						mCurrentSong.setAlbum(currentValue);
					}					
					else if(currentTag.equals("AlbumArtist"))
					{
						mCurrentSong.setAlbumArtist(currentValue);
					}
					else if(currentTag.equals("Artist"))
					{
						mCurrentSong.setArtist(currentValue);
					}
					else if(currentTag.equals("Genre"))
					{
						mCurrentSong.setGenre(currentValue);
					}
					else if(currentTag.equals("Year"))
					{
						mCurrentSong.setYear(currentValue);
					}
					else if(currentTag.equals("Composer"))
					{
						mCurrentSong.setComposer(currentValue);
					}
					else if(currentTag.equals("DiscNumber"))
					{
						mCurrentSong.setDiscNumber(currentValue);
					}
					else if(currentTag.equals("Duration"))
					{
						mCurrentSong.setDuration(Long.parseLong(currentValue));
					}
					else if(currentTag.equals("Location"))
					{
						mCurrentSong.setLocation(currentValue);
					}
					else if(currentTag.equals("URL"))
					{
						mCurrentSong.setUrl(currentValue);
					}
					else if(currentTag.equals("ThumbnailUri"))
					{
						mCurrentSong.setAlbumUrl(currentValue);
					}
					else if(currentTag.equals("Date"))
					{
						mCurrentSong.setDateTaken(currentValue);
					}
					else if(currentTag.equals("DeviceID"))
					{
						mCurrentSong.setDeviceUuid(currentValue);
					}
					else if(currentTag.equals("Size"))
					{
						mCurrentSong.setFileSize(Long.parseLong(currentValue));
					}
				}
			}
			
		}
		catch(Exception e)
		{
			Log.e(TAG, "Parse value from XML error, currentTag = " + currentTag + ", currentValue = " + currentValue);
			e.printStackTrace();
		}

		if(localName.equals("PlayList"))
		{
			inPlayList = false;
			// Failure only sets inError here; the playlist is dropped in endDocument.
			if(checkPlayListComplete())
			{
				Log.d(TAG, "checkPlayListComplete() = true, Playlist name = " + mCurrentPlayList.Name);
			
			}
			else
			{
				Log.e(TAG, "checkPlayListComplete() = false, Set inError = true.");
				inError = true;
			}
		}
		else if(localName.equals("PlayListItem"))
		{
			inPlayListItem = false;
			// Items are added in document order; an incomplete item also stops all further
			// parsing, so the items after it are not added either.
			if(checkPlayListItemComplete() && mCurrentPlayList != null)
			{
				mCurrentPlayList.GetSongs().add(mCurrentSong);
			}
			else
			{
				Log.e(TAG, "checkPlayListItamComplete() = false, Set inError = true.");
				inError = true;
			}
		}
		
		// Reset after every end tag, so the next leaf starts with empty text.
		currentTag = null;
		currentValue = "";
	}
	
	public void endDocument() throws SAXException {

		if(inError)
		{
			Log.e(TAG, "endDocument() inError = true , Set mCurrentPlayList = null");
			// Throwing makes ParseFromXML return false, so the incomplete playlist is left out.
			mCurrentPlayList = null;
			throw new SAXException("incomplete playlist");
		}
		else
		{
			Log.d(TAG, "endDocument() mCurrentPlayList name = " + mCurrentPlayList.Name + ",size = " + mCurrentPlayList.GetSongs().size() + ", id = " + mCurrentPlayList.ID);
		}
		
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException {
		if(inError)
			return;
		// Text arriving while no leaf is open, such as indentation between elements, is dropped.
		if(currentTag != null)
		{
			currentValue += new String(ch, start, length);
		}

	}
	/**
	 * Passes only if all seven PlayListColumns names were recorded; returns at the first missing
	 * one.
	 */
	private boolean checkPlayListComplete()
	{
		for(String tag: PlayListColumns)
		{
			if(!parsedPlayListTag.containsKey(tag))
			{
				Log.e(TAG, "checkPlayListComplete fail , missing necessary TAG : " + tag);
				return false;
			}
		}
		return true;
	}
	
	private boolean checkPlayListItemComplete()
	{
		for(String tag: PlayListItemColumns)
		{
			// Optional tags are skipped whether present or not; only the remaining tags are looked
			// up.
			if (isItemTagOptional(tag)) {
				Log.i(TAG, "checkPlayListItemComplete(): miss optional TAG: "+ tag);
			} else if(!parsedPlayListItemTag.containsKey(tag))
			{
				Log.e(TAG, "checkPlayListItemComplete fail , missing necessary TAG : " + tag);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Linear scan of the four optional names; null entries are skipped.
	 */
	private boolean isItemTagOptional(final String tag) {
		boolean isOptional = false;

		for (String opt : mPlayListItemOptionalColumns) {
			if (opt == null)
				continue;

			if (opt.equals(tag)) {
				isOptional = true;
				break;
			}
		}

		return isOptional;
	}
}

/*
 * Holds one playlist's fields and songs and keeps them in step between an XML file in a per-user
 * folder and database rows reached through DBManager. SaveToXML writes the fields and each
 * DlnaAudio as text nodes built by getXmlNodeString, and ParseFromXML reads such a file back
 * through PlayListParser, which fills this same object. SaveToDB creates the database row and sets
 * SavedDBId. The song-editing methods and SetName touch the database only while SavedDBId is
 * valid. Each save or edit pushes Name and LastModify to the row, so the file timestamp and the
 * row stay paired.
 */
package com.galdador.ccd.cache.data;

import android.content.Context;
import android.util.Log;

import com.galdador.ccd.cache.DBManager;
import com.galdador.ccd.util.GlobalPreferencesManager;
import com.galdador.ccd.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PlayList {
	
	//指定TAG供Log輸出使用
	public static final String TAG = "PlayList";
	
	private Context mContext;
	//宣告DB操作實體
	private DBManager mDBManager;
	
	//增加重要變數: 存放最後一次讀寫檔案名稱、最後一次資料庫操作之DBID、最後一次資料庫動作之加入時間
	public String SavedXMLFileName = null;
	/**
	 * Database row of this playlist; INVALID_DBID means no row, so every DB edit method is
	 * skipped. SaveToDB assigns it and DeleteFromDB resets it.
	 */
	public long SavedDBId = DBManager.INVALID_DBID;
	/**
	 * Milliseconds; ParseFromXML and SaveToXML replace it with the XML file's own timestamp, and
	 * SaveToDB stores it with the row.
	 */
	public long LastModify = System.currentTimeMillis();
	
    public String Ver = "1.0";
    public String ID = null;
    public String Name = "";
    public String SystemPreserved = "0";
    public int Source = 0;
    public String MediaType = "0";
    /**
     * Recomputed from the song list size only by SaveToXML and SaveToDB; between those calls it
     * may not match the list.
     */
    public String Count = "0";      //set when save    
    
	/**
	 * Element names for the children of each PlayListItem; "ID" and "Source" repeat playlist-level
	 * names, so a reader must tell them apart by nesting.
	 */
	public class Song{
        public static final String XML_TAG_ID = "ID";
        public static final String XML_TAG_CONTENTID = "ContentID";
        public static final String XML_TAG_CONTENTSOURCE = "ContentSource";
        public static final String XML_TAG_CONTENTSOURCEUDN = "ContentSourceUDN";
        public static final String XML_TAG_PLAYERSOURCE = "Source";
        public static final String XML_TAG_TRACKNUMBER = "TrackNumber";
        public static final String XML_TAG_TITLE = "Title";
        public static final String XML_TAG_ALBUM = "Album";
        public static final String XML_TAG_ALBUM_ARTIST = "AlbumArtist";
        public static final String XML_TAG_ARTIST = "Artist";
        public static final String XML_TAG_GENRE = "Genre";
        public static final String XML_TAG_YEAR = "Year";        
        public static final String XML_TAG_COMPOSER = "Composer";
        public static final String XML_TAG_DISCNUMBER = "DiscNumber";
        public static final String XML_TAG_DURATION = "Duration";
        public static final String XML_TAG_LOCATION = "Location";
        public static final String XML_TAG_URL = "URL";
        public static final String XML_TAG_THUMBNAILURI = "ThumbnailUri";
        public static final String XML_TAG_DATE = "Date";
        public static final String XML_TAG_DEVICEID = "DeviceID";
        public static final String XML_TAG_SIZE = "Size";
    };	
	
	/**
	 * Cached song list; null makes GetSongs load it from the database once a row id is known.
	 */
	private ArrayList<DlnaAudio> mSongs = null;
	
    //only used by xmltag
    public static final String XML_TAG_PLAYLIST = "PlayList";
    public static final String XML_TAG_VER = "Ver";
    public static final String XML_TAG_ID = "ID";
    public static final String XML_TAG_NAME = "Name";
    public static final String XML_TAG_SYSTEMPRESERVED = "SystemPreserved";
    public static final String XML_TAG_SOURCE = "Source";
    public static final String XML_TAG_MEDIATYPE = "MediaType";
    public static final String XML_TAG_COUNT = "Count";
    public static final String XML_TAG_PLAYLISTITEM = "PlayListItem";

	/**
	 * Selects the output of getXmlNodeString: opening tag only, tag with escaped value and closing
	 * tag, or closing tag only.
	 */
	public static final int TAG_TYPE_HEAD = 0;
    public static final int TAG_TYPE_FULL = 1;
    public static final int TAG_TYPE_TAIL = 2;
    
    public final static String EXTENSION_NAME = ".xml"; //播放清單的副檔名
    public final static String INVALID_UID = "INVALID_UID";
    /**
     * Platform line separator, so the line endings written into the XML file depend on the device.
     */
    public final static String NEW_LINE = System.getProperty("line.separator");   //換行字元
    
    /**
     * Builds the file name from inID through includeTrailingString with EXTENSION_NAME. Because
     * the list starts empty rather than null, GetSongs will not query the database until
     * SetSongs(null) is called.
     */
    public PlayList(Context context, String inID){
    	mContext = context;
    	mDBManager = new DBManager(mContext);
    	SavedXMLFileName = Utility.includeTrailingString(inID, EXTENSION_NAME);
    	SetSongs(new ArrayList<DlnaAudio>());
    }
    
	/**
	 * Returns the cached list itself, so callers that add or remove items change this playlist's
	 * in-memory state directly. The database is queried only while the cache is null and a row id
	 * exists, and its result then stays cached.
	 */
	public ArrayList<DlnaAudio> GetSongs(){
    	//如果空的, 嘗試從DB查詢
    	if(mSongs == null && SavedDBId != DBManager.INVALID_DBID){
    		mSongs = new ArrayList<DlnaAudio>(Arrays.asList(mDBManager.getPlaylistMusic(new long[]{SavedDBId})));
    	}
    	return mSongs; 
    }
    
	/**
	 * Counts the row's songs restricted to the given server UDNs. It returns -1 when there is no
	 * row or when the array is empty, and the empty-array case also logs the missing-id message.
	 */
	public int GetSongCount(String[] allDmsUDNs) {
		if (SavedDBId != DBManager.INVALID_DBID && allDmsUDNs.length > 0) {
			int count = mDBManager.getPlaylistMusicCount(SavedDBId, allDmsUDNs);
			Log.d(TAG, "getPlaylistMusicCount = " + count);
			return count;
		} else {
			Log.e(TAG, "Can not get count! SavedDBId == DBManager.INVALID_DBID");
			return -1;
		}
	}
    
    /**
     * Stores the reference without copying; passing null makes the next GetSongs reload from the
     * database.
     */
    public void SetSongs(ArrayList<DlnaAudio> Songs){ 
    	mSongs = Songs; 
    }
	
    /**
     * 從XML檔解析成物件資料
     * @param XmlFile  播放清單檔案(含路徑)
     * @return 若解析成功回傳true, 失敗回傳false
     */
    public boolean ParseFromXML(File XmlFile)
    {
    	boolean bRet = true;
    	InputStream inputStream = null;
        try 
        {	        
        	// Name and timestamp are taken before parsing, so they stay updated even when the
        	// parse later fails.
        	SavedXMLFileName = XmlFile.getName();
        	LastModify = XmlFile.lastModified();
        	
        	SAXParserFactory factory = SAXParserFactory.newInstance();
        	factory.setNamespaceAware(true);	// PlayListParser matches localName, which SAX fills only with namespace processing on
        	SAXParser parser = factory.newSAXParser();
        	XMLReader reader = parser.getXMLReader();
        	// ignore external entities
        	reader.setEntityResolver(new EntityResolver() {
        		@Override
        		public InputSource resolveEntity(String publicId, String systemId) {
        			return new InputSource(new StringReader(""));
        		}
        	});
        	// The handler receives this object and writes the parsed values into its fields and
        	// song list.
        	PlayListParser playListParser = new PlayListParser(this);
			reader.setContentHandler(playListParser);
			inputStream = new FileInputStream(XmlFile);  // FileInputStream 繼承自 InputStream，所以可以直接複製過來。
			reader.parse(new InputSource(inputStream));	//inputStream 為 InputStream 型態
        } 
        catch (Exception e) 
        {
        	// Any failure (missing file, bad XML, parser setup) ends in false; fields set before
        	// the failure keep their new values.
        	bRet = false;
        	Log.e(TAG, "ParseFromXML '" + XmlFile.getPath() + "' Excpetion = " + e.getMessage());
            e.printStackTrace();
        }
        finally
        {
        	// Closing runs in every case, and a close error is only printed, so it cannot change
        	// the result.
        	try
        	{
        		if (inputStream != null)
        			inputStream.close();
        	}
        	catch (IOException e)
        	{
        		e.printStackTrace();
        	}
        }
        
    	return bRet;
    }
	
    /**
     * 儲存物件到XML檔
     * @return 若儲存成功回傳true, 失敗回傳false
     */    
    public boolean SaveToXML()
    {
    	boolean bRet = true;
    	Log.d(TAG, "SaveToXML id = " + SavedDBId + ", Size = " + GetSongs().size());
        try 
        {
        	// Null when no cloud user is signed in; the save is then skipped and false is
        	// returned.
        	String outputPath = getCloudFolderPath(mContext);
            if (outputPath != null) {
            	
                // The folder path ends with a slash, so the file name can be appended directly.
                outputPath += SavedXMLFileName;
                Log.d(TAG, "Save playlist file : " + outputPath);
                File f = new File(outputPath);
                
                // check and create cache folder if not exists
                if (!f.getParentFile().exists()) {
                    Log.d(TAG, "Can not find play list folder , create a new one.");
	                f.getParentFile().mkdirs();
                }
                
                // UTF-8 here has to match the encoding named in the header written below.
                OutputStreamWriter fout = new OutputStreamWriter(new FileOutputStream(f),"UTF-8");
                
                // Count is refreshed before writing so the Count node equals the number of
                // PlayListItem nodes.
                Count = String.valueOf(GetSongs().size());
                                
                // write XML header
                fout.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + NEW_LINE);	
                
                // write Playlist Node
                fout.write(getXmlNodeString(XML_TAG_PLAYLIST, null, TAG_TYPE_HEAD));
                {
                	fout.write(getXmlNodeString(XML_TAG_VER, Ver, TAG_TYPE_FULL));
                	// The ID node comes from the file name without its extension, not from the ID
                	// field.
                	fout.write(getXmlNodeString(XML_TAG_ID, Utility.excludeTrailingString(SavedXMLFileName, EXTENSION_NAME), TAG_TYPE_FULL));
                	fout.write(getXmlNodeString(XML_TAG_NAME, Name, TAG_TYPE_FULL));
                	fout.write(getXmlNodeString(XML_TAG_SYSTEMPRESERVED, SystemPreserved, TAG_TYPE_FULL));
                	fout.write(getXmlNodeString(XML_TAG_SOURCE, String.valueOf(Source), TAG_TYPE_FULL));
                	fout.write(getXmlNodeString(XML_TAG_MEDIATYPE, MediaType, TAG_TYPE_FULL));
                	fout.write(getXmlNodeString(XML_TAG_COUNT, Count, TAG_TYPE_FULL));
                	
                	// Every song becomes one PlayListItem with all twenty child nodes in a fixed
                	// order; any null value is written as an empty element.
                	for(DlnaAudio song:GetSongs()){
                		fout.write(getXmlNodeString(XML_TAG_PLAYLISTITEM, null, TAG_TYPE_HEAD));
                    	{
                    		fout.write(getXmlNodeString(Song.XML_TAG_ID, song.getDescription(), TAG_TYPE_FULL));
                    		fout.write(getXmlNodeString(Song.XML_TAG_CONTENTID, song.getGUID(), TAG_TYPE_FULL));
                    		fout.write(getXmlNodeString(Song.XML_TAG_CONTENTSOURCE, String.valueOf(song.getSource()), TAG_TYPE_FULL));
                    		fout.write(getXmlNodeString(Song.XML_TAG_CONTENTSOURCEUDN, song.getSourceDMSId(), TAG_TYPE_FULL));
                    		fout.write(getXmlNodeString(Song.XML_TAG_PLAYERSOURCE, song.getParentContainerId(), TAG_TYPE_FULL));
                    		fout.write(getXmlNodeString(Song.XML_TAG_TRACKNUMBER, song.getTrackNo(), TAG_TYPE_FULL));
                    		fout.write(getXmlNodeString(Song.XML_TAG_TITLE, song.getTitle(), TAG_TYPE_FULL));
                    		fout.write(getXmlNodeString(Song.XML_TAG_ALBUM, song.getAlbum(), TAG_TYPE_FULL));
                    		fout.write(getXmlNodeString(Song.XML_TAG_ALBUM_ARTIST, song.getAlbumArtist(), TAG_TYPE_FULL));
                    		fout.write(getXmlNodeString(Song.XML_TAG_ARTIST, song.getArtist(), TAG_TYPE_FULL));
                    		fout.write(getXmlNodeString(Song.XML_TAG_GENRE, song.getGenre(), TAG_TYPE_FULL));
                    		fout.write(getXmlNodeString(Song.XML_TAG_YEAR, song.getYear(), TAG_TYPE_FULL));
                    		fout.write(getXmlNodeString(Song.XML_TAG_COMPOSER, song.getComposer(), TAG_TYPE_FULL));
                    		fout.write(getXmlNodeString(Song.XML_TAG_DISCNUMBER, song.getDiscNumber(), TAG_TYPE_FULL));
                    		fout.write(getXmlNodeString(Song.XML_TAG_DURATION, String.valueOf(song.getDuration()), TAG_TYPE_FULL));
                    		fout.write(getXmlNodeString(Song.XML_TAG_LOCATION, song.getLocation(), TAG_TYPE_FULL));
                    		fout.write(getXmlNodeString(Song.XML_TAG_URL, song.getUrl(), TAG_TYPE_FULL));
                    		fout.write(getXmlNodeString(Song.XML_TAG_THUMBNAILURI, song.getAlbumUrl(), TAG_TYPE_FULL));
                    		fout.write(getXmlNodeString(Song.XML_TAG_DATE, song.getDateTaken(), TAG_TYPE_FULL));
                    		fout.write(getXmlNodeString(Song.XML_TAG_DEVICEID, song.getDeviceUuid(), TAG_TYPE_FULL));
                    		fout.write(getXmlNodeString(Song.XML_TAG_SIZE, String.valueOf(song.getFileSize()), TAG_TYPE_FULL));
                    	}
                    	fout.write(getXmlNodeString(XML_TAG_PLAYLISTITEM, null, TAG_TYPE_TAIL));
                	}
                }
                fout.write(getXmlNodeString(XML_TAG_PLAYLIST, null, TAG_TYPE_TAIL));
                
                // The stream is flushed and closed before the timestamp is read, so lastModified
                // reflects the finished write.
                fout.flush();
                fout.close();
                
                LastModify = f.lastModified();	//讀寫檔案後, 更新最後一次修改時間
    			// The same file timestamp goes into the row, pairing the file with the database
    			// entry; with no row this passes INVALID_DBID.
    			mDBManager.setPlaylistInfo(SavedDBId, Name, LastModify);
    			Log.d(TAG, "SaveToXML Complete. setLastModified = " + LastModify);
            } else {
            	bRet = false;
            	Log.d(TAG, "CloudFolderPath = null, ignore save to xml");
            }
		}
        catch (Exception e) 
        {
        	bRet = false;
        	Log.d(TAG, "SaveToXML Excpetion = " + e);
            e.printStackTrace();
		}
        
        return bRet;
    }
    
    /**
     * 刪除播放清單的XML檔
     * @return 若刪除成功回傳true, 失敗回傳false
     */
    
    public boolean DeleteFromXML() {
    	boolean bRet = true;
    	
    	try {
    		String CloudFolderPath = getCloudFolderPath(mContext);
    		// With no file name or no signed-in user nothing happens and true is still returned;
    		// only an exception yields false, and the delete call's own result is not checked.
    		if(SavedXMLFileName != null && CloudFolderPath != null){
    			String deleteFileName = CloudFolderPath + SavedXMLFileName;
    			Log.d(TAG, "deletePlaylist : " + deleteFileName);
    			File deletefile = new File(deleteFileName);
    			deletefile.delete();
    			// Clearing the name records that the file is gone.
    			SavedXMLFileName = null;    			
    		} 
    		
        } catch (Exception e) {// Catch exception if any
        	bRet = false;
        	Log.d(TAG, "DeleteFromXML Excpetion = " + e);
			e.printStackTrace();
        }
    	return bRet;
	}
    
    /**
     * Rebuilds the database copy: first refreshes Count, then drops any old row, inserts a fresh
     * one, and adds every song. Any earlier row id is lost, so callers holding it must use
     * SavedDBId afterwards.
     */
    public boolean SaveToDB() {
    	//Add Count String = Song array size 
    	Count = String.valueOf(GetSongs().size());
    	//Remove old playlist from DB
    	DeleteFromDB();
    	
    	long LastModifyTmp = LastModify;
		// addNewPlaylist receives this object while LastModify is zero. The saved time is restored
		// and stored with setPlaylistInfo only after all songs are added, so a failed save leaves
		// LastModify at zero in memory.
		LastModify = 0;
		
		//Add new playlist
		SavedDBId = mDBManager.addNewPlaylist(this, null, DBManager.INVALID_DBID);
		
		if (SavedDBId != DBManager.INVALID_DBID) {
			// The second argument is the anchor the new songs follow; the playlist's own id stands
			// for the head of the list. All songs must be added: for 3 songs and addedCount 2 the
			// method returns false.
			int addedCount = mDBManager.addMusicToPlaylist(SavedDBId, SavedDBId, GetSongs().toArray(new DlnaAudio[0]));
			if (addedCount == GetSongs().size()) {
				LastModify = LastModifyTmp;
				mDBManager.setPlaylistInfo(SavedDBId, Name, LastModify);
			} else {
				Log.e(TAG, "Add music to new playlist fail, addedCount = " + addedCount);
				return false;
			}
		} else {
			Log.e(TAG, "Add new playlist fail");
			return false;
		}
		return true;
    }
	
	public boolean DeleteFromDB() {
		boolean bRet = true;
		try {
			// With no row this is a no-op that returns true; after a delete the id is reset so
			// later DB edits are skipped.
			if (SavedDBId != DBManager.INVALID_DBID){ 
	        	Log.d(TAG, "deletePlaylist :" + SavedDBId);
	    		mDBManager.deletePlaylist(SavedDBId);
	    		SavedDBId = DBManager.INVALID_DBID;
	    		
	        }
		} catch (Exception e) {// Catch exception if any
			bRet = false;
			Log.d(TAG, "DeleteFromDB Excpetion = " + e);
			e.printStackTrace();
		}
		return bRet;
	}
    
    
    
    /**
     * The name always changes in memory; the row is updated only when it exists.
     */
    public void SetName(String NewPlayListName){
    	Name = NewPlayListName;
    	if(SavedDBId != DBManager.INVALID_DBID){
    		mDBManager.setPlaylistInfo(SavedDBId, Name, LastModify);
    	}
    }
    
    /**
     * Does nothing and still returns true when there is no row, so the in-memory list is not
     * touched either. The in-memory list grows only after every new song was stored.
     */
    public boolean AddSongsToDB(ArrayList<DlnaAudio> NewSongs){
    	Log.d(TAG, "AddSongsToDB id = " + SavedDBId + ",NewSongs.size = " + NewSongs.size());
    	if(SavedDBId != DBManager.INVALID_DBID){
    		mDBManager.setPlaylistInfo(SavedDBId, Name, LastModify);
    		long nextItemID;
    		// New songs go after the current last song. For cached songs with DbIds 11 and 12 the
    		// anchor is 12, and for an empty list it is the playlist id, meaning the head.
    		if (GetSongs().size() == 0) {
				nextItemID = SavedDBId;
			} else {
				nextItemID = GetSongs().get(GetSongs().size() - 1).getDbId();
			}
			int addedCount = mDBManager.addMusicToPlaylist(SavedDBId, nextItemID, NewSongs.toArray(new DlnaAudio[0]));
			
			if (addedCount != NewSongs.size()) {
				Log.e(TAG, "AddSongsToDB fail! addedCount = " + addedCount);
				return false;
			} else {
				Log.d(TAG, "AddSongsToDB complete");
			}
			GetSongs().addAll(NewSongs);
		}
		return true;
    }
    
    public boolean DeleteSongsFromDB(ArrayList<DlnaAudio> DeleteSongs){
    	if(SavedDBId != DBManager.INVALID_DBID){
    		mDBManager.setPlaylistInfo(SavedDBId, Name, LastModify);
			mDBManager.deleteMusicFromPlaylist(SavedDBId, DeleteSongs.toArray(new DlnaAudio[0]));
			GetSongs().removeAll(DeleteSongs);
		}
		return true;
    }

    /**
     * Positions index the cached list and must be in range. The anchor is the item the moved song
     * will follow after the move, and the cache is updated the same way.
     */
    public boolean MoveSongsInDB( int fromPos, int toPos){
    	Log.d(TAG, "MoveSongsInDB from " + fromPos + " to " + toPos);
    	if(SavedDBId != DBManager.INVALID_DBID){
    		mDBManager.setPlaylistInfo(SavedDBId, Name, LastModify);
    		long movingID = GetSongs().get(fromPos).getDbId();
    		long nextItemID = -1;
    		// For [A,B,C,D], moving 1→3 anchors on D (index 3), giving [A,C,D,B]. Moving 3→1
    		// anchors on A (index 0), giving [A,D,B,C]. Position 0 anchors on the playlist id,
    		// meaning the head.
    		if (toPos == 0) {
    			nextItemID = SavedDBId;
    		} else {
    			if (toPos > fromPos) {
    				nextItemID = GetSongs().get(toPos).getDbId();
    			} else {
    				nextItemID = GetSongs().get(toPos - 1).getDbId();
    			}
    		}
			mDBManager.moveMusicInPlaylist(SavedDBId, movingID, nextItemID);
			// Removing first and then inserting at toPos gives the same order the anchor produced
			// in the database.
			GetSongs().add(toPos, GetSongs().remove(fromPos));
		}
    	Log.d(TAG, "MoveSongsInDB complete!");
		return true;
    }
    
    public void UpdateLastModify(){
    	// Truncates to whole seconds: 123456 ms becomes 123000 ms.
    	LastModify = ((long)Math.floor(System.currentTimeMillis()/1000))*1000;		//精確到秒
    	Log.d(TAG, "UpdateLastModify = " + LastModify);
    }
    
    /**
     * For FULL, a null value becomes an empty element such as "<Name></Name>". Any TagType other
     * than the three constants leaves the result null.
     */
    private String getXmlNodeString(String NodeName , String NodeValue, int TagType)
    {
    	String top = "<" + NodeName + ">"; 
    	String middle = (NodeValue == null) ? "" : NodeValue;
    	String bottom = "</" + NodeName + ">";
    	
    	String strXml = null;
        switch(TagType){
	        case TAG_TYPE_HEAD:
	        	strXml = top + NEW_LINE;
	        	break;
	        case TAG_TYPE_FULL:
	        	// The ampersand must be replaced first. Otherwise the entities added by the later
	        	// replacements get escaped again: "a<b" would end up as "a&amp;lt;b" instead of
	        	// "a&lt;b".
	        	middle = middle.replace("&", "&amp;");  // The ampersand sign (&) must be escaped
	        	middle = middle.replace("<", "&lt;");  // The less than sign (<) should be escaped
	        	middle = middle.replace(">", "&gt;");  // The greater than sign (>) should be escaped
	        	middle = middle.replace("\"", "&quot;"); // Double quotes ("...") inside tag values should be replaced
	        	middle = middle.replace("'", "&apos;"); // Single apostrphes ('...') inside tag values should be replaced
	        	// For the value Rock & Roll the line reads <Name>Rock &amp; Roll</Name>.
	        	strXml = top + middle + bottom + NEW_LINE;
	        	break;
	        case TAG_TYPE_TAIL:
	        	strXml = bottom + NEW_LINE;
	        	break;
        }
        
        return strXml;
    }
    
    private static String getUserIDHex(Context aContext) {
    	String userIDHex = null;
    	// get AcerID information
    	if(aContext != null && Utility.isAcerCloudSignedIn(aContext))
    	{
    		// The default passed here is rejected just below, so an absent preference and a stored
    		// 0 both yield null.
    		long userID = GlobalPreferencesManager.getLong (aContext, "cloud_user_id", -32238L);
    		if(userID != 0 && userID != -32238L){
    			// Sixteen zero-padded lowercase hex digits: 255 gives "00000000000000ff", and a
    			// negative id such as -1 gives "ffffffffffffffff".
    			userIDHex = String.format("%016x", userID);
    		}
    		Log.i(TAG, "getUserIDHex(): userIdHex = " + userIDHex);
    	}
    	else {
    		Log.e(TAG, "no AcerID exists.");
    	}
    	return userIDHex;
    }
    
    /**
     * Returns <filesDir>/cc/cache/users/<hex id>/mm/playlists/ with a trailing slash, or null when
     * the context is null, no user is signed in, or no usable id is stored. Every XML read/write
     * path in this class is built by appending the file name to it.
     */
    public static String getCloudFolderPath(Context aContext) {
    	String outputPath = null;
    	if(aContext != null && Utility.isAcerCloudSignedIn(aContext))
        {
        	// get AcerID information
    		String strHexUserId = getUserIDHex(aContext);
            if (strHexUserId != null) {
	    		// get file folder by acerid
	    		String strMediaPath = "mm/playlists/";
	            outputPath = aContext.getFilesDir().toString()
	        		+ "/cc/cache"
	        		+ "/users/"
	        		+ strHexUserId
	        		+ "/"
	        		+ strMediaPath;
	            
	            Log.i(TAG, "getCloudFolderPath(): playlistXmlPath = " + outputPath);
            }
        } else {
    		Log.e(TAG, "No AcerID exists.");
    	}
    	
    	return outputPath;
    }
    
  @Override
  public String toString() {
        StringBuilder result = new StringBuilder();

        // Lists the same fields the XML file carries, with ID taken from the file name; GetSongs
        // may trigger a database load while building the text.
        result.append( this.getClass().getName() + " Object {" +NEW_LINE);
        result.append("Ver: " +  Ver + NEW_LINE);
        result.append("ID: " +  Utility.excludeTrailingString(SavedXMLFileName, EXTENSION_NAME) + NEW_LINE);
        result.append("Name: " +  Name + NEW_LINE);
        result.append("SystemPreserved: " +  SystemPreserved + NEW_LINE);
        result.append("Source: " +  Source + NEW_LINE);
        result.append("MediaType: " +  MediaType + NEW_LINE);
        result.append("Count: " +  Count + NEW_LINE);
        int i = 0;
        for(DlnaAudio song:GetSongs()){
    		// Each item is prefixed with its index, with no line break between the prefix and its
    		// first field.
    		result.append(XML_TAG_PLAYLISTITEM + "[" + i + " ]");
        {
    		result.append("ID: " + song.getDescription() + NEW_LINE);
    		result.append("ContentID: " + song.getGUID() + NEW_LINE);
    		result.append("ContentSource: " + song.getSource() + NEW_LINE);
    		result.append("ContentSourceUDN: " + song.getSourceDMSId() + NEW_LINE);
    		result.append("Source: " + song.getParentContainerId() + NEW_LINE);
    		result.append("TrackNumber: " + song.getTrackNo() + NEW_LINE);
    		result.append("Title: " + song.getTitle() + NEW_LINE);
    		result.append("Album: " + song.getAlbum() + NEW_LINE);
    		result.append("AlbumArtist: " + song.getAlbumArtist() + NEW_LINE);
    		result.append("Artist: " + song.getArtist() + NEW_LINE);
    		result.append("Genre: " + song.getGenre() + NEW_LINE);
    		result.append("Year: " + song.getYear() + NEW_LINE);
    		result.append("Composer: " + song.getComposer() + NEW_LINE);
    		result.append("DiscNumber: " + song.getDiscNumber() + NEW_LINE);
    		result.append("Duration: " + song.getDuration() + NEW_LINE);
    		result.append("Location: " + song.getLocation() + NEW_LINE);
    		result.append("URL: " + song.getUrl() + NEW_LINE);
    		result.append("ThumbnailUri: " + song.getAlbumUrl() + NEW_LINE);
    		result.append("Date: " + song.getDateTaken() + NEW_LINE);
    		result.append("DeviceID: " + song.getDeviceUuid() + NEW_LINE);
    		result.append("Size: " + song.getFileSize() + NEW_LINE);  
    		i++;
    		}
        }
        
        result.append("}");
        return result.toString();
    }
}

package snr.plugin.mqtt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton SQLite store of received messages, grouped by messageKey and ordered by timestamp.
 */
public class MessagePersistenceHelper extends SQLiteOpenHelper
{
  // Database Info
  private static final String DATABASE_NAME = "messageDatabase";
  private static final int DATABASE_VERSION = 1;

  // Table Names
  private static final String TABLE_RECEIVED_MESSAGES = "receivedMessages";

  // Column Names
  private static final String KEY_ID = "id";
  private static final String KEY_MESSAGE_KEY = "messageKey";
  private static final String KEY_TIME_STAMP = "timestamp";
  private static final String KEY_MESSAGE = "message";
  private static final String KEY_TOPIC = "topic";

  private static MessagePersistenceHelper staticInstance;

  static String LogTag = "SNRLab";

  /**
   * Upper bound on rows kept per key. deleteOlderMessages clamps its count to this value.
   */
  private static final int maxStoragePerKey = 1000;

  /**
   * Synchronized so that concurrent first calls create only one instance. Keeping the application
   * context stops the singleton from holding an Activity.
   */
  public static synchronized MessagePersistenceHelper getInstance(Context context)
  {
    // Use the application context, which will ensure that you
    // don't accidentally leak an Activity's context.
    if (staticInstance == null)
    {
      staticInstance = new MessagePersistenceHelper(context.getApplicationContext());
    }
    return staticInstance;
  }

  /**
   * Constructor should be private to prevent direct instantiation.
   * make call to static method "getInstance()" instead.
   */
  private MessagePersistenceHelper(Context _context)
  {
    super(_context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  // Called when the database connection is being configured.
  @Override
  public void onConfigure(SQLiteDatabase _db)
  {
    super.onConfigure(_db);
  }

  // Called when the database is created for the FIRST time.
  // If a database already exists on disk with the same DATABASE_NAME, this method will NOT be called.
  @Override
  public void onCreate(SQLiteDatabase _db)
  {
    String CREATE_MESSAGE_TABLE =
        "CREATE TABLE "+TABLE_RECEIVED_MESSAGES+"("+
        KEY_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
        KEY_MESSAGE_KEY+" TEXT,"+
        KEY_TIME_STAMP+" INTEGER,"+
        KEY_MESSAGE+" TEXT,"+
        KEY_TOPIC+" TEXT"+
        ")";

    _db.execSQL(CREATE_MESSAGE_TABLE);
  }

  // Called when the database needs to be upgraded.
  // This method will only be called if a database already exists on disk with the same DATABASE_NAME,
  // but the DATABASE_VERSION is different than the version of the database that exists on disk.
  @Override
  public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
    // Any version change drops the table and recreates it, so every stored message is lost on
    // upgrade.
    if (_oldVersion != _newVersion)
    {
      // drop tables and rebuild
      _db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECEIVED_MESSAGES);
      onCreate(_db);
    }
  }

  public void addMessage(String _messageKey,long _timestamp,String _message,String _topic)
  {
    // Create and/or open the database for writing
    SQLiteDatabase db = getWritableDatabase();

    // Wrap the insert in a transaction.
    db.beginTransaction();
    try
    {
      ContentValues messageValues = new ContentValues();
      messageValues.put(KEY_MESSAGE_KEY, _messageKey);
      messageValues.put(KEY_TIME_STAMP, _timestamp);
      messageValues.put(KEY_MESSAGE, _message);
      messageValues.put(KEY_TOPIC, _topic);

      // insertOrThrow throws on failure, which skips setTransactionSuccessful, so endTransaction
      // rolls back. The error is only logged and the caller is not told.
      db.insertOrThrow(TABLE_RECEIVED_MESSAGES, null, messageValues);
      db.setTransactionSuccessful();
    }
    catch (Exception e)
    {
      Log.d(LogTag, "Error while trying to add message to database");
    }
    finally
    {
      db.endTransaction();
    }
  }

  /**
   * Reading is destructive: the key is first trimmed to its _count newest rows (at most 1000), and
   * the older ones are deleted for good. Results come newest first.
   */
  public JSONArray getMessages(String _messageKey,int _count)
  {

    JSONArray messages = new JSONArray();

    deleteOlderMessages(_messageKey,_count);

    // This is the way to list all messages in a key
    String MESSAGES_SELECT_QUERY =
        String.format("SELECT * FROM %s WHERE %s = ? ORDER BY %s DESC",
            TABLE_RECEIVED_MESSAGES, KEY_MESSAGE_KEY,KEY_TIME_STAMP);

    // moveToFirst() will return the most recent timestamp
    Cursor cursor = getReadableDatabase().rawQuery(MESSAGES_SELECT_QUERY, new String[]{String.valueOf(_messageKey)});
    try {
      // If an error occurs partway, the array keeps the rows read before it.
      if (cursor.moveToFirst()) {
        do {
          JSONObject message = new JSONObject();
          // The timestamp column is INTEGER but is read as a string, so the JSON field is a
          // string.
          message.put("timestamp",cursor.getString(cursor.getColumnIndex(KEY_TIME_STAMP)));
          message.put("payload",cursor.getString(cursor.getColumnIndex(KEY_MESSAGE)));
          message.put("topic",cursor.getString(cursor.getColumnIndex(KEY_TOPIC)));
          messages.put(message);
        } while (cursor.moveToNext());
      }
    } catch (Exception e) {
      Log.d(LogTag, "Error while trying to get messages from database");
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    return messages;
  }

  /**
   * Returns an empty object when the key has no messages or the read fails.
   */
  public JSONObject getLastMessage(String _messageKey){

    JSONObject message = new JSONObject();

    // This is the way to list last message in a key
    String MESSAGES_SELECT_QUERY =
        String.format("SELECT * FROM %s WHERE %s = ? ORDER BY %s DESC LIMIT 1",
            TABLE_RECEIVED_MESSAGES, KEY_MESSAGE_KEY,KEY_TIME_STAMP);

    Cursor cursor = getReadableDatabase().rawQuery(MESSAGES_SELECT_QUERY, new String[]{String.valueOf(_messageKey)});
    try {
      if (cursor.moveToFirst()) {
        message.put("timestamp",cursor.getString(cursor.getColumnIndex(KEY_TIME_STAMP)));
        message.put("payload",cursor.getString(cursor.getColumnIndex(KEY_MESSAGE)));
        message.put("topic",cursor.getString(cursor.getColumnIndex(KEY_TOPIC)));
      }
    } catch (Exception e) {
      Log.d(LogTag, "Error while trying to get last message from database");
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    return message;
  }

  /**
   * LIKE with a trailing '%' is a prefix match. Every key that starts with _triggerId is deleted,
   * and '%' or '_' inside the id act as wildcards.
   */
  public void deleteMessagesByTriggerId(String _triggerId){

    // This is the way to delete all messages from one trigger
    String MESSAGES_DELETE_QUERY =
        String.format("DELETE FROM %s WHERE %s LIKE ? || '%%'",
            TABLE_RECEIVED_MESSAGES, KEY_MESSAGE_KEY);

    SQLiteDatabase db = getWritableDatabase();

    db.beginTransaction();
    try
    {
      db.execSQL(MESSAGES_DELETE_QUERY, new Object[]{String.valueOf(_triggerId)});
      db.setTransactionSuccessful();
    }
    catch (Exception e)
    {
      Log.d(LogTag, "Error while trying to deleting messages");
    }
    finally
    {
      db.endTransaction();
    }
  }

  /**
   * Keep only the most recent _maxCount messages of a key (at most maxStoragePerKey)
   * and delete the older ones.
   *
   * getMessages() SQL query always return the most recent messages.
   *
   * @param _messageKey key of the messages
   * @param _maxCount number of most recent messages to keep
   */
  public void deleteOlderMessages(String _messageKey,int _maxCount){

    // This is the query to select all older messages in a key with offset
    String MESSAGES_DELETE_QUERY =
        String.format("DELETE FROM %s WHERE %s IN (SELECT %s FROM %s WHERE %s = ? ORDER BY %s DESC LIMIT -1 OFFSET %s)",
            TABLE_RECEIVED_MESSAGES, KEY_ID,KEY_ID,TABLE_RECEIVED_MESSAGES,
            KEY_MESSAGE_KEY, KEY_TIME_STAMP, ""+ ((_maxCount>maxStoragePerKey)?maxStoragePerKey:_maxCount));

    // LIMIT -1 OFFSET n selects every row after the n newest. With 1005 rows and _maxCount 5000,
    // the offset is clamped to 1000 and the 5 oldest rows are deleted. _maxCount 0 deletes every
    // row of the key. Rows with equal timestamps have no fixed order, so which of them survive is
    // not defined.
    SQLiteDatabase db = getWritableDatabase();

    db.beginTransaction();
    try
    {
      db.execSQL(MESSAGES_DELETE_QUERY, new Object[]{String.valueOf(_messageKey)});
      db.setTransactionSuccessful();
    }
    catch (Exception e)
    {
      Log.d(LogTag, "Error while trying to delete all messages");
    }
    finally
    {
      db.endTransaction();
    }
  }

  public void deleteAllMessages(){

    // Delete all messages
    SQLiteDatabase db = getWritableDatabase();

    db.beginTransaction();
    try
    {
      db.delete(TABLE_RECEIVED_MESSAGES, null, null);

      db.setTransactionSuccessful();
    }
    catch (Exception e)
    {
      Log.d(LogTag, "Error while trying to delete all messages");
    }
    finally
    {
      db.endTransaction();
    }

  }

  /**
   * Has the same effect as deleteAllMessages: only the rows are removed, and the table stays.
   */
  public void resetDatabases()
  {
    // Delete all messages
    SQLiteDatabase db = getWritableDatabase();

    db.beginTransaction();
    try
    {
      db.delete(TABLE_RECEIVED_MESSAGES, null, null);

      db.setTransactionSuccessful();
    }
    catch (Exception e)
    {
      Log.d(LogTag, "Error while trying to databases");
    }
    finally
    {
      db.endTransaction();
    }
  }

}

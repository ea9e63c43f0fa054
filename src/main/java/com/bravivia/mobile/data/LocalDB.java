/*
 * Defines the schema of the app's local SQLite store and the helper the platform uses to open it.
 * The framework calls onConfigure on every open to turn on write-ahead logging. It then calls
 * onCreate for a new file, or onUpgrade when the stored version is below DATABASE_VERSION. Both
 * methods run the static SQL strings declared further down. The public table and column constants
 * let other code query the same names, and the static deleteAllData empties the data tables
 * through the application-wide helper without dropping them.
 */
package com.bravivia.mobile.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravivia.mobile.USQApplication;

import java.io.File;
import java.util.ArrayList;

/**
 * The framework compares the schema version stored in the database file with DATABASE_VERSION on
 * open and picks onCreate or onUpgrade from that. All DDL is built by plain string concatenation
 * of the constants below, so renaming a column constant changes the SQL for new installs only;
 * existing files keep the old column name.
 */
public class LocalDB extends SQLiteOpenHelper {
    /**
     * Opened as a file of this name in the app's database directory; a different name would open a
     * separate, empty database.
     */
    private static final String DATABASE_NAME = "offlineData";
    /**
     * Raising this makes the helper call onUpgrade on existing installs with their old number;
     * fresh installs only go through onCreate and are stamped with this value.
     */
    private static final int DATABASE_VERSION = 17;
    /**
     * The anonymous subclass fills the list in its instance initializer. It can name tables
     * declared later in the class because every table name is a string literal, and so is inlined
     * as a compile-time constant. Queue_Status_Type is not listed, so its seeded status rows
     * survive deleteAllData.
     */
    private static ArrayList<String> databaseTablesToDelete = new ArrayList<String>() { {
        add(FILES_TABLE_NAME);
        add(BACKGROUND_IMAGE_TABLE_NAME);
        add(PUSHPIN_POINTS_TABLE_NAME);
        add(MARKUP_TABLE_NAME);
        add(IMAGE_EXIF_DATA_TABLE_NAME);
        add(MULTISELECT_DECISION_TABLE_NAME);
        add(ACTIONS_PERFORMED_TABLE_NAME);
        add(FORM_CACHE_TABLE_NAME);
        add(DATA_CACHE_TABLE_NAME);
        add(SAVED_STATE_TABLE_NAME);
        add(CULTURE_INFO_TABLE_NAME);
        add(WORKFLOW_VERSION_TABLE_NAME);
        add(PIM_VERSION_TABLE_NAME);
        add(MOBILE_MESSAGE_TABLE_NAME);
        add(QUEUE_BATCH_TABLE_NAME);
        add(ACTION_ITEM_TABLE_NAME);
        add(DATA_ITEM_TABLE_NAME);
        add(FILE_ITEM_TABLE_NAME);
        add(ERROR_ITEM_TABLE_NAME);
        add(ACTION_ITEM_FORM_TABLE_NAME);
        add(QR_CODE_DATA_TABLE_NAME);
        add(USER_SYNC_FILE_TABLE_NAME);
        add(DOWNLOADED_FILES_TABLE_NAME);
        add(IMAGE_EXIF_DATA_TABLE_NAME);
        add(STORED_MOBILE_USAGE_TABLE_NAME);
    } };

    /**
     * The null cursor factory selects the default cursor. The database is not opened here: the
     * helper opens it on the first getReadableDatabase or getWritableDatabase call. The
     * write-ahead logging flag is set before that first open so it applies to it.
     */
    public LocalDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        setWriteAheadLoggingEnabled(true);
    }

    /**
     * Runs on every open, before onCreate, onUpgrade or onOpen. Write-ahead logging lets readers
     * carry on while another connection writes. Enabling it here as well as through the
     * constructor flag keeps it on for each connection the helper configures.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        db.enableWriteAheadLogging();
        super.onConfigure(db);
    }

    /**
     * Called only when the file has no schema version yet. The helper wraps this in a transaction,
     * so if any statement throws, the whole schema rolls back and the version stays unset.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Several CREATE statements below have no IF NOT EXISTS and throw if their table is
        // already there. Dropping these three first lets their plain CREATE TABLE succeed even if
        // a leftover table exists.
        db.execSQL("DROP TABLE IF EXISTS " + SAVED_STATE_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + DATA_CACHE_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + QUEUE_BATCH_TABLE_NAME);
        // Tables are created before the seed insert and the indexes that depend on them. The plain
        // CREATE TABLE strings fail if the table exists, while those marked IF NOT EXISTS are
        // skipped silently.
        db.execSQL(FILES_TABLE_CREATE);
        db.execSQL(BACKGROUND_IMAGE_TABLE_CREATE);
        db.execSQL(PUSHPIN_POINTS_TABLE_CREATE);
        db.execSQL(MARKUP_TABLE_CREATE);
        db.execSQL(MULTISELECT_DECISION_CREATE);
        db.execSQL(ACTIONS_PERFORMED_TABLE_CREATE);
        db.execSQL(FORM_CACHE_TABLE_CREATE);
        db.execSQL(DATA_CACHE_TABLE_CREATE);
        db.execSQL(SAVED_STATE_TABLE_CREATE);
        db.execSQL(CULTURE_INFO_TABLE_CREATE);
        db.execSQL(WORKFLOW_VERSION_TABLE_CREATE);
        db.execSQL(PIM_VERSION_TABLE_CREATE);
        db.execSQL(MOBILE_MESSAGE_TABLE_CREATE);
        db.execSQL(QUEUE_BATCH_TABLE_CREATE);
        db.execSQL(QUEUE_STATUS_TABLE_CREATE);
        db.execSQL(ACTION_ITEM_TABLE_CREATE);
        db.execSQL(DATA_ITEM_TABLE_CREATE);
        db.execSQL(FILE_ITEM_TABLE_CREATE);
        db.execSQL(ERROR_ITEM_TABLE_CREATE);
        db.execSQL(ACTION_ITEM_FORM_TABLE_CREATE);
        db.execSQL(QR_CODE_DATA_TABLE_CREATE);
        db.execSQL(USER_SYNC_FILE_TABLE_CREATE);
        db.execSQL(IMAGE_EXIF_DATA_TABLE_CREATE);
        db.execSQL(STORED_MOBILE_USAGE_TABLE_CREATE);
        // Must follow the Queue_Status_Type create above, since it inserts into that table.
        db.execSQL(POPULATE_QUEUE_STATUS_TYPE);
        // Each index statement has no IF NOT EXISTS, so it must run once, after its table exists.
        db.execSQL(ACTION_ITEM_BATCH_ID_CREATE_INDEX);
        db.execSQL(DATA_ITEM_BATCH_ID_CREATE_INDEX);
        db.execSQL(FILE_ITEM_BATCH_ID_CREATE_INDEX);
        db.execSQL(QUEUE_STATUS_STATUS_ID_CREATE_INDEX);
        db.execSQL(ACTION_ITEM_STATUS_ID_CREATE_INDEX);
        db.execSQL(FILE_ITEM_STATUS_ID_CREATE_INDEX);
        db.execSQL(DATA_ITEM_STATUS_ID_CREATE_INDEX);
        db.execSQL(ERROR_ITEM_STATUS_ID_CREATE_INDEX);
        db.execSQL(QUEUE_BATCH_BATCH_GLOBAL_ID_CREATE_INDEX);
        db.execSQL(USER_SYNC_FILE_USER_ID_SYSTEM_ID_CREATE_INDEX);
        db.execSQL(USER_SYNC_FILE_FILE_ID_CREATE_INDEX);
        db.execSQL(DOWNLOADED_FILES_TABLE_CREATE);
    }

    /**
     * The checks are cumulative and strict, so a database at version N runs every block numbered
     * above N, in order. For example, from 12 it runs the blocks for below 13, 14, 15, 16 and 17;
     * from 16 it runs only the last. This also runs inside the helper's transaction, so a failing
     * statement leaves the old version in place.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // ADD COLUMN gives every existing row NULL in the new column. FILES_TABLE_CREATE already
        // includes this column, so new installs match upgraded ones.
        if(oldVersion < 9){
            db.execSQL("ALTER TABLE " + FILES_TABLE_NAME + " ADD COLUMN " + FILES_COLUMN_MARKUP_ID +" TEXT");
        }

        if (oldVersion < 10) {
            // SQL keywords are case-insensitive, so this ALTER runs like the one above. It adds
            // the Deleted flag that QUEUE_BATCH_TABLE_CREATE includes for new installs.
            db.execSQL("AlTER TABLE " + QUEUE_BATCH_TABLE_NAME + " ADD COLUMN " + QUEUE_BATCH_COLUMN_DELETED +" INTEGER");
        }

        // Besides the new column, this creates the user-sync table and both of its indexes. None
        // of these three statements uses IF NOT EXISTS, so this block can only succeed on a
        // database that lacks them.
        if(oldVersion < 11){
            db.execSQL("AlTER TABLE " + FILES_TABLE_NAME + " ADD COLUMN " + FILES_COLUMN_IS_SYNC_FILE +" INTEGER");
            db.execSQL(USER_SYNC_FILE_TABLE_CREATE);
            db.execSQL(USER_SYNC_FILE_USER_ID_SYSTEM_ID_CREATE_INDEX);
            db.execSQL(USER_SYNC_FILE_FILE_ID_CREATE_INDEX);
        }

        // These creates use IF NOT EXISTS, so the block does nothing harmful if a table is already
        // present.
        if(oldVersion < 12){
            db.execSQL(BACKGROUND_IMAGE_TABLE_CREATE);
            db.execSQL(PUSHPIN_POINTS_TABLE_CREATE);
            db.execSQL(MARKUP_TABLE_CREATE);
            db.execSQL(CULTURE_INFO_TABLE_CREATE);
        }

        if(oldVersion < 13){
            db.execSQL(WORKFLOW_VERSION_TABLE_CREATE);
            db.execSQL(DOWNLOADED_FILES_TABLE_CREATE);
        }

        // The downloaded-files create also appears in the block above. IF NOT EXISTS makes the
        // repeat harmless: from 12 both blocks run and the second finds the table already there,
        // while from 13 only this block runs and creates it.
        if(oldVersion < 14) {
            db.execSQL(MULTISELECT_DECISION_CREATE);
            db.execSQL(DOWNLOADED_FILES_TABLE_CREATE);
        }

        if(oldVersion < 15) {
            db.execSQL(MOBILE_MESSAGE_TABLE_CREATE);
        }
        if(oldVersion < 16) {
            db.execSQL(PIM_VERSION_TABLE_CREATE);
        }
        // A future schema change needs a matching check for below the new DATABASE_VERSION here,
        // and the same statement in onCreate; otherwise either fresh or upgraded installs miss the
        // table.
        if(oldVersion < 17) {
            db.execSQL(IMAGE_EXIF_DATA_TABLE_CREATE);
            db.execSQL(STORED_MOBILE_USAGE_TABLE_CREATE);
        }
    }

    /**
     * Empties the data tables but keeps their schema, and works without a LocalDB instance because
     * it is static.
     */
    public static void deleteAllData(){
        // Uses the application-wide helper from USQApplication rather than a new instance, so it
        // shares that helper's open connection.
        SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();
        for (String i : databaseTablesToDelete) {
            // A null where clause removes every row. Each delete commits on its own, with no
            // surrounding transaction, so if one throws, tables earlier in the list are already
            // empty and later ones are untouched. Deleting rows does not reset the AUTOINCREMENT
            // counters kept in sqlite_sequence.
            db.delete(i, null, null);
        }
    }

    /**
     * Returns the main database file only. With write-ahead logging, recent changes may still sit
     * in the -wal file next to it.
     */
    public File getDatabaseFileRef(){
        // Opening may create or upgrade the database first, so this call can run onCreate or
        // onUpgrade.
        SQLiteDatabase db = this.getReadableDatabase();
        return new File(db.getPath());
    }

    /**
     * Columns of the File table. Markup_ID and Is_Sync_File were added by upgrade steps for older
     * databases.
     */
    public static final String FILES_COLUMN_ID = "_id";
    public static final String FILES_COLUMN_MARKUP_ID = "Markup_ID";
    public static final String FILES_COLUMN_URL = "URL";
    public static final String FILES_COLUMN_FILE_UUID = "UUID";
    public static final String FILES_COLUMN_LOCATION = "Local_Path";
    public static final String FILES_COLUMN_NAME = "File_Name";
    public static final String FILES_COLUMN_DOWNLOAD_ID = "Download_ID";
    public static final String FILES_COLUMN_MIME_TYPE = "Mime_Type";
    public static final String FILES_COLUMN_IS_SYNC_FILE = "Is_Sync_File";
    private static final String FILES_COLUMN_MODIFIED = "Modified_Date";
    public static final String FILES_TABLE_NAME = "File";

    /**
     * UUID is UNIQUE, so a second insert with an existing UUID fails under the default conflict
     * rule. Multiple rows with a NULL UUID are allowed, since SQLite treats NULLs as distinct.
     */
    private static final String FILES_TABLE_CREATE =
            "CREATE TABLE " + FILES_TABLE_NAME + "( " +
                    FILES_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    FILES_COLUMN_FILE_UUID + " TEXT UNIQUE, " +
                    FILES_COLUMN_NAME + " TEXT, " +
                    FILES_COLUMN_URL + " TEXT, " +
                    FILES_COLUMN_LOCATION + " TEXT, " +
                    FILES_COLUMN_DOWNLOAD_ID + " TEXT, " +
                    FILES_COLUMN_MIME_TYPE + " TEXT, " +
                    FILES_COLUMN_MARKUP_ID + " TEXT, " +
                    FILES_COLUMN_IS_SYNC_FILE + " INTEGER, " +
                    FILES_COLUMN_MODIFIED +" TEXT);";

    // User Sync File
    private static final String USER_SYNC_FILE_COLUMN_ID = "_id";
    /**
     * These names are private, so only the SQL in this class refers to them.
     */
    private static final String USER_SYNC_FILE_COLUMN_USER_ID = "User_ID";
    private static final String USER_SYNC_FILE_COLUMN_SYSTEM_ID = "System_ID";
    private static final String USER_SYNC_FILE_COLUMN_FILE_ID = "File_ID";
    private static final String USER_SYNC_FILE_TABLE_NAME = "User_Sync_File";

    /**
     * There is no uniqueness constraint, so the same user, system and file triple can be stored
     * more than once.
     */
    private static final String USER_SYNC_FILE_TABLE_CREATE =
            "CREATE TABLE " + USER_SYNC_FILE_TABLE_NAME + "( " +
                    USER_SYNC_FILE_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    USER_SYNC_FILE_COLUMN_USER_ID + " TEXT, " +
                    USER_SYNC_FILE_COLUMN_SYSTEM_ID + " TEXT, " +
                    USER_SYNC_FILE_COLUMN_FILE_ID + " TEXT)";

    /**
     * The composite index is named IX_User_Sync_File_User_ID. It serves filters on User_ID alone,
     * or on User_ID with System_ID, because SQLite can use the leftmost columns of an index.
     */
    private static final String USER_SYNC_FILE_USER_ID_SYSTEM_ID_CREATE_INDEX =
            "CREATE INDEX IX_" + USER_SYNC_FILE_TABLE_NAME + "_" + USER_SYNC_FILE_COLUMN_USER_ID + " ON " + USER_SYNC_FILE_TABLE_NAME + " (" + USER_SYNC_FILE_COLUMN_USER_ID + ", " + USER_SYNC_FILE_COLUMN_SYSTEM_ID + ")";

    /**
     * Supports lookups of sync rows by file ID.
     */
    private static final String USER_SYNC_FILE_FILE_ID_CREATE_INDEX =
            "CREATE INDEX IX_" + USER_SYNC_FILE_TABLE_NAME + "_" + USER_SYNC_FILE_COLUMN_FILE_ID + " ON " + USER_SYNC_FILE_TABLE_NAME + " (" + USER_SYNC_FILE_COLUMN_FILE_ID + ")";

    // Form Cache
    private static final String FORM_CACHE_COLUMN_ID = "_id";
    /**
     * Form definitions are keyed by form and system. The definition itself is stored in the
     * Definition column.
     */
    public static final String FORM_CACHE_COLUMN_SYSTEM_ID = "System_ID";
    public static final String FORM_CACHE_COLUMN_FORM_ID = "Form_ID";
    public static final String FORM_CACHE_COLUMN_FORM_HASH = "Form_Hash";
    public static final String FORM_CACHE_COLUMN_FORM_DATA = "Definition";
    public static final String FORM_CACHE_TABLE_NAME = "Form_Definition";

    /**
     * UNIQUE on form ID and system ID allows one definition per form per system. A row whose
     * System_ID is NULL never collides, because NULLs count as distinct in a UNIQUE constraint.
     */
    private static final String FORM_CACHE_TABLE_CREATE =
            "CREATE TABLE " + FORM_CACHE_TABLE_NAME + " (" +
                    FORM_CACHE_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    FORM_CACHE_COLUMN_FORM_ID + " TEXT, " +
                    FORM_CACHE_COLUMN_FORM_HASH + " TEXT, " +
                    FORM_CACHE_COLUMN_SYSTEM_ID + " TEXT, " +
                    FORM_CACHE_COLUMN_FORM_DATA + " TEXT, " +
                    "UNIQUE (" + FORM_CACHE_COLUMN_FORM_ID + ", " + FORM_CACHE_COLUMN_SYSTEM_ID + "));";

    // Data Cache
    private static final String DATA_CACHE_COLUMN_ID = "_id";
    /**
     * The constant DATA_CACHE_COLUMN_FORM_DATA_ID holds the column name Context_ID, so queries
     * must use the constant rather than guess from its name.
     */
    public static final String DATA_CACHE_COLUMN_SYSTEM_ID = "System_ID";
    public static final String DATA_CACHE_COLUMN_USER_ID = "User_ID";
    public static final String DATA_CACHE_COLUMN_FORM_ID = "Form_ID";
    public static final String DATA_CACHE_COLUMN_FORM_DATA_ID = "Context_ID";
    public static final String DATA_CACHE_COLUMN_DATA = "Data";
    public static final String DATA_CACHE_TABLE_NAME = "Form_Data";

    /**
     * One cached row is allowed per form, context, system and user combination. For example, the
     * same form and context cached for two users gives two rows, while repeating one user's four
     * values conflicts.
     */
    private static final String DATA_CACHE_TABLE_CREATE =
            "CREATE TABLE " + DATA_CACHE_TABLE_NAME + " (" +
                    DATA_CACHE_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    DATA_CACHE_COLUMN_FORM_ID + " TEXT, " +
                    DATA_CACHE_COLUMN_FORM_DATA_ID + " TEXT, " +
                    DATA_CACHE_COLUMN_DATA + " TEXT," +
                    DATA_CACHE_COLUMN_USER_ID + " TEXT," +
                    DATA_CACHE_COLUMN_SYSTEM_ID + " TEXT, " +
                    "UNIQUE (" + DATA_CACHE_COLUMN_FORM_ID + "," + DATA_CACHE_COLUMN_FORM_DATA_ID + "," + DATA_CACHE_COLUMN_SYSTEM_ID + "," + DATA_CACHE_COLUMN_USER_ID + "));";


    // Actions Performed
    public static final String ACTIONS_PERFORMED_COLUMN_ACTION_ID = "Action_ID";
    /**
     * The Action_ID primary key holds each ID once. DELETE_ACTIONS_PERFORMED_SQL removes every row
     * and is meant for execSQL.
     */
    public static final String ACTIONS_PERFORMED_TABLE_NAME = "Actions_Performed";
    public static final String DELETE_ACTIONS_PERFORMED_SQL = "DELETE FROM " + ACTIONS_PERFORMED_TABLE_NAME;

    /**
     * A TEXT PRIMARY KEY makes a second insert of the same Action_ID fail under the default
     * conflict rule.
     */
    private static final String ACTIONS_PERFORMED_TABLE_CREATE =
            "CREATE TABLE " + ACTIONS_PERFORMED_TABLE_NAME + " (" +
                    ACTIONS_PERFORMED_COLUMN_ACTION_ID + " TEXT PRIMARY KEY) ";

    // Saved State
    public static final String SAVED_STATE_COLUMN_ID = "_id";
    /**
     * Columns of Saved_State. The date and flags are stored as text and integers, with no
     * conversion done here.
     */
    public static final String SAVED_STATE_COLUMN_SYSTEM_ID = "System_ID";
    public static final String SAVED_STATE_COLUMN_USER_ID = "User_ID";
    public static final String SAVED_STATE_COLUMN_FORM_ID = "Form_ID";
    public static final String SAVED_STATE_COLUMN_DATA_ID = "Data_Context_ID";
    public static final String SAVED_STATE_COLUMN_DATA = "Serialised_Data";
    public static final String SAVED_STATE_COLUMN_DATE_MODIFIED = "Last_Modified_Date";
    public static final String SAVED_STATE_COLUMN_DISPLAY_NAME = "Display_Name";
    public static final String SAVED_STATE_COLUMN_IS_ACTION = "Is_Action";
    public static final String SAVED_STATE_COLUMN_IS_LOCAL_ACTION = "Is_Local_Action";
    public static final String SAVED_STATE_COLUMN_BATCH_GLOBAL_ID = "Batch_Global_ID";
    public static final String SAVED_STATE_COLUMN_ACTION_ID = "Action_ID";
    public static final String SAVED_STATE_COLUMN_FORM_HASH = "Form_Hash";
    public static final String SAVED_STATE_TABLE_NAME = "Saved_State";

    /**
     * Form_ID and Data_Context_ID must be non-null. The four-column UNIQUE means the same form and
     * context saved by two users gives two rows, but saving it again for the same user and system
     * conflicts.
     */
    private static final String SAVED_STATE_TABLE_CREATE =
            "CREATE TABLE " + SAVED_STATE_TABLE_NAME + "( " +
                    SAVED_STATE_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    SAVED_STATE_COLUMN_FORM_ID + " TEXT NOT NULL, " +
                    SAVED_STATE_COLUMN_DATA_ID + " TEXT NOT NULL, " +
                    SAVED_STATE_COLUMN_DATA + " TEXT, " +
                    SAVED_STATE_COLUMN_USER_ID + " TEXT, " +
                    SAVED_STATE_COLUMN_DISPLAY_NAME + " TEXT, " +
                    SAVED_STATE_COLUMN_ACTION_ID + " TEXT, " +
                    SAVED_STATE_COLUMN_IS_ACTION + " INTEGER, " +
                    SAVED_STATE_COLUMN_IS_LOCAL_ACTION + " INTEGER, " +
                    SAVED_STATE_COLUMN_BATCH_GLOBAL_ID + " TEXT, " +
                    SAVED_STATE_COLUMN_FORM_HASH + " TEXT, " +
                    SAVED_STATE_COLUMN_SYSTEM_ID + " TEXT, " +
                    SAVED_STATE_COLUMN_DATE_MODIFIED + " TEXT, " +
                    "UNIQUE (" + SAVED_STATE_COLUMN_FORM_ID + ", " + SAVED_STATE_COLUMN_DATA_ID + "," + SAVED_STATE_COLUMN_USER_ID + ", " + SAVED_STATE_COLUMN_SYSTEM_ID + "));";

    // Background Image Storage
    public static final String BACKGROUND_IMAGE_OID = "Image_Oid";
    /**
     * Background images are stored as text, apparently base64 judging by the constant name, keyed
     * by an image OID.
     */
    public static final String BACKGROUND_IMAGE_BASE64 = "Image";
    public static final String BACKGROUND_IMAGE_TABLE_NAME = "Background_image";

    /**
     * There is no key or uniqueness, so the same OID can appear in several rows. IF NOT EXISTS
     * lets the version-12 upgrade run this safely.
     */
    private static final String BACKGROUND_IMAGE_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + BACKGROUND_IMAGE_TABLE_NAME + "( " +
                    BACKGROUND_IMAGE_OID + " TEXT, " +
                    BACKGROUND_IMAGE_BASE64 + " TEXT);";

    // Pushpin Points Storage
    public static final String PUSHPIN_POINTS_COLUMN_IMAGE_OID = "Image_OID";
    /**
     * Pushpin points belong to an image, with an index and X/Y coordinates per point.
     */
    public static final String PUSHPIN_POINTS_COLUMN_FORM_OID = "Form_OID";
    public static final String PUSHPIN_POINTS_COLUMN_PIN_OID = "Pin_OID";
    public static final String PUSHPIN_POINTS_COLUMN_IMAGE_POINT_INDEX = "Image_Point_Index";
    public static final String PUSHPIN_POINTS_COLUMN_POINT_X = "Point_X";
    public static final String PUSHPIN_POINTS_COLUMN_POINT_Y = "Point_Y";
    public static final String PUSHPIN_POINTS_COLUMN_PIN_SET_OID = "Pin_Set_OID";
    public static final String PUSHPIN_POINTS_COLUMN_CONTROL_OID = "Control_OID";
    public static final String PUSHPIN_POINTS_COLUMN_CONTEXT_OID = "Context_OID";
    public static final String PUSHPIN_POINTS_TABLE_NAME = "Pushpin_Points";

    /**
     * Image_OID is NOT NULL, so a point must name its image. INT gives the index column integer
     * affinity and REAL stores the coordinates as floating point.
     */
    private static final String PUSHPIN_POINTS_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + PUSHPIN_POINTS_TABLE_NAME + "( " +
                    PUSHPIN_POINTS_COLUMN_IMAGE_OID + " TEXT NOT NULL, " +
                    PUSHPIN_POINTS_COLUMN_FORM_OID + " TEXT, " +
                    PUSHPIN_POINTS_COLUMN_PIN_OID + " TEXT, " +
                    PUSHPIN_POINTS_COLUMN_IMAGE_POINT_INDEX + " INT, " +
                    PUSHPIN_POINTS_COLUMN_POINT_X + " REAL, " +
                    PUSHPIN_POINTS_COLUMN_POINT_Y + " REAL, " +
                    PUSHPIN_POINTS_COLUMN_PIN_SET_OID + " TEXT, " +
                    PUSHPIN_POINTS_COLUMN_CONTROL_OID + " TEXT, " +
                    PUSHPIN_POINTS_COLUMN_CONTEXT_OID + " TEXT);";

    // Markup Storage
    public static final String MARKUP_COLUMN_ORIGINAL_IMAGE_OID = "Original_Image_OID";
    /**
     * Markup rows link an original image to its output, by OID and file path, along with SVG text.
     */
    public static final String MARKUP_COLUMN_ORIGINAL_IMAGE_FILEPATH = "Original_Image_Filepath";
    public static final String MARKUP_COLUMN_OUTPUT_OID = "Output_OID";
    public static final String MARKUP_COLUMN_OUTPUT_FILEPATH = "Output_Filepath";
    public static final String MARKUP_COLUMN_SVG_DATA = "SVG_Data";
    public static final String MARKUP_TABLE_NAME = "Markup";

    /**
     * There is no key, so lookups by OID scan the table.
     */
    private static final String MARKUP_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " +  MARKUP_TABLE_NAME + "(" +
            MARKUP_COLUMN_ORIGINAL_IMAGE_OID + " TEXT, " +
            MARKUP_COLUMN_ORIGINAL_IMAGE_FILEPATH + " TEXT, " +
            MARKUP_COLUMN_OUTPUT_OID + " TEXT, " +
            MARKUP_COLUMN_OUTPUT_FILEPATH + " TEXT, " +
            MARKUP_COLUMN_SVG_DATA + " TEXT);";

    // Culture Info
    public static final String CULTURE_INFO_COLUMN_CULTURE_INFO = "Culture_Info";
    /**
     * Culture info holds language, country code and locale as plain text.
     */
    public static final String CULTURE_INFO_COLUMN_LANGUAGE = "Language";
    public static final String CULTURE_INFO_COLUMN_COUNTRY_CODE = "Country_Code";
    public static final String CULTURE_INFO_COLUMN_LOCALE = "Locale";
    public static final String CULTURE_INFO_TABLE_NAME = "Culture_Info";

    /**
     * Has no key; IF NOT EXISTS lets the version-12 upgrade reuse it.
     */
    private static final String CULTURE_INFO_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " +  CULTURE_INFO_TABLE_NAME + "(" +
            CULTURE_INFO_COLUMN_CULTURE_INFO + " TEXT, " +
            CULTURE_INFO_COLUMN_LANGUAGE + " TEXT, " +
            CULTURE_INFO_COLUMN_COUNTRY_CODE + " TEXT, " +
            CULTURE_INFO_COLUMN_LOCALE + " TEXT);";

    // Workflow Version
    public static final String WORKFLOW_VERSION_COLUMN_MAJOR = "Major_Version";
    /**
     * Major and minor versions are kept as text, so comparing them in SQL is textual, not numeric.
     */
    public static final String WORKFLOW_VERSION_COLUMN_MINOR = "Minor_Version";
    public static final String WORKFLOW_VERSION_TABLE_NAME = "Workflow_Version";

    /**
     * Has no key; it is created at version 13 for upgraded databases.
     */
    private static final String WORKFLOW_VERSION_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + WORKFLOW_VERSION_TABLE_NAME + "(" +
            WORKFLOW_VERSION_COLUMN_MAJOR + " TEXT, " +
            WORKFLOW_VERSION_COLUMN_MINOR + " TEXT);";

    // Pim Version
    public static final String PIM_VERSION_COLUMN_FULL_VERSION = "Full_Version";
    /**
     * Holds a full and a display version string.
     */
    public static final String PIM_VERSION_COLUMN_DISPLAY_VERSION = "Display_Version";
    public static final String PIM_VERSION_TABLE_NAME = "Pim_Version";
    /**
     * Added for upgraded databases by the version-16 step.
     */
    private static final String PIM_VERSION_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + PIM_VERSION_TABLE_NAME + "(" +
            PIM_VERSION_COLUMN_FULL_VERSION + " TEXT, " +
            PIM_VERSION_COLUMN_DISPLAY_VERSION + " TEXT);";

    //Mobile Message
    public static final String MOBILE_MESSAGE_COLUMN_MESSAGE_ID = "Message_ID";
    /**
     * Workflow_Version, Platform and App_Type are private, so other code cannot name those columns
     * through these constants.
     */
    public static final String MOBILE_MESSAGE_COLUMN_WORKFLOW_MESSAGE_TITLE = "Workflow_Message_Title";
    public static final String MOBILE_MESSAGE_COLUMN_WORKFLOW_MESSAGE = "Workflow_Message";
    private static final String MOBILE_MESSAGE_COLUMN_WORKFLOW_VERSION = "Workflow_Version";
    public static final String MOBILE_MESSAGE_COLUMN_MOBILE_MESSAGE_TITLE = "Mobile_Message_Title";
    public static final String MOBILE_MESSAGE_COLUMN_MOBILE_MESSAGE = "Mobile_Message";
    public static final String MOBILE_MESSAGE_COLUMN_MOBILE_VERSION = "Mobile_Version";
    private static final String MOBILE_MESSAGE_COLUMN_PLATFORM = "Platform";
    private static final String MOBILE_MESSAGE_COLUMN_APP_TYPE = "App_Type";
    public static final String MOBILE_MESSAGE_COLUMN_FIRST_SHOW = "First_Show";
    public static final String MOBILE_MESSAGE_TABLE_NAME = "Mobile_Message";

    /**
     * First_Show is an integer column; there is no key, so duplicate message IDs are possible.
     */
    private static final String MOBILE_MESSAGE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + MOBILE_MESSAGE_TABLE_NAME + "(" +
            MOBILE_MESSAGE_COLUMN_MESSAGE_ID + " TEXT, " +
            MOBILE_MESSAGE_COLUMN_WORKFLOW_MESSAGE_TITLE + " TEXT, " +
            MOBILE_MESSAGE_COLUMN_WORKFLOW_MESSAGE + " TEXT, " +
            MOBILE_MESSAGE_COLUMN_WORKFLOW_VERSION + " TEXT, " +
            MOBILE_MESSAGE_COLUMN_MOBILE_MESSAGE_TITLE + " TEXT, " +
            MOBILE_MESSAGE_COLUMN_MOBILE_MESSAGE + " TEXT, " +
            MOBILE_MESSAGE_COLUMN_MOBILE_VERSION + " TEXT, " +
            MOBILE_MESSAGE_COLUMN_PLATFORM + " TEXT, " +
            MOBILE_MESSAGE_COLUMN_APP_TYPE + " TEXT, " +
            MOBILE_MESSAGE_COLUMN_FIRST_SHOW + " INT);";

    // Downloaded files
    public static final String DOWNLOADED_FILES_COLUMN_ID = "_id";
    /**
     * Each downloaded-file row holds a status and a value under an autoincrement ID.
     */
    public static final String DOWNLOADED_FILES_COLUMN_STATUS = "Status";
    public static final String DOWNLOADED_FILES_COLUMN_VALUE = "Value";
    public static final String DOWNLOADED_FILES_TABLE_NAME = "Downloaded_Files";

    /**
     * Created both by onCreate and by two upgrade steps, which is why it needs IF NOT EXISTS.
     */
    private static final String DOWNLOADED_FILES_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + DOWNLOADED_FILES_TABLE_NAME + "(" +
            DOWNLOADED_FILES_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            DOWNLOADED_FILES_COLUMN_STATUS + " TEXT, " +
            DOWNLOADED_FILES_COLUMN_VALUE + " TEXT);";

    // Multiselect Decision
    public static final String MULTISELECT_DECISION_FORM_ID = "Form_Id";
    /**
     * Each row records one answer to a multiselect control within a form, data and context.
     */
    public static final String MULTISELECT_DECISION_DATA_ID = "Data_Id";
    public static final String MULTISELECT_DECISION_CONTROL_ID = "Control_Id";
    public static final String MULTISELECT_DECISION_CONTEXT_ID = "Context_Id";
    public static final String MULTISELECT_DECISION_ANSWER_OID = "Answer_Oid";
    public static final String MULTISELECT_DECISION_ANSWER = "Answer";
    public static final String MULTISELECT_DECISION_NO_OF_ANSWERS = "No_of_Answers";
    public static final String MULTISELECT_DECISION_SELECTED = "Selected";
    public static final String MULTISELECT_DECISION_TABLE_NAME = "MultiSelect_Decision";

    /**
     * Selected defaults to 0 when an insert leaves it out. No column is a key, so repeated answers
     * are stored as separate rows.
     */
    private static final String MULTISELECT_DECISION_CREATE = "CREATE TABLE IF NOT EXISTS " + MULTISELECT_DECISION_TABLE_NAME + "(" +
            MULTISELECT_DECISION_FORM_ID + " TEXT, " +
            MULTISELECT_DECISION_DATA_ID + " TEXT, " +
            MULTISELECT_DECISION_CONTROL_ID + " TEXT, " +
            MULTISELECT_DECISION_CONTEXT_ID + " TEXT, " +
            MULTISELECT_DECISION_ANSWER_OID + " TEXT, " +
            MULTISELECT_DECISION_ANSWER + " TEXT, " +
            MULTISELECT_DECISION_NO_OF_ANSWERS + " TEXT, " +
            MULTISELECT_DECISION_SELECTED + " TEXT DEFAULT 0);";

    // Mobile Queue
    private static final String QUEUE_STATUS_COLUMN_ID = "_id";
    /**
     * Queue status lookup: Status_ID is the code that item rows store, separate from the
     * autoincrement _id.
     */
    public static final String QUEUE_STATUS_COLUMN_NAME = "Display_Name";
    public static final String QUEUE_STATUS_COLUMN_STATUS_ID = "Status_ID";
    public static final String QUEUE_STATUS_TABLE_NAME = "Queue_Status_Type";
    /**
     * A queue batch is identified across systems by Global_ID; item rows link to it through
     * Batch_Global_ID.
     */
    public static final String QUEUE_BATCH_COLUMN_ID = "_id";
    public static final String QUEUE_BATCH_COLUMN_NAME = "Name";
    public static final String QUEUE_BATCH_COLUMN_LAST_MODIFIED = "Last_Modified";
    public static final String QUEUE_BATCH_COLUMN_GLOBAL_ID = "Global_ID";
    public static final String QUEUE_BATCH_COLUMN_DELETED = "Deleted";
    public static final String QUEUE_BATCH_COLUMN_STATUS = "Status";
    public static final String QUEUE_BATCH_TABLE_NAME = "Queue_Batch";
    /**
     * Columns shared by the Action, Data, File and Error item tables through
     * QUEUE_ITEM_TABLE_BASE_COLUMNS.
     */
    public static final String BASE_QUEUE_ITEM_COLUMN_ID = "_id";
    public static final String BASE_QUEUE_ITEM_COLUMN_USER_ID = "User_ID";
    public static final String BASE_QUEUE_ITEM_COLUMN_PRIORITY = "Priority";
    public static final String BASE_QUEUE_ITEM_COLUMN_STATUS_ID = "Status_ID";
    public static final String BASE_QUEUE_ITEM_COLUMN_BATCH_GLOBAL_ID = "Batch_Global_ID";
    public static final String BASE_QUEUE_ITEM_COLUMN_STATUS_REASON = "Status_Reason";
    public static final String BASE_QUEUE_ITEM_COLUMN_SUBMISSION_DATE = "Submission_Date";
    public static final String BASE_QUEUE_ITEM_COLUMN_FAILURE_COUNT = "Failure_Count";
    public static final String BASE_QUEUE_ITEM_COLUMN_DISPLAY_NAME = "Display_Name";
    public static final String BASE_QUEUE_ITEM_COLUMN_SYSTEM_ID = "System_ID";
    public static final String BASE_QUEUE_ITEM_COLUMN_TYPE_ID = "Type_ID";
    /**
     * Columns specific to each item table, appended after the shared ones.
     */
    public static final String ACTION_ITEM_TABLE_NAME = "Action_Item";
    public static final String ACTION_ITEM_COLUMN_FORM_ID = "Form_ID";
    public static final String ACTION_ITEM_COLUMN_ACTION_ID = "Action_ID";
    public static final String ACTION_ITEM_COLUMN_DATA = "Data";
    public static final String ACTION_ITEM_COLUMN_FORM_HASH = "Form_Hash";
    public static final String DATA_ITEM_TABLE_NAME = "Data_Item";
    public static final String DATA_ITEM_COLUMN_OID = "OID";
    public static final String DATA_ITEM_COLUMN_DATA = "Data";
    public static final String FILE_ITEM_TABLE_NAME = "File_Item";
    public static final String FILE_ITEM_COLUMN_FILE_ID = "File_ID";
    public static final String FILE_ITEM_COLUMN_FRIENDLY_NAME = "Friendly_Name";
    public static final String ERROR_ITEM_TABLE_NAME = "Error_Item";
    public static final String ERROR_ITEM_COLUMN_DATA = "Data";
    public static final String ACTION_ITEM_FORM_TABLE_NAME = "Action_Item_Form";
    public static final String ACTION_ITEM_FORM_COLUMN_FORM_ID = "Form_ID";
    public static final String ACTION_ITEM_FORM_COLUMN_FORM_HASH = "Form_Hash";
    public static final String ACTION_ITEM_FORM_COLUMN_DATA = "Data";

    /**
     * Global_ID is UNIQUE, so each batch appears once. Deleted and Status are integers whose
     * meanings are set by calling code.
     */
    private static final String QUEUE_BATCH_TABLE_CREATE =
            "CREATE TABLE " + QUEUE_BATCH_TABLE_NAME + " (" +
                    QUEUE_BATCH_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    QUEUE_BATCH_COLUMN_NAME + " TEXT, " +
                    QUEUE_BATCH_COLUMN_LAST_MODIFIED + " TEXT, " +
                    QUEUE_BATCH_COLUMN_GLOBAL_ID + " TEXT UNIQUE, " +
                    QUEUE_BATCH_COLUMN_DELETED + " INTEGER, " +
                    QUEUE_BATCH_COLUMN_STATUS + " INTEGER);";

    /**
     * Has no constraint on Status_ID, so its values come only from the seed insert below.
     */
    private static final String QUEUE_STATUS_TABLE_CREATE =
            "CREATE TABLE " + QUEUE_STATUS_TABLE_NAME + " (" +
                    QUEUE_STATUS_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    QUEUE_STATUS_COLUMN_NAME + " TEXT, " +
                    QUEUE_STATUS_COLUMN_STATUS_ID + " INTEGER);";

    /**
     * A fragment with no surrounding parentheses or trailing comma; each item table adds ", " and
     * then its own columns. Action_Item, for example, ends up with these 11 columns plus 4 of its
     * own, 15 in total.
     */
    private static final String QUEUE_ITEM_TABLE_BASE_COLUMNS =
                    BASE_QUEUE_ITEM_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    BASE_QUEUE_ITEM_COLUMN_USER_ID + " TEXT, " +
                    BASE_QUEUE_ITEM_COLUMN_PRIORITY + " INTEGER, " +
                    BASE_QUEUE_ITEM_COLUMN_STATUS_ID + " INTEGER, " +
                    BASE_QUEUE_ITEM_COLUMN_BATCH_GLOBAL_ID + " TEXT, " +
                    BASE_QUEUE_ITEM_COLUMN_STATUS_REASON + " TEXT, " +
                    BASE_QUEUE_ITEM_COLUMN_SUBMISSION_DATE + " TEXT, " +
                    BASE_QUEUE_ITEM_COLUMN_FAILURE_COUNT + " INTEGER, " +
                    BASE_QUEUE_ITEM_COLUMN_DISPLAY_NAME + " TEXT, " +
                    BASE_QUEUE_ITEM_COLUMN_SYSTEM_ID + " TEXT, " +
                    BASE_QUEUE_ITEM_COLUMN_TYPE_ID + " INTEGER";

    private static final String ACTION_ITEM_TABLE_CREATE =
            "CREATE TABLE " + ACTION_ITEM_TABLE_NAME + " (" +
                    QUEUE_ITEM_TABLE_BASE_COLUMNS + ", " +
                    ACTION_ITEM_COLUMN_FORM_ID + " TEXT, " +
                    ACTION_ITEM_COLUMN_ACTION_ID + " TEXT, " +
                    ACTION_ITEM_COLUMN_DATA + " TEXT, " +
                    ACTION_ITEM_COLUMN_FORM_HASH + " TEXT);";

    /**
     * Data_Item has the 11 shared columns plus OID and Data, 13 in total.
     */
    private static final String DATA_ITEM_TABLE_CREATE =
            "CREATE TABLE " + DATA_ITEM_TABLE_NAME + " (" +
                    QUEUE_ITEM_TABLE_BASE_COLUMNS + ", " +
                    DATA_ITEM_COLUMN_OID + " TEXT, " +
                    DATA_ITEM_COLUMN_DATA + " TEXT);";

    /**
     * File_Item has the 11 shared columns plus File_ID and Friendly_Name, 13 in total.
     */
    private static final String FILE_ITEM_TABLE_CREATE =
            "CREATE TABLE " + FILE_ITEM_TABLE_NAME + " (" +
                    QUEUE_ITEM_TABLE_BASE_COLUMNS + ", " +
                    FILE_ITEM_COLUMN_FILE_ID + " TEXT, " +
                    FILE_ITEM_COLUMN_FRIENDLY_NAME + " TEXT);";

    /**
     * Error_Item has the 11 shared columns plus Data, 12 in total.
     */
    private static final String ERROR_ITEM_TABLE_CREATE =
            "CREATE TABLE " + ERROR_ITEM_TABLE_NAME + " (" +
                    QUEUE_ITEM_TABLE_BASE_COLUMNS + ", " +
                    ERROR_ITEM_COLUMN_DATA + " TEXT);";

    /**
     * The composite primary key stores each form ID and hash pair once, so a new hash for the same
     * form becomes a new row.
     */
    private static final String ACTION_ITEM_FORM_TABLE_CREATE =
            "CREATE TABLE " + ACTION_ITEM_FORM_TABLE_NAME + " (" +
                    ACTION_ITEM_FORM_COLUMN_FORM_ID  + " TEXT, " +
                    ACTION_ITEM_FORM_COLUMN_FORM_HASH + " TEXT, " +
                    ACTION_ITEM_FORM_COLUMN_DATA + " TEXT ," +
                    "PRIMARY KEY(" + ACTION_ITEM_FORM_COLUMN_FORM_ID + ", " + ACTION_ITEM_FORM_COLUMN_FORM_HASH +
                    "));";

    /**
     * One INSERT ... SELECT with UNION adds six rows, status codes 0 to 5, in a single statement.
     * OUTSTANDING_ACTION_COUNT_SQL relies on codes 3 (COMPLETED) and 5 (FAILED).
     */
    private static final String POPULATE_QUEUE_STATUS_TYPE =
            "INSERT INTO " + QUEUE_STATUS_TABLE_NAME +
                    "(" + QUEUE_STATUS_COLUMN_STATUS_ID + ", " + QUEUE_STATUS_COLUMN_NAME + ")" +
                    "SELECT 0, 'PENDING' " +
                    "UNION SELECT 1, 'IN PROGRESS' " +
                    "UNION SELECT 2, 'WAITING' " +
                    "UNION SELECT 3, 'COMPLETED' " +
                    "UNION SELECT 4, 'ERRORED' " +
                    "UNION SELECT 5, 'FAILED' ";

    /**
     * These three indexes support fetching item rows by their batch's Batch_Global_ID.
     */
    private static final String ACTION_ITEM_BATCH_ID_CREATE_INDEX =
            "CREATE INDEX IX_" + ACTION_ITEM_TABLE_NAME + "_Batch_ID ON " + ACTION_ITEM_TABLE_NAME + " (" + BASE_QUEUE_ITEM_COLUMN_BATCH_GLOBAL_ID + ")";

    private static final String DATA_ITEM_BATCH_ID_CREATE_INDEX =
            "CREATE INDEX IX_" + DATA_ITEM_TABLE_NAME + "_Batch_ID ON " + DATA_ITEM_TABLE_NAME + " (" + BASE_QUEUE_ITEM_COLUMN_BATCH_GLOBAL_ID + ")";

    private static final String FILE_ITEM_BATCH_ID_CREATE_INDEX =
            "CREATE INDEX IX_" + FILE_ITEM_TABLE_NAME + "_Batch_ID ON " + FILE_ITEM_TABLE_NAME + " (" + BASE_QUEUE_ITEM_COLUMN_BATCH_GLOBAL_ID + ")";

    /**
     * Builds the name IX_Queue_Status_Status_ID on the lookup table's status code.
     */
    private static final String QUEUE_STATUS_STATUS_ID_CREATE_INDEX =
            "CREATE INDEX IX_Queue_Status_" + QUEUE_STATUS_COLUMN_STATUS_ID + " ON " + QUEUE_STATUS_TABLE_NAME + " (" + QUEUE_STATUS_COLUMN_STATUS_ID + ")";

    /**
     * The status indexes support filters on Status_ID, such as OUTSTANDING_ACTION_COUNT_SQL.
     */
    private static final String ACTION_ITEM_STATUS_ID_CREATE_INDEX =
            "CREATE INDEX IX_" + ACTION_ITEM_TABLE_NAME + "_STATUS_ID ON " + ACTION_ITEM_TABLE_NAME + " (" + BASE_QUEUE_ITEM_COLUMN_STATUS_ID + ")";

    private static final String FILE_ITEM_STATUS_ID_CREATE_INDEX =
            "CREATE INDEX IX_" + FILE_ITEM_TABLE_NAME + "_STATUS_ID ON " + FILE_ITEM_TABLE_NAME + " (" + BASE_QUEUE_ITEM_COLUMN_STATUS_ID + ")";

    private static final String DATA_ITEM_STATUS_ID_CREATE_INDEX =
            "CREATE INDEX IX_" + DATA_ITEM_TABLE_NAME + "_STATUS_ID ON " + DATA_ITEM_TABLE_NAME + " (" + BASE_QUEUE_ITEM_COLUMN_STATUS_ID + ")";

    private static final String ERROR_ITEM_STATUS_ID_CREATE_INDEX =
            "CREATE INDEX IX_" + ERROR_ITEM_TABLE_NAME + "_STATUS_ID ON " + ERROR_ITEM_TABLE_NAME + " (" + BASE_QUEUE_ITEM_COLUMN_STATUS_ID + ")";

    /**
     * Builds the name IX_Queue_Batch_Batch_Global_ID.
     */
    private static final String QUEUE_BATCH_BATCH_GLOBAL_ID_CREATE_INDEX =
            "CREATE INDEX IX_" + QUEUE_BATCH_TABLE_NAME + "_Batch_" + QUEUE_BATCH_COLUMN_GLOBAL_ID + " ON " + QUEUE_BATCH_TABLE_NAME + " (" + QUEUE_BATCH_COLUMN_GLOBAL_ID + ")";

    /**
     * Returns at most one row, containing 1, if any action item has a status other than COMPLETED
     * (3) or FAILED (5), so callers only test whether the cursor is empty. For example, statuses
     * {3, 5, 0} give a row and {3, 5} give none. A NULL Status_ID fails both comparisons, so such
     * rows do not count.
     */
    public static final String OUTSTANDING_ACTION_COUNT_SQL = "SELECT 1 FROM " + ACTION_ITEM_TABLE_NAME + " WHERE " + BASE_QUEUE_ITEM_COLUMN_STATUS_ID + " != 3" + " AND " + BASE_QUEUE_ITEM_COLUMN_STATUS_ID + " != 5 LIMIT 1";


    // QR Data
    public static final String QR_CODE_DATA_COLUMN_FORM_ID = "Form_ID";
    /**
     * QR data maps a data context ID to a form and a name.
     */
    public static final String QR_CODE_DATA_COLUMN_NAME = "Name";
    public static final String QR_CODE_DATA_COLUMN_CONTEXT_ID = "Data_Context_ID";
    public static final String QR_CODE_DATA_TABLE_NAME = "QR_Data";

    /**
     * Data_Context_ID is the primary key, so each context has one QR row and a repeat insert
     * conflicts.
     */
    private static final String QR_CODE_DATA_TABLE_CREATE =
            "CREATE TABLE " + QR_CODE_DATA_TABLE_NAME + "( " +
                    QR_CODE_DATA_COLUMN_CONTEXT_ID + " TEXT PRIMARY KEY, " +
                    QR_CODE_DATA_COLUMN_FORM_ID + " TEXT, " +
                    QR_CODE_DATA_COLUMN_NAME + " TEXT);";

    // Image Exif Data
    public static final String IMAGE_EXIF_DATA_COLUMN_DATA_OID = "Data_OID";
    /**
     * EXIF details per image: capture time, location, accuracy and two flags.
     */
    public static final String IMAGE_EXIF_DATA_COLUMN_IMAGE_OID = "Image_OID";
    public static final String IMAGE_EXIF_DATA_COLUMN_DATETIME_CAPTURED = "DateTime_Captured";
    public static final String IMAGE_EXIF_DATA_COLUMN_LOCATION_LATITUDE = "Image_Location_Latitude";
    public static final String IMAGE_EXIF_DATA_COLUMN_LOCATION_LONGITUDE = "Image_Location_Longitude";
    public static final String IMAGE_EXIF_DATA_COLUMN_LOCATION_ACCURACY = "Image_Location_Accuracy";
    public static final String IMAGE_EXIF_DATA_COLUMN_LOCATION_ENABLED= "Location_Enabled";
    public static final String IMAGE_EXIF_DATA_COLUMN_FROM_GALLERY = "From_Gallery";
    public static final String IMAGE_EXIF_DATA_TABLE_NAME = "Image_Exif_Data";

    /**
     * BOOLEAN gives NUMERIC affinity in SQLite, so the flags are stored as numbers, while
     * latitude, longitude and accuracy are kept as text.
     */
    private static final String IMAGE_EXIF_DATA_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " +  IMAGE_EXIF_DATA_TABLE_NAME + "(" +
            IMAGE_EXIF_DATA_COLUMN_DATA_OID + " TEXT, " +
            IMAGE_EXIF_DATA_COLUMN_IMAGE_OID + " TEXT, " +
            IMAGE_EXIF_DATA_COLUMN_DATETIME_CAPTURED + " TEXT, " +
            IMAGE_EXIF_DATA_COLUMN_LOCATION_LATITUDE + " TEXT, " +
            IMAGE_EXIF_DATA_COLUMN_LOCATION_LONGITUDE + " TEXT, " +
            IMAGE_EXIF_DATA_COLUMN_LOCATION_ACCURACY + " TEXT, " +
            IMAGE_EXIF_DATA_COLUMN_LOCATION_ENABLED + " BOOLEAN, " +
            IMAGE_EXIF_DATA_COLUMN_FROM_GALLERY + " BOOLEAN);";

    // Stored Mobile Usage
    public static final String STORED_MOBILE_USAGE_COLUMN_APP_VERSION = "App_Version";
    /**
     * Records the app version, OS version and creation date per usage entry.
     */
    public static final String STORED_MOBILE_USAGE_COLUMN_OS_VERSION = "OS_Version";
    public static final String STORED_MOBILE_USAGE_COLUMN_CREATED_DATE = "Created_Date";
    public static final String STORED_MOBILE_USAGE_TABLE_NAME = "Stored_Mobile_Usage";

    /**
     * Has no key; it is created for upgraded databases by the version-17 step.
     */
    private static final String STORED_MOBILE_USAGE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " +  STORED_MOBILE_USAGE_TABLE_NAME + "(" +
            STORED_MOBILE_USAGE_COLUMN_APP_VERSION + " TEXT, " +
            STORED_MOBILE_USAGE_COLUMN_OS_VERSION + " TEXT, " +
            STORED_MOBILE_USAGE_COLUMN_CREATED_DATE + " TEXT);";
}

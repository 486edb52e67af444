/*
 * MATCHER turns incoming content uris into integer codes. Codes of plain tables run straight
 * against the database through tableOf, isItem and whereWithId. The ui codes build rows in
 * UIProvider's projections from joins over messages, mailboxes, accounts and attachments, and ui
 * updates and deletes become flag changes, mailbox link moves and deletions. Every change to a
 * message the server knows is also written to MessageStateChange, MessageMove or DeletedMessage
 * for upsync. Each write then notifies its uri and every ui list. All access goes through one
 * DatabaseHelper, built in onCreate.
 */
package com.android.email.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.android.mail.preferences.MailPrefs;
import com.android.mail.providers.ConversationInfo;
import com.android.mail.providers.ParticipantInfo;
import com.android.mail.providers.UIProvider;
import com.android.mail.providers.UIProvider.AccountCapabilities;
import com.android.mail.providers.UIProvider.FolderCapabilities;
import com.android.mail.providers.UIProvider.FolderType;
import com.calvovik.android.R;
import com.calvovik.android.data.security.RIQDatabaseKeyException;
import com.calvovik.android.data.security.RIQSQLiteOpenHelper;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The mail store: EmailProvider.db (accounts, servers, mailboxes, messages, attachments, the
 * pending-change logs, insights) with EmailProviderBody.db (message bodies) attached, served
 * at content://{@link EmailContent#AUTHORITY}. Besides its tables it serves the rows of
 * {@link UIProvider} (uiaccts, uiaccount/#, uifolders/#, uifolder/#, uiconversations/#, …).
 */
public class EmailProvider extends ContentProvider {
    public static final String DATABASE_NAME = "EmailProvider.db";
    public static final String BODY_DATABASE_NAME = "EmailProviderBody.db";
    /**
     * Both helpers open their files at this version and both onUpgrade methods are empty, so
     * raising it alone changes no schema.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Queried through ENCRYPTION_CHECK, which counts sqlite_master rows; getting any answer means
     * the database opened and its schema could be read.
     */
    public static final Uri DATABASE_ENCRYPTION_CHECK_URI = Uri.parse(EmailContent.CONTENT_URI + "/encryption_check");
    /** Notified when insights change. */
    public static final Uri UIPROVIDER_INSIGHT_NOTIFIER = Uri.parse(EmailContent.CONTENT_URI + "/uiinsightnotifier");
    /** Notified when messages move in or out of mailboxes. */
    public static final Uri UIPROVIDER_MESSAGE_MAILBOX_NOTIFIER = Uri.parse(EmailContent.CONTENT_URI + "/uimessagemailboxnotifier");

    /**
     * The only method name call() handles itself; deleteData sends it, and any other name goes to
     * ContentProvider.call.
     */
    private static final String METHOD_DELETE_ALL = "delete_all";

    /**
     * Codes 0 to 15 are never named in the matcher setup. The static block gives table index i the
     * codes 2i (dir) and 2i+1 (item), so this list, TABLES and the paths array must keep one
     * order. tableOf and isItem treat every code below 16 as such a pair; the raw codes from 16 up
     * are handled one by one.
     */
    private static final int ACCOUNT = 0, ACCOUNT_ID = 1, HOSTAUTH = 2, HOSTAUTH_ID = 3,
            CREDENTIAL = 4, CREDENTIAL_ID = 5, POLICY = 6, POLICY_ID = 7, MAILBOX = 8,
            MAILBOX_ID = 9, MESSAGE = 10, MESSAGE_ID = 11, BODY = 12, BODY_ID = 13,
            ATTACHMENT = 14, ATTACHMENT_ID = 15, MESSAGE_MAILBOX = 16, DELETED_MESSAGE = 17,
            DELETED_MESSAGE_ID = 18, MESSAGE_MOVE = 19, MESSAGE_CHANGE = 20, INSIGHT = 21,
            INSIGHT_ID = 22, INSIGHT_ACTION = 23, INSIGHT_ACTION_ID = 24, UPDATED_INSIGHT = 25,
            UPDATED_INSIGHT_ID = 26, SYNCED_MESSAGE = 27, SYNCED_THREAD_TIMESTAMP = 28,
            UNIQUE_MESSAGE = 29, ACCOUNT_ATTACHMENTS = 30, ENCRYPTION_CHECK = 31,
            UI_ACCTS = 40, UI_ACCOUNT = 41, UI_FOLDERS = 42, UI_FULL_FOLDERS = 43,
            UI_ALL_FOLDERS = 44, UI_FOLDER = 45, UI_CONVERSATIONS = 46, UI_CONVERSATION = 47,
            UI_MESSAGES = 48, UI_MESSAGE = 49, UI_MESSAGE_LIST = 50, UI_ATTACHMENTS = 51,
            UI_ATTACHMENT = 52, UI_THREAD_MESSAGES = 53, UI_THREAD_LIST = 54, UI_LOAD_MORE = 55,
            UI_REFRESH = 56, UI_SEARCH = 57;

    /** The table of each raw uri kind, in the order of the codes above (a pair: dir, item). */
    private static final String[] TABLES = {"Account", "HostAuth", "Credential", "Policy",
            "Mailbox", "Message", "BodyDatabase.Body", "Attachment"};

    /**
     * NO_MATCH is -1: match() turns it into IllegalArgumentException, and tableOf turns it into
     * null.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = EmailContent.AUTHORITY;
        // Same order as TABLES. Example: mailbox is index 4, so …/mailbox matches 8 (MAILBOX) and
        // …/mailbox/12 matches 9 (MAILBOX_ID).
        String[] paths = {"account", "hostauth", "credential", "policy", "mailbox", "message", "body", "attachment"};
        for (int i = 0; i < paths.length; i++) {
            MATCHER.addURI(a, paths[i], i * 2);
            MATCHER.addURI(a, paths[i] + "/#", i * 2 + 1);
        }
        MATCHER.addURI(a, "messagemailbox", MESSAGE_MAILBOX);
        MATCHER.addURI(a, "deletedMessage", DELETED_MESSAGE);
        MATCHER.addURI(a, "deletedMessage/#", DELETED_MESSAGE_ID);
        MATCHER.addURI(a, "messageMove", MESSAGE_MOVE);
        MATCHER.addURI(a, "messageChange", MESSAGE_CHANGE);
        MATCHER.addURI(a, "insight", INSIGHT);
        MATCHER.addURI(a, "insight/#", INSIGHT_ID);
        MATCHER.addURI(a, "insightAction", INSIGHT_ACTION);
        MATCHER.addURI(a, "insightAction/#", INSIGHT_ACTION_ID);
        MATCHER.addURI(a, "updatedInsight", UPDATED_INSIGHT);
        MATCHER.addURI(a, "updatedInsight/#", UPDATED_INSIGHT_ID);
        // Message id, then mailbox id: delete() reads them as path segments 1 and 2 and removes
        // that one link.
        MATCHER.addURI(a, "syncedMessage/#/#", SYNCED_MESSAGE);
        MATCHER.addURI(a, "syncedThreadTimestamp/#", SYNCED_THREAD_TIMESTAMP);
        MATCHER.addURI(a, "uniqueMessage", UNIQUE_MESSAGE);
        // The * segment is the account's email address, used as a query argument.
        MATCHER.addURI(a, "accountAttachments/*", ACCOUNT_ATTACHMENTS);
        MATCHER.addURI(a, "encryption_check", ENCRYPTION_CHECK);
        MATCHER.addURI(a, "uiaccts", UI_ACCTS);
        MATCHER.addURI(a, "uiaccount/#", UI_ACCOUNT);
        MATCHER.addURI(a, "uifolders/#", UI_FOLDERS);
        MATCHER.addURI(a, "uifullfolders/#", UI_FULL_FOLDERS);
        MATCHER.addURI(a, "uiallfolders/#", UI_ALL_FOLDERS);
        MATCHER.addURI(a, "uifolder/#", UI_FOLDER);
        MATCHER.addURI(a, "uiconversations/#", UI_CONVERSATIONS);
        MATCHER.addURI(a, "uiconversation/#", UI_CONVERSATION);
        MATCHER.addURI(a, "uimessages/#", UI_MESSAGES);
        // Two numbers, message id and mailbox id; query() reads only the message id, segment 1.
        MATCHER.addURI(a, "uimessages/#/#", UI_THREAD_MESSAGES);
        // The * segment carries comma-separated message ids, which a # could not match; the last
        // segment is the mailbox.
        MATCHER.addURI(a, "uithreadlist/*/#", UI_THREAD_LIST);
        MATCHER.addURI(a, "uimessage/#", UI_MESSAGE);
        MATCHER.addURI(a, "uimessagelist", UI_MESSAGE_LIST);
        MATCHER.addURI(a, "uiattachments/#", UI_ATTACHMENTS);
        // Account id, then attachment id: the form attachmentRow writes and openFile reads.
        MATCHER.addURI(a, "uiattachment/#/#", UI_ATTACHMENT);
        MATCHER.addURI(a, "uiloadmore/#", UI_LOAD_MORE);
        MATCHER.addURI(a, "uirefresh/#", UI_REFRESH);
        MATCHER.addURI(a, "uisearch/#", UI_SEARCH);
    }

    /**
     * Built in onCreate and closed in shutdown; db() goes through it on every request.
     */
    private DatabaseHelper mHelper;

    /**
     * EmailProvider.db with the body database attached as BodyDatabase, both SQLCipher files
     * opened as calvovik.db is: an earlier version's unencrypted file is migrated (and recorded
     * for LauncherActivity) first, a new one is recorded as created.
     */
    private static class DatabaseHelper extends RIQSQLiteOpenHelper {
        /**
         * Needed in onOpen to find the body database's file and to open its helper.
         */
        private final Context mContext;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            try {
                // The body file is opened and closed first so that its RIQSQLiteOpenHelper has set
                // the file up before ATTACH reads it; only the attached view is used afterwards.
                // onOpen cannot throw the checked key exception, so it is wrapped.
                new BodyDatabaseHelper(mContext).getWritableDatabase().close();
            } catch (RIQDatabaseKeyException e) {
                throw new RuntimeException(e);
            }
            // Attached without a key, it takes this database's key.
            String bodyPath = mContext.getDatabasePath(BODY_DATABASE_NAME).getPath();
            // Every BodyDatabase.Body reference in this provider resolves through this alias, and
            // the alias exists on this connection only.
            db.execSQL("ATTACH DATABASE ? AS BodyDatabase", new Object[]{bodyPath});
            // Rows that a REPLACE removes fire their delete triggers (an insight's actions go with it).
            db.execSQL("PRAGMA recursive_triggers = ON");
            // Runs on every open because BodyDatabaseHelper creates no tables; IF NOT EXISTS makes
            // the repeats harmless. messageKey points at Message._id in the other file, so no
            // trigger can keep the two in step, and the provider deletes bodies itself.
            db.execSQL("CREATE TABLE IF NOT EXISTS BodyDatabase.Body (_id integer primary key autoincrement, "
                    + "messageKey integer, htmlContent text, textContent text)");
        }

        @Override
        public void onCreateDatabase(SQLiteDatabase db) {
            // AUTOINCREMENT keeps SQLite from reusing the id of a deleted row, so a stale id in a
            // log row or a uri never points at a newer row.
            final String id = "_id integer primary key autoincrement, ";
            // hostAuthKeyRecv, hostAuthKeySend and policyKey are the keys account_delete follows
            // to remove the account's other rows.
            db.execSQL("CREATE TABLE Account (" + id + "displayName text, emailAddress text, syncKey text, "
                    + "syncLookback integer, syncInterval integer, hostAuthKeyRecv integer, hostAuthKeySend integer, "
                    + "flags integer, senderName text, ringtoneUri text, protocolVersion text, "
                    + "securitySyncKey text, signature text, policyKey integer, pingDuration integer, "
                    + "maxAttachmentSize integer, accountFromAddresses text)");
            // The protocol of the receive HostAuth picks the account manager type in accountType;
            // credentialKey points into Credential.
            db.execSQL("CREATE TABLE HostAuth (" + id + "protocol text, address text, port integer, "
                    + "flags integer, login text, password text, domain text, certAlias text, credentialKey integer)");
            db.execSQL("CREATE TABLE Credential (" + id + "provider text, accessToken text, "
                    + "refreshToken text, expiration integer)");
            db.execSQL("CREATE TABLE Policy (" + id + "maxEmailLookback integer, maxCalendarLookback integer, "
                    + "requireEncryption integer, maxAttachmentSize integer, dontAllowAttachments integer)");
            // type holds the Mailbox.TYPE_* values that folderType, folderCapabilities and
            // mailboxOfType read. In the search mailbox, syncKey holds the current query
            // (uiSearch).
            db.execSQL("CREATE TABLE Mailbox (" + id + "displayName text, serverId text, parentServerId text, "
                    + "parentKey integer, accountKey integer, type integer, delimiter integer, syncKey text, "
                    + "syncLookback integer, syncInterval integer, syncTime integer, flagVisible integer, "
                    + "flags integer, syncStatus text, hierarchicalName text, lastFullSyncTime integer, "
                    + "oldestSyncedMessageTimestamp integer, messageCount integer, threadCount integer, "
                    + "uiSyncStatus integer, uiLastSyncResult integer)");
            // mailboxKey is the message's own mailbox, mirrored into MessageMailbox by the
            // triggers below. A non-null syncServerId marks a message known to the server, the
            // test every upsync log applies. threadId together with accountKey groups
            // conversations.
            db.execSQL("CREATE TABLE Message (" + id + "displayName text, timeStamp integer, subject text, "
                    + "flagRead integer, flagLoaded integer, flagFavorite integer, flagAttachment integer, "
                    + "flags integer, syncServerId text, serverTimeStamp integer, messageId text, "
                    + "accountKey integer, fromList text, toList text, ccList text, bccList text, "
                    + "replyToList text, meetingInfo text, snippet text, syncData text, threadId text, "
                    + "gmailMessageId text, ewsMessageId text, inReplyTo text, messageReferences text, "
                    + "customMetadata text, mailboxKey integer)");
            // One row for each mailbox a message appears in. ON CONFLICT IGNORE turns a repeated
            // link into a silent no-op, which the triggers and moveMessage count on when they
            // insert.
            db.execSQL("CREATE TABLE MessageMailbox (" + id + "messageKey integer, mailboxKey integer, "
                    + "UNIQUE (messageKey, mailboxKey) ON CONFLICT IGNORE)");
            db.execSQL("CREATE TABLE Attachment (" + id + "fileName text, mimeType text, size integer, "
                    + "contentId text, contentUri text, cachedFile text, messageKey integer, location text, "
                    + "encoding text, content text, flags integer, contentBytes blob, accountKey integer, "
                    + "uiState integer, uiDestination integer, uiDownloadedSize integer)");
            // _id has no AUTOINCREMENT: uiDeleteMessage stores each deleted message under the
            // message's own id, and INSERT OR REPLACE keeps one row per message.
            db.execSQL("CREATE TABLE DeletedMessage (_id integer primary key, msgServerId text, "
                    + "accountKey integer, threadId text)");
            // One pending move per row, with status defaulting to 0. A src or dst key of -1 means
            // none, and its serverId column then stays null, since no Mailbox has that id.
            db.execSQL("CREATE TABLE MessageMove (" + id + "messageKey integer, messageServerId text, "
                    + "accountKey integer, status integer default 0, srcFolderKey integer, dstFolderKey integer, "
                    + "srcFolderServerId text, dstFolderServerId text)");
            // The read and favorite flags before and after one change, written by uiUpdateMessage.
            db.execSQL("CREATE TABLE MessageStateChange (" + id + "messageKey integer, messageServerId text, "
                    + "accountKey integer, status integer default 0, oldFlagRead integer, newFlagRead integer, "
                    + "oldFlagFavorite integer, newFlagFavorite integer)");
            // A REPLACE on (insightKey, messageServerId) deletes the old row and inserts one with
            // a new _id. InsightAction rows point at _id, so insight_delete has to run on that
            // delete or the old actions would be left behind.
            db.execSQL("CREATE TABLE Insight (" + id + "insightKey text, messageServerId text, "
                    + "organizationId text, artifactKey text, eventKey text, insightTypeKey text, status text, "
                    + "userId text, completedBy text, modifiedTime integer, insightTypeName text, "
                    + "insightTypeDescription text, isInsightSeen integer, createdTime integer, "
                    + "isExplicitFeedbackGiven integer, UNIQUE (insightKey, messageServerId) ON CONFLICT REPLACE)");
            // insightId is Insight._id, not insightKey, so actions follow a row rather than a key.
            db.execSQL("CREATE TABLE InsightAction (" + id + "insightId integer, actionType text, "
                    + "metadata text, completesInsight integer)");
            // Filled by the insight_status trigger below, one row for each status change to
            // upload.
            db.execSQL("CREATE TABLE UpdatedInsight (" + id + "insightKey text, status text, "
                    + "accountKey integer, statusUpdateTime integer)");
            // A status set here is queued for upload to the server.
            db.execSQL("CREATE TRIGGER insight_status AFTER UPDATE OF status ON Insight "
                    + "WHEN NEW.status IS NOT OLD.status BEGIN INSERT INTO UpdatedInsight "
                    + "(insightKey, status, accountKey, statusUpdateTime) VALUES (NEW.insightKey, NEW.status, "
                    + "(SELECT accountKey FROM Message WHERE syncServerId = NEW.messageServerId "
                    + "OR ewsMessageId = NEW.messageServerId LIMIT 1), "
                    + "CAST(strftime('%s','now') AS INTEGER) * 1000); END");
            db.execSQL("CREATE TRIGGER insight_delete AFTER DELETE ON Insight BEGIN "
                    + "DELETE FROM InsightAction WHERE insightId = OLD._id; END");
            // Removes the rows that hang off a message in this database. Attachment files and the
            // body are out of the trigger's reach; delete() and uiDeleteMessage remove those.
            db.execSQL("CREATE TRIGGER message_delete AFTER DELETE ON Message BEGIN "
                    + "DELETE FROM Attachment WHERE messageKey = OLD._id; "
                    + "DELETE FROM MessageMailbox WHERE messageKey = OLD._id; "
                    + "DELETE FROM MessageMove WHERE messageKey = OLD._id; "
                    + "DELETE FROM MessageStateChange WHERE messageKey = OLD._id; END");
            // A message's own mailbox is one of its mailboxes; moving it moves that link.
            db.execSQL("CREATE TRIGGER message_mailbox_insert AFTER INSERT ON Message WHEN NEW.mailboxKey > 0 "
                    + "BEGIN INSERT OR IGNORE INTO MessageMailbox (messageKey, mailboxKey) "
                    + "VALUES (NEW._id, NEW.mailboxKey); END");
            // Example: mailboxKey 4 → 7 deletes the link (id, 4) and adds (id, 7), while 4 → 0
            // only deletes. Links to other mailboxes are left alone.
            db.execSQL("CREATE TRIGGER message_mailbox_update AFTER UPDATE OF mailboxKey ON Message "
                    + "WHEN NEW.mailboxKey IS NOT OLD.mailboxKey BEGIN "
                    + "DELETE FROM MessageMailbox WHERE messageKey = NEW._id AND mailboxKey = OLD.mailboxKey; "
                    + "INSERT OR IGNORE INTO MessageMailbox (messageKey, mailboxKey) "
                    + "SELECT NEW._id, NEW.mailboxKey WHERE NEW.mailboxKey > 0; END");
            // Deleting a mailbox drops its links but not the messages, which may still sit in
            // other mailboxes.
            db.execSQL("CREATE TRIGGER mailbox_delete AFTER DELETE ON Mailbox BEGIN "
                    + "DELETE FROM MessageMailbox WHERE mailboxKey = OLD._id; END");
            // Order matters: Credential rows are found through HostAuth.credentialKey, so they go
            // before the HostAuth rows. Deleting the account's Mailbox and Message rows fires
            // mailbox_delete and message_delete for each; bodies are left for delete() to sweep.
            db.execSQL("CREATE TRIGGER account_delete AFTER DELETE ON Account BEGIN "
                    + "DELETE FROM Credential WHERE _id IN (SELECT credentialKey FROM HostAuth "
                    + "WHERE _id IN (OLD.hostAuthKeyRecv, OLD.hostAuthKeySend)); "
                    + "DELETE FROM HostAuth WHERE _id IN (OLD.hostAuthKeyRecv, OLD.hostAuthKeySend); "
                    + "DELETE FROM Policy WHERE _id = OLD.policyKey; "
                    + "DELETE FROM Mailbox WHERE accountKey = OLD._id; "
                    + "DELETE FROM Message WHERE accountKey = OLD._id; "
                    + "DELETE FROM DeletedMessage WHERE accountKey = OLD._id; END");
        }

        /**
         * Does nothing: the schema comes only from onCreateDatabase, at DATABASE_VERSION.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /** EmailProviderBody.db on its own, opened (so migrated or recorded) before it is attached. */
    private static class BodyDatabaseHelper extends RIQSQLiteOpenHelper {
        /**
         * Its create and upgrade hooks do nothing; DatabaseHelper.onOpen creates the Body table
         * once the file is attached.
         */
        BodyDatabaseHelper(Context context) {
            super(context, BODY_DATABASE_NAME, DATABASE_VERSION);
        }

        @Override
        public void onCreateDatabase(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper. The files open on the first db() call, so key problems show up
        // there, not here.
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public void shutdown() {
        // Closing the main connection also drops the ATTACH of the body database, which lives on
        // that connection.
        mHelper.close();
    }

    private SQLiteDatabase db() {
        try {
            // Every request calls this. The checked key exception becomes a RuntimeException
            // because the ContentProvider methods cannot declare it.
            return mHelper.getWritableDatabase();
        } catch (RIQDatabaseKeyException e) {
            throw new RuntimeException(e);
        }
    }

    public static Uri uiUri(String type, long id) {
        // Example: uiUri("uifolder", 12) is CONTENT_URI followed by /uifolder/12, the form
        // MATCHER's ui paths expect.
        return Uri.parse(EmailContent.CONTENT_URI + "/" + type + "/" + id);
    }

    /** "?,?,…" with count placeholders, for an IN (…) of that many arguments. */
    public static String makePlaceholders(int count) {
        // Example: 3 gives a builder sized 5 holding "?,?,?". A count below 1 throws rather than
        // returning an empty list.
        if (count < 1) {
            throw new IllegalArgumentException("Placeholder count must be positive: " + count);
        }
        StringBuilder sb = new StringBuilder(count * 2 - 1).append('?');
        for (int i = 1; i < count; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }

    /**
     * Deletes all mail data: every row of both databases (and, with deleteFiles, the attachment
     * files). Used on sign-out.
     */
    public static void deleteData(Context context, boolean deleteFiles) {
        // Goes through call() so that the provider's own open connection does the work and
        // notifies its observers; the flag travels as the extra "deleteFiles".
        Bundle extras = new Bundle();
        extras.putBoolean("deleteFiles", deleteFiles);
        context.getContentResolver().call(EmailContent.CONTENT_URI, METHOD_DELETE_ALL, null, extras);
    }

    /**
     * A row of UIProvider.CONVERSATION_PROJECTION for an email scheduled to be sent later (not
     * stored here): one read message to the participants of the info blob.
     */
    public static Object[] buildObjectListForSendLater(int position, String conversationKey,
            String messageKey, String subject, byte[] conversationInfo, long targetTime,
            boolean hasAttachments) {
        // Sized to CONVERSATION_PROJECTION; columns not set below stay null.
        Object[] row = new Object[UIProvider.CONVERSATION_PROJECTION.length];
        // The list position fills the id column, not a database id.
        row[UIProvider.CONVERSATION_ID_COLUMN] = position;
        // Uri.encode keeps the key in one path segment even if it holds slashes. MATCHER has no
        // uisendlater path, so this uri serves as an identifier only.
        row[UIProvider.CONVERSATION_URI_COLUMN] = EmailContent.CONTENT_URI + "/uisendlater/" + Uri.encode(conversationKey);
        // The list hands this on as the key of the scheduled email (SendLaterDataProvider's map).
        row[UIProvider.CONVERSATION_MESSAGE_LIST_URI_COLUMN] = messageKey;
        row[UIProvider.CONVERSATION_SUBJECT_COLUMN] = subject;
        row[UIProvider.CONVERSATION_INFO_COLUMN] = conversationInfo;
        // The scheduled send time fills the date-received column.
        row[UIProvider.CONVERSATION_DATE_RECEIVED_MS_COLUMN] = targetTime;
        row[UIProvider.CONVERSATION_HAS_ATTACHMENTS_COLUMN] = hasAttachments ? 1 : 0;
        row[UIProvider.CONVERSATION_NUM_MESSAGES_COLUMN] = 1;
        row[UIProvider.CONVERSATION_NUM_DRAFTS_COLUMN] = 0;
        row[UIProvider.CONVERSATION_READ_COLUMN] = 1;
        row[UIProvider.CONVERSATION_SEEN_COLUMN] = 1;
        row[UIProvider.CONVERSATION_STARRED_COLUMN] = 0;
        row[UIProvider.CONVERSATION_FLAGS_COLUMN] = 0;
        row[UIProvider.CONVERSATION_INSIGHT_COUNT_COLUMN] = 0;
        return row;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (METHOD_DELETE_ALL.equals(method)) {
            SQLiteDatabase db = db();
            // A failure partway rolls back every table, since setTransactionSuccessful runs only
            // after the last delete. Triggers still fire on each delete, but their target tables
            // are emptied in the same pass.
            db.beginTransaction();
            try {
                // BodyDatabase.Body lives in the attached file but is reached through this
                // connection, so it shares the transaction.
                for (String table : new String[]{"Account", "HostAuth", "Credential", "Policy",
                        "Mailbox", "Message", "MessageMailbox", "Attachment", "DeletedMessage",
                        "MessageMove", "MessageStateChange", "Insight", "InsightAction",
                        "UpdatedInsight", "BodyDatabase.Body"}) {
                    db.delete(table, null, null);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Files are touched only after the commit and only when asked. Each directory named
            // *.db_att beside the database files has its files deleted, and then the directory
            // itself.
            if (extras != null && extras.getBoolean("deleteFiles")) {
                File dir = getContext().getDatabasePath(DATABASE_NAME).getParentFile();
                File[] files = dir == null ? null : dir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.getName().endsWith(".db_att")) {
                            File[] atts = f.listFiles();
                            if (atts != null) {
                                for (File att : atts) {
                                    att.delete();
                                }
                            }
                            f.delete();
                        }
                    }
                }
            }
            // One notification after the whole wipe, not one per table.
            notifyAll(EmailContent.CONTENT_URI);
            return null;
        }
        // Any other method falls through to ContentProvider.call.
        return super.call(method, arg, extras);
    }

    // ------------------------------------------------------------------ raw tables

    private static String tableOf(int match) {
        // Codes below 16 are dir/item pairs, so code / 2 indexes TABLES. Example: 13 (BODY_ID) → 6
        // → BodyDatabase.Body, the qualified name that lets plain table calls reach the attached
        // file. A code without a table, ui codes included, gives null, which callers report as an
        // unknown uri.
        if (match >= 0 && match < TABLES.length * 2) {
            return TABLES[match / 2];
        }
        switch (match) {
            case MESSAGE_MAILBOX:
                return "MessageMailbox";
            case DELETED_MESSAGE:
            case DELETED_MESSAGE_ID:
                return "DeletedMessage";
            case MESSAGE_MOVE:
                return "MessageMove";
            case MESSAGE_CHANGE:
                return "MessageStateChange";
            case INSIGHT:
            case INSIGHT_ID:
                return "Insight";
            case INSIGHT_ACTION:
            case INSIGHT_ACTION_ID:
                return "InsightAction";
            case UPDATED_INSIGHT:
            case UPDATED_INSIGHT_ID:
                return "UpdatedInsight";
            default:
                return null;
        }
    }

    /**
     * Odd codes below 16, plus the raw item codes listed. Example: 9 (MAILBOX_ID) is an item, 8
     * (MAILBOX) is not, and 16 (MESSAGE_MAILBOX) falls outside the pair range.
     */
    private static boolean isItem(int match) {
        return (match < TABLES.length * 2 && match % 2 == 1) || match == DELETED_MESSAGE_ID
                || match == INSIGHT_ID || match == INSIGHT_ACTION_ID || match == UPDATED_INSIGHT_ID;
    }

    /** The selection narrowed to the row of an item uri. */
    private static String whereWithId(Uri uri, int match, String selection) {
        // Dir uris keep the caller's selection as it is.
        if (!isItem(match)) {
            return selection;
        }
        // Example: mailbox/12 with "type=?" gives "_id=12 AND (type=?)"; the parentheses keep an
        // OR in the caller's text from escaping the id test. The segment goes into the SQL only
        // after parsing as a long.
        String idWhere = "_id=" + Long.parseLong(uri.getLastPathSegment());
        return TextUtils.isEmpty(selection) ? idWhere : idWhere + " AND (" + selection + ")";
    }

    private int match(Uri uri) {
        // Unknown uris fail here, before any database work. openFile and getType call MATCHER
        // directly and treat no match as no file or no type.
        int match = MATCHER.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return match;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        final int match = match(uri);
        final SQLiteDatabase db = db();
        Cursor c;
        switch (match) {
            // Returned before the notification uri is set; a count means the key opened the
            // schema.
            case ENCRYPTION_CHECK:
                return db.rawQuery("select count(*) from sqlite_master", null);
            case SYNCED_THREAD_TIMESTAMP: {
                // (received time of the message, newest received time of the rest of its thread)
                String id = uri.getLastPathSegment();
                // Gives a row only when the message exists and has a threadId. The second column
                // is null when the message is alone in its thread, since MAX over no rows is NULL.
                // Example: message 5 at 100 with thread-mates at 80 and 120 gives (100, 120).
                c = db.rawQuery("SELECT m.timeStamp, (SELECT MAX(o.timeStamp) FROM Message o WHERE "
                        + "o.threadId = m.threadId AND o.accountKey = m.accountKey AND o._id != m._id) "
                        + "FROM Message m WHERE m._id = ? AND m.threadId IS NOT NULL", new String[]{id});
                break;
            }
            case UNIQUE_MESSAGE:
                // Grouped on messageId, or on _id when messageId is null. Copies of one message
                // stored in several rows come back once, and messages lacking a messageId are
                // never merged. SQLite chooses which row of a group fills the columns.
                c = db.query(false, "Message", projection, selection, selectionArgs,
                        "IFNULL(messageId, _id)", null, sortOrder, null);
                break;
            case ACCOUNT_ATTACHMENTS:
                // Attachments of every message in the account named by its email address, newest
                // message first.
                c = db.rawQuery("SELECT a._id, a.fileName, a.size, a.mimeType, a.contentUri, "
                        + "m.timeStamp FROM Attachment a JOIN Message m ON m._id = a.messageKey "
                        + "JOIN Account ac ON ac._id = m.accountKey WHERE ac.emailAddress = ? "
                        + "ORDER BY m.timeStamp DESC", new String[]{uri.getLastPathSegment()});
                break;
            case UI_ACCTS:
            case UI_ACCOUNT:
                // uiaccts lists all accounts; uiaccount/# passes its id to narrow the list to one.
                c = uiAccounts(db, match == UI_ACCOUNT ? uri.getLastPathSegment() : null);
                break;
            case UI_FOLDERS:
            case UI_FULL_FOLDERS:
            case UI_ALL_FOLDERS: {
                // uifolders shows visible mailboxes only; uifullfolders and uiallfolders also show
                // hidden ones such as the search mailbox.
                MatrixCursor folders = uiFolders(db, "accountKey=?" + (match == UI_FOLDERS ? " AND flagVisible=1" : ""),
                        uri.getLastPathSegment());
                // Every folder list ends with the account's send-later folder, which has no
                // Mailbox row.
                folders.addRow(sendLaterFolderRow(Long.parseLong(uri.getLastPathSegment())));
                c = folders;
                break;
            }
            case UI_FOLDER: {
                long id = Long.parseLong(uri.getLastPathSegment());
                // Ids with nonzero upper 32 bits are send-later folders: 3 << 32 = 12884901888
                // shifts back to account 3. Ids with zero upper bits are looked up in Mailbox.
                if (id >>> 32 != 0) {
                    MatrixCursor folder = new MatrixCursor(UIProvider.FOLDERS_PROJECTION);
                    folder.addRow(sendLaterFolderRow(id >>> 32));
                    c = folder;
                } else {
                    c = uiFolders(db, "_id=?", uri.getLastPathSegment());
                }
                break;
            }
            case UI_CONVERSATIONS:
                // A send-later folder id lists the copied send-later rows instead of messages.
                if (Long.parseLong(uri.getLastPathSegment()) >>> 32 != 0) {
                    c = sendLaterConversations();
                    break;
                }
                // Takes messages linked to the mailbox, not only those whose own mailboxKey it is.
                // Passing the mailbox id makes the message lists of threaded rows mailbox-scoped.
                c = uiConversations(db, "_id IN (SELECT messageKey FROM MessageMailbox WHERE mailboxKey=?)",
                        new String[]{uri.getLastPathSegment()}, uri.getLastPathSegment());
                break;
            case UI_LOAD_MORE:
            case UI_REFRESH:
                // A request for the sync rather than a read: it returns null, so no cursor or
                // notification uri comes back.
                requestMailboxSync(db, uri.getLastPathSegment(), match == UI_LOAD_MORE, null);
                return null;
            case UI_SEARCH:
                // The account id is the path segment and the search text is the query parameter
                // "query".
                c = uiSearch(db, uri.getLastPathSegment(), uri.getQueryParameter("query"));
                break;
            case UI_CONVERSATION:
                // With no mailbox id, the row's message list is the plain uimessages/{id} form.
                c = uiConversations(db, "_id=?", new String[]{uri.getLastPathSegment()}, null);
                break;
            case UI_MESSAGES:
            case UI_THREAD_MESSAGES: {
                // The messages of the conversation: its thread in the account, else the message.
                String id = uri.getPathSegments().get(1);
                // Segment 1 is the message id in both uri forms, and THREAD_OF needs it twice.
                c = uiMessages(db, THREAD_OF, new String[]{id, id});
                break;
            }
            case UI_THREAD_LIST: {
                // uithreadlist/{message ids, comma separated}/{mailbox}: their threads in the mailbox.
                String[] ids = uri.getPathSegments().get(1).split(",");
                String[] threadArgs = new String[ids.length * 2 + 1];
                StringBuilder where = new StringBuilder("(");
                for (int i = 0; i < ids.length; i++) {
                    where.append(i == 0 ? "" : " OR ").append(THREAD_OF);
                    threadArgs[i * 2] = ids[i];
                    threadArgs[i * 2 + 1] = ids[i];
                }
                threadArgs[ids.length * 2] = uri.getLastPathSegment();
                // Rows of the Message table: the snooze dialog, its only caller, reads their columns.
                c = db.rawQuery("SELECT * FROM Message WHERE " + where
                        + ") AND _id IN (SELECT messageKey FROM MessageMailbox WHERE mailboxKey=?)", threadArgs);
                break;
            }
            case UI_MESSAGE:
                c = uiMessages(db, "_id=?", new String[]{uri.getLastPathSegment()});
                break;
            case UI_MESSAGE_LIST:
                // Every Message column, filtered by the caller's selection and arguments.
                c = db.query("Message", null, selection, selectionArgs, null, null, null);
                break;
            case UI_ATTACHMENTS:
                c = uiAttachments(db, "messageKey=?", uri.getLastPathSegment());
                break;
            case UI_ATTACHMENT:
                c = uiAttachments(db, "_id=?", uri.getLastPathSegment());
                break;
            default: {
                // Codes with no table and no case above, such as SYNCED_MESSAGE, get the
                // unknown-uri error.
                String table = tableOf(match);
                if (table == null) {
                    throw new IllegalArgumentException("Unknown uri: " + uri);
                }
                c = db.query(table, projection, whereWithId(uri, match, selection), selectionArgs,
                        null, null, sortOrder);
            }
        }
        if (c != null) {
            // notifyFor and notifyAll tell observers of the requested uri when a write touches it.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final int match = match(uri);
        final String table = tableOf(match);
        // Only dir uris of raw tables. An item uri would name an id that the insert assigns
        // itself, and ui codes have no table.
        if (table == null || isItem(match)) {
            throw new IllegalArgumentException("Unknown uri for insert: " + uri);
        }
        // insert returns -1 on failure, which gives null and no notification.
        long id = db().insert(table, null, values);
        if (id < 0) {
            return null;
        }
        notifyFor(match, uri);
        // Example: a new Mailbox row with id 12 gives …/mailbox/12.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int match = match(uri);
        final SQLiteDatabase db = db();
        int count;
        switch (match) {
            case UI_CONVERSATION:
                count = 0;
                // Each message of the conversation gets the flag change and the move. The counts
                // add up, so one message can count twice.
                for (long id : conversationMessages(db, uri.getLastPathSegment())) {
                    count += uiUpdateMessage(db, id, values) + uiMoveMessage(db, id, values);
                }
                break;
            case UI_MESSAGE:
                long id = Long.parseLong(uri.getLastPathSegment());
                // A single message takes the same two steps as a conversation.
                count = uiUpdateMessage(db, id, values) + uiMoveMessage(db, id, values);
                break;
            default: {
                String table = tableOf(match);
                if (table == null) {
                    throw new IllegalArgumentException("Unknown uri for update: " + uri);
                }
                // Raw tables, narrowed to the one row for item uris.
                count = db.update(table, values, whereWithId(uri, match, selection), selectionArgs);
            }
        }
        // Nothing changed, so nothing is notified.
        if (count > 0) {
            notifyFor(match, uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int match = match(uri);
        final SQLiteDatabase db = db();
        int count;
        switch (match) {
            case SYNCED_MESSAGE: {
                // Unlinks the message from one mailbox.
                java.util.List<String> seg = uri.getPathSegments();
                // Unlinks the message from one mailbox only; the Message row and its other links
                // stay.
                count = db.delete("MessageMailbox", "messageKey=? AND mailboxKey=?",
                        new String[]{seg.get(1), seg.get(2)});
                break;
            }
            case UI_CONVERSATION:
                count = 0;
                // Each message of the conversation is deleted or moved to Trash, as
                // uiDeleteMessage decides.
                for (long id : conversationMessages(db, uri.getLastPathSegment())) {
                    count += uiDeleteMessage(db, id);
                }
                break;
            case UI_MESSAGE:
                count = uiDeleteMessage(db, Long.parseLong(uri.getLastPathSegment()));
                break;
            default: {
                String table = tableOf(match);
                if (table == null) {
                    throw new IllegalArgumentException("Unknown uri for delete: " + uri);
                }
                count = db.delete(table, whereWithId(uri, match, selection), selectionArgs);
                // Deleting an account removes its messages through account_delete, so account
                // deletes also sweep bodies. The sweep compares all bodies with all remaining
                // messages, not only the ones just deleted.
                if (count > 0 && (match == MESSAGE || match == MESSAGE_ID || match == ACCOUNT
                        || match == ACCOUNT_ID)) {
                    // Bodies live in the other database, out of the triggers' reach.
                    db.delete("BodyDatabase.Body", "messageKey NOT IN (SELECT _id FROM Message)", null);
                }
            }
        }
        if (count > 0) {
            notifyFor(match, uri);
        }
        return count;
    }

    /** The saved file of an attachment, at its uiattachment/{account}/{id} address: for a viewer to read. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Serves only uiattachment/{account}/{id}. The file opens read-only whatever mode is asked
        // for, and a missing file raises FileNotFoundException from open.
        if (MATCHER.match(uri) != UI_ATTACHMENT) {
            throw new FileNotFoundException("No file at " + uri);
        }
        java.util.List<String> seg = uri.getPathSegments();
        return ParcelFileDescriptor.open(AttachmentUtilities.getAttachmentFilename(getContext(),
                Long.parseLong(seg.get(1)), Long.parseLong(seg.get(2))), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // NO_MATCH (-1) and the ui codes have no table, and so no type.
        int match = MATCHER.match(uri);
        String table = tableOf(match);
        if (table == null) {
            return null;
        }
        // Example: mailbox/12 gives vnd.android.cursor.item/ followed by the authority and
        // .Mailbox.
        return (isItem(match) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/")
                + EmailContent.AUTHORITY + "." + table;
    }

    // ------------------------------------------------------------------ notifications

    private static final String[] UI_PATHS = {"uiaccts", "uiaccount", "uifolders", "uifullfolders",
            "uiallfolders", "uifolder", "uiconversations", "uiconversation", "uimessages",
            "uimessage", "uimessagelist", "uiattachments", "uisearch"};

    private void notifyFor(int match, Uri uri) {
        // Always notifies the uri and every ui list. Insight and insight action writes also notify
        // UIPROVIDER_INSIGHT_NOTIFIER; UpdatedInsight writes do not. Message and link writes,
        // including ui message and conversation changes, notify
        // UIPROVIDER_MESSAGE_MAILBOX_NOTIFIER.
        notifyAll(uri);
        if (match == INSIGHT || match == INSIGHT_ID || match == INSIGHT_ACTION || match == INSIGHT_ACTION_ID) {
            getContext().getContentResolver().notifyChange(UIPROVIDER_INSIGHT_NOTIFIER, null);
        }
        if (match == MESSAGE_MAILBOX || match == SYNCED_MESSAGE || match == MESSAGE || match == MESSAGE_ID
                || match == UI_CONVERSATION || match == UI_MESSAGE) {
            getContext().getContentResolver().notifyChange(UIPROVIDER_MESSAGE_MAILBOX_NOTIFIER, null);
        }
    }

    /** Notifies the uri and every UI list, whose rows derive from all tables. */
    private void notifyAll(Uri uri) {
        android.content.ContentResolver cr = getContext().getContentResolver();
        // A change to any table reaches every path in UI_PATHS; a new ui list path is refreshed
        // only once it is added there.
        cr.notifyChange(uri, null);
        for (String path : UI_PATHS) {
            cr.notifyChange(Uri.parse(EmailContent.CONTENT_URI + "/" + path), null);
        }
    }

    // ------------------------------------------------------------------ UI rows

    private static String uiString(String type, long id) {
        // MatrixCursor rows carry uris as strings.
        return uiUri(type, id).toString();
    }

    private static long scalar(SQLiteDatabase db, String sql, String... args) {
        // longForQuery reads the first column of the first row. Every caller's SQL is an
        // aggregate, which always gives one row.
        return DatabaseUtils.longForQuery(db, sql, args);
    }

    /** The account manager type of a receive protocol. */
    private String accountType(String protocol) {
        // gmail_api maps to the gmail type, not to account_manager_type_gmail_api. An unlisted
        // protocol is used as the type itself, and null stays null. The result names the
        // AccountManager account that requestMailboxSync asks to sync.
        if ("gmail_api".equals(protocol)) {
            return getContext().getString(R.string.account_manager_type_gmail);
        } else if ("office_api".equals(protocol)) {
            return getContext().getString(R.string.account_manager_type_office_api);
        } else if ("eas".equals(protocol)) {
            return getContext().getString(R.string.account_manager_type_exchange);
        } else if ("imap".equals(protocol)) {
            return getContext().getString(R.string.account_manager_type_imap);
        } else if ("pop3".equals(protocol)) {
            return getContext().getString(R.string.account_manager_type_pop3);
        }
        return protocol;
    }

    private Cursor uiAccounts(SQLiteDatabase db, String accountId) {
        MatrixCursor result = new MatrixCursor(UIProvider.ACCOUNTS_PROJECTION);
        // LEFT JOIN keeps an account without a receive HostAuth, giving it a null protocol.
        try (Cursor c = db.rawQuery("SELECT a._id, a.emailAddress, a.senderName, a.signature, h.protocol "
                + "FROM Account a LEFT JOIN HostAuth h ON h._id = a.hostAuthKeyRecv"
                + (accountId == null ? "" : " WHERE a._id = ?") + " ORDER BY a._id",
                accountId == null ? null : new String[]{accountId})) {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                String sid = String.valueOf(id);
                String type = accountType(c.getString(4));
                // The account's lowest-id inbox, or -1 when there is none.
                long inbox = scalar(db, "SELECT IFNULL(MIN(_id), -1) FROM Mailbox WHERE accountKey=? AND type="
                        + Mailbox.TYPE_INBOX, sid);
                // An account with no mailboxes yet is marked INITIAL_SYNC_NEEDED; any other gets
                // NO_SYNC.
                boolean hasMailboxes = scalar(db, "SELECT COUNT(*) FROM Mailbox WHERE accountKey=?", sid) > 0;
                boolean hasArchive = scalar(db, "SELECT COUNT(*) FROM Mailbox WHERE accountKey=? AND type="
                        + Mailbox.TYPE_ARCHIVE, sid) > 0;
                // Every account gets the same base set, plus ARCHIVE only when an archive mailbox
                // exists, which the archive operation of uiMoveMessage needs.
                int capabilities = AccountCapabilities.SYNCABLE_FOLDERS | AccountCapabilities.LOCAL_SEARCH
                        | AccountCapabilities.SERVER_SEARCH | AccountCapabilities.SWIPE_ACTIONS
                        | AccountCapabilities.NESTED_FOLDERS | AccountCapabilities.EMPTY_TRASH
                        | AccountCapabilities.DISCARD_CONVERSATION_DRAFTS
                        | (hasArchive ? AccountCapabilities.ARCHIVE : 0);
                // A -1 inbox gives null for both inbox uri columns.
                String inboxUri = inbox < 0 ? null : uiString("uifolder", inbox);
                // Values follow UIProvider.ACCOUNTS_PROJECTION by position, so a change there
                // needs the same change here. The email address and the account type each fill two
                // columns.
                result.addRow(new Object[]{id, c.getString(1), c.getString(2), c.getString(1), type, type,
                        uiString("uiaccount", id), capabilities, uiString("uifolders", id),
                        uiString("uifullfolders", id), uiString("uiallfolders", id), uiString("uisearch", id), null,
                        hasMailboxes ? UIProvider.SyncStatusAccount.NO_SYNC
                                : UIProvider.SyncStatusAccount.INITIAL_SYNC_NEEDED,
                        c.getString(3), UIProvider.AutoAdvance.LIST, 0, 1, 0, 0, 0, inboxUri, 0, 1, inboxUri, 0});
            }
        }
        return result;
    }

    private static int folderType(int mailboxType) {
        // JUNK and SPAM both show as SPAM; unlisted types, archive among them, show as DEFAULT.
        switch (mailboxType) {
            case Mailbox.TYPE_INBOX:
                return FolderType.INBOX;
            case Mailbox.TYPE_DRAFTS:
                return FolderType.DRAFT;
            case Mailbox.TYPE_OUTBOX:
                return FolderType.OUTBOX;
            case Mailbox.TYPE_SENT:
                return FolderType.SENT;
            case Mailbox.TYPE_TRASH:
                return FolderType.TRASH;
            case Mailbox.TYPE_JUNK:
            case Mailbox.TYPE_SPAM:
                return FolderType.SPAM;
            case Mailbox.TYPE_SNOOZE:
                return FolderType.SNOOZE;
            case Mailbox.TYPE_STARRED:
                return FolderType.STARRED;
            case Mailbox.TYPE_UNREAD:
                return FolderType.UNREAD;
            case Mailbox.TYPE_SEARCH:
                return FolderType.SEARCH;
            default:
                return FolderType.DEFAULT;
        }
    }

    private static int folderCapabilities(int mailboxType, int flags) {
        // Example: an inbox with FLAG_HAS_CHILDREN gets the base four plus PARENT, ARCHIVE,
        // ALLOWS_SNOOZE and ALLOWS_MOVE_TO. Outbox adds nothing by type and drafts only
        // DISCARD_DRAFTS. Every other type, trash and spam included, gets ALLOWS_MOVE_TO and
        // ALLOWS_MOVE_TO_INBOX.
        int caps = FolderCapabilities.CAN_HOLD_MAIL | FolderCapabilities.ALLOWS_MARK_READ
                | FolderCapabilities.ALLOWS_STAR | FolderCapabilities.DELETE;
        if ((flags & Mailbox.FLAG_ACCEPTS_MOVED_MAIL) != 0) {
            caps |= FolderCapabilities.CAN_ACCEPT_MOVED_MESSAGES;
        }
        if ((flags & Mailbox.FLAG_HAS_CHILDREN) != 0) {
            caps |= FolderCapabilities.PARENT;
        }
        switch (mailboxType) {
            case Mailbox.TYPE_INBOX:
                caps |= FolderCapabilities.ARCHIVE | FolderCapabilities.ALLOWS_SNOOZE
                        | FolderCapabilities.ALLOWS_MOVE_TO;
                break;
            case Mailbox.TYPE_DRAFTS:
                caps |= FolderCapabilities.DISCARD_DRAFTS;
                break;
            case Mailbox.TYPE_OUTBOX:
                break;
            default:
                caps |= FolderCapabilities.ALLOWS_MOVE_TO | FolderCapabilities.ALLOWS_MOVE_TO_INBOX;
        }
        return caps;
    }

    private MatrixCursor uiFolders(SQLiteDatabase db, String where, String arg) {
        MatrixCursor result = new MatrixCursor(UIProvider.FOLDERS_PROJECTION);
        // where is appended after "b.", so it must start with a Mailbox column, as "accountKey=?"
        // and "_id=?" do, and it takes one argument only. Counts go through MessageMailbox, so a
        // message linked to several mailboxes counts in each.
        try (Cursor c = db.rawQuery("SELECT b._id, b.serverId, b.displayName, b.flags, b.syncLookback, "
                + "b.type, b.uiSyncStatus, b.uiLastSyncResult, b.hierarchicalName, b.parentKey, "
                + "(SELECT COUNT(*) FROM MessageMailbox mm JOIN Message m ON m._id = mm.messageKey "
                + "WHERE mm.mailboxKey = b._id AND m.flagRead = 0), "
                + "(SELECT COUNT(*) FROM MessageMailbox mm WHERE mm.mailboxKey = b._id), "
                + "(SELECT MAX(m.timeStamp) FROM MessageMailbox mm JOIN Message m ON m._id = mm.messageKey "
                + "WHERE mm.mailboxKey = b._id) FROM Mailbox b WHERE b." + where + " ORDER BY b.type, b.displayName",
                new String[]{arg})) {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                int flags = c.getInt(3);
                int type = c.getInt(5);
                // A null parentKey becomes -1 and, like 0, gives no parent uri.
                long parentKey = c.isNull(9) ? -1 : c.getLong(9);
                // The unread count fills two columns of the row.
                int unread = c.getInt(10);
                // Values follow FOLDERS_PROJECTION by position; the newest timestamp is 0 for an
                // empty mailbox.
                result.addRow(new Object[]{id, c.getString(1), uiString("uifolder", id), c.getString(2),
                        (flags & Mailbox.FLAG_HAS_CHILDREN) != 0 ? 1 : 0, folderCapabilities(type, flags),
                        c.getInt(4), uiString("uiconversations", id), uiString("uisubfolders", id),
                        unread, unread, c.getInt(11), uiString("uirefresh", id), c.getInt(6), c.getInt(7),
                        folderType(type), 0, null, null, uiString("uiloadmore", id), c.getString(8),
                        c.isNull(12) ? 0 : c.getLong(12),
                        parentKey > 0 ? uiString("uifolder", parentKey) : null});
            }
        }
        return result;
    }

    /**
     * The send-later folder of an account (id: the account id in the upper 32 bits): the emails
     * scheduled on the server, which the mail screens load into SendLaterDataCursor.
     */
    private Object[] sendLaterFolderRow(long accountId) {
        // Example: account 3 gives 3 << 32; UI_FOLDER and UI_CONVERSATIONS recognize such ids by
        // their upper bits.
        long id = accountId << 32;
        int count;
        // Counts every row sendLaterConversations copies. That call takes no account, so every
        // account shows the same count.
        try (Cursor c = sendLaterConversations()) {
            count = c.getCount();
        }
        return new Object[]{id, "send_later/" + accountId, uiString("uifolder", id),
                getContext().getString(R.string.mailbox_name_display_send_later), 0,
                FolderCapabilities.DELETE, 0, uiString("uiconversations", id), null, 0, 0,
                count, null, 0, 0, FolderType.SEND_LATER, 0, null, null,
                null, null, 0, null};
    }

    /** A copy of SendLaterDataCursor's rows (none when the mail screens are not in the build). */
    private static MatrixCursor sendLaterConversations() {
        MatrixCursor result = new MatrixCursor(UIProvider.CONVERSATION_PROJECTION);
        Cursor c;
        try {
            // Looked up by name at call time and called as a static method with no arguments. Any
            // reflection failure, a missing class included, gives the empty cursor.
            c = (Cursor) Class.forName("com.android.mail.browse.SendLaterDataCursor")
                    .getMethod("getCursor").invoke(null);
        } catch (ReflectiveOperationException e) {
            return result;
        }
        // Copies by position until moveToPosition fails; a null cursor copies nothing.
        for (int i = 0; c != null && c.moveToPosition(i); i++) {
            Object[] row = new Object[c.getColumnCount()];
            for (int j = 0; j < row.length; j++) {
                int type = c.getType(j);
                // Blobs stay byte[], integers become Long and nulls stay null; every other type,
                // floats included, is read as a string.
                row[j] = type == Cursor.FIELD_TYPE_BLOB ? c.getBlob(j) : type == Cursor.FIELD_TYPE_INTEGER
                        ? (Object) c.getLong(j) : type == Cursor.FIELD_TYPE_NULL ? null : c.getString(j);
            }
            // MatrixCursor.addRow needs each copied row to be as long as CONVERSATION_PROJECTION.
            result.addRow(row);
        }
        return result;
    }

    /**
     * Asks the sync of the mailbox's account to sync the mailbox: with loadMore, older mail than
     * it holds; with a search text, the server's hits for it (stored into the mailbox).
     */
    private void requestMailboxSync(SQLiteDatabase db, String mailboxId, boolean loadMore, String search) {
        try (Cursor c = db.rawQuery("SELECT a.emailAddress, h.protocol FROM Mailbox b JOIN Account a "
                + "ON a._id = b.accountKey LEFT JOIN HostAuth h ON h._id = a.hostAuthKeyRecv WHERE b._id = ?",
                new String[]{mailboxId})) {
            // An unknown mailbox, or an account without a receive protocol, leaves nothing to ask.
            if (!c.moveToFirst() || c.isNull(1)) {
                return;
            }
            Bundle extras = new Bundle();
            // A manual sync carrying the mailbox id, the load-more flag and the search text, which
            // is null for a refresh or a load-more.
            extras.putBoolean(android.content.ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putLong(Mailbox.SYNC_EXTRA_MAILBOX_ID, Long.parseLong(mailboxId));
            extras.putBoolean(Mailbox.SYNC_EXTRA_LOAD_MORE, loadMore);
            extras.putString(Mailbox.SYNC_EXTRA_SEARCH, search);
            // The AccountManager account is the email address paired with the type accountType
            // gives for the protocol.
            android.content.ContentResolver.requestSync(new android.accounts.Account(c.getString(0),
                    accountType(c.getString(1))), EmailContent.AUTHORITY, extras);
        }
    }

    /**
     * The conversations of the account that match the query: stored messages whose subject,
     * snippet, sender or recipients hold it, and the server's hits, which the sync stores in the
     * account's search mailbox (a new query empties it and asks for a server search).
     */
    private Cursor uiSearch(SQLiteDatabase db, String accountId, String query) {
        // An empty or missing query gives an empty list without touching the search mailbox.
        if (TextUtils.isEmpty(query)) {
            return new MatrixCursor(UIProvider.CONVERSATION_PROJECTION);
        }
        // The account's search mailbox, lowest id first, or -1 when it has none yet.
        long box = scalar(db, "SELECT IFNULL(MIN(_id), -1) FROM Mailbox WHERE accountKey=? AND type=?",
                accountId, String.valueOf(Mailbox.TYPE_SEARCH));
        String searchBox = String.valueOf(box);
        // syncKey holds the last query, so the same query again reuses the hits already linked,
        // with no new server search.
        if (box < 0 || !query.equals(DatabaseUtils.stringForQuery(db,
                "SELECT IFNULL(syncKey, '') FROM Mailbox WHERE _id=?", new String[]{searchBox}))) {
            ContentValues v = new ContentValues();
            v.put("syncKey", query);
            // First search for the account: the new search mailbox is hidden, so uifolders does
            // not list it.
            if (box < 0) {
                v.put("accountKey", Long.parseLong(accountId));
                v.put("type", Mailbox.TYPE_SEARCH);
                v.put("flagVisible", 0);
                searchBox = String.valueOf(db.insert("Mailbox", null, v));
            } else {
                // A new query drops the links of the old hits (the messages stay) before the query
                // is stored.
                db.delete("MessageMailbox", "mailboxKey=?", new String[]{searchBox});
                db.update("Mailbox", v, "_id=?", new String[]{searchBox});
            }
            requestMailboxSync(db, searchBox, false, query);
        }
        // Example: "invoice" becomes "%invoice%", matched anywhere in the subject, snippet, sender
        // or To list.
        String like = "%" + query + "%";
        // No mailbox id, so list uris are unscoped; stored matches and server hits merge into one
        // list.
        return uiConversations(db, "accountKey=? AND (subject LIKE ? OR snippet LIKE ? OR fromList LIKE ? "
                + "OR toList LIKE ? OR _id IN (SELECT messageKey FROM MessageMailbox WHERE mailboxKey=?))",
                new String[]{accountId, like, like, like, like, searchBox}, null);
    }

    /** Messages of the thread of a message id (two arguments: the id twice). */
    private static final String THREAD_OF = "(_id=? OR (threadId IS NOT NULL AND (threadId, accountKey) IN "
            + "(SELECT threadId, accountKey FROM Message WHERE _id=?)))";

    /**
     * uiConversations and uiMessages read these by position (0 _id … 18 messageId), with their
     * extra columns from 19 on. Adding or moving a name shifts every index.
     */
    private static final String MESSAGE_COLUMNS = "_id, subject, snippet, fromList, timeStamp, "
            + "flagAttachment, flagRead, flagFavorite, flags, meetingInfo, accountKey, syncServerId, "
            + "ewsMessageId, toList, ccList, bccList, replyToList, threadId, messageId";

    /**
     * Conversation rows of the messages: one per message when conversation view is off, else one
     * per thread (newest message first). A thread's messageListUri is uimessages/{newest id}/{mailbox}.
     */
    private Cursor uiConversations(SQLiteDatabase db, String where, String[] args, String mailboxId) {
        // Read from the preferences on each call. conversationMessages reads the same setting, so
        // an action on a row reaches the messages the row stood for.
        final boolean threaded = !MailPrefs.get(getContext()).isConversationViewDisabled();
        final java.util.LinkedHashMap<String, java.util.List<Object[]>> threads = new java.util.LinkedHashMap<>();
        try (Cursor c = db.rawQuery("SELECT " + MESSAGE_COLUMNS + ", (SELECT COUNT(*) FROM Insight i "
                + "WHERE i.messageServerId IN (Message.syncServerId, Message.ewsMessageId)) FROM Message WHERE "
                + where + " ORDER BY timeStamp DESC", args)) {
            while (c.moveToNext()) {
                // When threaded, a message with a threadId groups under "accountKey/threadId", so
                // equal thread ids in two accounts stay apart; otherwise each message is "#id".
                // Example: A (thread X, newest), B (no thread) and C (thread X) give [A, C], then
                // [B].
                String key = threaded && !c.isNull(17) ? c.getLong(10) + "/" + c.getString(17) : "#" + c.getLong(0);
                java.util.List<Object[]> messages = threads.get(key);
                if (messages == null) {
                    messages = new java.util.ArrayList<>();
                    threads.put(key, messages);
                }
                // The last element, m[12], is the insight count: insights whose messageServerId
                // equals the message's syncServerId or ewsMessageId.
                messages.add(new Object[]{c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getLong(4), c.getInt(5), c.getInt(6) != 0, c.getInt(7) != 0, c.getInt(8),
                        c.getString(9), c.getLong(10), c.getString(11), c.getInt(19)});
            }
        }
        MatrixCursor result = new MatrixCursor(UIProvider.CONVERSATION_PROJECTION);
        // LinkedHashMap keeps the order of each thread's newest message, so rows come newest
        // thread first; within a thread, messages run newest first.
        for (java.util.List<Object[]> messages : threads.values()) {
            Object[] newest = messages.get(0);
            long id = (Long) newest[0];
            boolean read = true;
            boolean starred = false;
            boolean attachments = false;
            int insights = 0;
            int flags = 0;
            ConversationInfo info = new ConversationInfo();
            info.messageCount = messages.size();
            info.lastSnippet = (String) newest[2];
            // The oldest message gives the first snippet.
            info.firstSnippet = (String) messages.get(messages.size() - 1)[2];
            // The newest message's syncServerId.
            info.firstSnippetMessageId = (String) newest[11];
            java.util.Set<String> seen = new java.util.HashSet<>();
            for (Object[] m : messages) {
                boolean messageRead = (Boolean) m[6];
                // A conversation counts as read only if every message is read; it is starred or
                // has attachments if any message does.
                read &= messageRead;
                starred |= (Boolean) m[7];
                attachments |= ((Integer) m[5]) != 0;
                insights += (Integer) m[12];
                flags |= conversationFlags((Integer) m[8], (String) m[9]);
                if (!messageRead) {
                    // Later, older messages overwrite this, so it ends as the snippet of the
                    // oldest unread message.
                    info.firstUnreadSnippet = (String) m[2];
                }
                // Participants are senders only, one per address in the order first seen (newest
                // message first), each with that message's read state.
                for (Address a : Address.parse((String) m[3])) {
                    if (seen.add(a.getAddress())) {
                        info.addParticipant(new ParticipantInfo(a.toFriendly(), a.getAddress(), 0, messageRead));
                    }
                }
            }
            // Example: newest id 42 in mailbox 7 gives …/uimessages/42/7; unthreaded, or without a
            // mailbox, it is uimessages/42.
            String messageList = mailboxId != null && threaded
                    ? EmailContent.CONTENT_URI + "/uimessages/" + id + "/" + mailboxId : uiString("uimessages", id);
            // Values follow CONVERSATION_PROJECTION by position; the read state fills both the
            // read and the seen columns.
            result.addRow(new Object[]{id, uiString("uiconversation", id), messageList, newest[1], newest[2],
                    info.toBlob(), newest[4], attachments ? 1 : 0, messages.size(), 0, 0, 0, read ? 1 : 0,
                    read ? 1 : 0, starred ? 1 : 0, null, flags, uiString("uiaccount", (Long) newest[10]),
                    uiString("uimessage", id), insights});
        }
        return result;
    }

    private static int conversationFlags(int messageFlags, String meetingInfo) {
        // A meetingInfo value or the incoming-invite flag, either one, marks a calendar invite.
        int flags = 0;
        if ((messageFlags & EmailContent.Message.FLAG_TYPE_REPLY) != 0) {
            flags |= UIProvider.ConversationFlags.REPLIED;
        }
        if ((messageFlags & EmailContent.Message.FLAG_TYPE_FORWARD) != 0) {
            flags |= UIProvider.ConversationFlags.FORWARDED;
        }
        if (meetingInfo != null || (messageFlags & EmailContent.Message.FLAG_INCOMING_MEETING_INVITE) != 0) {
            flags |= UIProvider.ConversationFlags.CALENDAR_INVITE;
        }
        return flags;
    }

    private Cursor uiMessages(SQLiteDatabase db, String where, String[] args) {
        MatrixCursor result = new MatrixCursor(UIProvider.MESSAGE_PROJECTION);
        // The where runs in an inner select over Message alone, so "_id=?" and THREAD_OF cannot
        // clash with Body's _id; replace turns the column list into "m._id, m.subject, …". LEFT
        // JOIN keeps messages without a body, with null content. Messages come oldest first.
        try (Cursor c = db.rawQuery("SELECT m." + MESSAGE_COLUMNS.replace(", ", ", m.")
                + ", b.htmlContent, b.textContent FROM (SELECT * FROM Message"
                + (TextUtils.isEmpty(where) ? "" : " WHERE " + where)
                + ") m LEFT JOIN BodyDatabase.Body b ON b.messageKey = m._id ORDER BY m.timeStamp ASC", args)) {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                long accountKey = c.getLong(10);
                // Values follow MESSAGE_PROJECTION by position. Columns 19 and 20 are the html and
                // text bodies, and flagRead fills two columns.
                result.addRow(new Object[]{id, c.getString(11), uiString("uimessage", id),
                        uiString("uiconversation", id), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(13), c.getString(14), c.getString(15), c.getString(16), c.getLong(4),
                        c.getString(19), c.getString(20), c.getInt(5), uiString("uiattachments", id),
                        conversationFlags(c.getInt(8), c.getString(9)), c.getInt(6), c.getInt(6), c.getInt(7),
                        uiString("uiaccount", accountKey), null, c.getString(9), 0, c.getString(17),
                        c.getString(18), c.getString(12), attachmentsJson(db, id, accountKey), 0, null, 0});
            }
        }
        return result;
    }

    /**
     * attachmentRow reads these by position; accountKey, the last, goes into the uri.
     */
    private static final String ATTACHMENT_COLUMNS = "_id, fileName, size, mimeType, uiState, "
            + "uiDestination, uiDownloadedSize, contentUri, flags, contentId, accountKey";

    private static Object[] attachmentRow(Cursor c) {
        long id = c.getLong(0);
        // The uiattachment/{account}/{id} form that openFile reads back.
        String uri = EmailContent.CONTENT_URI + "/uiattachment/" + c.getLong(10) + "/" + id;
        // The row length must match ATTACHMENT_PROJECTION: attachmentsJson names each value by its
        // index there, and MatrixCursor.addRow needs equal lengths.
        return new Object[]{c.getString(1), c.getLong(2), uri, c.getString(3), c.getInt(4), c.getInt(5),
                c.getInt(6), c.getString(7), null, null, null, 1, 0, c.getInt(8), c.getString(9)};
    }

    private String attachmentsJson(SQLiteDatabase db, long messageId, long accountKey) {
        // Gives null both for no attachments and on a JSON error, never an empty "[]".
        JSONArray array = new JSONArray();
        try (Cursor c = db.rawQuery("SELECT " + ATTACHMENT_COLUMNS + " FROM Attachment WHERE messageKey=?",
                new String[]{String.valueOf(messageId)})) {
            while (c.moveToNext()) {
                Object[] row = attachmentRow(c);
                JSONObject o = new JSONObject();
                for (int i = 0; i < row.length; i++) {
                    // a null column is left out: Attachment(JSONObject) would read JSON null as "null"
                    o.putOpt(UIProvider.ATTACHMENT_PROJECTION[i], row[i]);
                }
                array.put(o);
            }
        } catch (JSONException e) {
            return null;
        }
        return array.length() == 0 ? null : array.toString();
    }

    private Cursor uiAttachments(SQLiteDatabase db, String where, String arg) {
        MatrixCursor result = new MatrixCursor(UIProvider.ATTACHMENT_PROJECTION);
        // where tests one Attachment column, either the message id or the attachment id, with one
        // argument.
        try (Cursor c = db.rawQuery("SELECT " + ATTACHMENT_COLUMNS + " FROM Attachment WHERE " + where,
                new String[]{arg})) {
            while (c.moveToNext()) {
                result.addRow(attachmentRow(c));
            }
        }
        return result;
    }

    /**
     * Sets a message's read and starred flags from the UI columns, and logs the change for
     * upsync when the message is on the server.
     */
    private int uiUpdateMessage(SQLiteDatabase db, long messageId, ContentValues values) {
        ContentValues v = new ContentValues();
        // The UI keys "read" and "starred" map to flagRead and flagFavorite; other keys are left
        // to uiMoveMessage.
        if (values.containsKey("read")) {
            v.put("flagRead", values.getAsBoolean("read"));
        }
        if (values.containsKey("starred")) {
            v.put("flagFavorite", values.getAsBoolean("starred"));
        }
        // With neither key there is no write and no log, so a move-only request costs nothing
        // here.
        if (v.size() == 0) {
            return 0;
        }
        String[] id = {String.valueOf(messageId)};
        // The log row and the flag update commit together or not at all.
        db.beginTransaction();
        try {
            try (Cursor c = db.rawQuery("SELECT syncServerId, accountKey, flagRead, flagFavorite "
                    + "FROM Message WHERE _id=?", id)) {
                // An unknown message gives 0, and the transaction ends without being marked
                // successful.
                if (!c.moveToFirst()) {
                    return 0;
                }
                // Only messages the server knows get a log row for upsync.
                if (!c.isNull(0)) {
                    ContentValues change = new ContentValues();
                    change.put("messageKey", messageId);
                    change.put("messageServerId", c.getString(0));
                    change.put("accountKey", c.getLong(1));
                    change.put("oldFlagRead", c.getInt(2));
                    // A flag not in values keeps its old value as the new one. Example: marking an
                    // unread favorite message read logs read 0 → 1 and favorite 1 → 1.
                    change.put("newFlagRead", v.containsKey("flagRead") ? (v.getAsBoolean("flagRead") ? 1 : 0) : c.getInt(2));
                    change.put("oldFlagFavorite", c.getInt(3));
                    change.put("newFlagFavorite", v.containsKey("flagFavorite") ? (v.getAsBoolean("flagFavorite") ? 1 : 0) : c.getInt(3));
                    db.insert("MessageStateChange", null, change);
                }
            }
            int count = db.update("Message", v, "_id=?", id);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    /** The messages of a conversation row: its thread with conversation view on, else the message. */
    private java.util.List<Long> conversationMessages(SQLiteDatabase db, String messageId) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        // Uses the same threading setting and THREAD_OF grouping as uiConversations, so the action
        // covers what the row showed.
        boolean threaded = !MailPrefs.get(getContext()).isConversationViewDisabled();
        try (Cursor c = db.rawQuery("SELECT _id FROM Message WHERE " + (threaded ? THREAD_OF : "_id=?"),
                threaded ? new String[]{messageId, messageId} : new String[]{messageId})) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    private long mailboxOfType(SQLiteDatabase db, long messageId, int type) {
        // The lowest-id mailbox of that type in the message's account, or -1 when there is none or
        // the message is unknown.
        return scalar(db, "SELECT IFNULL(MIN(b._id), -1) FROM Mailbox b JOIN Message m ON m.accountKey = b.accountKey "
                + "WHERE m._id = ? AND b.type = ?", String.valueOf(messageId), String.valueOf(type));
    }

    /**
     * Moves a message between mailboxes as the conversation list asks: "folders_updated" (folder
     * uris ending in /true to add, /false to remove), "rawFolders" (the folders it is to be in),
     * or an "operation" (archive: out of the inbox into the archive; report_spam: into junk only;
     * move_failed_to_drafts: into drafts; discard_drafts: deleted if in drafts). Returns the links
     * changed.
     */
    private int uiMoveMessage(SQLiteDatabase db, long messageId, ContentValues values) {
        // The mailboxes the message is linked to now; target starts as a copy of these and is
        // edited below.
        java.util.Set<Long> current = new java.util.HashSet<>();
        try (Cursor c = db.rawQuery("SELECT mailboxKey FROM MessageMailbox WHERE messageKey=?",
                new String[]{String.valueOf(messageId)})) {
            while (c.moveToNext()) {
                current.add(c.getLong(0));
            }
        }
        java.util.Set<Long> target = new java.util.HashSet<>(current);
        String updates = values.getAsString("folders_updated");
        if (!TextUtils.isEmpty(updates)) {
            // Example: "…/uifolder/12/true,…/uifolder/4/false" adds 12 and removes 4; the mailbox
            // id is the next-to-last segment.
            for (String update : updates.split(",")) {
                java.util.List<String> seg = Uri.parse(update).getPathSegments();
                long mailbox = Long.parseLong(seg.get(seg.size() - 2));
                if (Boolean.parseBoolean(seg.get(seg.size() - 1))) {
                    target.add(mailbox);
                } else {
                    target.remove(mailbox);
                }
            }
        }
        // rawFolders replaces the target set outright, after any folders_updated edits.
        byte[] raw = values.getAsByteArray("rawFolders");
        if (raw != null) {
            target.clear();
            for (Uri folder : com.android.mail.providers.Folder.hashMapForFolders(
                    com.android.mail.providers.Conversation.fromFolderBlob(raw)).keySet()) {
                target.add(Long.parseLong(folder.getLastPathSegment()));
            }
        }
        String operation = values.getAsString("operation");
        long inbox = mailboxOfType(db, messageId, Mailbox.TYPE_INBOX);
        // Whichever of a junk or spam mailbox exists; if both do, the larger id; -1 when there is
        // neither.
        long junk = Math.max(mailboxOfType(db, messageId, Mailbox.TYPE_JUNK),
                mailboxOfType(db, messageId, Mailbox.TYPE_SPAM));
        if ("discard_drafts".equals(operation)) {
            long drafts = mailboxOfType(db, messageId, Mailbox.TYPE_DRAFTS);
            // Deletes only a message linked to Drafts; otherwise nothing changes.
            return drafts > 0 && current.contains(drafts) ? uiDeleteMessage(db, messageId) : 0;
        } else if ("archive".equals(operation) || "mute".equals(operation)) {
            // The flag has the sync drop the inbox label rather than trash the message.
            long archive = mailboxOfType(db, messageId, Mailbox.TYPE_ARCHIVE);
            // Archiving needs the message in the inbox and an archive mailbox; otherwise nothing
            // changes and 0 is returned.
            if (!current.contains(inbox) || archive < 0) {
                return 0;
            }
            db.execSQL("UPDATE Message SET flags = flags | ? WHERE _id = ?",
                    new Object[]{EmailContent.Message.FLAG_ARCHIVED, messageId});
            moveMessage(db, messageId, inbox, archive);
            return 1;
        } else if (("report_spam".equals(operation) || "report_phishing".equals(operation)) && junk > 0) {
            // A spam report leaves the message in the junk mailbox only. With no junk mailbox, the
            // operation falls through to the plain diff below.
            target.clear();
            target.add(junk);
        } else if ("report_not_spam".equals(operation) && inbox > 0) {
            // Out of junk and into the inbox; with junk at -1 the removal does nothing.
            target.remove(junk);
            target.add(inbox);
        } else if ("move_failed_to_drafts".equals(operation)) {
            long drafts = mailboxOfType(db, messageId, Mailbox.TYPE_DRAFTS);
            if (drafts > 0) {
                ContentValues v = new ContentValues();
                v.put("mailboxKey", drafts);
                // Setting mailboxKey lets message_mailbox_update move the link from the old
                // mailbox to Drafts. Links to other mailboxes stay, and no MessageMove is logged.
                db.update("Message", v, "_id=?", new String[]{String.valueOf(messageId)});
            }
            return drafts > 0 ? 1 : 0;
        }
        // -1 is the "none" value of the mailbox lookups and is never a link.
        target.remove(-1L);
        java.util.List<Long> removed = new java.util.ArrayList<>(current);
        removed.removeAll(target);
        java.util.List<Long> added = new java.util.ArrayList<>(target);
        added.removeAll(current);
        // A removal beyond the additions goes to the first added mailbox too: a logged move needs a destination.
        for (int i = 0; i < Math.max(removed.size(), added.size()); i++) {
            // Pairs removals with additions by position, in set order. Example: current {2, 5} and
            // target {9} give 2 → 9, then 5 → 9; the second link insert is ignored as a duplicate,
            // but both moves are logged, and 3 is returned. Removals with nothing added go to -1,
            // which only unlinks.
            moveMessage(db, messageId, i < removed.size() ? removed.get(i) : -1,
                    i < added.size() ? added.get(i) : added.isEmpty() ? -1 : added.get(0));
        }
        // Counts the links changed, not the moves made.
        return removed.size() + added.size();
    }

    /** Unlinks the message from src and links it to dst (-1: none), logging the move for upsync. */
    private void moveMessage(SQLiteDatabase db, long messageId, long src, long dst) {
        String id = String.valueOf(messageId);
        // Unlinking, linking and logging happen in one transaction.
        db.beginTransaction();
        try {
            // -1 or 0 skips the unlink, so a move from none only links.
            if (src > 0) {
                db.delete("MessageMailbox", "messageKey=? AND mailboxKey=?", new String[]{id, String.valueOf(src)});
            }
            if (dst > 0) {
                ContentValues link = new ContentValues();
                link.put("messageKey", messageId);
                link.put("mailboxKey", dst);
                // MessageMailbox's ON CONFLICT IGNORE drops a repeated link.
                db.insert("MessageMailbox", null, link);
            }
            // Logged only for a message with a syncServerId; a src or dst of -1 gives a null
            // serverId.
            db.execSQL("INSERT INTO MessageMove (messageKey, messageServerId, accountKey, srcFolderKey, "
                    + "dstFolderKey, srcFolderServerId, dstFolderServerId) SELECT m._id, m.syncServerId, "
                    + "m.accountKey, ?, ?, (SELECT serverId FROM Mailbox WHERE _id = ?), "
                    + "(SELECT serverId FROM Mailbox WHERE _id = ?) FROM Message m WHERE m._id = ? "
                    + "AND m.syncServerId IS NOT NULL", new Object[]{src, dst, src, dst, messageId});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes a message as AOSP's provider does: from anywhere but Trash or Drafts it moves to the
     * account's Trash (the move is sent as a trash); otherwise, or with no Trash to move it to, it
     * is deleted for good, and one on the server is remembered so that the delete is sent there.
     */
    private int uiDeleteMessage(SQLiteDatabase db, long messageId) {
        String[] id = {String.valueOf(messageId)};
        // The account's lowest-id Trash, or -1 when it has none.
        long trash = mailboxOfType(db, messageId, Mailbox.TYPE_TRASH);
        // A link to any Trash or Drafts mailbox means deletion for good, as does an account
        // without Trash.
        if (trash > 0 && scalar(db, "SELECT COUNT(*) FROM MessageMailbox l JOIN Mailbox b ON b._id = l.mailboxKey "
                + "WHERE l.messageKey = ? AND b.type IN (?, ?)", id[0], String.valueOf(Mailbox.TYPE_TRASH),
                String.valueOf(Mailbox.TYPE_DRAFTS)) == 0) {
            // Every mailbox the message sits in is moved to Trash in turn.
            java.util.List<Long> current = new java.util.ArrayList<>();
            try (Cursor c = db.rawQuery("SELECT mailboxKey FROM MessageMailbox WHERE messageKey=?", id)) {
                while (c.moveToNext()) {
                    current.add(c.getLong(0));
                }
            }
            // An archived message's flag would have the sync drop a label rather than trash it.
            db.execSQL("UPDATE Message SET flags = flags & ~? WHERE _id = ?",
                    new Object[]{EmailContent.Message.FLAG_ARCHIVED, messageId});
            // With no links at all, a single move from none only links the message to Trash, and
            // logs that.
            if (current.isEmpty()) {
                current.add(-1L);
            }
            for (long src : current) {
                moveMessage(db, messageId, src, trash);
            }
            // Counts one message moved, whatever the number of links.
            return 1;
        }
        // Gives 0 when the message is unknown, since IFNULL(MAX(...)) always yields a row.
        long accountKey = scalar(db, "SELECT IFNULL(MAX(accountKey), 0) FROM Message WHERE _id=?", id);
        // Files go before the transaction and stay deleted even if it rolls back.
        AttachmentUtilities.deleteAllAttachmentFiles(getContext(), accountKey, messageId);
        db.beginTransaction();
        try {
            // Recorded only when the server knows the message, under the message's own _id.
            db.execSQL("INSERT OR REPLACE INTO DeletedMessage (_id, msgServerId, accountKey, threadId) "
                    + "SELECT _id, syncServerId, accountKey, threadId FROM Message WHERE _id=? "
                    + "AND syncServerId IS NOT NULL", id);
            // The delete fires message_delete for attachment rows, links and pending logs; the
            // body lives in the other file and goes next.
            int count = db.delete("Message", "_id=?", id);
            db.delete("BodyDatabase.Body", "messageKey=?", id);
            db.setTransactionSuccessful();
            // Rows deleted: 0 for an unknown message.
            return count;
        } finally {
            db.endTransaction();
        }
    }
}

/*
 * Stores and loads rows of the reports table, mapping each Report's forty-five fields to columns
 * by position and back again. Each write goes through CoroutinesRoom.execute with the transaction
 * flag set and wraps its one statement in an explicit begin, success and end, so a failed write
 * leaves the table as it was. Reads run outside a transaction: the suspend reads carry a
 * cancellation signal, and the two Flow reads run again whenever the reports table is invalidated.
 * Each single-purpose update reuses one shared prepared statement, acquired before binding and
 * released in a finally block. Several queries filter on status text, so the SQL status literals
 * must match the names written by the enum helpers at the bottom. The AI_PENDING guards make draft
 * updates do nothing once a row has left that state.
 */
package com.a42r.scooterparking.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ReportDao_Impl implements ReportDao {
  // Database that every adapter and shared statement in the constructor is bound to. Write methods
  // open and close their transactions on it, and read methods query through it, so the Flow reads
  // see invalidations caused by writes made here.
  private final RoomDatabase __db;

  // Insert adapter, used only by insert. Its SQL and its bind callback share one column order, so
  // a column added to one must be added to the other at the same position.
  private final EntityInsertionAdapter<Report> __insertionAdapterOfReport;

  // Full-row update adapter, used only by update. It rewrites all forty-five columns of the row
  // whose id matches the entity's id, so any stale field on the passed Report overwrites the
  // stored value.
  private final EntityDeletionOrUpdateAdapter<Report> __updateAdapterOfReport;

  // Shared statement behind setOriginalsPurged. Like the seven below it, it is one compiled
  // statement reused across calls, so each use must pair acquire with release.
  private final SharedSQLiteStatement __preparedStmtOfSetOriginalsPurged;

  // Backs setDraftResolved, the only shared statement whose changed-row count is handed back to
  // the caller.
  private final SharedSQLiteStatement __preparedStmtOfSetDraftResolved;

  // Backs setDraftRetry. It has the same status guard as the resolve statement, but its row count
  // is discarded.
  private final SharedSQLiteStatement __preparedStmtOfSetDraftRetry;

  // Backs makeAllDraftsDue. The SQL has no placeholders, so nothing is bound before it runs.
  private final SharedSQLiteStatement __preparedStmtOfMakeAllDraftsDue;

  // Backs makeDraftDue, which binds only the id.
  private final SharedSQLiteStatement __preparedStmtOfMakeDraftDue;

  // Backs setArchived, which sets status, photosJson and mapImage together with no status guard.
  private final SharedSQLiteStatement __preparedStmtOfSetArchived;

  // Backs setStatus, whose COALESCE keeps an existing sentAt when no new one is passed.
  private final SharedSQLiteStatement __preparedStmtOfSetStatus;

  // Backs delete, which removes a row by id alone.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // Wires the two entity adapters and eight shared statements to the given database. Only SQL text
  // and bind callbacks are supplied here. The read methods further down build their own
  // RoomSQLiteQuery on each call rather than keeping one in a field.
  public ReportDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReport = new EntityInsertionAdapter<Report>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so a new Report built with id 0 gets a key
        // chosen by the database, and insertAndReturnId returns that key; any other id is written
        // as given. OR ABORT makes a constraint clash throw instead of replacing the row.
        // Placeholder n takes whatever bind puts at index n, so the forty-five placeholders must
        // follow the column list exactly.
        return "INSERT OR ABORT INTO `reports` (`id`,`ref`,`createdAt`,`lat`,`lng`,`accuracyM`,`addressRoad`,`addressCity`,`addressState`,`addressCounty`,`brand`,`brandConfidence`,`deviceId`,`deviceIdConfidence`,`violationsJson`,`notes`,`photosJson`,`mapImage`,`sendMode`,`recipient`,`subject`,`body`,`includeName`,`includeEmail`,`includePhone`,`includeCityState`,`status`,`providerMessageId`,`sentAt`,`schemaVersion`,`urgent`,`privacyJson`,`draftJson`,`analysisJson`,`aiAttempts`,`aiNextAttemptAt`,`aiLastError`,`aiModel`,`aiDraftedAt`,`aiResolvedAt`,`lodgedAt`,`originalsPurgedAt`,`incidentRef`,`devicesJson`,`publicOptIn`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills placeholders 1 to 45 in column-list order. Nullable fields take an explicit bindNull
      // branch because the typed bind calls need a value. Non-null fields such as id, createdAt,
      // the flags and the counters are bound directly.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Report entity) {
        // The id is bound unchanged; the SQL's nullif, not this code, turns 0 into a
        // database-chosen key.
        statement.bindLong(1, entity.getId());
        if (entity.getRef() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getRef());
        }
        statement.bindLong(3, entity.getCreatedAt());
        // lat and lng are separate nullable fields, each with its own NULL branch. One can be
        // stored as NULL while the other holds a number.
        if (entity.getLat() == null) {
          statement.bindNull(4);
        } else {
          // Coordinates are bound as doubles and read back with getDouble, so they round-trip at
          // full precision.
          statement.bindDouble(4, entity.getLat());
        }
        if (entity.getLng() == null) {
          statement.bindNull(5);
        } else {
          statement.bindDouble(5, entity.getLng());
        }
        if (entity.getAccuracyM() == null) {
          statement.bindNull(6);
        } else {
          // accuracyM is bound with bindDouble but read back with getFloat. The stored value is
          // the widened float, and it narrows back to the same float on read.
          statement.bindDouble(6, entity.getAccuracyM());
        }
        // The four address parts are separate nullable text columns. A missing part is stored as
        // NULL, not as empty text, and reads map it back to null.
        if (entity.getAddressRoad() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getAddressRoad());
        }
        if (entity.getAddressCity() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getAddressCity());
        }
        if (entity.getAddressState() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getAddressState());
        }
        if (entity.getAddressCounty() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getAddressCounty());
        }
        if (entity.getBrand() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getBrand());
        }
        // The brand and device-id confidences are nullable floats bound as doubles. A null
        // confidence is stored as NULL even when the matching brand or device-id text is present.
        if (entity.getBrandConfidence() == null) {
          statement.bindNull(12);
        } else {
          statement.bindDouble(12, entity.getBrandConfidence());
        }
        if (entity.getDeviceId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getDeviceId());
        }
        if (entity.getDeviceIdConfidence() == null) {
          statement.bindNull(14);
        } else {
          statement.bindDouble(14, entity.getDeviceIdConfidence());
        }
        // The JSON columns (violations, photos, privacy, draft, analysis and devices) are stored
        // exactly as the Report carries them. Nothing here parses or checks that text.
        if (entity.getViolationsJson() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getViolationsJson());
        }
        if (entity.getNotes() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getNotes());
        }
        if (entity.getPhotosJson() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getPhotosJson());
        }
        if (entity.getMapImage() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getMapImage());
        }
        // sendMode and status have no null branch. They go through the enum-to-string helpers,
        // whose switch needs a value, and are stored as the name of the enum constant.
        statement.bindString(19, __SendMode_enumToString(entity.getSendMode()));
        if (entity.getRecipient() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getRecipient());
        }
        if (entity.getSubject() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getSubject());
        }
        if (entity.getBody() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getBody());
        }
        // Booleans are stored as 1 or 0. Reads treat any nonzero value as true, so a stored 2
        // would read back as true.
        final int _tmp = entity.getIncludeName() ? 1 : 0;
        statement.bindLong(23, _tmp);
        final int _tmp_1 = entity.getIncludeEmail() ? 1 : 0;
        statement.bindLong(24, _tmp_1);
        final int _tmp_2 = entity.getIncludePhone() ? 1 : 0;
        statement.bindLong(25, _tmp_2);
        final int _tmp_3 = entity.getIncludeCityState() ? 1 : 0;
        statement.bindLong(26, _tmp_3);
        // The status text written here is what the literal status filters in the read queries
        // compare against, such as 'AI_PENDING' in dueDrafts.
        statement.bindString(27, __ReportStatus_enumToString(entity.getStatus()));
        if (entity.getProviderMessageId() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getProviderMessageId());
        }
        // sentAt is a nullable Long. A null stores NULL, which both setStatus's COALESCE and the
        // age COALESCE in originalsPurgeCandidates treat as absent and skip.
        if (entity.getSentAt() == null) {
          statement.bindNull(29);
        } else {
          statement.bindLong(29, entity.getSentAt());
        }
        // schemaVersion is a plain int and is always bound; it has no null case.
        statement.bindLong(30, entity.getSchemaVersion());
        final int _tmp_4 = entity.getUrgent() ? 1 : 0;
        statement.bindLong(31, _tmp_4);
        if (entity.getPrivacyJson() == null) {
          statement.bindNull(32);
        } else {
          statement.bindString(32, entity.getPrivacyJson());
        }
        if (entity.getDraftJson() == null) {
          statement.bindNull(33);
        } else {
          statement.bindString(33, entity.getDraftJson());
        }
        if (entity.getAnalysisJson() == null) {
          statement.bindNull(34);
        } else {
          statement.bindString(34, entity.getAnalysisJson());
        }
        statement.bindLong(35, entity.getAiAttempts());
        // aiNextAttemptAt is non-null. dueDrafts compares it with the current time,
        // nextDraftAttemptAt takes its minimum, and the two due statements reset it to 0.
        statement.bindLong(36, entity.getAiNextAttemptAt());
        if (entity.getAiLastError() == null) {
          statement.bindNull(37);
        } else {
          statement.bindString(37, entity.getAiLastError());
        }
        if (entity.getAiModel() == null) {
          statement.bindNull(38);
        } else {
          statement.bindString(38, entity.getAiModel());
        }
        if (entity.getAiDraftedAt() == null) {
          statement.bindNull(39);
        } else {
          statement.bindLong(39, entity.getAiDraftedAt());
        }
        if (entity.getAiResolvedAt() == null) {
          statement.bindNull(40);
        } else {
          statement.bindLong(40, entity.getAiResolvedAt());
        }
        // lodgedAt is the first term of the age COALESCE in originalsPurgeCandidates, so once it
        // is stored, that query measures age from it.
        if (entity.getLodgedAt() == null) {
          statement.bindNull(41);
        } else {
          statement.bindLong(41, entity.getLodgedAt());
        }
        // originalsPurgedAt must be stored as NULL for rows not yet purged, because
        // originalsPurgeCandidates selects only rows where it IS NULL. A stored 0 would keep a row
        // out of that query for good.
        if (entity.getOriginalsPurgedAt() == null) {
          statement.bindNull(42);
        } else {
          statement.bindLong(42, entity.getOriginalsPurgedAt());
        }
        if (entity.getIncidentRef() == null) {
          statement.bindNull(43);
        } else {
          statement.bindString(43, entity.getIncidentRef());
        }
        if (entity.getDevicesJson() == null) {
          statement.bindNull(44);
        } else {
          statement.bindString(44, entity.getDevicesJson());
        }
        // publicOptIn is the last column, so it must stay on placeholder 45 to line up with the
        // column list.
        final int _tmp_5 = entity.getPublicOptIn() ? 1 : 0;
        statement.bindLong(45, _tmp_5);
      }
    };
    // Update adapter for update. It repeats the forty-five bindings of insert and binds the id
    // once more for the WHERE clause.
    this.__updateAdapterOfReport = new EntityDeletionOrUpdateAdapter<Report>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Sets every column, including id, to the entity's values for the row whose id equals
        // placeholder 46. Because the same id is bound in both places, the key never changes. A
        // Report whose id matches no row updates nothing and raises no error; OR ABORT only
        // matters on a constraint clash.
        return "UPDATE OR ABORT `reports` SET `id` = ?,`ref` = ?,`createdAt` = ?,`lat` = ?,`lng` = ?,`accuracyM` = ?,`addressRoad` = ?,`addressCity` = ?,`addressState` = ?,`addressCounty` = ?,`brand` = ?,`brandConfidence` = ?,`deviceId` = ?,`deviceIdConfidence` = ?,`violationsJson` = ?,`notes` = ?,`photosJson` = ?,`mapImage` = ?,`sendMode` = ?,`recipient` = ?,`subject` = ?,`body` = ?,`includeName` = ?,`includeEmail` = ?,`includePhone` = ?,`includeCityState` = ?,`status` = ?,`providerMessageId` = ?,`sentAt` = ?,`schemaVersion` = ?,`urgent` = ?,`privacyJson` = ?,`draftJson` = ?,`analysisJson` = ?,`aiAttempts` = ?,`aiNextAttemptAt` = ?,`aiLastError` = ?,`aiModel` = ?,`aiDraftedAt` = ?,`aiResolvedAt` = ?,`lodgedAt` = ?,`originalsPurgedAt` = ?,`incidentRef` = ?,`devicesJson` = ?,`publicOptIn` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Report entity) {
        // Placeholders 1 to 45 mirror the insert bind exactly, so a change to either bind method
        // must be made to the other.
        statement.bindLong(1, entity.getId());
        if (entity.getRef() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getRef());
        }
        statement.bindLong(3, entity.getCreatedAt());
        if (entity.getLat() == null) {
          statement.bindNull(4);
        } else {
          statement.bindDouble(4, entity.getLat());
        }
        if (entity.getLng() == null) {
          statement.bindNull(5);
        } else {
          statement.bindDouble(5, entity.getLng());
        }
        if (entity.getAccuracyM() == null) {
          statement.bindNull(6);
        } else {
          statement.bindDouble(6, entity.getAccuracyM());
        }
        if (entity.getAddressRoad() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getAddressRoad());
        }
        if (entity.getAddressCity() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getAddressCity());
        }
        if (entity.getAddressState() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getAddressState());
        }
        if (entity.getAddressCounty() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getAddressCounty());
        }
        if (entity.getBrand() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getBrand());
        }
        if (entity.getBrandConfidence() == null) {
          statement.bindNull(12);
        } else {
          statement.bindDouble(12, entity.getBrandConfidence());
        }
        if (entity.getDeviceId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getDeviceId());
        }
        if (entity.getDeviceIdConfidence() == null) {
          statement.bindNull(14);
        } else {
          statement.bindDouble(14, entity.getDeviceIdConfidence());
        }
        if (entity.getViolationsJson() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getViolationsJson());
        }
        if (entity.getNotes() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getNotes());
        }
        if (entity.getPhotosJson() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getPhotosJson());
        }
        if (entity.getMapImage() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getMapImage());
        }
        statement.bindString(19, __SendMode_enumToString(entity.getSendMode()));
        if (entity.getRecipient() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getRecipient());
        }
        if (entity.getSubject() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getSubject());
        }
        if (entity.getBody() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getBody());
        }
        final int _tmp = entity.getIncludeName() ? 1 : 0;
        statement.bindLong(23, _tmp);
        final int _tmp_1 = entity.getIncludeEmail() ? 1 : 0;
        statement.bindLong(24, _tmp_1);
        final int _tmp_2 = entity.getIncludePhone() ? 1 : 0;
        statement.bindLong(25, _tmp_2);
        final int _tmp_3 = entity.getIncludeCityState() ? 1 : 0;
        statement.bindLong(26, _tmp_3);
        // A full update writes status with no guard, unlike the AI_PENDING-guarded statements. It
        // can therefore move a row into or out of the draft states.
        statement.bindString(27, __ReportStatus_enumToString(entity.getStatus()));
        if (entity.getProviderMessageId() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getProviderMessageId());
        }
        if (entity.getSentAt() == null) {
          statement.bindNull(29);
        } else {
          statement.bindLong(29, entity.getSentAt());
        }
        statement.bindLong(30, entity.getSchemaVersion());
        final int _tmp_4 = entity.getUrgent() ? 1 : 0;
        statement.bindLong(31, _tmp_4);
        if (entity.getPrivacyJson() == null) {
          statement.bindNull(32);
        } else {
          statement.bindString(32, entity.getPrivacyJson());
        }
        if (entity.getDraftJson() == null) {
          statement.bindNull(33);
        } else {
          statement.bindString(33, entity.getDraftJson());
        }
        if (entity.getAnalysisJson() == null) {
          statement.bindNull(34);
        } else {
          statement.bindString(34, entity.getAnalysisJson());
        }
        // aiAttempts and aiNextAttemptAt are overwritten from the entity. If the Report was loaded
        // before a retry or a due reset, a full update puts the older values back.
        statement.bindLong(35, entity.getAiAttempts());
        statement.bindLong(36, entity.getAiNextAttemptAt());
        if (entity.getAiLastError() == null) {
          statement.bindNull(37);
        } else {
          statement.bindString(37, entity.getAiLastError());
        }
        if (entity.getAiModel() == null) {
          statement.bindNull(38);
        } else {
          statement.bindString(38, entity.getAiModel());
        }
        if (entity.getAiDraftedAt() == null) {
          statement.bindNull(39);
        } else {
          statement.bindLong(39, entity.getAiDraftedAt());
        }
        if (entity.getAiResolvedAt() == null) {
          statement.bindNull(40);
        } else {
          statement.bindLong(40, entity.getAiResolvedAt());
        }
        if (entity.getLodgedAt() == null) {
          statement.bindNull(41);
        } else {
          statement.bindLong(41, entity.getLodgedAt());
        }
        if (entity.getOriginalsPurgedAt() == null) {
          statement.bindNull(42);
        } else {
          statement.bindLong(42, entity.getOriginalsPurgedAt());
        }
        if (entity.getIncidentRef() == null) {
          statement.bindNull(43);
        } else {
          statement.bindString(43, entity.getIncidentRef());
        }
        if (entity.getDevicesJson() == null) {
          statement.bindNull(44);
        } else {
          statement.bindString(44, entity.getDevicesJson());
        }
        final int _tmp_5 = entity.getPublicOptIn() ? 1 : 0;
        statement.bindLong(45, _tmp_5);
        // Placeholder 46 is the WHERE id. Binding the same id at position 1 leaves the key as it
        // was.
        statement.bindLong(46, entity.getId());
      }
    };
    this.__preparedStmtOfSetOriginalsPurged = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Replaces photosJson and stamps originalsPurgedAt for one row, with no status check.
        // Stamping a non-null time is what removes the row from originalsPurgeCandidates, whose
        // filter requires originalsPurgedAt IS NULL.
        final String _query = "UPDATE reports SET photosJson = ?, originalsPurgedAt = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetDraftResolved = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // In one statement, moves a row from AI_PENDING to AI_READY and stores the analysis,
        // model, attempt count, last error and resolve time. The status test in WHERE makes this
        // do nothing once the row has left AI_PENDING, for example after setStatus or a full
        // update moved it. The changed-row count tells the caller which case happened.
        final String _query = "UPDATE reports SET status = 'AI_READY', analysisJson = ?, aiModel = ?, aiAttempts = ?, aiLastError = ?, aiResolvedAt = ? WHERE id = ? AND status = 'AI_PENDING'";
        return _query;
      }
    };
    this.__preparedStmtOfSetDraftRetry = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Records a failed attempt: the new count, the time the row is due again, and the error
        // text. It touches only rows still in AI_PENDING, so a row resolved in the meantime keeps
        // AI_READY. Example: attempts 2 and nextAt 5000 make dueDrafts skip the row until it is
        // called with a now of 5000 or more.
        final String _query = "UPDATE reports SET aiAttempts = ?, aiNextAttemptAt = ?, aiLastError = ? WHERE id = ? AND status = 'AI_PENDING'";
        return _query;
      }
    };
    this.__preparedStmtOfMakeAllDraftsDue = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Setting aiNextAttemptAt to 0 makes every pending draft due at once. dueDrafts selects
        // rows where aiNextAttemptAt <= now, and any non-negative now satisfies 0 <= now.
        final String _query = "UPDATE reports SET aiNextAttemptAt = 0 WHERE status = 'AI_PENDING'";
        return _query;
      }
    };
    this.__preparedStmtOfMakeDraftDue = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Same as the statement above, but for one id; a row in any other status is left alone.
        final String _query = "UPDATE reports SET aiNextAttemptAt = 0 WHERE id = ? AND status = 'AI_PENDING'";
        return _query;
      }
    };
    this.__preparedStmtOfSetArchived = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Sets the given status and overwrites photosJson and mapImage, storing NULL when null is
        // passed. No status guard applies, so any row with the id is changed.
        final String _query = "UPDATE reports SET status = ?, photosJson = ?, mapImage = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetStatus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // COALESCE(?, sentAt) keeps the stored sentAt when the second placeholder is NULL.
        // Example: for a row with sentAt 1700, a call with null keeps 1700 and a call with 2000
        // stores 2000. This statement can set or keep a send time but never clear one.
        final String _query = "UPDATE reports SET status = ?, sentAt = COALESCE(?, sentAt) WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deletes by id. An id that matches no row deletes nothing and raises nothing.
        final String _query = "DELETE FROM reports WHERE id = ?";
        return _query;
      }
    };
  }

  // Inserts one Report inside a transaction and resumes the caller with the row id from
  // insertAndReturnId. The true flag passed to CoroutinesRoom.execute marks the work as
  // transactional, and the explicit begin, success and end calls below are what commit it.
  @Override
  public Object insert(final Report report, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // The transaction opens inside call, on the thread that runs it, so begin and end happen
        // on the same thread.
        __db.beginTransaction();
        try {
          // With an id of 0, the returned value is the key the database assigned. With any other
          // id, it is the row id of the row that was written.
          final Long _result = __insertionAdapterOfReport.insertAndReturnId(report);
          // Marking success before endTransaction is what commits. If insertAndReturnId throws,
          // this line is skipped and endTransaction rolls the insert back.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // endTransaction runs in finally so the transaction closes on both the success path and
          // the exception path; the exception still reaches the caller.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes every column of one Report over the row with the same id, inside a transaction, and
  // resumes with Unit.
  @Override
  public Object update(final Report report, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns how many rows changed, but the count is dropped here, so the caller
          // cannot tell whether the id existed.
          __updateAdapterOfReport.handle(report);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Replaces a row's photo list and records when its originals were purged. The id is bound last
  // to match the WHERE placeholder.
  @Override
  public Object setOriginalsPurged(final long id, final String photosJson, final long at,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // acquire hands out the one shared compiled statement for this SQL. Binding happens
        // between acquire and the outer try whose finally releases it. Placeholders are numbered
        // from 1 in the order they appear in the SQL.
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetOriginalsPurged.acquire();
        int _argIndex = 1;
        // A null photosJson stores SQL NULL rather than any list text.
        if (photosJson == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, photosJson);
        }
        _argIndex = 2;
        // The purge time is bound as given; nothing compares it with the current clock.
        _stmt.bindLong(_argIndex, at);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // The changed-row count is discarded. An unknown id updates nothing and the method
            // still returns Unit.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // release returns the shared statement for the next call. The inner try finishes first,
          // so release runs after endTransaction.
          __preparedStmtOfSetOriginalsPurged.release(_stmt);
        }
      }
    }, $completion);
  }

  // Finishes an AI draft and returns how many rows changed. That count is the caller's only sign
  // of whether the row was still AI_PENDING.
  @Override
  public Object setDraftResolved(final long id, final String analysisJson, final String model,
      final int attempts, final String lastError, final long at,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetDraftResolved.acquire();
        int _argIndex = 1;
        if (analysisJson == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, analysisJson);
        }
        _argIndex = 2;
        // model and lastError may be null, in which case aiModel and aiLastError are cleared. A
        // successful resolve with a null lastError leaves no stale error text on the row.
        if (model == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, model);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, attempts);
        _argIndex = 4;
        if (lastError == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, lastError);
        }
        _argIndex = 5;
        // at goes into aiResolvedAt. The id is bound last for the WHERE clause, and the AI_PENDING
        // test is fixed in the SQL rather than bound.
        _stmt.bindLong(_argIndex, at);
        _argIndex = 6;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete counts the rows the WHERE clause matched. Example: a row with id
            // 7 in AI_PENDING gives 1 and becomes AI_READY. Calling again with id 7 gives 0,
            // because the status test no longer holds.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetDraftResolved.release(_stmt);
        }
      }
    }, $completion);
  }

  // Stores a failed attempt's count, next due time and error for one pending row, inside a
  // transaction.
  @Override
  public Object setDraftRetry(final long id, final int attempts, final long nextAt,
      final String lastError, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetDraftRetry.acquire();
        int _argIndex = 1;
        // attempts is written as given. Nothing in the SQL increments it, so the caller must pass
        // the new count, for example 3 after the third failure.
        _stmt.bindLong(_argIndex, attempts);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, nextAt);
        _argIndex = 3;
        if (lastError == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, lastError);
        }
        _argIndex = 4;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // The count is dropped, so a row that left AI_PENDING before this ran is silently not
            // updated.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetDraftRetry.release(_stmt);
        }
      }
    }, $completion);
  }

  // Makes every AI_PENDING row due immediately, inside a transaction. Nothing is bound because the
  // statement has no placeholders.
  @Override
  public Object makeAllDraftsDue(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMakeAllDraftsDue.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMakeAllDraftsDue.release(_stmt);
        }
      }
    }, $completion);
  }

  // Makes one AI_PENDING row due immediately. Rows in other statuses, and unknown ids, are left as
  // they are.
  @Override
  public Object makeDraftDue(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMakeDraftDue.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMakeDraftDue.release(_stmt);
        }
      }
    }, $completion);
  }

  // Applies a new status together with new or cleared photo and map references, in one statement
  // and one transaction.
  @Override
  public Object setArchived(final long id, final ReportStatus status, final String photosJson,
      final String mapImage, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetArchived.acquire();
        int _argIndex = 1;
        // status is required: it goes through the enum helper, which switches on the value, before
        // any nullable field is bound.
        _stmt.bindString(_argIndex, __ReportStatus_enumToString(status));
        _argIndex = 2;
        if (photosJson == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, photosJson);
        }
        _argIndex = 3;
        // A null mapImage stores NULL, so this call can drop the map reference entirely.
        if (mapImage == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, mapImage);
        }
        _argIndex = 4;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetArchived.release(_stmt);
        }
      }
    }, $completion);
  }

  // Always overwrites a row's status, and changes its send time only when sentAt is non-null.
  @Override
  public Object setStatus(final long id, final ReportStatus status, final Long sentAt,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetStatus.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, __ReportStatus_enumToString(status));
        _argIndex = 2;
        // A null sentAt binds NULL into COALESCE, which falls back to the stored sentAt. A status
        // change passed without a time therefore keeps any earlier one.
        if (sentAt == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, sentAt);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes the row with this id inside a transaction, then releases the shared statement.
  @Override
  public Object delete(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns a Flow of all reports, newest first. The Flow runs the callable again each time the
  // reports table is invalidated, so collectors receive a fresh full list after any write through
  // this database.
  @Override
  public Flow<List<Report>> observeAll() {
    // ORDER BY createdAt DESC puts the newest report first. Rows with equal createdAt have no set
    // order relative to each other.
    final String _sql = "SELECT * FROM reports ORDER BY createdAt DESC";
    // One pooled query object is kept for the Flow's whole life because the callable may run many
    // times. It is released in finalize below rather than after a single run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means no transaction wraps each re-query. The table array names the only table whose
    // changes trigger a new emission.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"reports"}, new Callable<List<Report>>() {
      @Override
      @NonNull
      public List<Report> call() throws Exception {
        // Unlike the suspend reads, no cancellation signal is passed. The cursor is read row by
        // row and closed in finally.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name once per run, not once per row.
          // getColumnIndexOrThrow fails the whole run if the result lacks any of these forty-five
          // columns.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRef = CursorUtil.getColumnIndexOrThrow(_cursor, "ref");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
          final int _cursorIndexOfAccuracyM = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracyM");
          final int _cursorIndexOfAddressRoad = CursorUtil.getColumnIndexOrThrow(_cursor, "addressRoad");
          final int _cursorIndexOfAddressCity = CursorUtil.getColumnIndexOrThrow(_cursor, "addressCity");
          final int _cursorIndexOfAddressState = CursorUtil.getColumnIndexOrThrow(_cursor, "addressState");
          final int _cursorIndexOfAddressCounty = CursorUtil.getColumnIndexOrThrow(_cursor, "addressCounty");
          final int _cursorIndexOfBrand = CursorUtil.getColumnIndexOrThrow(_cursor, "brand");
          final int _cursorIndexOfBrandConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "brandConfidence");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfDeviceIdConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceIdConfidence");
          final int _cursorIndexOfViolationsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "violationsJson");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfPhotosJson = CursorUtil.getColumnIndexOrThrow(_cursor, "photosJson");
          final int _cursorIndexOfMapImage = CursorUtil.getColumnIndexOrThrow(_cursor, "mapImage");
          final int _cursorIndexOfSendMode = CursorUtil.getColumnIndexOrThrow(_cursor, "sendMode");
          final int _cursorIndexOfRecipient = CursorUtil.getColumnIndexOrThrow(_cursor, "recipient");
          final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
          final int _cursorIndexOfIncludeName = CursorUtil.getColumnIndexOrThrow(_cursor, "includeName");
          final int _cursorIndexOfIncludeEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "includeEmail");
          final int _cursorIndexOfIncludePhone = CursorUtil.getColumnIndexOrThrow(_cursor, "includePhone");
          final int _cursorIndexOfIncludeCityState = CursorUtil.getColumnIndexOrThrow(_cursor, "includeCityState");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfProviderMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "providerMessageId");
          final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sentAt");
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfUrgent = CursorUtil.getColumnIndexOrThrow(_cursor, "urgent");
          final int _cursorIndexOfPrivacyJson = CursorUtil.getColumnIndexOrThrow(_cursor, "privacyJson");
          final int _cursorIndexOfDraftJson = CursorUtil.getColumnIndexOrThrow(_cursor, "draftJson");
          final int _cursorIndexOfAnalysisJson = CursorUtil.getColumnIndexOrThrow(_cursor, "analysisJson");
          final int _cursorIndexOfAiAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "aiAttempts");
          final int _cursorIndexOfAiNextAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiNextAttemptAt");
          final int _cursorIndexOfAiLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "aiLastError");
          final int _cursorIndexOfAiModel = CursorUtil.getColumnIndexOrThrow(_cursor, "aiModel");
          final int _cursorIndexOfAiDraftedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiDraftedAt");
          final int _cursorIndexOfAiResolvedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiResolvedAt");
          final int _cursorIndexOfLodgedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lodgedAt");
          final int _cursorIndexOfOriginalsPurgedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "originalsPurgedAt");
          final int _cursorIndexOfIncidentRef = CursorUtil.getColumnIndexOrThrow(_cursor, "incidentRef");
          final int _cursorIndexOfDevicesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "devicesJson");
          final int _cursorIndexOfPublicOptIn = CursorUtil.getColumnIndexOrThrow(_cursor, "publicOptIn");
          // The list is presized to the cursor's row count. An empty table yields an empty list,
          // never null.
          final List<Report> _result = new ArrayList<Report>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Report _item;
            final long _tmpId;
            // Non-null columns such as id and createdAt are read without an isNull test because
            // the Report values they fill are primitives.
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpRef;
            // Nullable columns are tested with isNull first, so a stored NULL becomes a null field
            // instead of a primitive default.
            if (_cursor.isNull(_cursorIndexOfRef)) {
              _tmpRef = null;
            } else {
              _tmpRef = _cursor.getString(_cursorIndexOfRef);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Double _tmpLat;
            if (_cursor.isNull(_cursorIndexOfLat)) {
              _tmpLat = null;
            } else {
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            }
            final Double _tmpLng;
            if (_cursor.isNull(_cursorIndexOfLng)) {
              _tmpLng = null;
            } else {
              _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
            }
            // accuracyM comes back as a Float through getFloat, matching the widened float written
            // with bindDouble.
            final Float _tmpAccuracyM;
            if (_cursor.isNull(_cursorIndexOfAccuracyM)) {
              _tmpAccuracyM = null;
            } else {
              _tmpAccuracyM = _cursor.getFloat(_cursorIndexOfAccuracyM);
            }
            final String _tmpAddressRoad;
            if (_cursor.isNull(_cursorIndexOfAddressRoad)) {
              _tmpAddressRoad = null;
            } else {
              _tmpAddressRoad = _cursor.getString(_cursorIndexOfAddressRoad);
            }
            final String _tmpAddressCity;
            if (_cursor.isNull(_cursorIndexOfAddressCity)) {
              _tmpAddressCity = null;
            } else {
              _tmpAddressCity = _cursor.getString(_cursorIndexOfAddressCity);
            }
            final String _tmpAddressState;
            if (_cursor.isNull(_cursorIndexOfAddressState)) {
              _tmpAddressState = null;
            } else {
              _tmpAddressState = _cursor.getString(_cursorIndexOfAddressState);
            }
            final String _tmpAddressCounty;
            if (_cursor.isNull(_cursorIndexOfAddressCounty)) {
              _tmpAddressCounty = null;
            } else {
              _tmpAddressCounty = _cursor.getString(_cursorIndexOfAddressCounty);
            }
            final String _tmpBrand;
            if (_cursor.isNull(_cursorIndexOfBrand)) {
              _tmpBrand = null;
            } else {
              _tmpBrand = _cursor.getString(_cursorIndexOfBrand);
            }
            final Float _tmpBrandConfidence;
            if (_cursor.isNull(_cursorIndexOfBrandConfidence)) {
              _tmpBrandConfidence = null;
            } else {
              _tmpBrandConfidence = _cursor.getFloat(_cursorIndexOfBrandConfidence);
            }
            final String _tmpDeviceId;
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _tmpDeviceId = null;
            } else {
              _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            final Float _tmpDeviceIdConfidence;
            if (_cursor.isNull(_cursorIndexOfDeviceIdConfidence)) {
              _tmpDeviceIdConfidence = null;
            } else {
              _tmpDeviceIdConfidence = _cursor.getFloat(_cursorIndexOfDeviceIdConfidence);
            }
            final String _tmpViolationsJson;
            if (_cursor.isNull(_cursorIndexOfViolationsJson)) {
              _tmpViolationsJson = null;
            } else {
              _tmpViolationsJson = _cursor.getString(_cursorIndexOfViolationsJson);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final String _tmpPhotosJson;
            if (_cursor.isNull(_cursorIndexOfPhotosJson)) {
              _tmpPhotosJson = null;
            } else {
              _tmpPhotosJson = _cursor.getString(_cursorIndexOfPhotosJson);
            }
            final String _tmpMapImage;
            if (_cursor.isNull(_cursorIndexOfMapImage)) {
              _tmpMapImage = null;
            } else {
              _tmpMapImage = _cursor.getString(_cursorIndexOfMapImage);
            }
            final SendMode _tmpSendMode;
            // The sendMode text is turned back into the enum. Text that names no constant throws
            // IllegalArgumentException, which fails the whole list, not just the row.
            _tmpSendMode = __SendMode_stringToEnum(_cursor.getString(_cursorIndexOfSendMode));
            final String _tmpRecipient;
            if (_cursor.isNull(_cursorIndexOfRecipient)) {
              _tmpRecipient = null;
            } else {
              _tmpRecipient = _cursor.getString(_cursorIndexOfRecipient);
            }
            final String _tmpSubject;
            if (_cursor.isNull(_cursorIndexOfSubject)) {
              _tmpSubject = null;
            } else {
              _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
            }
            final String _tmpBody;
            if (_cursor.isNull(_cursorIndexOfBody)) {
              _tmpBody = null;
            } else {
              _tmpBody = _cursor.getString(_cursorIndexOfBody);
            }
            final boolean _tmpIncludeName;
            final int _tmp;
            // Each flag is read as an int and becomes true for any nonzero value.
            _tmp = _cursor.getInt(_cursorIndexOfIncludeName);
            _tmpIncludeName = _tmp != 0;
            final boolean _tmpIncludeEmail;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIncludeEmail);
            _tmpIncludeEmail = _tmp_1 != 0;
            final boolean _tmpIncludePhone;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIncludePhone);
            _tmpIncludePhone = _tmp_2 != 0;
            final boolean _tmpIncludeCityState;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIncludeCityState);
            _tmpIncludeCityState = _tmp_3 != 0;
            final ReportStatus _tmpStatus;
            // Status text is parsed the same way as sendMode, so an unknown value aborts the run.
            _tmpStatus = __ReportStatus_stringToEnum(_cursor.getString(_cursorIndexOfStatus));
            final String _tmpProviderMessageId;
            if (_cursor.isNull(_cursorIndexOfProviderMessageId)) {
              _tmpProviderMessageId = null;
            } else {
              _tmpProviderMessageId = _cursor.getString(_cursorIndexOfProviderMessageId);
            }
            final Long _tmpSentAt;
            if (_cursor.isNull(_cursorIndexOfSentAt)) {
              _tmpSentAt = null;
            } else {
              _tmpSentAt = _cursor.getLong(_cursorIndexOfSentAt);
            }
            final int _tmpSchemaVersion;
            _tmpSchemaVersion = _cursor.getInt(_cursorIndexOfSchemaVersion);
            final boolean _tmpUrgent;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfUrgent);
            _tmpUrgent = _tmp_4 != 0;
            final String _tmpPrivacyJson;
            if (_cursor.isNull(_cursorIndexOfPrivacyJson)) {
              _tmpPrivacyJson = null;
            } else {
              _tmpPrivacyJson = _cursor.getString(_cursorIndexOfPrivacyJson);
            }
            final String _tmpDraftJson;
            if (_cursor.isNull(_cursorIndexOfDraftJson)) {
              _tmpDraftJson = null;
            } else {
              _tmpDraftJson = _cursor.getString(_cursorIndexOfDraftJson);
            }
            final String _tmpAnalysisJson;
            if (_cursor.isNull(_cursorIndexOfAnalysisJson)) {
              _tmpAnalysisJson = null;
            } else {
              _tmpAnalysisJson = _cursor.getString(_cursorIndexOfAnalysisJson);
            }
            final int _tmpAiAttempts;
            _tmpAiAttempts = _cursor.getInt(_cursorIndexOfAiAttempts);
            final long _tmpAiNextAttemptAt;
            // aiNextAttemptAt is read as a primitive long. makeAllDraftsDue or makeDraftDue may
            // have reset it to 0.
            _tmpAiNextAttemptAt = _cursor.getLong(_cursorIndexOfAiNextAttemptAt);
            final String _tmpAiLastError;
            if (_cursor.isNull(_cursorIndexOfAiLastError)) {
              _tmpAiLastError = null;
            } else {
              _tmpAiLastError = _cursor.getString(_cursorIndexOfAiLastError);
            }
            final String _tmpAiModel;
            if (_cursor.isNull(_cursorIndexOfAiModel)) {
              _tmpAiModel = null;
            } else {
              _tmpAiModel = _cursor.getString(_cursorIndexOfAiModel);
            }
            final Long _tmpAiDraftedAt;
            if (_cursor.isNull(_cursorIndexOfAiDraftedAt)) {
              _tmpAiDraftedAt = null;
            } else {
              _tmpAiDraftedAt = _cursor.getLong(_cursorIndexOfAiDraftedAt);
            }
            final Long _tmpAiResolvedAt;
            if (_cursor.isNull(_cursorIndexOfAiResolvedAt)) {
              _tmpAiResolvedAt = null;
            } else {
              _tmpAiResolvedAt = _cursor.getLong(_cursorIndexOfAiResolvedAt);
            }
            final Long _tmpLodgedAt;
            if (_cursor.isNull(_cursorIndexOfLodgedAt)) {
              _tmpLodgedAt = null;
            } else {
              _tmpLodgedAt = _cursor.getLong(_cursorIndexOfLodgedAt);
            }
            final Long _tmpOriginalsPurgedAt;
            if (_cursor.isNull(_cursorIndexOfOriginalsPurgedAt)) {
              _tmpOriginalsPurgedAt = null;
            } else {
              _tmpOriginalsPurgedAt = _cursor.getLong(_cursorIndexOfOriginalsPurgedAt);
            }
            final String _tmpIncidentRef;
            if (_cursor.isNull(_cursorIndexOfIncidentRef)) {
              _tmpIncidentRef = null;
            } else {
              _tmpIncidentRef = _cursor.getString(_cursorIndexOfIncidentRef);
            }
            final String _tmpDevicesJson;
            if (_cursor.isNull(_cursorIndexOfDevicesJson)) {
              _tmpDevicesJson = null;
            } else {
              _tmpDevicesJson = _cursor.getString(_cursorIndexOfDevicesJson);
            }
            final boolean _tmpPublicOptIn;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfPublicOptIn);
            _tmpPublicOptIn = _tmp_5 != 0;
            // The constructor arguments follow the table's column order, each temp variable in its
            // own slot. Reordering Report's constructor parameters means reordering this call in
            // every read method.
            _item = new Report(_tmpId,_tmpRef,_tmpCreatedAt,_tmpLat,_tmpLng,_tmpAccuracyM,_tmpAddressRoad,_tmpAddressCity,_tmpAddressState,_tmpAddressCounty,_tmpBrand,_tmpBrandConfidence,_tmpDeviceId,_tmpDeviceIdConfidence,_tmpViolationsJson,_tmpNotes,_tmpPhotosJson,_tmpMapImage,_tmpSendMode,_tmpRecipient,_tmpSubject,_tmpBody,_tmpIncludeName,_tmpIncludeEmail,_tmpIncludePhone,_tmpIncludeCityState,_tmpStatus,_tmpProviderMessageId,_tmpSentAt,_tmpSchemaVersion,_tmpUrgent,_tmpPrivacyJson,_tmpDraftJson,_tmpAnalysisJson,_tmpAiAttempts,_tmpAiNextAttemptAt,_tmpAiLastError,_tmpAiModel,_tmpAiDraftedAt,_tmpAiResolvedAt,_tmpLodgedAt,_tmpOriginalsPurgedAt,_tmpIncidentRef,_tmpDevicesJson,_tmpPublicOptIn);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor closes after every run, but the query object stays alive for the next
          // emission.
          _cursor.close();
        }
      }

      // finalize releases the shared query when the callable object is collected. This is how the
      // Flow's single RoomSQLiteQuery goes back to the pool.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Loads reports created before cutoff whose status is still open, as one list in no set order.
  @Override
  public Object archiveCandidates(final long cutoff,
      final Continuation<? super List<Report>> $completion) {
    // NOT IN leaves six of the twelve statuses the helpers know: DRAFT, HANDED_OFF_TO_MAIL_APP,
    // DRAFTED_GMAIL, SEND_FAILED, AWAITING_CONFIRMATION and LODGED. createdAt < ? is strict, so
    // with cutoff 1000 a report made at 999 is picked and one made at 1000 is not. There is no
    // ORDER BY.
    final String _sql = "SELECT * FROM reports WHERE status NOT IN ('SENT','RESOLVED','ARCHIVED','CANCELLED','AI_PENDING','AI_READY') AND createdAt < ?";
    // acquire takes a pooled query sized for one argument. It is released exactly once, in the
    // finally after the single run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // cutoff is compared directly with the stored createdAt, so it must use the same time units.
    _statement.bindLong(_argIndex, cutoff);
    // The signal lets cancelling the calling coroutine cancel the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means a plain read outside any transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Report>>() {
      @Override
      @NonNull
      public List<Report> call() throws Exception {
        // Runs the bound query. As in every read here, the cursor and query are closed and
        // released in finally, even when mapping a row throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRef = CursorUtil.getColumnIndexOrThrow(_cursor, "ref");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
          final int _cursorIndexOfAccuracyM = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracyM");
          final int _cursorIndexOfAddressRoad = CursorUtil.getColumnIndexOrThrow(_cursor, "addressRoad");
          final int _cursorIndexOfAddressCity = CursorUtil.getColumnIndexOrThrow(_cursor, "addressCity");
          final int _cursorIndexOfAddressState = CursorUtil.getColumnIndexOrThrow(_cursor, "addressState");
          final int _cursorIndexOfAddressCounty = CursorUtil.getColumnIndexOrThrow(_cursor, "addressCounty");
          final int _cursorIndexOfBrand = CursorUtil.getColumnIndexOrThrow(_cursor, "brand");
          final int _cursorIndexOfBrandConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "brandConfidence");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfDeviceIdConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceIdConfidence");
          final int _cursorIndexOfViolationsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "violationsJson");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfPhotosJson = CursorUtil.getColumnIndexOrThrow(_cursor, "photosJson");
          final int _cursorIndexOfMapImage = CursorUtil.getColumnIndexOrThrow(_cursor, "mapImage");
          final int _cursorIndexOfSendMode = CursorUtil.getColumnIndexOrThrow(_cursor, "sendMode");
          final int _cursorIndexOfRecipient = CursorUtil.getColumnIndexOrThrow(_cursor, "recipient");
          final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
          final int _cursorIndexOfIncludeName = CursorUtil.getColumnIndexOrThrow(_cursor, "includeName");
          final int _cursorIndexOfIncludeEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "includeEmail");
          final int _cursorIndexOfIncludePhone = CursorUtil.getColumnIndexOrThrow(_cursor, "includePhone");
          final int _cursorIndexOfIncludeCityState = CursorUtil.getColumnIndexOrThrow(_cursor, "includeCityState");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfProviderMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "providerMessageId");
          final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sentAt");
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfUrgent = CursorUtil.getColumnIndexOrThrow(_cursor, "urgent");
          final int _cursorIndexOfPrivacyJson = CursorUtil.getColumnIndexOrThrow(_cursor, "privacyJson");
          final int _cursorIndexOfDraftJson = CursorUtil.getColumnIndexOrThrow(_cursor, "draftJson");
          final int _cursorIndexOfAnalysisJson = CursorUtil.getColumnIndexOrThrow(_cursor, "analysisJson");
          final int _cursorIndexOfAiAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "aiAttempts");
          final int _cursorIndexOfAiNextAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiNextAttemptAt");
          final int _cursorIndexOfAiLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "aiLastError");
          final int _cursorIndexOfAiModel = CursorUtil.getColumnIndexOrThrow(_cursor, "aiModel");
          final int _cursorIndexOfAiDraftedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiDraftedAt");
          final int _cursorIndexOfAiResolvedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiResolvedAt");
          final int _cursorIndexOfLodgedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lodgedAt");
          final int _cursorIndexOfOriginalsPurgedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "originalsPurgedAt");
          final int _cursorIndexOfIncidentRef = CursorUtil.getColumnIndexOrThrow(_cursor, "incidentRef");
          final int _cursorIndexOfDevicesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "devicesJson");
          final int _cursorIndexOfPublicOptIn = CursorUtil.getColumnIndexOrThrow(_cursor, "publicOptIn");
          final List<Report> _result = new ArrayList<Report>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Report _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpRef;
            if (_cursor.isNull(_cursorIndexOfRef)) {
              _tmpRef = null;
            } else {
              _tmpRef = _cursor.getString(_cursorIndexOfRef);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Double _tmpLat;
            // A row stored without coordinates reads back with null lat and null lng.
            if (_cursor.isNull(_cursorIndexOfLat)) {
              _tmpLat = null;
            } else {
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            }
            final Double _tmpLng;
            if (_cursor.isNull(_cursorIndexOfLng)) {
              _tmpLng = null;
            } else {
              _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
            }
            final Float _tmpAccuracyM;
            if (_cursor.isNull(_cursorIndexOfAccuracyM)) {
              _tmpAccuracyM = null;
            } else {
              _tmpAccuracyM = _cursor.getFloat(_cursorIndexOfAccuracyM);
            }
            final String _tmpAddressRoad;
            if (_cursor.isNull(_cursorIndexOfAddressRoad)) {
              _tmpAddressRoad = null;
            } else {
              _tmpAddressRoad = _cursor.getString(_cursorIndexOfAddressRoad);
            }
            final String _tmpAddressCity;
            if (_cursor.isNull(_cursorIndexOfAddressCity)) {
              _tmpAddressCity = null;
            } else {
              _tmpAddressCity = _cursor.getString(_cursorIndexOfAddressCity);
            }
            final String _tmpAddressState;
            if (_cursor.isNull(_cursorIndexOfAddressState)) {
              _tmpAddressState = null;
            } else {
              _tmpAddressState = _cursor.getString(_cursorIndexOfAddressState);
            }
            final String _tmpAddressCounty;
            if (_cursor.isNull(_cursorIndexOfAddressCounty)) {
              _tmpAddressCounty = null;
            } else {
              _tmpAddressCounty = _cursor.getString(_cursorIndexOfAddressCounty);
            }
            final String _tmpBrand;
            if (_cursor.isNull(_cursorIndexOfBrand)) {
              _tmpBrand = null;
            } else {
              _tmpBrand = _cursor.getString(_cursorIndexOfBrand);
            }
            final Float _tmpBrandConfidence;
            if (_cursor.isNull(_cursorIndexOfBrandConfidence)) {
              _tmpBrandConfidence = null;
            } else {
              _tmpBrandConfidence = _cursor.getFloat(_cursorIndexOfBrandConfidence);
            }
            final String _tmpDeviceId;
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _tmpDeviceId = null;
            } else {
              _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            final Float _tmpDeviceIdConfidence;
            if (_cursor.isNull(_cursorIndexOfDeviceIdConfidence)) {
              _tmpDeviceIdConfidence = null;
            } else {
              _tmpDeviceIdConfidence = _cursor.getFloat(_cursorIndexOfDeviceIdConfidence);
            }
            final String _tmpViolationsJson;
            if (_cursor.isNull(_cursorIndexOfViolationsJson)) {
              _tmpViolationsJson = null;
            } else {
              _tmpViolationsJson = _cursor.getString(_cursorIndexOfViolationsJson);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final String _tmpPhotosJson;
            if (_cursor.isNull(_cursorIndexOfPhotosJson)) {
              _tmpPhotosJson = null;
            } else {
              _tmpPhotosJson = _cursor.getString(_cursorIndexOfPhotosJson);
            }
            final String _tmpMapImage;
            if (_cursor.isNull(_cursorIndexOfMapImage)) {
              _tmpMapImage = null;
            } else {
              _tmpMapImage = _cursor.getString(_cursorIndexOfMapImage);
            }
            final SendMode _tmpSendMode;
            _tmpSendMode = __SendMode_stringToEnum(_cursor.getString(_cursorIndexOfSendMode));
            final String _tmpRecipient;
            if (_cursor.isNull(_cursorIndexOfRecipient)) {
              _tmpRecipient = null;
            } else {
              _tmpRecipient = _cursor.getString(_cursorIndexOfRecipient);
            }
            final String _tmpSubject;
            if (_cursor.isNull(_cursorIndexOfSubject)) {
              _tmpSubject = null;
            } else {
              _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
            }
            final String _tmpBody;
            if (_cursor.isNull(_cursorIndexOfBody)) {
              _tmpBody = null;
            } else {
              _tmpBody = _cursor.getString(_cursorIndexOfBody);
            }
            final boolean _tmpIncludeName;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIncludeName);
            _tmpIncludeName = _tmp != 0;
            final boolean _tmpIncludeEmail;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIncludeEmail);
            _tmpIncludeEmail = _tmp_1 != 0;
            final boolean _tmpIncludePhone;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIncludePhone);
            _tmpIncludePhone = _tmp_2 != 0;
            final boolean _tmpIncludeCityState;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIncludeCityState);
            _tmpIncludeCityState = _tmp_3 != 0;
            final ReportStatus _tmpStatus;
            _tmpStatus = __ReportStatus_stringToEnum(_cursor.getString(_cursorIndexOfStatus));
            final String _tmpProviderMessageId;
            if (_cursor.isNull(_cursorIndexOfProviderMessageId)) {
              _tmpProviderMessageId = null;
            } else {
              _tmpProviderMessageId = _cursor.getString(_cursorIndexOfProviderMessageId);
            }
            final Long _tmpSentAt;
            if (_cursor.isNull(_cursorIndexOfSentAt)) {
              _tmpSentAt = null;
            } else {
              // sentAt is a nullable Long. Rows picked here may lack one, since the open statuses
              // include DRAFT.
              _tmpSentAt = _cursor.getLong(_cursorIndexOfSentAt);
            }
            final int _tmpSchemaVersion;
            _tmpSchemaVersion = _cursor.getInt(_cursorIndexOfSchemaVersion);
            final boolean _tmpUrgent;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfUrgent);
            _tmpUrgent = _tmp_4 != 0;
            final String _tmpPrivacyJson;
            if (_cursor.isNull(_cursorIndexOfPrivacyJson)) {
              _tmpPrivacyJson = null;
            } else {
              _tmpPrivacyJson = _cursor.getString(_cursorIndexOfPrivacyJson);
            }
            final String _tmpDraftJson;
            if (_cursor.isNull(_cursorIndexOfDraftJson)) {
              _tmpDraftJson = null;
            } else {
              _tmpDraftJson = _cursor.getString(_cursorIndexOfDraftJson);
            }
            final String _tmpAnalysisJson;
            if (_cursor.isNull(_cursorIndexOfAnalysisJson)) {
              _tmpAnalysisJson = null;
            } else {
              _tmpAnalysisJson = _cursor.getString(_cursorIndexOfAnalysisJson);
            }
            final int _tmpAiAttempts;
            _tmpAiAttempts = _cursor.getInt(_cursorIndexOfAiAttempts);
            final long _tmpAiNextAttemptAt;
            _tmpAiNextAttemptAt = _cursor.getLong(_cursorIndexOfAiNextAttemptAt);
            final String _tmpAiLastError;
            if (_cursor.isNull(_cursorIndexOfAiLastError)) {
              _tmpAiLastError = null;
            } else {
              _tmpAiLastError = _cursor.getString(_cursorIndexOfAiLastError);
            }
            final String _tmpAiModel;
            if (_cursor.isNull(_cursorIndexOfAiModel)) {
              _tmpAiModel = null;
            } else {
              _tmpAiModel = _cursor.getString(_cursorIndexOfAiModel);
            }
            final Long _tmpAiDraftedAt;
            if (_cursor.isNull(_cursorIndexOfAiDraftedAt)) {
              _tmpAiDraftedAt = null;
            } else {
              _tmpAiDraftedAt = _cursor.getLong(_cursorIndexOfAiDraftedAt);
            }
            final Long _tmpAiResolvedAt;
            if (_cursor.isNull(_cursorIndexOfAiResolvedAt)) {
              _tmpAiResolvedAt = null;
            } else {
              _tmpAiResolvedAt = _cursor.getLong(_cursorIndexOfAiResolvedAt);
            }
            final Long _tmpLodgedAt;
            if (_cursor.isNull(_cursorIndexOfLodgedAt)) {
              _tmpLodgedAt = null;
            } else {
              _tmpLodgedAt = _cursor.getLong(_cursorIndexOfLodgedAt);
            }
            final Long _tmpOriginalsPurgedAt;
            if (_cursor.isNull(_cursorIndexOfOriginalsPurgedAt)) {
              _tmpOriginalsPurgedAt = null;
            } else {
              _tmpOriginalsPurgedAt = _cursor.getLong(_cursorIndexOfOriginalsPurgedAt);
            }
            final String _tmpIncidentRef;
            if (_cursor.isNull(_cursorIndexOfIncidentRef)) {
              _tmpIncidentRef = null;
            } else {
              _tmpIncidentRef = _cursor.getString(_cursorIndexOfIncidentRef);
            }
            final String _tmpDevicesJson;
            if (_cursor.isNull(_cursorIndexOfDevicesJson)) {
              _tmpDevicesJson = null;
            } else {
              _tmpDevicesJson = _cursor.getString(_cursorIndexOfDevicesJson);
            }
            final boolean _tmpPublicOptIn;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfPublicOptIn);
            _tmpPublicOptIn = _tmp_5 != 0;
            // Each mapped row is added in cursor order, and the list becomes the method's result
            // once the loop ends.
            _item = new Report(_tmpId,_tmpRef,_tmpCreatedAt,_tmpLat,_tmpLng,_tmpAccuracyM,_tmpAddressRoad,_tmpAddressCity,_tmpAddressState,_tmpAddressCounty,_tmpBrand,_tmpBrandConfidence,_tmpDeviceId,_tmpDeviceIdConfidence,_tmpViolationsJson,_tmpNotes,_tmpPhotosJson,_tmpMapImage,_tmpSendMode,_tmpRecipient,_tmpSubject,_tmpBody,_tmpIncludeName,_tmpIncludeEmail,_tmpIncludePhone,_tmpIncludeCityState,_tmpStatus,_tmpProviderMessageId,_tmpSentAt,_tmpSchemaVersion,_tmpUrgent,_tmpPrivacyJson,_tmpDraftJson,_tmpAnalysisJson,_tmpAiAttempts,_tmpAiNextAttemptAt,_tmpAiLastError,_tmpAiModel,_tmpAiDraftedAt,_tmpAiResolvedAt,_tmpLodgedAt,_tmpOriginalsPurgedAt,_tmpIncidentRef,_tmpDevicesJson,_tmpPublicOptIn);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Both the cursor and the one-shot query are freed here, so each call of this method
          // acquires its own query.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Loads reports past a purge cutoff whose original photos have not yet been purged.
  @Override
  public Object originalsPurgeCandidates(final long cutoff,
      final Continuation<? super List<Report>> $completion) {
    // Age is taken from the first non-null of lodgedAt, sentAt and createdAt. Example: lodgedAt
    // NULL, sentAt 5000, createdAt 1000 and cutoff 3000 gives an age of 5000, which is not below
    // 3000, so the row is skipped even though it was created earlier. Rows with originalsPurgedAt
    // set never match, so setOriginalsPurged removes a row from later results.
    final String _sql = "SELECT * FROM reports WHERE status IN ('SENT','LODGED','AWAITING_CONFIRMATION','HANDED_OFF_TO_MAIL_APP','DRAFTED_GMAIL','RESOLVED') AND originalsPurgedAt IS NULL AND COALESCE(lodgedAt, sentAt, createdAt) < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The age is compared with a strict less-than, so a row whose age equals cutoff waits for a
    // later call.
    _statement.bindLong(_argIndex, cutoff);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Report>>() {
      @Override
      @NonNull
      public List<Report> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRef = CursorUtil.getColumnIndexOrThrow(_cursor, "ref");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
          final int _cursorIndexOfAccuracyM = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracyM");
          final int _cursorIndexOfAddressRoad = CursorUtil.getColumnIndexOrThrow(_cursor, "addressRoad");
          final int _cursorIndexOfAddressCity = CursorUtil.getColumnIndexOrThrow(_cursor, "addressCity");
          final int _cursorIndexOfAddressState = CursorUtil.getColumnIndexOrThrow(_cursor, "addressState");
          final int _cursorIndexOfAddressCounty = CursorUtil.getColumnIndexOrThrow(_cursor, "addressCounty");
          final int _cursorIndexOfBrand = CursorUtil.getColumnIndexOrThrow(_cursor, "brand");
          final int _cursorIndexOfBrandConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "brandConfidence");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfDeviceIdConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceIdConfidence");
          final int _cursorIndexOfViolationsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "violationsJson");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfPhotosJson = CursorUtil.getColumnIndexOrThrow(_cursor, "photosJson");
          final int _cursorIndexOfMapImage = CursorUtil.getColumnIndexOrThrow(_cursor, "mapImage");
          final int _cursorIndexOfSendMode = CursorUtil.getColumnIndexOrThrow(_cursor, "sendMode");
          final int _cursorIndexOfRecipient = CursorUtil.getColumnIndexOrThrow(_cursor, "recipient");
          final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
          final int _cursorIndexOfIncludeName = CursorUtil.getColumnIndexOrThrow(_cursor, "includeName");
          final int _cursorIndexOfIncludeEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "includeEmail");
          final int _cursorIndexOfIncludePhone = CursorUtil.getColumnIndexOrThrow(_cursor, "includePhone");
          final int _cursorIndexOfIncludeCityState = CursorUtil.getColumnIndexOrThrow(_cursor, "includeCityState");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfProviderMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "providerMessageId");
          final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sentAt");
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfUrgent = CursorUtil.getColumnIndexOrThrow(_cursor, "urgent");
          final int _cursorIndexOfPrivacyJson = CursorUtil.getColumnIndexOrThrow(_cursor, "privacyJson");
          final int _cursorIndexOfDraftJson = CursorUtil.getColumnIndexOrThrow(_cursor, "draftJson");
          final int _cursorIndexOfAnalysisJson = CursorUtil.getColumnIndexOrThrow(_cursor, "analysisJson");
          final int _cursorIndexOfAiAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "aiAttempts");
          final int _cursorIndexOfAiNextAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiNextAttemptAt");
          final int _cursorIndexOfAiLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "aiLastError");
          final int _cursorIndexOfAiModel = CursorUtil.getColumnIndexOrThrow(_cursor, "aiModel");
          final int _cursorIndexOfAiDraftedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiDraftedAt");
          final int _cursorIndexOfAiResolvedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiResolvedAt");
          final int _cursorIndexOfLodgedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lodgedAt");
          final int _cursorIndexOfOriginalsPurgedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "originalsPurgedAt");
          final int _cursorIndexOfIncidentRef = CursorUtil.getColumnIndexOrThrow(_cursor, "incidentRef");
          final int _cursorIndexOfDevicesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "devicesJson");
          final int _cursorIndexOfPublicOptIn = CursorUtil.getColumnIndexOrThrow(_cursor, "publicOptIn");
          final List<Report> _result = new ArrayList<Report>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Report _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpRef;
            if (_cursor.isNull(_cursorIndexOfRef)) {
              _tmpRef = null;
            } else {
              _tmpRef = _cursor.getString(_cursorIndexOfRef);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Double _tmpLat;
            if (_cursor.isNull(_cursorIndexOfLat)) {
              _tmpLat = null;
            } else {
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            }
            final Double _tmpLng;
            if (_cursor.isNull(_cursorIndexOfLng)) {
              _tmpLng = null;
            } else {
              _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
            }
            final Float _tmpAccuracyM;
            if (_cursor.isNull(_cursorIndexOfAccuracyM)) {
              _tmpAccuracyM = null;
            } else {
              _tmpAccuracyM = _cursor.getFloat(_cursorIndexOfAccuracyM);
            }
            final String _tmpAddressRoad;
            if (_cursor.isNull(_cursorIndexOfAddressRoad)) {
              _tmpAddressRoad = null;
            } else {
              _tmpAddressRoad = _cursor.getString(_cursorIndexOfAddressRoad);
            }
            final String _tmpAddressCity;
            if (_cursor.isNull(_cursorIndexOfAddressCity)) {
              _tmpAddressCity = null;
            } else {
              _tmpAddressCity = _cursor.getString(_cursorIndexOfAddressCity);
            }
            final String _tmpAddressState;
            if (_cursor.isNull(_cursorIndexOfAddressState)) {
              _tmpAddressState = null;
            } else {
              _tmpAddressState = _cursor.getString(_cursorIndexOfAddressState);
            }
            final String _tmpAddressCounty;
            if (_cursor.isNull(_cursorIndexOfAddressCounty)) {
              _tmpAddressCounty = null;
            } else {
              _tmpAddressCounty = _cursor.getString(_cursorIndexOfAddressCounty);
            }
            final String _tmpBrand;
            if (_cursor.isNull(_cursorIndexOfBrand)) {
              _tmpBrand = null;
            } else {
              _tmpBrand = _cursor.getString(_cursorIndexOfBrand);
            }
            final Float _tmpBrandConfidence;
            if (_cursor.isNull(_cursorIndexOfBrandConfidence)) {
              _tmpBrandConfidence = null;
            } else {
              _tmpBrandConfidence = _cursor.getFloat(_cursorIndexOfBrandConfidence);
            }
            final String _tmpDeviceId;
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _tmpDeviceId = null;
            } else {
              _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            final Float _tmpDeviceIdConfidence;
            if (_cursor.isNull(_cursorIndexOfDeviceIdConfidence)) {
              _tmpDeviceIdConfidence = null;
            } else {
              _tmpDeviceIdConfidence = _cursor.getFloat(_cursorIndexOfDeviceIdConfidence);
            }
            final String _tmpViolationsJson;
            if (_cursor.isNull(_cursorIndexOfViolationsJson)) {
              _tmpViolationsJson = null;
            } else {
              _tmpViolationsJson = _cursor.getString(_cursorIndexOfViolationsJson);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final String _tmpPhotosJson;
            if (_cursor.isNull(_cursorIndexOfPhotosJson)) {
              _tmpPhotosJson = null;
            } else {
              // photosJson may be null here; the query does not filter on it, so a candidate can
              // have no photo list.
              _tmpPhotosJson = _cursor.getString(_cursorIndexOfPhotosJson);
            }
            final String _tmpMapImage;
            if (_cursor.isNull(_cursorIndexOfMapImage)) {
              _tmpMapImage = null;
            } else {
              _tmpMapImage = _cursor.getString(_cursorIndexOfMapImage);
            }
            final SendMode _tmpSendMode;
            _tmpSendMode = __SendMode_stringToEnum(_cursor.getString(_cursorIndexOfSendMode));
            final String _tmpRecipient;
            if (_cursor.isNull(_cursorIndexOfRecipient)) {
              _tmpRecipient = null;
            } else {
              _tmpRecipient = _cursor.getString(_cursorIndexOfRecipient);
            }
            final String _tmpSubject;
            if (_cursor.isNull(_cursorIndexOfSubject)) {
              _tmpSubject = null;
            } else {
              _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
            }
            final String _tmpBody;
            if (_cursor.isNull(_cursorIndexOfBody)) {
              _tmpBody = null;
            } else {
              _tmpBody = _cursor.getString(_cursorIndexOfBody);
            }
            final boolean _tmpIncludeName;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIncludeName);
            _tmpIncludeName = _tmp != 0;
            final boolean _tmpIncludeEmail;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIncludeEmail);
            _tmpIncludeEmail = _tmp_1 != 0;
            final boolean _tmpIncludePhone;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIncludePhone);
            _tmpIncludePhone = _tmp_2 != 0;
            final boolean _tmpIncludeCityState;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIncludeCityState);
            _tmpIncludeCityState = _tmp_3 != 0;
            final ReportStatus _tmpStatus;
            _tmpStatus = __ReportStatus_stringToEnum(_cursor.getString(_cursorIndexOfStatus));
            final String _tmpProviderMessageId;
            if (_cursor.isNull(_cursorIndexOfProviderMessageId)) {
              _tmpProviderMessageId = null;
            } else {
              _tmpProviderMessageId = _cursor.getString(_cursorIndexOfProviderMessageId);
            }
            final Long _tmpSentAt;
            if (_cursor.isNull(_cursorIndexOfSentAt)) {
              _tmpSentAt = null;
            } else {
              _tmpSentAt = _cursor.getLong(_cursorIndexOfSentAt);
            }
            final int _tmpSchemaVersion;
            _tmpSchemaVersion = _cursor.getInt(_cursorIndexOfSchemaVersion);
            final boolean _tmpUrgent;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfUrgent);
            _tmpUrgent = _tmp_4 != 0;
            final String _tmpPrivacyJson;
            if (_cursor.isNull(_cursorIndexOfPrivacyJson)) {
              _tmpPrivacyJson = null;
            } else {
              _tmpPrivacyJson = _cursor.getString(_cursorIndexOfPrivacyJson);
            }
            final String _tmpDraftJson;
            if (_cursor.isNull(_cursorIndexOfDraftJson)) {
              _tmpDraftJson = null;
            } else {
              _tmpDraftJson = _cursor.getString(_cursorIndexOfDraftJson);
            }
            final String _tmpAnalysisJson;
            if (_cursor.isNull(_cursorIndexOfAnalysisJson)) {
              _tmpAnalysisJson = null;
            } else {
              _tmpAnalysisJson = _cursor.getString(_cursorIndexOfAnalysisJson);
            }
            final int _tmpAiAttempts;
            _tmpAiAttempts = _cursor.getInt(_cursorIndexOfAiAttempts);
            final long _tmpAiNextAttemptAt;
            _tmpAiNextAttemptAt = _cursor.getLong(_cursorIndexOfAiNextAttemptAt);
            final String _tmpAiLastError;
            if (_cursor.isNull(_cursorIndexOfAiLastError)) {
              _tmpAiLastError = null;
            } else {
              _tmpAiLastError = _cursor.getString(_cursorIndexOfAiLastError);
            }
            final String _tmpAiModel;
            if (_cursor.isNull(_cursorIndexOfAiModel)) {
              _tmpAiModel = null;
            } else {
              _tmpAiModel = _cursor.getString(_cursorIndexOfAiModel);
            }
            final Long _tmpAiDraftedAt;
            if (_cursor.isNull(_cursorIndexOfAiDraftedAt)) {
              _tmpAiDraftedAt = null;
            } else {
              _tmpAiDraftedAt = _cursor.getLong(_cursorIndexOfAiDraftedAt);
            }
            final Long _tmpAiResolvedAt;
            if (_cursor.isNull(_cursorIndexOfAiResolvedAt)) {
              _tmpAiResolvedAt = null;
            } else {
              _tmpAiResolvedAt = _cursor.getLong(_cursorIndexOfAiResolvedAt);
            }
            final Long _tmpLodgedAt;
            if (_cursor.isNull(_cursorIndexOfLodgedAt)) {
              _tmpLodgedAt = null;
            } else {
              // When lodgedAt is null, the query fell back to sentAt or createdAt to judge this
              // row's age.
              _tmpLodgedAt = _cursor.getLong(_cursorIndexOfLodgedAt);
            }
            final Long _tmpOriginalsPurgedAt;
            if (_cursor.isNull(_cursorIndexOfOriginalsPurgedAt)) {
              _tmpOriginalsPurgedAt = null;
            } else {
              // originalsPurgedAt is null for every row this query returns, yet it is still mapped
              // like every other column.
              _tmpOriginalsPurgedAt = _cursor.getLong(_cursorIndexOfOriginalsPurgedAt);
            }
            final String _tmpIncidentRef;
            if (_cursor.isNull(_cursorIndexOfIncidentRef)) {
              _tmpIncidentRef = null;
            } else {
              _tmpIncidentRef = _cursor.getString(_cursorIndexOfIncidentRef);
            }
            final String _tmpDevicesJson;
            if (_cursor.isNull(_cursorIndexOfDevicesJson)) {
              _tmpDevicesJson = null;
            } else {
              _tmpDevicesJson = _cursor.getString(_cursorIndexOfDevicesJson);
            }
            final boolean _tmpPublicOptIn;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfPublicOptIn);
            _tmpPublicOptIn = _tmp_5 != 0;
            _item = new Report(_tmpId,_tmpRef,_tmpCreatedAt,_tmpLat,_tmpLng,_tmpAccuracyM,_tmpAddressRoad,_tmpAddressCity,_tmpAddressState,_tmpAddressCounty,_tmpBrand,_tmpBrandConfidence,_tmpDeviceId,_tmpDeviceIdConfidence,_tmpViolationsJson,_tmpNotes,_tmpPhotosJson,_tmpMapImage,_tmpSendMode,_tmpRecipient,_tmpSubject,_tmpBody,_tmpIncludeName,_tmpIncludeEmail,_tmpIncludePhone,_tmpIncludeCityState,_tmpStatus,_tmpProviderMessageId,_tmpSentAt,_tmpSchemaVersion,_tmpUrgent,_tmpPrivacyJson,_tmpDraftJson,_tmpAnalysisJson,_tmpAiAttempts,_tmpAiNextAttemptAt,_tmpAiLastError,_tmpAiModel,_tmpAiDraftedAt,_tmpAiResolvedAt,_tmpLodgedAt,_tmpOriginalsPurgedAt,_tmpIncidentRef,_tmpDevicesJson,_tmpPublicOptIn);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns up to limit pending drafts whose next attempt time has arrived, oldest createdAt
  // first.
  @Override
  public Object dueDrafts(final long now, final int limit,
      final Continuation<? super List<Report>> $completion) {
    // aiNextAttemptAt <= ? is inclusive. Example: with now 1000 and three AI_PENDING rows due at
    // 0, 900 and 1500, the first two are returned. With limit 1, only the one of those two with
    // the smaller createdAt is returned.
    final String _sql = "SELECT * FROM reports WHERE status = 'AI_PENDING' AND aiNextAttemptAt <= ? ORDER BY createdAt LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // now is compared directly with aiNextAttemptAt, so it must use the same time units as the
    // values written by setDraftRetry.
    _statement.bindLong(_argIndex, now);
    _argIndex = 2;
    // limit is bound as a long. SQLite treats a negative LIMIT as no limit, and 0 returns an empty
    // list.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Report>>() {
      @Override
      @NonNull
      public List<Report> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRef = CursorUtil.getColumnIndexOrThrow(_cursor, "ref");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
          final int _cursorIndexOfAccuracyM = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracyM");
          final int _cursorIndexOfAddressRoad = CursorUtil.getColumnIndexOrThrow(_cursor, "addressRoad");
          final int _cursorIndexOfAddressCity = CursorUtil.getColumnIndexOrThrow(_cursor, "addressCity");
          final int _cursorIndexOfAddressState = CursorUtil.getColumnIndexOrThrow(_cursor, "addressState");
          final int _cursorIndexOfAddressCounty = CursorUtil.getColumnIndexOrThrow(_cursor, "addressCounty");
          final int _cursorIndexOfBrand = CursorUtil.getColumnIndexOrThrow(_cursor, "brand");
          final int _cursorIndexOfBrandConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "brandConfidence");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfDeviceIdConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceIdConfidence");
          final int _cursorIndexOfViolationsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "violationsJson");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfPhotosJson = CursorUtil.getColumnIndexOrThrow(_cursor, "photosJson");
          final int _cursorIndexOfMapImage = CursorUtil.getColumnIndexOrThrow(_cursor, "mapImage");
          final int _cursorIndexOfSendMode = CursorUtil.getColumnIndexOrThrow(_cursor, "sendMode");
          final int _cursorIndexOfRecipient = CursorUtil.getColumnIndexOrThrow(_cursor, "recipient");
          final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
          final int _cursorIndexOfIncludeName = CursorUtil.getColumnIndexOrThrow(_cursor, "includeName");
          final int _cursorIndexOfIncludeEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "includeEmail");
          final int _cursorIndexOfIncludePhone = CursorUtil.getColumnIndexOrThrow(_cursor, "includePhone");
          final int _cursorIndexOfIncludeCityState = CursorUtil.getColumnIndexOrThrow(_cursor, "includeCityState");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfProviderMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "providerMessageId");
          final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sentAt");
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfUrgent = CursorUtil.getColumnIndexOrThrow(_cursor, "urgent");
          final int _cursorIndexOfPrivacyJson = CursorUtil.getColumnIndexOrThrow(_cursor, "privacyJson");
          final int _cursorIndexOfDraftJson = CursorUtil.getColumnIndexOrThrow(_cursor, "draftJson");
          final int _cursorIndexOfAnalysisJson = CursorUtil.getColumnIndexOrThrow(_cursor, "analysisJson");
          final int _cursorIndexOfAiAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "aiAttempts");
          final int _cursorIndexOfAiNextAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiNextAttemptAt");
          final int _cursorIndexOfAiLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "aiLastError");
          final int _cursorIndexOfAiModel = CursorUtil.getColumnIndexOrThrow(_cursor, "aiModel");
          final int _cursorIndexOfAiDraftedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiDraftedAt");
          final int _cursorIndexOfAiResolvedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiResolvedAt");
          final int _cursorIndexOfLodgedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lodgedAt");
          final int _cursorIndexOfOriginalsPurgedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "originalsPurgedAt");
          final int _cursorIndexOfIncidentRef = CursorUtil.getColumnIndexOrThrow(_cursor, "incidentRef");
          final int _cursorIndexOfDevicesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "devicesJson");
          final int _cursorIndexOfPublicOptIn = CursorUtil.getColumnIndexOrThrow(_cursor, "publicOptIn");
          final List<Report> _result = new ArrayList<Report>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Report _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpRef;
            if (_cursor.isNull(_cursorIndexOfRef)) {
              _tmpRef = null;
            } else {
              _tmpRef = _cursor.getString(_cursorIndexOfRef);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Double _tmpLat;
            if (_cursor.isNull(_cursorIndexOfLat)) {
              _tmpLat = null;
            } else {
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            }
            final Double _tmpLng;
            if (_cursor.isNull(_cursorIndexOfLng)) {
              _tmpLng = null;
            } else {
              _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
            }
            final Float _tmpAccuracyM;
            if (_cursor.isNull(_cursorIndexOfAccuracyM)) {
              _tmpAccuracyM = null;
            } else {
              _tmpAccuracyM = _cursor.getFloat(_cursorIndexOfAccuracyM);
            }
            final String _tmpAddressRoad;
            if (_cursor.isNull(_cursorIndexOfAddressRoad)) {
              _tmpAddressRoad = null;
            } else {
              _tmpAddressRoad = _cursor.getString(_cursorIndexOfAddressRoad);
            }
            final String _tmpAddressCity;
            if (_cursor.isNull(_cursorIndexOfAddressCity)) {
              _tmpAddressCity = null;
            } else {
              _tmpAddressCity = _cursor.getString(_cursorIndexOfAddressCity);
            }
            final String _tmpAddressState;
            if (_cursor.isNull(_cursorIndexOfAddressState)) {
              _tmpAddressState = null;
            } else {
              _tmpAddressState = _cursor.getString(_cursorIndexOfAddressState);
            }
            final String _tmpAddressCounty;
            if (_cursor.isNull(_cursorIndexOfAddressCounty)) {
              _tmpAddressCounty = null;
            } else {
              _tmpAddressCounty = _cursor.getString(_cursorIndexOfAddressCounty);
            }
            final String _tmpBrand;
            if (_cursor.isNull(_cursorIndexOfBrand)) {
              _tmpBrand = null;
            } else {
              _tmpBrand = _cursor.getString(_cursorIndexOfBrand);
            }
            final Float _tmpBrandConfidence;
            if (_cursor.isNull(_cursorIndexOfBrandConfidence)) {
              _tmpBrandConfidence = null;
            } else {
              _tmpBrandConfidence = _cursor.getFloat(_cursorIndexOfBrandConfidence);
            }
            final String _tmpDeviceId;
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _tmpDeviceId = null;
            } else {
              _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            final Float _tmpDeviceIdConfidence;
            if (_cursor.isNull(_cursorIndexOfDeviceIdConfidence)) {
              _tmpDeviceIdConfidence = null;
            } else {
              _tmpDeviceIdConfidence = _cursor.getFloat(_cursorIndexOfDeviceIdConfidence);
            }
            final String _tmpViolationsJson;
            if (_cursor.isNull(_cursorIndexOfViolationsJson)) {
              _tmpViolationsJson = null;
            } else {
              _tmpViolationsJson = _cursor.getString(_cursorIndexOfViolationsJson);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final String _tmpPhotosJson;
            if (_cursor.isNull(_cursorIndexOfPhotosJson)) {
              _tmpPhotosJson = null;
            } else {
              _tmpPhotosJson = _cursor.getString(_cursorIndexOfPhotosJson);
            }
            final String _tmpMapImage;
            if (_cursor.isNull(_cursorIndexOfMapImage)) {
              _tmpMapImage = null;
            } else {
              _tmpMapImage = _cursor.getString(_cursorIndexOfMapImage);
            }
            final SendMode _tmpSendMode;
            _tmpSendMode = __SendMode_stringToEnum(_cursor.getString(_cursorIndexOfSendMode));
            final String _tmpRecipient;
            if (_cursor.isNull(_cursorIndexOfRecipient)) {
              _tmpRecipient = null;
            } else {
              _tmpRecipient = _cursor.getString(_cursorIndexOfRecipient);
            }
            final String _tmpSubject;
            if (_cursor.isNull(_cursorIndexOfSubject)) {
              _tmpSubject = null;
            } else {
              _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
            }
            final String _tmpBody;
            if (_cursor.isNull(_cursorIndexOfBody)) {
              _tmpBody = null;
            } else {
              _tmpBody = _cursor.getString(_cursorIndexOfBody);
            }
            final boolean _tmpIncludeName;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIncludeName);
            _tmpIncludeName = _tmp != 0;
            final boolean _tmpIncludeEmail;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIncludeEmail);
            _tmpIncludeEmail = _tmp_1 != 0;
            final boolean _tmpIncludePhone;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIncludePhone);
            _tmpIncludePhone = _tmp_2 != 0;
            final boolean _tmpIncludeCityState;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIncludeCityState);
            _tmpIncludeCityState = _tmp_3 != 0;
            final ReportStatus _tmpStatus;
            _tmpStatus = __ReportStatus_stringToEnum(_cursor.getString(_cursorIndexOfStatus));
            final String _tmpProviderMessageId;
            if (_cursor.isNull(_cursorIndexOfProviderMessageId)) {
              _tmpProviderMessageId = null;
            } else {
              _tmpProviderMessageId = _cursor.getString(_cursorIndexOfProviderMessageId);
            }
            final Long _tmpSentAt;
            if (_cursor.isNull(_cursorIndexOfSentAt)) {
              _tmpSentAt = null;
            } else {
              _tmpSentAt = _cursor.getLong(_cursorIndexOfSentAt);
            }
            final int _tmpSchemaVersion;
            _tmpSchemaVersion = _cursor.getInt(_cursorIndexOfSchemaVersion);
            final boolean _tmpUrgent;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfUrgent);
            _tmpUrgent = _tmp_4 != 0;
            final String _tmpPrivacyJson;
            if (_cursor.isNull(_cursorIndexOfPrivacyJson)) {
              _tmpPrivacyJson = null;
            } else {
              _tmpPrivacyJson = _cursor.getString(_cursorIndexOfPrivacyJson);
            }
            final String _tmpDraftJson;
            if (_cursor.isNull(_cursorIndexOfDraftJson)) {
              _tmpDraftJson = null;
            } else {
              _tmpDraftJson = _cursor.getString(_cursorIndexOfDraftJson);
            }
            final String _tmpAnalysisJson;
            if (_cursor.isNull(_cursorIndexOfAnalysisJson)) {
              _tmpAnalysisJson = null;
            } else {
              _tmpAnalysisJson = _cursor.getString(_cursorIndexOfAnalysisJson);
            }
            final int _tmpAiAttempts;
            // The query does not filter on aiAttempts, so rows with any attempt count are
            // returned.
            _tmpAiAttempts = _cursor.getInt(_cursorIndexOfAiAttempts);
            final long _tmpAiNextAttemptAt;
            _tmpAiNextAttemptAt = _cursor.getLong(_cursorIndexOfAiNextAttemptAt);
            final String _tmpAiLastError;
            if (_cursor.isNull(_cursorIndexOfAiLastError)) {
              _tmpAiLastError = null;
            } else {
              _tmpAiLastError = _cursor.getString(_cursorIndexOfAiLastError);
            }
            final String _tmpAiModel;
            if (_cursor.isNull(_cursorIndexOfAiModel)) {
              _tmpAiModel = null;
            } else {
              _tmpAiModel = _cursor.getString(_cursorIndexOfAiModel);
            }
            final Long _tmpAiDraftedAt;
            if (_cursor.isNull(_cursorIndexOfAiDraftedAt)) {
              _tmpAiDraftedAt = null;
            } else {
              _tmpAiDraftedAt = _cursor.getLong(_cursorIndexOfAiDraftedAt);
            }
            final Long _tmpAiResolvedAt;
            if (_cursor.isNull(_cursorIndexOfAiResolvedAt)) {
              _tmpAiResolvedAt = null;
            } else {
              _tmpAiResolvedAt = _cursor.getLong(_cursorIndexOfAiResolvedAt);
            }
            final Long _tmpLodgedAt;
            if (_cursor.isNull(_cursorIndexOfLodgedAt)) {
              _tmpLodgedAt = null;
            } else {
              _tmpLodgedAt = _cursor.getLong(_cursorIndexOfLodgedAt);
            }
            final Long _tmpOriginalsPurgedAt;
            if (_cursor.isNull(_cursorIndexOfOriginalsPurgedAt)) {
              _tmpOriginalsPurgedAt = null;
            } else {
              _tmpOriginalsPurgedAt = _cursor.getLong(_cursorIndexOfOriginalsPurgedAt);
            }
            final String _tmpIncidentRef;
            if (_cursor.isNull(_cursorIndexOfIncidentRef)) {
              _tmpIncidentRef = null;
            } else {
              _tmpIncidentRef = _cursor.getString(_cursorIndexOfIncidentRef);
            }
            final String _tmpDevicesJson;
            if (_cursor.isNull(_cursorIndexOfDevicesJson)) {
              _tmpDevicesJson = null;
            } else {
              _tmpDevicesJson = _cursor.getString(_cursorIndexOfDevicesJson);
            }
            final boolean _tmpPublicOptIn;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfPublicOptIn);
            _tmpPublicOptIn = _tmp_5 != 0;
            _item = new Report(_tmpId,_tmpRef,_tmpCreatedAt,_tmpLat,_tmpLng,_tmpAccuracyM,_tmpAddressRoad,_tmpAddressCity,_tmpAddressState,_tmpAddressCounty,_tmpBrand,_tmpBrandConfidence,_tmpDeviceId,_tmpDeviceIdConfidence,_tmpViolationsJson,_tmpNotes,_tmpPhotosJson,_tmpMapImage,_tmpSendMode,_tmpRecipient,_tmpSubject,_tmpBody,_tmpIncludeName,_tmpIncludeEmail,_tmpIncludePhone,_tmpIncludeCityState,_tmpStatus,_tmpProviderMessageId,_tmpSentAt,_tmpSchemaVersion,_tmpUrgent,_tmpPrivacyJson,_tmpDraftJson,_tmpAnalysisJson,_tmpAiAttempts,_tmpAiNextAttemptAt,_tmpAiLastError,_tmpAiModel,_tmpAiDraftedAt,_tmpAiResolvedAt,_tmpLodgedAt,_tmpOriginalsPurgedAt,_tmpIncidentRef,_tmpDevicesJson,_tmpPublicOptIn);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the earliest aiNextAttemptAt among AI_PENDING rows, or null when there are none.
  @Override
  public Object nextDraftAttemptAt(final Continuation<? super Long> $completion) {
    // MIN without GROUP BY yields exactly one row, and that row holds NULL when no pending rows
    // exist. Example: pending rows due at 4000 and 2500 give 2500.
    final String _sql = "SELECT MIN(aiNextAttemptAt) FROM reports WHERE status = 'AI_PENDING'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      @Nullable
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          // A NULL aggregate and a cursor with no rows both map to a null result.
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              // The minimum is read from column 0, the only column selected.
              _result = _cursor.getLong(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Emits the number of rows in AI_PENDING or AI_READY, and emits again after every change to the
  // reports table.
  @Override
  public Flow<Integer> observeDraftCount() {
    // COUNT(*) returns a number even over zero rows, so the emitted value is 0 rather than null
    // when no drafts exist.
    final String _sql = "SELECT COUNT(*) FROM reports WHERE status IN ('AI_PENDING','AI_READY')";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"reports"}, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              // The count is read from column 0 as an int.
              _result = _cursor.getInt(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // As in observeAll, the query lives until the callable is finalized, because each
      // invalidation runs it again.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Loads all drafts, pending or ready, newest createdAt first, in one read.
  @Override
  public Object drafts(final Continuation<? super List<Report>> $completion) {
    // Uses the same status set as observeDraftCount, so for the same table state this list's size
    // equals the count that Flow emits.
    final String _sql = "SELECT * FROM reports WHERE status IN ('AI_PENDING','AI_READY') ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Report>>() {
      @Override
      @NonNull
      public List<Report> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRef = CursorUtil.getColumnIndexOrThrow(_cursor, "ref");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
          final int _cursorIndexOfAccuracyM = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracyM");
          final int _cursorIndexOfAddressRoad = CursorUtil.getColumnIndexOrThrow(_cursor, "addressRoad");
          final int _cursorIndexOfAddressCity = CursorUtil.getColumnIndexOrThrow(_cursor, "addressCity");
          final int _cursorIndexOfAddressState = CursorUtil.getColumnIndexOrThrow(_cursor, "addressState");
          final int _cursorIndexOfAddressCounty = CursorUtil.getColumnIndexOrThrow(_cursor, "addressCounty");
          final int _cursorIndexOfBrand = CursorUtil.getColumnIndexOrThrow(_cursor, "brand");
          final int _cursorIndexOfBrandConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "brandConfidence");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfDeviceIdConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceIdConfidence");
          final int _cursorIndexOfViolationsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "violationsJson");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfPhotosJson = CursorUtil.getColumnIndexOrThrow(_cursor, "photosJson");
          final int _cursorIndexOfMapImage = CursorUtil.getColumnIndexOrThrow(_cursor, "mapImage");
          final int _cursorIndexOfSendMode = CursorUtil.getColumnIndexOrThrow(_cursor, "sendMode");
          final int _cursorIndexOfRecipient = CursorUtil.getColumnIndexOrThrow(_cursor, "recipient");
          final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
          final int _cursorIndexOfIncludeName = CursorUtil.getColumnIndexOrThrow(_cursor, "includeName");
          final int _cursorIndexOfIncludeEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "includeEmail");
          final int _cursorIndexOfIncludePhone = CursorUtil.getColumnIndexOrThrow(_cursor, "includePhone");
          final int _cursorIndexOfIncludeCityState = CursorUtil.getColumnIndexOrThrow(_cursor, "includeCityState");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfProviderMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "providerMessageId");
          final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sentAt");
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfUrgent = CursorUtil.getColumnIndexOrThrow(_cursor, "urgent");
          final int _cursorIndexOfPrivacyJson = CursorUtil.getColumnIndexOrThrow(_cursor, "privacyJson");
          final int _cursorIndexOfDraftJson = CursorUtil.getColumnIndexOrThrow(_cursor, "draftJson");
          final int _cursorIndexOfAnalysisJson = CursorUtil.getColumnIndexOrThrow(_cursor, "analysisJson");
          final int _cursorIndexOfAiAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "aiAttempts");
          final int _cursorIndexOfAiNextAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiNextAttemptAt");
          final int _cursorIndexOfAiLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "aiLastError");
          final int _cursorIndexOfAiModel = CursorUtil.getColumnIndexOrThrow(_cursor, "aiModel");
          final int _cursorIndexOfAiDraftedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiDraftedAt");
          final int _cursorIndexOfAiResolvedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiResolvedAt");
          final int _cursorIndexOfLodgedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lodgedAt");
          final int _cursorIndexOfOriginalsPurgedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "originalsPurgedAt");
          final int _cursorIndexOfIncidentRef = CursorUtil.getColumnIndexOrThrow(_cursor, "incidentRef");
          final int _cursorIndexOfDevicesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "devicesJson");
          final int _cursorIndexOfPublicOptIn = CursorUtil.getColumnIndexOrThrow(_cursor, "publicOptIn");
          final List<Report> _result = new ArrayList<Report>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Report _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpRef;
            if (_cursor.isNull(_cursorIndexOfRef)) {
              _tmpRef = null;
            } else {
              _tmpRef = _cursor.getString(_cursorIndexOfRef);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Double _tmpLat;
            if (_cursor.isNull(_cursorIndexOfLat)) {
              _tmpLat = null;
            } else {
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            }
            final Double _tmpLng;
            if (_cursor.isNull(_cursorIndexOfLng)) {
              _tmpLng = null;
            } else {
              _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
            }
            final Float _tmpAccuracyM;
            if (_cursor.isNull(_cursorIndexOfAccuracyM)) {
              _tmpAccuracyM = null;
            } else {
              _tmpAccuracyM = _cursor.getFloat(_cursorIndexOfAccuracyM);
            }
            final String _tmpAddressRoad;
            if (_cursor.isNull(_cursorIndexOfAddressRoad)) {
              _tmpAddressRoad = null;
            } else {
              _tmpAddressRoad = _cursor.getString(_cursorIndexOfAddressRoad);
            }
            final String _tmpAddressCity;
            if (_cursor.isNull(_cursorIndexOfAddressCity)) {
              _tmpAddressCity = null;
            } else {
              _tmpAddressCity = _cursor.getString(_cursorIndexOfAddressCity);
            }
            final String _tmpAddressState;
            if (_cursor.isNull(_cursorIndexOfAddressState)) {
              _tmpAddressState = null;
            } else {
              _tmpAddressState = _cursor.getString(_cursorIndexOfAddressState);
            }
            final String _tmpAddressCounty;
            if (_cursor.isNull(_cursorIndexOfAddressCounty)) {
              _tmpAddressCounty = null;
            } else {
              _tmpAddressCounty = _cursor.getString(_cursorIndexOfAddressCounty);
            }
            final String _tmpBrand;
            if (_cursor.isNull(_cursorIndexOfBrand)) {
              _tmpBrand = null;
            } else {
              _tmpBrand = _cursor.getString(_cursorIndexOfBrand);
            }
            final Float _tmpBrandConfidence;
            if (_cursor.isNull(_cursorIndexOfBrandConfidence)) {
              _tmpBrandConfidence = null;
            } else {
              _tmpBrandConfidence = _cursor.getFloat(_cursorIndexOfBrandConfidence);
            }
            final String _tmpDeviceId;
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _tmpDeviceId = null;
            } else {
              _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            final Float _tmpDeviceIdConfidence;
            if (_cursor.isNull(_cursorIndexOfDeviceIdConfidence)) {
              _tmpDeviceIdConfidence = null;
            } else {
              _tmpDeviceIdConfidence = _cursor.getFloat(_cursorIndexOfDeviceIdConfidence);
            }
            final String _tmpViolationsJson;
            if (_cursor.isNull(_cursorIndexOfViolationsJson)) {
              _tmpViolationsJson = null;
            } else {
              _tmpViolationsJson = _cursor.getString(_cursorIndexOfViolationsJson);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final String _tmpPhotosJson;
            if (_cursor.isNull(_cursorIndexOfPhotosJson)) {
              _tmpPhotosJson = null;
            } else {
              _tmpPhotosJson = _cursor.getString(_cursorIndexOfPhotosJson);
            }
            final String _tmpMapImage;
            if (_cursor.isNull(_cursorIndexOfMapImage)) {
              _tmpMapImage = null;
            } else {
              _tmpMapImage = _cursor.getString(_cursorIndexOfMapImage);
            }
            final SendMode _tmpSendMode;
            _tmpSendMode = __SendMode_stringToEnum(_cursor.getString(_cursorIndexOfSendMode));
            final String _tmpRecipient;
            if (_cursor.isNull(_cursorIndexOfRecipient)) {
              _tmpRecipient = null;
            } else {
              _tmpRecipient = _cursor.getString(_cursorIndexOfRecipient);
            }
            final String _tmpSubject;
            if (_cursor.isNull(_cursorIndexOfSubject)) {
              _tmpSubject = null;
            } else {
              _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
            }
            final String _tmpBody;
            if (_cursor.isNull(_cursorIndexOfBody)) {
              _tmpBody = null;
            } else {
              _tmpBody = _cursor.getString(_cursorIndexOfBody);
            }
            final boolean _tmpIncludeName;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIncludeName);
            _tmpIncludeName = _tmp != 0;
            final boolean _tmpIncludeEmail;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIncludeEmail);
            _tmpIncludeEmail = _tmp_1 != 0;
            final boolean _tmpIncludePhone;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIncludePhone);
            _tmpIncludePhone = _tmp_2 != 0;
            final boolean _tmpIncludeCityState;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIncludeCityState);
            _tmpIncludeCityState = _tmp_3 != 0;
            final ReportStatus _tmpStatus;
            _tmpStatus = __ReportStatus_stringToEnum(_cursor.getString(_cursorIndexOfStatus));
            final String _tmpProviderMessageId;
            if (_cursor.isNull(_cursorIndexOfProviderMessageId)) {
              _tmpProviderMessageId = null;
            } else {
              _tmpProviderMessageId = _cursor.getString(_cursorIndexOfProviderMessageId);
            }
            final Long _tmpSentAt;
            if (_cursor.isNull(_cursorIndexOfSentAt)) {
              _tmpSentAt = null;
            } else {
              _tmpSentAt = _cursor.getLong(_cursorIndexOfSentAt);
            }
            final int _tmpSchemaVersion;
            _tmpSchemaVersion = _cursor.getInt(_cursorIndexOfSchemaVersion);
            final boolean _tmpUrgent;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfUrgent);
            _tmpUrgent = _tmp_4 != 0;
            final String _tmpPrivacyJson;
            if (_cursor.isNull(_cursorIndexOfPrivacyJson)) {
              _tmpPrivacyJson = null;
            } else {
              _tmpPrivacyJson = _cursor.getString(_cursorIndexOfPrivacyJson);
            }
            final String _tmpDraftJson;
            if (_cursor.isNull(_cursorIndexOfDraftJson)) {
              _tmpDraftJson = null;
            } else {
              _tmpDraftJson = _cursor.getString(_cursorIndexOfDraftJson);
            }
            final String _tmpAnalysisJson;
            if (_cursor.isNull(_cursorIndexOfAnalysisJson)) {
              _tmpAnalysisJson = null;
            } else {
              _tmpAnalysisJson = _cursor.getString(_cursorIndexOfAnalysisJson);
            }
            final int _tmpAiAttempts;
            _tmpAiAttempts = _cursor.getInt(_cursorIndexOfAiAttempts);
            final long _tmpAiNextAttemptAt;
            _tmpAiNextAttemptAt = _cursor.getLong(_cursorIndexOfAiNextAttemptAt);
            final String _tmpAiLastError;
            if (_cursor.isNull(_cursorIndexOfAiLastError)) {
              _tmpAiLastError = null;
            } else {
              _tmpAiLastError = _cursor.getString(_cursorIndexOfAiLastError);
            }
            final String _tmpAiModel;
            if (_cursor.isNull(_cursorIndexOfAiModel)) {
              _tmpAiModel = null;
            } else {
              _tmpAiModel = _cursor.getString(_cursorIndexOfAiModel);
            }
            final Long _tmpAiDraftedAt;
            if (_cursor.isNull(_cursorIndexOfAiDraftedAt)) {
              _tmpAiDraftedAt = null;
            } else {
              _tmpAiDraftedAt = _cursor.getLong(_cursorIndexOfAiDraftedAt);
            }
            final Long _tmpAiResolvedAt;
            if (_cursor.isNull(_cursorIndexOfAiResolvedAt)) {
              _tmpAiResolvedAt = null;
            } else {
              // aiResolvedAt is written only by setDraftResolved and by full-row insert or update,
              // and it is mapped as nullable.
              _tmpAiResolvedAt = _cursor.getLong(_cursorIndexOfAiResolvedAt);
            }
            final Long _tmpLodgedAt;
            if (_cursor.isNull(_cursorIndexOfLodgedAt)) {
              _tmpLodgedAt = null;
            } else {
              _tmpLodgedAt = _cursor.getLong(_cursorIndexOfLodgedAt);
            }
            final Long _tmpOriginalsPurgedAt;
            if (_cursor.isNull(_cursorIndexOfOriginalsPurgedAt)) {
              _tmpOriginalsPurgedAt = null;
            } else {
              _tmpOriginalsPurgedAt = _cursor.getLong(_cursorIndexOfOriginalsPurgedAt);
            }
            final String _tmpIncidentRef;
            if (_cursor.isNull(_cursorIndexOfIncidentRef)) {
              _tmpIncidentRef = null;
            } else {
              _tmpIncidentRef = _cursor.getString(_cursorIndexOfIncidentRef);
            }
            final String _tmpDevicesJson;
            if (_cursor.isNull(_cursorIndexOfDevicesJson)) {
              _tmpDevicesJson = null;
            } else {
              _tmpDevicesJson = _cursor.getString(_cursorIndexOfDevicesJson);
            }
            final boolean _tmpPublicOptIn;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfPublicOptIn);
            _tmpPublicOptIn = _tmp_5 != 0;
            _item = new Report(_tmpId,_tmpRef,_tmpCreatedAt,_tmpLat,_tmpLng,_tmpAccuracyM,_tmpAddressRoad,_tmpAddressCity,_tmpAddressState,_tmpAddressCounty,_tmpBrand,_tmpBrandConfidence,_tmpDeviceId,_tmpDeviceIdConfidence,_tmpViolationsJson,_tmpNotes,_tmpPhotosJson,_tmpMapImage,_tmpSendMode,_tmpRecipient,_tmpSubject,_tmpBody,_tmpIncludeName,_tmpIncludeEmail,_tmpIncludePhone,_tmpIncludeCityState,_tmpStatus,_tmpProviderMessageId,_tmpSentAt,_tmpSchemaVersion,_tmpUrgent,_tmpPrivacyJson,_tmpDraftJson,_tmpAnalysisJson,_tmpAiAttempts,_tmpAiNextAttemptAt,_tmpAiLastError,_tmpAiModel,_tmpAiDraftedAt,_tmpAiResolvedAt,_tmpLodgedAt,_tmpOriginalsPurgedAt,_tmpIncidentRef,_tmpDevicesJson,_tmpPublicOptIn);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Loads website-mode reports that are awaiting confirmation or lodged and carry a provider
  // message id, newest first, at most 50.
  @Override
  public Object awaitingWebsite(final Continuation<? super List<Report>> $completion) {
    // Rows need sendMode WEBSITE, a status of AWAITING_CONFIRMATION or LODGED, and a
    // providerMessageId that is neither NULL nor empty. LIMIT 50 comes after ORDER BY createdAt
    // DESC, so it keeps the 50 newest, and older matches are left out while 50 newer ones qualify.
    final String _sql = "SELECT * FROM reports WHERE sendMode = 'WEBSITE' AND status IN ('AWAITING_CONFIRMATION','LODGED') AND providerMessageId IS NOT NULL AND providerMessageId != '' ORDER BY createdAt DESC LIMIT 50";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Report>>() {
      @Override
      @NonNull
      public List<Report> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRef = CursorUtil.getColumnIndexOrThrow(_cursor, "ref");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
          final int _cursorIndexOfAccuracyM = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracyM");
          final int _cursorIndexOfAddressRoad = CursorUtil.getColumnIndexOrThrow(_cursor, "addressRoad");
          final int _cursorIndexOfAddressCity = CursorUtil.getColumnIndexOrThrow(_cursor, "addressCity");
          final int _cursorIndexOfAddressState = CursorUtil.getColumnIndexOrThrow(_cursor, "addressState");
          final int _cursorIndexOfAddressCounty = CursorUtil.getColumnIndexOrThrow(_cursor, "addressCounty");
          final int _cursorIndexOfBrand = CursorUtil.getColumnIndexOrThrow(_cursor, "brand");
          final int _cursorIndexOfBrandConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "brandConfidence");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfDeviceIdConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceIdConfidence");
          final int _cursorIndexOfViolationsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "violationsJson");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfPhotosJson = CursorUtil.getColumnIndexOrThrow(_cursor, "photosJson");
          final int _cursorIndexOfMapImage = CursorUtil.getColumnIndexOrThrow(_cursor, "mapImage");
          final int _cursorIndexOfSendMode = CursorUtil.getColumnIndexOrThrow(_cursor, "sendMode");
          final int _cursorIndexOfRecipient = CursorUtil.getColumnIndexOrThrow(_cursor, "recipient");
          final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
          final int _cursorIndexOfIncludeName = CursorUtil.getColumnIndexOrThrow(_cursor, "includeName");
          final int _cursorIndexOfIncludeEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "includeEmail");
          final int _cursorIndexOfIncludePhone = CursorUtil.getColumnIndexOrThrow(_cursor, "includePhone");
          final int _cursorIndexOfIncludeCityState = CursorUtil.getColumnIndexOrThrow(_cursor, "includeCityState");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfProviderMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "providerMessageId");
          final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sentAt");
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfUrgent = CursorUtil.getColumnIndexOrThrow(_cursor, "urgent");
          final int _cursorIndexOfPrivacyJson = CursorUtil.getColumnIndexOrThrow(_cursor, "privacyJson");
          final int _cursorIndexOfDraftJson = CursorUtil.getColumnIndexOrThrow(_cursor, "draftJson");
          final int _cursorIndexOfAnalysisJson = CursorUtil.getColumnIndexOrThrow(_cursor, "analysisJson");
          final int _cursorIndexOfAiAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "aiAttempts");
          final int _cursorIndexOfAiNextAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiNextAttemptAt");
          final int _cursorIndexOfAiLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "aiLastError");
          final int _cursorIndexOfAiModel = CursorUtil.getColumnIndexOrThrow(_cursor, "aiModel");
          final int _cursorIndexOfAiDraftedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiDraftedAt");
          final int _cursorIndexOfAiResolvedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiResolvedAt");
          final int _cursorIndexOfLodgedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lodgedAt");
          final int _cursorIndexOfOriginalsPurgedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "originalsPurgedAt");
          final int _cursorIndexOfIncidentRef = CursorUtil.getColumnIndexOrThrow(_cursor, "incidentRef");
          final int _cursorIndexOfDevicesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "devicesJson");
          final int _cursorIndexOfPublicOptIn = CursorUtil.getColumnIndexOrThrow(_cursor, "publicOptIn");
          final List<Report> _result = new ArrayList<Report>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Report _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpRef;
            if (_cursor.isNull(_cursorIndexOfRef)) {
              _tmpRef = null;
            } else {
              _tmpRef = _cursor.getString(_cursorIndexOfRef);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Double _tmpLat;
            if (_cursor.isNull(_cursorIndexOfLat)) {
              _tmpLat = null;
            } else {
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            }
            final Double _tmpLng;
            if (_cursor.isNull(_cursorIndexOfLng)) {
              _tmpLng = null;
            } else {
              _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
            }
            final Float _tmpAccuracyM;
            if (_cursor.isNull(_cursorIndexOfAccuracyM)) {
              _tmpAccuracyM = null;
            } else {
              _tmpAccuracyM = _cursor.getFloat(_cursorIndexOfAccuracyM);
            }
            final String _tmpAddressRoad;
            if (_cursor.isNull(_cursorIndexOfAddressRoad)) {
              _tmpAddressRoad = null;
            } else {
              _tmpAddressRoad = _cursor.getString(_cursorIndexOfAddressRoad);
            }
            final String _tmpAddressCity;
            if (_cursor.isNull(_cursorIndexOfAddressCity)) {
              _tmpAddressCity = null;
            } else {
              _tmpAddressCity = _cursor.getString(_cursorIndexOfAddressCity);
            }
            final String _tmpAddressState;
            if (_cursor.isNull(_cursorIndexOfAddressState)) {
              _tmpAddressState = null;
            } else {
              _tmpAddressState = _cursor.getString(_cursorIndexOfAddressState);
            }
            final String _tmpAddressCounty;
            if (_cursor.isNull(_cursorIndexOfAddressCounty)) {
              _tmpAddressCounty = null;
            } else {
              _tmpAddressCounty = _cursor.getString(_cursorIndexOfAddressCounty);
            }
            final String _tmpBrand;
            if (_cursor.isNull(_cursorIndexOfBrand)) {
              _tmpBrand = null;
            } else {
              _tmpBrand = _cursor.getString(_cursorIndexOfBrand);
            }
            final Float _tmpBrandConfidence;
            if (_cursor.isNull(_cursorIndexOfBrandConfidence)) {
              _tmpBrandConfidence = null;
            } else {
              _tmpBrandConfidence = _cursor.getFloat(_cursorIndexOfBrandConfidence);
            }
            final String _tmpDeviceId;
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _tmpDeviceId = null;
            } else {
              _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            final Float _tmpDeviceIdConfidence;
            if (_cursor.isNull(_cursorIndexOfDeviceIdConfidence)) {
              _tmpDeviceIdConfidence = null;
            } else {
              _tmpDeviceIdConfidence = _cursor.getFloat(_cursorIndexOfDeviceIdConfidence);
            }
            final String _tmpViolationsJson;
            if (_cursor.isNull(_cursorIndexOfViolationsJson)) {
              _tmpViolationsJson = null;
            } else {
              _tmpViolationsJson = _cursor.getString(_cursorIndexOfViolationsJson);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final String _tmpPhotosJson;
            if (_cursor.isNull(_cursorIndexOfPhotosJson)) {
              _tmpPhotosJson = null;
            } else {
              _tmpPhotosJson = _cursor.getString(_cursorIndexOfPhotosJson);
            }
            final String _tmpMapImage;
            if (_cursor.isNull(_cursorIndexOfMapImage)) {
              _tmpMapImage = null;
            } else {
              _tmpMapImage = _cursor.getString(_cursorIndexOfMapImage);
            }
            final SendMode _tmpSendMode;
            // The filter makes sendMode WEBSITE on every row here, yet it is still parsed through
            // the same helper as elsewhere.
            _tmpSendMode = __SendMode_stringToEnum(_cursor.getString(_cursorIndexOfSendMode));
            final String _tmpRecipient;
            if (_cursor.isNull(_cursorIndexOfRecipient)) {
              _tmpRecipient = null;
            } else {
              _tmpRecipient = _cursor.getString(_cursorIndexOfRecipient);
            }
            final String _tmpSubject;
            if (_cursor.isNull(_cursorIndexOfSubject)) {
              _tmpSubject = null;
            } else {
              _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
            }
            final String _tmpBody;
            if (_cursor.isNull(_cursorIndexOfBody)) {
              _tmpBody = null;
            } else {
              _tmpBody = _cursor.getString(_cursorIndexOfBody);
            }
            final boolean _tmpIncludeName;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIncludeName);
            _tmpIncludeName = _tmp != 0;
            final boolean _tmpIncludeEmail;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIncludeEmail);
            _tmpIncludeEmail = _tmp_1 != 0;
            final boolean _tmpIncludePhone;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIncludePhone);
            _tmpIncludePhone = _tmp_2 != 0;
            final boolean _tmpIncludeCityState;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIncludeCityState);
            _tmpIncludeCityState = _tmp_3 != 0;
            final ReportStatus _tmpStatus;
            _tmpStatus = __ReportStatus_stringToEnum(_cursor.getString(_cursorIndexOfStatus));
            final String _tmpProviderMessageId;
            if (_cursor.isNull(_cursorIndexOfProviderMessageId)) {
              _tmpProviderMessageId = null;
            } else {
              // providerMessageId is never null or empty for rows this query returns, because the
              // WHERE clause excludes both.
              _tmpProviderMessageId = _cursor.getString(_cursorIndexOfProviderMessageId);
            }
            final Long _tmpSentAt;
            if (_cursor.isNull(_cursorIndexOfSentAt)) {
              _tmpSentAt = null;
            } else {
              _tmpSentAt = _cursor.getLong(_cursorIndexOfSentAt);
            }
            final int _tmpSchemaVersion;
            _tmpSchemaVersion = _cursor.getInt(_cursorIndexOfSchemaVersion);
            final boolean _tmpUrgent;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfUrgent);
            _tmpUrgent = _tmp_4 != 0;
            final String _tmpPrivacyJson;
            if (_cursor.isNull(_cursorIndexOfPrivacyJson)) {
              _tmpPrivacyJson = null;
            } else {
              _tmpPrivacyJson = _cursor.getString(_cursorIndexOfPrivacyJson);
            }
            final String _tmpDraftJson;
            if (_cursor.isNull(_cursorIndexOfDraftJson)) {
              _tmpDraftJson = null;
            } else {
              _tmpDraftJson = _cursor.getString(_cursorIndexOfDraftJson);
            }
            final String _tmpAnalysisJson;
            if (_cursor.isNull(_cursorIndexOfAnalysisJson)) {
              _tmpAnalysisJson = null;
            } else {
              _tmpAnalysisJson = _cursor.getString(_cursorIndexOfAnalysisJson);
            }
            final int _tmpAiAttempts;
            _tmpAiAttempts = _cursor.getInt(_cursorIndexOfAiAttempts);
            final long _tmpAiNextAttemptAt;
            _tmpAiNextAttemptAt = _cursor.getLong(_cursorIndexOfAiNextAttemptAt);
            final String _tmpAiLastError;
            if (_cursor.isNull(_cursorIndexOfAiLastError)) {
              _tmpAiLastError = null;
            } else {
              _tmpAiLastError = _cursor.getString(_cursorIndexOfAiLastError);
            }
            final String _tmpAiModel;
            if (_cursor.isNull(_cursorIndexOfAiModel)) {
              _tmpAiModel = null;
            } else {
              _tmpAiModel = _cursor.getString(_cursorIndexOfAiModel);
            }
            final Long _tmpAiDraftedAt;
            if (_cursor.isNull(_cursorIndexOfAiDraftedAt)) {
              _tmpAiDraftedAt = null;
            } else {
              _tmpAiDraftedAt = _cursor.getLong(_cursorIndexOfAiDraftedAt);
            }
            final Long _tmpAiResolvedAt;
            if (_cursor.isNull(_cursorIndexOfAiResolvedAt)) {
              _tmpAiResolvedAt = null;
            } else {
              _tmpAiResolvedAt = _cursor.getLong(_cursorIndexOfAiResolvedAt);
            }
            final Long _tmpLodgedAt;
            if (_cursor.isNull(_cursorIndexOfLodgedAt)) {
              _tmpLodgedAt = null;
            } else {
              _tmpLodgedAt = _cursor.getLong(_cursorIndexOfLodgedAt);
            }
            final Long _tmpOriginalsPurgedAt;
            if (_cursor.isNull(_cursorIndexOfOriginalsPurgedAt)) {
              _tmpOriginalsPurgedAt = null;
            } else {
              _tmpOriginalsPurgedAt = _cursor.getLong(_cursorIndexOfOriginalsPurgedAt);
            }
            final String _tmpIncidentRef;
            if (_cursor.isNull(_cursorIndexOfIncidentRef)) {
              _tmpIncidentRef = null;
            } else {
              _tmpIncidentRef = _cursor.getString(_cursorIndexOfIncidentRef);
            }
            final String _tmpDevicesJson;
            if (_cursor.isNull(_cursorIndexOfDevicesJson)) {
              _tmpDevicesJson = null;
            } else {
              _tmpDevicesJson = _cursor.getString(_cursorIndexOfDevicesJson);
            }
            final boolean _tmpPublicOptIn;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfPublicOptIn);
            _tmpPublicOptIn = _tmp_5 != 0;
            _item = new Report(_tmpId,_tmpRef,_tmpCreatedAt,_tmpLat,_tmpLng,_tmpAccuracyM,_tmpAddressRoad,_tmpAddressCity,_tmpAddressState,_tmpAddressCounty,_tmpBrand,_tmpBrandConfidence,_tmpDeviceId,_tmpDeviceIdConfidence,_tmpViolationsJson,_tmpNotes,_tmpPhotosJson,_tmpMapImage,_tmpSendMode,_tmpRecipient,_tmpSubject,_tmpBody,_tmpIncludeName,_tmpIncludeEmail,_tmpIncludePhone,_tmpIncludeCityState,_tmpStatus,_tmpProviderMessageId,_tmpSentAt,_tmpSchemaVersion,_tmpUrgent,_tmpPrivacyJson,_tmpDraftJson,_tmpAnalysisJson,_tmpAiAttempts,_tmpAiNextAttemptAt,_tmpAiLastError,_tmpAiModel,_tmpAiDraftedAt,_tmpAiResolvedAt,_tmpLodgedAt,_tmpOriginalsPurgedAt,_tmpIncidentRef,_tmpDevicesJson,_tmpPublicOptIn);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Loads one report by id, or null when no row has that id.
  @Override
  public Object byId(final long id, final Continuation<? super Report> $completion) {
    final String _sql = "SELECT * FROM reports WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Report>() {
      @Override
      @Nullable
      public Report call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRef = CursorUtil.getColumnIndexOrThrow(_cursor, "ref");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
          final int _cursorIndexOfAccuracyM = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracyM");
          final int _cursorIndexOfAddressRoad = CursorUtil.getColumnIndexOrThrow(_cursor, "addressRoad");
          final int _cursorIndexOfAddressCity = CursorUtil.getColumnIndexOrThrow(_cursor, "addressCity");
          final int _cursorIndexOfAddressState = CursorUtil.getColumnIndexOrThrow(_cursor, "addressState");
          final int _cursorIndexOfAddressCounty = CursorUtil.getColumnIndexOrThrow(_cursor, "addressCounty");
          final int _cursorIndexOfBrand = CursorUtil.getColumnIndexOrThrow(_cursor, "brand");
          final int _cursorIndexOfBrandConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "brandConfidence");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfDeviceIdConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceIdConfidence");
          final int _cursorIndexOfViolationsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "violationsJson");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfPhotosJson = CursorUtil.getColumnIndexOrThrow(_cursor, "photosJson");
          final int _cursorIndexOfMapImage = CursorUtil.getColumnIndexOrThrow(_cursor, "mapImage");
          final int _cursorIndexOfSendMode = CursorUtil.getColumnIndexOrThrow(_cursor, "sendMode");
          final int _cursorIndexOfRecipient = CursorUtil.getColumnIndexOrThrow(_cursor, "recipient");
          final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
          final int _cursorIndexOfIncludeName = CursorUtil.getColumnIndexOrThrow(_cursor, "includeName");
          final int _cursorIndexOfIncludeEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "includeEmail");
          final int _cursorIndexOfIncludePhone = CursorUtil.getColumnIndexOrThrow(_cursor, "includePhone");
          final int _cursorIndexOfIncludeCityState = CursorUtil.getColumnIndexOrThrow(_cursor, "includeCityState");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfProviderMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "providerMessageId");
          final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sentAt");
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfUrgent = CursorUtil.getColumnIndexOrThrow(_cursor, "urgent");
          final int _cursorIndexOfPrivacyJson = CursorUtil.getColumnIndexOrThrow(_cursor, "privacyJson");
          final int _cursorIndexOfDraftJson = CursorUtil.getColumnIndexOrThrow(_cursor, "draftJson");
          final int _cursorIndexOfAnalysisJson = CursorUtil.getColumnIndexOrThrow(_cursor, "analysisJson");
          final int _cursorIndexOfAiAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "aiAttempts");
          final int _cursorIndexOfAiNextAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiNextAttemptAt");
          final int _cursorIndexOfAiLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "aiLastError");
          final int _cursorIndexOfAiModel = CursorUtil.getColumnIndexOrThrow(_cursor, "aiModel");
          final int _cursorIndexOfAiDraftedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiDraftedAt");
          final int _cursorIndexOfAiResolvedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiResolvedAt");
          final int _cursorIndexOfLodgedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lodgedAt");
          final int _cursorIndexOfOriginalsPurgedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "originalsPurgedAt");
          final int _cursorIndexOfIncidentRef = CursorUtil.getColumnIndexOrThrow(_cursor, "incidentRef");
          final int _cursorIndexOfDevicesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "devicesJson");
          final int _cursorIndexOfPublicOptIn = CursorUtil.getColumnIndexOrThrow(_cursor, "publicOptIn");
          final Report _result;
          // Only the first row is mapped. When moveToFirst returns false there is no match, and
          // the result is null.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpRef;
            if (_cursor.isNull(_cursorIndexOfRef)) {
              _tmpRef = null;
            } else {
              _tmpRef = _cursor.getString(_cursorIndexOfRef);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Double _tmpLat;
            if (_cursor.isNull(_cursorIndexOfLat)) {
              _tmpLat = null;
            } else {
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            }
            final Double _tmpLng;
            if (_cursor.isNull(_cursorIndexOfLng)) {
              _tmpLng = null;
            } else {
              _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
            }
            final Float _tmpAccuracyM;
            if (_cursor.isNull(_cursorIndexOfAccuracyM)) {
              _tmpAccuracyM = null;
            } else {
              _tmpAccuracyM = _cursor.getFloat(_cursorIndexOfAccuracyM);
            }
            final String _tmpAddressRoad;
            if (_cursor.isNull(_cursorIndexOfAddressRoad)) {
              _tmpAddressRoad = null;
            } else {
              _tmpAddressRoad = _cursor.getString(_cursorIndexOfAddressRoad);
            }
            final String _tmpAddressCity;
            if (_cursor.isNull(_cursorIndexOfAddressCity)) {
              _tmpAddressCity = null;
            } else {
              _tmpAddressCity = _cursor.getString(_cursorIndexOfAddressCity);
            }
            final String _tmpAddressState;
            if (_cursor.isNull(_cursorIndexOfAddressState)) {
              _tmpAddressState = null;
            } else {
              _tmpAddressState = _cursor.getString(_cursorIndexOfAddressState);
            }
            final String _tmpAddressCounty;
            if (_cursor.isNull(_cursorIndexOfAddressCounty)) {
              _tmpAddressCounty = null;
            } else {
              _tmpAddressCounty = _cursor.getString(_cursorIndexOfAddressCounty);
            }
            final String _tmpBrand;
            if (_cursor.isNull(_cursorIndexOfBrand)) {
              _tmpBrand = null;
            } else {
              _tmpBrand = _cursor.getString(_cursorIndexOfBrand);
            }
            final Float _tmpBrandConfidence;
            if (_cursor.isNull(_cursorIndexOfBrandConfidence)) {
              _tmpBrandConfidence = null;
            } else {
              _tmpBrandConfidence = _cursor.getFloat(_cursorIndexOfBrandConfidence);
            }
            final String _tmpDeviceId;
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _tmpDeviceId = null;
            } else {
              _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            final Float _tmpDeviceIdConfidence;
            if (_cursor.isNull(_cursorIndexOfDeviceIdConfidence)) {
              _tmpDeviceIdConfidence = null;
            } else {
              _tmpDeviceIdConfidence = _cursor.getFloat(_cursorIndexOfDeviceIdConfidence);
            }
            final String _tmpViolationsJson;
            if (_cursor.isNull(_cursorIndexOfViolationsJson)) {
              _tmpViolationsJson = null;
            } else {
              _tmpViolationsJson = _cursor.getString(_cursorIndexOfViolationsJson);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final String _tmpPhotosJson;
            if (_cursor.isNull(_cursorIndexOfPhotosJson)) {
              _tmpPhotosJson = null;
            } else {
              _tmpPhotosJson = _cursor.getString(_cursorIndexOfPhotosJson);
            }
            final String _tmpMapImage;
            if (_cursor.isNull(_cursorIndexOfMapImage)) {
              _tmpMapImage = null;
            } else {
              _tmpMapImage = _cursor.getString(_cursorIndexOfMapImage);
            }
            final SendMode _tmpSendMode;
            _tmpSendMode = __SendMode_stringToEnum(_cursor.getString(_cursorIndexOfSendMode));
            final String _tmpRecipient;
            if (_cursor.isNull(_cursorIndexOfRecipient)) {
              _tmpRecipient = null;
            } else {
              _tmpRecipient = _cursor.getString(_cursorIndexOfRecipient);
            }
            final String _tmpSubject;
            if (_cursor.isNull(_cursorIndexOfSubject)) {
              _tmpSubject = null;
            } else {
              _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
            }
            final String _tmpBody;
            if (_cursor.isNull(_cursorIndexOfBody)) {
              _tmpBody = null;
            } else {
              _tmpBody = _cursor.getString(_cursorIndexOfBody);
            }
            final boolean _tmpIncludeName;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIncludeName);
            _tmpIncludeName = _tmp != 0;
            final boolean _tmpIncludeEmail;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIncludeEmail);
            _tmpIncludeEmail = _tmp_1 != 0;
            final boolean _tmpIncludePhone;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIncludePhone);
            _tmpIncludePhone = _tmp_2 != 0;
            final boolean _tmpIncludeCityState;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIncludeCityState);
            _tmpIncludeCityState = _tmp_3 != 0;
            final ReportStatus _tmpStatus;
            _tmpStatus = __ReportStatus_stringToEnum(_cursor.getString(_cursorIndexOfStatus));
            final String _tmpProviderMessageId;
            if (_cursor.isNull(_cursorIndexOfProviderMessageId)) {
              _tmpProviderMessageId = null;
            } else {
              _tmpProviderMessageId = _cursor.getString(_cursorIndexOfProviderMessageId);
            }
            final Long _tmpSentAt;
            if (_cursor.isNull(_cursorIndexOfSentAt)) {
              _tmpSentAt = null;
            } else {
              _tmpSentAt = _cursor.getLong(_cursorIndexOfSentAt);
            }
            final int _tmpSchemaVersion;
            _tmpSchemaVersion = _cursor.getInt(_cursorIndexOfSchemaVersion);
            final boolean _tmpUrgent;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfUrgent);
            _tmpUrgent = _tmp_4 != 0;
            final String _tmpPrivacyJson;
            if (_cursor.isNull(_cursorIndexOfPrivacyJson)) {
              _tmpPrivacyJson = null;
            } else {
              _tmpPrivacyJson = _cursor.getString(_cursorIndexOfPrivacyJson);
            }
            final String _tmpDraftJson;
            if (_cursor.isNull(_cursorIndexOfDraftJson)) {
              _tmpDraftJson = null;
            } else {
              _tmpDraftJson = _cursor.getString(_cursorIndexOfDraftJson);
            }
            final String _tmpAnalysisJson;
            if (_cursor.isNull(_cursorIndexOfAnalysisJson)) {
              _tmpAnalysisJson = null;
            } else {
              _tmpAnalysisJson = _cursor.getString(_cursorIndexOfAnalysisJson);
            }
            final int _tmpAiAttempts;
            _tmpAiAttempts = _cursor.getInt(_cursorIndexOfAiAttempts);
            final long _tmpAiNextAttemptAt;
            _tmpAiNextAttemptAt = _cursor.getLong(_cursorIndexOfAiNextAttemptAt);
            final String _tmpAiLastError;
            if (_cursor.isNull(_cursorIndexOfAiLastError)) {
              _tmpAiLastError = null;
            } else {
              _tmpAiLastError = _cursor.getString(_cursorIndexOfAiLastError);
            }
            final String _tmpAiModel;
            if (_cursor.isNull(_cursorIndexOfAiModel)) {
              _tmpAiModel = null;
            } else {
              _tmpAiModel = _cursor.getString(_cursorIndexOfAiModel);
            }
            final Long _tmpAiDraftedAt;
            if (_cursor.isNull(_cursorIndexOfAiDraftedAt)) {
              _tmpAiDraftedAt = null;
            } else {
              _tmpAiDraftedAt = _cursor.getLong(_cursorIndexOfAiDraftedAt);
            }
            final Long _tmpAiResolvedAt;
            if (_cursor.isNull(_cursorIndexOfAiResolvedAt)) {
              _tmpAiResolvedAt = null;
            } else {
              _tmpAiResolvedAt = _cursor.getLong(_cursorIndexOfAiResolvedAt);
            }
            final Long _tmpLodgedAt;
            if (_cursor.isNull(_cursorIndexOfLodgedAt)) {
              _tmpLodgedAt = null;
            } else {
              _tmpLodgedAt = _cursor.getLong(_cursorIndexOfLodgedAt);
            }
            final Long _tmpOriginalsPurgedAt;
            if (_cursor.isNull(_cursorIndexOfOriginalsPurgedAt)) {
              _tmpOriginalsPurgedAt = null;
            } else {
              _tmpOriginalsPurgedAt = _cursor.getLong(_cursorIndexOfOriginalsPurgedAt);
            }
            final String _tmpIncidentRef;
            if (_cursor.isNull(_cursorIndexOfIncidentRef)) {
              _tmpIncidentRef = null;
            } else {
              _tmpIncidentRef = _cursor.getString(_cursorIndexOfIncidentRef);
            }
            final String _tmpDevicesJson;
            if (_cursor.isNull(_cursorIndexOfDevicesJson)) {
              _tmpDevicesJson = null;
            } else {
              _tmpDevicesJson = _cursor.getString(_cursorIndexOfDevicesJson);
            }
            final boolean _tmpPublicOptIn;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfPublicOptIn);
            _tmpPublicOptIn = _tmp_5 != 0;
            // The single result is built with the same argument order as the list queries.
            _result = new Report(_tmpId,_tmpRef,_tmpCreatedAt,_tmpLat,_tmpLng,_tmpAccuracyM,_tmpAddressRoad,_tmpAddressCity,_tmpAddressState,_tmpAddressCounty,_tmpBrand,_tmpBrandConfidence,_tmpDeviceId,_tmpDeviceIdConfidence,_tmpViolationsJson,_tmpNotes,_tmpPhotosJson,_tmpMapImage,_tmpSendMode,_tmpRecipient,_tmpSubject,_tmpBody,_tmpIncludeName,_tmpIncludeEmail,_tmpIncludePhone,_tmpIncludeCityState,_tmpStatus,_tmpProviderMessageId,_tmpSentAt,_tmpSchemaVersion,_tmpUrgent,_tmpPrivacyJson,_tmpDraftJson,_tmpAnalysisJson,_tmpAiAttempts,_tmpAiNextAttemptAt,_tmpAiLastError,_tmpAiModel,_tmpAiDraftedAt,_tmpAiResolvedAt,_tmpLodgedAt,_tmpOriginalsPurgedAt,_tmpIncidentRef,_tmpDevicesJson,_tmpPublicOptIn);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts all reports in one suspend read.
  @Override
  public Object count(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM reports";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) yields one row holding a number, 0 for an empty table, which is read from
          // column 0.
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getInt(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Loads the other reports that share an incident reference, leaving out the report whose id is
  // exceptId.
  @Override
  public Object siblings(final String incidentRef, final long exceptId,
      final Continuation<? super List<Report>> $completion) {
    // incidentRef = ? is never true when the bound value is NULL, because equality with NULL is
    // not true in SQL, so a null incidentRef gives an empty list. The != '' test also keeps rows
    // with a blank reference from matching each other. Example: rows 3, 4 and 5 share reference X;
    // a call with X and 4 returns rows 3 and 5.
    final String _sql = "SELECT * FROM reports WHERE incidentRef = ? AND incidentRef != '' AND id != ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // The null branch still binds placeholder 1, so the numbering stays intact; it just makes the
    // query match nothing.
    if (incidentRef == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, incidentRef);
    }
    _argIndex = 2;
    // An exceptId that matches no row excludes nothing, so every row with the reference is
    // returned.
    _statement.bindLong(_argIndex, exceptId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Report>>() {
      @Override
      @NonNull
      public List<Report> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRef = CursorUtil.getColumnIndexOrThrow(_cursor, "ref");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
          final int _cursorIndexOfAccuracyM = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracyM");
          final int _cursorIndexOfAddressRoad = CursorUtil.getColumnIndexOrThrow(_cursor, "addressRoad");
          final int _cursorIndexOfAddressCity = CursorUtil.getColumnIndexOrThrow(_cursor, "addressCity");
          final int _cursorIndexOfAddressState = CursorUtil.getColumnIndexOrThrow(_cursor, "addressState");
          final int _cursorIndexOfAddressCounty = CursorUtil.getColumnIndexOrThrow(_cursor, "addressCounty");
          final int _cursorIndexOfBrand = CursorUtil.getColumnIndexOrThrow(_cursor, "brand");
          final int _cursorIndexOfBrandConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "brandConfidence");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfDeviceIdConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceIdConfidence");
          final int _cursorIndexOfViolationsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "violationsJson");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfPhotosJson = CursorUtil.getColumnIndexOrThrow(_cursor, "photosJson");
          final int _cursorIndexOfMapImage = CursorUtil.getColumnIndexOrThrow(_cursor, "mapImage");
          final int _cursorIndexOfSendMode = CursorUtil.getColumnIndexOrThrow(_cursor, "sendMode");
          final int _cursorIndexOfRecipient = CursorUtil.getColumnIndexOrThrow(_cursor, "recipient");
          final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
          final int _cursorIndexOfIncludeName = CursorUtil.getColumnIndexOrThrow(_cursor, "includeName");
          final int _cursorIndexOfIncludeEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "includeEmail");
          final int _cursorIndexOfIncludePhone = CursorUtil.getColumnIndexOrThrow(_cursor, "includePhone");
          final int _cursorIndexOfIncludeCityState = CursorUtil.getColumnIndexOrThrow(_cursor, "includeCityState");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfProviderMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "providerMessageId");
          final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sentAt");
          final int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
          final int _cursorIndexOfUrgent = CursorUtil.getColumnIndexOrThrow(_cursor, "urgent");
          final int _cursorIndexOfPrivacyJson = CursorUtil.getColumnIndexOrThrow(_cursor, "privacyJson");
          final int _cursorIndexOfDraftJson = CursorUtil.getColumnIndexOrThrow(_cursor, "draftJson");
          final int _cursorIndexOfAnalysisJson = CursorUtil.getColumnIndexOrThrow(_cursor, "analysisJson");
          final int _cursorIndexOfAiAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "aiAttempts");
          final int _cursorIndexOfAiNextAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiNextAttemptAt");
          final int _cursorIndexOfAiLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "aiLastError");
          final int _cursorIndexOfAiModel = CursorUtil.getColumnIndexOrThrow(_cursor, "aiModel");
          final int _cursorIndexOfAiDraftedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiDraftedAt");
          final int _cursorIndexOfAiResolvedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "aiResolvedAt");
          final int _cursorIndexOfLodgedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lodgedAt");
          final int _cursorIndexOfOriginalsPurgedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "originalsPurgedAt");
          final int _cursorIndexOfIncidentRef = CursorUtil.getColumnIndexOrThrow(_cursor, "incidentRef");
          final int _cursorIndexOfDevicesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "devicesJson");
          final int _cursorIndexOfPublicOptIn = CursorUtil.getColumnIndexOrThrow(_cursor, "publicOptIn");
          final List<Report> _result = new ArrayList<Report>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Report _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpRef;
            if (_cursor.isNull(_cursorIndexOfRef)) {
              _tmpRef = null;
            } else {
              _tmpRef = _cursor.getString(_cursorIndexOfRef);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Double _tmpLat;
            if (_cursor.isNull(_cursorIndexOfLat)) {
              _tmpLat = null;
            } else {
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            }
            final Double _tmpLng;
            if (_cursor.isNull(_cursorIndexOfLng)) {
              _tmpLng = null;
            } else {
              _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
            }
            final Float _tmpAccuracyM;
            if (_cursor.isNull(_cursorIndexOfAccuracyM)) {
              _tmpAccuracyM = null;
            } else {
              _tmpAccuracyM = _cursor.getFloat(_cursorIndexOfAccuracyM);
            }
            final String _tmpAddressRoad;
            if (_cursor.isNull(_cursorIndexOfAddressRoad)) {
              _tmpAddressRoad = null;
            } else {
              _tmpAddressRoad = _cursor.getString(_cursorIndexOfAddressRoad);
            }
            final String _tmpAddressCity;
            if (_cursor.isNull(_cursorIndexOfAddressCity)) {
              _tmpAddressCity = null;
            } else {
              _tmpAddressCity = _cursor.getString(_cursorIndexOfAddressCity);
            }
            final String _tmpAddressState;
            if (_cursor.isNull(_cursorIndexOfAddressState)) {
              _tmpAddressState = null;
            } else {
              _tmpAddressState = _cursor.getString(_cursorIndexOfAddressState);
            }
            final String _tmpAddressCounty;
            if (_cursor.isNull(_cursorIndexOfAddressCounty)) {
              _tmpAddressCounty = null;
            } else {
              _tmpAddressCounty = _cursor.getString(_cursorIndexOfAddressCounty);
            }
            final String _tmpBrand;
            if (_cursor.isNull(_cursorIndexOfBrand)) {
              _tmpBrand = null;
            } else {
              _tmpBrand = _cursor.getString(_cursorIndexOfBrand);
            }
            final Float _tmpBrandConfidence;
            if (_cursor.isNull(_cursorIndexOfBrandConfidence)) {
              _tmpBrandConfidence = null;
            } else {
              _tmpBrandConfidence = _cursor.getFloat(_cursorIndexOfBrandConfidence);
            }
            final String _tmpDeviceId;
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _tmpDeviceId = null;
            } else {
              _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            final Float _tmpDeviceIdConfidence;
            if (_cursor.isNull(_cursorIndexOfDeviceIdConfidence)) {
              _tmpDeviceIdConfidence = null;
            } else {
              _tmpDeviceIdConfidence = _cursor.getFloat(_cursorIndexOfDeviceIdConfidence);
            }
            final String _tmpViolationsJson;
            if (_cursor.isNull(_cursorIndexOfViolationsJson)) {
              _tmpViolationsJson = null;
            } else {
              _tmpViolationsJson = _cursor.getString(_cursorIndexOfViolationsJson);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final String _tmpPhotosJson;
            if (_cursor.isNull(_cursorIndexOfPhotosJson)) {
              _tmpPhotosJson = null;
            } else {
              _tmpPhotosJson = _cursor.getString(_cursorIndexOfPhotosJson);
            }
            final String _tmpMapImage;
            if (_cursor.isNull(_cursorIndexOfMapImage)) {
              _tmpMapImage = null;
            } else {
              _tmpMapImage = _cursor.getString(_cursorIndexOfMapImage);
            }
            final SendMode _tmpSendMode;
            _tmpSendMode = __SendMode_stringToEnum(_cursor.getString(_cursorIndexOfSendMode));
            final String _tmpRecipient;
            if (_cursor.isNull(_cursorIndexOfRecipient)) {
              _tmpRecipient = null;
            } else {
              _tmpRecipient = _cursor.getString(_cursorIndexOfRecipient);
            }
            final String _tmpSubject;
            if (_cursor.isNull(_cursorIndexOfSubject)) {
              _tmpSubject = null;
            } else {
              _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
            }
            final String _tmpBody;
            if (_cursor.isNull(_cursorIndexOfBody)) {
              _tmpBody = null;
            } else {
              _tmpBody = _cursor.getString(_cursorIndexOfBody);
            }
            final boolean _tmpIncludeName;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIncludeName);
            _tmpIncludeName = _tmp != 0;
            final boolean _tmpIncludeEmail;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIncludeEmail);
            _tmpIncludeEmail = _tmp_1 != 0;
            final boolean _tmpIncludePhone;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIncludePhone);
            _tmpIncludePhone = _tmp_2 != 0;
            final boolean _tmpIncludeCityState;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIncludeCityState);
            _tmpIncludeCityState = _tmp_3 != 0;
            final ReportStatus _tmpStatus;
            _tmpStatus = __ReportStatus_stringToEnum(_cursor.getString(_cursorIndexOfStatus));
            final String _tmpProviderMessageId;
            if (_cursor.isNull(_cursorIndexOfProviderMessageId)) {
              _tmpProviderMessageId = null;
            } else {
              _tmpProviderMessageId = _cursor.getString(_cursorIndexOfProviderMessageId);
            }
            final Long _tmpSentAt;
            if (_cursor.isNull(_cursorIndexOfSentAt)) {
              _tmpSentAt = null;
            } else {
              _tmpSentAt = _cursor.getLong(_cursorIndexOfSentAt);
            }
            final int _tmpSchemaVersion;
            _tmpSchemaVersion = _cursor.getInt(_cursorIndexOfSchemaVersion);
            final boolean _tmpUrgent;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfUrgent);
            _tmpUrgent = _tmp_4 != 0;
            final String _tmpPrivacyJson;
            if (_cursor.isNull(_cursorIndexOfPrivacyJson)) {
              _tmpPrivacyJson = null;
            } else {
              _tmpPrivacyJson = _cursor.getString(_cursorIndexOfPrivacyJson);
            }
            final String _tmpDraftJson;
            if (_cursor.isNull(_cursorIndexOfDraftJson)) {
              _tmpDraftJson = null;
            } else {
              _tmpDraftJson = _cursor.getString(_cursorIndexOfDraftJson);
            }
            final String _tmpAnalysisJson;
            if (_cursor.isNull(_cursorIndexOfAnalysisJson)) {
              _tmpAnalysisJson = null;
            } else {
              _tmpAnalysisJson = _cursor.getString(_cursorIndexOfAnalysisJson);
            }
            final int _tmpAiAttempts;
            _tmpAiAttempts = _cursor.getInt(_cursorIndexOfAiAttempts);
            final long _tmpAiNextAttemptAt;
            _tmpAiNextAttemptAt = _cursor.getLong(_cursorIndexOfAiNextAttemptAt);
            final String _tmpAiLastError;
            if (_cursor.isNull(_cursorIndexOfAiLastError)) {
              _tmpAiLastError = null;
            } else {
              _tmpAiLastError = _cursor.getString(_cursorIndexOfAiLastError);
            }
            final String _tmpAiModel;
            if (_cursor.isNull(_cursorIndexOfAiModel)) {
              _tmpAiModel = null;
            } else {
              _tmpAiModel = _cursor.getString(_cursorIndexOfAiModel);
            }
            final Long _tmpAiDraftedAt;
            if (_cursor.isNull(_cursorIndexOfAiDraftedAt)) {
              _tmpAiDraftedAt = null;
            } else {
              _tmpAiDraftedAt = _cursor.getLong(_cursorIndexOfAiDraftedAt);
            }
            final Long _tmpAiResolvedAt;
            if (_cursor.isNull(_cursorIndexOfAiResolvedAt)) {
              _tmpAiResolvedAt = null;
            } else {
              _tmpAiResolvedAt = _cursor.getLong(_cursorIndexOfAiResolvedAt);
            }
            final Long _tmpLodgedAt;
            if (_cursor.isNull(_cursorIndexOfLodgedAt)) {
              _tmpLodgedAt = null;
            } else {
              _tmpLodgedAt = _cursor.getLong(_cursorIndexOfLodgedAt);
            }
            final Long _tmpOriginalsPurgedAt;
            if (_cursor.isNull(_cursorIndexOfOriginalsPurgedAt)) {
              _tmpOriginalsPurgedAt = null;
            } else {
              _tmpOriginalsPurgedAt = _cursor.getLong(_cursorIndexOfOriginalsPurgedAt);
            }
            final String _tmpIncidentRef;
            if (_cursor.isNull(_cursorIndexOfIncidentRef)) {
              _tmpIncidentRef = null;
            } else {
              // incidentRef on every returned row equals the argument, but it is still read from
              // the cursor like any other column.
              _tmpIncidentRef = _cursor.getString(_cursorIndexOfIncidentRef);
            }
            final String _tmpDevicesJson;
            if (_cursor.isNull(_cursorIndexOfDevicesJson)) {
              _tmpDevicesJson = null;
            } else {
              _tmpDevicesJson = _cursor.getString(_cursorIndexOfDevicesJson);
            }
            final boolean _tmpPublicOptIn;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfPublicOptIn);
            _tmpPublicOptIn = _tmp_5 != 0;
            _item = new Report(_tmpId,_tmpRef,_tmpCreatedAt,_tmpLat,_tmpLng,_tmpAccuracyM,_tmpAddressRoad,_tmpAddressCity,_tmpAddressState,_tmpAddressCounty,_tmpBrand,_tmpBrandConfidence,_tmpDeviceId,_tmpDeviceIdConfidence,_tmpViolationsJson,_tmpNotes,_tmpPhotosJson,_tmpMapImage,_tmpSendMode,_tmpRecipient,_tmpSubject,_tmpBody,_tmpIncludeName,_tmpIncludeEmail,_tmpIncludePhone,_tmpIncludeCityState,_tmpStatus,_tmpProviderMessageId,_tmpSentAt,_tmpSchemaVersion,_tmpUrgent,_tmpPrivacyJson,_tmpDraftJson,_tmpAnalysisJson,_tmpAiAttempts,_tmpAiNextAttemptAt,_tmpAiLastError,_tmpAiModel,_tmpAiDraftedAt,_tmpAiResolvedAt,_tmpLodgedAt,_tmpOriginalsPurgedAt,_tmpIncidentRef,_tmpDevicesJson,_tmpPublicOptIn);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Writes a SendMode as its constant name. The default branch throws for any constant not listed,
  // so adding a mode means adding a case here and in the reverse helper.
  private String __SendMode_enumToString(@NonNull final SendMode _value) {
    switch (_value) {
      case REVIEW_FIRST: return "REVIEW_FIRST";
      case AUTO_SEND_GMAIL: return "AUTO_SEND_GMAIL";
      case GMAIL_DRAFT: return "GMAIL_DRAFT";
      case WEBSITE: return "WEBSITE";
      default: throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
    }
  }

  // Writes a ReportStatus as its constant name. These twelve strings are what the SQL literals
  // above compare with. If a constant were renamed, rows stored under the old name would throw
  // when read, and the status filters would stop matching them.
  private String __ReportStatus_enumToString(@NonNull final ReportStatus _value) {
    switch (_value) {
      case DRAFT: return "DRAFT";
      case HANDED_OFF_TO_MAIL_APP: return "HANDED_OFF_TO_MAIL_APP";
      case SENT: return "SENT";
      case DRAFTED_GMAIL: return "DRAFTED_GMAIL";
      case SEND_FAILED: return "SEND_FAILED";
      case CANCELLED: return "CANCELLED";
      case ARCHIVED: return "ARCHIVED";
      case RESOLVED: return "RESOLVED";
      case AWAITING_CONFIRMATION: return "AWAITING_CONFIRMATION";
      case LODGED: return "LODGED";
      case AI_PENDING: return "AI_PENDING";
      case AI_READY: return "AI_READY";
      default: throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
    }
  }

  // Parses stored sendMode text back to the enum by exact, case-sensitive match.
  private SendMode __SendMode_stringToEnum(@NonNull final String _value) {
    switch (_value) {
      case "REVIEW_FIRST": return SendMode.REVIEW_FIRST;
      case "AUTO_SEND_GMAIL": return SendMode.AUTO_SEND_GMAIL;
      case "GMAIL_DRAFT": return SendMode.GMAIL_DRAFT;
      case "WEBSITE": return SendMode.WEBSITE;
      // Text outside the four names throws, so one bad row fails every list query that returns it.
      default: throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
    }
  }

  // Parses stored status text; it is the exact inverse of the writer above.
  private ReportStatus __ReportStatus_stringToEnum(@NonNull final String _value) {
    switch (_value) {
      case "DRAFT": return ReportStatus.DRAFT;
      case "HANDED_OFF_TO_MAIL_APP": return ReportStatus.HANDED_OFF_TO_MAIL_APP;
      case "SENT": return ReportStatus.SENT;
      case "DRAFTED_GMAIL": return ReportStatus.DRAFTED_GMAIL;
      case "SEND_FAILED": return ReportStatus.SEND_FAILED;
      case "CANCELLED": return ReportStatus.CANCELLED;
      case "ARCHIVED": return ReportStatus.ARCHIVED;
      case "RESOLVED": return ReportStatus.RESOLVED;
      case "AWAITING_CONFIRMATION": return ReportStatus.AWAITING_CONFIRMATION;
      case "LODGED": return ReportStatus.LODGED;
      case "AI_PENDING": return ReportStatus.AI_PENDING;
      case "AI_READY": return ReportStatus.AI_READY;
      // Any other text throws IllegalArgumentException and stops the surrounding read.
      default: throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
    }
  }

  // Reports no type converters: the enum columns are mapped by the private helpers above, and
  // every other column is plain text, a number or a flag.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

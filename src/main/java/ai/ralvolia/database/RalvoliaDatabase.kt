/*
 * Declares the Room database over seven entity tables at schema version 6, with one abstract
 * accessor per DAO or store that Room fills in with generated code. create opens a named on-disk
 * file, and createInMemory opens a database that is not persisted. Both builders take the
 * application context.
 */
package ai.ralvolia.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        MemoRecord::class,
        IdeaRecord::class,
        RecordingCacheItem::class,
        RecordingOutboxItem::class,
        ServiceConfigEntry::class,
        FeedbackQueueItem::class,
        ProductivityCacheEntry::class,
    ],
    version = 6,
)
abstract class RalvoliaDatabase : RoomDatabase() {
    abstract fun memoDao(): MemoDao
    abstract fun ideaDao(): IdeaDao
    abstract fun recordingCacheStore(): RecordingCacheStore
    abstract fun recordingOutboxStore(): RecordingOutboxStore
    /**
     * Room backs this accessor with KeyValueStore_Impl, whose queries run against this database's
     * service_config table.
     */
    abstract fun keyValueStore(): KeyValueStore
    abstract fun feedbackQueueStore(): FeedbackQueueStore
    abstract fun productivityCache(): ProductivityCache

    companion object {
        const val DEFAULT_NAME = "ralvolia.db"

        /**
         * No migrations or fallback options are registered on this builder; an omitted name opens
         * DEFAULT_NAME.
         */
        fun create(context: Context, name: String = DEFAULT_NAME): RalvoliaDatabase =
            Room.databaseBuilder(context.applicationContext, RalvoliaDatabase::class.java, name).build()

        /** In-memory database; never touches the file system. */
        fun createInMemory(context: Context): RalvoliaDatabase =
            Room.inMemoryDatabaseBuilder(context.applicationContext, RalvoliaDatabase::class.java).build()
    }
}

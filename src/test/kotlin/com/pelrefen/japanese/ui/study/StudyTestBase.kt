package com.pelrefen.japanese.ui.study

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.room.useWriterConnection
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.platform.DesktopPlatformServices
import com.pelrefen.japanese.platform.PlatformContext
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir

/**
 * A container over a database copied from the bundled content into a temporary folder. The view
 * models publish from the Main (Swing) dispatcher, so actions run there and checks poll.
 */
abstract class StudyTestBase {

    @TempDir
    lateinit var dir: File
    protected lateinit var db: AppDatabase
    protected lateinit var app: AppContainer
    private val store = ViewModelStore()

    @BeforeEach
    fun open() {
        val context = PlatformContext(dir)
        db = AppDatabase.build(context, "words.db")
        app = AppContainer(context, DesktopPlatformServices(context), db)
    }

    @AfterEach
    fun close() {
        store.clear()
        // Lets writes launched by the last answer finish before the database closes.
        Thread.sleep(300)
        db.close()
    }

    /** Keeps [vm] in a store that clears it (and cancels its scope) after the test. */
    protected fun <T : ViewModel> kept(vm: T): T = vm.also { store.put("vm${System.identityHashCode(it)}", it) }

    protected fun <T> onMain(block: () -> T): T = runBlocking { withContext(Dispatchers.Main) { block() } }

    protected fun waitFor(what: String, condition: () -> Boolean) = runBlocking {
        runCatching { withTimeout(20_000) { while (!condition()) delay(20) } }
            .onFailure { throw AssertionError("timed out waiting for $what") }
    }

    /** Gives [wordIds] a progress row due yesterday, so the review queue holds them. */
    protected fun makeDue(wordIds: List<Long>) = runBlocking {
        wordIds.forEach { app.wordRepository.updateProgress(it, com.pelrefen.japanese.domain.model.ReviewRating.FAMILIAR) }
        db.useWriterConnection { c ->
            for (id in wordIds) {
                c.usePrepared(
                    "UPDATE guest_word_progress SET next_review_at = ?, last_reviewed_at = ? WHERE word_id = ?"
                ) { st ->
                    st.bindText(1, "2020-01-02T08:00:00")
                    st.bindText(2, "2020-01-01T08:00:00")
                    st.bindLong(3, id)
                    st.step()
                }
            }
        }
    }
}

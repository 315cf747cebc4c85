/*
 * Checks the workout store on its own, with no widget or service involved. It covers four things:
 * each snapshot write replaces the previous one, and missing or unreadable values read as
 * defaults; running timers are worked out from stored start and end times; the action queue merges
 * and deduplicates entries; and number and time text follow the stored locale. Each test writes
 * through the shared store field, or a fresh instance, and reads back through the getters.
 */
package app.workout.widget

import com.zentevia.fyndfit.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkoutWidgetPrefsTest {

    /**
     * JUnit builds a new test instance per test, so each test gets its own store over preferences
     * that Robolectric starts empty for every test.
     */
    private val store = WorkoutWidgetPrefs(app)

    /**
     * Writes the locale plus the given keys as one snapshot, then returns a fresh instance, so the
     * checks read through an instance that did not do the write.
     */
    private fun storeIn(locale: String, vararg state: Pair<String, Any?>): WorkoutWidgetPrefs {
        store.updateState(mapOf("locale" to locale, *state))
        return WorkoutWidgetPrefs(app)
    }

    @Test
    fun updateStateReplacesTheWholeSnapshot() {
        store.updateState(mapOf("exerciseName" to "Squat", "weight" to 60, "weightIncrement" to 5, "currentReps" to 8))
        // This write drops every key of the first, so weight, weightIncrement and currentReps read
        // as 0, 2.5 and 0, not 60, 5 and 8. Loose types are converted on read: 42 comes back as
        // "42", 3.0 as 3 and 4L as 4, and the unparseable "heavy" weight as 0.
        store.updateState(
            mapOf(
                "exerciseId" to 42, "exerciseName" to null, "exerciseCategory" to 3.0, "weight" to "heavy",
                "totalSets" to 4L, "currentDistance" to 2.25,
            )
        )

        assertEquals("42", store.getExerciseId())
        assertNull(store.getExerciseName())
        assertEquals(3, store.getExerciseCategory())
        assertEquals(4, store.getTotalSets())
        assertEquals(2.25f, store.getCurrentDistance())
        assertEquals(0f, store.getWeight())
        assertEquals(2.5f, store.getWeightIncrement())
        assertEquals(0, store.getCurrentReps())
        // Keys never written read as defaults, here the kg unit and the en locale.
        assertEquals("kg", store.getWeightUnit())
        assertEquals("en", store.getLocale())
    }

    @Test
    fun clearWorkoutStateKeepsQueueAndActiveFlag() {
        store.updateState(mapOf("exerciseName" to "Squat", "currentReps" to 8))
        store.setWorkoutActive(true)
        store.recordPendingAction("logSet")

        // Only the snapshot is wiped; the active flag and the queued logSet survive.
        store.clearWorkoutState()

        assertNull(store.getExerciseName())
        assertEquals(0, store.getCurrentReps())
        assertTrue(store.isWorkoutActive())
        assertEquals(listOf("logSet"), store.getPendingActions().map { it["event"] })
    }

    @Test
    fun elapsedTimeRunsFromStartTimeOnlyWhileExerciseIsActive() {
        // Started 65.5 s ago, the whole seconds give 65 and the text 01:05. The stored 3725 is
        // ignored while the exercise is active.
        val startedAt = System.currentTimeMillis() - 65_500
        store.updateState(mapOf("isExerciseActive" to true, "exerciseStartTimeMs" to startedAt, "elapsedTimeSeconds" to 3725))
        assertEquals(65, store.getElapsedTimeSeconds())
        assertEquals("01:05", store.getElapsedTimeText())

        // Once inactive, the stored 3725 s is used instead, and at an hour or more the text gains
        // an hours field: 1 h 2 min 5 s reads 1:02:05.
        store.updateState(mapOf("isExerciseActive" to false, "exerciseStartTimeMs" to startedAt, "elapsedTimeSeconds" to 3725))
        assertEquals("1:02:05", store.getElapsedTimeText())
    }

    @Test
    fun restCountdownRunsFromEndTimeElseFromStoredSeconds() {
        // An end time alone marks the rest timer active. An end 90.5 s ahead gives 90 s left,
        // 1:30, and progress 1 - 90/120 = 0.25; the stored 5 s is ignored.
        val endsAt = System.currentTimeMillis() + 90_500
        store.updateState(mapOf("restTimerEndTimeMs" to endsAt, "restDurationTotalSeconds" to 120, "restTimeRemainingSeconds" to 5))
        assertTrue(store.isRestTimerActive())
        assertEquals(90, store.getRestTimeRemainingSeconds())
        assertEquals("1:30", store.getRestTimeText())
        assertEquals(0.25f, store.getRestProgress(), 0.001f)

        // An end time long past clamps to 0 s left and full progress.
        store.updateState(mapOf("isRestTimerActive" to true, "restTimerEndTimeMs" to 1L, "restDurationTotalSeconds" to 60))
        assertEquals(0, store.getRestTimeRemainingSeconds())
        assertEquals(1f, store.getRestProgress())

        // With no end time the stored 80 s is used; 1 - 80/60 would be negative, and the progress
        // reads 0.
        store.updateState(mapOf("isRestTimerActive" to true, "restTimeRemainingSeconds" to 80, "restDurationTotalSeconds" to 60))
        assertEquals("1:20", store.getRestTimeText())
        assertEquals(0f, store.getRestProgress())

        // Stored seconds without the flag or an end time do not make the timer active.
        store.updateState(mapOf("restTimeRemainingSeconds" to 15))
        assertFalse(store.isRestTimerActive())
        assertEquals(0f, store.getRestProgress())
    }

    @Test
    fun adjustmentsMergeIntoOneEntryAndOtherEventsQueueOnce() {
        // Each adjustment event keeps one entry, in order of first appearance: reps deltas 1 and
        // -3 sum to -2, and the non-number "x" leaves the sum unchanged. A second startExercise is
        // dropped, so the first one's data, with id a, remains.
        store.recordPendingAction("repsAdjusted", mapOf("delta" to 1))
        store.recordPendingAction("weightAdjusted", mapOf("delta" to 2.5))
        store.recordPendingAction("repsAdjusted", mapOf("delta" to -3))
        store.recordPendingAction("repsAdjusted", mapOf("delta" to "x"))
        store.recordPendingAction("startExercise", mapOf("exerciseId" to "a"))
        store.recordPendingAction("startExercise", mapOf("exerciseId" to "b"))

        val actions = store.getPendingActions()
        assertEquals(listOf("repsAdjusted", "weightAdjusted", "startExercise"), actions.map { it["event"] })
        assertEquals(-2.0, ((actions[0]["data"] as Map<*, *>)["delta"] as Number).toDouble(), 0.0)
        assertEquals(mapOf("exerciseId" to "a"), actions[2]["data"])

        store.clearPendingActions()
        assertTrue(store.getPendingActions().isEmpty())
    }

    @Test
    fun unreadableStoredQueueReadsAsEmpty() {
        // Writes an unparseable queue straight into the store's preferences file; commit makes the
        // write land before the read.
        app.getSharedPreferences("workout_widget_prefs", 0).edit().putString("pending_actions", "{not json").commit()

        assertTrue(store.getPendingActions().isEmpty())
        // Recording after an unreadable queue starts a new queue that holds only the new event.
        store.recordPendingAction("skipRest")
        assertEquals(listOf("skipRest"), store.getPendingActions().map { it["event"] })
    }

    @Test
    fun numbersAndTimesFollowTheStoredLocale() {
        // Weight drops a trailing .0 but otherwise keeps one decimal (12 and 12.5). Distance
        // always shows one decimal, so 3 reads 3.0, and rest time is m:ss, so 125 s reads 2:05.
        val en = storeIn("en_US", "weight" to 12.5, "currentDistance" to 3, "restTimeRemainingSeconds" to 125)
        assertEquals("12.5", en.getWeightText())
        assertEquals("12", en.formatWeight(12f))
        assertEquals("3.0", en.getDistanceText())
        assertEquals("2:05", en.getRestTimeText())
        assertFalse(en.isRightToLeft())

        // The decimal separator follows the locale: fr uses a comma.
        assertEquals("12,5", storeIn("fr", "weight" to 12.5).getWeightText())

        // Digits follow the locale too: ar_EG shows Arabic-Indic digits for both reps and rest
        // time, and hi below shows Devanagari ones. ar_EG and he read right to left.
        val ar = storeIn("ar_EG", "currentReps" to 12, "restTimeRemainingSeconds" to 125)
        assertEquals("١٢", ar.getRepsText())
        assertEquals("٢:٠٥", ar.getRestTimeText())
        assertTrue(ar.isRightToLeft())

        assertEquals("७", storeIn("hi", "currentReps" to 7).getRepsText())
        assertTrue(storeIn("he").isRightToLeft())
    }
}

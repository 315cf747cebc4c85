/*
 * Drives WorkoutWidgetProvider through placed widget instances. Each test seeds the store and
 * places or redraws widgets. It then reads the inflated widget view, the queued actions and the
 * alarm manager's scheduled alarms. The refresh alarm is expected while a shown timer or the rest
 * timer counts down, and cancelled when the workout goes idle or the last widget is removed. Taps
 * go to the provider as broadcasts or open MainActivity with an action queued, and steppers
 * rewrite the store and redraw every instance.
 */
package com.zentevia.fyndfit.widget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import app.workout.widget.WorkoutWidgetPrefs
import com.zentevia.fyndfit.MainActivity
import com.zentevia.fyndfit.R
import com.zentevia.fyndfit.activeWorkout
import com.zentevia.fyndfit.app
import com.zentevia.fyndfit.idle
import com.zentevia.fyndfit.pendingDeltas
import com.zentevia.fyndfit.resolvedDirection
import com.zentevia.fyndfit.shown
import com.zentevia.fyndfit.tap
import com.zentevia.fyndfit.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorkoutWidgetProviderTest {

    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * The four sections whose visibility the exercise category decides.
     */
    private val sections = listOf(R.id.weight_controls, R.id.reps_controls, R.id.timer_display, R.id.distance_display)

    private var ids = listOf<Int>()

    /**
     * createWidgets has the provider draw the new instances; the ids are kept so widget() can read
     * the first one.
     */
    private fun place(count: Int = 1): List<Int> {
        ids = widgets.createWidgets(WorkoutWidgetProvider::class.java, R.layout.workout_widget_layout, count).toList()
        return ids
    }

    private fun widget(): View = widgets.getViewFor(ids.first())

    private fun shownSections(view: View) = sections.filter { view.shown(it) }

    private fun openedAppAfter(event: String): Map<String, Any?> {
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        return WorkoutWidgetPrefs(app).getPendingActions().single { it["event"] == event }
    }

    /**
     * Sends the provider an explicit broadcast with the action, then idles so it is handled.
     */
    private fun receive(action: String) {
        app.sendBroadcast(Intent(app, WorkoutWidgetProvider::class.java).setAction(action))
        idle()
    }

    @Test
    fun idleShowsHintOpensAppAndCancelsRefresh() {
        // Category 0 shows the timer, so placing the widget schedules the refresh alarm.
        activeWorkout("exerciseCategory" to 0, "isExerciseActive" to true)
        place()
        assertEquals(1, alarms.scheduledAlarms.size)

        // Going inactive redraws the idle hint, hides every section and button, and cancels the
        // alarm; a tap anywhere on the widget opens the app.
        WorkoutWidgetPrefs(app).setWorkoutActive(false)
        WorkoutWidgetProvider.requestWidgetUpdate(app)
        idle()

        val view = widget()
        assertEquals("No active workout", view.text(R.id.widget_title))
        assertEquals("Tap to start a workout", view.text(R.id.widget_subtitle))
        assertTrue(shownSections(view).isEmpty())
        assertFalse(view.shown(R.id.log_button) || view.shown(R.id.rest_timer_container) || view.shown(R.id.start_exercise_container))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        view.tap(R.id.widget_container)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun activeExerciseShowsTitleSetImageAndLogButton() {
        // currentSet counts from 0, so a stored 1 of 4 reads Set 2 of 4. Category 5 shows no
        // timer, so no alarm is scheduled.
        activeWorkout(
            "workoutName" to "Push day", "exerciseName" to "Bench press", "exerciseCategory" to 5,
            "isExerciseActive" to true, "currentSet" to 1, "totalSets" to 4, "weight" to 60, "currentReps" to 8,
            "exerciseImageBase64" to "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGNgYGBgAAAABQABpfZFQAAAAABJRU5ErkJggg==",
        )
        place()

        val view = widget()
        assertEquals("Bench press", view.text(R.id.widget_title))
        assertEquals("Set 2 of 4", view.text(R.id.widget_subtitle))
        assertTrue(view.shown(R.id.exercise_image) && view.shown(R.id.live_badge))
        assertEquals("60", view.text(R.id.weight_value))
        assertEquals("8", view.text(R.id.reps_value))
        assertEquals("Log set", view.text(R.id.log_button))
        // Weight and reps are both set, so the button is ready and shown in white.
        assertEquals(Color.WHITE, view.findViewById<TextView>(R.id.log_button).currentTextColor)
        assertTrue(alarms.scheduledAlarms.isEmpty())

        view.tap(R.id.log_button)
        openedAppAfter("logSet")
    }

    @Test
    fun categoryChoosesSectionsAndRefresh() {
        // Only these categories are checked by the loop. The refresh alarm is expected exactly
        // when the timer section shows.
        val expected = mapOf(
            0 to listOf(R.id.timer_display),
            1 to listOf(R.id.reps_controls),
            2 to listOf(R.id.timer_display, R.id.distance_display),
            3 to listOf(R.id.reps_controls, R.id.timer_display),
            5 to listOf(R.id.weight_controls, R.id.reps_controls),
        )
        place()
        for ((category, shownIds) in expected) {
            activeWorkout("exerciseCategory" to category, "isExerciseActive" to true, "currentDistance" to 1.5,
                "isDistanceFromHealth" to true, "elapsedTimeSeconds" to 75)
            WorkoutWidgetProvider.requestWidgetUpdate(app)
            idle()
            val view = widget()
            assertEquals("category $category", shownIds, shownSections(view))
            assertEquals(R.id.timer_display in shownIds, alarms.scheduledAlarms.isNotEmpty())
            if (category == 2) {
                // Distance 1.5 keeps one decimal, 75 s reads 01:15, and the auto label shows for a
                // distance from health.
                assertEquals("1.5", view.text(R.id.distance_value))
                assertEquals("01:15", view.text(R.id.timer_value))
                assertTrue(view.shown(R.id.distance_auto_label))
            }
        }
    }

    @Test
    fun notReadyLogButtonNamesWhatIsMissing() {
        // Category 7 with no weight or reps gives a gray button naming both. With no totalSets the
        // subtitle is empty, with this image value the image is hidden, and a tap queues nothing.
        activeWorkout("exerciseName" to "Deadlift", "exerciseCategory" to 7, "isExerciseActive" to true,
            "exerciseImageBase64" to "AAAAA")
        place()
        var view = widget()
        assertEquals("Enter weight & reps", view.text(R.id.log_button))
        assertEquals(Color.GRAY, view.findViewById<TextView>(R.id.log_button).currentTextColor)
        assertEquals("", view.text(R.id.widget_subtitle))
        assertFalse(view.shown(R.id.exercise_image))
        view.tap(R.id.log_button)
        assertTrue(WorkoutWidgetPrefs(app).getPendingActions().isEmpty())

        activeWorkout("exerciseName" to "Pull-up", "exerciseCategory" to 1, "isExerciseActive" to true)
        WorkoutWidgetProvider.requestWidgetUpdate(app)
        idle()
        view = widget()
        // Category 1 needs only reps.
        assertEquals("Enter reps", view.text(R.id.log_button))
    }

    @Test
    fun steppersChangeValuesWithZeroFloorQueueAndRedrawEveryInstance() {
        // Weight 2 goes down by the default 2.5, floors at 0 and queues -2.5. Reps at 0 go down
        // and stay 0, then two ups give 2, so the reps delta is -1 + 1 + 1 = 1. Both instances are
        // redrawn.
        activeWorkout("exerciseCategory" to 5, "isExerciseActive" to true, "weight" to 2, "currentReps" to 0)
        val ids = place(2)

        widget().tap(R.id.weight_decrease)
        widget().tap(R.id.reps_decrease)
        widget().tap(R.id.reps_increase)
        widget().tap(R.id.reps_increase)

        val store = WorkoutWidgetPrefs(app)
        assertEquals(0f, store.getWeight())
        assertEquals(2, store.getCurrentReps())
        for (id in ids) assertEquals("2", widgets.getViewFor(id).text(R.id.reps_value))
        assertEquals(mapOf("weightAdjusted" to -2.5, "repsAdjusted" to 1.0), store.pendingDeltas())

        activeWorkout("exerciseCategory" to 2, "isExerciseActive" to true, "currentDistance" to 0.05)
        // The action broadcast alone does what the button tap does: 0.05 goes to 0.15, then two
        // steps down floor at 0, shown as 0.0.
        receive("com.zentevia.fyndfit.DISTANCE_INCREASE")
        assertEquals(0.15f, WorkoutWidgetPrefs(app).getCurrentDistance(), 0.0001f)
        widget().tap(R.id.distance_decrease)
        widget().tap(R.id.distance_decrease)
        assertEquals(0f, WorkoutWidgetPrefs(app).getCurrentDistance())
        assertEquals("0.0", widget().text(R.id.distance_value))
    }

    @Test
    fun restShowsCountdownAndRefreshLoopsUntilWorkoutEnds() {
        activeWorkout("exerciseName" to "Squat", "isExerciseActive" to true, "nextExerciseName" to "Lunge",
            "isRestTimerActive" to true, "restTimeRemainingSeconds" to 15, "restDurationTotalSeconds" to 60)
        place()
        val view = widget()
        assertEquals("Rest", view.text(R.id.widget_title))
        assertEquals("0:15", view.text(R.id.rest_timer_text))
        // The bar shows the remaining share: 15 of 60 s is 25.
        assertEquals(25, view.findViewById<ProgressBar>(R.id.rest_timer_progress).progress)
        assertTrue(shownSections(view).isEmpty() && !view.shown(R.id.start_exercise_container))
        val firstAt = alarms.scheduledAlarms.single().triggerAtMs

        // After 5 s, an AUTO_REFRESH re-arms the one alarm for a later time.
        idle(5000)
        receive("com.zentevia.fyndfit.AUTO_REFRESH")
        val rearmedAt = alarms.scheduledAlarms.single().triggerAtMs
        assertTrue(rearmedAt > firstAt)

        view.tap(R.id.skip_rest_button)
        openedAppAfter("skipRest")

        // Once the workout is inactive, AUTO_REFRESH no longer re-arms, so the one alarm keeps its
        // old time.
        WorkoutWidgetPrefs(app).setWorkoutActive(false)
        idle(5000)
        receive("com.zentevia.fyndfit.AUTO_REFRESH")
        assertEquals(rearmedAt, alarms.scheduledAlarms.single().triggerAtMs)
    }

    @Test
    fun removingLastWidgetCancelsRefresh() {
        // The rest timer counts down, so an alarm stays scheduled until the last widget goes.
        activeWorkout("isRestTimerActive" to true)
        place()
        assertEquals(1, alarms.scheduledAlarms.size)

        receive(AppWidgetManager.ACTION_APPWIDGET_DISABLED)

        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun nextExerciseShowsPreviewAndStartQueuesItsId() {
        // No next image is stored, so the preview image stays hidden; the start button queues the
        // next exercise's id.
        activeWorkout("workoutName" to "Leg day", "exerciseName" to "Squat", "nextExerciseId" to "lunge-1",
            "nextExerciseName" to "Lunge", "nextExerciseSets" to 3, "nextExerciseReps" to 10)
        place()
        val view = widget()
        assertEquals("Leg day", view.text(R.id.widget_title))
        assertEquals("Next: Lunge", view.text(R.id.next_exercise_name))
        assertEquals("3 sets × 10 reps", view.text(R.id.next_exercise_info))
        assertTrue(view.shown(R.id.start_exercise_container) && !view.shown(R.id.next_exercise_image))

        view.tap(R.id.start_exercise_button)
        assertEquals(mapOf("exerciseId" to "lunge-1"), openedAppAfter("startExercise")["data"])
    }

    @Test
    fun stateOrderIsIdleRestNextActive() {
        // Written without the active flag, the rest state still shows the idle title.
        val state = mapOf("workoutName" to "Leg day", "exerciseName" to "Squat", "nextExerciseName" to "Lunge")
        WorkoutWidgetPrefs(app).updateState(state + ("isRestTimerActive" to true))
        place()
        assertEquals("No active workout", widget().text(R.id.widget_title))

        // Rest beats a working exercise. With the exercise not active, the next preview shows the
        // workout name; with it active, the exercise name wins even with a next exercise stored.
        for ((flags, title) in listOf(
            mapOf("isRestTimerActive" to true, "isExerciseActive" to true) to "Rest",
            mapOf("isExerciseActive" to false) to "Leg day",
            mapOf("isExerciseActive" to true) to "Squat",
        )) {
            activeWorkout(*(state + flags).toList().toTypedArray())
            WorkoutWidgetProvider.requestWidgetUpdate(app)
            idle()
            assertEquals(title, widget().text(R.id.widget_title))
        }
    }

    @Test
    fun storedLocaleChoosesStringsAndDirection() {
        // The stored locale, not the device's, picks the strings and direction; rewriting it to en
        // switches back to English and left to right.
        WorkoutWidgetPrefs(app).updateState(mapOf("locale" to "ar_EG"))
        place()
        assertEquals("لا يوجد تمرين نشط", widget().text(R.id.widget_title))
        assertEquals(View.LAYOUT_DIRECTION_RTL, widget().resolvedDirection(R.id.widget_container))

        WorkoutWidgetPrefs(app).updateState(mapOf("locale" to "en"))
        WorkoutWidgetProvider.requestWidgetUpdate(app)
        idle()
        assertEquals("No active workout", widget().text(R.id.widget_title))
        assertEquals(View.LAYOUT_DIRECTION_LTR, widget().resolvedDirection(R.id.widget_container))
    }
}

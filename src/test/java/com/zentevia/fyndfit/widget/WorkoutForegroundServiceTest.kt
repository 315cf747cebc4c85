/*
 * Drives WorkoutForegroundService through its companion helpers. Each test seeds the store and
 * calls a helper that sends an intent. It then hands that intent to the service with
 * onStartCommand and idles the looper so the throttled redraw posts. Assertions read the single
 * posted notification, inflating its collapsed or expanded RemoteViews, plus what the store and
 * queue hold afterwards. Button taps take the same path: the click's intent is taken from the
 * started services and delivered to the same service instance.
 */
package com.zentevia.fyndfit.widget

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.FrameLayout
import app.workout.widget.WorkoutWidgetPrefs
import com.zentevia.fyndfit.MainActivity
import com.zentevia.fyndfit.R
import com.zentevia.fyndfit.activeWorkout
import com.zentevia.fyndfit.app
import com.zentevia.fyndfit.idle
import com.zentevia.fyndfit.pendingDeltas
import com.zentevia.fyndfit.resolvedDirection
import com.zentevia.fyndfit.shown
import com.zentevia.fyndfit.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorkoutForegroundServiceTest {

    private val manager = app.getSystemService(NotificationManager::class.java)
    private val notifications = shadowOf(manager)
    private lateinit var service: WorkoutForegroundService

    /**
     * Seeds an active store, lets startWorkout send its intent, and runs that intent through
     * create and a first start command with id 1; later deliveries use id 2.
     */
    private fun start(vararg state: Pair<String, Any?>) {
        activeWorkout(*state)
        WorkoutForegroundService.startWorkout(app)
        service = Robolectric.buildService(WorkoutForegroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        idle()
    }

    /**
     * Hands the service the intent that a helper or a notification button sent it, then waits out
     * the throttle, which a tick in between may defer once more.
     */
    private fun deliver() {
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        idle(900)
    }

    /**
     * single fails when no notification, or more than one, is posted, so each redraw has to
     * replace the one notification.
     */
    private fun posted(): Notification = notifications.allNotifications.single()

    private fun expanded(): View = posted().bigContentView.apply(app, FrameLayout(app))

    /**
     * Replaces the whole snapshot, asks the service to redraw, and returns the freshly inflated
     * expanded view.
     */
    private fun show(vararg state: Pair<String, Any?>): View {
        activeWorkout(*state)
        WorkoutForegroundService.updateWorkout(app)
        deliver()
        return expanded()
    }

    private fun tap(id: Int) {
        expanded().findViewById<View>(id).performClick()
        deliver()
    }

    /**
     * Checks that the tap opened MainActivity with the widget action, then returns the queued
     * entry for the event. single fails if that event is missing or queued twice.
     */
    private fun openedAppAfter(event: String): Map<String, Any?> {
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("com.zentevia.fyndfit.WIDGET_ACTION", opened.action)
        return WorkoutWidgetPrefs(app).getPendingActions().single { it["event"] == event }
    }

    @Test
    fun startPostsOngoingNotificationTicksAndStopRemovesIt() {
        // Started 5.5 s ago, the collapsed timer shows 00:05.
        val startedAt = System.currentTimeMillis() - 5_500
        start("exerciseName" to "Plank", "exerciseCategory" to 0, "isExerciseActive" to true,
            "exerciseStartTimeMs" to startedAt, "totalSets" to 3)

        val channel = manager.getNotificationChannel("workout_channel")
        assertEquals("Workout", channel.name)
        assertEquals("Shows the active workout", channel.description)
        // The service ran startForeground with a notification.
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        val first = posted()
        assertEquals("workout_channel", first.channelId)
        assertTrue(first.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val collapsed = first.contentView.apply(app, FrameLayout(app))
        assertEquals("Plank", collapsed.text(R.id.notification_title))
        assertEquals("Set 1 of 3", collapsed.text(R.id.notification_subtitle))
        assertEquals("00:05", collapsed.text(R.id.notification_timer))

        // Moving the start a minute back and idling 2 s, with no update call, shows 01:05: the
        // service's own tick rereads the store.
        activeWorkout("exerciseName" to "Plank", "exerciseCategory" to 0, "isExerciseActive" to true,
            "exerciseStartTimeMs" to startedAt - 60_000, "totalSets" to 3)
        idle(2000)
        assertEquals("01:05", expanded().text(R.id.notification_timer))

        // Stopping removes the notification, and the service stops itself.
        WorkoutForegroundService.stopWorkout(app)
        deliver()
        assertTrue(notifications.allNotifications.isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun updateRedrawsOnlyWhenSomethingShownChanged() {
        start("exerciseName" to "Bench press", "exerciseCategory" to 5, "isExerciseActive" to true, "currentReps" to 8)
        // The active flag is dropped before the checks, and the later updates still draw from the
        // snapshot.
        WorkoutWidgetPrefs(app).setWorkoutActive(false)
        idle(1000)
        val before = posted()

        // An update that changes nothing shown keeps the very same Notification object posted.
        WorkoutForegroundService.updateWorkout(app)
        deliver()
        assertSame(before, posted())

        // Changing reps from 8 to 9 changes visible text, so a new notification is posted.
        WorkoutWidgetPrefs(app).setCurrentReps(9)
        WorkoutForegroundService.updateWorkout(app)
        deliver()
        assertNotSame(before, posted())
        assertEquals("9 reps", expanded().text(R.id.notification_reps_value))
    }

    /**
     * Complete wins over rest, rest over a working exercise, and a working exercise over the
     * next-exercise preview. With only a workout name stored, the notification reads Processing…
     * and shows no action button.
     */
    @Test
    fun stateOrderIsCompleteRestWorkingNextProcessing() {
        start()
        val named = arrayOf("workoutName" to "Leg day", "exerciseName" to "Squat", "nextExerciseName" to "Lunge")

        var view = show(*named, "isWorkoutComplete" to true, "isRestTimerActive" to true)
        assertEquals("Workout complete", view.text(R.id.notification_title))
        assertEquals("Leg day is done", view.text(R.id.notification_subtitle))
        assertEquals("End workout", view.text(R.id.notification_action_button))

        view = show(*named, "isRestTimerActive" to true, "isExerciseActive" to true, "restTimeRemainingSeconds" to 75)
        assertEquals("Rest", view.text(R.id.notification_title))
        assertEquals("1:15", view.text(R.id.notification_timer))
        assertEquals("Skip rest", view.text(R.id.notification_action_button))

        view = show(*named, "isExerciseActive" to true)
        assertEquals("Squat", view.text(R.id.notification_title))

        view = show(*named)
        assertEquals("Leg day", view.text(R.id.notification_title))
        assertEquals("Next: Lunge", view.text(R.id.notification_subtitle))
        assertEquals("Start exercise", view.text(R.id.notification_action_button))

        // With no flags and no next exercise, a stored exercise name is still used as the title.
        assertEquals("Squat", show("exerciseName" to "Squat").text(R.id.notification_title))

        view = show("workoutName" to "Leg day")
        assertEquals("Leg day", view.text(R.id.notification_title))
        assertEquals("Processing…", view.text(R.id.notification_subtitle))
        assertFalse(view.shown(R.id.notification_action_button))
    }

    @Test
    fun categoryChoosesRowsAndStoredLocaleTheDirection() {
        // ar_EG gives a right-to-left layout and Arabic-Indic digits. A distance from health gets
        // the (auto) suffix, and category 2 hides weight and reps.
        start("locale" to "ar_EG", "exerciseName" to "Run", "exerciseCategory" to 2, "isExerciseActive" to true,
            "currentDistance" to 2.5, "distanceUnit" to "km", "isDistanceFromHealth" to true)
        var view = expanded()
        assertEquals(View.LAYOUT_DIRECTION_RTL, view.resolvedDirection(R.id.notification_root_expanded))
        assertEquals("٢٫٥ km (auto)", view.text(R.id.notification_distance_value))
        assertFalse(view.shown(R.id.notification_weight_container) || view.shown(R.id.notification_reps_container))
        assertEquals("تسجيل المجموعة", view.text(R.id.notification_action_button))

        // Category 7 shows weight and reps only; with neither entered, the button names what is
        // missing.
        view = show("locale" to "ar_EG", "exerciseName" to "Curl", "exerciseCategory" to 7, "isExerciseActive" to true)
        assertTrue(view.shown(R.id.notification_weight_container) && view.shown(R.id.notification_reps_container))
        assertFalse(view.shown(R.id.notification_distance_container) || view.shown(R.id.notification_timer))
        assertEquals("Enter weight & reps", view.text(R.id.notification_action_button))
    }

    @Test
    fun steppersChangeValuesQueueMergedAndRefreshWidgets() {
        // Starts at weight 2.5 with step 5 and reps 1. Weight down floors at 0, reps down twice
        // floors at 0, and weight up gives 5. The queue sums the requested steps, not the applied
        // ones: weight -5 + 5 = 0, reps -1 - 1 = -2.
        start("exerciseName" to "Curl", "exerciseCategory" to 5, "isExerciseActive" to true, "weight" to 2.5,
            "weightIncrement" to 5, "currentReps" to 1)

        tap(R.id.notification_weight_down)
        tap(R.id.notification_reps_down)
        tap(R.id.notification_reps_down)
        tap(R.id.notification_weight_up)

        val store = WorkoutWidgetPrefs(app)
        assertEquals(5f, store.getWeight())
        assertEquals(0, store.getCurrentReps())
        assertEquals("5 kg", expanded().text(R.id.notification_weight_value))
        assertEquals(mapOf("weightAdjusted" to 0.0, "repsAdjusted" to -2.0), store.pendingDeltas())
        // A stepper in the notification also sends a widget update broadcast.
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, shadowOf(app).broadcastIntents.last().action)

        // Distance steps by 0.1: 0.05 up gives 0.15, and two steps down give 0.05, then 0 at the
        // floor.
        show("exerciseName" to "Run", "exerciseCategory" to 2, "isExerciseActive" to true, "currentDistance" to 0.05)
        tap(R.id.notification_distance_up)
        assertEquals(0.15f, WorkoutWidgetPrefs(app).getCurrentDistance(), 0.0001f)
        tap(R.id.notification_distance_down)
        tap(R.id.notification_distance_down)
        assertEquals(0f, WorkoutWidgetPrefs(app).getCurrentDistance())
    }

    @Test
    fun actionButtonQueuesItsActionAndOpensApp() {
        // Category 1 needs reps, so with reps at 0 the tap queues nothing.
        start("exerciseId" to "curl-1", "exerciseName" to "Curl", "exerciseCategory" to 1, "isExerciseActive" to true,
            "weight" to 12.5, "weightUnit" to "lb", "elapsedTimeSeconds" to 40)
        tap(R.id.notification_action_button)
        assertTrue(WorkoutWidgetPrefs(app).getPendingActions().isEmpty())

        WorkoutWidgetPrefs(app).setCurrentReps(10)
        WorkoutForegroundService.updateWorkout(app)
        deliver()
        tap(R.id.notification_action_button)
        // The logSet data carries the stored values, with distance 0 and distanceUnit km filled in
        // as defaults.
        assertEquals(
            mapOf("weight" to 12.5, "reps" to 10, "distance" to 0, "category" to 1, "weightUnit" to "lb",
                "distanceUnit" to "km", "elapsedSeconds" to 40, "exerciseId" to "curl-1"),
            openedAppAfter("logSet")["data"],
        )

        // Rest, next exercise and complete each queue their own event. Earlier entries stay
        // queued, so each check picks its event out by name.
        show("isRestTimerActive" to true)
        tap(R.id.notification_action_button)
        openedAppAfter("skipRest")

        show("nextExerciseId" to "row-2", "nextExerciseName" to "Row")
        tap(R.id.notification_action_button)
        assertEquals(mapOf("exerciseId" to "row-2"), openedAppAfter("startExercise")["data"])

        show("isWorkoutComplete" to true)
        tap(R.id.notification_action_button)
        openedAppAfter("endWorkout")
    }
}

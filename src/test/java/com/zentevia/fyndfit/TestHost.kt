/*
 * Shared by the tests: the Robolectric application, its main looper, the store seeded as the app's
 * workout code seeds it, and reading views that RemoteViews produced.
 */
package com.zentevia.fyndfit

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.workout.widget.WorkoutWidgetPrefs
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

val app: Application get() = RuntimeEnvironment.getApplication()

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Writes a whole snapshot and marks the workout active, as the app's workout code does. */
fun activeWorkout(vararg state: Pair<String, Any?>): WorkoutWidgetPrefs =
    WorkoutWidgetPrefs(app).apply {
        updateState(mapOf(*state))
        setWorkoutActive(true)
    }

/** The merged delta of each queued adjustment, by event. */
fun WorkoutWidgetPrefs.pendingDeltas(): Map<Any?, Double> =
    getPendingActions().associate { it["event"] to ((it["data"] as Map<*, *>)["delta"] as Number).toDouble() }

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** The direction a view resolves to once laid out, which the app's RTL support decides. */
fun View.resolvedDirection(id: Int): Int = apply { measure(0, 0) }.findViewById<View>(id).layoutDirection

fun View.shown(id: Int): Boolean = findViewById<View>(id).visibility == View.VISIBLE

fun View.tap(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

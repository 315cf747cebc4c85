/*
 * Checks what starting MainActivity does. With the workout flagged active, it starts
 * WorkoutForegroundService with the start action and broadcasts a widget update naming every
 * placed widget. With only a snapshot and no active flag, it starts no service but still
 * broadcasts an update, which with no widgets placed carries an empty id array.
 */
package com.zentevia.fyndfit

import android.appwidget.AppWidgetManager
import app.workout.widget.WorkoutWidgetPrefs
import com.zentevia.fyndfit.widget.WorkoutForegroundService
import com.zentevia.fyndfit.widget.WorkoutWidgetProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Shadow of the widget manager, used to place widget instances for the provider.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    /**
     * Takes the ids from the last widget update broadcast; last throws when no update was sent,
     * which fails the test.
     */
    private fun lastWidgetUpdateIds(): IntArray? =
        shadowOf(app).broadcastIntents.last { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
            .getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)

    @Test
    fun startWithActiveWorkoutStartsNotificationAndRedrawsEveryWidget() {
        activeWorkout("exerciseName" to "Bench press")
        val ids = widgets.createWidgets(WorkoutWidgetProvider::class.java, R.layout.workout_widget_layout, 2)

        Robolectric.buildActivity(MainActivity::class.java).setup()

        val started = shadowOf(app).nextStartedService
        assertEquals(WorkoutForegroundService::class.java.name, started.component!!.className)
        assertEquals("com.zentevia.fyndfit.START_WORKOUT_SERVICE", started.action)
        assertArrayEquals(ids, lastWidgetUpdateIds())
    }

    @Test
    fun startWithoutActiveWorkoutOnlyRedrawsWidgets() {
        // This writes the snapshot only: without setWorkoutActive the workout is not active.
        WorkoutWidgetPrefs(app).updateState(mapOf("exerciseName" to "Bench press"))

        Robolectric.buildActivity(MainActivity::class.java).setup()

        assertNull(shadowOf(app).nextStartedService)
        assertArrayEquals(IntArray(0), lastWidgetUpdateIds())
    }
}

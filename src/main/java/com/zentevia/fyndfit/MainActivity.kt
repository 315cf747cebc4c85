/*
 * The app's start. With an active workout in the store it brings up the ongoing notification, and
 * it asks every placed widget to redraw from the store. Queued widget and notification actions stay
 * in the store for the app's workout code to read.
 */
package com.zentevia.fyndfit

import android.app.Activity
import android.os.Bundle
import app.workout.widget.WorkoutWidgetPrefs
import com.zentevia.fyndfit.widget.WorkoutForegroundService
import com.zentevia.fyndfit.widget.WorkoutWidgetProvider

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dataStore = WorkoutWidgetPrefs(this)
        if (dataStore.isWorkoutActive()) {
            WorkoutForegroundService.startWorkout(this)
        }
        WorkoutWidgetProvider.requestWidgetUpdate(this)
    }
}

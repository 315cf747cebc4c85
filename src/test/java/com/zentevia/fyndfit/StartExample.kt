/*
 * The README's start: plays the launcher and the app's own workout code under Robolectric, the
 * Android host here. Run with: mvn test -Dtest=StartExample (the default test run leaves it out).
 */
package com.zentevia.fyndfit

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.workout.widget.WorkoutWidgetPrefs
import com.zentevia.fyndfit.widget.WorkoutForegroundService
import com.zentevia.fyndfit.widget.WorkoutWidgetProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        // Seeds an active bench press exercise before launch, as the app's workout code would.
        activeWorkout(
            "workoutName" to "Push day", "exerciseId" to "bench", "exerciseName" to "Bench press",
            "exerciseCategory" to 5, "isExerciseActive" to true, "currentSet" to 1, "totalSets" to 4,
            "weight" to 60, "currentReps" to 8, "locale" to "en",
        )

        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Starting the activity only records the service start. The recorded intent is then run by
        // hand through the service's create and a first start command.
        val service = Robolectric.buildService(
            WorkoutForegroundService::class.java, shadowOf(app).nextStartedService
        ).create().startCommand(0, 1).get()
        idle()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // The widget is placed after the service has run; createWidgets has the provider draw it
        // from the store.
        val widgetId = widgets.createWidgets(WorkoutWidgetProvider::class.java, R.layout.workout_widget_layout, 1)[0]
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Inflates the big view of the newest posted notification, so each call reflects the
        // latest post.
        fun expanded(): View = notifications.allNotifications.last().bigContentView.apply(app, FrameLayout(app))

        fun show(when_: String) {
            idle()
            println("== $when_")
            println("widget:       " + texts(widgets.getViewFor(widgetId)))
            println("notification: " + texts(expanded()))
        }
        show("start")

        // Widget taps reach the provider as broadcasts, and tap idles the looper after each one.
        for (id in listOf(R.id.reps_increase, R.id.weight_increase)) {
            widgets.getViewFor(widgetId).tap(id)
        }
        val expanded = expanded()
        // Each notification button sends an intent to the service, and that intent has to be
        // handed over by hand before the next tap.
        for (id in listOf(R.id.notification_reps_up, R.id.notification_weight_up)) {
            expanded.tap(id)
            service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        }
        // Waits a second so the service's throttled redraw has run before printing.
        idle(1000)
        show("after reps-up and weight-up on each")
        println("pending actions: " + WorkoutWidgetPrefs(app).getPendingActions())
    }

    /**
     * Lists the text of visible, non-empty text views in tree order, joined by bars.
     */
    private fun texts(view: View): String {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            // A hidden group returns here, so its children are left out too.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return out.joinToString(" | ")
    }
}

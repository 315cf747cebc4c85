/*
 * Drives a home-screen workout widget from state kept in WorkoutWidgetPrefs. Button taps arrive as
 * broadcasts with custom actions to onReceive. There they either adjust a stored value and record
 * a pending action, or record an action and open MainActivity. Stepper taps then broadcast a
 * widget update, which the base class routes to onUpdate and updateWidget. updateWidget picks one
 * of four display states and rebuilds a fresh RemoteViews for it. While a rest timer or the
 * timer-display state is showing, a one-second exact alarm keeps re-triggering AUTO_REFRESH so the
 * widget redraws until the workout ends.
 */
package com.zentevia.fyndfit.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.SystemClock
import android.util.Base64
import android.view.View
import android.widget.RemoteViews
import com.zentevia.fyndfit.MainActivity
import app.workout.widget.WorkoutWidgetPrefs
import res.LayoutIds
import res.StringIds
import res.ViewIds
import java.util.Locale

/**
 * Holds no fields; every callback builds its own WorkoutWidgetPrefs, so all state between taps,
 * alarms and redraws lives in that store.
 */
class WorkoutWidgetProvider : AppWidgetProvider() {

    /**
     * Each widget instance gets its own RemoteViews built from the same stored state, so all
     * instances show identical content.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Calling super first lets AppWidgetProvider dispatch ACTION_APPWIDGET_UPDATE to onUpdate;
        // that action matches no branch below, so the when block then does nothing.
        super.onReceive(context, intent)
        val data = WorkoutWidgetPrefs(context)

        // Stepper actions change the stored value and redraw in place; LOG_SET, START_EXERCISE and
        // SKIP_REST only record an action and open the app, leaving the stored values as they are.
        when (intent.action) {
            "com.zentevia.fyndfit.WEIGHT_INCREASE" -> {
                val inc = data.getWeightIncrement()
                data.setWeight(data.getWeight() + inc)
                data.recordPendingAction("weightAdjusted", mapOf("delta" to inc.toDouble()))
                requestWidgetUpdate(context)
            }

            "com.zentevia.fyndfit.WEIGHT_DECREASE" -> {
                val inc = data.getWeightIncrement()
                // Clamped at zero: with weight 2 and increment 2.5 the stored weight becomes 0,
                // not -0.5.
                data.setWeight(maxOf(0f, data.getWeight() - inc))
                data.recordPendingAction("weightAdjusted", mapOf("delta" to -inc.toDouble()))
                requestWidgetUpdate(context)
            }

            "com.zentevia.fyndfit.REPS_INCREASE" -> {
                data.setCurrentReps(data.getCurrentReps() + 1)
                data.recordPendingAction("repsAdjusted", mapOf("delta" to 1))
                requestWidgetUpdate(context)
            }

            "com.zentevia.fyndfit.REPS_DECREASE" -> {
                // Reps never go below zero, so pressing decrease at 0 stores 0 again.
                data.setCurrentReps(maxOf(0, data.getCurrentReps() - 1))
                data.recordPendingAction("repsAdjusted", mapOf("delta" to -1))
                requestWidgetUpdate(context)
            }

            "com.zentevia.fyndfit.DISTANCE_INCREASE" -> {
                val inc = data.getDistanceIncrement()
                data.setCurrentDistance(data.getCurrentDistance() + inc)
                data.recordPendingAction("distanceAdjusted", mapOf("delta" to inc.toDouble()))
                requestWidgetUpdate(context)
            }

            "com.zentevia.fyndfit.DISTANCE_DECREASE" -> {
                val inc = data.getDistanceIncrement()
                // Same zero floor as weight, using the distance increment as the step.
                data.setCurrentDistance(maxOf(0f, data.getCurrentDistance() - inc))
                data.recordPendingAction("distanceAdjusted", mapOf("delta" to -inc.toDouble()))
                requestWidgetUpdate(context)
            }

            "com.zentevia.fyndfit.LOG_SET" -> {
                // No redraw is requested here; the widget changes only once something else updates
                // the stored state and triggers an update.
                data.recordPendingAction("logSet")
                launchMainActivity(context)
            }

            "com.zentevia.fyndfit.START_EXERCISE" -> {
                // The id is read from the store at tap time rather than carried in the intent, so
                // it reflects whatever next exercise is stored when the broadcast arrives.
                val exerciseId = data.getNextExerciseId()
                data.recordPendingAction("startExercise", mapOf("exerciseId" to (exerciseId ?: "")))
                launchMainActivity(context)
            }

            "com.zentevia.fyndfit.SKIP_REST" -> {
                data.recordPendingAction("skipRest")
                launchMainActivity(context)
            }

            "com.zentevia.fyndfit.AUTO_REFRESH" -> {
                // Once the workout is no longer active, the loop stops because no new alarm is
                // set; a redraw that takes the idle branch also cancels any pending alarm.
                if (data.isWorkoutActive()) {
                    requestWidgetUpdate(context)
                    scheduleAutoRefresh(context)
                }
            }
        }
    }

    /**
     * Rebuilds the whole widget from the layout on every call, so each bind method must set every
     * view's visibility and text it cares about. It also owns the auto-refresh alarm, starting or
     * cancelling it to match the chosen state.
     */
    fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val dataStore = WorkoutWidgetPrefs(context)
        val views = RemoteViews(context.packageName, LayoutIds.workout_widget_layout)
        // Strings are resolved through this context so the widget follows the locale stored in
        // prefs rather than the device locale.
        val localizedContext = createLocalizedContext(context, dataStore)

        // Set RTL/LTR layout direction
        if (dataStore.isRightToLeft()) {
            // RemoteViews calls View.setLayoutDirection on the container by reflection, flipping
            // the whole widget to right-to-left.
            views.setInt(ViewIds.widget_container, "setLayoutDirection", View.LAYOUT_DIRECTION_RTL)
        } else {
            views.setInt(ViewIds.widget_container, "setLayoutDirection", View.LAYOUT_DIRECTION_LTR)
        }

        // The branch order sets precedence: an inactive workout always shows idle, and an active
        // rest timer wins over the next-exercise card.
        if (!dataStore.isWorkoutActive()) {
            bindIdleState(localizedContext, views)
            cancelAutoRefresh(context)
        } else if (dataStore.isRestTimerActive()) {
            bindRestState(localizedContext, views, dataStore)
            scheduleAutoRefresh(context)
        } else if (!dataStore.isExerciseActive() && dataStore.getNextExerciseName() != null) {
            bindNextExerciseState(localizedContext, views, dataStore)
            cancelAutoRefresh(context)
        } else {
            bindActiveWorkout(localizedContext, views, dataStore)
            // The same check that shows the timer display in bindActiveWorkout decides whether the
            // one-second refresh keeps running, so the elapsed time text keeps advancing.
            if (dataStore.isTimedCategory()) {
                scheduleAutoRefresh(context)
            } else {
                cancelAutoRefresh(context)
            }
        }

        // Pushes the complete view tree, replacing what the launcher showed before for this id.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Hides every workout section and makes the whole container a shortcut into the app.
     */
    fun bindIdleState(context: Context, views: RemoteViews) {
        views.setTextViewText(ViewIds.widget_title, context.getString(StringIds.widget_no_active_workout))
        views.setTextViewText(ViewIds.widget_subtitle, context.getString(StringIds.widget_start_workout_hint))
        views.setViewVisibility(ViewIds.exercise_image, View.GONE)
        views.setViewVisibility(ViewIds.live_badge, View.GONE)
        views.setViewVisibility(ViewIds.weight_controls, View.GONE)
        views.setViewVisibility(ViewIds.reps_controls, View.GONE)
        views.setViewVisibility(ViewIds.timer_display, View.GONE)
        views.setViewVisibility(ViewIds.distance_display, View.GONE)
        views.setViewVisibility(ViewIds.log_button, View.GONE)
        views.setViewVisibility(ViewIds.rest_timer_container, View.GONE)
        views.setViewVisibility(ViewIds.start_exercise_container, View.GONE)

        // Request code 0 is reused by other PendingIntents in this class, but this one targets an
        // activity rather than this receiver, so it stays a separate PendingIntent.
        val openAppIntent = Intent(context, MainActivity::class.java)
        val openAppPending = PendingIntent.getActivity(
            context, 0, openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(ViewIds.widget_container, openAppPending)
    }

    /**
     * Which controls appear depends on independent category checks on the store, so more than one
     * of the weight, reps, timer and distance sections can be visible at once.
     */
    fun bindActiveWorkout(context: Context, views: RemoteViews, dataStore: WorkoutWidgetPrefs) {
        // Title
        val title = dataStore.getExerciseName() ?: dataStore.getWorkoutName()
        views.setTextViewText(ViewIds.widget_title, title)

        // Subtitle: set progress
        val totalSets = dataStore.getTotalSets()
        if (totalSets > 0) {
            // The stored set index is shown plus one: current set 2 with 5 total renders as "3"
            // and "5" in the progress string, each passed through formatInt.
            val subtitle = context.getString(
                StringIds.widget_set_progress,
                dataStore.formatInt(dataStore.getCurrentSet() + 1),
                dataStore.formatInt(totalSets),
            )
            views.setTextViewText(ViewIds.widget_subtitle, subtitle)
        } else {
            // With no sets known the subtitle is blanked rather than showing a 1 of 0 count.
            views.setTextViewText(ViewIds.widget_subtitle, "")
        }

        // Exercise image
        setImageFromBase64(views, ViewIds.exercise_image, dataStore.getExerciseImageBase64())
        views.setViewVisibility(ViewIds.live_badge, View.VISIBLE)
        views.setViewVisibility(ViewIds.rest_timer_container, View.GONE)
        views.setViewVisibility(ViewIds.start_exercise_container, View.GONE)

        // Exercise tracking by category
        val isWeightBased = dataStore.isWeightCategory()
        val isRepBased = dataStore.isRepsCategory()

        if (isWeightBased) {
            views.setViewVisibility(ViewIds.weight_controls, View.VISIBLE)
            views.setTextViewText(ViewIds.weight_value, dataStore.getWeightText())
            views.setTextViewText(ViewIds.weight_unit, dataStore.getWeightUnit())
            bindWeightControls(context, views)
        } else {
            views.setViewVisibility(ViewIds.weight_controls, View.GONE)
        }

        if (isRepBased) {
            views.setViewVisibility(ViewIds.reps_controls, View.VISIBLE)
            views.setTextViewText(ViewIds.reps_value, dataStore.getRepsText())
            bindRepsControls(context, views)
        } else {
            views.setViewVisibility(ViewIds.reps_controls, View.GONE)
        }

        // Timer display without controls
        if (dataStore.isTimedCategory()) {
            views.setViewVisibility(ViewIds.timer_display, View.VISIBLE)
            views.setTextViewText(ViewIds.timer_value, dataStore.getElapsedTimeText())
        } else {
            views.setViewVisibility(ViewIds.timer_display, View.GONE)
        }

        // Distance display
        if (dataStore.isDistanceCategory()) {
            views.setViewVisibility(ViewIds.distance_display, View.VISIBLE)
            views.setTextViewText(ViewIds.distance_value, dataStore.getDistanceText())
            views.setTextViewText(ViewIds.distance_unit, dataStore.getDistanceUnit())
            // The auto label is shown when the store reports the distance as coming from health
            // data.
            if (dataStore.isDistanceFromHealth()) {
                views.setViewVisibility(ViewIds.distance_auto_label, View.VISIBLE)
            } else {
                views.setViewVisibility(ViewIds.distance_auto_label, View.GONE)
            }
            bindDistanceControls(context, views)
        } else {
            views.setViewVisibility(ViewIds.distance_display, View.GONE)
        }

        // Log button
        views.setViewVisibility(ViewIds.log_button, View.VISIBLE)

        // When ready, the button reads the log-set label in white and fires LOG_SET; otherwise it
        // turns gray and names what input is still missing.
        val isReady = dataStore.isReadyToComplete()
        if (isReady) {
            views.setTextViewText(ViewIds.log_button, context.getString(StringIds.widget_log_set))
            views.setTextColor(ViewIds.log_button, Color.WHITE)

            val logIntent = Intent(context, WorkoutWidgetProvider::class.java).apply {
                action = "com.zentevia.fyndfit.LOG_SET"
            }
            // Request code 0 with a distinct action keeps this PendingIntent separate from the
            // SKIP_REST and START_EXERCISE ones that also use 0.
            val logPending = PendingIntent.getBroadcast(
                context, 0, logIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(ViewIds.log_button, logPending)
        } else {
            // The status text may still be the log-set label when the category has no required
            // fields.
            val statusText = buildStatusText(context, dataStore)
            views.setTextViewText(ViewIds.log_button, statusText)
            views.setTextColor(ViewIds.log_button, Color.GRAY)
        }
    }

    /**
     * Shows only the countdown, a progress bar and a skip button; the stepper controls are all
     * hidden.
     */
    fun bindRestState(context: Context, views: RemoteViews, dataStore: WorkoutWidgetPrefs) {
        views.setTextViewText(ViewIds.widget_title, context.getString(StringIds.widget_rest))
        views.setTextViewText(ViewIds.widget_subtitle, "")
        views.setViewVisibility(ViewIds.exercise_image, View.GONE)
        views.setViewVisibility(ViewIds.live_badge, View.GONE)
        views.setViewVisibility(ViewIds.weight_controls, View.GONE)
        views.setViewVisibility(ViewIds.reps_controls, View.GONE)
        views.setViewVisibility(ViewIds.timer_display, View.GONE)
        views.setViewVisibility(ViewIds.distance_display, View.GONE)
        views.setViewVisibility(ViewIds.log_button, View.GONE)
        views.setViewVisibility(ViewIds.start_exercise_container, View.GONE)
        views.setViewVisibility(ViewIds.rest_timer_container, View.VISIBLE)

        views.setTextViewText(ViewIds.rest_timer_text, dataStore.getRestTimeText())
        // The bar fills inversely to the stored progress: a rest progress of 0.25 gives (1 - 0.25)
        // * 100 = 75, and toInt truncates any fraction.
        val progressValue = ((1f - dataStore.getRestProgress()) * 100).toInt()
        // The max of 100 matches the percentage scale computed above; false makes the bar
        // determinate.
        views.setProgressBar(ViewIds.rest_timer_progress, 100, progressValue, false)

        val skipIntent = Intent(context, WorkoutWidgetProvider::class.java).apply {
            action = "com.zentevia.fyndfit.SKIP_REST"
        }
        val skipPending = PendingIntent.getBroadcast(
            context, 0, skipIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(ViewIds.skip_rest_button, skipPending)
    }

    /**
     * Presents the upcoming exercise with a start button, titled with the workout name.
     */
    fun bindNextExerciseState(context: Context, views: RemoteViews, dataStore: WorkoutWidgetPrefs) {
        views.setTextViewText(ViewIds.widget_title, dataStore.getWorkoutName())
        views.setTextViewText(ViewIds.widget_subtitle, "")
        views.setViewVisibility(ViewIds.exercise_image, View.GONE)
        views.setViewVisibility(ViewIds.live_badge, View.GONE)
        views.setViewVisibility(ViewIds.weight_controls, View.GONE)
        views.setViewVisibility(ViewIds.reps_controls, View.GONE)
        views.setViewVisibility(ViewIds.timer_display, View.GONE)
        views.setViewVisibility(ViewIds.distance_display, View.GONE)
        views.setViewVisibility(ViewIds.log_button, View.GONE)
        views.setViewVisibility(ViewIds.rest_timer_container, View.GONE)
        views.setViewVisibility(ViewIds.start_exercise_container, View.VISIBLE)

        // Uses the same decode-or-hide helper as the active layout, but aimed at the next-exercise
        // image view.
        setImageFromBase64(views, ViewIds.next_exercise_image, dataStore.getNextExerciseImageBase64())
        views.setTextViewText(
            ViewIds.next_exercise_name,
            context.getString(StringIds.widget_next_exercise, dataStore.getNextExerciseName()),
        )
        // Both counts go through formatInt before being placed into the sets-and-reps string.
        views.setTextViewText(
            ViewIds.next_exercise_info,
            context.getString(
                StringIds.widget_sets_reps,
                dataStore.formatInt(dataStore.getNextExerciseSets()),
                dataStore.formatInt(dataStore.getNextExerciseReps()),
            ),
        )

        // START_EXERCISE carries no extras; onReceive reads the exercise id from the store when it
        // handles the tap.
        val startIntent = Intent(context, WorkoutWidgetProvider::class.java).apply {
            action = "com.zentevia.fyndfit.START_EXERCISE"
        }
        val startPending = PendingIntent.getBroadcast(
            context, 0, startIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(ViewIds.start_exercise_button, startPending)
    }

    // MARK: - Localization Helpers

    fun createLocalizedContext(context: Context, dataStore: WorkoutWidgetPrefs): Context {
        // Accepts "language" or "language_region": "en_US" becomes Locale("en", "US"), and "fr"
        // becomes Locale("fr"); any parts after the second are ignored.
        val localeStr = dataStore.getLocale()
        val parts = localeStr.split("_")
        val locale = if (parts.size >= 2) Locale(parts[0], parts[1]) else Locale(parts[0])
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        // Copies the current configuration so that only the locale changes, then returns a context
        // whose resources resolve against it.
        return context.createConfigurationContext(config)
    }

    /**
     * Lists the inputs still at zero for the current exercise category and builds a prompt from
     * them.
     */
    fun buildStatusText(localizedCtx: Context, dataStore: WorkoutWidgetPrefs): String {
        val missing = mutableListOf<String>()
        // Categories 1, 3, 4 and 6 require only reps, and 5 and 7 require weight and reps; any
        // other category adds nothing, so the method returns the log-set label.
        when (dataStore.getExerciseCategory()) {
            1, 3, 4, 6 -> {
                if (dataStore.getCurrentReps() <= 0) missing.add("reps")
            }
            5, 7 -> {
                if (dataStore.getWeight() <= 0) missing.add("weight")
                if (dataStore.getCurrentReps() <= 0) missing.add("reps")
            }
        }
        // With both missing the result is "Enter weight & reps"; with none missing it is the
        // localized log-set label.
        return if (missing.isEmpty()) {
            localizedCtx.getString(StringIds.widget_log_set)
        } else {
            "Enter " + missing.joinToString(" & ")
        }
    }

    /**
     * Returns null for a null or empty string, invalid base64, or bytes that are not a decodable
     * image.
     */
    fun decodeBase64Bitmap(base64String: String?): Bitmap? {
        if (base64String.isNullOrEmpty()) return null
        return try {
            // Base64.decode throws IllegalArgumentException on malformed input, which the catch
            // turns into null.
            val bytes = Base64.decode(base64String, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (_: Exception) {
            null
        }
    }

    /** Set a bitmap on a RemoteViews ImageView by decoding a base64 string. */
    fun setImageFromBase64(views: RemoteViews, imageViewId: Int, base64Image: String?) {
        // A null bitmap hides the view, so a layout image never shows stale or placeholder
        // content.
        val bitmap = decodeBase64Bitmap(base64Image)
        if (bitmap != null) {
            views.setImageViewBitmap(imageViewId, bitmap)
            views.setViewVisibility(imageViewId, View.VISIBLE)
        } else {
            views.setViewVisibility(imageViewId, View.GONE)
        }
    }

    // MARK: - Button Binding Helpers

    fun bindWeightControls(context: Context, views: RemoteViews) {
        // Request codes 1 to 6 are unique per stepper button, so each of the six PendingIntents
        // stays distinct, in addition to differing by action.
        val decreaseIntent = Intent(context, WorkoutWidgetProvider::class.java).apply {
            action = "com.zentevia.fyndfit.WEIGHT_DECREASE"
        }
        val decreasePending = PendingIntent.getBroadcast(
            context, 1, decreaseIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(ViewIds.weight_decrease, decreasePending)

        val increaseIntent = Intent(context, WorkoutWidgetProvider::class.java).apply {
            action = "com.zentevia.fyndfit.WEIGHT_INCREASE"
        }
        val increasePending = PendingIntent.getBroadcast(
            context, 2, increaseIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(ViewIds.weight_increase, increasePending)
    }

    /**
     * Binds reps decrease and increase with request codes 3 and 4; onReceive handles them with a
     * fixed step of one.
     */
    fun bindRepsControls(context: Context, views: RemoteViews) {
        val decreaseIntent = Intent(context, WorkoutWidgetProvider::class.java).apply {
            action = "com.zentevia.fyndfit.REPS_DECREASE"
        }
        val decreasePending = PendingIntent.getBroadcast(
            context, 3, decreaseIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(ViewIds.reps_decrease, decreasePending)

        val increaseIntent = Intent(context, WorkoutWidgetProvider::class.java).apply {
            action = "com.zentevia.fyndfit.REPS_INCREASE"
        }
        val increasePending = PendingIntent.getBroadcast(
            context, 4, increaseIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(ViewIds.reps_increase, increasePending)
    }

    /**
     * Binds distance decrease and increase with request codes 5 and 6, handled with the stored
     * distance increment.
     */
    fun bindDistanceControls(context: Context, views: RemoteViews) {
        val decreaseIntent = Intent(context, WorkoutWidgetProvider::class.java).apply {
            action = "com.zentevia.fyndfit.DISTANCE_DECREASE"
        }
        val decreasePending = PendingIntent.getBroadcast(
            context, 5, decreaseIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(ViewIds.distance_decrease, decreasePending)

        val increaseIntent = Intent(context, WorkoutWidgetProvider::class.java).apply {
            action = "com.zentevia.fyndfit.DISTANCE_INCREASE"
        }
        val increasePending = PendingIntent.getBroadcast(
            context, 6, increaseIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(ViewIds.distance_increase, increasePending)
    }

    /**
     * Used by the three actions that hand off to the app after recording their pending action.
     */
    fun launchMainActivity(context: Context) {
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a receiver context; SINGLE_TOP reuses
            // an existing top instance instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        context.startActivity(intent)
    }

    /**
     * Runs when the last widget instance is removed, stopping the refresh alarm so it does not
     * keep firing with no widget left.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Without this, a pending AUTO_REFRESH alarm could still fire once after removal.
        cancelAutoRefresh(context)
    }

    /**
     * Static so the alarm and update helpers can be called from any context without a provider
     * instance.
     */
    companion object {
        /**
         * Cancellation matches the alarm only because this intent has the same component and
         * action and the same request code 100 as the one scheduleAutoRefresh builds.
         */
        fun cancelAutoRefresh(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, WorkoutWidgetProvider::class.java).apply {
                action = "com.zentevia.fyndfit.AUTO_REFRESH"
            }
            val pending = PendingIntent.getBroadcast(
                context, 100, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Cancelling when no alarm is pending does nothing, so every non-refreshing branch in
            // updateWidget can call this freely.
            alarmManager.cancel(pending)
        }

        /**
         * Sets a one-shot alarm rather than a repeating one; the loop continues only because each
         * AUTO_REFRESH receipt and each refreshing redraw calls this again.
         */
        fun scheduleAutoRefresh(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, WorkoutWidgetProvider::class.java).apply {
                action = "com.zentevia.fyndfit.AUTO_REFRESH"
            }
            val pending = PendingIntent.getBroadcast(
                context, 100, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Elapsed-realtime keeps the one-second delay unaffected by wall-clock changes.
            val triggerTime = SystemClock.elapsedRealtime() + 1000
            // Scheduling again with an equal PendingIntent replaces the pending alarm, so repeated
            // calls keep one alarm rather than piling them up. ELAPSED_REALTIME does not wake the
            // device, so the alarm waits until the device is awake.
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, triggerTime, pending)
        }

        /**
         * Triggers a redraw of every placed instance of this widget by going through the normal
         * update broadcast rather than calling updateWidget directly.
         */
        fun requestWidgetUpdate(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // Collects the ids of every current instance of this provider; the update below then
            // reaches each of them.
            val widgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(context, WorkoutWidgetProvider::class.java)
            )
            val intent = Intent(context, WorkoutWidgetProvider::class.java).apply {
                // AppWidgetProvider.onReceive turns this action into an onUpdate call with the
                // extra's ids.
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
            }
            // Delivery is asynchronous, so the redraw happens in a later onReceive after the
            // current one returns.
            context.sendBroadcast(intent)
        }
    }
}

/*
 * Keeps an ongoing workout notification on screen while a workout is active, rendering saved
 * workout state from WorkoutWidgetPrefs into collapsed and expanded RemoteViews layouts. Callers
 * drive it through the companion helpers, which send start, stop and update actions to
 * onStartCommand. Taps on the notification's buttons come back to the same method as service
 * intents. Those taps either change values in the prefs and redraw, or record a pending action and
 * open the app to handle it. Redraws pass through a one-second ticker and a throttle, which skip
 * the system call when a state hash shows nothing visible changed.
 */
package com.zentevia.fyndfit.widget

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.zentevia.fyndfit.MainActivity
import app.workout.widget.WorkoutWidgetPrefs
import res.DrawableIds
import res.LayoutIds
import res.StringIds
import res.ViewIds
import java.util.Locale
import kotlin.math.max

/**
 * Foreground Service that shows a notification for the active workout.
 * Uses native Android RemoteViews with styled layouts.
 */
class WorkoutForegroundService : Service() {

    /**
     * Each helper sends an Intent to this service whose action string selects a branch in
     * onStartCommand, so the strings here must match those in the when block exactly.
     */
    companion object {
        /**
         * One fixed id lets every notify call replace the same notification instead of stacking
         * new ones.
         */
        private const val NOTIFICATION_ID = 1001
        /**
         * A push is shown at once only if at least this many milliseconds have passed since the
         * previous push; otherwise throttleUpdate defers it.
         */
        private const val MIN_UPDATE_INTERVAL_MS = 350L

        /**
         * Uses startForegroundService, which obliges the service to call startForeground soon
         * after starting; the START branch does this before anything else.
         */
        fun startWorkout(context: Context) {
            val intent = Intent(context, WorkoutForegroundService::class.java).apply {
                action = "com.zentevia.fyndfit.START_WORKOUT_SERVICE"
            }
            context.startForegroundService(intent)
        }

        /**
         * Uses plain startService because the service is expected to be running already; the STOP
         * branch removes the notification and stops the service.
         */
        fun stopWorkout(context: Context) {
            val intent = Intent(context, WorkoutForegroundService::class.java).apply {
                action = "com.zentevia.fyndfit.STOP_WORKOUT_SERVICE"
            }
            context.startService(intent)
        }

        /**
         * Asks a running service to redraw from the current prefs, going through the same throttle
         * as ticker updates.
         */
        fun updateWorkout(context: Context) {
            val intent = Intent(context, WorkoutForegroundService::class.java).apply {
                action = "com.zentevia.fyndfit.UPDATE_WORKOUT_SERVICE"
            }
            context.startService(intent)
        }
    }

    /**
     * All displayed values and button edits are read from and written to this store; it is created
     * in onCreate, before any onStartCommand call can use it.
     */
    private lateinit var dataStore: WorkoutWidgetPrefs
    /**
     * The ticker, deferred pushes and onStartCommand all run on the main thread, so the mutable
     * fields below are never touched from two threads at once.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The repeating one-second callback. It is kept so stopTicker can remove it from the handler.
     */
    private var tickRunnable: Runnable? = null
    /**
     * Wall-clock time of the last pushNotification call, whether or not that call posted anything;
     * throttleUpdate measures the interval from it.
     */
    private var lastUpdateMillis = 0L
    /**
     * At most one deferred push is queued at a time; throttleUpdate cancels the previous one
     * before queuing another.
     */
    private var pendingUpdate: Runnable? = null
    /**
     * Hash of the state last posted. A push whose computed hash is equal to this one is dropped.
     */
    private var lastStateHash = 0
    private var notifyPending = false
    /**
     * Cached localized Context paired with the locale tag it was built for; getLocalizedContext
     * rebuilds it only when dataStore.getLocale() changes.
     */
    private var localizedContext: Context? = null
    private var localeTag: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The channel has to exist before startForeground posts its first notification, so it is
     * created here, ahead of any command.
     */
    override fun onCreate() {
        super.onCreate()
        dataStore = WorkoutWidgetPrefs(this)
        createNotificationChannel()
    }

    /**
     * Removes the queued tick and any deferred push so no callback runs against a destroyed
     * service.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopTicker()
        lastStateHash = 0
    }

    /**
     * Handles every command and button action. A sticky service restarted by the system receives a
     * null intent, so action is null, no branch matches, and only START_STICKY is returned.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action

        when (action) {
            "com.zentevia.fyndfit.START_WORKOUT_SERVICE" -> {
                // Posts the first notification and starts the ticker in one step. If
                // startForeground throws, the failure is logged and the ticker is not started.
                try {
                    startForeground(NOTIFICATION_ID, buildNotification())
                    startTicker()
                } catch (e: Exception) {
                    Log.e("WorkoutForeground", "Failed to start foreground: ${e.message}", e)
                }
            }

            "com.zentevia.fyndfit.STOP_WORKOUT_SERVICE" -> {
                // The ticker stops first so that no tick can post the notification again after it
                // has been removed.
                stopTicker()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }

            "com.zentevia.fyndfit.UPDATE_WORKOUT_SERVICE" -> {
                // Redraws throttled like a tick, so bursts of update requests collapse into one
                // visible change.
                requestRefresh()
            }

            // Notification action handlers
            "com.zentevia.fyndfit.NOTIFICATION_LOG_SET" -> {
                // Records a snapshot of the current set for the app to log, then brings the app
                // forward. A missing exerciseId is sent as an empty string so the map holds no
                // null.
                dataStore.recordPendingAction("logSet", mapOf(
                    "weight" to dataStore.getWeight().toDouble(),
                    "reps" to dataStore.getCurrentReps(),
                    "distance" to dataStore.getCurrentDistance().toDouble(),
                    "category" to dataStore.getExerciseCategory(),
                    "weightUnit" to dataStore.getWeightUnit(),
                    "distanceUnit" to dataStore.getDistanceUnit(),
                    "elapsedSeconds" to dataStore.getElapsedTimeSeconds(),
                    "exerciseId" to (dataStore.getExerciseId() ?: "")
                ))
                launchAppActivity()
            }

            "com.zentevia.fyndfit.NOTIFICATION_WEIGHT_UP" -> {
                // The adjust handlers share one pattern: change the value in the prefs, record the
                // delta as a pending action, redraw through the throttle, and refresh the
                // home-screen widgets so both surfaces show the same value.
                val increment = dataStore.getWeightIncrement()
                dataStore.setWeight(dataStore.getWeight() + increment)
                dataStore.recordPendingAction(
                    "weightAdjusted",
                    mapOf("delta" to increment.toDouble()),
                )
                throttleUpdate(immediate = false)
                WorkoutWidgetProvider.requestWidgetUpdate(this)
            }

            "com.zentevia.fyndfit.NOTIFICATION_WEIGHT_DOWN" -> {
                val increment = dataStore.getWeightIncrement()
                // Clamped at zero: weight 2.5 with increment 5 becomes 0, not -2.5.
                dataStore.setWeight(max(0f, dataStore.getWeight() - increment))
                dataStore.recordPendingAction(
                    "weightAdjusted",
                    mapOf("delta" to -increment.toDouble()),
                )
                throttleUpdate(immediate = false)
                WorkoutWidgetProvider.requestWidgetUpdate(this)
            }

            "com.zentevia.fyndfit.NOTIFICATION_REPS_UP" -> {
                // Reps always move by exactly one per tap.
                dataStore.setCurrentReps(dataStore.getCurrentReps() + 1)
                dataStore.recordPendingAction(
                    "repsAdjusted",
                    mapOf("delta" to 1),
                )
                throttleUpdate(immediate = false)
                WorkoutWidgetProvider.requestWidgetUpdate(this)
            }

            "com.zentevia.fyndfit.NOTIFICATION_REPS_DOWN" -> {
                // Never goes below zero, so tapping down at 0 reps leaves 0.
                dataStore.setCurrentReps(max(0, dataStore.getCurrentReps() - 1))
                dataStore.recordPendingAction(
                    "repsAdjusted",
                    mapOf("delta" to -1),
                )
                throttleUpdate(immediate = false)
                WorkoutWidgetProvider.requestWidgetUpdate(this)
            }

            "com.zentevia.fyndfit.NOTIFICATION_DISTANCE_UP" -> {
                val increment = dataStore.getDistanceIncrement()
                // Moves by the configured distanceIncrement, with no upper bound.
                dataStore.setCurrentDistance(dataStore.getCurrentDistance() + increment)
                dataStore.recordPendingAction(
                    "distanceAdjusted",
                    mapOf("delta" to increment.toDouble()),
                )
                throttleUpdate(immediate = false)
                WorkoutWidgetProvider.requestWidgetUpdate(this)
            }

            "com.zentevia.fyndfit.NOTIFICATION_DISTANCE_DOWN" -> {
                val increment = dataStore.getDistanceIncrement()
                // Clamped at zero in the same way as weight.
                dataStore.setCurrentDistance(max(0f, dataStore.getCurrentDistance() - increment))
                dataStore.recordPendingAction(
                    "distanceAdjusted",
                    mapOf("delta" to -increment.toDouble()),
                )
                throttleUpdate(immediate = false)
                WorkoutWidgetProvider.requestWidgetUpdate(this)
            }

            "com.zentevia.fyndfit.NOTIFICATION_SKIP_REST" -> {
                // Skipping rest, starting an exercise and ending the workout change no values
                // here. Each one only records the action and opens the app, which is expected to
                // act on it.
                dataStore.recordPendingAction("skipRest")
                launchAppActivity()
            }

            "com.zentevia.fyndfit.NOTIFICATION_START_EXERCISE" -> {
                // A missing next exercise id is sent as an empty string.
                val nextExerciseId = dataStore.getNextExerciseId() ?: ""
                dataStore.recordPendingAction("startExercise", mapOf("exerciseId" to nextExerciseId))
                launchAppActivity()
            }

            "com.zentevia.fyndfit.NOTIFICATION_END_WORKOUT" -> {
                dataStore.recordPendingAction("endWorkout")
                launchAppActivity()
            }
        }

        // Asks the system to recreate the service if it is killed. The restart arrives with a null
        // intent and is handled by the null-action path above.
        return START_STICKY
    }

    /**
     * The channel id "workout_channel" must match the one passed to NotificationCompat.Builder.
     * Creating a channel that already exists does not reset settings the user has changed.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            "workout_channel",
            getString(StringIds.workout_notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = getString(StringIds.workout_notification_channel_description)
            setShowBadge(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // High importance keeps the notification prominent, while sound and vibration are
            // turned off so that the once-per-second updates stay silent.
            setSound(null, null)
            enableVibration(false)
            setBypassDnd(true)
        }

        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    /**
     * Builds the complete notification from the current prefs. Title and body text serve places
     * that do not render the custom views; the collapsed and expanded layouts carry the styled
     * content.
     */
    private fun buildNotification(): Notification {
        // Tapping the notification body opens MainActivity. FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions.
        val contentIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Strings come from the context for the user's chosen app locale, not the device locale.
        val localCtx = getLocalizedContext()

        // Build text for non-custom views
        val title = if (dataStore.isRestTimerActive()) {
            // While resting, the title is the localized rest label; otherwise it is the exercise
            // name, or the workout name when no exercise is set.
            localCtx.getString(StringIds.widget_rest)
        } else {
            dataStore.getExerciseName() ?: dataStore.getWorkoutName()
        }

        // The set number is shown as currentSet + 1, so a zero-based currentSet of 0 is shown as
        // the first set. Timed categories also append the elapsed time after a bullet.
        val bodyText = if (dataStore.isRestTimerActive()) {
            dataStore.getRestTimeText()
        } else if (dataStore.isTimedCategory()) {
            val sets = localCtx.getString(
                StringIds.widget_set_progress,
                dataStore.formatInt(dataStore.getCurrentSet() + 1),
                dataStore.formatInt(dataStore.getTotalSets())
            )
            "$sets • ${dataStore.getElapsedTimeText()}"
        } else {
            localCtx.getString(
                StringIds.widget_set_progress,
                dataStore.formatInt(dataStore.getCurrentSet() + 1),
                dataStore.formatInt(dataStore.getTotalSets())
            )
        }

        // Both sizes are built separately because they use different layouts, and only the
        // expanded layout has the adjust buttons and the action button.
        val collapsedViews = buildRemoteViews(isExpanded = false)
        val expandedViews = buildRemoteViews(isExpanded = true)

        // setOnlyAlertOnce keeps repeated notify calls from alerting again.
        // FOREGROUND_SERVICE_IMMEDIATE asks the system to show the notification without its usual
        // delay. setOngoing keeps the user from swiping it away.
        return NotificationCompat.Builder(this, "workout_channel")
            .setSmallIcon(DrawableIds.ic_notification)
            .setContentTitle(title)
            .setContentText(bodyText)
            .setContentIntent(contentIntent)
            .setCustomContentView(collapsedViews)
            .setCustomBigContentView(expandedViews)
            .setCategory(NotificationCompat.CATEGORY_WORKOUT)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setLocalOnly(true)
            .build()
    }

    /**
     * Picks the layout for the size, sets the text direction, then hands off to exactly one binder
     * chosen from the workout state.
     */
    private fun buildRemoteViews(isExpanded: Boolean): RemoteViews {
        val layoutId = if (isExpanded) {
            LayoutIds.workout_notification_expanded
        } else {
            LayoutIds.workout_notification_collapsed
        }

        val views = RemoteViews(packageName, layoutId)

        // The root view id differs between the two layouts. Direction is set in both cases so that
        // the layout follows isRightToLeft rather than the system default.
        val rootId = if (isExpanded) ViewIds.notification_root_expanded else ViewIds.notification_root
        if (dataStore.isRightToLeft()) {
            views.setInt(rootId, "setLayoutDirection", View.LAYOUT_DIRECTION_RTL)
        } else {
            views.setInt(rootId, "setLayoutDirection", View.LAYOUT_DIRECTION_LTR)
        }

        val isResting = dataStore.isRestTimerActive()
        val isWorking = dataStore.isExerciseActive()
        val isComplete = dataStore.isWorkoutComplete()
        val nextExerciseName = dataStore.getNextExerciseName()
        val exerciseName = dataStore.getExerciseName()

        // The order sets precedence. A completed workout wins even if a rest timer is still
        // flagged, and resting wins over working. With none of these, a known next exercise shows
        // the start prompt, a known current exercise shows the working view, and the processing
        // view is the fallback.
        when {
            isComplete -> bindCompleteViews(views, isExpanded)
            isResting -> bindRestViews(views, isExpanded)
            isWorking -> bindWorkingViews(views, isExpanded)
            nextExerciseName != null -> bindNextExerciseViews(views, isExpanded)
            exerciseName != null -> bindWorkingViews(views, isExpanded)
            else -> bindProcessingViews(views, isExpanded)
        }

        return views
    }

    /**
     * The fallback view has only a title and a processing label. Every optional element is hidden
     * so the layout's default contents never show.
     */
    private fun bindProcessingViews(views: RemoteViews, isExpanded: Boolean) {
        val localCtx = getLocalizedContext()
        val title = dataStore.getExerciseName() ?: dataStore.getWorkoutName()

        views.setTextViewText(ViewIds.notification_title, title)
        views.setTextViewText(ViewIds.notification_subtitle, localCtx.getString(StringIds.widget_processing))
        views.setViewVisibility(ViewIds.notification_timer, View.GONE)
        views.setViewVisibility(ViewIds.notification_weight_container, View.GONE)
        views.setViewVisibility(ViewIds.notification_reps_container, View.GONE)
        views.setViewVisibility(ViewIds.notification_distance_container, View.GONE)
        if (isExpanded) {
            views.setViewVisibility(ViewIds.notification_action_button, View.GONE)
        }
    }

    /**
     * The collapsed size gets a one-line summary. The expanded size adds one row with up and down
     * buttons for each tracked field, plus an action button that logs the set only when the entry
     * is complete.
     */
    private fun bindWorkingViews(views: RemoteViews, isExpanded: Boolean) {
        val localCtx = getLocalizedContext()
        val title = dataStore.getExerciseName() ?: dataStore.getWorkoutName()

        views.setTextViewText(ViewIds.notification_title, title)

        // Parts are joined with " • ". For example, the set progress, then weight text with its
        // unit, then reps text with the localized reps label, in that order.
        val subtitleParts = mutableListOf<String>()
        subtitleParts.add(
            localCtx.getString(
                StringIds.widget_set_progress,
                dataStore.formatInt(dataStore.getCurrentSet() + 1),
                dataStore.formatInt(dataStore.getTotalSets())
            )
        )

        // Each tracked field adds its own part, so a field that is not tracked leaves no empty
        // slot in the summary.
        if (dataStore.isWeightCategory()) {
            subtitleParts.add(dataStore.getWeightText() + " " + dataStore.getWeightUnit())
        }
        if (dataStore.isRepsCategory()) {
            subtitleParts.add(dataStore.getRepsText() + " " + localCtx.getString(StringIds.widget_reps))
        }
        if (dataStore.isDistanceCategory()) {
            // Distance that comes from health data is marked "(auto)", both here and in the
            // expanded row.
            val distText = if (dataStore.isDistanceFromHealth()) {
                "${dataStore.getDistanceText()} ${dataStore.getDistanceUnit()} (auto)"
            } else {
                "${dataStore.getDistanceText()} ${dataStore.getDistanceUnit()}"
            }
            subtitleParts.add(distText)
        }

        views.setTextViewText(ViewIds.notification_subtitle, subtitleParts.joinToString(" • "))

        // Only timed categories show the running elapsed timer. computeStateHash matches this,
        // adding elapsed seconds for timed categories.
        if (dataStore.isTimedCategory()) {
            views.setViewVisibility(ViewIds.notification_timer, View.VISIBLE)
            views.setTextViewText(ViewIds.notification_timer, dataStore.getElapsedTimeText())
        } else {
            views.setViewVisibility(ViewIds.notification_timer, View.GONE)
        }

        // Each container is shown or hidden explicitly, because a single layout serves every
        // combination of tracked fields.
        if (isExpanded) {
            if (dataStore.isWeightCategory()) {
                views.setViewVisibility(ViewIds.notification_weight_container, View.VISIBLE)
                views.setTextViewText(
                    ViewIds.notification_weight_value,
                    "${dataStore.getWeightText()} ${dataStore.getWeightUnit()}"
                )
                bindWeightButtons(views)
            } else {
                views.setViewVisibility(ViewIds.notification_weight_container, View.GONE)
            }

            if (dataStore.isRepsCategory()) {
                views.setViewVisibility(ViewIds.notification_reps_container, View.VISIBLE)
                views.setTextViewText(
                    ViewIds.notification_reps_value,
                    "${dataStore.getRepsText()} ${localCtx.getString(StringIds.widget_reps)}"
                )
                bindRepsButtons(views)
            } else {
                views.setViewVisibility(ViewIds.notification_reps_container, View.GONE)
            }

            if (dataStore.isDistanceCategory()) {
                views.setViewVisibility(ViewIds.notification_distance_container, View.VISIBLE)
                val distVal = if (dataStore.isDistanceFromHealth()) {
                    "${dataStore.getDistanceText()} ${dataStore.getDistanceUnit()} (auto)"
                } else {
                    "${dataStore.getDistanceText()} ${dataStore.getDistanceUnit()}"
                }
                views.setTextViewText(ViewIds.notification_distance_value, distVal)
                bindDistanceButtons(views)
            } else {
                views.setViewVisibility(ViewIds.notification_distance_container, View.GONE)
            }

            // The action button is always visible in the working state. Its label and whether it
            // can be tapped depend on isReadyToComplete.
            views.setViewVisibility(ViewIds.notification_action_button, View.VISIBLE)
            // When ready, the button is white and sends NOTIFICATION_LOG_SET to this service.
            if (dataStore.isReadyToComplete()) {
                views.setTextViewText(ViewIds.notification_action_button, localCtx.getString(StringIds.widget_log_set))
                views.setTextColor(ViewIds.notification_action_button, android.graphics.Color.WHITE)
                val logSetIntent = Intent(this, WorkoutForegroundService::class.java).apply {
                    action = "com.zentevia.fyndfit.NOTIFICATION_LOG_SET"
                }
                // Each button gets its own request code, and each PendingIntent targets this
                // service with its own action, so taps come back to onStartCommand.
                views.setOnClickPendingIntent(
                    ViewIds.notification_action_button,
                    PendingIntent.getService(
                        this, 12, logSetIntent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )
            } else {
                // When the entry is not ready, the button is grey and shows what is missing. No
                // click intent is attached in this build.
                val missingFields = getMissingFieldsMessage()
                views.setTextViewText(ViewIds.notification_action_button, missingFields)
                views.setTextColor(ViewIds.notification_action_button, android.graphics.Color.GRAY)
            }
        }
    }

    /**
     * Builds the label for the not-ready button from the current category and values. Categories
     * not listed in the when block never report a missing field and get the log set label.
     */
    private fun getMissingFieldsMessage(): String {
        val localCtx = getLocalizedContext()
        val missing = mutableListOf<String>()
        // In category 5 with weight 0 and reps 8, only "weight" is missing, giving "Enter weight".
        // With weight 0 and reps 0 the result is "Enter weight & reps". In category 1 with reps 0
        // the result is "Enter reps".
        when (dataStore.getExerciseCategory()) {
            5, 7 -> { // Weight categories
                if (dataStore.getWeight() <= 0) missing.add("weight")
                if (dataStore.getCurrentReps() <= 0) missing.add("reps")
            }
            1, 3, 4, 6 -> { // Rep categories
                if (dataStore.getCurrentReps() <= 0) missing.add("reps")
            }
        }
        // If nothing is missing, the label falls back to the localized log set text.
        return if (missing.isEmpty()) {
            localCtx.getString(StringIds.widget_log_set)
        } else {
            "Enter ${missing.joinToString(" & ")}"
        }
    }

    /**
     * Wires the weight plus and minus buttons to the WEIGHT_UP and WEIGHT_DOWN branches, which
     * change the stored weight by weightIncrement.
     */
    private fun bindWeightButtons(views: RemoteViews) {
        val upIntent = Intent(this, WorkoutForegroundService::class.java).apply {
            action = "com.zentevia.fyndfit.NOTIFICATION_WEIGHT_UP"
        }
        // Request codes 20 to 25 are used by the adjust buttons, kept apart from the 10 to 13 used
        // by the single action button.
        views.setOnClickPendingIntent(
            ViewIds.notification_weight_up,
            PendingIntent.getService(
                this, 20, upIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )

        val downIntent = Intent(this, WorkoutForegroundService::class.java).apply {
            action = "com.zentevia.fyndfit.NOTIFICATION_WEIGHT_DOWN"
        }
        views.setOnClickPendingIntent(
            ViewIds.notification_weight_down,
            PendingIntent.getService(
                this, 21, downIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
    }

    private fun bindRepsButtons(views: RemoteViews) {
        val upIntent = Intent(this, WorkoutForegroundService::class.java).apply {
            action = "com.zentevia.fyndfit.NOTIFICATION_REPS_UP"
        }
        views.setOnClickPendingIntent(
            ViewIds.notification_reps_up,
            PendingIntent.getService(
                this, 22, upIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )

        val downIntent = Intent(this, WorkoutForegroundService::class.java).apply {
            action = "com.zentevia.fyndfit.NOTIFICATION_REPS_DOWN"
        }
        views.setOnClickPendingIntent(
            ViewIds.notification_reps_down,
            PendingIntent.getService(
                this, 23, downIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
    }

    private fun bindDistanceButtons(views: RemoteViews) {
        val upIntent = Intent(this, WorkoutForegroundService::class.java).apply {
            action = "com.zentevia.fyndfit.NOTIFICATION_DISTANCE_UP"
        }
        views.setOnClickPendingIntent(
            ViewIds.notification_distance_up,
            PendingIntent.getService(
                this, 24, upIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )

        val downIntent = Intent(this, WorkoutForegroundService::class.java).apply {
            action = "com.zentevia.fyndfit.NOTIFICATION_DISTANCE_DOWN"
        }
        views.setOnClickPendingIntent(
            ViewIds.notification_distance_down,
            PendingIntent.getService(
                this, 25, downIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
    }

    /**
     * Rest state shows the rest label as the title and the remaining rest time as both the
     * subtitle and the timer. All input rows are hidden.
     */
    private fun bindRestViews(views: RemoteViews, isExpanded: Boolean) {
        val localCtx = getLocalizedContext()
        val restTime = dataStore.getRestTimeText()

        views.setTextViewText(ViewIds.notification_title, localCtx.getString(StringIds.widget_rest))
        views.setTextViewText(ViewIds.notification_subtitle, restTime)
        views.setViewVisibility(ViewIds.notification_timer, View.VISIBLE)
        views.setTextViewText(ViewIds.notification_timer, restTime)
        views.setViewVisibility(ViewIds.notification_weight_container, View.GONE)
        views.setViewVisibility(ViewIds.notification_reps_container, View.GONE)
        views.setViewVisibility(ViewIds.notification_distance_container, View.GONE)

        // In the expanded size the action button becomes skip rest. This only records the action
        // and opens the app, so the countdown itself is not ended here.
        if (isExpanded) {
            views.setViewVisibility(ViewIds.notification_action_button, View.VISIBLE)
            views.setTextViewText(ViewIds.notification_action_button, localCtx.getString(StringIds.widget_skip_rest))
            val skipIntent = Intent(this, WorkoutForegroundService::class.java).apply {
                action = "com.zentevia.fyndfit.NOTIFICATION_SKIP_REST"
            }
            views.setOnClickPendingIntent(
                ViewIds.notification_action_button,
                PendingIntent.getService(
                    this, 10, skipIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        }
    }

    /**
     * Between exercises, the title is the workout name and the subtitle names the next exercise.
     * Expanded, the button records a startExercise action carrying nextExerciseId.
     */
    private fun bindNextExerciseViews(views: RemoteViews, isExpanded: Boolean) {
        val localCtx = getLocalizedContext()
        views.setTextViewText(ViewIds.notification_title, dataStore.getWorkoutName())
        views.setTextViewText(
            ViewIds.notification_subtitle,
            localCtx.getString(StringIds.widget_next_exercise, dataStore.getNextExerciseName())
        )
        views.setViewVisibility(ViewIds.notification_timer, View.GONE)
        views.setViewVisibility(ViewIds.notification_weight_container, View.GONE)
        views.setViewVisibility(ViewIds.notification_reps_container, View.GONE)
        views.setViewVisibility(ViewIds.notification_distance_container, View.GONE)

        if (isExpanded) {
            views.setViewVisibility(ViewIds.notification_action_button, View.VISIBLE)
            val startLabel = localCtx.getString(StringIds.widget_start_exercise)
            views.setTextViewText(ViewIds.notification_action_button, startLabel)
            val startIntent = Intent(this, WorkoutForegroundService::class.java).apply {
                action = "com.zentevia.fyndfit.NOTIFICATION_START_EXERCISE"
            }
            views.setOnClickPendingIntent(
                ViewIds.notification_action_button,
                PendingIntent.getService(
                    this, 11, startIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        }
    }

    /**
     * A finished workout shows a completion title and a subtitle filled in with the workout name.
     * Expanded, the button records endWorkout and opens the app.
     */
    private fun bindCompleteViews(views: RemoteViews, isExpanded: Boolean) {
        val localCtx = getLocalizedContext()
        views.setTextViewText(
            ViewIds.notification_title,
            localCtx.getString(StringIds.widget_workout_complete)
        )
        views.setTextViewText(
            ViewIds.notification_subtitle,
            localCtx.getString(
                StringIds.widget_workout_complete_subtitle,
                dataStore.getWorkoutName()
            )
        )
        views.setViewVisibility(ViewIds.notification_timer, View.GONE)
        views.setViewVisibility(ViewIds.notification_weight_container, View.GONE)
        views.setViewVisibility(ViewIds.notification_reps_container, View.GONE)
        views.setViewVisibility(ViewIds.notification_distance_container, View.GONE)

        if (isExpanded) {
            views.setViewVisibility(ViewIds.notification_action_button, View.VISIBLE)
            views.setTextViewText(
                ViewIds.notification_action_button,
                localCtx.getString(StringIds.widget_end_workout)
            )
            val endIntent = Intent(this, WorkoutForegroundService::class.java).apply {
                action = "com.zentevia.fyndfit.NOTIFICATION_END_WORKOUT"
            }
            views.setOnClickPendingIntent(
                ViewIds.notification_action_button,
                PendingIntent.getService(
                    this, 13, endIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        }
    }

    /** Returns locale-aware Context so getString returns correct translations */
    private fun getLocalizedContext(): Context {
        // Reads the locale tag from the prefs on every call, so a language change in the app shows
        // up at the next redraw.
        val currentLocale = dataStore.getLocale()
        // Both checks are needed. The cached context is reused only when one exists and was built
        // for this exact tag.
        if (localizedContext != null && localeTag == currentLocale) {
            return localizedContext!!
        }
        localeTag = currentLocale
        // Tags are split on underscores: "pt_BR" gives language pt and country BR, and "de" gives
        // only language de. Anything after the second part is ignored.
        val parts = currentLocale.split("_")
        val locale = if (parts.size >= 2) {
            Locale(parts[0], parts[1])
        } else {
            Locale(parts[0])
        }
        // Copies the service's current configuration and changes only the locale, so other
        // resource qualifiers stay as they are.
        val config = Configuration(resources.configuration)

        @Suppress("DEPRECATION")
        config.setLocale(locale)
        localizedContext = createConfigurationContext(config)
        return localizedContext!!
    }

    /**
     * Runs once right away, then every second for as long as the prefs report an active workout.
     * Each tick asks for a throttled redraw.
     */
    private fun startTicker() {
        tickRunnable = object : Runnable {
            override fun run() {
                // When the workout is no longer active, the runnable simply does not post itself
                // again, which stops the ticker without a call to stopTicker.
                if (dataStore.isWorkoutActive()) {
                    throttleUpdate(immediate = false)
                    mainHandler.postDelayed(this, 1000L)
                }
            }
        }
        mainHandler.post(tickRunnable!!)
    }

    /**
     * Clears both the ticker and any deferred push. Calling it twice, or before anything was
     * started, is harmless because both fields are checked for null.
     */
    private fun stopTicker() {
        tickRunnable?.let { mainHandler.removeCallbacks(it) }
        tickRunnable = null
        pendingUpdate?.let { mainHandler.removeCallbacks(it) }
        pendingUpdate = null
    }

    private fun requestRefresh() {
        throttleUpdate(immediate = false)
    }

    /**
     * Coalesces redraw requests. For example, after a push at t=0, a call at t=100 queues a push
     * for t=500. A further call at t=300 cancels that one and queues a push for t=700. A call at
     * t=400 or later pushes at once.
     */
    private fun throttleUpdate(immediate: Boolean) {
        val now = System.currentTimeMillis()

        // The queued push is always cancelled first, so only the latest request can be waiting.
        pendingUpdate?.let { mainHandler.removeCallbacks(it) }

        val elapsed = now - lastUpdateMillis
        // The interval is measured from the last actual push, not from the last request.
        if (immediate || elapsed >= MIN_UPDATE_INTERVAL_MS) {
            pushNotification()
            return
        }

        // The delay is slightly longer than MIN_UPDATE_INTERVAL_MS, so when the deferred push runs
        // the interval has always passed.
        pendingUpdate = Runnable { pushNotification() }
        mainHandler.postDelayed(
            pendingUpdate!!,
            400L
        )
    }

    /**
     * Posts a rebuilt notification only when the state hash has changed, so once-per-second ticks
     * cost a notify call only when something visible differs.
     */
    private fun pushNotification() {
        // The timestamp is updated even when the hash matches and nothing is posted, so a skipped
        // push still counts for throttling.
        lastUpdateMillis = System.currentTimeMillis()
        val newHash = computeStateHash()
        // The notification is rebuilt only after the hash check passes, which avoids building
        // RemoteViews for ticks that show nothing new.
        if (newHash != lastStateHash) {
            lastStateHash = newHash
            notifyPending = false
            val manager = getSystemService(NotificationManager::class.java)
            manager.notify(NOTIFICATION_ID, buildNotification())
        }
    }

    /**
     * Combines the displayed fields with the usual 31-multiplier scheme, starting from 17.
     * Nullable names contribute 0 when they are missing.
     */
    private fun computeStateHash(): Int {
        var hash = 17
        hash = 31 * hash + dataStore.isRestTimerActive().hashCode()
        hash = 31 * hash + dataStore.isExerciseActive().hashCode()
        hash = 31 * hash + dataStore.isWorkoutComplete().hashCode()
        hash = 31 * hash + (dataStore.getExerciseName()?.hashCode() ?: 0)
        hash = 31 * hash + (dataStore.getNextExerciseName()?.hashCode() ?: 0)
        hash = 31 * hash + dataStore.getWorkoutName().hashCode()
        hash = 31 * hash + dataStore.getLocale().hashCode()
        hash = 31 * hash + dataStore.getWeightUnit().hashCode()
        hash = 31 * hash + dataStore.getDistanceUnit().hashCode()
        hash = 31 * hash + dataStore.getCurrentSet()
        hash = 31 * hash + dataStore.getTotalSets()
        hash = 31 * hash + dataStore.getWeight().hashCode()
        hash = 31 * hash + dataStore.getCurrentReps()
        hash = 31 * hash + dataStore.getCurrentDistance().hashCode()
        // The countdown is added while resting, and elapsed seconds for timed categories otherwise.
        // Elapsed seconds tick only while the exercise is active and otherwise change only when
        // stored again, so every other state keeps the same hash from tick to tick, and those
        // ticks are skipped.
        if (dataStore.isRestTimerActive()) {
            hash = 31 * hash + dataStore.getRestTimeRemainingSeconds()
        } else if (dataStore.isTimedCategory()) {
            hash = 31 * hash + dataStore.getElapsedTimeSeconds()
        }
        return hash
    }

    /** Brings the app to the foreground so pending actions are picked up. */
    private fun launchAppActivity() {
        // FLAG_ACTIVITY_NEW_TASK is required when a Service starts an activity. SINGLE_TOP and
        // REORDER_TO_FRONT bring an existing MainActivity forward instead of creating a new one.
        // The custom action lets the activity recognize a launch from the notification.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            action = "com.zentevia.fyndfit.WIDGET_ACTION"
        }
        startActivity(intent)
    }
}

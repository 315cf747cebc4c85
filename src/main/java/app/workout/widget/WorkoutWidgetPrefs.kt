/*
 * Caches a workout and rest-timer snapshot in one SharedPreferences file and turns it into
 * locale-formatted text for a widget. updateState writes the whole snapshot in one edit,
 * clearWorkoutState removes it, and the many getters read single keys back with fixed defaults.
 * Elapsed time and rest countdown are worked out live from stored wall-clock timestamps where set,
 * else taken from stored seconds. Widget taps are queued as JSON in "pending_actions" by
 * recordPendingAction and read back with getPendingActions until clearPendingActions drops them.
 */
package app.workout.widget

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.max

/**
 * Centralized helper class for managing widget SharedPreferences.
 * Provides type-safe getters and setters for all workout and rest timer widget data.
 */
class WorkoutWidgetPrefs(context: Context) {
    
    /**
     * Every getter and setter below goes through this one private store, and writes use apply(),
     * so a new value is seen in memory at once while the disk write runs in the background.
     */
    private val prefs: SharedPreferences = 
        context.getSharedPreferences("workout_widget_prefs", Context.MODE_PRIVATE)
    
    // Extract locale from stored value and apply Unicode numbering system extension
    private val locale: Locale = run {
        // A stored value such as "ar_EG" splits into Locale("ar", "EG") and "ar" into
        // Locale("ar"); a missing or empty value falls back to the device's first configured
        // locale. This runs once at construction, so a locale written later by updateState only
        // shows in a new instance.
        val localeStr = prefs.getString("widget_locale", null)
        val baseLocale = if (localeStr.isNullOrEmpty()) {
            context.resources.configuration.locales[0]
        } else {
            val parts = localeStr.split("_")
            if (parts.size >= 2) Locale(parts[0], parts[1]) else Locale(parts[0])
        }
        numberingLocale(baseLocale)
    }
    
    /**
     * Grouping is off, so 1234 prints as "1234" rather than "1,234", with digits in the numbering
     * system chosen for the locale above.
     */
    val integerFormat: NumberFormat =
        NumberFormat.getIntegerInstance(locale).apply { isGroupingUsed = false }
    
    /**
     * Always exactly one fraction digit: 2.5 prints as "2.5" and 3.0 as "3.0"; used for weights
     * with a fraction and for every distance.
     */
    val decimalFormat: NumberFormat =
        NumberFormat.getNumberInstance(locale).apply {
            minimumFractionDigits = 1
            maximumFractionDigits = 1
            isGroupingUsed = false
        }
    
    // Workout identification
    fun isWorkoutActive(): Boolean = prefs.getBoolean("workout_active", false)
    fun setWorkoutActive(v: Boolean) = prefs.edit().putBoolean("workout_active", v).apply()
    fun getWorkoutName(): String = prefs.getString("workout_name", "") ?: ""
    
    // Workout progress
    fun getCurrentSet(): Int = prefs.getInt("current_set", 0)
    fun getTotalSets(): Int = prefs.getInt("total_sets", 0)
    
    // Exercise details
    fun getExerciseId(): String? = prefs.getString("exercise_id", null)
    fun getExerciseName(): String? = prefs.getString("exercise_name", null)
    /**
     * The category code picks which is*Category helpers return true and what isReadyToComplete
     * requires.
     */
    fun getExerciseCategory(): Int = prefs.getInt("exercise_category", 0)
    fun isExerciseActive(): Boolean = prefs.getBoolean("is_exercise_active", false)
    fun getExerciseImageBase64(): String? = prefs.getString("exercise_image_base64", null)
    fun getNextExerciseImageBase64(): String? = prefs.getString("next_exercise_image_base64", null)
    
    // Weight tracking
    fun getWeight(): Float = prefs.getFloat("weight", 0f)
    fun setWeight(v: Float) = prefs.edit().putFloat("weight", v).apply()
    fun getWeightUnit(): String = prefs.getString("weight_unit", "kg") ?: "kg"
    fun getWeightIncrement(): Float = prefs.getFloat("weight_increment", 2.5f)
    
    // Reps tracking
    fun getCurrentReps(): Int = prefs.getInt("current_reps", 0)
    fun setCurrentReps(v: Int) = prefs.edit().putInt("current_reps", v).apply()
    
    // Time tracking
    fun getElapsedTimeSeconds(): Int {
        val startTime = getExerciseStartTimeMs()
        if (startTime > 0 && isExerciseActive()) {
            return max(0, ((System.currentTimeMillis() - startTime) / 1000).toInt())
        }
        return getStoredElapsedSeconds()
    }
    /**
     * Only the stored fallback changes here; while a start time is set and the exercise is active,
     * getElapsedTimeSeconds ignores it.
     */
    fun setElapsedTimeSeconds(v: Int) = prefs.edit().putInt("elapsed_time_seconds", v).apply()
    fun getExerciseStartTimeMs(): Long = prefs.getLong("exercise_start_time_ms", 0L)
    private fun getStoredElapsedSeconds(): Int = prefs.getInt("elapsed_time_seconds", 0)
    
    // Distance tracking
    fun getCurrentDistance(): Float = prefs.getFloat("current_distance", 0f)
    fun setCurrentDistance(v: Float) = prefs.edit().putFloat("current_distance", v).apply()
    fun getDistanceUnit(): String = prefs.getString("distance_unit", "km") ?: "km"
    /**
     * Value and unit go in one edit so they are written together; the Double is narrowed to Float
     * for storage.
     */
    fun setDistance(distance: Double, unit: String) {
        prefs.edit().apply {
            putFloat("current_distance", distance.toFloat())
            putString("distance_unit", unit)
            apply()
        }
    }
    fun getDistanceIncrement(): Float = prefs.getFloat("distance_increment", 0.1f)
    fun isDistanceFromHealth(): Boolean = prefs.getBoolean("is_distance_from_health", false)
    
    // Rest timer
    fun isRestTimerActive(): Boolean {
        val endTimeMs = getRestTimerEndTimeMs()
        val timerActiveFlag = prefs.getBoolean("is_rest_timer_active", false)
        
        // If end time is set and in the future, timer is active regardless of flag
        if (endTimeMs > 0 && System.currentTimeMillis() < endTimeMs) {
            return true
        }
        
        return timerActiveFlag
    }
    /**
     * Only the flag and stored remainder change; end time and total are untouched, so if a future
     * end time is stored, getRestTimeRemainingSeconds keeps counting from it and ignores this
     * value.
     */
    fun setRestTimer(durationSeconds: Int) {
        prefs.edit().apply {
            putBoolean("is_rest_timer_active", durationSeconds > 0)
            putInt("rest_time_remaining_seconds", durationSeconds)
            apply()
        }
    }

    /**
     * Get the current remaining rest time in seconds. Returns real-time value if end time is set.
     */
    fun getRestTimeRemainingSeconds(): Int {
        val endTimeMs = getRestTimerEndTimeMs()
        // An end time 90,500 ms ahead gives 90. If the end time has passed but the flag is still
        // true, the difference is negative and max clamps it to 0.
        if (endTimeMs > 0 && isRestTimerActive()) {
            // Valid end time, calculate fresh time remaining
            return max(0, ((endTimeMs - System.currentTimeMillis()) / 1000).toInt())
        }
        
        // Fallback to stored time remaining
        return getStoredRestTimeRemainingSeconds()
    }
    
    private fun getStoredRestTimeRemainingSeconds(): Int = 
        prefs.getInt("rest_time_remaining_seconds", 0)
    
    fun getRestDurationTotalSeconds(): Int = prefs.getInt("rest_duration_total_seconds", 0)
    fun getRestTimerEndTimeMs(): Long = prefs.getLong("rest_timer_end_time_ms", 0L)
    
    /**
     * Get rest time progress from 0.0 to 1.0 for circular progress indicators.
     */
    fun getRestProgress(): Float {
        // With a total of 60 and 15 remaining, elapsed is 45 and progress is 0.75; a stored
        // remainder above the total would go negative and is clamped to 0.
        val total = getRestDurationTotalSeconds()
        if (total <= 0) return 0f
        
        val remaining = getRestTimeRemainingSeconds()
        val elapsed = total - remaining
        return (elapsed.toFloat() / total).coerceIn(0f, 1f)
    }
    
    // Next exercise preview
    fun getNextExerciseId(): String? = prefs.getString("next_exercise_id", null)
    fun getNextExerciseName(): String? = prefs.getString("next_exercise_name", null)
    fun getNextExerciseSets(): Int = prefs.getInt("next_exercise_sets", 0)
    fun getNextExerciseReps(): Int = prefs.getInt("next_exercise_reps", 0)
    
    // Workout completion state
    fun isWorkoutComplete(): Boolean = prefs.getBoolean("is_workout_complete", false)
    
    // Locale
    fun getLocale(): String = prefs.getString("widget_locale", "en") ?: "en"
    /**
     * Decided from the resolved locale rather than getLocale, and only Arabic and Hebrew count as
     * right-to-left; Hebrew may be reported under its legacy code "iw".
     */
    fun isRightToLeft(): Boolean = 
        locale.language == "ar" || locale.language == "he" || locale.language == "iw"
    
    // Number formatting using Locale-aware NumberFormat
    fun formatInt(value: Int): String = integerFormat.format(value)
    /**
     * Whole values go through the integer format and others through the one-digit decimal format:
     * 12.0 gives "12", 12.5 gives "12.5", 12.25 is shown with one fraction digit.
     */
    fun formatWeight(value: Float): String {
        val hasDecimals = value % 1 != 0f
        return if (hasDecimals) {
            decimalFormat.format(value.toDouble())
        } else {
            integerFormat.format(value.toInt())
        }
    }

    /**
     * The zero pad is formatted separately so it uses the locale's digit too: 7 becomes "07" in
     * Western digits or its native-script equivalent under an Arabic or Hindi locale.
     */
    fun formatTwoDigits(value: Int): String = if (value < 10) {
        integerFormat.format(0L) + integerFormat.format(value.toLong())
    } else {
        integerFormat.format(value.toLong())
    }
    
    // Category helpers
    fun isTimedCategory(): Boolean {
        val cat = getExerciseCategory()
        return cat in listOf(0, 2, 3, 4, 6)
    }
    
    fun isRepsCategory(): Boolean {
        val cat = getExerciseCategory()
        return cat in listOf(1, 3, 4, 5, 6, 7)
    }
    
    fun isWeightCategory(): Boolean {
        val cat = getExerciseCategory()
        return cat == 5 || cat == 7
    }

    fun isDistanceCategory(): Boolean = getExerciseCategory() == 2

    /**
     * Minutes are not padded or capped: 125 seconds gives "2:05" and 3700 gives "61:40".
     */
    fun getRestTimeText(): String {
        val totalSeconds = getRestTimeRemainingSeconds()
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return "${formatInt(minutes)}:${formatTwoDigits(seconds)}"
    }

    /**
     * The hours part appears only when non-zero: 3725 seconds gives "1:02:05" and 125 gives
     * "02:05".
     */
    fun getElapsedTimeText(): String {
        val totalSeconds = getElapsedTimeSeconds()
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60

        return if (hours > 0) {
            "${formatInt(hours)}:${formatTwoDigits(minutes)}:${formatTwoDigits(seconds)}"
        } else {
            "${formatTwoDigits(minutes)}:${formatTwoDigits(seconds)}"
        }
    }

    fun getRepsText(): String = formatInt(getCurrentReps())

    fun getWeightText(): String = formatWeight(getWeight())

    fun getDistanceText(): String = decimalFormat.format(getCurrentDistance().toDouble())

    // Pending actions
    fun getPendingActionsArray(): JSONArray {
        // A missing or unparsable stored value yields an empty array, so callers never see a parse
        // error.
        val stored = prefs.getString("pending_actions", null) ?: return JSONArray()
        return try {
            JSONArray(stored)
        } catch (_: Exception) {
            JSONArray()
        }
    }

    /**
     * Each entry becomes a map holding only "event" and a "data" map, and the stored timestamp is
     * dropped. Nested values stay as the JSONObject or JSONArray that get returns, and an entry
     * lacking "event" makes getString throw JSONException.
     */
    fun getPendingActions(): List<Map<String, Any?>> {
        val result = mutableListOf<Map<String, Any?>>()
        val array = getPendingActionsArray()
        for (i in 0 until array.length()) {
            val obj = array.getJSONObject(i)
            val data = mutableMapOf<String, Any?>()
            val json = obj.optJSONObject("data") ?: JSONObject()
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                data[key] = json.get(key)
            }
            result.add(
                mapOf(
                    "event" to obj.getString("event"),
                    "data" to data
                )
            )
        }
        return result
    }

    /**
     * Drops the whole queue at once, whether it held one action or many.
     */
    fun clearPendingActions() {
        prefs.edit().remove("pending_actions").apply()
    }

    /**
     * The three adjustment events coalesce into one queued entry: a queued "repsAdjusted" with
     * delta 1 and a new delta of 1 become delta 2.0, stored as a double, with a refreshed
     * timestamp. A missing or non-numeric delta adds 0. Any other event is queued at most once,
     * and a repeat is ignored while the first is still pending.
     */
    fun recordPendingAction(event: String, data: Map<String, Any?> = emptyMap()) {
        val mergeable = event == "repsAdjusted" || event == "weightAdjusted" || event == "distanceAdjusted"
        val array = getPendingActionsArray()

        if (mergeable) {
            for (i in 0 until array.length()) {
                val action = array.getJSONObject(i)
                if (action.optString("event") == event) {
                    val dataObj = action.optJSONObject("data") ?: JSONObject()
                    val delta = (data["delta"] as? Number)?.toDouble() ?: 0.0
                    val newDelta = dataObj.optDouble("delta", 0.0) + delta
                    dataObj.put("delta", newDelta)
                    action.put("data", dataObj)
                    action.put("timestamp", System.currentTimeMillis())
                    prefs.edit().putString("pending_actions", array.toString()).apply()
                    return
                }
            }
        } else {
            for (i in 0 until array.length()) {
                val action = array.getJSONObject(i)
                if (action.optString("event") == event) return
            }
        }

        val newAction = JSONObject().apply {
            put("event", event)
            // The data map becomes a JSON object here, so merges later read its "delta" through
            // optDouble.
            put("data", JSONObject(data))
            put("timestamp", System.currentTimeMillis())
        }
        array.put(newAction)
        prefs.edit().putString("pending_actions", array.toString()).apply()
    }
    
    /**
     * Categories 0, 2 and any unknown code are always ready; 1, 3, 4 and 6 need at least one rep;
     * 5 and 7 need both a positive weight and at least one rep.
     */
    fun isReadyToComplete(): Boolean {
        return when (getExerciseCategory()) {
            0 -> true
            1 -> getCurrentReps() > 0
            2 -> true
            3, 4, 6 -> getCurrentReps() > 0
            5, 7 -> getWeight() > 0f && getCurrentReps() > 0
            else -> true
        }
    }

    /**
     * All keys go in one edit. "pending_actions" and "workout_active" are not among them, so
     * queued actions and the active flag outlive a reset.
     */
    fun clearWorkoutState() {
        prefs.edit().apply {
            remove("workout_id")
            remove("workout_name")
            remove("exercise_id")
            remove("exercise_name")
            remove("exercise_category")
            remove("is_exercise_active")
            remove("current_set")
            remove("total_sets")
            remove("weight")
            remove("weight_unit")
            remove("weight_increment")
            remove("target_reps")
            remove("current_reps")
            remove("elapsed_time_seconds")
            remove("exercise_start_time_ms")
            remove("current_distance")
            remove("distance_unit")
            remove("distance_increment")
            remove("is_distance_from_health")
            remove("is_rest_timer_active")
            remove("rest_time_remaining_seconds")
            remove("rest_duration_total_seconds")
            remove("rest_timer_end_time_ms")
            remove("next_exercise_id")
            remove("next_exercise_name")
            remove("next_exercise_sets")
            remove("next_exercise_reps")
            remove("next_exercise_category")
            remove("is_workout_complete")
            remove("exercise_image_base64")
            remove("next_exercise_image_base64")
            remove("is_processing")
            remove("processing_start_time_ms")
            remove("widget_locale")
            apply()
        }
    }

    // Stores the full workout state map, falling back to defaults for missing or mistyped values
    fun updateState(state: Map<String, Any?>) {
        // Every key is written on each call, so the map replaces the snapshot rather than merging
        // into it: a key absent from the map resets to its default. Ids and names are stored
        // through toString, so a numeric id 42 becomes "42". Putting a null string removes the
        // key, so the nullable getters then return null.
        prefs.edit().apply {
            putString("workout_id", state["workoutId"]?.toString() ?: "")
            putString("workout_name", state["workoutName"]?.toString() ?: "")
            putString("exercise_id", state["exerciseId"]?.toString())
            putString("exercise_name", state["exerciseName"]?.toString())
            // Any Number is accepted and converted, so 3.0 as a Double is stored as 3; a value of
            // the wrong type, such as a String, falls back to the default.
            putInt("exercise_category", (state["exerciseCategory"] as? Number)?.toInt() ?: 0)
            putBoolean("is_exercise_active", state["isExerciseActive"] as? Boolean ?: false)
            putInt("current_set", (state["currentSet"] as? Number)?.toInt() ?: 0)
            putInt("total_sets", (state["totalSets"] as? Number)?.toInt() ?: 0)
            putFloat("weight", (state["weight"] as? Number)?.toFloat() ?: 0f)
            putString("weight_unit", state["weightUnit"]?.toString() ?: "kg")
            putFloat("weight_increment", (state["weightIncrement"] as? Number)?.toFloat() ?: 2.5f)
            putInt("target_reps", (state["targetReps"] as? Number)?.toInt() ?: 0)
            putInt("current_reps", (state["currentReps"] as? Number)?.toInt() ?: 0)
            putInt("elapsed_time_seconds", (state["elapsedTimeSeconds"] as? Number)?.toInt() ?: 0)
            putLong("exercise_start_time_ms", (state["exerciseStartTimeMs"] as? Number)?.toLong() ?: 0L)
            putFloat("current_distance", (state["currentDistance"] as? Number)?.toFloat() ?: 0f)
            putString("distance_unit", state["distanceUnit"]?.toString() ?: "km")
            putFloat("distance_increment", (state["distanceIncrement"] as? Number)?.toFloat() ?: 0.1f)
            putBoolean("is_distance_from_health", state["isDistanceFromHealth"] as? Boolean ?: false)
            putBoolean("is_rest_timer_active", state["isRestTimerActive"] as? Boolean ?: false)
            putInt("rest_time_remaining_seconds", (state["restTimeRemainingSeconds"] as? Number)?.toInt() ?: 0)
            putInt("rest_duration_total_seconds", (state["restDurationTotalSeconds"] as? Number)?.toInt() ?: 0)
            putLong("rest_timer_end_time_ms", (state["restTimerEndTimeMs"] as? Number)?.toLong() ?: 0L)
            putString("next_exercise_id", state["nextExerciseId"]?.toString())
            putString("next_exercise_name", state["nextExerciseName"]?.toString())
            putInt("next_exercise_sets", (state["nextExerciseSets"] as? Number)?.toInt() ?: 0)
            putInt("next_exercise_reps", (state["nextExerciseReps"] as? Number)?.toInt() ?: 0)
            putInt("next_exercise_category", (state["nextExerciseCategory"] as? Number)?.toInt() ?: 0)
            putBoolean("is_workout_complete", state["isWorkoutComplete"] as? Boolean ?: false)
            putString("exercise_image_base64", state["exerciseImageBase64"]?.toString())
            putString("next_exercise_image_base64", state["nextExerciseImageBase64"]?.toString())
            // This instance's formats were fixed at construction and keep the old locale; only a
            // new WorkoutWidgetPrefs picks up this value.
            putString("widget_locale", state["locale"]?.toString() ?: "en")
            // Each full update also resets the processing flag and its start time.
            putBoolean("is_processing", false)
            putLong("processing_start_time_ms", 0L)
            apply()
        }
    }

    companion object {
        /**
         * Adds Unicode numbering system extensions to Arabic and Hindi locales to display
         * digits in their native scripts (Arabic-Indic numerals: ٠١٢٣٤٥٦٧٨٩, Devanagari: ०१२३४५६७८९).
         */
        private fun numberingLocale(base: Locale): Locale = when (base.language) {
            "ar" -> Locale.Builder().setLocale(base).setUnicodeLocaleKeyword("nu", "arab").build()
            "hi" -> Locale.Builder().setLocale(base).setUnicodeLocaleKeyword("nu", "deva").build()
            else -> base
        }
    }
}

/*
 * Records any uncaught exception's stack trace in private preferences, then shows it once in a
 * dialog on the next launch. onCreate installs the handler, reads and clears the saved trace,
 * initialises the shared view model, and then sets the Compose content. The content switches
 * between the chat, characters and settings screens through one remembered string. The crash trace
 * is kept in a companion field, so the dialog reads a value that outlives any single activity
 * instance.
 */
package com.minonix.cattavern

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.minonix.cattavern.ui.CatTavernTheme
import com.minonix.cattavern.ui.CharacterScreen
import com.minonix.cattavern.ui.ChatScreen
import com.minonix.cattavern.ui.SettingsScreen
import java.io.PrintWriter
import java.io.StringWriter

class MainActivity : ComponentActivity() {
    /**
     * Delegated through viewModels(), so it lives in the activity's ViewModelStore and survives
     * recreation; all three screens get this same instance.
     */
    internal val viewModel: CatViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Global crash handler to persist any future crash; a recreated activity keeps the one in place.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        val appContext = applicationContext
        // The type check stops handlers from stacking on each recreation, and the captured default
        // lets the crash still reach the previous handler.
        if (defaultHandler !is CrashHandler) Thread.setDefaultUncaughtExceptionHandler(CrashHandler { thread, throwable ->
            val sw = StringWriter()
            throwable.printStackTrace(PrintWriter(sw))
            val log = sw.toString()
            // commit() writes synchronously, so the trace is stored before the process dies; an
            // asynchronous apply() could be lost.
            appContext.getSharedPreferences("debug_info", MODE_PRIVATE).edit().putString("last_crash", log).commit()
            // With no previous handler nothing runs after saving.
            defaultHandler?.uncaughtException(thread, throwable)
        })

        // Catch previous crash from SharedPreferences
        val prefs = getSharedPreferences("debug_info", MODE_PRIVATE)
        crashLog = prefs.getString("last_crash", null)
        if (crashLog != null) {
            // Clearing the key right after reading it makes each crash report appear on one launch
            // only.
            prefs.edit().remove("last_crash").commit()
        }

        viewModel.init(this)

        setContent {
            CatTavernTheme {
                // Simple state-based navigation between the screens
                var screen by remember { mutableStateOf("chat") }
                // remember keeps the dismissal across recompositions, so the dialog does not
                // reopen.
                var showCrashDialog by remember { mutableStateOf(crashLog != null) }

                if (showCrashDialog && crashLog != null) {
                    AlertDialog(
                        onDismissRequest = { showCrashDialog = false },
                        confirmButton = {
                            Button(onClick = { showCrashDialog = false }) { Text("OK") }
                        },
                        title = { Text("Crash Detected") },
                        text = {
                            androidx.compose.foundation.layout.Column {
                                Text("The app crashed last time. Details:")
                                // The trace is cut to its first 2000 characters.
                                Text(crashLog!!.take(2000))
                            }
                        }
                    )
                }

                // Only the three strings below are ever assigned, so no other branch is needed.
                when (screen) {
                    "chat" -> ChatScreen(
                        viewModel = viewModel,
                        onOpenSettings = { screen = "settings" },
                        onSwitchCharacter = { screen = "characters" }
                    )
                    "characters" -> CharacterScreen(
                        viewModel = viewModel,
                        onBack = { screen = "chat" }
                    )
                    "settings" -> SettingsScreen(
                        viewModel = viewModel,
                        onBack = { screen = "chat" }
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Set on every onCreate, to the stored trace or to null when there is none.
         */
        var crashLog: String? = null
    }
}

// The type of MainActivity's crash handler, so that a recreated activity finds it installed.
private fun interface CrashHandler : Thread.UncaughtExceptionHandler

@Composable
fun SelectionContainer(content: @Composable () -> Unit) {
    // Lets text inside content be selected and copied, by delegating to the foundation
    // SelectionContainer.
    androidx.compose.foundation.text.selection.SelectionContainer { content() }
}

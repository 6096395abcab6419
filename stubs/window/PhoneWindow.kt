// Stand-in for a phone's screen: runs MainActivity under Robolectric with native graphics and shows
// it in a desktop window (Swing). Mouse presses and drags become touches, typed keys go to the focused
// text field, and the system file picker is a desktop file chooser. Run with `mvn -Pwindow test`;
// it is not part of the test run.
package com.minonix.cattavern

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import androidx.test.core.app.ActivityScenario
import java.awt.KeyboardFocusManager
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.io.FileInputStream
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import javax.swing.ImageIcon
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp-mdpi")
class PhoneWindow {
    private val events = ConcurrentLinkedQueue<() -> Unit>()
    private var downTime = 0L

    @Test
    fun run() {
        System.setProperty("java.awt.headless", "false")
        lateinit var activity: Activity
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        val screen = activity.window.decorView
        val label = JLabel()
        val frame = JFrame("CatTavern")
        SwingUtilities.invokeAndWait {
            frame.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
            frame.contentPane.add(label)
            label.icon = ImageIcon(BufferedImage(screen.width, screen.height, BufferedImage.TYPE_INT_RGB))
            frame.pack()
            frame.isVisible = true
        }
        val mouse = object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) = touch(MotionEvent.ACTION_DOWN, e)
            override fun mouseDragged(e: MouseEvent) = touch(MotionEvent.ACTION_MOVE, e)
            override fun mouseReleased(e: MouseEvent) = touch(MotionEvent.ACTION_UP, e)
        }
        label.addMouseListener(mouse)
        label.addMouseMotionListener(mouse)
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher { e ->
            if (e.id == KeyEvent.KEY_TYPED) {
                val c = e.keyChar
                events += { type(if (c == '\u0016') clipboard() else c.toString()) }
            }
            false
        }
        while (frame.isDisplayable) {
            while (true) events.poll()?.invoke() ?: break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            pickFile(activity)
            val image = draw(screen)
            SwingUtilities.invokeLater { label.icon = ImageIcon(image); label.repaint() }
            Thread.sleep(16)
        }
    }

    /** The app's windows (the activity, then dialogs and popups) with their layout parameters. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<Pair<View, WindowManager.LayoutParams>> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        fun field(name: String) = global.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(global) as List<Any>
        return (field("mViews") as List<View>).zip(field("mParams") as List<WindowManager.LayoutParams>)
            .filter { it.first.isShown }
    }

    /** Where a window stands on the screen: dialogs centred, popups at their given position. */
    private fun origin(view: View, params: WindowManager.LayoutParams, screen: View): Pair<Int, Int> =
        if (params.gravity and Gravity.CENTER == Gravity.CENTER) {
            (screen.width - view.width) / 2 to (screen.height - view.height) / 2
        } else {
            // Any gravity short of full centre places the window at x and y from the top-left
            // corner, whereas Android's window manager measures x and y from the edges that the
            // gravity names.
            params.x to params.y
        }

    private fun draw(screen: View): BufferedImage {
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for ((view, params) in windows()) {
            canvas.save()
            if (view !== screen) {
                // Every window other than the activity dims the screen by its dimAmount here,
                // whereas Android dims behind a window only when its FLAG_DIM_BEHIND flag is set.
                canvas.drawARGB((params.dimAmount * 255).toInt().coerceIn(0, 255), 0, 0, 0)
                val (x, y) = origin(view, params, screen)
                canvas.translate(x.toFloat(), y.toFloat())
            }
            view.draw(canvas)
            canvas.restore()
        }
        val pixels = IntArray(screen.width * screen.height)
        bitmap.getPixels(pixels, 0, screen.width, 0, 0, screen.width, screen.height)
        return BufferedImage(screen.width, screen.height, BufferedImage.TYPE_INT_RGB).apply {
            setRGB(0, 0, screen.width, screen.height, pixels, 0, screen.width)
        }
    }

    /** A mouse event becomes a touch on the topmost window. */
    private fun touch(action: Int, e: MouseEvent) {
        // Every touch goes to the topmost window, even outside its bounds, whereas Android sends a
        // touch outside a window that has FLAG_NOT_TOUCH_MODAL to the window below it.
        events += {
            val now = SystemClock.uptimeMillis()
            if (action == MotionEvent.ACTION_DOWN) downTime = now
            val windows = windows()
            val (view, params) = windows.last()
            val screen = windows.first().first
            val (x, y) = if (view === screen) 0 to 0 else origin(view, params, screen)
            val event = MotionEvent.obtain(downTime, now, action, (e.x - x).toFloat(), (e.y - y).toFloat(), 0)
            event.source = InputDevice.SOURCE_TOUCHSCREEN
            view.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    /** Typed text goes to the focused field, as a soft keyboard would send it. */
    private fun type(text: String) {
        val focused = windows().last().first.findFocus() ?: return
        val info = EditorInfo()
        val input = focused.onCreateInputConnection(info) ?: return
        val action = info.imeOptions and EditorInfo.IME_MASK_ACTION
        when (text) {
            "\b" -> input.deleteSurroundingText(1, 0)
            "\n" -> if (action == EditorInfo.IME_ACTION_NONE || action == EditorInfo.IME_ACTION_UNSPECIFIED) {
                input.commitText("\n", 1)
            } else {
                input.performEditorAction(action)
            }
            else -> if (text.isNotEmpty() && !text[0].isISOControl() || text.length > 1) input.commitText(text, 1)
        }
    }

    private fun clipboard(): String =
        runCatching { Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as String }.getOrDefault("")

    /** The system picker's stand-in: a request for content opens a desktop file chooser. */
    private fun pickFile(activity: Activity) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: return
        if (request.intent.action != Intent.ACTION_GET_CONTENT) return
        val chooser = JFileChooser()
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            val uri = Uri.fromFile(chooser.selectedFile)
            shadowOf(activity.contentResolver).registerInputStream(uri, FileInputStream(chooser.selectedFile))
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        } else {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        }
    }
}

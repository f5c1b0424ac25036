package app.core

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

import java.lang.reflect.Constructor

/**
 * Creates asynchronous handlers for the main thread.
 */
object ChoreographerHandler {
    @Volatile
    private var choreographer: Choreographer? = null

    /**
     * The result is discarded, and runCatching keeps a reflection failure from escaping on first
     * access.
     */
    init {
        // Built eagerly for the main looper; a failure leaves no context.
        runCatching { MainHandlerContext(createAsyncHandler(Looper.getMainLooper()), false) }.getOrNull()
    }

    /**
     * Returns an asynchronous handler for [looper]: Handler.createAsync on API 28+, otherwise the
     * hidden async constructor, or a plain handler when that constructor is missing.
     */
    @JvmStatic
    fun createAsyncHandler(looper: Looper): Handler {
        // Async messages are not held behind synchronization barriers; createAsync exists from API
        // 28.
        if (Build.VERSION.SDK_INT >= 28) {
            val handler = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper)
            return handler as Handler
        }
        val constructor: Constructor<Handler> = try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType
            )
        } catch (e: NoSuchMethodException) {
            // Without the hidden constructor this handler is synchronous, so its messages can wait
            // behind barriers.
            return Handler(looper)
        }
        // A null callback, and true marks the handler as asynchronous.
        return constructor.newInstance(looper, null, true)
    }
}

/*
 * Builds Handlers that post asynchronous messages, which sync barriers on the looper do not hold
 * back. At class load it tries to wrap one for the main looper in a HandlerContext. createHandler
 * tries the platform factory first, then a hidden constructor, then a plain Handler.
 */
package unnamed;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import java.lang.reflect.Constructor;

import kotlin.Result;

public abstract class AsyncHandlers {
    private static volatile Choreographer choreographer;

    static {
        // Main-thread context, or null when it cannot be created
        Object handlerContext;
        try {
            handlerContext = new HandlerContext(createHandler(Looper.getMainLooper()), false);
        } catch (Throwable error) {
            handlerContext = new Result.Failure(error);
        }
        HandlerContext main = (HandlerContext) (handlerContext instanceof Result.Failure ? null : handlerContext);
    }

    // Creates a Handler whose messages are asynchronous, falling back to a plain Handler
    public static final Handler createHandler(Looper looper) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On API 28 and later the public createAsync factory is reached by reflection, and
                // its result is cast straight to Handler.
                return (Handler) Handler.class.getDeclaredMethod("createAsync", Looper.class).invoke(null, looper);
            }
            Constructor<Handler> constructor;
            try {
                constructor = Handler.class.getDeclaredConstructor(Looper.class, Handler.Callback.class, Boolean.TYPE);
            } catch (NoSuchMethodException ignored) {
                return new Handler(looper);
            }
            return constructor.newInstance(looper, null, Boolean.TRUE);
        } catch (Throwable error) {
            // sneakyThrow rethrows the caught Throwable unchanged, checked or not, and its
            // RuntimeException return type only lets this line compile.
            throw sneakyThrow(error);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

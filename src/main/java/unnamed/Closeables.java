package unnamed;

import java.io.Closeable;
import java.io.IOException;

public final class Closeables {
    private Closeables() {
    }

    /**
     * Closes the resource. When it is closed because of a failure, a failure of close is added
     * to that cause instead of hiding it.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }

    /**
     * A job keeps its final value in a Box when the value itself could be taken for a state.
     */
    public static Object unboxState(Object state) {
        return state instanceof Box ? ((Box) state).state : state;
    }

    public static final class Box {
        public final Object state;

        public Box(Object state) {
            this.state = state;
        }
    }
}

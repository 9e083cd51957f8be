package unnamed;

import java.util.Collections;
import java.util.Set;

public final class Sets {
    public static final Set EMPTY = Collections.emptySet();

    private Sets() {
    }
}

package unnamed;

public final class CollectionSizes {
    private CollectionSizes() {
    }

    /**
     * A hash table capacity that holds expectedSize entries at the default load factor of 0.75
     * without rehashing.
     */
    public static int mapCapacity(int expectedSize) {
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        return expectedSize < (1 << 30) ? (int) (expectedSize / 0.75f + 1.0f) : Integer.MAX_VALUE;
    }
}

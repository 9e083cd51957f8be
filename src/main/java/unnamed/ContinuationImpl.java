package unnamed;

public abstract class ContinuationImpl implements Continuation {
}

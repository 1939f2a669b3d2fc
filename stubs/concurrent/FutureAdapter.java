// Stand-in for androidx.concurrent.futures.CallbackToFutureAdapter (also named y.b_2 and futures.FutureAdapter): the resolver and completer types only.
package concurrent;

public final class FutureAdapter {
    public interface Resolver {
        Object attachCompleter(Completer completer);
    }

    public static final class Completer {
    }
}

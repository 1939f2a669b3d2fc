// Stands in for androidx.lifecycle.LifecycleRegistry: holds an owner's lifecycle state and brings its observers along.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LifecycleRegistry extends Lifecycle {
    private final LifecycleOwner owner;
    private State state = State.INITIALIZED;
    private final Map<LifecycleObserver, ObserverWithState> observers = new LinkedHashMap<>();

    public LifecycleRegistry(LifecycleOwner owner) {
        this.owner = owner;
    }

    /** Moves to the state the event leads to and tells every observer, one event at a time. */
    public void handleLifecycleEvent(Event event) {
        // Unlike androidx, there is no main-thread check here, and a move from INITIALIZED
        // straight to DESTROYED is allowed.
        state = event.getTargetState();
        sync();
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        if (observers.containsKey(observer)) {
            return;
        }
        observers.put(observer, new ObserverWithState(observer,
                state == State.DESTROYED ? State.DESTROYED : State.INITIALIZED));
        sync();
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    private void sync() {
        // Down events also go to observers in the order they were added, whereas androidx sends
        // them to the newest observer first.
        for (Map.Entry<LifecycleObserver, ObserverWithState> entry : new ArrayList<>(observers.entrySet())) {
            ObserverWithState observer = entry.getValue();
            // An observer removed by an earlier one's callback is skipped.
            while (observers.get(entry.getKey()) == observer && observer.state.compareTo(state) != 0) {
                Event event = observer.state.compareTo(state) < 0
                        ? Event.upFrom(observer.state) : Event.downFrom(observer.state);
                if (event == null) {
                    break;
                }
                observer.dispatch(owner, event);
            }
        }
    }

    private static final class ObserverWithState {
        State state;
        final LifecycleEventObserver observer;

        ObserverWithState(LifecycleObserver observer, State state) {
            this.observer = Lifecycling.lifecycleEventObserver(observer);
            this.state = state;
        }

        void dispatch(LifecycleOwner owner, Event event) {
            State next = event.getTargetState();
            observer.onStateChanged(owner, event);
            state = next;
        }
    }
}

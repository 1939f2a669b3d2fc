// Stands in for androidx.transition.Transition: only the notification and listener types its notification dispatcher uses.
package androidx.transition;

public class Transition {
    public interface TransitionNotification {
        void notifyListener(TransitionListener listener, Transition transition);
    }

    public interface TransitionListener {
        void handle(Transition transition);
    }
}

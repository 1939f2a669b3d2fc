// Stands in for androidx.transition's transition notification (as transitions.SceneChange): only the listener types its notification dispatcher uses.
package transitions;

public class SceneChange {
    public interface Notification {
        void notifyListener(Listener listener, SceneChange change);
    }

    public interface Listener {
        void handle(SceneChange change);
    }
}

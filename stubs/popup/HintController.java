// Stands in for appcompat's tooltip handler (as popup.HintController): only the show and hide its dispatchers call; it shows nothing here.
package popup;

public class HintController {
    public void show(boolean fromTouch) {
    }

    public void hide() {
    }
}

package miui.globalbrowser.common_business.event.listener;

/**
 * The address bar, registered as a service: the engine popup tells it of a newly chosen engine
 * and of its own dismissal.
 */
public interface SearchEngineListener {
    void updateSearchEngineIcon();

    void onDismiss();
}

package miui.globalbrowser.homepage;

/**
 * The home that a news-flow page is shown in. The page keeps it and asks nothing of it yet.
 */
public interface NewsFlowDataSource {
}

package miui.globalbrowser.homepage;

/**
 * The data that a home page hands its presenter at each step of its life.
 */
public interface HomepageModel {
}

/*
 * The presenter gets calls in the order attach, then resume, then detach, and each call is passed
 * the page's current model.
 */
package miui.globalbrowser.homepage;

/**
 * The presenter of a home page built on BaseFragment: told when the page's activity is created,
 * when it resumes and when its view goes, each time with the page's current model.
 */
public interface HomepagePresenter<U extends HomepageModel> {
    void attach(U model);

    void resume(U model);

    void detach(U model);
}

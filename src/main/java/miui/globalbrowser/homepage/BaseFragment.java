/*
 * Ties a presenter to the fragment lifecycle. The presenter is built once in the constructor, then
 * gets the result of a fresh createModel call when the activity is created, on each resume, and
 * when the view is destroyed.
 */
package miui.globalbrowser.homepage;

import android.os.Bundle;

public abstract class BaseFragment<T extends HomepagePresenter<U>, U extends HomepageModel> extends BrowserHomeBaseFragment {
	private T presenter;

	protected BaseFragment() {
		this.presenter =  createPresenter();
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		this.presenter.attach(createModel());
	}

	@Override
	public void onResume() {
		super.onResume();
		this.presenter.resume(createModel());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		this.presenter.detach(createModel());
	}

	protected abstract T createPresenter();

	protected abstract U createModel();
}

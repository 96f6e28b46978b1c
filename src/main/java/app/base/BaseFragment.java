/*
 * Fragment base that builds its presenter lazily and keeps one inflated root view across view
 * recreations. It reports destroy, resume and pause to EventRegistry as codes 0, 1 and 2. The
 * presenter is destroyed with the view and rebuilt on the next getPresenter call, and
 * onFirstResume runs once per instance.
 */
package app.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.event.EventRegistry;
import app.filemanager.util.FragmentUtils;

public abstract class BaseFragment<P extends Presenter> extends Fragment implements ContextProvider, ValidityChecker {

    public P presenter;
    public Context context;
    public View rootView;
    public boolean presenterAttached = false;

    @NonNull
    public abstract P createPresenter();

    /**
     * After onDestroyView clears presenter, the next call builds and attaches a fresh one.
     */
    public P getPresenter() {
        if (presenter == null) {
            presenter = createPresenter();
            presenter.attachView(this);
        }
        return presenter;
    }

    @Override
    public Context getContext() {
        // Returns the context stored by onAttach, which is null until onAttach has run.
        return context;
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutId(), container, false);

        }

        // A view can have only one parent, so the cached root is detached from its old container
        // before it is returned again.
        if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        // Runs on every onCreateView, including with a reused root, so initView must tolerate
        // repeated calls.
        initView(rootView, savedInstanceState);
        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();


    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventRegistry.notifyEvent(this, 0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.destroy();
            this.presenter = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventRegistry.notifyEvent(this, 2);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventRegistry.notifyEvent(this, 1);

        // The flag is set after the hook, so the hook runs only on this instance's first resume.
        if (!presenterAttached) {
            onFirstResume();
            presenterAttached = true;
        }

    }

    public void onFirstResume() {
    }

    public abstract int getLayoutId();


    public abstract void initView(View view, Bundle savedInstanceState);

    @Override
    public boolean isAlive() {
        return FragmentUtils.isAlive(this);
    }
}

package app.browse;

import app.base.Presenter;

/**
 * Loads the category counts and the storage figures of the categories tab.
 */
public interface CategoryPresenter extends Presenter<CategoryView> {
    void registerObservers();

    void unregisterObservers();

    void preloadCategoryData();

    void refreshStorageInfo();
}

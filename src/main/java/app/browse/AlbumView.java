package app.browse;

import app.base.ContextProvider;

/**
 * The albums tab; the presenter only needs the view's context.
 */
public interface AlbumView extends ContextProvider {
}

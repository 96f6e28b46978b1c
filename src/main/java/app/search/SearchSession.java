package app.search;

/**
 * The search state that DataCenterManager keeps between PC-share searches; the searches hold no
 * state of their own yet, so it carries none.
 */
public class SearchSession {
}

package app.base;

/**
 * 检测 Window（例如 Activity 或 Fragment）是否已经销毁
 */
public interface ValidityChecker {
    /**
     * Reports whether the owning window can still be used; BaseFragment asks FragmentUtils.
     */
    boolean isAlive();
}

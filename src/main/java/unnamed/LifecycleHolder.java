/*
 * Extends Holder with access to an androidx Lifecycle through getLifecycle.
 */
package unnamed;

@Deprecated
public interface LifecycleHolder extends Holder {

    androidx.lifecycle.Lifecycle getLifecycle();
}

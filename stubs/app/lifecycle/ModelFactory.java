package lifecycle;

import android.app.Application;

/**
 * Stands in for androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory: the factory of
 * models bound to the application, shared through instance (set by its first user).
 */
public final class ModelFactory {
    public static ModelFactory instance;

    /** Null when the factory is made without an application. */
    public final Application application;

    public ModelFactory(Application application) {
        this.application = application;
    }
}

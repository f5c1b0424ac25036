/*
 * ComponentFactory that uses a type code to choose one of several Firebase registrar creation
 * methods, passing along the stored target and the component container. Codes 0 to 3 cast the
 * target to Qualified. Any other code falls to the default branch, which casts it to
 * CrashlyticsRegistrar, so type and target must be chosen together.
 */
package app.core;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.components.Qualified;
import com.google.firebase.crashlytics.CrashlyticsRegistrar;
import com.google.firebase.heartbeatinfo.DefaultHeartBeatController;
import com.google.firebase.messaging.FirebaseMessagingRegistrar;
import com.google.firebase.perf.FirebasePerfRegistrar;
import com.google.firebase.remoteconfig.RemoteConfigRegistrar;

public final class RegistrarFactory implements ComponentFactory {
    public final int type;
    public final Object target;

    public RegistrarFactory(Object obj, int i) {
        this.type = i;
        this.target = obj;
    }

    public final Object create(ComponentContainer componentContainer) {
        // A target that does not match its code fails with a ClassCastException when create is
        // called, not at construction.
        switch (this.type) {
            case 0:
                return DefaultHeartBeatController.c((Qualified) this.target, componentContainer);
            case 1:
                return FirebaseMessagingRegistrar.a((Qualified) this.target, componentContainer);
            case 2:
                return FirebasePerfRegistrar.b((Qualified) this.target, componentContainer);
            case 3:
                return RemoteConfigRegistrar.a((Qualified) this.target, componentContainer);
            default:
                return CrashlyticsRegistrar.a((CrashlyticsRegistrar) this.target, componentContainer);
        }
    }
}

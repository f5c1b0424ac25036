/*
 * Wraps a binder through ProtoBuilder and reads the account name by casting the inherited target
 * to AuthService.
 */
package app.core;

public final class AccountSessionProxy extends ProtoBuilder {

    public AccountSessionProxy(BinderWrapper binderWrapper) {
        super(binderWrapper);
    }

    public final String getAccountName() {
        return ((AuthService) super.target).getAccountName();
    }
}

/*
 * Delayed call into a key migration: kind 0 runs initPrimary, any other kind runs initSecondary,
 * and that call's result is returned.
 */
package app.core;

import com.dalrinia.vpn.handler.MmkvKeyMigration;

public final class MigrationTask implements ClickAction {
    public final int kind;
    public final MmkvKeyMigration migration;

    public MigrationTask(MmkvKeyMigration mmkvKeyMigration, int i) {
        this.kind = i;
        this.migration = mmkvKeyMigration;
    }

    @Override // app.core.ClickAction
    public final Object invoke() {
        // Every kind other than 0 goes to initSecondary, so an unexpected value is not rejected.
        switch (this.kind) {
            case 0:
                return MmkvKeyMigration.initPrimary(this.migration);
            default:
                return MmkvKeyMigration.initSecondary(this.migration);
        }
    }
}

/*
 * Runs one of two deferred actions against a MeasurementService, chosen by the mode passed at
 * construction. Mode 0 disconnects a connected service for inactivity, and every other mode only
 * logs that tasks waited in the queue for a long time.
 */
package app.core;

public final class DelayedServiceTask extends DelayedHandlerTask {
    public final int mode;
    public final MeasurementService service;

    public DelayedServiceTask(MeasurementService measurementService, ServiceHolder serviceHolder, int mode) {
        super(serviceHolder);
        this.mode = mode;
        this.service = measurementService;
    }

    @Override // app.core.DelayedHandlerTask
    public final void runTask() {
        switch (this.mode) {
            case 0:
                MeasurementService measurementService = this.service;
                // checkThread runs before the connection test, and a service that is already
                // disconnected makes mode 0 return without logging.
                measurementService.checkThread();
                if (measurementService.isConnected()) {
                    measurementService.getLogger().warn.log("Inactivity, disconnecting from the service");
                    measurementService.disconnect();
                    return;
                }
                return;
            default:
                this.service.getLogger().info.log("Tasks have been queued for a long time");
                return;
        }
    }
}

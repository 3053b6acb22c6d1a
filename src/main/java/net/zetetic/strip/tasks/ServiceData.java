/*
 * Holds a fixed pair of a service name and whether that service was added or removed, set in the
 * constructor and exposed read-only.
 */
package net.zetetic.strip.tasks;

public class ServiceData {

    private final String serviceName;
    private final ServiceOperation operation;

    public ServiceData(
            ServiceOperation operation,
            String serviceName)
    {
        this.operation = operation;
        this.serviceName = serviceName;
    }

    public ServiceOperation getOperation() {
        return operation;
    }

    public String getServiceName() {
        return serviceName;
    }
}

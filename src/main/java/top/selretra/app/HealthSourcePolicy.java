package top.selretra.app;

/**
 * Switches that decide which platform health stores may be read.
 */
final class HealthSourcePolicy {
    // Both platform health stores are switched off as data sources.
    static final boolean HEALTH_CONNECT_ENABLED = false;
    static final boolean HUAWEI_HEALTH_ENABLED = false;

    private HealthSourcePolicy() {}
}

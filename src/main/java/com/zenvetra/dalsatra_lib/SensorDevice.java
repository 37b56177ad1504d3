package com.zenvetra.dalsatra_lib;

/**
 * What analytics reads of a connected sensor.
 */
public interface SensorDevice {
    String getName();

    String getModel();

    String getFirmwareVersion();
}

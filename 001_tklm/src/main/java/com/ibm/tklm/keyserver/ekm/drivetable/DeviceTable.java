package com.ibm.tklm.keyserver.ekm.drivetable;

/**
 * The drive table under the name SpikeLogic uses: its static calls are DriveTable's.
 */
public abstract class DeviceTable extends DriveTable {
}

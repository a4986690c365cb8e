package com.example.blesdk.blering;

/**
 * Why a link to the ring failed; the app reports the constant's name.
 */
public enum RingBleError {
    /** The phone's GATT cache refused the link. */
    BLUETOOTH_GATT_CACHE_RESTRICTED,
    /** The GATT connection, its discovery or its notifications could not be set up. */
    CONNECT_FAILED,
    /** An open link dropped. */
    LINK_LOST
}

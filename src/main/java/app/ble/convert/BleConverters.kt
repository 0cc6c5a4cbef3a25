/*
 * Converts between Android Bluetooth framework objects and the app's own data types in both
 * directions. Advertising configs become platform AdvertiseData and AdvertiseSettings, while GATT
 * services, characteristics, devices and integer adapter states become app-side records and enums.
 * The functions are independent extension functions with no shared state. toGattServiceInfo
 * recurses through included services and calls toGattCharacteristicInfo for each characteristic.
 * Optional config fields left null are not set, so the platform builder keeps its own defaults.
 */
package app.ble.convert

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.os.ParcelUuid
import j3.AdvertiseConfig
import j3.AdvertiseSettingsConfig
import j3.AdvertiseMode
import j3.BluetoothState
import j3.ConnectionState
import j3.DeviceHandle
import j3.DeviceInfo
import j3.GattCharacteristicInfo
import j3.GattDescriptorInfo
import j3.GattServiceInfo
import j3.ManufacturerSpecificData
import j3.TxPowerLevel

fun AdvertiseConfig.toAdvertiseData(): AdvertiseData {
    val builder = AdvertiseData.Builder()

    // A null flag leaves the builder untouched; only an explicit true or false is applied.
    includeDeviceName?.let { builder.setIncludeDeviceName(it) }

    includeTxPowerLevel?.let { builder.setIncludeTxPowerLevel(it) }

    // ParcelUuid.fromString throws IllegalArgumentException on a malformed UUID string, which
    // aborts the whole conversion.
    serviceUuids.forEach {
        builder.addServiceUuid(ParcelUuid.fromString(it))
    }

    // Keys and values are cast, so an entry without a String key and a ByteArray value fails with
    // ClassCastException.
    serviceData.forEach { (key, value) ->
        builder.addServiceData(ParcelUuid.fromString(key as String), value as ByteArray)
    }

    manufacturerData.forEach {
        val manufacturer = it as ManufacturerSpecificData
        // companyId is narrowed to Int because the platform method takes an Int.
        builder.addManufacturerData(manufacturer.companyId.toInt(), manufacturer.data)
    }

    return builder.build()
}

fun AdvertiseSettingsConfig.toAdvertiseSettings(): AdvertiseSettings {
    val builder = AdvertiseSettings.Builder()

    mode?.let {
        builder.setAdvertiseMode(
            when (it) {
                AdvertiseMode.LOW_POWER -> AdvertiseSettings.ADVERTISE_MODE_LOW_POWER
                AdvertiseMode.BALANCED -> AdvertiseSettings.ADVERTISE_MODE_BALANCED
                AdvertiseMode.LOW_LATENCY -> AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY
            },
        )
    }

    connectable?.let { builder.setConnectable(it) }

    // The platform setTimeout takes milliseconds and rejects values outside its allowed range with
    // IllegalArgumentException.
    timeout?.toInt()?.let { builder.setTimeout(it) }

    txPowerLevel?.let {
        builder.setTxPowerLevel(
            when (it) {
                TxPowerLevel.ULTRA_LOW -> AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW
                TxPowerLevel.LOW -> AdvertiseSettings.ADVERTISE_TX_POWER_LOW
                TxPowerLevel.MEDIUM -> AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM
                TxPowerLevel.HIGH -> AdvertiseSettings.ADVERTISE_TX_POWER_HIGH
            },
        )
    }

    return builder.build()
}

fun BluetoothGattCharacteristic.toGattCharacteristicInfo(): GattCharacteristicInfo {
    // Property codes: read 0, write 1, write without response 2, notify 3, indicate 4
    val props = mutableListOf<Long>()
    // Each flag set in the bitmask appends its code in a fixed order; for example, properties with
    // READ and NOTIFY give [0, 3].
    if (properties and BluetoothGattCharacteristic.PROPERTY_READ != 0) {
        props += 0L
    }
    if (properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) {
        props += 1L
    }
    if (properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) {
        props += 2L
    }
    if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
        props += 3L
    }
    if (properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) {
        props += 4L
    }

    val descriptors = this.descriptors.map {
        // Descriptor ids are the framework object's hashCode widened to Long, and the UUID is kept
        // in string form.
        GattDescriptorInfo(it.hashCode().toLong(), it.uuid.toString())
    }

    return GattCharacteristicInfo(
        id = this.hashCode().toLong(),
        uuid = this.uuid.toString(),
        properties = props,
        descriptors = descriptors,
    )
}

fun BluetoothGattService.toGattServiceInfo(): GattServiceInfo = GattServiceInfo(
    id = this.hashCode().toLong(),
    uuid = this.uuid.toString(),
    isPrimary = this.type == BluetoothGattService.SERVICE_TYPE_PRIMARY,
    includedServices = this.includedServices.map { it.toGattServiceInfo() },
    characteristics = this.characteristics.map { it.toGattCharacteristicInfo() },
)

/**
 * An unrecognised adapter state code falls back to UNKNOWN instead of failing.
 */
fun Int.toBluetoothState(): BluetoothState = when (this) {
    BluetoothAdapter.STATE_OFF -> BluetoothState.OFF
    BluetoothAdapter.STATE_ON -> BluetoothState.ON
    BluetoothAdapter.STATE_TURNING_OFF -> BluetoothState.TURNING_OFF
    BluetoothAdapter.STATE_TURNING_ON -> BluetoothState.TURNING_ON
    else -> BluetoothState.UNKNOWN
}

/**
 * Only the hardware address is carried over, both here and in toDeviceHandle.
 */
fun BluetoothDevice.toDeviceInfo(): DeviceInfo = DeviceInfo(address = address)

/**
 * Unlike toBluetoothState, an unrecognised code throws IllegalArgumentException with no message,
 * so callers may pass only the four listed states.
 */
fun Int.toConnectionState(): ConnectionState = when (this) {
    BluetoothAdapter.STATE_DISCONNECTED -> ConnectionState.DISCONNECTED
    BluetoothAdapter.STATE_CONNECTING -> ConnectionState.CONNECTING
    BluetoothAdapter.STATE_CONNECTED -> ConnectionState.CONNECTED
    BluetoothAdapter.STATE_DISCONNECTING -> ConnectionState.DISCONNECTING
    else -> throw IllegalArgumentException()
}

fun BluetoothDevice.toDeviceHandle(): DeviceHandle = DeviceHandle(address = address)

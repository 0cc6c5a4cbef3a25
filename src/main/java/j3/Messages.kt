/*
 * Enums and data classes that carry Bluetooth LE settings and results between the converters and
 * their callers. The config types are turned into Android advertising objects, and the info and
 * handle types are built from Android devices and GATT objects. A null config field means the
 * Android default is kept.
 */
package j3

enum class AdvertiseMode { LOW_POWER, BALANCED, LOW_LATENCY }

enum class TxPowerLevel { ULTRA_LOW, LOW, MEDIUM, HIGH }

enum class BluetoothState { OFF, ON, TURNING_OFF, TURNING_ON, UNKNOWN }

enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING }

/**
 * serviceData and manufacturerData are loosely typed. The converter casts map keys to String, map
 * values to ByteArray and list entries to ManufacturerSpecificData.
 */
data class AdvertiseConfig(
    val includeDeviceName: Boolean?,
    val includeTxPowerLevel: Boolean?,
    val serviceUuids: List<String>,
    val serviceData: Map<Any?, Any?>,
    val manufacturerData: List<Any?>,
)

data class ManufacturerSpecificData(val companyId: Long, val data: ByteArray)

data class AdvertiseSettingsConfig(
    val mode: AdvertiseMode?,
    val connectable: Boolean?,
    val timeout: Long?,
    val txPowerLevel: TxPowerLevel?,
)

data class DeviceInfo(val address: String)

data class DeviceHandle(val address: String)

data class GattDescriptorInfo(val id: Long, val uuid: String)

data class GattCharacteristicInfo(
    val id: Long,
    val uuid: String,
    val properties: List<Long>,
    val descriptors: List<GattDescriptorInfo>,
)

data class GattServiceInfo(
    val id: Long,
    val uuid: String,
    val isPrimary: Boolean,
    val includedServices: List<GattServiceInfo>,
    val characteristics: List<GattCharacteristicInfo>,
)

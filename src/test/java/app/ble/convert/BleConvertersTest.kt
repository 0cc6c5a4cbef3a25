/*
 * Tests each converter in BleConverters under Robolectric, which provides working Android
 * Bluetooth classes on the JVM. Each test builds Android or config objects, converts them and
 * compares the result with values built by hand. The tests also cover the builder defaults and the
 * inputs that must throw.
 */
package app.ble.convert

import android.bluetooth.BluetoothAdapter.*
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.*
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.AdvertiseSettings.*
import android.os.ParcelUuid
import j3.*
import j3.ConnectionState
import java.util.UUID
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BleConvertersTest {
    /**
     * Two fixed UUID strings, used wherever a valid UUID is needed for a service, characteristic
     * or descriptor.
     */
    private val a = "0000180d-0000-1000-8000-00805f9b34fb"
    private val b = "0000180f-0000-1000-8000-00805f9b34fb"

    @Test
    fun advertiseConfigBecomesAdvertiseData() {
        // Company id 0x1_0000_004C has bits above 32, so the converter's toInt keeps only 0x4C,
        // and the lookup below checks that cut.
        val maker = listOf(ManufacturerSpecificData(0x1_0000_004C, byteArrayOf(3)), ManufacturerSpecificData(0x59, byteArrayOf(4)))
        val data = AdvertiseConfig(true, true, listOf(a, b), mapOf(a to byteArrayOf(1, 2)), maker).toAdvertiseData()
        assertTrue(data.includeDeviceName && data.includeTxPowerLevel)
        assertEquals(listOf(a, b).map(ParcelUuid::fromString), data.serviceUuids)
        assertArrayEquals(byteArrayOf(1, 2), data.serviceData[ParcelUuid.fromString(a)])
        // Two entries show that the cut id 0x4C stays separate from 0x59.
        assertEquals(2, data.manufacturerSpecificData.size())
        assertArrayEquals(byteArrayOf(3), data.manufacturerSpecificData[0x4C])
        assertArrayEquals(byteArrayOf(4), data.manufacturerSpecificData[0x59])

        // With every option null or empty, only builder defaults apply, and those leave both
        // include flags false.
        val defaults = AdvertiseConfig(null, null, emptyList(), emptyMap(), emptyList()).toAdvertiseData()
        assertFalse(defaults.includeDeviceName || defaults.includeTxPowerLevel)
        // ParcelUuid.fromString throws IllegalArgumentException on this string, and the exception
        // passes straight out of toAdvertiseData.
        assertThrows(IllegalArgumentException::class.java) {
            AdvertiseConfig(null, null, listOf("not-a-uuid"), emptyMap(), emptyList()).toAdvertiseData()
        }
    }

    @Test
    fun settingsConfigBecomesAdvertiseSettings() {
        // Mapping the enum entries in declaration order checks every when branch against its
        // Android constant in one assertion.
        assertEquals(
            listOf(ADVERTISE_MODE_LOW_POWER, ADVERTISE_MODE_BALANCED, ADVERTISE_MODE_LOW_LATENCY),
            AdvertiseMode.entries.map { AdvertiseSettingsConfig(it, null, null, null).toAdvertiseSettings().mode },
        )
        assertEquals(
            listOf(ADVERTISE_TX_POWER_ULTRA_LOW, ADVERTISE_TX_POWER_LOW, ADVERTISE_TX_POWER_MEDIUM, ADVERTISE_TX_POWER_HIGH),
            TxPowerLevel.entries.map { AdvertiseSettingsConfig(null, null, null, it).toAdvertiseSettings().txPowerLevel },
        )
        // 60000 passes through the toInt cut and the builder unchanged.
        val set = AdvertiseSettingsConfig(null, false, 60_000, null).toAdvertiseSettings()
        assertEquals(false to 60_000, set.isConnectable to set.timeout)
        val defaults = AdvertiseSettingsConfig(null, null, null, null).toAdvertiseSettings()
        // These are the values a builder gives when nothing is set: low-power mode, medium power
        // and timeout 0, with connectable true checked next.
        assertEquals(
            listOf(ADVERTISE_MODE_LOW_POWER, ADVERTISE_TX_POWER_MEDIUM, 0),
            listOf(defaults.mode, defaults.txPowerLevel, defaults.timeout),
        )
        assertTrue(defaults.isConnectable)
        // 180001 is one past the builder's limit, so setting it throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            AdvertiseSettingsConfig(null, null, 180_001, null).toAdvertiseSettings()
        }
    }

    @Test
    fun gattServiceBecomesServiceInfo() {
        // Builds a primary service that holds one characteristic with one descriptor, plus one
        // included secondary service.
        val included = BluetoothGattService(UUID.fromString(b), BluetoothGattService.SERVICE_TYPE_SECONDARY)
        val service = BluetoothGattService(UUID.fromString(a), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val char = BluetoothGattCharacteristic(UUID.fromString(b), PROPERTY_NOTIFY or PROPERTY_READ, PERMISSION_READ)
        val descriptor = BluetoothGattDescriptor(UUID.fromString(a), BluetoothGattDescriptor.PERMISSION_READ)
        char.addDescriptor(descriptor)
        service.addCharacteristic(char)
        service.addService(included)

        // Ids are hashCode values, so the expected ids come from the same instances. The list [0,
        // 3] follows the converter's fixed order, whatever order the flags were combined in.
        val charInfo = GattCharacteristicInfo(
            char.hashCode().toLong(), b, listOf(0L, 3L), listOf(GattDescriptorInfo(descriptor.hashCode().toLong(), a)),
        )
        // The included service is secondary, so isPrimary is false, and it has no children.
        val includedInfo = GattServiceInfo(included.hashCode().toLong(), b, false, emptyList(), emptyList())
        assertEquals(
            GattServiceInfo(service.hashCode().toLong(), a, true, listOf(includedInfo), listOf(charInfo)),
            service.toGattServiceInfo(),
        )
        // The other three flags give codes 1, 2 and 4, in ascending order.
        val writable = BluetoothGattCharacteristic(UUID.fromString(a), PROPERTY_INDICATE or PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE, 0)
        assertEquals(listOf(1L, 2L, 4L), writable.toGattCharacteristicInfo().properties)
    }

    @Test
    fun adapterStatesBecomeBluetoothStates() {
        // STATE_CONNECTED is not an adapter power state, so it falls to the else branch and maps
        // to UNKNOWN, the last entry.
        assertEquals(
            BluetoothState.entries,
            listOf(STATE_OFF, STATE_ON, STATE_TURNING_OFF, STATE_TURNING_ON, STATE_CONNECTED).map { it.toBluetoothState() },
        )
    }

    @Test
    fun connectionStatesBecomeConnectionStates() {
        assertEquals(
            ConnectionState.entries,
            listOf(STATE_DISCONNECTED, STATE_CONNECTING, STATE_CONNECTED, STATE_DISCONNECTING).map { it.toConnectionState() },
        )
        // STATE_ON is not one of the four connection states, so the converter throws.
        assertThrows(IllegalArgumentException::class.java) { STATE_ON.toConnectionState() }
    }

    @Test
    fun remoteDeviceBecomesInfoAndHandle() {
        // getRemoteDevice needs a well-formed address; both converters copy it unchanged.
        @Suppress("DEPRECATION")
        val device = getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CC")
        assertEquals(DeviceInfo("00:11:22:AA:BB:CC"), device.toDeviceInfo())
        assertEquals(DeviceHandle("00:11:22:AA:BB:CC"), device.toDeviceHandle())
    }
}

/*
 * Keeps one GATT connection per address in gatts. Service discovery stores the characteristics and
 * descriptors it finds under their hash codes, so later calls can name them by an address and a
 * Long. Each call that waits for the stack goes through request, which lets only one caller hold a
 * key at a time. The overrides in gattCallback answer through complete, which answers a caller at
 * most once. setUp must run first because it sets the adapter; running it again closes every
 * connection, forgets all handles and fails each call still waiting.
 */
package dev.renretec.bluetooth_low_energy_android

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.content.Context
import java.util.UUID

/**
 * [MyCentralManagerHostApi] on Android's Bluetooth stack. A call that waits for the stack keeps its
 * callback under a key of address, operation and hash code until [gattCallback] completes it.
 */
@Suppress("DEPRECATION", "MissingPermission")
class MyCentralManager(private val context: Context) : MyCentralManagerHostApi {
  /**
   * Set only by setUp. A method that reaches it earlier throws, and startDiscovery and the
   * request-based calls return that as a failure.
   */
  private lateinit var adapter: BluetoothAdapter
  /**
   * One shared instance, because stopScan must be given the same callback that startScan was given
   * in order to stop that scan.
   */
  private val scanCallback = object : ScanCallback() {}
  /**
   * Keyed by address. connect overwrites the entry, the disconnected report removes only the
   * connection that reported, and setUp closes and clears the rest.
   */
  private val gatts = mutableMapOf<String, BluetoothGatt>()
  /**
   * Filled only while a discoverServices call is answered with success. A later discovery with the
   * same hash code replaces the entry, and only setUp empties the map.
   */
  private val characteristics = mutableMapOf<Long, BluetoothGattCharacteristic>()
  /**
   * Follows the same rules as characteristics, for the descriptors of each discovered
   * characteristic.
   */
  private val descriptors = mutableMapOf<Long, BluetoothGattDescriptor>()
  /**
   * Holds at most one callback per key, since request refuses a key that is already present.
   * complete removes the entry before invoking it, so each caller is answered once.
   */
  private val callbacks = mutableMapOf<String, (Result<Any?>) -> Unit>()

  /**
   * One object serves every connection. Each override rebuilds the waiting call's key from the
   * reporting device's address, so a reply reaches the caller for that address.
   */
  private val gattCallback = object : BluetoothGattCallback() {
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
      val address = gatt.device.address
      if (newState == BluetoothProfile.STATE_CONNECTED) {
        // If no connect is waiting, complete finds no key and nothing happens.
        complete("$address/connect", status)
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        // Only the reporting connection is dropped: a newer one to the same address stays.
        gatts.remove(address, gatt)
        // With the entry removed and the connection closed, later calls for this address fail in
        // gatt() until connect runs again.
        gatt.close()
        // A connection lost while connecting fails the connect.
        complete("$address/connect", if (status == BluetoothGatt.GATT_SUCCESS) BluetoothGatt.GATT_FAILURE else status)
        // Both keys are tried, so whichever call waits is answered. A disconnect reported with
        // GATT_SUCCESS answers a waiting disconnect with success; if a connect is also waiting, it
        // gets the substituted failure.
        complete("$address/disconnect", status)
      }
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
      // The MTU becomes a Long for the reply: an MTU of 512 reported here answers
      // Result.success(512L).
      complete("${gatt.device.address}/mtu", status) { mtu.toLong() }
    }

    override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
      // Works the same way as the MTU: an RSSI of -60 is answered as -60L.
      complete("${gatt.device.address}/rssi", status) { rssi.toLong() }
    }

    // complete runs this mapping only when a discoverServices call waits and the status is
    // success. Only then are the handle maps filled.
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
      complete("${gatt.device.address}/services", status) {
        gatt.services.map { service ->
          MyGattServiceArgs(service.hashCode().toLong(), service.uuid.toString(),
              service.characteristics.map { characteristic ->
                characteristics[characteristic.hashCode().toLong()] = characteristic
                MyGattCharacteristicArgs(characteristic.hashCode().toLong(), characteristic.uuid.toString(),
                    characteristic.descriptors.map { descriptor ->
                      descriptors[descriptor.hashCode().toLong()] = descriptor
                      MyGattDescriptorArgs(descriptor.hashCode().toLong(), descriptor.uuid.toString())
                    })
              })
        }
      }
    }

    // Before Android 13 the value is read from the characteristic or descriptor; since then the
    // stack passes it along.
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
      onCharacteristicRead(gatt, characteristic, characteristic.value, status)
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
      // The key prints the Int hash code in decimal, and request prints the Long from Dart the
      // same way. So -5 and -5L both give "/read/-5", and a Long outside the Int range never
      // matches a key here.
      complete("${gatt.device.address}/read/${characteristic.hashCode()}", status) { value }
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
      complete("${gatt.device.address}/write/${characteristic.hashCode()}", status)
    }

    override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
      // The newer descriptor overload takes status before value, the reverse of the characteristic
      // overload; that is why the arguments are in this order.
      onDescriptorRead(gatt, descriptor, status, descriptor.value)
    }

    override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int, value: ByteArray) {
      complete("${gatt.device.address}/readDescriptor/${descriptor.hashCode()}", status) { value }
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
      val address = gatt.device.address
      // For a write started by setCharacteristicNotifyState, no writeDescriptor caller waits, so
      // the notify key below is the one answered. A plain writeDescriptor is answered here when no
      // notify call waits on its characteristic.
      complete("$address/writeDescriptor/${descriptor.hashCode()}", status)
      // setCharacteristicNotifyState ends with the write of the configuration descriptor.
      complete("$address/notify/${descriptor.characteristic.hashCode()}", status)
    }
  }

  /**
   * The adapter lookup comes first. When Bluetooth is missing, the failure reaches the callback
   * before any connection or handle is dropped.
   */
  override fun setUp(callback: (Result<Unit>) -> Unit) {
    callback(runCatching {
      adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
          ?: throw IllegalStateException("Bluetooth is not available")
      // Each connection is closed before the map is cleared, so none stays open without an entry.
      gatts.values.forEach { it.close() }
      gatts.clear()
      characteristics.clear()
      descriptors.clear()
      // Calls still waiting on the old connections are answered, as each must be once.
      val waiting = callbacks.values.toList()
      // Emptied before any failure is delivered, so a callback that starts the same request again
      // is not refused as in progress.
      callbacks.clear()
      waiting.forEach { it(Result.failure(IllegalStateException("Set up again"))) }
    })
  }

  /**
   * Answered as soon as the scan starts. An exception, such as from an adapter not yet set, comes
   * back as a failure.
   */
  override fun startDiscovery(callback: (Result<Unit>) -> Unit) {
    callback(runCatching { adapter.bluetoothLeScanner.startScan(scanCallback) })
  }

  /**
   * Not wrapped in runCatching, so an exception here goes to the caller of stopDiscovery.
   */
  override fun stopDiscovery() {
    adapter.bluetoothLeScanner.stopScan(scanCallback)
  }

  /**
   * Answered later by onConnectionStateChange. connectGatt gives no success flag, so the start
   * reports true. The new connection replaces any entry for the same address in gatts.
   */
  override fun connect(addressArgs: String, callback: (Result<Unit>) -> Unit) {
    request("$addressArgs/connect", callback) {
      val device = adapter.getRemoteDevice(addressArgs)
      gatts[addressArgs] = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
      true
    }
  }

  /**
   * An address with no connection fails at once in gatt(). Otherwise the answer waits for the
   * disconnected report.
   */
  override fun disconnect(addressArgs: String, callback: (Result<Unit>) -> Unit) {
    request("$addressArgs/disconnect", callback) {
      gatt(addressArgs).disconnect()
      true
    }
  }

  override fun requestMTU(addressArgs: String, mtuArgs: Long, callback: (Result<Long>) -> Unit) {
    request("$addressArgs/mtu", callback) { gatt(addressArgs).requestMtu(mtuArgs.toInt()) }
  }

  override fun readRSSI(addressArgs: String, callback: (Result<Long>) -> Unit) {
    request("$addressArgs/rssi", callback) { gatt(addressArgs).readRemoteRssi() }
  }

  override fun discoverServices(addressArgs: String, callback: (Result<List<MyGattServiceArgs>>) -> Unit) {
    request("$addressArgs/services", callback) { gatt(addressArgs).discoverServices() }
  }

  /**
   * Both lookups run inside start, so an unknown address or hash code fails through request
   * instead of throwing to the caller.
   */
  override fun readCharacteristic(addressArgs: String, hashCodeArgs: Long, callback: (Result<ByteArray>) -> Unit) {
    request("$addressArgs/read/$hashCodeArgs", callback) {
      gatt(addressArgs).readCharacteristic(characteristic(hashCodeArgs))
    }
  }

  override fun writeCharacteristic(
    addressArgs: String,
    hashCodeArgs: Long,
    valueArgs: ByteArray,
    typeNumberArgs: Long,
    callback: (Result<Unit>) -> Unit
  ) {
    request("$addressArgs/write/$hashCodeArgs", callback) {
      val characteristic = characteristic(hashCodeArgs)
      // Type 1 selects write without response. Every other number, such as 0, selects the default
      // write with response.
      characteristic.writeType = if (typeNumberArgs == 1L) {
        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
      } else {
        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
      }
      characteristic.value = valueArgs
      gatt(addressArgs).writeCharacteristic(characteristic)
    }
  }

  override fun setCharacteristicNotifyState(
    addressArgs: String,
    hashCodeArgs: Long,
    stateNumberArgs: Long,
    callback: (Result<Unit>) -> Unit
  ) {
    request("$addressArgs/notify/$hashCodeArgs", callback) {
      val gatt = gatt(addressArgs)
      val characteristic = characteristic(hashCodeArgs)
      val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG)
          ?: throw IllegalArgumentException("Characteristic $hashCodeArgs has no configuration descriptor")
      // State 1 enables notifications and 2 enables indications. 0 and any other number write the
      // disable value.
      descriptor.value = when (stateNumberArgs) {
        1L -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        2L -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        else -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
      }
      // && skips the descriptor write when enabling notification locally fails, so request fails
      // the call as refused. Otherwise onDescriptorWrite answers it under the notify key.
      gatt.setCharacteristicNotification(characteristic, stateNumberArgs != 0L) && gatt.writeDescriptor(descriptor)
    }
  }

  override fun readDescriptor(addressArgs: String, hashCodeArgs: Long, callback: (Result<ByteArray>) -> Unit) {
    request("$addressArgs/readDescriptor/$hashCodeArgs", callback) {
      gatt(addressArgs).readDescriptor(descriptor(hashCodeArgs))
    }
  }

  override fun writeDescriptor(addressArgs: String, hashCodeArgs: Long, valueArgs: ByteArray, callback: (Result<Unit>) -> Unit) {
    request("$addressArgs/writeDescriptor/$hashCodeArgs", callback) {
      val descriptor = descriptor(hashCodeArgs)
      descriptor.value = valueArgs
      gatt(addressArgs).writeDescriptor(descriptor)
    }
  }

  private fun gatt(address: String): BluetoothGatt {
    return gatts[address] ?: throw IllegalArgumentException("Unknown address $address")
  }

  private fun characteristic(hashCode: Long): BluetoothGattCharacteristic {
    return characteristics[hashCode] ?: throw IllegalArgumentException("Unknown characteristic $hashCode")
  }

  private fun descriptor(hashCode: Long): BluetoothGattDescriptor {
    return descriptors[hashCode] ?: throw IllegalArgumentException("Unknown descriptor $hashCode")
  }

  // The callback is kept before the request starts, since the stack may answer before it returns.
  // A request that throws or that the stack refuses fails at once; so does one whose key waits.
  @Suppress("UNCHECKED_CAST")
  private fun <T> request(key: String, callback: (Result<T>) -> Unit, start: () -> Boolean) {
    // A second caller for a busy key is refused while the first keeps its place, for example two
    // readRSSI calls on one address before the stack answers.
    if (key in callbacks) {
      callback(Result.failure(IllegalStateException("$key is in progress")))
      return
    }
    // Stored without its result type. The override in gattCallback that completes this key
    // supplies a value of the type this caller expects.
    callbacks[key] = callback as (Result<Any?>) -> Unit
    val started = runCatching(start)
    // A false result and an exception both count as failure. remove returns null if the stack
    // already answered during start, so no caller is answered twice.
    if (started.getOrNull() != true) {
      callbacks.remove(key)?.invoke(Result.failure(started.exceptionOrNull() ?: IllegalStateException("$key was refused")))
    }
  }

  /**
   * An unknown or already answered key is ignored. value() runs only for a waiting caller on
   * GATT_SUCCESS.
   */
  private fun complete(key: String, status: Int, value: () -> Any? = {}) {
    callbacks.remove(key)?.invoke(
        if (status == BluetoothGatt.GATT_SUCCESS) {
          Result.success(value())
        } else {
          Result.failure(IllegalStateException("$key failed with GATT status $status"))
        })
  }

  companion object {
    private val CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
  }
}
